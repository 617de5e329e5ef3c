/*
 * Shows a dialog that reads device rows from the first sheet of an .xls workbook into a preview
 * table, lets the user pick a default customer, and on confirm passes the parsed rows to the
 * device service for a batch insert. createDialogArea builds a three-column grid, createTable adds
 * one table column per device field, and eventHandler wires the template-download and browse
 * buttons. Browsing opens the chosen file and runs getExcelDeviceData, which validates rows and
 * refills the shared deviceVoList field. The customer combo listener edits that same list in place
 * and the import button reads it. The injected services must be set before createDialogArea runs,
 * because it loads all customers there.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import com.google.common.io.Files;
import com.prirarix.rcp.common.databinding.validator.IPv4Validator;
import com.prirarix.rcp.common.utils.PoiUtil;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.plugin.domain.enums.DeviceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceImportDialog extends Dialog {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceImportDialog.class);
	/**
	 * Parent shell, kept as the owner of every file dialog and message box this dialog opens.
	 */
	private Shell shell;
	private Text txtFile;
	@Inject
	private DeviceService deviceService;
	@Inject
	private CustomerService customerService;
	private Button btnBrowser;
	private Button btnDownloadExcelTemplate;//下载Excel模板
	private Table table;
	private TableViewer tableViewer;
	private Label label;
	/**
	 * Import list shared by the parser, the customer combo listener and the import button; the
	 * parser clears and refills this instance instead of replacing it, so all three always see the
	 * same rows.
	 */
	private List<DeviceVo> deviceVoList = new ArrayList<>();
	/**
	 * Default customer for rows whose customer column is empty; set to the first customer when the
	 * dialog is built and replaced by the combo selection, and null when no customers exist.
	 */
	private Customer customer;
	
	@Inject
	public DeviceImportDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		shell = parentShell;
	}

	@PostConstruct
	public void postConstruct() {
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 3;
		
		// Spacer in the first column, so the template button sits in the middle column.
		new Label(container, SWT.NONE);
		
		btnDownloadExcelTemplate = new Button(container, SWT.NONE);
		btnDownloadExcelTemplate.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/import_excel.png"));
		btnDownloadExcelTemplate.setText(Messages.DeviceImportDialog_2);
		
		new Label(container, SWT.NONE);
		
		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText(CommonMessages.Customer);
		
		ComboViewer cmbvCustomer = new ComboViewer(container, SWT.READ_ONLY);
		cmbvCustomer.setContentProvider(new ArrayContentProvider());
		cmbvCustomer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = ((Customer) element);
				return customer.getName();
			}
		});
		// Needs the injected customerService; the combo shows every customer by name through the
		// label provider above.
		List<Customer> customerList = customerService.selectAll();
		cmbvCustomer.setInput(customerList);
		// Choosing a customer writes it into every row already parsed, replacing customers read
		// from the sheet as well, then refreshes so the customer column shows the new name.
		cmbvCustomer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				customer = (Customer) cmbvCustomer.getStructuredSelection().getFirstElement();
				deviceVoList.forEach(deviceVo -> {
					deviceVo.setCustomerId(customer.getId());
					deviceVo.setCustomerName(customer.getName());
				});
				//更新table
				tableViewer.refresh();
			}
		});
		Combo cmbCustomer = cmbvCustomer.getCombo();
		
		GridData gd_cmbCustomer = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmbCustomer.widthHint = 768;
		cmbCustomer.setLayoutData(gd_cmbCustomer);
		// A programmatic select does not notify the viewer listener, so the default customer is
		// assigned directly below instead.
		cmbCustomer.select(0);
		// With no customers the default stays null, and rows with an empty customer column later
		// raise an error box during parsing.
		if (customerList.size() != 0) {
			customer = customerList.get(0);
		}
		//empty
		new Label(container, SWT.NONE);
		
		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText(CommonMessages.File);
		
		txtFile = new Text(container, SWT.BORDER);
		txtFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnBrowser = new Button(container, SWT.NONE);
		btnBrowser.setText(CommonMessages.Browse);
		
		//empty
		new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.NONE);
		label.setText(CommonMessages.Preview);
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		//加载表格
		createTable(container);
		
		new Label(container, SWT.NONE);
		Label lblExcelmb = new Label(container, SWT.NONE);
		lblExcelmb.setAlignment(SWT.CENTER);
		lblExcelmb.setText(Messages.DeviceImportDialog_7);
		
		// Must run last, because the listeners it adds use btnDownloadExcelTemplate, btnBrowser,
		// txtFile, table and tableViewer, all created above.
		eventHandler();
		return container;
	}

	/**
	 * Adds one column per DeviceVo field, in the same order as the sheet columns, each with its
	 * own label provider; ArrayContentProvider means the input must be a List or array of
	 * DeviceVo.
	 */
	void createTable(Composite container) {
		tableViewer = new TableViewer(container, SWT.FULL_SELECTION | SWT.BORDER);
		table = tableViewer.getTable();
		// Spans two grid columns and grabs extra space in both directions, so resizing the dialog
		// grows the table.
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		tableViewer.setContentProvider(new ArrayContentProvider());
		//设备名称
		TableViewerColumn tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnName = tblvclmnName.getColumn();
		tblclmnName.setWidth(160);
		tblclmnName.setText(CommonMessages.DeviceName);
		tblvclmnName.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return deviceVo.getName();
			}
		});
		//IP
		TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setWidth(130);
		tblclmnIP.setText("IP");
		tblvclmnIP.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return deviceVo.getIp();
			}
		});
		//协议
		TableViewerColumn tblvclmnProtocol = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProtocol = tblvclmnProtocol.getColumn();
		tblclmnProtocol.setWidth(70);
		tblclmnProtocol.setText(CommonMessages.Protocol);
		tblvclmnProtocol.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return deviceVo.getProtocol();
			}
		});
		//端口
		TableViewerColumn tblvclmnPort = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnPort = tblvclmnPort.getColumn();
		tblclmnPort.setWidth(80);
		tblclmnPort.setText(CommonMessages.Port);
		tblvclmnPort.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return Integer.toString(deviceVo.getPort());
			}
		});
		//用户名
		TableViewerColumn tblvclmnUsername = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnUsername = tblvclmnUsername.getColumn();
		tblclmnUsername.setWidth(80);
		tblclmnUsername.setText(CommonMessages.Username);
		tblvclmnUsername.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return deviceVo.getUsername();
			}
		});
		//密码
		TableViewerColumn tblvclmnPassword = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnPassword = tblvclmnPassword.getColumn();
		tblclmnPassword.setWidth(80);
		tblclmnPassword.setText(CommonMessages.Password);
		tblvclmnPassword.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return deviceVo.getPassword();
			}
		});
		//特权用户名
		TableViewerColumn tblvclmnSuperUsername = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSuperUsername = tblvclmnSuperUsername.getColumn();
		tblclmnSuperUsername.setWidth(80);
		tblclmnSuperUsername.setText(CommonMessages.SuperUsername);
		tblvclmnSuperUsername.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return deviceVo.getSuperUsername();
			}
		});
		//特权密码
		TableViewerColumn tblvclmnSuperPassword = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSuperPassword = tblvclmnSuperPassword.getColumn();
		tblclmnSuperPassword.setWidth(80);
		tblclmnSuperPassword.setText(CommonMessages.SuperPassword);
		tblvclmnSuperPassword.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return deviceVo.getSuperPassword();
			}
		});
		//字符编码
		TableViewerColumn tblvclmnEncoding = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnEncoding = tblvclmnEncoding.getColumn();
		tblclmnEncoding.setWidth(80);
		tblclmnEncoding.setText(CommonMessages.Encoding);
		tblvclmnEncoding.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return deviceVo.getEncoding();
			}
		});
		//插件编号
		TableViewerColumn tblvclmnPluginId = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnPluginId = tblvclmnPluginId.getColumn();
		tblclmnPluginId.setWidth(250);
		tblclmnPluginId.setText(CommonMessages.PluginId);
		tblvclmnPluginId.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = ((DeviceVo) element);
				return deviceVo.getPluginId();
			}
		});
		//客户
		TableViewerColumn tblvclmnCustomer = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCustomer = tblvclmnCustomer.getColumn();
		tblclmnCustomer.setWidth(150);
		tblclmnCustomer.setText(CommonMessages.Customer);
		tblvclmnCustomer.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getCustomerName();
			}
		});
		//区域
		TableViewerColumn tblvclmnRegion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnRegion = tblvclmnRegion.getColumn();
		tblclmnRegion.setWidth(100);
		tblclmnRegion.setText(CommonMessages.Region);
		tblvclmnRegion.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getRegion();
			}
		});
		//类型
		TableViewerColumn tblvclmnType = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnType = tblvclmnType.getColumn();
		tblclmnType.setWidth(70);
		tblclmnType.setText(CommonMessages.Type);
		tblvclmnType.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				// getDeviceType sets the type for every parsed row, falling back to UNKNOWN for
				// blank cells or failed lookups.
				return deviceVo.getType().getText();
			}
		});
		//型号
		TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnModel = tblvclmnModel.getColumn();
		tblclmnModel.setWidth(150);
		tblclmnModel.setText(CommonMessages.Model);
		tblvclmnModel.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getModel();
			}
		});
		//序列号
		TableViewerColumn tblvclmnSerialNumber = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSerialNumber = tblvclmnSerialNumber.getColumn();
		tblclmnSerialNumber.setWidth(150);
		tblclmnSerialNumber.setText(CommonMessages.SerialNumber);
		tblvclmnSerialNumber.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getSerialNumber();
			}
		});
		//硬件版本
		TableViewerColumn tblvclmnHardwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnHardwareVersion = tblvclmnHardwareVersion.getColumn();
		tblclmnHardwareVersion.setWidth(200);
		tblclmnHardwareVersion.setText(CommonMessages.HardwareVersion);
		tblvclmnHardwareVersion.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getHardwareVersion();
			}
		});
		//软件版本
		TableViewerColumn tblvclmnSoftwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSoftwareVersion = tblvclmnSoftwareVersion.getColumn();
		tblclmnSoftwareVersion.setWidth(300);
		tblclmnSoftwareVersion.setText(CommonMessages.SoftwareVersion);
		tblvclmnSoftwareVersion.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getSoftwareVersion();
			}
		});

		//厂商ID
		TableViewerColumn tblvclmnVendorId = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnVendorId = tblvclmnVendorId.getColumn();
		tblclmnVendorId.setWidth(70);
		tblclmnVendorId.setText(CommonMessages.Vendor);
		tblvclmnVendorId.setLabelProvider(new ColumnLabelProvider(){
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getVendorId();
			}
		});
	}

	/**
	 * Adds listeners to the template and browse buttons; called once from createDialogArea after
	 * those controls exist.
	 */
	private void eventHandler() {
		//下载Excel模板
		btnDownloadExcelTemplate.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				//下载Excel模板
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setFilterExtensions(new String[] { "*.xls" });
				dialog.setFileName("device_template");
				String path = dialog.open();
				if (path != null) {
					File fromFile = new File(System.getProperty("user.dir") + "/workspace/template/device-export-template.xls");
					// The target is built from the filter path and file name; Guava's Files.copy
					// overwrites an existing file, and any failure, such as a missing source
					// template, shows an error box.
					File toFile = new File(dialog.getFilterPath() + "/" + dialog.getFileName());
					try {
						Files.copy(fromFile, toFile);
					} catch (Exception e1) {
						MessageDialog.openError(shell, CommonMessages.Info, Messages.DeviceImportDialog_32);
					}
				}
			}
		});
		//选择文件
		btnBrowser.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Open dialog limited to .xls files; cancelling returns null and leaves the
				// current preview untouched.
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions(new String[] {"*.xls" });
				String path = dialog.open();
				if(path != null) {
					// The text field gets the chosen path and the stream is opened from it;
					// try-with-resources closes the stream even when parsing throws.
					txtFile.setText(dialog.getFilterPath() + "/" + dialog.getFileName());
					//按工作表方式导入数据
					try (InputStream inputStream = new FileInputStream(txtFile.getText())){
						//加载数据到表格
						List<DeviceVo> deviceVoList = getExcelDeviceData(inputStream);
						tableViewer.setInput(deviceVoList);
						//未绑定插件的设备显示红色
						for (int i=0; i<table.getItemCount(); i++) {
							DeviceVo deviceVo = (DeviceVo)table.getItem(i).getData();
							if (deviceVo.getPluginId().equals("")) {
								final Color color = Display.getDefault().getSystemColor(SWT.COLOR_RED);
								table.getItem(i).setForeground(color);
							}
						}
						tableViewer.refresh();
					} catch (Exception exp) {
						LOGGER.error(Messages.DeviceImportDialog_36, exp);
						MessageDialog.openError(shell, CommonMessages.Error, exp.getMessage());
					}
				}
			}
		});
	}
	
	/**
	 * 验证excel文件是否符合模版
	 * @param sheet
	 * @return
	 */
	private Boolean isNewExcelModel(HSSFSheet sheet) {
		// Row index 1 (the second row) holds the headers; the header in column 9 must equal a
		// fixed text, and a missing row or cell returns false; a numeric cell there makes POI
		// throw, which ends the browse.
		HSSFRow row = sheet.getRow(1);
		if (row == null || row.getCell((short)9) == null) {
			return false;
		}
		String pluginId = row.getCell((short)9).getStringCellValue();
		return (pluginId.equals("\u63d2\u4ef6\u7f16\u53f7"));
	}

	/**
	 * Reads columns 0 to 17 from row index 2 onward. A missing required cell ends the parse with
	 * an exception, an invalid IP, protocol or encoding skips the row and records a message, and a
	 * failed customer lookup shows a box but keeps the row.
	 */
	private List<DeviceVo> getExcelDeviceData(InputStream inputStream) throws Exception {
		List<String> errorList = new ArrayList<>();
		HSSFWorkbook workbook = null;
		try {
			// A stream that is not a binary .xls workbook, such as an .xlsx file, fails here and
			// is rethrown with a fixed message.
			workbook = new HSSFWorkbook(inputStream);
		} catch (Exception e) {
			throw new Exception("\u8868\u683c\u683c\u5f0f\u6709\u95ee\u9898\uff0c\u8bf7\u4e0b\u8f7d\u65b0\u7684\u6a21\u677f\u5e76\u91cd\u65b0\u624b\u52a8\u586b\u5199");
		}
		
		HSSFSheet sheet = workbook.getSheetAt(0);
		//校验新模型，不符合时仅警告
		if (!isNewExcelModel(sheet)) {
			MessageDialog.openError(shell, CommonMessages.Info, Messages.DeviceImportDialog_39);
		}
		//临时列表
		List<DeviceVo> parsedList = new ArrayList<>();
		// 遍历每一行
		for (int rowNum = 2; rowNum <= sheet.getLastRowNum(); rowNum++) {
			HSSFRow row = sheet.getRow(rowNum);
			if (row != null) {
				//判断必填项是否为空
				if (PoiUtil.isExistNull(new HSSFCell[] { row.getCell((short) 1), row.getCell((short) 2), row.getCell((short) 3) })) {
					throw new Exception("Excel\u5fc5\u586b\u9879\u672a\u586b\u5199\uff0c\u8bf7\u586b\u5199\u540e\u91cd\u5199\u5bfc\u5165\uff01");
				} else {
					DeviceVo deviceVo = new DeviceVo();
					deviceVo.setName(PoiUtil.getCellValue(row.getCell((short) 0)));
					//IP
					deviceVo.setIp(PoiUtil.getCellValue(row.getCell((short) 1)).trim());
					// The validator returns a status; a row that is not OK is skipped and its IP
					// is recorded in the message list.
					boolean ipValidate = new IPv4Validator().validate(deviceVo.getIp()).isOK();
					if(!ipValidate) {
						errorList.add("IP\u4e3a\uff1a" + deviceVo.getIp() + " \u5730\u5740\u4e0d\u7b26\u5408IPV4\u8981\u6c42\uff0c\u8bf7\u68c0\u67e5\uff01");
						continue;
					}
					//协议
					String connectType = PoiUtil.getCellValue(row.getCell((short) 2)).toLowerCase();
					if(StringUtils.isBlank(connectType)) {
						errorList.add(deviceVo.getIp() + "\u8fde\u63a5\u65b9\u5f0f\u5b57\u6bb5\u4e3a\u7a7a" );
					}
					if (!connectType.equals("telnet") && !connectType.equals("ssh") && !connectType.equals("serial")) {
						errorList.add(deviceVo.getIp() + "\u8fde\u63a5\u65b9\u5f0f\u586b\u5199\u4e0d\u7b26\u5408\u8981\u6c42\uff01" );
						continue;
					}
					deviceVo.setProtocol(connectType);
					//端口
					deviceVo.setPort((int)row.getCell((short) 3).getNumericCellValue());
					//用户名
					deviceVo.setUsername(PoiUtil.getCellValue(row.getCell((short) 4)));
					//密码
					deviceVo.setPassword(PoiUtil.getCellValue(row.getCell((short) 5)));
					//特权用户名
					deviceVo.setSuperUsername(PoiUtil.getCellValue(row.getCell((short) 6)));
					//特权密码
					deviceVo.setSuperPassword(PoiUtil.getCellValue(row.getCell((short) 7)));
					//字符编码
					String encoding = PoiUtil.getCellValue(row.getCell((short) 8));
					if(StringUtils.isNotBlank(encoding)) {
						// The check is case-sensitive, since this value is not lower-cased:
						// "UTF-8" is rejected while "utf-8" passes.
						if(!encoding.equals("gbk") && !encoding.equals("utf-8") && !encoding.equals("gb2312") ){
							errorList.add(deviceVo.getIp() + "\u5b57\u7b26\u7f16\u7801\u5217\u4e0d\u7b26\u5408\u8981\u6c42" );
							continue;
						}
					}
					deviceVo.setEncoding(encoding);
					//插件编号
					deviceVo.setPluginId(PoiUtil.getCellValue(row.getCell((short) 9)));
					//客户
					if (PoiUtil.getCellValue(row.getCell((short) 10)).equals("")) {
						if (customer == null) {
							MessageDialog.openError(shell, CommonMessages.Info, "\u8bf7\u9009\u62e9\u5ba2\u6237\uff01");
						} else {
							deviceVo.setCustomerId(customer.getId());
							deviceVo.setCustomerName(customer.getName());
						}
					} else {
						// Each row with a name queries the service; this local shadows the field,
						// so the default customer does not change.
						Customer customer = customerService.selectByName(PoiUtil.getCellValue(row.getCell((short) 10)));
						if (customer != null) {
							deviceVo.setCustomerId(customer.getId());
							deviceVo.setCustomerName(PoiUtil.getCellValue(row.getCell((short) 10)));
						} else {
							// An unknown customer name shows an error box, and the row is still
							// added with no customer set.
							MessageDialog.openError(shell, CommonMessages.Info, "\u672a\u53d1\u73b0\u5bf9\u5e94\u7684\u6240\u5c5e\u5ba2\u6237\uff0c\u8bf7\u68c0\u67e5 \u3010\u57fa\u7840\u6a21\u5757\u3011->\u3010\u5ba2\u6237\u7ba1\u7406\u3011 \u662f\u5426\u5305\u542b\u5bf9\u5e94\u7684\u5ba2\u6237\uff01");
						}
					}
					//区域
					deviceVo.setRegion(PoiUtil.getCellValue(row.getCell((short) 11)));
					//设备类型
					deviceVo.setType(getDeviceType(PoiUtil.getCellValue(row.getCell((short) 12))));
					//型号
					deviceVo.setModel(PoiUtil.getCellValue(row.getCell((short) 13)));
					//序列号
					deviceVo.setSerialNumber(PoiUtil.getCellValue(row.getCell((short) 14)));
					//硬件版本
					deviceVo.setHardwareVersion(PoiUtil.getCellValue(row.getCell((short) 15)));
					//软件版本
					deviceVo.setSoftwareVersion(PoiUtil.getCellValue(row.getCell((short) 16)));
					//厂商ID
					deviceVo.setVendorId(PoiUtil.getCellValue(row.getCell((short) 17)));
					
					//添加到deviceVoList
					parsedList.add(deviceVo);
				}
			}

		}
		// All collected messages go into one box, joined by line breaks and cut to 200 characters
		// including the ellipsis, so with many bad rows only the first few messages are visible.
		if(errorList.size() > 0 ){
			MessageDialog.openError(shell, "\u9519\u8bef\u4fe1\u606f", StringUtils.abbreviate(String.join("\n", errorList), 200));
		}

		// Reached only if no exception was thrown; refilling the existing list keeps the reference
		// that the combo listener and import button hold.
		deviceVoList.clear();
		deviceVoList.addAll(parsedList);
		return deviceVoList;
	}

	/**
	 * Blank text gives UNKNOWN without a lookup; an exception from DeviceType.get is logged and
	 * UNKNOWN is kept.
	 */
	private DeviceType getDeviceType(String stringCellValue) {
		DeviceType deviceType = DeviceType.UNKNOWN;
		if (StringUtils.isNotBlank(stringCellValue)) {
			try {
				deviceType = DeviceType.get(stringCellValue);
			} catch (Exception exp) {
				LOGGER.error("", exp);
			}
		}
		return deviceType;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, Messages.DeviceImportDialog_48,
				true);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Nothing parsed yet: the user is told and the dialog stays open.
				if (deviceVoList.size() == 0) {
					MessageDialog.openInformation(shell, CommonMessages.Info, Messages.DeviceImportDialog_50);
					return;
				}
				try {
					// Inserts the rows as they stand, customer changes from the combo included;
					// success or failure is reported from the returned flag.
					boolean flag = deviceService.batchInsert(deviceVoList);
					if(flag == true) {
						MessageDialog.openInformation(shell, CommonMessages.Info, Messages.DeviceImportDialog_52);
					} else {
						MessageDialog.openError(shell, CommonMessages.Info, Messages.DeviceImportDialog_54);
					}
					
					// The dialog closes with CLIENT_ID whatever the flag, so the caller of open()
					// can tell an import attempt from a plain close; only an exception keeps it
					// open.
					setReturnCode(IDialogConstants.CLIENT_ID);

					close();
				} catch (Exception exp) {
					LOGGER.error(Messages.DeviceImportDialog_54, exp);
					MessageDialog.openError(shell, CommonMessages.Info, Messages.DeviceImportDialog_57 + exp.getMessage());
				}

			}
		});
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size, wide enough for most of the table columns.
		return new Point(1142, 719);
	}
}
