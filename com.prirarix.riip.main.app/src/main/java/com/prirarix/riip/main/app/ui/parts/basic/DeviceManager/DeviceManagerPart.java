/*
 * Shows stored devices in a sortable, filterable SWT table and lets the user add, edit, delete,
 * import, export, connection-test and queue them as inspection tasks. postConstruct builds the
 * search header, toolbar, table, context menu and footer, and reloadTableData then fetches every
 * device on a background thread and hands the list to the viewer on the UI thread. The
 * deviceVoList field is the shared model: reloads replace it, and connection-test events arriving
 * on the event bus change device states inside it before the viewer is refreshed. Toolbar and menu
 * items tagged "showWhenSelected" are enabled by changeEnable only while rows are selected, and
 * the edit dialogs get their input from values placed in the injected Eclipse context before they
 * are created.
 */
package com.prirarix.riip.main.app.ui.parts.basic.DeviceManager;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.domain.DictionaryItem;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.dto.DeviceSearchParam;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.DictionaryItemService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.service.connectiontest.ConnectionTest;
import com.prirarix.riip.main.app.service.connectiontest.ConnectionTestManager;
import com.prirarix.riip.main.app.service.connectiontest.event.AllTestsFinishedEvent;
import com.prirarix.riip.main.app.service.connectiontest.event.SingleTestActivatedEvent;
import com.prirarix.riip.main.app.service.connectiontest.event.SingleTestFinishedEvent;
import com.prirarix.riip.main.app.ui.parts.inspection.Messages;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoFilter;
import com.prirarix.riip.main.app.ui.windows.basic.DeviceEditDialog;
import com.prirarix.riip.main.app.ui.windows.basic.DeviceImportDialog;
import com.prirarix.riip.main.app.ui.windows.inspection.InspectionConfigDialog;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.taskdispatcher.domain.OnlineTask;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @className  DeviceManagerPart
 * @description  设备管理类，主要展示设备内容
 */
