/*
 * Runs a four-step job inside a cancelable progress dialog. It checks for run.exe under the
 * workspace toolkit folder, downloads a 7z archive if the file is missing, unpacks it into that
 * folder and then launches run.exe through cmd. The download resolves a redirect first and saves
 * the archive in the workspace temp folder. Unzip removes the target folder if extraction fails
 * and deletes the archive once it succeeds. Exceptions from any step are logged and reported in an
 * error dialog.
 */
package com.prirarix.riip.main.toolkit.handler;

import com.prirarix.riip.main.app.utils.NetUtils;
import com.prirarix.riip.main.toolkit.util.DownloadUtils;
import com.prirarix.riip.main.toolkit.util.SevenZUtils;
import com.prirarix.riip.plugin.tool.utils.PathUtil;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolKitHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolKitHandler.class);

    /**
     * Parent for both the progress dialog and the error dialogs.
     */
    @Inject
    private Shell shell;

    @Execute
    public void execute(final IEclipseContext context) {
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InterruptedException {
                try {
                    // One unit each for check, download, unzip and launch.
                    int total = 4;
                    monitor.beginTask("诺客小助手加载中...", total);
                    int currentCount = 0;
                
                    monitor.setTaskName("检查是否安装...        " + currentCount + "/" + total);
                    boolean isInstall = checkInstall();
                    currentCount++;
                    monitor.worked(1);
                    
                    if(!isInstall) {
                    	monitor.setTaskName("正在下载诺客小助手中，可能需要一些时间，请耐心等待...   " + currentCount + "/" + total);
                    	File downloadFile = download();
                    	// Null means the network check failed, so the job stops before unzip and
                    	// launch without showing an error dialog.
                    	if(downloadFile == null) {
                    		return;
                    	}
                    	currentCount++;
                    	monitor.worked(1);
                    
                    	monitor.setTaskName("正在解压诺客小助手中..." + "        " + currentCount + "/" + total);
                    	unZip(downloadFile);
                    	currentCount++;
                    	monitor.worked(1);
                    } else {
                    	// already installed: skip the download and unzip steps
                    	currentCount+=2;
                    	// Two units keep the bar in step with the skipped work, so the launch step
                    	// reads 3/4 on either path.
                    	monitor.worked(1);
                    	monitor.worked(1);
                    }
                    
                    monitor.setTaskName("启动诺客小助手中" + currentCount + "/" + total);
                    startNuoke();
                    currentCount++;
                    monitor.worked(1);
                } catch (Exception exp) {
                    LOGGER.error("诺客小助手加载失败！", exp);
                    MessageDialog.openError(shell, "错误", "诺客小助手加载失败！");
                }
                monitor.done();
            }
        };
        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // The first argument forks the runnable off the UI thread, and the second shows a
            // cancel button.
            dialog.run(true, true, runnable);
        } catch (Exception e1) {
            LOGGER.error("诺客小助手加载失败！", e1);
            MessageDialog.openError(shell, "错误", "诺客小助手加载失败！");
        }
    }

    private void startNuoke() {
    	try {
			// spaces in the workspace path are quoted for cmd
			String command = "cmd /c start " + PathUtil.getWorkspaceDir().getAbsolutePath().replace(" ", "\" \"") + "\\toolkit\\noctoolkit\\run.exe";
			// exec returns without waiting for the process, and a launch failure is only logged,
			// not shown to the user.
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			LOGGER.error("启动诺客失败！", e);
		}
	}

	private boolean checkInstall() {
		// Only the presence of run.exe counts as installed, so a folder without it triggers a
		// fresh download.
		File nuokeFile = new File(PathUtil.getWorkspaceDir() + "/toolkit/noctoolkit/run.exe");
		if(!nuokeFile.exists()) {
			return false;
		}
		return true;
	}

	private File download() throws Exception {
    	if( !NetUtils.checkNetwork()) {
    		return null;
    	}
    	String downloadBaseUrl = "https://cloud.vendor.example/cx/tools/noctool";
    	File downLoadFile = new File(PathUtil.getWorkspaceDir() + "/temp/noctoolkit.7z");
    	// The base URL answers with a redirect, and its Location header is the real archive
    	// address.
    	String downloadUrl = DownloadUtils.getRedirectUrl(downloadBaseUrl);
    	DownloadUtils.download(downloadUrl, downLoadFile);
    	return downLoadFile;
	}
    
    private void unZip(File downLoadFile) throws IOException {
		File un7zFile = new File(PathUtil.getWorkspaceDir() + "/toolkit/noctoolkit");
		// Creates missing parent folders and fails if a plain file already has that name.
		FileUtils.forceMkdir(un7zFile);
		try {
			SevenZUtils.decompress(downLoadFile.getAbsolutePath(), un7zFile);
		} catch (IOException | RuntimeException e) {
			// Dropping a partial extraction means run.exe is absent on the next run, so the
			// download is retried.
			FileUtils.deleteQuietly(un7zFile);
			throw e;
		}
		System.out.println("解压完成");
		// Throws if the archive cannot be deleted, which sends the error to the caller's dialog.
		FileUtils.forceDelete(downLoadFile);
	}
}
