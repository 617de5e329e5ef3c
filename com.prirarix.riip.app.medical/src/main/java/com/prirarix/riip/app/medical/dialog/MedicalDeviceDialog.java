/*
 * Shows every customer with the count of its AC devices and starts an inspection of the chosen
 * customer's AC devices. After injection, a background thread loads customers and their devices.
 * It keeps the devices whose software version starts with "AC" and hands the list to the table on
 * the UI thread. The OK listener takes the first selected row and passes its device list to
 * inspection. That method needs every device online and a confirmed config dialog, then reads
 * "taskName" and "runThreads" from the injected context to build and dispatch one task package.
 */
package com.prirarix.riip.app.medical.dialog;

import com.prirarix.rcp.common.utils.PartUtils;
import com.prirarix.riip.app.medical.domain.MedicalTaskPackage;
import com.prirarix.riip.app.medical.dto.MedicalCustomerVo;
import com.prirarix.riip.app.medical.service.MedicalTaskService;
import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.ui.windows.inspection.InspectionConfigDialog;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Customer picker whose table rows are MedicalCustomerVo objects built by reloadTableData, not the
 * Customer entities themselves.
 */
public class MedicalDeviceDialog extends Dialog {
	
	/**
	 * The parent shell from the constructor, used as the parent of the warning and task-error
	 * dialogs.
	 */
	private Shell shell;
	
	private Table table;
	
	private final static Logger LOGGER=LoggerFactory.getLogger(MedicalDeviceDialog.class);
	
	/**
	 * Written by the loading thread; nothing else in this class reads it.
	 */
	private List<Customer> customerList;
	
	@Inject
	private CustomerService customerService;
	
	@Inject
	private DeviceService deviceService;
	
	@Inject
    private IEclipseContext context;
	
	private TableViewer tableViewer;
	
	private Button okButton;
	
	@Inject
	private EPartService partService;
	
	@Inject
	private UserService userService;
	