@Deprecated
public class DeviceManagerPart {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceManagerPart.class);
	/**
	 * Icons are loaded once, when the class is initialised, and every row of the state column
	 * reuses the same four images.
	 */
	private static final Image IMAGE_ONLINE = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/connect.png");
	private static final Image IMAGE_OFFLINE = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/disconnect.png");
	private static final Image IMAGE_INKNOWN = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/unknown.png");
	private static final Image IMAGE_TESTING = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/arrow_refresh.png");
	
	/**
	 * The pattern keeps hours and minutes but drops seconds; only the created-date label provider
	 * uses it, and that runs on the UI thread.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	//设备业务
	@Inject private DeviceService deviceService; 
	@Inject private CustomerService customerService; 
	@Inject private UserService userService; 
	@Inject private DictionaryItemService dictionaryItemService; 
	@Inject private Shell shell;
	@Inject private EPartService partService;
	@Inject private IEclipseContext context;
	@Inject private EModelService modelService;
	@Inject private MWindow window;
	@Inject private IEventBroker eventBroker;
	
	private TableViewer tableViewer;
	/**
	 * The current model list. The background loader and deviceConnectTest assign it, and the
	 * connection-test handlers change states inside whatever list it holds when their runnable
	 * runs.
	 */
	private List<DeviceVo> deviceVoList;
	private Table table;
	/**
	 * The query button stores its search parameters in the filter and each header click stores a
	 * sort key in the comparator; the viewer consults both on every refresh.
	 */
	private DeviceVoFilter filter = new DeviceVoFilter();
	private DeviceVoComparator comparator = new DeviceVoComparator();
	private Text txtName;
	private Text txtOthers;
	private Text txtIp;
	private Combo cmbCustomer;
	private ComboViewer cmbvCustomer;
	private Combo cmbRegion;
	private ComboViewer cmbvRegion;
	/**
	 * Keeps the subscriber object created in the constructor so that predestroy can unregister the
	 * same instance.
	 */
	private Object connectionTestEventHandler = null;
	
	//工具条
	private ToolBar toolBar;
	//菜单条
	private Menu menu;
	
	/**
	 * Shows how many rows are selected; the table's selection listener updates it.
	 */
	private Label labelSelectCount;
	
	/**
	 * Handlers are registered here, before field injection runs. They only read injected fields
	 * such as shell, tableViewer and deviceVoList inside runnables queued for later on the UI
	 * thread.
	 */
	@Inject 
	public DeviceManagerPart() {
		//注册设备连通性测试事件
		connectionTestEventHandle();
	}
	
	/**
	 * 页面初始化
	 * @param parent
	 */
	@PostConstruct
	public void postConstruct(Composite parent) {
		// A one-column grid stacks header, toolbar, table and footer vertically. createPopupMenu
		// has to follow createTable because it attaches the menu to the table. reloadTableData may
		// start here because the viewer already exists when its asynchronous update lands.
		parent.setLayout(new GridLayout(1, false));
		createHeader(parent);
		createToolBar(parent);
		createTable(parent);
		reloadTableData();
		createPopupMenu(table);
		createFooter(parent);
	}

	private void createHeader(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Seven columns give two rows of seven cells. The first row is customer label and combo,
		// region label and combo, type label and combo, and an empty placeholder. The second row
		// holds the name, IP and others label/text pairs and then the query button.
		composite.setLayout(new GridLayout(7, false));
		
		Label lblIp = new Label(composite, SWT.NONE);
		lblIp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIp.setText(CommonMessages.Customer);
		
		cmbvCustomer = new ComboViewer(composite, SWT.NONE);
		cmbCustomer = cmbvCustomer.getCombo();
		cmbCustomer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The combo's options are all customers from the service, shown by name;
		// onCustomerDataRefresh reloads them later.
		cmbvCustomer.setContentProvider(new ArrayContentProvider() );
		cmbvCustomer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer=(Customer)element;
				return customer.getName();
			}
		});
		cmbvCustomer.setInput(customerService.selectAll());

		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setText(CommonMessages.Region);
		
		cmbvRegion = new ComboViewer(composite, SWT.NONE);
		cmbRegion = cmbvRegion.getCombo();
		cmbRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbvRegion.setContentProvider(new ArrayContentProvider() );
		cmbvRegion.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				DictionaryItem dictionaryItem=(DictionaryItem)element;
				return dictionaryItem.getValue();
			}
		});
		// Region options are the dictionary items of type "region", shown by their value;
		// onRegionDataRefresh reloads them.
		cmbvRegion.setInput(dictionaryItemService.selectByType("region"));
		
		Label lblNewLabel_4 = new Label(composite, SWT.NONE);
		lblNewLabel_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_4.setText(CommonMessages.Type);
		Combo cmbType = new Combo(composite, SWT.NONE);
		// The options are the display text of every DeviceType constant, in declaration order.
		// This is the same text the type column shows.
		String[] texts=Arrays.asList(DeviceType.values()).stream().map(p -> p.getText()).collect(Collectors.toList()).toArray(new String[DeviceType.values().length]);
		cmbType.setItems(texts);
		cmbType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// The empty label fills the seventh cell of the first row, so the name label starts the
		// second row.
		new Label(composite, SWT.NONE);

		Label lblNewLabel_1 = new Label(composite, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText(CommonMessages.Name);
		
		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNewLabel_2 = new Label(composite, SWT.NONE);
		lblNewLabel_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_2.setText("IP");
		
		txtIp = new Text(composite, SWT.BORDER);
		txtIp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNewLabel_3 = new Label(composite, SWT.NONE);
		lblNewLabel_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_3.setText(CommonMessages.Others);
		
		txtOthers = new Text(composite, SWT.BORDER);
		txtOthers.setToolTipText(Messages.DevicePart_18);
		txtOthers.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/zoom.png"));
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The parameter is built from each widget's current text, so text typed into the
				// editable combos counts the same as a picked item. How blank fields are treated
				// is up to DeviceVoFilter.
				DeviceSearchParam searchParam = new DeviceSearchParam();
				searchParam.setCustomerName(cmbCustomer.getText());
				searchParam.setRegion(cmbRegion.getText());
				searchParam.setTypeName(cmbType.getText());
				searchParam.setName(txtName.getText());
				searchParam.setIp(txtIp.getText());
				searchParam.setOthers(txtOthers.getText());
				
				filter.setSearchParam(searchParam);
				
				// The refresh only reruns the filter over rows that are already loaded; nothing is
				// fetched from the service.
				tableViewer.refresh();
			}
		});
		btnNewButton.setText("查询");
	}
	
	private void createTable(Composite parent) {		
		// MULTI lets several rows be selected at once, and the remove, export, test and task
		// actions all act on the whole selection.
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		tableViewer.addSelectionChangedListener(new TableViewSelectionChangeListener());
		tableViewer.addDoubleClickListener(new TableViewDoubleClickEventListener());
		// The filter and comparator are set before any input arrives, so the first load is already
		// filtered and sorted.
		tableViewer.addFilter(filter);
		tableViewer.setComparator(comparator);
		tableViewer.setContentProvider(new ArrayContentProvider());
		
		table = tableViewer.getTable();
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The footer label shows the bare count, e.g. "3" when three rows are selected.
				labelSelectCount.setText(table.getSelectionCount()+"");
			}
		});
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		TableViewerColumn tblvclmnState = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnState = tblvclmnState.getColumn();
		tblclmnState.setWidth(90);
		tblclmnState.setText(CommonMessages.State);
		tblvclmnState.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				return deviceVo.getState().getText();
			}
			
			@Override
			public Image getImage(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				// ONLINE, OFFLINE and TESTING each have their own icon; any other state falls
				// through to the unknown icon.
				if (deviceVo.getState() == DeviceState.ONLINE)
					return IMAGE_ONLINE;
				else if (deviceVo.getState() == DeviceState.OFFLINE)
					return IMAGE_OFFLINE;
				else if (deviceVo.getState() == DeviceState.TESTING)
					return IMAGE_TESTING;
				else return IMAGE_INKNOWN;
			}
		});
		tblclmnState.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A header click sets the comparator's key to this column's property name. The
				// table's sort arrow then takes the direction the comparator reports, and refresh
				// re-sorts. Every column below repeats this pattern with its own key.
				comparator.setColumnName("state");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnState);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnName = tblvclmnName.getColumn();
		tblclmnName.setWidth(170);
		tblclmnName.setText(CommonMessages.DeviceName);
		tblvclmnName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				return deviceVo.getName();
			}
		});
		tblclmnName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("name");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnName);
				tableViewer.refresh();
			}
		});
		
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
		tblclmnIP.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("ip");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnIP);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnPort = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnPort = tblvclmnPort.getColumn();
		tblclmnPort.setWidth(80);
		tblclmnPort.setText(CommonMessages.Port);
		tblvclmnPort.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				// The port is an int and is shown in decimal.
				return Integer.toString(deviceVo.getPort());
			}
		});
		tblclmnPort.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("port");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnPort);
				tableViewer.refresh();
			}
		});

		TableViewerColumn tblvclmnProtocol = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProtocol = tblvclmnProtocol.getColumn();
		tblclmnProtocol.setWidth(70);
		tblclmnProtocol.setText(CommonMessages.Protocol);
		tblvclmnProtocol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				return deviceVo.getProtocol();
			}
		});
		tblclmnProtocol.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("protocol");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnProtocol);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnModel = tblvclmnModel.getColumn();
		tblclmnModel.setWidth(150);
		tblclmnModel.setText(CommonMessages.Model);
		tblvclmnModel.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				return deviceVo.getModel();
			}
		});
		tblclmnModel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("model");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnModel);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnType = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnType = tblvclmnType.getColumn();
		tblclmnType.setWidth(70);
		tblclmnType.setText(CommonMessages.Type);
		tblvclmnType.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				// The type is shown by its display text, the same strings the header Type combo
				// offers.
				return deviceVo.getType().getText();
			}
		});
		tblclmnType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("type");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnType);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnSerialNumber = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSerialNumber = tblvclmnSerialNumber.getColumn();
		tblclmnSerialNumber.setWidth(150);
		tblclmnSerialNumber.setText(CommonMessages.SerialNumber);
		tblvclmnSerialNumber.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				return deviceVo.getSerialNumber();
			}
		});
		tblclmnSerialNumber.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("serialNumber");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnSerialNumber);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnHardwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnHardwareVersion = tblvclmnHardwareVersion.getColumn();
		tblclmnHardwareVersion.setWidth(80);
		tblclmnHardwareVersion.setText(CommonMessages.HardwareVersion);
		tblvclmnHardwareVersion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				return deviceVo.getHardwareVersion();
			}
		});
		tblclmnHardwareVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("hardwareVersion");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnHardwareVersion);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnSoftwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSoftwareVersion = tblvclmnSoftwareVersion.getColumn();
		tblclmnSoftwareVersion.setWidth(150);
		tblclmnSoftwareVersion.setText(CommonMessages.SoftwareVersion);
		tblvclmnSoftwareVersion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				return deviceVo.getSoftwareVersion();
			}
		});
		tblclmnSoftwareVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("softwareVersion");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnSoftwareVersion);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnCustomerName = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCustomerName = tblvclmnCustomerName.getColumn();
		tblclmnCustomerName.setWidth(150);
		tblclmnCustomerName.setText(CommonMessages.Customer);
		tblvclmnCustomerName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				return deviceVo.getCustomerName();
			}
		});
		tblclmnCustomerName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("customerName");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnCustomerName);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnRegion = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnRegion = tblvclmnRegion.getColumn();
		tblclmnRegion.setWidth(150);
		tblclmnRegion.setText(CommonMessages.Region);
		tblvclmnRegion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				return deviceVo.getRegion();
			}
		});
		tblclmnRegion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("region");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnRegion);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnCreatedDate = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCreatedDate = tblvclmnCreatedDate.getColumn();
		tblclmnCreatedDate.setWidth(150);
		tblclmnCreatedDate.setText(CommonMessages.CreatedDate);
		tblvclmnCreatedDate.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;	
				// The creation date is formatted with the shared dateFormat field, e.g.
				// "yyyy-MM-dd HH:mm" with no seconds.
				return dateFormat.format(deviceVo.getCreatedDate());
			}
		});
		tblclmnCreatedDate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("createdDate");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnCreatedDate);
				tableViewer.refresh();
			}
		});
		
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// stateMask is compared with ==, so only Ctrl on its own counts and Ctrl+Shift
				// does not. SWT reports letter keys as lowercase character codes, so 97 is the 'a'
				// key.
				if ((e.stateMask == SWT.CONTROL) && (e.keyCode == 97)) {
					table.selectAll();				
				}
			}
		});
	}
	
	private void createFooter(Composite parent){
		Composite compositeFooter = new Composite(parent, SWT.NONE);
		// The three cells are the select-all checkbox, a spacer label and the selection-count
		// label.
		compositeFooter.setLayout(new GridLayout(3, false));
		GridData gd_compositeFooter = new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1);
		gd_compositeFooter.heightHint = 29;
		compositeFooter.setLayoutData(gd_compositeFooter);

		Button btnCheckButton=new Button(compositeFooter,SWT.CHECK);
		btnCheckButton.setText(CommonMessages.SelectAll);

		new Label(compositeFooter, SWT.NONE);
		
		labelSelectCount=new Label(compositeFooter, SWT.NONE);
		labelSelectCount.setVisible(true);
		GridData gd_labelSelectCount = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_labelSelectCount.widthHint = 55;
		labelSelectCount.setLayoutData(gd_labelSelectCount);
		labelSelectCount.setText(CommonMessages.DeviceManagerPart_label_text);
		
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking selects every row. SWT sends no selection event for a programmatic
				// selection, so changeEnable is called directly to enable the selection-dependent
				// actions.
				if (btnCheckButton.getSelection()){
					table.selectAll();
					table.setFocus();	
					changeEnable();
				}	
				else {
					// Unchecking selects a fresh Object that is not in the input, which leaves the
					// viewer with nothing selected. Because this goes through the viewer, its
					// selection listener runs changeEnable.
					tableViewer.setSelection(new StructuredSelection(new Object()));
				}
			}
		});
	}
	
	private void reloadTableData() {
		// The service query runs on a new thread so the UI stays responsive, and only the widget
		// work is sent back to the display thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					deviceVoList = deviceService.selectAll();
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							// The selection is cleared before the new input is set, so rows from
							// the old list are no longer selected and the selection-dependent
							// actions are reset.
							tableViewer.setSelection(new StructuredSelection(new Object()));
							tableViewer.setInput(deviceVoList);
							tableViewer.refresh();
						}
					});		
				} catch (Exception exp) {
					// On failure the error is logged and a dialog is queued on the UI thread. The
					// viewer keeps its previous input.
					LOGGER.error(Messages.DevicePart_50, exp);
					
					Display.getDefault().asyncExec(()->{
						MessageDialog.openError(shell, CommonMessages.Error, Messages.DevicePart_50);
					});
				}
			}
		}).start();
		
		// The broker is notified as soon as the thread starts, so subscribers hear of the refresh
		// before the new data has reached the table. IEventBroker.send delivers synchronously, and
		// the payload is a fixed string.
		eventBroker.send("com/prirarix/riip/main/app/deviceManager/refresh", "无");
	}
	
	/**
	 * Reloads every device from the service into deviceVoList on the calling thread and builds one
	 * ConnectionTest per device before starting the manager. A device whose test cannot be built
	 * is logged and skipped, so with ten devices and one failure nine tests run. Progress reaches
	 * the table through the bus handlers registered in the constructor. A failure while loading or
	 * starting is only logged, with no dialog.
	 */
	public void deviceConnectTest() {
		try {
			deviceVoList = deviceService.selectAll();
			ConnectionTestManager connectionTestManager = new ConnectionTestManager();
			
			for (DeviceVo deviceVo : deviceVoList) {
				try {
					ConnectionTest test = new ConnectionTest(deviceService, deviceVo);
					connectionTestManager.addConnectionTest(test);
				} catch (Exception exp) {
					LOGGER.error("", exp);
				}
			}
			connectionTestManager.start();	
		} catch (Exception exp){
			LOGGER.error("连通性测试错误", exp);
		}
	}
	
	private void createToolBar(Composite parent) {		
		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns hold the toolbar and the extra button created after it.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
		
		ToolItem tltmAdd = new ToolItem(toolBar, SWT.NONE);
		tltmAdd.setText(CommonMessages.Add);
		tltmAdd.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
		tltmAdd.addSelectionListener(new AddSelectionListener());
		
		ToolItem tltmUpdate = new ToolItem(toolBar, SWT.NONE);
		tltmUpdate.setText(CommonMessages.Edit);
		// Edit starts disabled and carries the "showWhenSelected" tag, so changeEnable switches it
		// with the selection. Untagged items (Add, Import, device search and Refresh) stay enabled
		// whatever is selected.
		tltmUpdate.setEnabled(false);
		tltmUpdate.setData("showWhenSelected", true);
		tltmUpdate.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/page_edit.png"));
		tltmUpdate.addSelectionListener(new UpdateSelectionListener());
		
		ToolItem tltmRemove = new ToolItem(toolBar, SWT.NONE);
		tltmRemove.setText(CommonMessages.Remove);
		tltmRemove.setEnabled(false);
		tltmRemove.setData("showWhenSelected", true);
		tltmRemove.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/delete.png"));
		tltmRemove.addSelectionListener(new RemoveSelectionListener());
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		ToolItem tltmImport = new ToolItem(toolBar, SWT.NONE);
		tltmImport.setText(Messages.DevicePart_Import);
		tltmImport.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/import_excel.png"));
		tltmImport.addSelectionListener(new ImportSelectionListener());
		
		ToolItem tltmExport = new ToolItem(toolBar, SWT.NONE);
		tltmExport.setText(Messages.DevicePart_Export);
		tltmExport.setEnabled(false);
		tltmExport.setData("showWhenSelected", true);
		tltmExport.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/export_excel.png"));
		tltmExport.addSelectionListener(new ExportSelectionListener());
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		ToolItem tltmTest = new ToolItem(toolBar, SWT.NONE);
		tltmTest.setText(Messages.DevicePart_TestConnectivity);
		tltmTest.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/connect.png"));
		tltmTest.setEnabled(false);
		tltmTest.setData("showWhenSelected", true);
		tltmTest.addSelectionListener(new TestSelectionListener());
		
		ToolItem tltmDeviceSearch = new ToolItem(toolBar, SWT.NONE);
		tltmDeviceSearch.setText("一键搜索设备");
		tltmDeviceSearch.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/search.png"));
		tltmDeviceSearch.setEnabled(true);
		tltmDeviceSearch.addSelectionListener(new DeviceSearchSelectionListener());
		
		ToolItem tltmAdd2TaskPackage = new ToolItem(toolBar, SWT.NONE);
		tltmAdd2TaskPackage.setText(Messages.DevicePart_Add2Task);
		tltmAdd2TaskPackage.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/basket_put.png"));
		tltmAdd2TaskPackage.setEnabled(false);
		tltmAdd2TaskPackage.setData("showWhenSelected", true);
		tltmAdd2TaskPackage.addSelectionListener(new Add2TaskPackageSelectionListener());
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		ToolItem tltmRefresh = new ToolItem(toolBar, SWT.NONE);
		tltmRefresh.setText(CommonMessages.Refresh);
		tltmRefresh.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		
		Button btnNewButton_1 = new Button(composite, SWT.NONE);
		btnNewButton_1.setText(CommonMessages.DeviceManagerPart_btnNewButton_1_text);
		tltmRefresh.addSelectionListener(new RefreshSelectionListener());
	}
	
	private void createPopupMenu(Table table) {
		// The popup repeats the toolbar actions with their own listener instances. It has no
		// device-search entry, and its tagged items follow the same changeEnable rule.
		menu = new Menu(table);
		
		MenuItem mntmAdd = new MenuItem(menu, SWT.NONE);
		mntmAdd.setText(CommonMessages.Add);
		mntmAdd.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
		mntmAdd.addSelectionListener(new AddSelectionListener());
		
		MenuItem mntmUpdate = new MenuItem(menu, SWT.NONE);
		mntmUpdate.setText(CommonMessages.Edit);
		mntmUpdate.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/page_edit.png"));
		mntmUpdate.setEnabled(false);
		mntmUpdate.setData("showWhenSelected", true);
		mntmUpdate.addSelectionListener(new UpdateSelectionListener());
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem mntmRemove = new MenuItem(menu, SWT.NONE);
		mntmRemove.setText(CommonMessages.Remove);
		mntmRemove.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/delete.png"));
		mntmRemove.setEnabled(false);
		mntmRemove.setData("showWhenSelected", true);
		mntmRemove.addSelectionListener(new RemoveSelectionListener());
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem mntmImport = new MenuItem(menu, SWT.NONE);
		mntmImport.setText(Messages.DevicePart_Import);
		mntmImport.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/import_excel.png"));
		mntmImport.addSelectionListener(new ImportSelectionListener());
		
		MenuItem mntmExport = new MenuItem(menu, SWT.NONE);
		mntmExport.setText(Messages.DevicePart_Export);
		mntmExport.setEnabled(false);
		mntmExport.setData("showWhenSelected", true);
		mntmExport.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/export_excel.png"));
		mntmExport.addSelectionListener(new ExportSelectionListener());
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem mntmTest = new MenuItem(menu, SWT.NONE);
		mntmTest.setText(Messages.DevicePart_TestConnectivity);
		mntmTest.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/connect.png"));
		mntmTest.setEnabled(false);
		mntmTest.setData("showWhenSelected", true);
		mntmTest.addSelectionListener(new TestSelectionListener());
		
		MenuItem mntmAdd2TaskPackage = new MenuItem(menu, SWT.NONE);
		mntmAdd2TaskPackage.setText(Messages.DevicePart_Add2Task);
		mntmAdd2TaskPackage.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/basket_put.png"));
		mntmAdd2TaskPackage.setEnabled(false);
		mntmAdd2TaskPackage.setData("showWhenSelected", true);
		mntmAdd2TaskPackage.addSelectionListener(new Add2TaskPackageSelectionListener());
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem mntmRefresh = new MenuItem(menu, SWT.NONE);
		mntmRefresh.setText(CommonMessages.Refresh);
		mntmRefresh.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		mntmRefresh.addSelectionListener(new RefreshSelectionListener());
		
		table.setMenu(menu);
	}
	
	@Inject
	@Optional
	public void onDeviceDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/device/refresh") String data) {
		reloadTableData();
		if (data.equals("ConnectTest")){
			deviceConnectTest();
		}
	}	

	@Inject
	@Optional
	public void onCustomerDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/customer/refresh") String data) {
		// The customer list is requeried so that new or renamed customers appear in the header
		// combo.
		cmbvCustomer.setInput(customerService.selectAll());
		cmbvCustomer.refresh();
	}	
	
	@Inject
	@Optional
	public void onRegionDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/region/refresh") String data) {
		cmbvRegion.setInput(dictionaryItemService.selectByType("region"));
		cmbvRegion.refresh();
	}
	
	void connectionTestEventHandle (){
		// Guava's EventBus dispatches by parameter type, so these two same-named methods are
		// separate subscribers, one for activation and one for completion. Each copies the test's
		// current state onto every row whose id equals the tested device's id, then refreshes. The
		// work is queued with asyncExec so the list and viewer are only touched on the display
		// thread, whatever thread posts the event.
		connectionTestEventHandler = new Object() {
			@Subscribe
			public void handleTaskPackageEndEvent(SingleTestActivatedEvent event) {
				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						deviceVoList.forEach(p -> { if (Objects.equals(p.getId(), event.getConnectionTest().getDeviceVo().getId()))
														p.setState(event.getConnectionTest().getDeviceState()); });
						tableViewer.refresh();
					}
				});
			}
			
			@Subscribe
			public void handleTaskPackageEndEvent(SingleTestFinishedEvent event) {
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						deviceVoList.forEach(p -> { if (Objects.equals(p.getId(), event.getConnectionTest().getDeviceVo().getId()))
							p.setState(event.getConnectionTest().getDeviceState()); });
						tableViewer.refresh();
					}
				});
			}
		};

		
		// A separate subscriber on the "messageEvent" bus shows an information dialog once all
		// tests have finished.
		Object MessageEventHandler = new Object() {

			@Subscribe
			public void handleTaskPackageEndEvent(AllTestsFinishedEvent event) {
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						MessageDialog.openInformation(shell, CommonMessages.Info, Messages.DevicePart_113);
					}
				});
			}
		};
		// The two handlers go on different named buses, so each receives only the events posted to
		// its own bus.
		EventBusUtil.register("tableViewerTreeEvent", connectionTestEventHandler);
		EventBusUtil.register("messageEvent", MessageEventHandler);

	}
	//取消注册事件
	@PreDestroy
	public void predestroy() {
		// Unregisters the exact object registered in the constructor, which the
		// connectionTestEventHandler field keeps.
		EventBusUtil.unregister("tableViewerTreeEvent", connectionTestEventHandler);
	}
	
	/**
	 * Each toolbar or menu item carrying the "showWhenSelected" tag is enabled exactly when the
	 * viewer selection is non-empty; untagged items are not touched. The viewer's selection
	 * listener and the select-all checkbox call this.
	 */
	public void changeEnable() {
		for (ToolItem toolItem : toolBar.getItems()){
			if (toolItem.getData("showWhenSelected") != null ){
				if (tableViewer.getSelection().isEmpty() )
					toolItem.setEnabled(false);
				else 
					toolItem.setEnabled(true);
			}
		}
		for (MenuItem menuItem : menu.getItems()){
			if (menuItem.getData("showWhenSelected") != null ){
				if (tableViewer.getSelection().isEmpty() )
					menuItem.setEnabled(false);
				else 
					menuItem.setEnabled(true);
			}
		}
	}
	
	class TableViewDoubleClickEventListener implements IDoubleClickListener {

		@Override
		public void doubleClick(DoubleClickEvent event) {
			// A double-click reuses the edit action, which edits the first selected row. The event
			// passed is null because that action never reads it.
			new UpdateSelectionListener().widgetSelected(null);
		}
		
	}
	
	class TableViewSelectionChangeListener implements ISelectionChangedListener{

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			changeEnable();
		}
		
	}
	
	class AddSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// A new empty DeviceVo and the purpose "insert" go into the shared context before
			// make, so the dialog receives them by injection. The table reloads only when the
			// dialog returns CLIENT_ID; any other result leaves it as it is.
			DeviceVo deviceVo = new DeviceVo();
			context.set(DeviceVo.class, deviceVo);
			context.set("purpose", "insert");
			DeviceEditDialog dialog = ContextInjectionFactory.make(DeviceEditDialog.class, context);
			if (dialog.open() == IDialogConstants.CLIENT_ID)
				reloadTableData();
		}		
	}
	
	class UpdateSelectionListener extends SelectionAdapter {
	
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Only the first selected row is edited, even when several are selected. The row
			// object itself goes into the context with the purpose "update".
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			DeviceVo deviceVo = (DeviceVo) selection.getFirstElement();
			context.set(DeviceVo.class, deviceVo);
			context.set("purpose", "update");
			DeviceEditDialog dialog = ContextInjectionFactory.make(DeviceEditDialog.class, context);
			if (dialog.open() == IDialogConstants.CLIENT_ID)
				reloadTableData();
		}		
	}
	
	class RemoveSelectionListener extends SelectionAdapter {
	
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			// This local list holds the selected rows and hides the field of the same name. Its
			// size goes into the confirmation text, e.g. 3 for three rows.
			List<DeviceVo> deviceVoList = selection.toList();
			if (MessageDialog.openQuestion(shell, CommonMessages.Info, Messages.DevicePart_119+deviceVoList.size()+Messages.DevicePart_120))
			{
				List<String> ids = deviceVoList.stream().map(DeviceVo::getId).collect(Collectors.toList());
				// All ids are deleted in one batch call. The boolean result picks the success or
				// error dialog, and only success reloads the table.
				boolean flag = deviceService.batchDeleteByPrimaryKey(ids);
				if (flag) {
					MessageDialog.openInformation(shell, CommonMessages.Info, Messages.DevicePart_122);
					reloadTableData();
				} else {
					MessageDialog.openError(shell, CommonMessages.Info, Messages.DevicePart_124);
				}
			}
		}		
	}
	
	class RefreshSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			reloadTableData();
		}
		
	}
	
	private class Add2TaskPackageSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			
			// The config dialog is expected to leave "runThreads" and "taskName" in the context. A
			// cancel, or a missing thread value, ends the action before anything is queued.
			InspectionConfigDialog dialog = ContextInjectionFactory.make(InspectionConfigDialog.class, context);
			if (dialog.open() == Window.CANCEL || context.get("runThreads") == null)
				return;

			// If NGFW devices have been selected, we ask the user if he wants to set up firewall access mode.
			boolean isFirewallSettingNeed = false;
			// One matching plugin id among the selected devices is enough to ask for the firewall
			// setting, so the scan stops at the first match.
			for (DeviceVo deviceVo : (List<DeviceVo>) selection.toList())
			{
				if ("prirarix_NEW_NGFW".equals(deviceVo.getPluginId()))
				{
					isFirewallSettingNeed = true;
					break;
				}
			}
			
			if (isFirewallSettingNeed)
			{
				PluginFirewallSettingDialog firewallDialog = ContextInjectionFactory.make(PluginFirewallSettingDialog.class, context);
				int iDialogCon = firewallDialog.open();
				// OK closes the firewall dialog and continues. CANCEL closes both dialogs and
				// abandons the action. Any other return code also continues.
				if (iDialogCon == Window.OK)
				{
					firewallDialog.close();
				}
				else if (iDialogCon == Window.CANCEL)
				{
					firewallDialog.close();
					dialog.close();
					return;
				}
			}
			// End of firewall access setting...
			
			TaskPackage taskPackage = new TaskPackage(TaskPackageType.DEVICE, IdGenerator.getId1(), (String)context.get("taskName"));
			// The dispatcher is started with the thread count parsed from the context string as a
			// double. This happens before the tasks are built, and a non-numeric value throws
			// here.
			TaskDispatcher.getInstance().startByConfig(Double.parseDouble((String)context.get("runThreads")));
			
			// The default user is fetched once. If it is null, every task is built without user
			// fields and an error is logged for each device.
			User user = userService.getDefaultUser();
			List<String> errorList = new ArrayList<String>();
			// The index counts only devices whose task was built. If A, B and C are selected and B
			// fails, A gets task id "1" and C gets "2".
			int index = 1;
			for (DeviceVo  deviceVo : (List<DeviceVo>) selection.toList()) {
				try {
					// A URI that cannot be parsed, or any other exception while building the task,
					// skips the device and adds its name and IP to errorList.
					URI uri = new URI(deviceVo.getUri());
				
					TaskOptions options = new TaskOptions();
					options.setDeviceId(deviceVo.getId());
					options.setDeviceIp(deviceVo.getIp());
					options.setDeviceName(deviceVo.getName());
					options.setDeviceModel(deviceVo.getModel());
					options.setDeviceType(deviceVo.getType().getText());
					options.setDeviceRegion(deviceVo.getRegion());
					options.setCustomerId(deviceVo.getCustomerId());
					options.setCustomerName(deviceVo.getCustomerName());
					if (user == null)
						LOGGER.error(Messages.DevicePart_125);
					else {
						options.setUserId(user.getId());
						options.setUserName(user.getName());
					}
					
					OnlineTask task = new OnlineTask(Integer.toString(index), deviceVo.getPluginId(), options, uri);
					task.setDebugOutput(new RiipDebugOutputStream());
					taskPackage.addTask(task);
					index ++;
				} catch (Exception e1) {
					errorList.add(Messages.DevicePart_126+deviceVo.getName()+" ip:"+deviceVo.getIp());
				}
			}
			
			if (errorList.size()>0){
				String errorStr = String.join("\n", errorList);
				// The joined list is abbreviated to at most 200 characters, ending in an ellipsis,
				// so a long list shows only its first entries.
				String abbr = StringUtils.abbreviate(errorStr, 200);
				MessageDialog.openError(shell, CommonMessages.Error, "请先对标红的设备进行连通性测试，具体设备如下：\n" + abbr);
			}
			
			// An empty package is never queued. The task part is found by id or created, then
			// activated so the queued work is shown.
			if (taskPackage.getTaskItems().size()>0){
				TaskDispatcher.getInstance().addTaskPackage(taskPackage);

				MPart part = partService.findPart("crrma.inspection.partdescriptor.TaskPart");
	           	if (part == null) {
	           		part = partService.createPart("crrma.inspection.partdescriptor.TaskPart");
	           	}
	           	
			   	partService.showPart(part, EPartService.PartState.ACTIVATE);
			}
		}		
	}
	
	class DeviceSearchSelectionListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The search dialog is built from the context, and the table reloads only when the
			// dialog returns CLIENT_ID.
			DeviceSearchDialog dialog = ContextInjectionFactory.make(DeviceSearchDialog.class, context);
			if (dialog.open() == IDialogConstants.CLIENT_ID)
				reloadTableData();
		}		
	}
	
	class TestSelectionListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Each click creates a new manager that tests only the selected devices. The state
			// changes come back through the bus handlers, and println writes each device to
			// standard output.
			ConnectionTestManager connectionTestManager = new ConnectionTestManager();
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			for (DeviceVo deviceVo : (List<DeviceVo>) selection.toList()){
				System.out.println(deviceVo);
				try {
					ConnectionTest test = new ConnectionTest(deviceService, deviceVo);
					connectionTestManager.addConnectionTest(test);
				} catch (Exception exp) {
					LOGGER.error("", exp);
				}
			}
			connectionTestManager.start();

		}	
		
	}
	
	class ExportSelectionListener extends SelectionAdapter {
	
		@Override
		public void widgetSelected(SelectionEvent e) {
			ConnectionTestManager connectionTestManager = new ConnectionTestManager();
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			
			// The template is read from workspace/template under the process working directory.
			// The output path joins the dialog's filter path and file name with "/".
			File templateFile = new File(System.getProperty("user.dir") + "/workspace/template/device-export-template.xls");
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			dialog.setFilterExtensions(new String[]{"*.xls"});
			dialog.setFileName("device");
			
			// A null result means the save dialog was cancelled, and nothing is written.
			if (dialog.open() != null) {
				File outputFile = new File(dialog.getFilterPath() + "/" + dialog.getFileName());
				
				try (FileInputStream inputStream = new FileInputStream(templateFile); 
					OutputStream outputStream = new FileOutputStream(outputFile)) {
					HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
					HSSFSheet sheet = workbook.getSheetAt(0);					
					
					// Load data to workbook.
					int rowCursor = 2;
					// Rows are written from index 2 on, leaving the template's first two rows
					// untouched. Three devices fill rows 2, 3 and 4, which a spreadsheet shows as
					// rows 3 to 5.
					for (DeviceVo deviceVo : (List<DeviceVo>) selection.toList()){
						HSSFRow row = sheet.createRow(rowCursor);
						// Each row has eighteen cells in a fixed order. These are name, IP,
						// protocol, port, username, password, super username and password,
						// encoding, plugin id, customer, region, type text, model, serial number,
						// hardware and software versions, and vendor id. Port is an int, so it
						// becomes a numeric cell.
						row.createCell((short) 0).setCellValue(deviceVo.getName());
						row.createCell((short) 1).setCellValue(deviceVo.getIp());
						row.createCell((short) 2).setCellValue(deviceVo.getProtocol());
						row.createCell((short) 3).setCellValue(deviceVo.getPort());
						row.createCell((short) 4).setCellValue(deviceVo.getUsername());
						row.createCell((short) 5).setCellValue(deviceVo.getPassword());
						row.createCell((short) 6).setCellValue(deviceVo.getSuperUsername());
						row.createCell((short) 7).setCellValue(deviceVo.getSuperPassword());
						row.createCell((short) 8).setCellValue(deviceVo.getEncoding());
						row.createCell((short) 9).setCellValue(deviceVo.getPluginId());
						row.createCell((short) 10).setCellValue(deviceVo.getCustomerName());
						row.createCell((short) 11).setCellValue(deviceVo.getRegion());
						row.createCell((short) 12).setCellValue(deviceVo.getType().getText());
						row.createCell((short) 13).setCellValue(deviceVo.getModel());
						row.createCell((short) 14).setCellValue(deviceVo.getSerialNumber());
						row.createCell((short) 15).setCellValue(deviceVo.getHardwareVersion());
						row.createCell((short) 16).setCellValue(deviceVo.getSoftwareVersion());
						row.createCell((short) 17).setCellValue(deviceVo.getVendorId());
						
						rowCursor++;
					}
					// The workbook is written and the stream closed before the success dialog
					// appears. Try-with-resources closes both streams on every path, including
					// failure.
					workbook.write(outputStream);
					outputStream.close();
					
					MessageDialog.openInformation(shell, CommonMessages.Info, Messages.DevicePart_139);
				} catch (Exception exp) {
					// Any failure, such as a missing template or a write error, is logged and
					// reported with the same message.
					LOGGER.error(Messages.DevicePart_140, exp);
					MessageDialog.openError(shell, CommonMessages.Info, Messages.DevicePart_140);
				} 
			}
		}		
	}
	
	private final class ImportSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The import dialog is built from the context, and the table reloads only when the
			// dialog returns CLIENT_ID.
			DeviceImportDialog dialog = ContextInjectionFactory.make(DeviceImportDialog.class, context);
			if (dialog.open() == IDialogConstants.CLIENT_ID)
				reloadTableData();
		}
	}
}
