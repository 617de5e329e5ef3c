/*
 * Quartz job that asks a download server for the list of plugins to update and, on the SWT UI
 * thread, asks the user whether to install them. If the user agrees, it downloads the plugins,
 * installs them, reloads the loader and reports the outcome in a dialog. The question uses
 * syncExec, so the job thread waits for the answer, which comes back through the isToUpdatePlugins
 * field.
 */
package com.prirarix.riip.main.app.service.update;

import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.plugin.tool.service.PluginDownloader;
import com.prirarix.riip.plugin.tool.service.PluginInstaller;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.plugin.tool.utils.PathUtil;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginUpdateJob implements Job {
	private static final Logger LOGGER = LoggerFactory.getLogger(PluginUpdateJob.class);

	/**
	 * A field rather than a local, because the anonymous Runnable cannot assign a local variable.
	 */
	boolean isToUpdatePlugins = false;

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		LOGGER.info("巡检插件更新...");

		List<String> downloadList = null;

		try {
			String url1 = PropertiesUtil.DOWNLOAD_BASE_URL + "/plugin/getDownloadList";
			downloadList = PluginDownloader.getDownloadList(url1);
			// An empty list only logs; an exception from fetching the list is caught and logged
			// below.
			if (downloadList.size() > 0) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						boolean flag = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "提示",
								"巡检插件需要更新，是否更新？");

						if (flag) {
							isToUpdatePlugins = true;
						}
					}
				});
				if (isToUpdatePlugins) {
					LOGGER.info("尝试下载巡检插件和安装插件.....");
					downloadAndInstall(downloadList);
				}
			} else {
				LOGGER.info("没有需要更新的巡检插件");
			}
		} catch (Exception exp) {
			LOGGER.error("获取更新巡检插件更新列表失败", exp);
		}
	}

	void downloadAndInstall(List<String> downloadList) {
		try {
			for (String pluginName : downloadList) {
				String url2 = PropertiesUtil.DOWNLOAD_BASE_URL + "/plugin/download/" + pluginName;
				// Every file is downloaded before any is installed, so a download failure installs
				// nothing.
				PluginDownloader.download(url2, PathUtil.getTempDir());
			}
			File tempDir = PathUtil.getTempDir();
			for (String pluginName : downloadList) {
				File tempFile = new File(tempDir + "/" + pluginName);
				PluginInstaller.install(tempFile);
				// Each temporary file is removed after installing; reload then makes the loader
				// see the new plugins.
				tempFile.delete();
			}
			PluginLoader.getInstance().reload();

			// asyncExec lets the job thread finish without waiting for the user to close the
			// dialog.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), "提示", "成功安装插件！");
				}
			});
		} catch (Exception e1) {
			LOGGER.error("安装插件失败！", e1);
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getDefault().getActiveShell(), "错误", "安装插件失败！");
				}
			});
		}
	}
}
