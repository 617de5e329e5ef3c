/*
 * Shows the devices chosen earlier in the wizard in a checkbox table so the user can confirm which
 * ones to upgrade, with a column for the new firmware each will get. Every change to the check
 * marks copies the checked rows into the wizard's confirmed list and enables the page's completion
 * only when at least one row is checked. Loading is driven from getPreviousPage, guarded by a
 * one-shot flag: the first call fills the table from the wizard's temporary list, checks every
 * row, syncs, and schedules a delayed re-sync on the UI thread. setFlag re-arms that load for the
 * next call.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.wizards;

import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.main.app.dto.DeviceVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.GeneralTableViewerSorter;
import org.eclipse.wb.swt.ResourceManager;

public class ConfirmPage extends WizardPage {
	List<DeviceVo> deviceVoListToUpgradeConfirmed=null;
	private CheckboxTableViewer tableViewer;
	private Table table;
	/**
	 * True until the next getPreviousPage call has loaded the table; setFlag(true) makes the
	 * following call reload it from the wizard.
	 */
	private boolean flag=true;
	/**
	 * A single timer serves the page, and each reload schedules another one-shot task on it.
	 */
	private Timer timer=new Timer();
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	/**
	 * Used as the load hook because the wizard asks the current page for its previous page while
	 * updating its buttons; the flag keeps repeated calls from resetting the user's check marks.
	 */
	public IWizardPage getPreviousPage() {
		if(flag) {
		flag=false;
		UpgradeWizard upgradeWizard=(UpgradeWizard)getWizard();
		List<DeviceVo> deviceVoListToUpgradeTemp=upgradeWizard.getDeviceVoListToUpgradeTemp();
		this.tableViewer.setInput(deviceVoListToUpgradeTemp);
		tableViewer.refresh();
		// Every device starts checked, so after a reload the confirmed list equals the whole
		// temporary list until the user unchecks rows.
		tableViewer.setAllChecked(true);
		updateDeviceVoListToUpgradeConfirmed();
		// Repeats the sync about 200 ms later from the UI thread, reading the check state after
		// the viewer has settled.
		refreshTaskTablePeriodically();
		}
		// The flag only gates the reload; navigation still uses the normal previous page.
		return super.getPreviousPage();
	}

	/**
	 * Create the wizard.
	 */
	public ConfirmPage() {
		super("ConfirmPage");
		setTitle("再次确认");
		setDescription("由于升级具有一定的风险，所以请再次确认要升级的设备。\r\n勾选设备之后，点击“完成”即可以开始设备的升级。");
	}

	/**
	 * Create contents of the wizard.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);

		setControl(container);
		container.setLayout(new GridLayout(1, false));
		
				// An empty filler composite above the table that also grabs spare space in both
				// directions.
				Composite composite=new Composite(container, SWT.NONE);
				composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		createTable(container);
		
		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));
		
		Button btnCheckButton = new Button(composite_1, SWT.CHECK);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// setAllChecked does not notify check-state listeners, so the confirmed list is
				// refreshed explicitly below.
				if(btnCheckButton.getSelection()) {
					tableViewer.setAllChecked(true);
				} else {
					tableViewer.setAllChecked(false);
				}
				updateDeviceVoListToUpgradeConfirmed();
			}
		});
		btnCheckButton.setText("全选");
		
	}
	/**
	 * Rebuilds the confirmed list from the viewer and hands it to the wizard, so the wizard always
	 * holds a fresh list rather than one edited in place.
	 */
	void updateDeviceVoListToUpgradeConfirmed() {
		List<DeviceVo> list=new ArrayList<DeviceVo>();
		// The checked elements are the DeviceVo objects given as input through
		// ArrayContentProvider, which makes the cast below hold.
		List<Object> objectList=Arrays.asList(tableViewer.getCheckedElements());
		for(Object object:objectList) {
			list.add((DeviceVo)object);
		}
		System.out.println(list.size());
		UpgradeWizard upgradeWizard=(UpgradeWizard)getWizard();
		upgradeWizard.setDeviceVoListToUpgradeConfirmed(list);
		
		// The count decides Finish: 3 checked rows enable completion, 0 rows disable it.
		if(list.size()>0) {
			this.setPageComplete(true);
		} else {
			this.setPageComplete(false);
		}
		
	}
	/**
	 * 创建表
	 */
	private void createTable(Composite parent) {
		Composite composite_1 = new Composite(parent, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Preferred size hints of 700 by 450 pixels set the dialog's initial table size; the fill
		// flags still let it grow.
		gd_composite_1.widthHint = 700;
		gd_composite_1.heightHint = 450;
		composite_1.setLayoutData(gd_composite_1);
		composite_1.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		tableViewer = CheckboxTableViewer.newCheckList(composite_1, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-click toggles the first selected row's check mark; a programmatic
				// setChecked fires no check-state event, hence the direct update call.
				Object selectedObj=tableViewer.getStructuredSelection().getFirstElement();
				boolean isChecked=tableViewer.getChecked(selectedObj);
				tableViewer.setChecked(selectedObj, !isChecked);
				updateDeviceVoListToUpgradeConfirmed();
			}
		});
		// Fires when the user clicks a row's checkbox, keeping the wizard's list in step with each
		// click.
		tableViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
					updateDeviceVoListToUpgradeConfirmed();
			}
		});
		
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
				DeviceVo deviceVo=(DeviceVo)element;
				return deviceVo.getName();
			}
		});
		new GeneralTableViewerSorter(tblvclmnName);
		
		TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setWidth(140);
		tblclmnIP.setText("IP");
		tblvclmnIP.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo=(DeviceVo)element;
				return deviceVo.getIp();
			}
		});
		new GeneralTableViewerSorter(tblvclmnIP);
		
		TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnModel = tblvclmnModel.getColumn();
		tblclmnModel.setWidth(150);
		tblclmnModel.setText("型号");
		tblvclmnModel.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo=(DeviceVo)element;
				return deviceVo.getModel();
			}
		});
		new GeneralTableViewerSorter(tblvclmnModel);
		
		TableViewerColumn tblvclmnHardwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnHardwareVersion = tblvclmnHardwareVersion.getColumn();
		tblclmnHardwareVersion.setWidth(80);
		tblclmnHardwareVersion.setText("硬件版本");
		tblvclmnHardwareVersion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo=(DeviceVo)element;
				return deviceVo.getHardwareVersion();
			}
		});
		new GeneralTableViewerSorter(tblvclmnHardwareVersion);
		
		TableViewerColumn tblvclmnSoftwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSoftwareVersion = tblvclmnSoftwareVersion.getColumn();
		tblclmnSoftwareVersion.setWidth(120);
		tblclmnSoftwareVersion.setText("软件版本");
		tblvclmnSoftwareVersion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo=(DeviceVo)element;
				return deviceVo.getSoftwareVersion();
			}
		});
		new GeneralTableViewerSorter(tblvclmnSoftwareVersion);
		
		TableViewerColumn tblvclmnSoftwareVersion2 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSoftwareVersion2 = tblvclmnSoftwareVersion2.getColumn();
		tblclmnSoftwareVersion2.setWidth(120);
		tblclmnSoftwareVersion2.setText("新*软件版本");
		tblvclmnSoftwareVersion2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo=(DeviceVo)element;
				// A device without a "firmware" entry in its extension map shows an empty cell;
				// otherwise the stored Firmware object's name is shown.
				if(deviceVo.getExtensionMap().containsKey("firmware")) {
					Firmware firmware=(Firmware)deviceVo.getExtensionMap().get("firmware");
					return firmware.getName();
				}
				return "";
			}
			@Override
			public Color getForeground(Object element) {
				return ResourceManager.getColor(255, 0, 8);
			}
			
		});
		new GeneralTableViewerSorter(tblvclmnSoftwareVersion2);
		
		TableViewerColumn tblvclmnCustomerName = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCustomerName = tblvclmnCustomerName.getColumn();
		tblclmnCustomerName.setWidth(150);
		tblclmnCustomerName.setText("所属客户");
		tblvclmnCustomerName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo=(DeviceVo)element;
				return deviceVo.getCustomerName();
			}
		});
		new GeneralTableViewerSorter(tblvclmnCustomerName);
		
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The exact equality on stateMask means only Ctrl alone, with no other modifier,
				// triggers this; key code 97 then selects (highlights) all rows without changing
				// their check marks.
				if ((e.stateMask == SWT.CTRL) && (e.keyCode == 97)) {
					table.selectAll();
				}
			}
		});
	}
	/**
	 * Runs the same rebuild as updateDeviceVoListToUpgradeConfirmed once, 200 ms later.
	 */
	void refreshTaskTablePeriodically(){
        
        timer.schedule(new TimerTask(){   
 
           @Override
           public void run() {
        	   // The timer thread may not touch SWT widgets, so the work is posted to the
        	   // display's UI thread with asyncExec.
        	   Display.getDefault().asyncExec(new Runnable() {
        			public void run() {
        				List<DeviceVo> list=new ArrayList<DeviceVo>();
        				List<Object> objectList=Arrays.asList(tableViewer.getCheckedElements());
        				for(Object object:objectList) {
        					list.add((DeviceVo)object);
        				}
        				System.out.println(list.size());
        				// getWizard is read when the task runs, so the result goes to the page's
        				// current wizard.
        				UpgradeWizard upgradeWizard=(UpgradeWizard)getWizard();
        				upgradeWizard.setDeviceVoListToUpgradeConfirmed(list);
        				
        				// Same rule as the direct sync: completion is enabled only when at least
        				// one row is checked.
        				if(list.size()>0) {
        					setPageComplete(true);
        				} else {
        					setPageComplete(false);
        				}
        			}
        		});
           }
        }, 200);
    }
}
