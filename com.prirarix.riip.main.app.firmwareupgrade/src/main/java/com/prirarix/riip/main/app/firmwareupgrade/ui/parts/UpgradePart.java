/*
 * Builds an Eclipse E4 part for upgrading device firmware: a tab folder with an upgrade workflow
 * tab and a TFTP server tab sits above a sortable, filterable device table. The table is filled
 * from DeviceService on a background thread. The check button then asks UpgradeService for a
 * recommended firmware for each device and stores the answer in the device's extension map under
 * "needUpgrade" and "firmware", where the first column, the download button and the upgrade button
 * read it. Downloading sends missing bin file names over the event broker to a downloader part,
 * and upgrading turns selected rows into UpgradeTasks for UpgradeTaskManager. The TFTP tab starts
 * and stops a TftpServer and publishes its address through GlobalVariableHelper, and upgrading
 * needs that address to be set first.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.parts;

import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskDeviceInfo;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskManager;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEventListener;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.server.TftpServer;
import com.prirarix.riip.firmwareupgrade.core.service.UpgradeService;
import com.prirarix.riip.firmwareupgrade.core.utils.IPUtils;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DictionaryItem;
import com.prirarix.riip.main.app.dto.DeviceSearchParam;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.firmwareupgrade.utils.GlobalVariableHelper;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.DictionaryItemService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoFilter;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.main.app.utils.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.GeneralTableViewerSorter;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradePart {
	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradePart.class);
	/**
	 * Read-only port field on the TFTP tab, fixed to "69"; the URI built when the server starts
	 * never reads it.
	 */
	private Text text;
	
	/**
	 * Set only by the start button and stopped by the stop button, which stays disabled until a
	 * start succeeds.
	 */
	private TftpServer tftpServer;
	/**
	 * Icon shown in the "needUpgrade" column for rows whose flag is true; it is loaded once per
	 * class, not once per part.
	 */
	private static final Image IMAGE_NEW = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/new1.png");
	/**
	 * Kept as a field, unlike the other column sorters, because the check-update handler calls
	 * setSorter on it after replacing the table input.
	 */
	private GeneralTableViewerSorter tblvclmnNeedUpgradeSorter;
	/**
	 * Viewer filter attached to the table in createTable; a refresh re-applies whatever search
	 * parameters it currently holds.
	 */
	private DeviceVoFilter filter = new DeviceVoFilter();

	@Inject
	private Shell shell;
	
	@Inject
	private DeviceService deviceService;
	@Inject
	private CustomerService customerService;
	@Inject
	private UserService userService;

	@Inject
	private EPartService partService;

	@Inject
	private IEventBroker eventBroker;
	
	@Inject
	private DictionaryItemService dictionaryItemService;

	/**
	 * Shared by the created-date column's label provider, which formats each row's date as
	 * year-month-day hour:minute.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private TableViewer tableViewer;
	private Table table;
	/**
	 * Full device list from the last background load; the check-update handler iterates this, not
	 * the table input, so a second check rescans every device.
	 */
	private List<DeviceVo> deviceVoList;
	
	private Combo cmbAddress;
	private ComboViewer cmbvAddress;
	private ComboViewer cmbvRegion;
	private Combo cmbRegion;
	private TabFolder tabFolder_1;
	/**
	 * Both buttons start disabled and are enabled only after a check finds at least one device
	 * with a recommended firmware.
	 */
	private Button btnUpgrade;
	private Button btnDownloadBin;

	@Inject
	public UpgradePart() {
		
	}

	/**
	 * Called by E4 after injection with the part's container. The tabs must be created in this
	 * order: the upgrade tab becomes index 0 and the TFTP tab index 1, and the upgrade handler
	 * selects index 1 to send the user to the TFTP settings.
	 */
	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		tabFolder_1 = new TabFolder(parent, SWT.NONE);
		// The tab folder gets a fixed height hint of 160 and no vertical grab, so the table
		// created afterwards takes all the remaining height.
		GridData gd_tabFolder_1 = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_tabFolder_1.heightHint = 160;
		tabFolder_1.setLayoutData(gd_tabFolder_1);
		
		createUpgradeTab();
		
		createTftpTab();
		
		createTable(parent);

	}

	/**
	 * Lays out the three numbered workflow buttons in a 4-column grid, using empty labels as cell
	 * fillers so that each button lands in the second column.
	 */
	private void createUpgradeTab() {
		TabItem tbtmUpgrade = new TabItem(tabFolder_1, SWT.NONE);
		tbtmUpgrade.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/basket_put.png"));
		tbtmUpgrade.setText("升级操作");
		
		Composite composite_3 = new Composite(tabFolder_1, SWT.NONE);
		tbtmUpgrade.setControl(composite_3);
		composite_3.setLayout(new GridLayout(4, false));
		// These four blank labels fill the first grid row. Together with lblNewLabel_3 they push
		// btnCheckUpdate into column 2 of the second row.
		Label lblNewLabel_1 = new Label(composite_3, SWT.NONE);
		Label lblNewLabel_2 = new Label(composite_3, SWT.NONE);
		
		Label label = new Label(composite_3, SWT.NONE);
		Label label_1 = new Label(composite_3, SWT.NONE);
		Label lblNewLabel_3 = new Label(composite_3, SWT.NONE);
		
		Button btnCheckUpdate = new Button(composite_3, SWT.NONE);
		btnCheckUpdate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// For each loaded device, a non-null recommended firmware marks it as needing an
				// upgrade and keeps that firmware for the later steps. Example: with 10 devices of
				// which 3 get a firmware, the table shows those 3, all 10 carry a "needUpgrade"
				// flag, and the dialog reports 3.
				int count = 0;
				List<DeviceVo> newDeviceVoList = new ArrayList<>();
				for (DeviceVo deviceVo : deviceVoList) {
					Firmware recommendFirmware = UpgradeService.getInstance().getRecommendFirmware(deviceVo.getModel(), deviceVo.getHardwareVersion(), deviceVo.getSoftwareVersion());
					if (recommendFirmware != null) {
						deviceVo.getExtensionMap().put("needUpgrade", true);
						deviceVo.getExtensionMap().put("firmware", recommendFirmware);
						count++;
						newDeviceVoList.add(deviceVo);
					} else {
						deviceVo.getExtensionMap().put("needUpgrade", false);
					}
				}
				// The table input is replaced by only the devices that need an upgrade, so devices
				// without a recommendation drop out of the view while keeping their false flag.
				tableViewer.setInput(newDeviceVoList);
				tableViewer.refresh();
				tblvclmnNeedUpgradeSorter.setSorter(-1);
				
				// The download and upgrade buttons are enabled only when at least one device was
				// found. When none is found, any earlier enabled state is left as it was.
				if (count == 0) {
					MessageDialog.openInformation(shell, "提示", "没有设备需要升级");
				} else {
					MessageDialog.openInformation(shell, "提示", "有"+count+"台设备需要升级");
					btnUpgrade.setEnabled(true);
					btnDownloadBin.setEnabled(true);
				}
			}
		});
		btnCheckUpdate.setText("1、检查设备【是否需要升级】");
		Label label_2 = new Label(composite_3, SWT.NONE);
		Label label_3 = new Label(composite_3, SWT.NONE);
		Label label_4 = new Label(composite_3, SWT.NONE);
		
		btnDownloadBin = new Button(composite_3, SWT.NONE);
		btnDownloadBin.setEnabled(false);
		btnDownloadBin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The download button works on the current table selection and ignores unchecked
				// rows, because only rows with a "firmware" entry contribute to the set.
				if (tableViewer.getStructuredSelection().isEmpty()) {
					MessageDialog.openWarning(shell, "", "请选中一台设备");
					return;
				}
				List<DeviceVo> selectedDeviceList = tableViewer.getStructuredSelection().toList();
				// A set, so that devices sharing one firmware request it only once, as far as
				// Firmware equality treats those entries as the same.
				Set<Firmware> firmwareSetToDownload = new HashSet<Firmware>();
				for (DeviceVo deviceVo : selectedDeviceList) {
					if (deviceVo.getExtensionMap().containsKey("firmware")) {
						Firmware firmware = (Firmware) deviceVo.getExtensionMap().get("firmware");
						firmwareSetToDownload.add(firmware);
					}
				}
				if (firmwareSetToDownload.size() == 0) {
					MessageDialog.openWarning(shell, "", "请确保选中的设备需要升级！");
					return;
				}
				File tftpDir = GlobalVariableHelper.getTftpDir();
				// Keeps only the firmware whose bin file does not yet exist in the TFTP directory.
				// Example: two needed files of which one is already present leaves a single file
				// to download.
				Set<Firmware> missingFirmwareSet = firmwareSetToDownload.stream()
						.filter(firmware -> {
							File binFile = new File(tftpDir + "/" + firmware.getBinFileName());
							if (!binFile.exists()) {
								return true;
							}
							return false;
						})
						.collect(Collectors.toSet());
				
				if (missingFirmwareSet.size() == 0) {
					MessageDialog.openWarning(shell, "", "所需要的软件都已经被下载，无需再下载。");
					return;
				}
				
				// Reuses an existing downloader part or creates one from its descriptor, then
				// activates it before any download events are sent.
				MPart part = partService.findPart("crrma.firmwareupgrade.partdescriptor.DownloaderPart");
				if (part == null) {
					part = partService.createPart("crrma.firmwareupgrade.partdescriptor.DownloaderPart");
				}
				partService.showPart(part, PartState.ACTIVATE);
				for (Firmware firmware : missingFirmwareSet) {
					// One synchronous broker event per missing bin file, with the file name as the
					// payload.
					eventBroker.send("com/prirarix/riip/main/app/firmwareupgrade/downloadBinFile", firmware.getBinFileName());
				}
			}
		});
		btnDownloadBin.setText("2、下载选中设备【升级所需要的软件】");
		
		Label lblNewLabel_6 = new Label(composite_3, SWT.NONE);
		lblNewLabel_6.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/lightbulb.png"));
		
		Label lblNewLabel_7 = new Label(composite_3, SWT.NONE);
		lblNewLabel_7.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		lblNewLabel_7.setText("为了支持在无联网（公网）状态下进行升级，可以先在有联网的地方将升级所需要的软件下载下来，然后再在无联网的情况下使用。");
		
		Label label_5 = new Label(composite_3, SWT.NONE);
		btnUpgrade = new Button(composite_3, SWT.NONE);
		btnUpgrade.setEnabled(false);
		btnUpgrade.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unchecked")
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Upgrade asks first whether the TFTP server is running. The first button
				// continues, and any other answer switches to the TFTP tab instead.
				if (tableViewer.getStructuredSelection().isEmpty()) {
					MessageDialog.openInformation(shell, "提示", "请选中要升级的设备");
					return;
				}
				
				MessageDialog dialog = new MessageDialog(shell, "提示", null,
						"请确保TFTP服务器已经启动并且可以被设备访问到。\n继续升级？还是去设置TFTP服务器？", MessageDialog.QUESTION,
						new String[] { "继续升级", "去设置TFTP服务器" }, 0);
				int selectionIndex = dialog.open();
				if (selectionIndex == 0) {
					try {
						// Copies each selected row's identity, address, versions and recommended
						// firmware into an UpgradeTaskDeviceInfo, the form UpgradeTask takes. A
						// row without a "firmware" entry gets a null firmware here.
						List<DeviceVo> selectedDeviceList = tableViewer.getStructuredSelection().toList();
						for (DeviceVo deviceVo : selectedDeviceList) {
							UpgradeTaskDeviceInfo deviceInfo = new UpgradeTaskDeviceInfo();
							deviceInfo.setId(deviceVo.getId());
							// new URI can throw on a malformed device URI. The catch below then
							// reports a build failure for the whole batch, but the task part is
							// still shown afterwards.
							deviceInfo.setUri(new URI(deviceVo.getUri()));
							deviceInfo.setPluginId(deviceVo.getPluginId());
							deviceInfo.setIp(deviceVo.getIp());
							deviceInfo.setName(deviceVo.getName());
							deviceInfo.setModel(deviceVo.getModel());
							deviceInfo.setType(deviceVo.getType());
							deviceInfo.setSoftwareVersion(deviceVo.getSoftwareVersion());
							deviceInfo.setHardwareVersion(deviceVo.getHardwareVersion());
							deviceInfo.setSerialNumber(deviceVo.getSerialNumber());
							
							Firmware firmware = (Firmware)deviceVo.getExtensionMap().get("firmware");
							deviceInfo.setFirmware(firmware);
							
							// The TFTP address is checked for every device inside the loop. When
							// it is null the handler returns at once, so the task part is not
							// opened and tasks queued for earlier devices stay queued.
							if (GlobalVariableHelper.getTftpUri() == null) {
								MessageDialog.openError(shell, "错误", "TFTP服务器没有启动！");
								return;
							}
							
							// The task is keyed by the device id and carries the TFTP URI
							// published when the server was started.
							UpgradeTask upgradeTask = new UpgradeTask(deviceInfo.getId(),deviceInfo, GlobalVariableHelper.getTftpUri());
							UpgradeTaskManager.getInstance().addTask(upgradeTask);
							
							// The listener is added after the task is handed to the manager, and
							// it appends each output message to the task's own output cache.
							upgradeTask.addOutputEventListener(new UpgradeOutputEventListener() {
								@Override
								public void handle(UpgradeOutputEvent event) {
									// Messages ending in '#', '!' or '.' are appended as they are,
									// and all others get a newline. Example: "Writing", ".", "."
									// yields "Writing\n.." so progress marks stay on one line.
									if (event.getMessage().endsWith("#") || event.getMessage().endsWith("!") || event.getMessage().endsWith(".")) {
										upgradeTask.getOutputCache().append(event.getMessage());
									} else {
										upgradeTask.getOutputCache().append(event.getMessage()+"\n");
									}
								}
							});
						}
					} catch (Exception e1) {
						MessageDialog.openError(shell, "错误", "构建升级任务失败!");
					}
					// The upgrade task part is found or created the same way as the downloader
					// part, and it opens whenever the user chose to continue.
					MPart part = partService.findPart("crrma.firmwareupgrade.partdescriptor.UpgradeTaskPart");
					if (part == null) {
						part = partService.createPart("crrma.firmwareupgrade.partdescriptor.UpgradeTaskPart");
					}
					partService.showPart(part, PartState.ACTIVATE);
					
					
				} else {
					tabFolder_1.setSelection(1);
				}
			}
		});
		btnUpgrade.setText("3、升级选中设备");
		new Label(composite_3, SWT.NONE);
		new Label(composite_3, SWT.NONE);
	}

	/**
	 * The TFTP tab places its widgets with absolute bounds instead of a layout, so positions are
	 * fixed pixel rectangles.
	 */
	private void createTftpTab() {
		TabItem tbtmTftp = new TabItem(tabFolder_1, SWT.NONE);
		tbtmTftp.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/server1.png"));
		tbtmTftp.setText("TFTP设置");
		
		Composite grpTftp = new Composite(tabFolder_1, SWT.NONE);
		tbtmTftp.setControl(grpTftp);
		
		Label lblNewLabel_4 = new Label(grpTftp, SWT.NONE);
		lblNewLabel_4.setBounds(294, 60, 430, 20);
		lblNewLabel_4.setText("请确保69端口没被其它程序占用，并且关闭本机的防火墙。\r\n");
		
		Label lblNewLabel_3 = new Label(grpTftp, SWT.NONE);
		lblNewLabel_3.setBounds(296, 22, 359, 20);
		lblNewLabel_3.setText("请确保这个地址可以被待升级的设备访问到");
		cmbvAddress = new ComboViewer(grpTftp, SWT.NONE);
		cmbvAddress.setContentProvider(new ArrayContentProvider());
		
		cmbAddress = cmbvAddress.getCombo();
		cmbAddress.setBounds(127, 22, 141, 28);
		
		Label lblNewLabel = new Label(grpTftp, SWT.NONE);
		lblNewLabel.setBounds(70, 22, 51, 20);
		lblNewLabel.setText("地址");
		
		Label lblNewLabel_1 = new Label(grpTftp, SWT.NONE);
		lblNewLabel_1.setBounds(69, 62, 30, 20);
		lblNewLabel_1.setText("端口");

		text = new Text(grpTftp, SWT.BORDER | SWT.READ_ONLY);
		text.setBounds(127, 59, 141, 26);
		text.setText("69");
		
		Button btnNewButton_2 = new Button(grpTftp, SWT.NONE);
		btnNewButton_2.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/folder.png"));
		btnNewButton_2.setBounds(378, 105, 146, 30);
		btnNewButton_2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Opens the directory the TFTP server serves, which is also where the download
					// step checks for existing bin files.
					File tftpDir = GlobalVariableHelper.getTftpDir();
					RuntimeUtils.openDir(tftpDir);
				} catch (IOException e1) {
					MessageDialog.openError(shell, "错误", "操作失败！");
				}
			}
		});
		btnNewButton_2.setText("打开TFTP文件夹");
		
		Button btnNewButton_1 = new Button(grpTftp, SWT.NONE);
		btnNewButton_1.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/control_pause_blue.png"));
		btnNewButton_1.setBounds(196, 105, 162, 30);
		btnNewButton_1.setEnabled(false);
		btnNewButton_1.setText("关闭TFTP服务器");
		
		Button btnNewButton = new Button(grpTftp, SWT.NONE);
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/control_play_blue.png"));
		btnNewButton.setBounds(33, 105, 146, 30);
		btnNewButton.setText("启动TFTP服务器");
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Serves the shared TFTP directory. The buttons are toggled and the URI is
				// published only after start() returns, so a failed start leaves the stop button
				// disabled and no URI set.
				File tftpDir = GlobalVariableHelper.getTftpDir();
				try {
					tftpServer = new TftpServer(tftpDir);
					tftpServer.start();
					btnNewButton.setEnabled(false);
					btnNewButton_1.setEnabled(true);
					
					GlobalVariableHelper.setTftpUri(new URI("tftp://" + cmbAddress.getText()));
					
					MessageDialog.openInformation(shell, "提示", "成功TFTP启动服务器!");
				} catch (Exception e1) {
					MessageDialog.openInformation(shell, "提示", "启动TFTP服务器失败!");
				}
			}
		});
		btnNewButton_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reachable only after a successful start, since this button is enabled only then.
				// Stopping does not clear the URI published in GlobalVariableHelper.
				tftpServer.stopAndDispose();
				btnNewButton.setEnabled(true);
				btnNewButton_1.setEnabled(false);
			}
		});
		
		// The address combo is filled only after it has been created above.
		loadCmbvAddressData();
	}

	private void createSearchTab() {
		TabItem tbtmDeviceSearch = new TabItem(tabFolder_1, SWT.NONE);
		tbtmDeviceSearch.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/search.png"));
		tbtmDeviceSearch.setText("设备查找");
		
		Composite composite = new Composite(tabFolder_1, SWT.NONE);
		tbtmDeviceSearch.setControl(composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(7, false));
		
		Label label_4 = new Label(composite, SWT.NONE);
		Label label_5 = new Label(composite, SWT.NONE);
		Label label_6 = new Label(composite, SWT.NONE);
		Label label_7 = new Label(composite, SWT.NONE);
		Label label_8 = new Label(composite, SWT.NONE);
		Label label_9 = new Label(composite, SWT.NONE);
		Label label_10 = new Label(composite, SWT.NONE);
		
		Label lblIp = new Label(composite, SWT.NONE);
		lblIp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIp.setText("所属客户");
		
		ComboViewer cmbvCustomer = new ComboViewer(composite, SWT.NONE);
		Combo cmbCustomer = cmbvCustomer.getCombo();
		cmbCustomer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbvCustomer.setContentProvider(new ArrayContentProvider());
		cmbvCustomer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer)element;
				return customer.getName();
			}
		});
		cmbvCustomer.setInput(customerService.selectAll());
		
		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setText("区域");
		
		cmbvRegion = new ComboViewer(composite, SWT.NONE);
		cmbRegion = cmbvRegion.getCombo();
		cmbRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbvRegion.setContentProvider(new ArrayContentProvider());
		cmbvRegion.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				DictionaryItem dictionaryItem = (DictionaryItem)element;
				return dictionaryItem.getValue();
			}
		});
		cmbvRegion.setInput(dictionaryItemService.selectByType("region"));
		
		Label lblNewLabel_4 = new Label(composite, SWT.NONE);
		lblNewLabel_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_4.setText("类型");
		
		Combo cmbType = new Combo(composite, SWT.NONE);
		cmbType.setItems(new String[] {"路由器", "交换机", "无线", "网关", "安全", "应用交付"});
		cmbType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_11 = new Label(composite, SWT.NONE);
		
		Label lblNewLabel_1 = new Label(composite, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText("名称");
		
		Text txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblNewLabel_2 = new Label(composite, SWT.NONE);
		lblNewLabel_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_2.setText("IP");
		
		Text txtIp = new Text(composite, SWT.BORDER);
		txtIp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNewLabel_3 = new Label(composite, SWT.NONE);
		lblNewLabel_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_3.setText("其它");
		
		Text txtOthers = new Text(composite, SWT.BORDER);
		txtOthers.setToolTipText("可以是：型号、端口、协议、状态");
		txtOthers.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/zoom.png"));
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DeviceSearchParam searchParam = new DeviceSearchParam();
				searchParam.setCustomerName(cmbCustomer.getText());
				searchParam.setRegion(cmbRegion.getText());
				searchParam.setTypeName(cmbType.getText());
				searchParam.setName(txtName.getText());
				searchParam.setIp(txtIp.getText());
				searchParam.setOthers(txtOthers.getText());
				filter.setSearchParam(searchParam);
				tableViewer.refresh();
			}
		});
		btnNewButton.setText("搜索");
	}

	/**
	 * Builds a multi-select table whose rows are DeviceVo objects. Each column reads one DeviceVo
	 * property through its own label provider, and each column gets a GeneralTableViewerSorter.
	 */
	private void createTable(Composite parent) {
		Composite composite_1 = new Composite(parent, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite_1.setLayout(new FillLayout(SWT.HORIZONTAL));

		tableViewer = new TableViewer(composite_1, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		// The filter is added before any input is set, so rows are filtered from the first load
		// onwards.
		tableViewer.addFilter(filter);
		tableViewer.setContentProvider(new ArrayContentProvider());
		
		table = tableViewer.getTable();

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableViewerColumn tblvclmnNeedUpgrade = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnNeedUpgrade = tblvclmnNeedUpgrade.getColumn();
		tblclmnNeedUpgrade.setWidth(120);
		tblclmnNeedUpgrade.setText("是否需要升级");

		tblvclmnNeedUpgradeSorter = new GeneralTableViewerSorter(tblvclmnNeedUpgrade);

		tblvclmnNeedUpgrade.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				// A row with no "needUpgrade" key has not been checked yet and shows a pending
				// text. Otherwise the Boolean flag chooses between the yes and no texts.
				if (!deviceVo.getExtensionMap().containsKey("needUpgrade")) {
					return "待检查";
				}
				Boolean needUpgrade = (Boolean) deviceVo.getExtensionMap().get("needUpgrade");
				return needUpgrade ? "是" : "否";
			}

			@Override
			public Image getImage(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				if (!deviceVo.getExtensionMap().containsKey("needUpgrade")) {
					return null;
				}
				Boolean needUpgrade = (Boolean) deviceVo.getExtensionMap().get("needUpgrade");
				// Only flagged rows get the icon, and unchecked or false rows get none.
				return needUpgrade ? IMAGE_NEW : null;
			}

			@Override
			public Color getForeground(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				if (!deviceVo.getExtensionMap().containsKey("needUpgrade")) {
					return super.getForeground(element);
				}
				Boolean needUpgrade = (Boolean) deviceVo.getExtensionMap().get("needUpgrade");
				// Rows that need an upgrade are drawn in red, and all other rows fall back to the
				// default foreground.
				if (needUpgrade) {
					return ResourceManager.getColor(255, 0, 8);
				}
				return super.getForeground(element);
			}

		});

		TableViewerColumn tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnName = tblvclmnName.getColumn();
		tblclmnName.setWidth(170);
		tblclmnName.setText("设备名");

		tblvclmnName.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getName();
			}
		});
		// The sorter is constructed for its effect on the column and is not kept.
		new GeneralTableViewerSorter(tblvclmnName);

		TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setWidth(140);
		tblclmnIP.setText("IP");

		tblvclmnIP.setLabelProvider(new ColumnLabelProvider() {

			@Override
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

			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getModel();
			}
		});
		new GeneralTableViewerSorter(tblvclmnModel);

		TableViewerColumn tblvclmnType = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnType = tblvclmnType.getColumn();
		tblclmnType.setWidth(70);
		tblclmnType.setText("类型");

		tblvclmnType.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getType().getText();
			}
		});
		new GeneralTableViewerSorter(tblvclmnType);

		TableViewerColumn tblvclmnHardwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnHardwareVersion = tblvclmnHardwareVersion.getColumn();
		tblclmnHardwareVersion.setWidth(80);
		tblclmnHardwareVersion.setText("硬件版本");

		tblvclmnHardwareVersion.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getHardwareVersion();
			}
		});
		new GeneralTableViewerSorter(tblvclmnHardwareVersion);

		TableViewerColumn tblvclmnSoftwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSoftwareVersion = tblvclmnSoftwareVersion.getColumn();
		tblclmnSoftwareVersion.setWidth(300);
		tblclmnSoftwareVersion.setText("软件版本");

		tblvclmnSoftwareVersion.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getSoftwareVersion();
			}
		});
		new GeneralTableViewerSorter(tblvclmnSoftwareVersion);
		
		TableViewerColumn tblvclmnCustomerName = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCustomerName = tblvclmnCustomerName.getColumn();
		tblclmnCustomerName.setWidth(150);
		tblclmnCustomerName.setText("所属客户");

		tblvclmnCustomerName.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getCustomerName();
			}
		});
		new GeneralTableViewerSorter(tblvclmnCustomerName);
		
		TableViewerColumn tblvclmnCreatedDate = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCreatedDate = tblvclmnCreatedDate.getColumn();
		tblclmnCreatedDate.setWidth(150);
		tblclmnCreatedDate.setText("创建日期");

		tblvclmnCreatedDate.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				// Uses the shared dateFormat, so every row is formatted with the same pattern.
				return dateFormat.format(deviceVo.getCreatedDate());
			}
		});
		new GeneralTableViewerSorter(tblvclmnCreatedDate);
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// stateMask must equal CTRL exactly, so Ctrl+A selects all rows but Ctrl+Shift+A
				// does not.
				if (e.stateMask == SWT.CTRL && e.keyCode == 'a') {
					table.selectAll();
				}
			}
		});
		
		// The data load starts after every column and listener is in place, so the asynchronous
		// input lands on a fully built viewer.
		reloadTableData();
	}


	/**
	 * Loads all devices off the UI thread, then posts the viewer update through asyncExec because
	 * SWT widgets may only be touched on the display thread. A failure is only logged, leaving the
	 * table and deviceVoList unchanged.
	 */
	private void reloadTableData() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The field is assigned on the worker thread and read later by the
					// check-update handler on the UI thread.
					deviceVoList = deviceService.selectAll();
					Display.getDefault().asyncExec(() -> {
						tableViewer.setInput(deviceVoList);
						tableViewer.refresh();
						
					});
				} catch (Exception exp) {
					LOGGER.error("重载表格数据错误", exp);
				}
			}
		}).start();
	}
	
	/**
	 * Offers every local IPv4 address as a TFTP host and preselects the first. An empty list
	 * leaves the combo with no selection, so its text starts empty.
	 */
	private void loadCmbvAddressData() {
		List<String> ipList = IPUtils.getLocalIPv4List();
		cmbvAddress.setInput(ipList);
		if (ipList.size() > 0) {
			cmbAddress.select(0);
		}
	}
}
