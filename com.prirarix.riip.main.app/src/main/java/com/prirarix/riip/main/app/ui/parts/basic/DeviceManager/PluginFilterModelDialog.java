/*
 * Shows a dialog for choosing a plugin-matching template and, when its single button is pressed,
 * assigns plugins to devices according to that template. For the project templates, the handler
 * reads "projectPath" from the Eclipse context and treats each subdirectory as a role. It gathers
 * each role's device IPs with getFileToList, looks plugins up through PluginLoader, and stores a
 * matching plugin's id as PLUGIN_ID through DeviceService. IPs whose role found no plugin are
 * joined into the "MatchResult" context entry before the dialog closes.
 */
package com.prirarix.riip.main.app.ui.parts.basic.DeviceManager;

import com.prirarix.rcp.common.databinding.validator.IPv4Validator;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.pluginmatch.PluginMatchManager;
import com.prirarix.riip.main.app.service.pluginmatch.PluginMatchTask;
import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginFilterModelDialog extends Dialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceProjectAddDialog.class);

	private String BASE_PATH = System.getProperty("user.dir")+"/workspace/deviceManager";
	@Inject
	private Shell shell;
	private Timer timer = new Timer();

	@Inject
	private IEclipseContext context;

	private Combo cmbFilterModel;
	private CollectService collectService = null;

	@Inject
	private DeviceService deviceService;

	@Inject
	public PluginFilterModelDialog(Shell shell) {
		super(shell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 2;

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText("匹配模板");

		cmbFilterModel = new Combo(container, SWT.READ_ONLY);
		cmbFilterModel.setItems(new String[] { "请选择", "RJ001项目模板", "RJ002项目模板" });
		cmbFilterModel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbFilterModel.select(0);
		cmbFilterModel.addSelectionListener(new cmbFilterModelSelectionAdapter());

		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("备注");

		text = new Text(container, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_text.heightHint = 61;
		text.setLayoutData(gd_text);
		text.setEnabled(false);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Uses CLIENT_ID rather than OK_ID, so JFace's default button handling does nothing for
		// it. The listener below alone sets the return code and closes the dialog; no cancel
		// button is added.
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, IDialogConstants.OK_LABEL, true);
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				try {
					List<DeviceVo> deviceVoList = deviceService.selectAll();
					List<String> deviceList = (List<String>) context.get("deviceLists");
					StringBuffer sb = new StringBuffer("");

					if (cmbFilterModel.getText().equals("极简模板")) {

						PluginMatchManager pluginMatchManager = new PluginMatchManager();
						for (DeviceVo deviceVo: deviceVoList) {
							for (String device: deviceList) {

								if (deviceVo.getIp().equals(device)) {
									PluginMatchTask test;
									try {
										test = new PluginMatchTask(deviceVo.getId(),deviceVo.getPluginId(), new URI(deviceVo.getUri()), deviceService, deviceVo);
										pluginMatchManager.addPluginMatchTask(test);
									} catch (Exception exp) {
										LOGGER.error("",exp);
									}
								}
							}
						}
						pluginMatchManager.start();
						IRunnableWithProgress runnable = new IRunnableWithProgress() {
							public void run(IProgressMonitor monitor) throws InterruptedException {
								monitor.beginTask("设备匹配插件中", deviceList.size());
								int lastCount = 0;
								int currentCount = 0;
								while (true) {
									Thread.sleep(1);
									if (monitor.isCanceled() || currentCount == deviceList.size()) {
										monitor.done();
										break;
									}
									currentCount = pluginMatchManager.getCompleteCount();
									monitor.setTaskName("完成数/总任务数        " + currentCount + "/" + deviceList.size());
									monitor.worked(currentCount - lastCount);// 每次工作量
									lastCount = currentCount;
								}
							}
						};
						ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
						dialog.run(true, true, runnable);
						PluginFilterModelDialog.this.setReturnCode(10086);

					} else if (cmbFilterModel.getText().equals("RJ001项目模板")) {

						// projectPath must be in the context; its last path segment is the project
						// name that plugin ids are checked against.
						File file = new File((String) context.get("projectPath"));
						String projectName = file.getName();
						File file2[] = file.listFiles();

						// project
						for (int i = 0; i < file2.length; i++) {
							// Each direct subdirectory is taken as a role; plain files at this
							// level are ignored.
							if (file2[i].isDirectory()) {

								String roleName = file2[i].getName();

								boolean isSearch = false;
								List<String> Treedevice = new ArrayList<String>();
								getFileToList(file2[i].getPath(), Treedevice);
								List<Plugin> list = PluginLoader.getInstance().getPluginList();
								for (Iterator iterator = list.iterator(); iterator.hasNext();) {
									Plugin plug = (Plugin) iterator.next();
									// A plugin matches only when its id contains both the project
									// name and the role name as substrings. Each matching plugin
									// runs its own round of updates, in list order.
									if (plug.getId().contains(projectName) && plug.getId().contains(roleName)) {
										isSearch = true;
										try {
											for (String ip : Treedevice) {
												deviceService.updateByColumnValue("URI", "@" + ip + ":", "PLUGIN_ID",plug.getId());
											}
										} catch (Exception exp) {
											LOGGER.error("",exp);
										}
									}

								} ;

								// For a role with no matching plugin, each of its IPs is appended
								// as a CRLF-terminated line to the text stored as MatchResult.
								if(!isSearch){
									for (String ip : Treedevice) {
										sb.append(ip + "\r\n");
									}
								}


							}
						}

						PluginFilterModelDialog.this.setReturnCode(IDialogConstants.CLIENT_ID);

					} else if (cmbFilterModel.getText().equals("RJ002项目模板")) {

						// Walks the directories the same way as the RJ001 branch, but here
						// matching ignores the project and role names. Any plugin whose id
						// contains the fixed substring is applied to every role's IPs.
						File file = new File((String) context.get("projectPath"));
						String projectName = file.getName();
						File file2[] = file.listFiles();

						for (int i = 0; i < file2.length; i++) {
							if (file2[i].isDirectory()) {

								String roleName = file2[i].getName();

								boolean isSearch = false;
								List<String> Treedevice = new ArrayList<String>();
								getFileToList(file2[i].getPath(), Treedevice);
								List<Plugin> list = PluginLoader.getInstance().getPluginList();
								for (Iterator iterator = list.iterator(); iterator.hasNext();) {

									Plugin plug = (Plugin) iterator.next();

									if (plug.getId().contains("YunFenGuang")) {
										isSearch = true;
										try {
											for (String ip : Treedevice) {
												deviceService.updateByColumnValue("URI", "@" + ip + ":", "PLUGIN_ID",plug.getId());
											}
										} catch (Exception exp) {
											LOGGER.error("",exp);
										}
									}

								}

								if(!isSearch){
									for (String ip : Treedevice) {
										sb.append(ip + "\r\n");
									}
								}

							}
						}

						PluginFilterModelDialog.this.setReturnCode(IDialogConstants.CLIENT_ID);

					}

					// Stored for the caller to read after the dialog closes; an empty string means
					// every role found a plugin or none was processed.
					context.set("MatchResult", sb.toString());
				} catch (Exception exp) {
					LOGGER.error("", exp);
				}
				close();

			}
		});
	}

	/**
	 * Returns true as soon as any argument is null or becomes empty once ordinary spaces are
	 * removed. Tabs and other whitespace still count as content, so "\t" is not empty. With no
	 * arguments it returns false.
	 */
	public static boolean isEmpty(String... strings) {
		for (String item : strings) {
			if (item == null) {
				return true;
			}
			item = item.replaceAll(" ", "");
			if (item.equals("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends device names to Treedevice by walking the tree from dirName. A directory whose own
	 * name passes IPv4Validator is taken as one device and is not descended into.
	 */
	public static void getFileToList(String dirName, List<String> Treedevice) {
		String strPath = dirName;
		File file = new File(strPath);
		IPv4Validator validator = new IPv4Validator();
		IStatus status = validator.validate(file.getName());

		if (status.isOK()) {
			Treedevice.add(file.getName());
			return;
		}

		File file2[] = file.listFiles();
		for (int i = 0; i < file2.length; i++) {
			if (file2[i].isFile()) {
				Treedevice.add(file2[i].getName());
			} else if (file2[i].isDirectory()) {
				getFileToList(file2[i].getPath(), Treedevice);
			}
		}
	}

	class cmbFilterModelSelectionAdapter extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Only indexes 1 and 2 set a note; going back to the placeholder leaves the previous
			// note in place.
			if (cmbFilterModel.getSelectionIndex() == 1) {
				text.setText("该模板为001项目使用!");
			} else if (cmbFilterModel.getSelectionIndex() == 2) {
				text.setText("该模板为002项目使用!");
			}

		}

	}

	/**
	 * Disabled note field created in createDialogArea and written only by the combo listener.
	 */
	private Text text;
	/**
	 * Fixed starting size in pixels, width then height.
	 */
	protected Point getInitialSize() {
	    return new Point(497, 277);
	  }
}
