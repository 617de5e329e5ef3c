/*
 * Finds which stored devices have a recommended MCU firmware upgrade, lists them in a checkable
 * table, and passes the checked devices and the missing upgrade files on to the rest of the
 * wizard. The first call to getPreviousPage runs doCheck. doCheck loads every device from
 * deviceService, matches each one through getRecommendFirmware, and tags each match under the
 * "firmware" key. checkDownload then turns the matches into fileNameSet. On the UI thread the
 * table is filled and every row is checked. Any change to the checks goes through
 * updateDeviceVoListToUpgradeTemp, and getNextPage hands fileNameSet to the download page.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.wizards.mcu;

import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.firmwareupgrade.core.domain.ProductSeries;
import com.prirarix.riip.firmwareupgrade.core.domain.SupportedDevice;
import com.prirarix.riip.firmwareupgrade.core.service.ProductSeriesDataLoader;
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

public class McuCheckUpgradePage extends WizardPage {

    private static final Logger LOGGER = LoggerFactory.getLogger(McuCheckUpgradePage.class);

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Inject
    private DeviceService deviceService;


    @Inject
    private Shell shell;
    /**
     * Stays true until the first getPreviousPage call, so doCheck runs at most once for each page
     * instance.
     */
    private boolean flag = true;

    /**
     * Number of devices that got a recommended firmware in the latest doCheck. It is written on
     * the worker thread and read later in the asyncExec block.
     */
    private int count = 0;


    private CheckboxTableViewer tableViewer;
    private Table table;


    /**
     * Names of upgrade files still to be fetched. checkDownload adds to it without clearing it and
     * then replaces it with a filtered copy.
     */
    private Set<String> fileNameSet = new HashSet<>();


    /**
     * Used as a hook: the wizard asks for the previous page, and the first such call starts the
     * update check before answering.
     */
    @Override
    public IWizardPage getPreviousPage() {
        // the first call triggers the update check once
        if (flag) {
            flag = false;
            doCheck();
        }

        return super.getPreviousPage();

    }

    public McuCheckUpgradePage() {
        super("CheckUpgradePage");
        setTitle("检查更新");
        setDescription("1.点击“检查更新”按钮，以确定有哪些设备需要升级。\r\n2.在列表中勾选要升级的设备，然后点击“下一步”");
    }

    /**
     * Puts the device table above a "select all" checkbox. The container is registered with
     * setControl before children are added.
     */
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);

        setControl(container);
        container.setLayout(new GridLayout(1, false));

        createTable(container);

        Composite composite = new Composite(container, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        Button btnCheckButton = new Button(composite, SWT.CHECK);
        // Checks every row or none of them. Programmatic check changes do not notify the viewer's
        // check-state listener, so the wizard's list is pushed explicitly afterwards.
        btnCheckButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (btnCheckButton.getSelection()) {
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
     * Scans only the product series with id "MCU" and, within it, only firmware whose id is in the
     * recommended list. It returns the first supported-device entry that matches, so list order
     * decides ties, and it returns null when nothing matches.
     */
    public Firmware getRecommendFirmware(String model,String hardware,String software){
        List<ProductSeries> productSeriesList = ProductSeriesDataLoader.getInstance().getProductSeriesList();
        for(ProductSeries productSeries :productSeriesList){
            if(productSeries.getId().equals("MCU")){
                for(Firmware firmware :productSeries.getFirmwareList()){
                    if(productSeries.getRecommendedFirmwarmId().contains(firmware.getId())){
                        for (SupportedDevice supportedDevice :firmware.getSupportedDeviceList()) {
                            // The model is compared literally with equals, not as a pattern.
                            String modelReg = supportedDevice.getModel().trim();
                            // turn the wildcard patterns into regular expressions
                            String hardwareReg = supportedDevice.getHardware().trim().
                                    replace("(","\\(").
                                    replace(")","\\)").
                                    replace(".","\\.").
                                    replace("*",".*").
                                    replace("\n","|");
                            // Same conversion plus spaces removed and upper-cased, so "RGOS
                            // 11.4(1)B12" becomes "RGOS11\.4\(1\)B12". The device's version is
                            // normalised the same way below, so "RGOS 11.4(1)B12" matches.
                            String softwareReg = supportedDevice.getSoftware().trim().
                                    replace("(","\\(").
                                    replace(")","\\)").
                                    replace(".","\\.").
                                    replace("*",".*").
                                    replace("\n","|").
                                    replace(" ","").toUpperCase();
                            // The first test skips firmware the device already runs, comparing
                            // names with spaces removed but case kept. String.matches needs the
                            // whole string to match one alternative.
                            if(!software.replace(" ","").equals(firmware.getName().replace(" ",""))&&model.equals(modelReg) &&
                                    hardware.matches(hardwareReg)&&software.replace(" ","").toUpperCase().matches(softwareReg)){
                                LOGGER.debug("参数：  "+hardware +"    "+ software+"\n" + "正则文本："+hardwareReg + "    "+ softwareReg);
                                return firmware;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Collects the distinct firmware matched to the given devices and adds their file names to
     * fileNameSet, including model-specific files for plan1. It then drops every name already
     * present in the TFTP directory. With no tagged device the set is left as it was.
     */
    void checkDownload(List<DeviceVo> newDeviceVoList){
        Set<Firmware> firmwareSetToDownloadTemp = new HashSet<>();

        for (DeviceVo deviceVo : newDeviceVoList) {
            if(deviceVo.getExtensionMap().containsKey("firmware")){
                Firmware firmware = (Firmware)deviceVo.getExtensionMap().get("firmware");
                firmwareSetToDownloadTemp.add(firmware);
                // Only these two models add an extra image for plan1; other models get only the
                // shared plan1 files below.
                if(firmware.getId().equals("plan1")){
                    if(deviceVo.getModel().equals("S2910-10GT2SFP-UP-H")){
                        fileNameSet.add("S29-H_RGOS11.4(1)B12P8_install.bin");
                    }else if(deviceVo.getModel().equals("S2910-10GT2SFP-P-E")){
                        fileNameSet.add("S29-P_RGOS11.4(1)B12P8_install.bin");
                    }
                }
            }
        }

        // Equal Firmware objects collapse in the set, so a plan shared by many devices adds its
        // files once, and file names repeated across plans collapse in fileNameSet.
        if (firmwareSetToDownloadTemp.size() > 0) {
            for (Firmware firmware : firmwareSetToDownloadTemp) {
                if(firmware.getId().equals("plan1")){
                    fileNameSet.add("22021413_0806_005.s19");
                    fileNameSet.add("S29_RGOS11.4(1)B12P11_install.bin");
                }else if(firmware.getId().equals("plan2")){
                    fileNameSet.add("22021413_0806_005.s19");
                    fileNameSet.add("S2910_RGOS11.4(1)B1P7_install.bin");
                }
            }

            // keep only the files that are not yet in the TFTP directory
            File tftpDir = GlobalVariableHelper.getTftpDir();
            // Builds each path as the TFTP directory plus "/" plus the name. Names whose file
            // exists are removed, and the result is a new set assigned back to the field.
            fileNameSet = fileNameSet.stream().filter(fileName -> {
                File binFile = new File(tftpDir + "/" + fileName);
                if (!binFile.exists()) {
                    return true;
                } else {
                    return false;
                }
            }).collect(Collectors.toSet());
        }

    }


    /**
     * Resets count and runs the check under a ProgressMonitorDialog with fork and cancel enabled,
     * so the device query and matching run off the UI thread. Failures are only logged.
     */
    public void doCheck(){
        count = 0;
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InterruptedException {
                monitor.beginTask("检查更新中", IProgressMonitor.UNKNOWN);
                StringBuffer upgradeMessage = new StringBuffer();
                try {
                    List<DeviceVo> deviceVoList = deviceService.selectAll();
                    List<DeviceVo> newDeviceVoList = new ArrayList<>();
                    for (DeviceVo deviceVo : deviceVoList) {
                        Firmware recommendFirmware = getRecommendFirmware(deviceVo.getModel(),deviceVo.getHardwareVersion(),deviceVo.getSoftwareVersion());
                        if(recommendFirmware != null){
                            // Stores the match on the device itself. checkDownload and the
                            // upgrade-plan column read it back under the same key.
                            deviceVo.getExtensionMap().put("firmware",recommendFirmware);
                            newDeviceVoList.add(deviceVo);
                            count ++ ;
                        }
                    }
                    checkDownload(newDeviceVoList);
                    // The runnable runs forked, so dialogs and table updates are posted to the UI
                    // thread.
                    Display.getDefault().asyncExec(() ->
                            {
                                if (count == 0) {
                                    MessageDialog.openInformation(null, "提示", "没有设备需要升级，点击“取消”结束");
                                } else {

                                    MessageDialog.openInformation(null, "提示", "有" +count+
                                            "台设备需要升级，\n请“勾选”需要更新的设备，然后点击“下一步”");
                                    tableViewer.setInput(newDeviceVoList);
                                    tableViewer.refresh();

                                    // Every found device starts checked. The list is pushed
                                    // explicitly because setAllChecked does not fire the
                                    // check-state listener.
                                    tableViewer.setAllChecked(true);
                                    updateDeviceVoListToUpgradeTemp();
                                }
                                if (upgradeMessage.toString().contains("IP")) {
                                    MessageDialog.openInformation(null, "提示", upgradeMessage.toString());
                                }
                            }
                    );
                } catch (Exception exp) {
                    LOGGER.error("", exp);
                }
                // Reached even after an exception, because the catch above swallows it.
                monitor.done();
            }
        };

        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            dialog.run(true, true, runnable);
        } catch (Exception exp) {
            LOGGER.error("", exp);
        }
    }


    /**
     * Copies the checked rows into a new list and gives it to the wizard. The page is complete,
     * which enables Next, only when at least one device is checked. The cast requires the wizard
     * to be a McuUpgradeWizard.
     */
    void updateDeviceVoListToUpgradeTemp() {
        List<DeviceVo> list = new ArrayList<>();
        List<Object> objectList = Arrays.asList(tableViewer.getCheckedElements());
        for (Object object : objectList) {
            list.add((DeviceVo) object);
        }
        System.out.println(list.size());
        McuUpgradeWizard upgradeWizard = (McuUpgradeWizard) getWizard();
        upgradeWizard.setDeviceVoListToUpgradeTemp(list);
        if (list.size() > 0) {
            this.setPageComplete(true);
        } else {
            this.setPageComplete(false);
        }
    }

    /**
     * Builds a checkbox table with a 700 by 450 size hint and seven DeviceVo columns. Each column
     * is passed to a GeneralTableViewerSorter.
     */
    private void createTable(Composite parent) {
        Composite composite_1 = new Composite(parent, SWT.NONE);
        GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gd_composite_1.widthHint = 700;
        gd_composite_1.heightHint = 450;
        composite_1.setLayoutData(gd_composite_1);
        composite_1.setLayout(new FillLayout(SWT.HORIZONTAL));

        tableViewer = CheckboxTableViewer.newCheckList(composite_1, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        // A double-click toggles the check of the first selected row. The list is refreshed by
        // hand because setChecked does not notify check-state listeners.
        tableViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                Object selectedObj = tableViewer.getStructuredSelection().getFirstElement();
                boolean isChecked = tableViewer.getChecked(selectedObj);
                tableViewer.setChecked(selectedObj, !isChecked);
                updateDeviceVoListToUpgradeTemp();
            }
        });
        // Keeps the wizard's list and the page completion in step with clicks on the row
        // checkboxes.
        tableViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                updateDeviceVoListToUpgradeTemp();
            }
        });

        // With ArrayContentProvider, setInput takes the List of DeviceVo built in doCheck.
        tableViewer.setContentProvider(new ArrayContentProvider());
        table = tableViewer.getTable();
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        TableViewerColumn tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnName = tblvclmnName.getColumn();
        tblclmnName.setWidth(136);
        tblclmnName.setText("设备名");
        tblvclmnName.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getName();
            }
        });
        new GeneralTableViewerSorter(tblvclmnName);

        TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnIP = tblvclmnIP.getColumn();
        tblclmnIP.setWidth(154);
        tblclmnIP.setText("IP");
        tblvclmnIP.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getIp();
            }
        });
        new GeneralTableViewerSorter(tblvclmnIP);

        TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnModel = tblvclmnModel.getColumn();
        tblclmnModel.setWidth(150);
        tblclmnModel.setText("型号");
        tblvclmnModel.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getModel();
            }
        });
        new GeneralTableViewerSorter(tblvclmnModel);

        TableViewerColumn tblvclmnHardwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnHardwareVersion = tblvclmnHardwareVersion.getColumn();
        tblclmnHardwareVersion.setWidth(80);
        tblclmnHardwareVersion.setText("硬件版本");
        tblvclmnHardwareVersion.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getHardwareVersion();
            }
        });
        new GeneralTableViewerSorter(tblvclmnHardwareVersion);

        TableViewerColumn tblvclmnSoftwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnSoftwareVersion = tblvclmnSoftwareVersion.getColumn();
        tblclmnSoftwareVersion.setWidth(120);
        tblclmnSoftwareVersion.setText("软件版本");
        tblvclmnSoftwareVersion.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getSoftwareVersion();
            }
        });
        new GeneralTableViewerSorter(tblvclmnSoftwareVersion);


        TableViewerColumn tblvclmnPlan = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnSoftwareVersion2 = tblvclmnPlan.getColumn();
        tblclmnSoftwareVersion2.setWidth(120);
        tblclmnSoftwareVersion2.setText("升级方案");
        // Shows the name of the firmware matched to the device, or an empty string when no match
        // was stored. The text is always drawn in the same red.
        tblvclmnPlan.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                if(deviceVo.getExtensionMap().containsKey("firmware")){
                    Firmware firmware =(Firmware) deviceVo.getExtensionMap().get("firmware");
                    return firmware.getName();
                }else {
                    return "";
                }
            }
            @Override
            public Color getForeground(Object element) {
                return ResourceManager.getColor(255, 0, 8);
            }
        });
        new GeneralTableViewerSorter(tblvclmnPlan);


        TableViewerColumn tblvclmnCustomerName = new TableViewerColumn(tableViewer,  SWT.NONE);
        TableColumn tblclmnCustomerName = tblvclmnCustomerName.getColumn();
        tblclmnCustomerName.setWidth(150);
        tblclmnCustomerName.setText("所属客户");
        tblvclmnCustomerName.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getCustomerName();
            }
        });
        new GeneralTableViewerSorter(tblvclmnCustomerName);


        // Ctrl+A selects all rows but leaves check states unchanged. stateMask must equal SWT.CTRL
        // exactly, so the shortcut does nothing when another modifier is also held.
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.stateMask == SWT.CTRL && e.keyCode == 'a') {
                    table.selectAll();
                }
            }
        });

    }


    /**
     * Hands fileNameSet to the next page before it is shown. This requires the next page to be a
     * McuDownloadBinFilePage, or the cast fails.
     */
    @Override
    public IWizardPage getNextPage() {
        McuDownloadBinFilePage downloadBinFilePage = (McuDownloadBinFilePage) super.getNextPage();
        downloadBinFilePage.setFirmwareSetToDownload(fileNameSet);
        return super.getNextPage();
    }


}
