/*
 * Command handler that starts a background check of the installed version against a remote update
 * server, then immediately asks the injected update service to launch the updater. The check reads
 * the version from an updater XML file under the working directory and sends it as a query
 * parameter. If the reply says no update is needed, it shows a dialog on the UI thread. Errors in
 * the check are logged or printed and never reach the caller.
 */
package com.prirarix.riip.main.app.ui.handlers.help;

import com.prirarix.riip.main.app.service.update.AppUpdateService;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUpdateHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(AppUpdateHandler.class);

	@Inject
	private AppUpdateService appUpdateService;

	@Execute
	public void execute(Shell shell) {
		// 后台检查是否已是最新版，并输出URL请求响应的结果
		new Thread(new Runnable() {
			@Override
			public void run() {
				//本地gup.xml位置
				String xmlPath = System.getProperty("user.dir") + "/" + "workspace" + "/" + "updater" + "/gup.xml";
				File xmlFile = new File(xmlPath);
				SAXReader saxReader = new SAXReader();  
				try {  
					// 不解析外部实体
					saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					
					Document doc = saxReader.read(xmlFile);//得到文档  
					Element root = doc.getRootElement();//得到根元素  
					// If there is no Version child, root.element returns null and getText throws;
					// the outer catch then logs the failure.
					String version = root.element("Version").getText();
					CloseableHttpClient httpCilent = HttpClients.createDefault();
					
					HttpGet httpGet = new HttpGet(
							"https://update-server.example:9998/updater/RIIP_Thunder/crossUpdate.xml?version=" + version);
					
					try {
						CloseableHttpResponse response = httpCilent.execute(httpGet);
						HttpEntity entity = response.getEntity();
						String responseStr = EntityUtils.toString(entity);
						// This is a plain substring match on the raw body, so any other reply,
						// including an error page, produces no dialog.
						if (responseStr.contains("<NeedToBeUpdated>no</NeedToBeUpdated>")) {
							// The dialog must open on the SWT UI thread, and this code runs on the
							// worker thread, so asyncExec queues it there.
							Display.getDefault().asyncExec(
									() -> 	MessageDialog.openInformation(shell, "提示", "已经是最新版，不需要更新。"));
						}

						System.out.println("responseStr=" + responseStr);

					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							// Closing in finally releases the client whether or not the request
							// succeeded.
							httpCilent.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				} catch (Exception exp) {
					LOGGER.error("调用更新失败", exp);
				}
			}
		}).start();
		
		// This runs as soon as the thread starts, so launching the updater does not wait for the
		// version check or depend on its result.
		appUpdateService.callUpdater();
	}
}