	@Inject
	public MedicalDeviceDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		// Keeps the active shell so later message boxes stay attached to the window that opened
		// this dialog.
		shell=parentShell;
	}
	
	@PostConstruct
    public void PostConstruct(){
		// Runs once injected fields are set, because the loading thread calls the injected
		// customer and device services.
		reloadTableData();;
    }

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		
		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 16, SWT.NORMAL));
		lblNewLabel.setText("请选择客户：");
		
		// Multiple rows can be selected, but the OK listener only uses the first selected element.
		tableViewer = new TableViewer(container, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.setContentProvider(new ArrayContentProvider());
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		TableViewerColumn customeNameTableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnNewColumn = customeNameTableViewerColumn.getColumn();
		tblclmnNewColumn.setWidth(458);
		tblclmnNewColumn.setText("客户名称");
		customeNameTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				MedicalCustomerVo medicalCustomerVo = (MedicalCustomerVo) element;
				// ColumnLabelProvider.getText turns a null name into an empty string instead of
				// failing.
				return super.getText(medicalCustomerVo.getCustomerName());
			}
		});
		
		TableViewerColumn relevanceTableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnNewColumn_1 = relevanceTableViewerColumn.getColumn();
		tblclmnNewColumn_1.setWidth(140);
		tblclmnNewColumn_1.setText("AC数量");
		relevanceTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				MedicalCustomerVo medicalCustomerVo = (MedicalCustomerVo) element;
				// Shows the size of the filtered AC list, not all of the customer's devices; a
				// customer with 5 devices, 2 of them AC, shows 2.
				return super.getText(medicalCustomerVo.getDeviceVoList().size());
			}
		});
		return container;
	}
	
	private void reloadTableData() {
		// Service calls run off the UI thread, so the dialog can open before the data arrives; the
		// table is filled later through asyncExec.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<MedicalCustomerVo> medicalCustomerVoList=new ArrayList<>();
				try {
					customerList=customerService.selectAll();
					// Makes one device query per customer, so loading time grows with the number
					// of customers.
					for (Customer customer : customerList) {
						List<DeviceVo> deviceVoList = deviceService.selectByCustomerId(customer.getId());
						MedicalCustomerVo medicalCustomerVo=new MedicalCustomerVo();
						medicalCustomerVo.setCustomerName(customer.getName());
						for (DeviceVo deviceVo : deviceVoList) {
							// String.valueOf turns a null version into "null", which never
							// matches; "ac6005" becomes "AC6005" and is kept.
							if(String.valueOf(deviceVo.getSoftwareVersion()).toUpperCase().startsWith("AC")) {
								medicalCustomerVo.getDeviceVoList().add(deviceVo);
							}
						}
						medicalCustomerVoList.add(medicalCustomerVo);
					}
				} catch (Exception exp) {
					LOGGER.error("查询客户发生错误", exp);
					Display.getDefault().asyncExec(() -> {
						MessageDialog.openError(null, "错误", "查询客户发生错误");
					});
				}
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Must run on the display thread because SWT widgets may only be touched
						// there.
						tableViewer.setInput(medicalCustomerVoList);
						tableViewer.refresh();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Stops before any dispatching if a device is offline or the config dialog is cancelled;
	 * otherwise it builds a task for each device and reports the ones that fail.
	 */
	private void inspection(List<DeviceVo> deviceVoList,DeviceVo outerAC){
		if(!checkIsOnline(deviceVoList)) {
			return;
		}
        InspectionConfigDialog dialog = ContextInjectionFactory.make(InspectionConfigDialog.class, context);
        if (dialog.open() == MessageDialog.CANCEL) {
            return;
        }
        // The task name and thread count are read from the injected context after the config
        // dialog closes, so the dialog's result travels through that context.
        MedicalTaskPackage taskPackage  = new MedicalTaskPackage(TaskPackageType.DEVICE, IdGenerator.getId1(),(String)context.get("taskName"));
        // Double.parseDouble turns "4" into 4.0 before it is passed to the dispatcher.
        TaskDispatcher.getInstance().startByConfig(Double.parseDouble((String)context.get("runThreads")));
        User user = userService.getDefaultUser();
        List<String> errorList = new ArrayList<>();
        // Increments only after a task is added, so task ids stay consecutive: with three devices
        // where the second has a bad URI, the tasks are "1" and "2".
        int index=1;
        for (DeviceVo deviceVo : deviceVoList) {
        	try {
                TaskOptions options = getTaskInfo(deviceVo,  user);
                URI uri1 = new URI(deviceVo.getUri());
                MedicalTaskService task = new MedicalTaskService(Integer.toString(index), options, uri1);
                task.setOuterAC(outerAC);
                task.setDebugOutput(new RiipDebugOutputStream());
                taskPackage.addTask(task);
                ++index;
            } catch (Exception e1) {
                errorList.add("设备名" + deviceVo.getName() + " ip:" + deviceVo.getIp());
            }
		}
        if (errorList.size() > 0) {
            String errorStr = String.join("\n", errorList);
            // Cuts the joined list to 200 characters with an ellipsis so a long failure list fits
            // in the message box.
            String abbr = StringUtils.abbreviate(errorStr, 200);
            MessageDialog.openError(shell, "错误", "任务添加失败\n" + abbr);
        }
        // The package is dispatched and the history part opened only if at least one task was
        // built.
        if (taskPackage.getTaskItems().size()>0) {
        	 TaskDispatcher.getInstance().addTaskPackage(taskPackage);
        	
        	  //打开最近历史界面
        	 PartUtils.openPart(context,"com.prirarix.riip.main.app.medical.perspective.medical","com.prirarix.riip.main.app.medical.partdescriptor.recentlyHistory");
		}
       
	}
	
	/**
	 * Returns true for an empty list. Otherwise it stops at the first device whose state is not
	 * ONLINE, shows a warning and returns false.
	 */
	private boolean checkIsOnline(List<DeviceVo> deviceVos) {
        Iterator iterator = deviceVos.iterator();
		DeviceVo deviceVo;
		do {
			if (!iterator.hasNext()) {
				return true;
			}
			deviceVo = (DeviceVo) iterator.next();
		} while (deviceVo.getState() == DeviceState.ONLINE);
		
		 MessageDialog.openWarning(shell, "提示", "巡检的设备必须全部在线，未在线的设备请先进行连通性测试！");
		 return false;
    }
	
	/**
	 * Copies the device's identity, version and customer fields into a fresh TaskOptions for one
	 * task.
	 */
	private TaskOptions getTaskInfo(DeviceVo deviceVo, User user) throws URISyntaxException, Exception {
        TaskOptions options = new TaskOptions();
        options.setDeviceId(deviceVo.getId());
        options.setDeviceIp(deviceVo.getIp());
        options.setDeviceName(deviceVo.getName());
        options.setDeviceModel(deviceVo.getModel());
        options.setDeviceType(deviceVo.getType().getText());
        options.setDeviceRegion(deviceVo.getRegion());
        options.setDeviceSerialNumber(deviceVo.getSerialNumber());
        options.setDeviceSoftwareVersion(deviceVo.getSoftwareVersion());
        options.setDeviceHardwareVersion(deviceVo.getHardwareVersion());
        options.setCustomerId(deviceVo.getCustomerId());
        options.setCustomerName(deviceVo.getCustomerName());
        // A missing default user is only logged; the options are returned without user id or name.
        if (user == null) {
            LOGGER.error("设备巡检之获取默认用户信息失败");
        } else {
            options.setUserId(user.getId());
            options.setUserName(user.getName());
        }
        return options;
    }
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// client id: the selection listener below handles the click instead of okPressed()
		okButton = createButton(parent, IDialogConstants.CLIENT_ID, IDialogConstants.OK_LABEL,
				true);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stays null here and is passed through to every task as its outer AC.
				DeviceVo outerAC=null;
				IStructuredSelection selection = tableViewer.getStructuredSelection();
				MedicalCustomerVo medicalCustomerVo=(MedicalCustomerVo)selection.getFirstElement();
				// With no row selected the click does nothing and the dialog stays open.
				if (medicalCustomerVo == null) {
					return;
				}
				int acCount = medicalCustomerVo.getDeviceVoList().size();
				if(acCount==0) {
					MessageDialog.openInformation(null,"提示","AC数量不能为0。");
					return;
				}
				// A single AC only triggers a notice; the inspection still goes ahead once the box
				// is closed.
				if(acCount==1) {
					MessageDialog.openInformation(null,"提示","该客户只添加了一台AC，请确认内外网AP是否为同一台AC管理，是否有遗漏。点击确认开始巡检");
				}
				inspection(medicalCustomerVo.getDeviceVoList(),outerAC);
				// Closes the dialog once inspection returns, whether it dispatched tasks or
				// stopped early.
				close();
			}
		});
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				false);
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, wide enough for the two columns of 458 and 140 pixels.
		return new Point(800, 500);
	}
}
