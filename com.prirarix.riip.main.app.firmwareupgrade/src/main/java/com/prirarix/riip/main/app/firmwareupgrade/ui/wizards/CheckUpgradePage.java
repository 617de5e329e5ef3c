/*
 * Shows a wizard page that finds which devices have a recommended firmware and lets the user tick
 * the ones to upgrade. doCheck loads every device, asks UpgradeService for a recommended firmware
 * per device, and stores that firmware in the device's extension map under "firmware".
 * checkDownload then reduces those firmwares to the set whose bin file is missing from the TFTP
 * directory, which getNextPage hands to the DownloadBinFilePage. Each change to the ticked rows
 * goes through updateDeviceVoListToUpgradeTemp, which copies the ticked devices into the
 * UpgradeWizard and sets whether the page is complete.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.wizards;

import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.firmwareupgrade.core.service.UpgradeService;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.firmwareupgrade.utils.GlobalVariableHelper;
import com.prirarix.riip.main.app.service.DeviceService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.GeneralTableViewerSorter;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUpgradePage extends WizardPage {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(CheckUpgradePage.class);

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Inject	
	private DeviceService deviceService;

	@Inject
	private Shell shell;
	/**
	 * Cleared by the first getPreviousPage call, so that call alone runs doCheck; later calls only
	 * return the previous page.
	 */
	private boolean flag = true;
	
	/**
	 * Written by the progress runnable on its worker thread and read later in the asyncExec block,
	 * so doCheck resets it to zero before each run.
	 */
	private int count = 0;

	private CheckboxTableViewer tableViewer;
	private Table table;

	/**
	 * Stays null until a check finds at least one recommended firmware; if a later check finds
	 * none, it keeps its earlier value.
	 */
	private Set<Firmware> firmwareSetToDownload;

	@Override
	public IWizardPage getPreviousPage() {
		// Running the check here means it starts when the wizard first asks for the previous page,
		// with no button press needed.
		if(flag) {
			flag = false;
			doCheck();
		}
		return super.getPreviousPage();
	}

	/**
	 * The page name passed to super is the key the wizard uses to identify this page; the title
	 * and description fill the wizard header.
	 */
	public CheckUpgradePage() {
		super("CheckUpgradePage");
		setTitle("检查更新");
		setDescription("1.点击“检查更新”按钮，以确定有哪些设备需要升级。\r\n" + 
				"2.在列表中勾选要升级的设备，然后点击“下一步”");
	}

	public void createControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		// One column, so the table sits above the composite that holds the select-all checkbox.
		container.setLayout(new GridLayout(1, false));
		createTable(container);
		
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		
		final Button btnCheckButton = new Button(composite, SWT.CHECK);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Ticking rows from code does not fire the viewer's check-state listener, so the
				// wizard's list is refreshed explicitly afterwards.
				if(btnCheckButton.getSelection()) {					
					tableViewer.setAllChecked(true);
				} else {
					tableViewer.setAllChecked(false);
				}
				updateDeviceVoListToUpgradeTemp();
			}
		});
		btnCheckButton.setText("全选");
	}
	
	/**
	 * The runnable runs on a forked thread under a cancelable ProgressMonitorDialog, so every
	 * table and dialog update is posted back to the UI thread with asyncExec. Example: three
	 * devices, two with a recommended firmware, give count 2; the table then shows those two rows,
	 * all ticked, and the page becomes complete.
	 */
	public void doCheck() {
		count = 0;
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				// The total is UNKNOWN because the device count is only known once selectAll
				// returns, so the dialog shows an indeterminate bar.
				monitor.beginTask("检查更新中", IProgressMonitor.UNKNOWN);
				StringBuffer upgradeMessage = new StringBuffer();
				try {
					List<DeviceVo> deviceVoList = deviceService.selectAll();
					List<DeviceVo> newDeviceVoList = new ArrayList<>();
					for(DeviceVo deviceVo : deviceVoList) {
						Firmware recommendFirmware = UpgradeService.getInstance().
								getRecommendFirmware(deviceVo.getModel(), deviceVo.getHardwareVersion(), deviceVo.getSoftwareVersion());
						// A device with no recommended firmware is left out of the table entirely
						// and is not counted.
						if(recommendFirmware != null) {
							deviceVo.getExtensionMap().put("firmware", recommendFirmware);
							newDeviceVoList.add(deviceVo);
							count++;
							// Only firmware whose applicable-to text equals this exact string adds
							// a line to the extra notice shown after the check.
							if(recommendFirmware.getApplicableTo().equals("需要使用MACC云管客户端")) {
								upgradeMessage.append("设备IP:" + deviceVo.getIp() + " 适用客户:" + recommendFirmware.getApplicableTo() + " 备注："+ recommendFirmware.getDescription() + "\n");
							}
						} 
					}
					// Runs on the worker thread before the UI update, so the download set is ready
					// before the user can press Next.
					checkDownload(newDeviceVoList);
					Display.getDefault().asyncExec(() -> {
						// count is read here only after the worker loop has finished incrementing
						// it.
						if (count == 0) {
							MessageDialog.openInformation(null, "提示", "没有设备需要升级，点击“取消”结束");
						} else {
							MessageDialog.openInformation(null, "提示", "有" + count + "台设备需要升级，\n" + "请“勾选”需要更新的设备，然后点击“下一步”");
							tableViewer.setInput(newDeviceVoList);
							tableViewer.refresh();
							tableViewer.setAllChecked(true);
							// 检查更新后，触发下
							updateDeviceVoListToUpgradeTemp();
						}
						// Each appended line contains "IP", so this dialog appears whenever at
						// least one device matched the applicable-to check.
						if(upgradeMessage.toString().contains("IP")) {
							MessageDialog.openInformation(null, "提示", upgradeMessage.toString());
						}
					});
				} catch (Exception exp) {
					// Any failure while loading devices or firmware is only logged, so the table
					// keeps its previous contents and no dialog appears.
					LOGGER.error("", exp);
				}
				monitor.done();
			}
		};

		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// Both arguments are true: fork runs the runnable off the UI thread, and cancelable
			// shows a Cancel button, though the runnable never checks monitor.isCanceled.
			dialog.run(true, true, runnable);
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	}

	/**
	 * Collects the firmware stored on each device into a HashSet, so devices sharing a firmware
	 * add it once, as decided by Firmware's equals and hashCode.
	 */
	void checkDownload(List<DeviceVo> newDeviceVoList) {
		Set<Firmware> firmwareSetToDownloadTemp = new HashSet<>();
		for(DeviceVo deviceVo : newDeviceVoList) {
			if(deviceVo.getExtensionMap().containsKey("firmware")){
				Firmware firmware = (Firmware)deviceVo.getExtensionMap().get("firmware");
				firmwareSetToDownloadTemp.add(firmware);
			}
		}
		System.out.println(firmwareSetToDownloadTemp);
		// When no device has firmware, the filter step is skipped and firmwareSetToDownload is
		// left as it was.
		if(firmwareSetToDownloadTemp.size() > 0) {
			File tftpDir = GlobalVariableHelper.getTftpDir();			 
			// only firmware whose bin file is not yet in the TFTP directory needs downloading
			firmwareSetToDownload  = firmwareSetToDownloadTemp.stream().filter(p -> {
				// Example: devices share firmware A, whose bin file already exists, and another
				// has B, whose file is missing; the result is {B}.
				File binFile = new File(tftpDir + "/" + p.getBinFileName());
				System.out.println(binFile);
				if (!binFile.exists()) {
					return true;
				}
				return false;
			}).collect(Collectors.toSet());
		}
	}

	/**
	 * Called after every way the ticks can change: the select-all box, a double-click, a direct
	 * tick, and the end of a check. The page is complete exactly when at least one row is ticked,
	 * which is what enables Next.
	 */
	void updateDeviceVoListToUpgradeTemp() {
		List<DeviceVo> list = new ArrayList<>();
		// Every row is a DeviceVo, since the table input is always the list built in doCheck, so
		// the cast below holds.
		List<Object> objectList = Arrays.asList(tableViewer.getCheckedElements());
		for(Object object : objectList) {
			list.add((DeviceVo)object);
		}

		System.out.println(list.size());		
		// The enclosing wizard must be an UpgradeWizard, or this cast throws.
		UpgradeWizard upgradeWizard = (UpgradeWizard)getWizard();
		upgradeWizard.setDeviceVoListToUpgradeTemp(list);

		if(list.size() > 0) {
			setPageComplete(true);
		} else {
			setPageComplete(false);
		}
	}

	/**
	 * Builds a checkbox table with columns for name, IP, model, hardware version, software
	 * version, upgrade plan and customer. Each column also gets a GeneralTableViewerSorter, built
	 * and not kept in a variable.
	 */
	private void createTable(Composite parent) {
		Composite composite_1 = new Composite(parent, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_1.widthHint = 700;
		gd_composite_1.heightHint = 450;
		composite_1.setLayoutData(gd_composite_1);
		// FillLayout lets the viewer take the whole composite, whose width and height hints set
		// the table's preferred size.
		composite_1.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		tableViewer = CheckboxTableViewer.newCheckList(composite_1, SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Uses the first selected row; with FULL_SELECTION, a double-click selects the
				// clicked row first.
				Object selectedObj= tableViewer.getStructuredSelection().getFirstElement();
				boolean isChecked = tableViewer.getChecked(selectedObj);
				// Flipping the tick from code does not fire the check-state listener, so the
				// update below is required.
				tableViewer.setChecked(selectedObj, !isChecked);
				updateDeviceVoListToUpgradeTemp();
			}
		});
		
		tableViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Fires only for ticks the user clicks directly, not for changes made through
				// setChecked or setAllChecked.
				updateDeviceVoListToUpgradeTemp();
			}
		});

		// ArrayContentProvider accepts the List passed to setInput and shows one row per element.
		tableViewer.setContentProvider(new ArrayContentProvider());

		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableViewerColumn tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnName = tblvclmnName.getColumn();
		tblclmnName.setWidth(100);
		tblclmnName.setText("设备名");
		tblvclmnName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo)element;
				return deviceVo.getName();
			}
		});

		@SuppressWarnings("unused")
		GeneralTableViewerSorter generalTableViewerSorter = new GeneralTableViewerSorter(tblvclmnName);

		TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setWidth(100);
		tblclmnIP.setText("IP");
		tblvclmnIP.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo)element;
				return deviceVo.getIp();
			}
		});
		@SuppressWarnings("unused")
		GeneralTableViewerSorter generalTableViewerSorter_3 = new GeneralTableViewerSorter(tblvclmnIP);
		TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnModel = tblvclmnModel.getColumn();
		tblclmnModel.setWidth(150);
		tblclmnModel.setText("型号");
		tblvclmnModel.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo)element;
				return deviceVo.getModel();					
			}
		});
		@SuppressWarnings("unused")
		GeneralTableViewerSorter generalTableViewerSorter_1 = new GeneralTableViewerSorter(tblvclmnModel);

		TableViewerColumn tblvclmnHardwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnHardwareVersion = tblvclmnHardwareVersion.getColumn();
		tblclmnHardwareVersion.setWidth(80);
		tblclmnHardwareVersion.setText("硬件版本");
		tblvclmnHardwareVersion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo)element;
				return deviceVo.getHardwareVersion();
			}
		});
		@SuppressWarnings("unused")
		GeneralTableViewerSorter generalTableViewerSorter_4 = new GeneralTableViewerSorter(tblvclmnHardwareVersion);

		TableViewerColumn tblvclmnSoftwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSoftwareVersion = tblvclmnSoftwareVersion.getColumn();
		tblclmnSoftwareVersion.setWidth(120);
		tblclmnSoftwareVersion.setText("软件版本");
		tblvclmnSoftwareVersion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo)element;
				return deviceVo.getSoftwareVersion();
			}
		});
		
		@SuppressWarnings("unused")
		GeneralTableViewerSorter generalTableViewerSorter_5 = new GeneralTableViewerSorter(tblvclmnSoftwareVersion);
		TableViewerColumn tblvclmnSoftwareVersion2 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnPlan = tblvclmnSoftwareVersion2.getColumn();
		tblclmnPlan.setWidth(120);
		tblclmnPlan.setText("升级方案");
		tblvclmnSoftwareVersion2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo)element;
				// Every device put in the table has a "firmware" entry, so the empty string is
				// only a guard.
				if(deviceVo.getExtensionMap().containsKey("firmware")) {
					Firmware firmware = (Firmware)deviceVo.getExtensionMap().get("firmware");
					return firmware.getName();
				}
				return "";
			}
			@Override
			public Color getForeground(Object element) {
		    	// Every cell in this column is drawn in the same fixed colour to make the upgrade
		    	// plan stand out.
		    	return ResourceManager.getColor(255, 0, 8);
		    	}
		});

		@SuppressWarnings("unused")
		GeneralTableViewerSorter generalTableViewerSorter_6 = new GeneralTableViewerSorter(tblvclmnSoftwareVersion2);
		TableViewerColumn tblvclmnCustomerName = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCustomerName = tblvclmnCustomerName.getColumn();
		tblclmnCustomerName.setWidth(150);
		tblclmnCustomerName.setText("所属客户");
		tblvclmnCustomerName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo)element;
				return deviceVo.getCustomerName();
			}
		});
		@SuppressWarnings("unused")
		GeneralTableViewerSorter generalTableViewerSorter_2 = new GeneralTableViewerSorter(tblvclmnCustomerName);

		// Ctrl+A only highlights rows; it does not tick them, so the list of devices to upgrade is
		// unchanged.
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+A selects all rows
				if ((e.stateMask == SWT.CTRL) && (e.keyCode == 97)) {
					table.selectAll();
				}
			}
		});
	}
	
	/**
	 * The next page must be a DownloadBinFilePage, or the cast throws; it receives
	 * firmwareSetToDownload, which may be null if no check has found firmware. The second
	 * super.getNextPage call returns the same page that was just given the set.
	 */
	@Override
	public IWizardPage getNextPage() {
		DownloadBinFilePage downloadBinFilePage = (DownloadBinFilePage)super.getNextPage();
		downloadBinFilePage.setFirmwareSetToDownload(firmwareSetToDownload);
		return super.getNextPage();
	}
}
