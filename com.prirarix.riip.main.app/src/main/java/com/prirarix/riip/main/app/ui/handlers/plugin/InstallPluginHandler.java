/*
 * Lets the user pick one or more plugin files in a multi-select dialog filtered to *.plug. Each
 * file is installed through PluginInstaller, then PluginLoader is reloaded once and a message box
 * reports success or failure.
 */
package com.prirarix.riip.main.app.ui.handlers.plugin;

import com.prirarix.riip.main.app.ui.parts.basic.CustomerPart;
import com.prirarix.riip.plugin.tool.service.PluginInstaller;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallPluginHandler {
	private final static Logger LOGGER = LoggerFactory.getLogger(CustomerPart.class);
	@Inject
	private Shell shell;

	@Execute
	public void execute() {
		FileDialog fileDialog = new FileDialog(this.shell, SWT.MULTI);
		fileDialog.setFilterNames(new String[]{"插件文件"});
		fileDialog.setFilterExtensions(new String[]{"*.plug"});
		// Cancelling the dialog returns null, so nothing is installed.
		if ((fileDialog.open() != null) && fileDialog.getFileName() != null) {
			List<String> filenames = Arrays.asList(fileDialog.getFileNames());
			try {
				for (String filename : filenames) {
					// Each selected name is relative to the dialog's filter path, so the full path
					// is that directory plus "/" plus the name.
					File pluginFile = new File(new StringBuilder(String.valueOf(fileDialog.getFilterPath())).append("/").append(filename).toString());
					System.out.println(pluginFile);
					PluginInstaller.install(pluginFile);
				}
				PluginLoader.getInstance().reload();
				MessageDialog.openInformation(this.shell,"成功", "成功安装插件！");
			} catch (Exception exp) {
				LOGGER.error("安装插件失败", exp);
				MessageDialog.openError(this.shell, "错误", "安装插件失败.");
			}
		}
	}
}
