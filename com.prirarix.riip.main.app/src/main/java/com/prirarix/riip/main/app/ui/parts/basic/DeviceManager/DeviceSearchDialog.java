/*
 * Builds a form for an address range, a connection protocol, a port, credentials and a customer,
 * and turns one button press into a batch of per-address connection tests. The handler takes the
 * first three dotted parts of the start field and the last part of each field. It builds one
 * DeviceVo per host number, wraps each in a DeviceSearch queued on a DeviceSearchTestManager, and
 * then starts the manager. A ProgressMonitorDialog polls the manager's completion count on a
 * worker thread; afterwards a refresh event is posted and this dialog is closed on the UI thread.
 * The injected services must be present before createDialogArea runs, because it loads the
 * customer list.
 */
package com.prirarix.riip.main.app.ui.parts.basic.DeviceManager;

import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.connectiontest.DeviceSearch;
import com.prirarix.riip.main.app.service.connectiontest.DeviceSearchTestManager;
import com.prirarix.riip.main.app.ui.windows.inspection.InspectionConfigDialog;
import com.prirarix.riip.main.app.ui.windows.inspection.Messages;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSearchDialog extends Dialog {
	private static final Logger LOGGER = LoggerFactory.getLogger(InspectionConfigDialog.class);
	/**
	 * Parent shell from the constructor; the progress dialog is later opened on it rather than on
	 * this dialog's own shell.
	 */
	private Shell shell;

	/**
	 * These are filled by field injection after the constructor returns, so they can be used from
	 * createDialogArea and the button handler but not inside the constructor.
	 */
	@Inject
	private IEclipseContext context;
	@Inject
	private CustomerService customerService;
	@Inject
	private DeviceService deviceService;
	@Inject
	private IEventBroker eventBroker;
	/**
	 * Start address field; all four dotted parts are read from it.
	 */
	private Text text;
	/**
	 * End address field; only its fourth part is read, so its first three parts do not change
	 * which hosts are tested.
	 */
	private Text text_1;
	private Text txt_username;
	private Text txt_password;
	private Text txt_port;
	private Combo cmbProtocol;
	/**
	 * Viewer over the customer list; combo below is its underlying widget, and the handler looks
	 * up a customer by that widget's displayed text.
	 */
	private ComboViewer combo_Customer;
	private Combo combo;
	private Text txt_superpassword;

	/**
	 * Create the dialog.
	 */
	@Inject
	public DeviceSearchDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		// This replaces the inherited shell style, so only close and resize trim are requested for
		// this window.
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		shell = parentShell;
	}

	@PostConstruct
	public void postConstruct() {

	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// FormAttachment(0, n) pins an edge n pixels from the container's top or left, and
		// FormAttachment(100, -n) pins it n pixels in from the right or bottom, so the right-hand
		// column follows the container width.
		container.setLayout(new FormLayout());

		Label lblNewLabel_Tip = new Label(container, SWT.NONE);
		FormData fd_lblNewLabel_Tip = new FormData();
		fd_lblNewLabel_Tip.top = new FormAttachment(0, 17);
		fd_lblNewLabel_Tip.left = new FormAttachment(0, 78);
		lblNewLabel_Tip.setLayoutData(fd_lblNewLabel_Tip);
		lblNewLabel_Tip.setText(Messages.DeviceSearchDialog_lblNewLabel_6_text);

		Label lblNewLabel = new Label(container, SWT.NONE);
		FormData fd_lblNewLabel = new FormData();
		fd_lblNewLabel.top = new FormAttachment(0, 89);
		fd_lblNewLabel.left = new FormAttachment(0, 77);
		lblNewLabel.setLayoutData(fd_lblNewLabel);
		lblNewLabel.setText(Messages.DeviceSearchDialog_lblNewLabel_text);

		text = new Text(container, SWT.BORDER);
		FormData fd_text = new FormData();
		fd_text.top = new FormAttachment(0, 86);
		fd_text.left = new FormAttachment(0, 140);
		text.setLayoutData(fd_text);
		text.setMessage("如192.168.1.1");

		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		lblNewLabel_1.setAlignment(SWT.CENTER);
		FormData fd_lblNewLabel_1 = new FormData();
		fd_lblNewLabel_1.right = new FormAttachment(0, 390);
		fd_lblNewLabel_1.top = new FormAttachment(0, 89);
		fd_lblNewLabel_1.left = new FormAttachment(0, 270);
		lblNewLabel_1.setLayoutData(fd_lblNewLabel_1);
		lblNewLabel_1.setText(Messages.DeviceSearchDialog_lblNewLabel_1_text);

		text_1 = new Text(container, SWT.BORDER);
		FormData fd_text_1 = new FormData();
		// The field sits between 272 and 146 pixels in from the container's right edge. The port,
		// password and super-password fields reuse the same left offset and attach their right
		// edge to this field, so all four form one column.
		fd_text_1.right = new FormAttachment(100, -146);
		fd_text_1.left = new FormAttachment(100, -272);
		fd_text_1.top = new FormAttachment(0, 86);
		text_1.setLayoutData(fd_text_1);
		text_1.setMessage("如192.168.1.255");

		
		Label label = new Label(container, SWT.NONE);
		FormData fd_label = new FormData();
		fd_label.top = new FormAttachment(0, 145);
		fd_label.left = new FormAttachment(0, 105);
		label.setLayoutData(fd_label);
		label.setText(Messages.DeviceSearchDialog_label_text);

		// Created with SWT.NONE, so the user can type any protocol besides the three listed
		// choices; the handler reads the raw text.
		cmbProtocol = new Combo(container, SWT.NONE);
		FormData fd_cmbProtocol = new FormData();
		fd_cmbProtocol.right = new FormAttachment(text, 0, SWT.RIGHT);
		fd_cmbProtocol.top = new FormAttachment(0, 141);
		fd_cmbProtocol.left = new FormAttachment(0, 140);
		cmbProtocol.setLayoutData(fd_cmbProtocol);
		cmbProtocol.setItems(new String[] { "telnet", "ssh", "serial" });

		Label lblNewLabel_5 = new Label(container, SWT.NONE);
		lblNewLabel_5.setAlignment(SWT.RIGHT);
		FormData fd_lblNewLabel_5 = new FormData();
		fd_lblNewLabel_5.left = new FormAttachment(cmbProtocol, 97);
		fd_lblNewLabel_5.top = new FormAttachment(0, 145);
		lblNewLabel_5.setLayoutData(fd_lblNewLabel_5);
		lblNewLabel_5.setText(Messages.DeviceSearchDialog_lblNewLabel_5_text);

		txt_port = new Text(container, SWT.BORDER);
		// The label's right edge can only be attached once txt_port exists, since a FormAttachment
		// needs its target control; the label then ends 6 pixels left of the port field.
		fd_lblNewLabel_5.right = new FormAttachment(txt_port, -6);
		FormData fd_txt_port = new FormData();
		fd_txt_port.right = new FormAttachment(text_1, 0, SWT.RIGHT);
		fd_txt_port.left = new FormAttachment(100, -272);
		fd_txt_port.top = new FormAttachment(0, 142);
		txt_port.setLayoutData(fd_txt_port);
		
		Label lblNewLabel_3 = new Label(container, SWT.NONE);
		FormData fd_lblNewLabel_3 = new FormData();
		fd_lblNewLabel_3.top = new FormAttachment(0, 201);
		fd_lblNewLabel_3.left = new FormAttachment(0, 105);
		lblNewLabel_3.setLayoutData(fd_lblNewLabel_3);
		lblNewLabel_3.setText(Messages.DeviceSearchDialog_lblNewLabel_3_text);

		txt_username = new Text(container, SWT.BORDER);
		FormData fd_txt_username = new FormData();
		fd_txt_username.right = new FormAttachment(0, 248);
		fd_txt_username.top = new FormAttachment(0, 198);
		fd_txt_username.left = new FormAttachment(0, 140);
		txt_username.setLayoutData(fd_txt_username);

		Label lblNewLabel_4 = new Label(container, SWT.NONE);
		lblNewLabel_4.setAlignment(SWT.RIGHT);
		FormData fd_lblNewLabel_4 = new FormData();
		fd_lblNewLabel_4.left = new FormAttachment(txt_username, 97);
		fd_lblNewLabel_4.top = new FormAttachment(0, 201);
		lblNewLabel_4.setLayoutData(fd_lblNewLabel_4);
		lblNewLabel_4.setText(Messages.DeviceSearchDialog_lblNewLabel_4_text);
		
		txt_password = new Text(container, SWT.BORDER);
		// Same deferred attachment as for the port label: the label ends 6 pixels left of the
		// password field.
		fd_lblNewLabel_4.right = new FormAttachment(txt_password, -6);
		FormData fd_txt_password = new FormData();
		fd_txt_password.right = new FormAttachment(text_1, 0, SWT.RIGHT);
		fd_txt_password.left = new FormAttachment(100, -272);
		fd_txt_password.top = new FormAttachment(0, 198);
		txt_password.setLayoutData(fd_txt_password);
			
		Label superpassword = new Label(container, SWT.NONE);
		FormData fd_superpassword = new FormData();
		fd_superpassword.left = new FormAttachment(0, 345);
		fd_superpassword.top = new FormAttachment(0, 256);
		superpassword.setLayoutData(fd_superpassword);
		superpassword.setText(Messages.DeviceSearchDialog_lblNewLabel_6_text_1);
		
		txt_superpassword = new Text(container, SWT.BORDER);
		// Deferred for the same reason; this label ends 5 pixels left of its field.
		fd_superpassword.right = new FormAttachment(txt_superpassword, -5);
		FormData fd_txt_superpassword = new FormData();
		fd_txt_superpassword.right = new FormAttachment(text_1, 0, SWT.RIGHT);
		fd_txt_superpassword.left = new FormAttachment(100, -272);
		fd_txt_superpassword.top = new FormAttachment(0, 253);
		txt_superpassword.setLayoutData(fd_txt_superpassword);

		Label label_1 = new Label(container, SWT.NONE);
		FormData fd_label_1 = new FormData();
		fd_label_1.top = new FormAttachment(0, 312);
		fd_label_1.left = new FormAttachment(0, 105);
		label_1.setLayoutData(fd_label_1);
		label_1.setText(Messages.DeviceSearchDialog_label_1_text);

		combo_Customer = new ComboViewer(container, SWT.NONE);
		// ArrayContentProvider shows each element of what selectAll returns, and the label
		// provider casts each element to Customer to display its name.
		combo_Customer.setContentProvider(new ArrayContentProvider());
		combo_Customer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getName();
			}
		});
		combo_Customer.setInput(customerService.selectAll());
		
		combo = combo_Customer.getCombo();
		FormData fd_combo = new FormData();
		fd_combo.right = new FormAttachment(text, 0, SWT.RIGHT);
		fd_combo.top = new FormAttachment(0, 308);
		fd_combo.left = new FormAttachment(0, 140);
		combo.setLayoutData(fd_combo);

		Button button = new Button(container, SWT.NONE);
		FormData fd_button = new FormData();
		fd_button.left = new FormAttachment(100, -173);
		fd_button.top = new FormAttachment(100, -57);
		fd_button.bottom = new FormAttachment(100, -27);
		fd_button.right = new FormAttachment(100, -43);
		button.setLayoutData(fd_button);
		button.setText(Messages.DeviceSearchDialog_button_text);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// 添加设备连接测试任务
				final DeviceSearchTestManager deviceSearchTestManager = new DeviceSearchTestManager();
				// Splitting on the character class [.] matches a literal dot; a plain "." pattern
				// would match every character and leave no parts.
				String[] start = text.getText().split("[.]");
				String[] end = text_1.getText().split("[.]");

				String netSegment;
				int ipStart;
				int ipEnd;
				// A field with fewer than four parts throws ArrayIndexOutOfBoundsException, and a
				// non-numeric last part throws NumberFormatException. Both are RuntimeExceptions,
				// so either one shows the warning and aborts before any test is queued.
				try {
					netSegment = start[0] + "." + start[1] + "." + start[2] + ".";
					ipStart = Integer.parseInt(start[3]);
					ipEnd = Integer.parseInt(end[3]);
				} catch (RuntimeException exp) {
					LOGGER.error("IP地址格式不正确", exp);
					MessageDialog.openWarning(getShell(), "提示", "IP地址格式不正确");
					return;
				}
				// Example: a start of w.x.y.5 and an end of w.x.y.9 queue five tests, for hosts 5
				// through 9 on the start field's first three parts. If the end number is smaller
				// than the start, nothing is queued.
				for (int i = ipStart; i <= ipEnd; i++) {
					// A failure while building one address, such as a port that does not parse or
					// a null from selectByName, is logged and that address is not queued; the loop
					// carries on.
					try {

						Customer customer = customerService.selectByName(combo.getText());
						DeviceVo deviceVo = new DeviceVo();
						deviceVo.setIp(netSegment + i);
						deviceVo.setProtocol(cmbProtocol.getText());
						deviceVo.setPort(Integer.parseInt(txt_port.getText()));
						deviceVo.setUsername(txt_username.getText());
						deviceVo.setPassword(txt_password.getText());
						deviceVo.setSuperPassword(txt_superpassword.getText());
						deviceVo.setCustomerId(customer.getId());
						deviceVo.setCustomerName(customer.getName());
						DeviceSearch deviceSearchTest = new DeviceSearch(deviceVo, deviceService);
						deviceSearchTestManager.addConnectionTest(deviceSearchTest);

					} catch (Exception exp) {
						LOGGER.error("", exp);
					}

				}
				// The manager is started before the progress dialog opens, so tests may already be
				// finishing by the time the first poll reads the count.
				deviceSearchTestManager.start();
				final IRunnableWithProgress runnable = new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InterruptedException {
						// With nothing queued the total is 0, so the loop below exits after its
						// first 10 ms sleep.
						int totalCount = deviceSearchTestManager.getTotalTestCount();
						monitor.beginTask("连接测试IP中", totalCount);
						int lastCount = 0;
						int currentCount = 0;
						// Polls every 10 ms. Cancelling the monitor forwards the cancel to the
						// manager; otherwise the loop ends on the pass after a poll has read a
						// completion count equal to the total.
						while (true) {
							Thread.sleep(10);
							if (monitor.isCanceled()) {
								deviceSearchTestManager.cancel();
								break;
							}
							if (currentCount == totalCount) {
								break;
							}
							currentCount = deviceSearchTestManager.getCompleteCount();
							monitor.setTaskName("已测试数/总任务数        " + currentCount + "/" + totalCount);
							// worked takes an increment, so only the change since the previous
							// poll is reported; for example, counts of 3 and then 7 report 3 and
							// then 4.
							int addCount = currentCount - lastCount;
							monitor.worked(addCount);
							lastCount = currentCount;
						}
						monitor.done();
						// Sent whether the run finished or was cancelled, so listeners on this
						// topic are notified in both cases.
						eventBroker.send("com/prirarix/riip/main/app/device/refresh", "");
						// this runs in a worker thread; the dialog must be closed on the UI thread
						getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								close();
							}
						});
					}
				};

				try {

					final ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
					// fork true runs the runnable off the UI thread, and cancelable true enables
					// the monitor's Cancel button that the polling loop checks.
					dialog.run(true, true, runnable);
				} catch (Exception exp) {
					LOGGER.error("一键搜索设备错误！", exp);
				}
				// Records CLIENT_ID as the return code once a search has been launched, so whoever
				// opened the dialog can tell that case apart.
				setReturnCode(IDialogConstants.CLIENT_ID);
			}
		});

		return parent;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels; the right-edge offsets in createDialogArea are measured
		// from the container width that follows from this, until the user resizes.
		return new Point(700, 500);
	}
}
