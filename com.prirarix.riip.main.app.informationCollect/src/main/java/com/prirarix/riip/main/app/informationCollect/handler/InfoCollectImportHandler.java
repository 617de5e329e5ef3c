/*
 * Lets the user pick a local file, checks that it parses as an InfoCollectList XML document, and
 * uploads it through InfoCollectService. The outcome is shown in message dialogs. Format errors
 * and upload errors are told apart by exception type.
 */
package com.prirarix.riip.main.app.informationCollect.handler;

import com.prirarix.riip.main.app.informationCollect.domain.InfoCollectList;
import com.prirarix.riip.main.app.informationCollect.service.InfoCollectService;
import com.prirarix.riip.main.app.informationCollect.utils.XmlUtils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoCollectImportHandler {
	
	@Inject
	private Shell shell;
	
	@Inject
	private IEclipseContext context;
	
	@Inject
	private InfoCollectService infoCollectService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(InfoCollectImportHandler.class);

	
	@Execute
	public void execute() {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		// open returns null when the user cancels, and then nothing happens.
		if (dialog.open() != null) {
			String infoFilePath = dialog.getFilterPath() + "/" + dialog.getFileName();
			File infoFile = new File(infoFilePath);
			try {
				// The parsed result is thrown away. The call only checks the format, so a
				// malformed file raises JAXBException before any upload starts.
				XmlUtils.xmlToJava(infoFile, InfoCollectList.class);
				// false keeps the chosen file on disk. A non-200 server reply arrives here as a
				// RuntimeException.
				infoCollectService.infoCollectUpload(infoFile, false);
				MessageDialog.openInformation(null, "提示", "采集信息上传成功！");
			} catch (JAXBException e) {
				MessageDialog.openError(null, "错误", "文件格式不符合要求，请检查文件！\n此版本不兼容老版信息采集文件，请使用最新版RIIP进行采集上传！");
			} catch (IOException | RuntimeException e) {
				LOGGER.error("错误", "上传采集信息发生错误。", e);
				MessageDialog.openError(null, "错误", "上传采集信息发生错误。" + e.getMessage());
			}
		}
	}
}
