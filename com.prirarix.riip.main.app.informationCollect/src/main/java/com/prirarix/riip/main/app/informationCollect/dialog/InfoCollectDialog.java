/*
 * Lists all customers in a multi-select table, then runs information collection for the selected
 * ones and either uploads each resulting file or copies all of them into a folder the user picks.
 * The customer query runs on a background thread, and its result reaches the viewer through
 * Display.asyncExec. Both actions first call checkUserInfo, which can redirect the user to the
 * user-profile part instead. Collection runs in a forked, cancelable ProgressMonitorDialog.
 * Per-customer failures are gathered into a list that is shown afterwards, cut to 200 characters.
 */
package com.prirarix.riip.main.app.informationCollect.dialog;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.informationCollect.service.InfoCollectService;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoComparator;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;
import org.eclipse.wb.swt.TableViewerColumnSorter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 信息采集弹出框
 * </p>
 */
public class InfoCollectDialog extends Dialog {

	private Table table;

	@Inject
	private CustomerService customerService;

	private TableViewer tableViewer;

	private static final Logger LOGGER = LoggerFactory.getLogger(InfoCollectDialog.class);

	/**
	 * Written by the loader thread in reloadTableData and read on the UI thread when it is set as
	 * viewer input. It stays unassigned if the query throws.
	 */
	private List<Customer> customerList;

	/**
	 * The parent shell passed to the constructor, not this dialog's own shell. It parents the
	 * progress, message and directory dialogs.
	 */
	private Shell shell;

	private DeviceVoComparator comparator = new DeviceVoComparator();

	@Inject
	private IEclipseContext context;

	@Inject
	private UserService userService;

	@Inject
	private InfoCollectService infoCollectService;

	/**
	 * These static injected services are used only by checkUserInfo, to switch perspective and
	 * open the user part.
	 */
	@Inject
	private static EModelService modelService;

	@Inject
	private static MApplication application;
	@Inject
	private static EPartService partService;

