/*
 * Lets the user pick a customer and one or more log files, then turns each file into an offline
 * task and hands them to the task dispatcher as one file-type task package. The add button's
 * handler stores the confirmed FileDialog in a field and shows its file names in the list. The OK
 * handler later rebuilds full paths from that stored dialog, so the list and the dialog must stay
 * in step. Each file gets a plugin id from CRTLogUtil and a device name parsed from its text. If
 * any file fails, nothing is dispatched and an error is shown; otherwise the task part is opened
 * and the dialog closes with CLIENT_ID.
 */
package com.prirarix.riip.main.app.ui.windows.inspection;

import com.prirarix.rcp.common.utils.PartUtils;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.utils.RuntimeUtils;
import com.prirarix.riip.taskdispatcher.domain.OfflineTask;
import com.prirarix.riip.taskdispatcher.domain.Task;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileInspectionDialog extends Dialog {

	private final static Logger LOGGER = LoggerFactory.getLogger(FileInspectionDialog.class);
	/**
	 * Eclipse context used only to open the task part after a package has been dispatched.
	 */
	@Inject
	private IEclipseContext context;

	@Inject
	private CustomerService customerService;
	@Inject
	private UserService userService;

	private Shell shell;

	/**
	 * Set only when the user confirms a selection, and replaced by each later selection, so the OK
	 * handler always works on the latest batch shown in the list.
	 */
	private FileDialog fileDialog;

	private List lstFile;
	private ListViewer lstvFile;

	private Combo cmbCustomer;
	private ComboViewer cmbvCustomer;

	/**
	 * The injected active shell is kept for the message dialogs; the style lets the dialog be
	 * closed and resized.
	 */
	@Inject
	public FileInspectionDialog(@Named("activeShell") Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		this.shell = parentShell;
	}

	@PostConstruct
	public void postConstruct() {
	}

	/**
	 * Create the dialog area.
	 *
	 * @param parent
	 *            工作区
	 * @return
	 *
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// With a null layout, each control below is placed by absolute setBounds coordinates.
		container.setLayout(null);

		Button button_1 = new Button(container, 0);
		button_1.setBounds(43, 155, 126, 30);
		button_1.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/folder_page.png"));
		button_1.setText(Messages.FileInspectionDialog_2);
		button_1.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Scripts are expected in a "collect-script" folder directly under the workspace
				// directory; if opening it fails, an error dialog is shown.
				File scriptFolder = new File(PathUtil.getWorkspaceDir() + "/collect-script");
				System.out.println(scriptFolder);
				try {
					RuntimeUtils.openDir(scriptFolder);
				} catch (IOException e1) {
					MessageDialog.openError(shell, CommonMessages.Error, Messages.FileInspectionDialog_6);
				}
			}

		});

		CLabel label_1 = new CLabel(container, 0);
		label_1.setBounds(43, 18, 87, 25);
		label_1.setText(Messages.FileInspectionDialog_7);
		label_1.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/lightbulb.png"));
		label_1.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 9, SWT.BOLD));

		Label lblriipcrtlogloglogloglog = new Label(container, SWT.WRAP);
		lblriipcrtlogloglogloglog.setBounds(43, 53, 810, 80);
		lblriipcrtlogloglogloglog.setText(Messages.FileInspectionDialog_11);

		CLabel label_2 = new CLabel(container, 0);
		label_2.setBounds(53, 227, 87, 25);
		label_2.setText(Messages.FileInspectionDialog_12);
		label_2.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/lightbulb.png"));
		label_2.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 9, SWT.BOLD));

		Label lbllogriiplogvbsloglogvbs = new Label(container, SWT.WRAP);
		lbllogriiplogvbsloglogvbs.setBounds(43, 258, 632, 84);
		lbllogriiplogvbsloglogvbs.setText(Messages.FileInspectionDialog_16);

		Label lblNewLabel = new Label(container, 0);
		lblNewLabel.setBounds(43, 308, 0, 20);

		Label label = new Label(container, 0);
		label.setBounds(53, 352, 30, 20);
		label.setText(CommonMessages.Customer);

		// Read-only combo filled from customerService.selectAll(); the label provider shows each
		// Customer by name.
		cmbvCustomer = new ComboViewer(container, SWT.READ_ONLY);
		cmbvCustomer.setContentProvider(new ArrayContentProvider());
		cmbvCustomer.setLabelProvider(new LabelProvider() {

			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getName();
			}

		});
		cmbvCustomer.setInput(customerService.selectAll());
		cmbCustomer = cmbvCustomer.getCombo();
		cmbCustomer.setBounds(101, 349, 283, 28);
		// Preselects the first customer; with no customers nothing is selected, the text stays
		// empty, and the OK handler rejects it.
		cmbCustomer.select(0);

		CLabel lblLog = new CLabel(container, SWT.NONE);
		lblLog.setBounds(47, 393, 111, 25);
		lblLog.setText(Messages.FileInspectionDialog_18);
		lblLog.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/table_edit.png"));
		lblLog.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 9, SWT.BOLD));

		Button btnNewButton = new Button(container, 0);
		btnNewButton.setBounds(431, 347, 90, 30);
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));

		btnNewButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {

				// SWT.MULTI allows several files; open() returns null on cancel, so the earlier
				// selection and list are kept.
				FileDialog dialog = new FileDialog(shell, SWT.MULTI);

				dialog.setFilterNames(new String[] { Messages.FileInspectionDialog_TextFiles, Messages.FileInspectionDialog_AllFiles });
				// Extensions pair with the filter names by index: the first shows .log and .txt
				// files, the second shows every file.
				dialog.setFilterExtensions(new String[] { "*.log;*.txt", "*.*" });
				if (dialog.open() != null) {
					fileDialog = dialog;
					// The list shows bare file names only; the directory is read back from
					// fileDialog's filter path on OK.
					lstvFile.setInput(fileDialog.getFileNames());
				}
			}

		});
		btnNewButton.setText(Messages.FileInspectionDialog_28);

		lstvFile = new ListViewer(container, SWT.BORDER | SWT.V_SCROLL);
		lstvFile.setContentProvider(new ArrayContentProvider());
		lstFile = lstvFile.getList();
		lstFile.setBounds(43, 424, 810, 168);

		return container;
	}

	/**
	 * Create contents of the button bar.
	 *
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK 按钮
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, Messages.FileInspectionDialog_29, true);
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Validation runs in order, customer first and then files, and stops at the first
				// failure without closing the dialog.
				if ("".equals(cmbCustomer.getText())) {
					MessageDialog.openInformation(shell, CommonMessages.Info, Messages.FileInspectionDialog_32);
					return;
				}

				if (lstFile.getItemCount() == 0) {
					MessageDialog.openInformation(shell, CommonMessages.Info, Messages.FileInspectionDialog_34);
					return;
				}

				Customer customer = (Customer) cmbvCustomer.getStructuredSelection().getFirstElement();
				// The default user may be null; tasks are still built, just without user id and
				// name, and an error is logged.
				User user = userService.getDefaultUser();

				java.util.List<String> errorFileList = new ArrayList<>();

				if (fileDialog.getFileName() != null) {

					TaskPackage taskPackage = new TaskPackage(TaskPackageType.FILE);

					// Index rises only for files that succeed, so task ids stay consecutive: files
					// a, b (fails), c would give ids "1" and "2", but any failure discards the
					// package anyway.
					int index = 1;
					java.util.List<String> filenames = Arrays.asList(fileDialog.getFileNames());
					for(String filename: filenames) {
						// Full path is the dialog's filter directory joined to the selected name
						// with "/".
						File logFile = new File(fileDialog.getFilterPath() + "/" + filename);

						try {
							// Any exception in this block, including from plugin-id detection,
							// puts the file in errorFileList instead of aborting the loop.
							String pluginId = CRTLogUtil.getPluginId(logFile);
							
							TaskOptions options = new TaskOptions();
							options.setCustomerId(customer.getId());
							options.setCustomerName(customer.getName());
							
							if (user == null) {
								LOGGER.error(Messages.FileInspectionDialog_36);
							} else {
								options.setUserId(user.getId());
								options.setUserName(user.getName());
							}
							options.setDeviceName(getDeviceName(logFile));
							
							Task task = new OfflineTask(Integer.toString(index), pluginId, options, logFile);
							taskPackage.addTask(task);
							index++;
						} catch (Exception exception) {
							LOGGER.error("文件巡检错误：", exception);
							errorFileList.add(filename);
						}
					}

					
					// One bad file discards the whole package; the dialog stays open so the user
					// can pick other files.
					if (errorFileList.size() > 0) {
						String errorStr = String.join("\n", errorFileList);
						StringUtils.abbreviate(errorStr, 300);
						MessageDialog.openError(shell, CommonMessages.Error,
								"错误的日志文件格式！\r\n" + " * 您可能是用旧版的vbs脚本来采集日志，旧版vbs采集的日志不被支持。\r\n"
										 + " * 请采用新版的js脚本来采集日志，点击“查看采集脚本”按钮获取js脚本。\r\n"
										 + "* 如果日志中带有时间戳，请删除后再进行巡检");
						return;
					}
					
					// Dispatches only a non-empty package, then shows the task part in the
					// inspection perspective.
					if (taskPackage.getTaskItems().size() > 0) {
						TaskDispatcher.getInstance().addTaskPackage(taskPackage);
						PartUtils.openPart(context, "crrma.inspection.perspective", "crrma.inspection.partdescriptor.TaskPart");
					}
					// CLIENT_ID as the return code lets the caller tell a dispatched run from a
					// plain close.
					setReturnCode(IDialogConstants.CLIENT_ID);
					close();
				}

			}

		});
	}

	/**
	 * Return the initial size of the dialog.
	 * 
	 * @return 对话框默认大小
	 *
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, large enough for the absolute bounds above (widest
		// control ends at x=853).
		return new Point(933, 736);
	}

	/**
	 * Takes the device name from the log text: the regex finds the first line break and captures
	 * the shortest text before the next '#'. For example, "cmd\nrouter1#show" yields "router1". If
	 * nothing matches or the read fails, the file name is used. The file is read with the platform
	 * default charset.
	 */
	private String getDeviceName(File logFile) {
		Pattern pattern = Pattern.compile("\r?\n(.*?)#");
		try {
			String logText = FileUtils.readFileToString(logFile);
			Matcher matcher = pattern.matcher(logText);
			if (matcher.find()) {
				return matcher.group(1);
			}
		} catch (IOException e) {
			LOGGER.error("文件巡检获取日志设备名错误", e);
		}
		return logFile.getName();
	}
}
