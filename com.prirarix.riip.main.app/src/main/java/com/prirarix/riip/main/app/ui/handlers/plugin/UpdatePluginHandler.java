/*
 * Fetches the list of plugin names from the download server on a background thread. On the UI
 * thread it then downloads each plugin into the temp directory under a cancellable progress
 * dialog, installs and deletes each file, and reloads the plugin loader. The list lives in
 * downloadList, written by the worker thread and read by the later UI-thread steps. An empty list
 * only shows an information message.
 */
package com.prirarix.riip.main.app.ui.handlers.plugin;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.ui.windows.plugin.Messages;
import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.plugin.tool.service.PluginDownloader;
import com.prirarix.riip.plugin.tool.service.PluginInstaller;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.plugin.tool.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePluginHandler {
	
	@Inject
	private Shell shell;
	@Inject
	private IEclipseContext context;
	
	/**
	 * Stays null until the server list is fetched, so downloadPlugin and installPlugin must only
	 * run after that fetch.
	 */
	private List<String> downloadList = null;
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdatePluginHandler.class);
	
	
	@Execute
	public void execute() {
		// The network fetch runs off the UI thread, and every dialog is opened through
		// Display.asyncExec because SWT widgets may only be touched on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = new StringBuilder(String.valueOf(PropertiesUtil.DOWNLOAD_BASE_URL)).append("/plugin/getDownloadList").toString();
					downloadList = PluginDownloader.getDownloadList(url);
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (UpdatePluginHandler.this.downloadList.size() == 0) {
								MessageDialog.openInformation(UpdatePluginHandler.this.shell, CommonMessages.Info, Messages.PluginDownladDialog_10);
							} else {
								UpdatePluginHandler.this.downloadPlugin();
								// ProgressMonitorDialog.run blocks this UI-thread call until the
								// download runnable finishes or is cancelled, so installation
								// starts only after downloading ends.
								UpdatePluginHandler.this.installPlugin();
							}
						}
					});
				} catch (Exception e1) {
					LOGGER.error(Messages.PluginDownladDialog_12, e1);
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openError(UpdatePluginHandler.this.shell, CommonMessages.Error, Messages.PluginDownladDialog_12);
						}
					});
				}
			}
		}).start();
	}

	private void downloadPlugin() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				int total = UpdatePluginHandler.this.downloadList.size();
				monitor.beginTask("\u4e0b\u8f7d\u63d2\u4ef6\u4e2d", total);
				int currentCount = 0;
				try {
					File tempDir = PathUtil.getTempDir();
					for (String pluginName : downloadList) {
						// Cancelling stops further downloads, but installPlugin still iterates the
						// whole downloadList afterwards.
						if (monitor.isCanceled()) break;
						// The returned file is unused here: the call only rejects a name that
						// resolves outside the temp directory, throwing before that download
						// starts.
						resolveInTempDir(tempDir, pluginName);
						String url = new StringBuilder(String.valueOf(PropertiesUtil.DOWNLOAD_BASE_URL)).append("/plugin/download/").append(pluginName).toString();
						PluginDownloader.download(url, tempDir);
						currentCount++;
						monitor.setTaskName(new StringBuilder("\u5df2\u4e0b\u8f7d\u6570/\u603b\u63d2\u4ef6\u6570        ").append(currentCount).append("/").append(total).toString());
						monitor.worked(1);
					}
				} catch (Exception e) {
					LOGGER.error("\u4e0b\u8f7d\u63d2\u4ef6\u5f02\u5e38\uff1a", e);
				}
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(this.shell);
			dialog.run(true, true, runnable);
		} catch (InvocationTargetException e1) {
			LOGGER.error("\u4e0b\u8f7d\u63d2\u4ef6\u8fdb\u5ea6\u6761\u5f02\u5e38\uff1a", e1);
		} catch (InterruptedException e1) {
			LOGGER.error("\u4e0b\u8f7d\u63d2\u4ef6\u8fdb\u5ea6\u6761\u5f02\u5e38\uff1a", e1);
		}
	}

	/**
	 * Builds tempDir/pluginName and compares canonical paths. "a.plug" resolves inside the
	 * directory and is returned, while "../a.plug" escapes it and "." resolves to the directory
	 * itself, so both throw IOException. The returned file keeps the non-canonical path.
	 */
	private static File resolveInTempDir(File tempDir, String pluginName) throws IOException {
		File file = new File(tempDir + "/" + pluginName);
		File base = tempDir.getCanonicalFile();
		File target = file.getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid plugin name: " + pluginName);
		}
		return file;
	}

	/**
	 * Runs on the UI thread and deletes each temp file right after its install. A rejected name or
	 * a failed install stops the loop, skips the reload and shows an error.
	 */
	private void installPlugin() {
		try {
			File tempDir = PathUtil.getTempDir();
			for(String pluginName : downloadList) {
				File tempFile = resolveInTempDir(tempDir, pluginName);
				PluginInstaller.install(tempFile);
				tempFile.delete();
			}
			PluginLoader.getInstance().reload();
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(UpdatePluginHandler.this.shell, CommonMessages.Info, Messages.PluginDownladDialog_0);
				}
			});
		} catch (Exception e1) {
			LOGGER.error(Messages.PluginDownladDialog_1, e1);
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(UpdatePluginHandler.this.shell, CommonMessages.Error, Messages.PluginDownladDialog_1);
				}
			});
		}
	}
}