	/**
	 * Receives the active shell by injection and replaces the default shell style with a close box
	 * and a resizable border.
	 */
	@Inject
	public InfoCollectDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		shell = parentShell;
	}

	/**
	 * Runs after field injection, so customerService is available when the background load starts.
	 */
	@PostConstruct
	public void PostConstruct() {
		reloadTableData();
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		GridLayout gridLayout = new GridLayout(1, false);
		container.setLayout(gridLayout);

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 16, SWT.NORMAL));
		lblNewLabel.setText("请选择客户：");

		// MULTI lets several customers be processed in one collect or export run.
		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);

		tableViewer.setContentProvider(new ArrayContentProvider());

		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		/**
		 * 客户名称列
		 */
		TableViewerColumn customeNameTableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);

		@SuppressWarnings("unused")
		TableViewerColumnSorter customeNamelogSorter = new TableViewerColumnSorter(customeNameTableViewerColumn) {
			@Override
			protected int doCompare(Viewer viewer, Object e1, Object e2) {
				Customer o1 = (Customer) e1;
				Customer o2 = (Customer) e2;
				return o1.getName().compareTo(o2.getName());
			}
		};

		TableColumn tblclmnNewColumn = customeNameTableViewerColumn.getColumn();
		tblclmnNewColumn.setWidth(458);
		tblclmnNewColumn.setText("客户名称");
		customeNameTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				// Passing the name through LabelProvider.getText turns a null name into an empty
				// string instead of a null label.
				return super.getText(customer.getName());
			}
		});

		/**
		 * CSOS关联列
		 */
		TableViewerColumn relevanceTableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);

		TableColumn tblclmnNewColumn_1 = relevanceTableViewerColumn.getColumn();
		tblclmnNewColumn_1.setWidth(140);
		tblclmnNewColumn_1.setText("是否关联CSOS");

		relevanceTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;

				// Only the value 1 shows as linked; every other value shows as not linked.
				if (customer.getRelevanceCsos() == 1) {
					return "是";
				}
				return "否";
			}
		});

		@SuppressWarnings("unused")
		TableViewerColumnSorter relevanceSorter = new TableViewerColumnSorter(relevanceTableViewerColumn) {
			@Override
			protected int doCompare(Viewer viewer, Object e1, Object e2) {
				Customer o1 = (Customer) e1;
				Customer o2 = (Customer) e2;
				// A larger flag returns -1, so linked customers (1) come before unlinked ones (0)
				// in the sorter's base order.
				return o1.getRelevanceCsos() > o2.getRelevanceCsos() ? -1 : 1;
			}
		};

		return container;
	}

	// ***********************private method******************************//

	/**
	 * 刷新查询数据
	 */
	private void reloadTableData() {
		// Queries off the UI thread so the dialog opens without waiting. The viewer update is
		// posted whether or not the query succeeded.
		new Thread(new Runnable() {
			public void run() {
				try {
					customerList = customerService.selectAll();
				} catch (Exception exp) {
					LOGGER.error("查询客户发生错误", exp);
					Display.getDefault().asyncExec(() -> {
						MessageDialog.openError(null, "错误", "查询客户发生错误");
					});
				}
				// Placed after the catch, so a failed query still sets the viewer input, using
				// whatever customerList holds.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						tableViewer.setInput(customerList);
						tableViewer.refresh();
					}
				});

			}
		}).start();

	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// CLIENT_ID is not handled by the base buttonPressed, so the button does not close the
		// dialog by itself. The listener does all the work, and the OK label is replaced by
		// setText below.
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, IDialogConstants.OK_LABEL, true);
		button.setToolTipText("采集并上传云端");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				collectAndUpload();
			}
		});
		button.setText("上传");

		// Id 3 is likewise ignored by the base buttonPressed, so only the listener acts on it.
		Button exportBtn = createButton(parent, 3, IDialogConstants.CANCEL_LABEL, false);
		exportBtn.setToolTipText("采集并保存至本地");
		exportBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				collectAndExport();
			}
		});
		exportBtn.setText("导出");

		// CANCEL_ID makes the base Dialog close through cancelPressed.
		Button cancelBtn = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancelBtn.setText("取消");
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(800, 500);
	}

	/**
	 * 信息采集，并上传至云端
	 */
	public void collectAndUpload() {

		if (!checkUserInfo()) {
			return;
		}

		IStructuredSelection selection = tableViewer.getStructuredSelection();
		// The selected Customer objects, in selection order.
		List<Customer> customerList = selection.toList();
		List<String> errorList = new ArrayList<>();

		if (customerList.size() == 0) {
			MessageDialog.openError(null, CommonMessages.Error, "请选择客户！");
			return;
		}

		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				// For each customer, infoCollect produces a file and infoCollectUpload sends it.
				// The task name is set before currentCount is incremented, so after the first of 3
				// customers it reads 0/3.
				int total = customerList.size();
				monitor.beginTask("信息上传中...", total);
				int currentCount = 0;
				String customerName = "";

				for (Customer customer : customerList) {
					try {
						// Cancellation is checked only at the start of each iteration, so the
						// customer already in progress finishes.
						if (monitor.isCanceled()) {
							break;
						}

						customerName = customer.getName();
						File file = infoCollectService.infoCollect(customerName);
						infoCollectService.infoCollectUpload(file, true);
						monitor.setTaskName("已上传信息数        " + currentCount + "/" + total);
						currentCount++;
						monitor.worked(1);

					} catch (ConnectException e) {
						MessageDialog.openError(null, CommonMessages.Error, "上传失败,请检查网络是否连接！");
						continue;

					} catch (Exception exp) {
						// customerName was assigned before collection started, so the log line and
						// the error entry name the customer that failed.
						LOGGER.error("客户：【" + customerName + "】 信息采集失败", exp);
						errorList.add("客户：【" + customerName + "】 信息采集失败。" + exp.getMessage());
						continue;
					}
				}
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);

			// fork=true runs the runnable off the UI thread while this call blocks and keeps the
			// UI responsive. Exceptions from the runnable arrive here wrapped in an
			// InvocationTargetException.
			dialog.run(true, true, runnable);

		} catch (Exception e1) {
			LOGGER.error("信息采集发生错误！", e1);
			Display.getDefault().asyncExec(() -> {
				MessageDialog.openInformation(null, CommonMessages.Error, "信息采集发生错误,请检查网络是否连接！");
			});
			return;
		}

		// abbreviate caps the text at 200 characters including the ellipsis. For example, 250
		// characters of joined errors become 197 characters plus "...".
		if (errorList.size() > 0) {
			String errorStr = String.join("\n", errorList);
			String abbr = StringUtils.abbreviate(errorStr, 200);
			MessageDialog.openError(shell, CommonMessages.Error, abbr);
		} else {
			Display.getDefault().asyncExec(() -> {
				MessageDialog.openInformation(null, CommonMessages.Info, "信息采集与上传成功！");
			});
		}
		// Reached after both the error and the success message, but not when the progress run
		// itself threw.
		close();
	}

	/**
	 * 采集并导出本地
	 */
	private void collectAndExport() {

		if (!checkUserInfo()) {
			return;
		}

		IStructuredSelection selection = tableViewer.getStructuredSelection();
		List<Customer> customerList = selection.toList();
		List<String> errorList = new ArrayList<>();

		// Holds only the files from successful collections, in selection order.
		List<File> fileList = new ArrayList<>();

		if (customerList.size() == 0) {
			MessageDialog.openError(null, CommonMessages.Error, "请选择客户！");
			return;
		}

		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				int total = customerList.size();
				monitor.beginTask("信息采集中...", total);
				int currentCount = 0;
				String customerName = "";

				for (Customer customer : customerList) {
					try {
						if (monitor.isCanceled()) {
							break;
						}

						customerName = customer.getName();
						File file = infoCollectService.infoCollect(customerName);
						fileList.add(file);

						monitor.setTaskName("已采集信息数        " + currentCount + "/" + total);
						currentCount++;
						monitor.worked(1);

					} catch (Exception exp) {
						LOGGER.error("客户：【" + customerName + "】 信息采集失败", exp);
						errorList.add("客户：【" + customerName + "】 信息采集失败。" + exp.getMessage());
						continue;
					}
				}
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);

			dialog.run(true, true, runnable);

		} catch (Exception e1) {
			LOGGER.error("信息采集发生错误！", e1);
			Display.getDefault().asyncExec(() -> {
				MessageDialog.openInformation(null, CommonMessages.Error, "信息采集发生错误！");
			});
			return;
		}

		// Any single failure skips the export entirely, so none of the collected files are copied.
		if (errorList.size() > 0) {
			String errorStr = String.join("\n", errorList);
			String abbr = StringUtils.abbreviate(errorStr, 200);
			MessageDialog.openError(shell, CommonMessages.Error, "以下客户信息采集失败：\n" + abbr);
		} else {

			try {
				DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
				// open returns null when the user cancels. Nothing is copied and no message
				// appears, but the dialog still closes below.
				String dirPath = dialog.open();
				if (dirPath != null) {
					// 保存文件至指定目录
					for (File file : fileList) {
						// true keeps each file's last-modified date on the copy.
						FileUtils.copyFileToDirectory(file, new File(dirPath), true);
					}
					Display.getDefault().asyncExec(() -> {
						MessageDialog.openInformation(null, CommonMessages.Info, "信息采集文件导出成功！");
					});
				}
			} catch (Exception e) {
				// Any failure while choosing or copying ends up here, and the user is sent to look
				// in the local collection folder.
				MessageDialog.openWarning(shell, CommonMessages.Info, "无法打开，请到安装目录下workspace/InformationCollect查找");
			}
		}
		close();
	}

	/**
	 * 判断用户信息是否填写
	 */
	private boolean checkUserInfo() {
		User user = userService.getDefaultUser();

		// Both name and company must be non-empty; either one blank blocks the action.
		if (user.getName().equals("") || user.getCompany().equals("")) {
			MessageDialog messageDialog = new MessageDialog(shell, CommonMessages.Warn, null,
					"请先在【基础模块】 下【个人资料】中填写姓名、单位及联系方式，否则将无法上传", MessageDialog.QUESTION, new String[] { "去填写", "取消" },
					0);
			// open returns the index of the pressed button, so 0 means the first choice, go and
			// fill in the profile.
			int result = messageDialog.open();

			if (result == 0) {
				// Switches to the basic perspective, reuses the user part or creates it, and
				// activates it. This dialog then closes so the part is visible.
				MPerspective perspective = (MPerspective) modelService.find("crrma.basic.perspective", application);
				partService.switchPerspective(perspective);

				MPart part = partService.findPart("crrma.basic.partdescriptor.UserPart");
				if (part == null) {
					part = partService.createPart("crrma.basic.partdescriptor.UserPart");
				}
				partService.showPart(part, PartState.ACTIVATE);

				close();

			}
			// Returns false whether or not the user chose to fill in the profile, so the calling
			// action always stops.
			return false;
		}
		return true;
	}

}
