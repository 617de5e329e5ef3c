/*
 * Shows devices in a filterable, sortable table, with a search header, toolbar, select-all footer
 * and context menu, and starts connection tests and first-collect contrast tasks for the selected
 * rows. reloadTableData queries every device on a background thread and hands the list to the
 * viewer on the UI thread. Connection-test events from the event bus change the state of those
 * same row objects in place and refresh the table. Items tagged "showWhenSelected" are enabled
 * only while rows are selected. First collect builds a Task and StateContrastVo per selected
 * device, gives the list to ContrastTaskDispatcher, activates the history contrast part and sends
 * the list on the event broker.
 */
package com.prirarix.riip.main.app.statecontrast.ui.parts;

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
import com.prirarix.riip.main.app.statecontrast.domain.event.FirstCollectFinishedEvent;
import com.prirarix.riip.main.app.statecontrast.domain.event.FirstCollectFinishedEventListener;
import com.prirarix.riip.main.app.statecontrast.domain.task.Task;
import com.prirarix.riip.main.app.statecontrast.dto.StateContrastVo;
import com.prirarix.riip.main.app.statecontrast.service.ContrastTaskDispatcher;
import com.prirarix.riip.main.app.statecontrast.service.StateContrastService;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoFilter;
import com.prirarix.riip.main.app.ui.windows.basic.DeviceEditDialog;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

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
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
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

public class CollectContrastPart {
	private static final Logger LOGGER = LoggerFactory.getLogger(CollectContrastPart.class);

	/**
	 * Status icons are loaded once as statics and shared by every row; the state column maps
	 * ONLINE, OFFLINE and TESTING to the first, second and fourth image and any other state to
	 * IMAGE_INKNOWN.
	 */
	private static final Image IMAGE_ONLINE = ResourceUtil
			.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/connect.png");
	private static final Image IMAGE_OFFLINE = ResourceUtil
			.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/disconnect.png");
	private static final Image IMAGE_INKNOWN = ResourceUtil
			.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/unknown.png");
	private static final Image IMAGE_TESTING = ResourceUtil
			.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/arrow_refresh.png");

	/**
	 * Used only by the created-date label provider, which the viewer calls on the UI thread; the
	 * pattern keeps minutes and drops seconds.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Inject
	private DeviceService deviceService;
	@Inject
	private StateContrastService statusContrastService;
	@Inject
	private CustomerService customerService;
	@Inject
	private UserService userService;
	@Inject
	private DictionaryItemService dictionaryItemService;
	@Inject
	private Shell shell;
	@Inject
	private EPartService partService;
	@Inject
	private IEclipseContext context;
	@Inject
	private IEventBroker eventBroker;

	private TableViewer tableViewer;
	private ToolBar toolBar;
	/**
	 * Replaced as a whole by reloadTableData and used as the viewer input; the connection-test
	 * handlers change states on these same objects, so a refresh shows the new state without
	 * reloading.
	 */
	private List<DeviceVo> deviceVoList;
	private Table table;

	/**
	 * Holds the last search parameters set by the search button; the viewer applies it again on
	 * every refresh, so a search narrows the loaded list without querying the service.
	 */
	private DeviceVoFilter filter = new DeviceVoFilter();
	/**
	 * Shared by every column's sort listener; each listener gives it a column key and then reads
	 * back its direction for the header arrow.
	 */
	private DeviceVoComparator comparator = new DeviceVoComparator();

	private Text txtName;
	private Text txtOthers;
	private Text txtIp;
	private Combo cmbCustomer;
	private ComboViewer cmbvCustomer;
	private Combo cmbType;
	private Combo cmbRegion;
	private ComboViewer cmbvRegion;
	private TableColumn tblclmnState;
	private TableViewerColumn tblvclmnName;
	private TableColumn tblclmnName;
	private TableColumn tblclmnIP;
	private TableColumn tblclmnPort;
	private TableColumn tblclmnProtocol;
	private TableColumn tblclmnModel;
	private TableColumn tblclmnType;
	private TableColumn tblclmnSerialNumber;
	private TableColumn tblclmnHardwareVersion;
	private TableColumn tblclmnSoftwareVersion;
	private TableColumn tblclmnCustomerName;
	private TableColumn tblclmnRegion;
	private TableColumn tblclmnCreatedDate;
	/**
	 * Kept in a field so predestroy can unregister the same handler instance that the constructor
	 * registered.
	 */
	private Object connectionTestEventHandler = null;

	private Menu menu;

	@Inject
	public CollectContrastPart() {
		// Registration happens at construction, before postConstruct builds the widgets; the
		// handlers touch deviceVoList and tableViewer only when an event arrives.
		connectionTestEventHandle();
	}

	/**
	 * Create contents of the part
	 * 
	 * @param parent
	 */
	@PostConstruct
	public void postConstruct(Composite parent) {
		// Single column: header, toolbar, table and footer stack top to bottom in the order the
		// create methods run.
		parent.setLayout(new GridLayout(1, false));
		createHeader(parent);
		createToolBar(parent);
		createTable(parent);
		// The table input is applied later through asyncExec on the UI thread, so the popup menu
		// built on the next lines exists by the time the resulting selection change calls
		// ViewMenuChange.
		reloadTableData();
		createFooter(parent);
		// The menu is bound to the table widget itself, so right-clicking any row opens it.
		createPopupMenu(table);
	}

	/**
	 * 查询参数区
	 * @param parent
	 */
	private void createHeader(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Seven cells per row: row one is customer, region and type as label/combo pairs plus one
		// filler label, and row two is name, IP and other as label/text pairs plus the search
		// button.
		composite.setLayout(new GridLayout(7, false));

		Label lblIp = new Label(composite, SWT.NONE);
		lblIp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIp.setText("所属客户");

		cmbvCustomer = new ComboViewer(composite, SWT.NONE);
		cmbCustomer = cmbvCustomer.getCombo();
		cmbCustomer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbvCustomer.setContentProvider(new ArrayContentProvider());
		cmbvCustomer.setLabelProvider(new CustomerLabelProvider());
		// Customers are loaded once here; onCustomerDataRefresh reloads them when the customer
		// topic fires.
		cmbvCustomer.setInput(customerService.selectAll());

		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setText("区域");

		cmbvRegion = new ComboViewer(composite, SWT.NONE);
		cmbRegion = cmbvRegion.getCombo();
		cmbRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbvRegion.setContentProvider(new ArrayContentProvider());
		cmbvRegion.setLabelProvider(new RegionLabelProvider());
		// Region entries are dictionary items of type "region"; onRegionDataRefresh reloads them
		// the same way.
		cmbvRegion.setInput(dictionaryItemService.selectByType("region"));

		Label lblNewLabel_4 = new Label(composite, SWT.NONE);
		lblNewLabel_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_4.setText("类型");

		// SWT.NONE leaves the combo editable, so the search reads whatever text is present,
		// whether picked or typed.
		cmbType = new Combo(composite, SWT.NONE);
		// Items are the display texts of the DeviceType values in enum order, the same getText
		// that the type column shows; the array is sized to the number of values.
		String[] texts = Arrays.asList(DeviceType.values()).stream().map(p -> p.getText()).collect(Collectors.toList())
				.toArray(new String[DeviceType.values().length]);
		cmbType.setItems(texts);
		cmbType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Filler that takes the seventh cell of the first row so the name label starts the second
		// row.
		new Label(composite, SWT.NONE);

		Label lblNewLabel_1 = new Label(composite, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText("设备名称");

		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblNewLabel_2 = new Label(composite, SWT.NONE);
		lblNewLabel_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_2.setText("设备IP");

		txtIp = new Text(composite, SWT.BORDER);
		txtIp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblNewLabel_3 = new Label(composite, SWT.NONE);
		lblNewLabel_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_3.setText("其他");

		txtOthers = new Text(composite, SWT.BORDER);
		txtOthers.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/zoom.png"));
		// Searching only updates the filter and refreshes the viewer; rows are not queried again.
		btnNewButton.addSelectionListener(new btnNewButtonSelectionListener());
		btnNewButton.setText("搜索");
	}

	/**
	 * 创建表格
	 */
	private void createTable(Composite parent) {
		// SWT.MULTI allows several rows to be selected, and delete, connection test and first
		// collect act on the whole selection.
		tableViewer = new TableViewer(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		tableViewer.addSelectionChangedListener(new TableViewSelectionChangeListener());
		tableViewer.addDoubleClickListener(new TableViewDoubleClickEventListener());
		// The filter and comparator stay attached to the viewer, so every later refresh filters
		// and sorts the current input again.
		tableViewer.addFilter(filter);
		tableViewer.setComparator(comparator);
		tableViewer.setContentProvider(new ArrayContentProvider());
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// stateMask must equal SWT.CTRL exactly, so the shortcut fires for plain Ctrl+A
				// and not when Shift or Alt is also held.
				if (e.stateMask == SWT.CTRL) {
					if (e.keyCode == 'a') {
						table.selectAll();
					}
				}
			}
		});

		TableViewerColumn tblvclmnState = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnState = tblvclmnState.getColumn();
		tblclmnState.setWidth(90);
		tblclmnState.setText("状态");
		tblvclmnState.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				// The state column's text and icon come from the state that the connection-test
				// handlers write into each row.
				return deviceVo.getState().getText();
			}

			@Override
			public Image getImage(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;

				if (deviceVo.getState() == DeviceState.ONLINE) {
					return IMAGE_ONLINE;
				} else if (deviceVo.getState() == DeviceState.OFFLINE) {
					return IMAGE_OFFLINE;
				} else if (deviceVo.getState() == DeviceState.TESTING) {
					return IMAGE_TESTING;
				} else {
					return IMAGE_INKNOWN;
				}
			}

		});
		// Clicking the header sets the comparator's column key, mirrors its direction on the
		// table's sort arrow, marks this column as sorted and refreshes so the viewer sorts again.
		tblclmnState.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("state");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnState);
				tableViewer.refresh();
			}
		});

		// Columns that keep a field for the column are used later by their named selection
		// adapters to set the table's sort column.
		tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnName = tblvclmnName.getColumn();
		tblclmnName.setWidth(170);
		tblclmnName.setText("设备名");
		tblvclmnName.setLabelProvider(new TblvclmnNameColumnLabelProvider());
		tblclmnName.addSelectionListener(new TblclmnNameSelectionAdapter());

		TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setText("IP");
		tblclmnIP.setWidth(140);
		tblvclmnIP.setLabelProvider(new TblvclmnIPColumnLabelProvider());
		tblclmnIP.addSelectionListener(new TblclmnIPSelectionAdapter());

		TableViewerColumn tblvclmnPort = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnPort = tblvclmnPort.getColumn();
		tblclmnPort.setWidth(80);
		tblclmnPort.setText("端口");
		tblvclmnPort.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				// The port is turned into text here; sorting by it uses the "port" key in the
				// comparator, not this text.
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
		tblclmnProtocol = tblvclmnProtocol.getColumn();
		tblclmnProtocol.setWidth(70);
		tblclmnProtocol.setText("协议");
		tblvclmnProtocol.setLabelProvider(new TblvclmnProtocolColumnLabelProvider());
		tblclmnProtocol.addSelectionListener(new TblclmnProtocolSelectionAdapter());

		TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnModel = tblvclmnModel.getColumn();
		tblclmnModel.setWidth(150);
		tblclmnModel.setText("型号");
		tblvclmnModel.setLabelProvider(new TblvclmnModelColumnLabelProvider());
		tblclmnModel.addSelectionListener(new TblclmnModelSelectionAdapter());

		TableViewerColumn tblvclmnType = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnType = tblvclmnType.getColumn();
		tblclmnType.setWidth(70);
		tblclmnType.setText("类型");
		tblvclmnType.setLabelProvider(new TblvclmnTypeColumnLabelProvider());
		tblclmnType.addSelectionListener(new TblclmnTypeSelectionAdapter());

		TableViewerColumn tblvclmnSerialNumber = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnSerialNumber = tblvclmnSerialNumber.getColumn();
		tblclmnSerialNumber.setWidth(150);
		tblclmnSerialNumber.setText("序列号");
		tblvclmnSerialNumber.setLabelProvider(new TblvclmnSerialNumberColumnLabelProvider());
		tblclmnSerialNumber.addSelectionListener(new TblclmnSerialNumberSelectionAdapter());

		TableViewerColumn tblvclmnHardwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnHardwareVersion = tblvclmnHardwareVersion.getColumn();
		tblclmnHardwareVersion.setWidth(80);
		tblclmnHardwareVersion.setText("硬件版本");
		tblvclmnHardwareVersion.setLabelProvider(new TblvclmnHardwareVersionColumnLabelProvider());
		tblclmnHardwareVersion.addSelectionListener(new TblclmnHardwareVersionSelectionAdapter());

		TableViewerColumn tblvclmnSoftwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnSoftwareVersion = tblvclmnSoftwareVersion.getColumn();
		tblclmnSoftwareVersion.setWidth(150);
		tblclmnSoftwareVersion.setText("软件版本");
		tblvclmnSoftwareVersion.setLabelProvider(new TblvclmnSoftwareVersionColumnLabelProvider());
		tblclmnSoftwareVersion.addSelectionListener(new TblclmnSoftwareVersionSelectionAdapter());

		TableViewerColumn tblvclmnCustomerName = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnCustomerName = tblvclmnCustomerName.getColumn();
		tblclmnCustomerName.setWidth(150);
		tblclmnCustomerName.setText("客户");
		tblvclmnCustomerName.setLabelProvider(new TblvclmnCustomerNameColumnLabelProvider());
		tblclmnCustomerName.addSelectionListener(new TblclmnCustomerNameSelectionAdapter());

		TableViewerColumn tblvclmnRegion = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnRegion = tblvclmnRegion.getColumn();
		tblclmnRegion.setWidth(150);
		tblclmnRegion.setText("区域");
		tblvclmnRegion.setLabelProvider(new TblvclmnRegionColumnLabelProvider());
		tblclmnRegion.addSelectionListener(new TblclmnRegionSelectionAdapter());

		TableViewerColumn tblvclmnCreatedDate = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnCreatedDate = tblvclmnCreatedDate.getColumn();
		tblclmnCreatedDate.setWidth(150);
		tblclmnCreatedDate.setText("创建时间");
		tblvclmnCreatedDate.setLabelProvider(new TblvclmnCreatedDateColumnLabelProvider());
		tblclmnCreatedDate.addSelectionListener(new TblclmnCreatedDateSelectionAdapter());

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.stateMask == SWT.CTRL) {
					if (e.keyCode == 'a') {
						table.selectAll();
					}
				}
			}
		});
	}

	private void createFooter(Composite parent) {
		// A CHECK button: checked selects every row, unchecked clears the selection.
		Button btnCheckButton = new Button(parent, SWT.CHECK);
		btnCheckButton.setText("全选");
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnCheckButton.getSelection()) {
					// Focus goes to the table so the selection shows highlighted.
					table.selectAll();
					table.setFocus();
				} else {
					// The viewer cannot find the new Object among its rows, so the selection ends
					// up empty and the selection listener runs, disabling the selection-dependent
					// items.
					tableViewer.setSelection(new StructuredSelection(new Object()));
				}
			}
		});
	}

	private void createToolBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Four columns: the toolbar and three empty labels added below.
		composite.setLayout(new GridLayout(4, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);

		ToolItem tltmCollectFirst = new ToolItem(toolBar, SWT.NONE);
		tltmCollectFirst.setText("首次采集");
		tltmCollectFirst
				.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/compare10.png"));
		// Starts disabled; ViewMenuChange enables it once a row is selected because of the
		// "showWhenSelected" tag, which is checked only for being non-null.
		tltmCollectFirst.setEnabled(false);
		tltmCollectFirst.setData("showWhenSelected", true);
		// Starts the first-collect flow for the selected devices.
		tltmCollectFirst.addSelectionListener(new Add2SecondCollectSelectionListener());

		new ToolItem(toolBar, SWT.SEPARATOR);

		ToolItem tltmTest = new ToolItem(toolBar, SWT.NONE);
		tltmTest.setText("测试连通性");
		tltmTest.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/connect.png"));
		tltmTest.setEnabled(false);
		tltmTest.setData("showWhenSelected", true);
		tltmTest.addSelectionListener(new TestSelectionListener());

		new ToolItem(toolBar, SWT.SEPARATOR);

		// The refresh item has no "showWhenSelected" tag, so ViewMenuChange never disables it.
		ToolItem tltmRefresh = new ToolItem(toolBar, SWT.NONE);
		tltmRefresh.setText("刷新");
		tltmRefresh
				.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		tltmRefresh.addSelectionListener(new RefreshSelectionListener());
	}

	private void createPopupMenu(Table table) {
		menu = new Menu(table);

		// "Add" has no selection tag and stays enabled, since a new device needs no selected row.
		MenuItem mntmAdd = new MenuItem(menu, SWT.NONE);
		mntmAdd.setText("新增");
		mntmAdd.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
		mntmAdd.addSelectionListener(new AddSelectionListener());

		MenuItem mntmUpdate = new MenuItem(menu, SWT.NONE);
		mntmUpdate.setText("修改");
		mntmUpdate.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/page_edit.png"));
		// Edit, delete and connection test are tagged and start disabled like the toolbar items;
		// separators carry no tag and are skipped.
		mntmUpdate.setEnabled(false);
		mntmUpdate.setData("showWhenSelected", true);
		mntmUpdate.addSelectionListener(new UpdateSelectionListener());

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem mntmRemove = new MenuItem(menu, SWT.NONE);
		mntmRemove.setText("删除");
		mntmRemove.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/delete.png"));
		mntmRemove.setEnabled(false);
		mntmRemove.setData("showWhenSelected", true);
		mntmRemove.addSelectionListener(new RemoveSelectionListener());

		new MenuItem(menu, SWT.SEPARATOR);
		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem mntmTest = new MenuItem(menu, SWT.NONE);
		mntmTest.setText("测试连通性");
		mntmTest.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/connect.png"));
		mntmTest.setEnabled(false);
		mntmTest.setData("showWhenSelected", true);
		mntmTest.addSelectionListener(new TestSelectionListener());

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem mntmRefresh = new MenuItem(menu, SWT.NONE);
		mntmRefresh.setText("刷新");
		mntmRefresh
				.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		mntmRefresh.addSelectionListener(new RefreshSelectionListener());

		table.setMenu(menu);
	}

	/**
	 * 新增
	 */
	class AddSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			DeviceVo deviceVo = new DeviceVo();
			// The new DeviceVo and the "insert" purpose are set in the part's context before
			// ContextInjectionFactory.make, so the dialog receives them by injection; each call
			// overwrites the values from the previous add or edit.
			context.set(com.prirarix.riip.main.app.dto.DeviceVo.class, deviceVo);
			context.set("purpose", "insert");

			DeviceEditDialog dialog = ContextInjectionFactory.make(DeviceEditDialog.class, context);
			// The table reloads only when the dialog closes with IDialogConstants.CLIENT_ID; any
			// other return leaves it unchanged.
			if (dialog.open() == IDialogConstants.CLIENT_ID) {
				reloadTableData();
			}
		}
	}

	/**
	 * 修改
	 */
	class UpdateSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			// Only the first selected row is edited, even when several rows are selected.
			DeviceVo deviceVo = (DeviceVo) selection.getFirstElement();
			// Same context keys as the add handler, here with the existing row object and the
			// "update" purpose.
			context.set(com.prirarix.riip.main.app.dto.DeviceVo.class, deviceVo);
			context.set("purpose", "update");

			DeviceEditDialog dialog = ContextInjectionFactory.make(DeviceEditDialog.class, context);
			if (dialog.open() == IDialogConstants.CLIENT_ID) {
				reloadTableData();
			}
		}
	}

	/**
	 * 删除
	 */
	class RemoveSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			// The selection list is cast to DeviceVo elements, since the viewer input holds only
			// DeviceVo rows.
			List<DeviceVo> deviceVoList = selection.toList();
			// The confirmation shows the number of selected rows, for example 3 for three rows;
			// declining returns before anything is deleted.
			if (!MessageDialog.openQuestion(shell, CommonMessages.Info,
					"确定删除所选的" + deviceVoList.size() + "条记录？"))
				return;
			List<String> ids = deviceVoList.stream().map(DeviceVo::getId).collect(Collectors.toList());
			// All ids go to the service in a single batch call; the table reloads only when it
			// reports success, and otherwise an error dialog is shown and the rows stay as they
			// were.
			boolean flag = deviceService.batchDeleteByPrimaryKey(ids);
			if (flag) {
				MessageDialog.openInformation(shell, CommonMessages.Info, "删除成功!");
				reloadTableData();
			} else {
				MessageDialog.openError(shell, CommonMessages.Info, "删除失败!");
			}
		}
	}

	/**
	 * 刷新列表
	 */
	class RefreshSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Reloads every device from the service; the search filter set earlier stays on the
			// viewer and applies to the new list.
			reloadTableData();
		}
	}

	/**
	 * 测试连通性
	 */
	class TestSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// A new manager is made per click and filled with one ConnectionTest per selected row
			// before start is called.
			ConnectionTestManager connectionTestManager = new ConnectionTestManager();
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			for (Object obj : selection.toList()) {
				DeviceVo deviceVo = (DeviceVo) obj;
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

	public void deviceConnectTest() {

	}

	/**
	 * 处理连通性测试事件并更新设备状态
	 */
	void connectionTestEventHandle() {
		// Guava's EventBus calls a @Subscribe method according to its parameter type, so the two
		// same-named methods receive activated and finished test events separately.
		connectionTestEventHandler = new Object() {
			@Subscribe
			public void handleTaskPackageEndEvent(SingleTestActivatedEvent event) {
				// Bus events may arrive off the UI thread, so the row change and refresh are
				// queued on the SWT display thread.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						deviceVoList.forEach(p -> {
							// Rows are matched to the tested device by id with Objects.equals,
							// which also handles null ids; every matching row gets the test's
							// current state.
							if (Objects.equals(p.getId(), event.getConnectionTest().getDeviceVo().getId())) {
								p.setState(event.getConnectionTest().getDeviceState());
							}
						});
						tableViewer.refresh();
					}
				});
			}

			@Subscribe
			public void handleTaskPackageEndEvent(SingleTestFinishedEvent event) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						deviceVoList.forEach(p -> {
							if (Objects.equals(p.getId(), event.getConnectionTest().getDeviceVo().getId())) {
								p.setState(event.getConnectionTest().getDeviceState());
							}
						});
						tableViewer.refresh();
					}
				});
			}
		};

		// A separate handler shows one information dialog after all tests have finished, again
		// marshalled to the UI thread.
		Object MessageEventHandler = new Object() {
			@Subscribe
			public void handleTaskPackageEndEvent(AllTestsFinishedEvent event) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(shell, CommonMessages.Info, "连通性测试完成!");
					}
				});
			}
		};
		// The two handlers are registered under different names, "tableViewerEventPart" and
		// "messageEvent".
		EventBusUtil.register("tableViewerEventPart", connectionTestEventHandler);
		EventBusUtil.register("messageEvent", MessageEventHandler);
	}

	@PreDestroy
	public void predestroy() {
		// Unregisters the table handler under the same name and with the same instance used at
		// registration.
		EventBusUtil.unregister("tableViewerEventPart", connectionTestEventHandler);
	}

	private void reloadTableData() {
		// The service query runs on a new thread so the UI thread does not wait on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The field is assigned before the UI update is queued, so the runnable and
					// the event handlers use the new list.
					deviceVoList = deviceService.selectAll();
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							// Clearing the selection first, with an object that is not among the
							// rows, drops any selection held on the old row objects and disables
							// the selection-dependent items.
							tableViewer.setSelection(new StructuredSelection(new Object()));
							tableViewer.setInput(deviceVoList);
							tableViewer.refresh();
						}
					});
				} catch (Exception exp) {
					// When the query fails, the error is logged and the table keeps its previous
					// rows.
					LOGGER.error("", exp);
				}
			}
		}).start();
	}

	/**
	 * 客户管理有更新时，刷新所属客户下拉列表
	 * 
	 * @param data
	 */
	@Inject
	@Optional
	public void onCustomerDataRefresh(
			@UIEventTopic("com/prirarix/riip/main/app/customer/refresh") String data) {
		// @UIEventTopic delivers the event on the UI thread; the payload is ignored and the
		// customer list is queried again. @Optional lets injection go ahead when no event has been
		// posted yet.
		cmbvCustomer.setInput(customerService.selectAll());
		cmbvCustomer.refresh();
	}

	/**
	 * 区域管理有增减更新时，刷新区域下拉列表
	 * 
	 * @param data
	 */
	@Inject
	@Optional
	public void onRegionDataRefresh(
			@UIEventTopic("com/prirarix/riip/main/app/region/refresh") String data) {
		// Same pattern as the customer refresh, reloading the "region" dictionary items.
		cmbvRegion.setInput(dictionaryItemService.selectByType("region"));
		cmbvRegion.refresh();
	}

	/**
	 * 客户名label
	 */
	class CustomerLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			Customer customer = (Customer) element;
			// Combo items are Customer objects; only the name is shown, while the search reads the
			// combo text.
			return customer.getName();
		}
	}

	/**
	 * 区域名label
	 */
	class RegionLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			DictionaryItem dictionaryItem = (DictionaryItem) element;
			// Region items are DictionaryItem objects, shown by their value.
			return dictionaryItem.getValue();
		}
	}

	class btnNewButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			DeviceSearchParam searchParam = new DeviceSearchParam();

			// All six inputs are copied as their current text, so empty fields reach the filter as
			// empty strings.
			searchParam.setCustomerName(cmbCustomer.getText());
			searchParam.setRegion(cmbRegion.getText());
			searchParam.setTypeName(cmbType.getText());
			searchParam.setName(txtName.getText());
			searchParam.setIp(txtIp.getText());
			searchParam.setOthers(txtOthers.getText());

			// The filter keeps these parameters and the refresh filters the loaded rows again.
			filter.setSearchParam(searchParam);
			tableViewer.refresh();
		}
	}

	class TblvclmnStateColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getState().getText();
		}

		@Override
		public Image getImage(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;

			if (deviceVo.getState() == DeviceState.ONLINE) {
				return IMAGE_ONLINE;
			} else if (deviceVo.getState() == DeviceState.OFFLINE) {
				return IMAGE_OFFLINE;
			} else if (deviceVo.getState() == DeviceState.TESTING) {
				return IMAGE_TESTING;
			} else {
				return IMAGE_INKNOWN;
			}
		}
	}

	class TblclmnStateSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("state");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnState);
			tableViewer.refresh();
		}
	}

	class TblvclmnNameColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getName();
		}
	}

	class TblclmnNameSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Each adapter below sets the comparator key for its column, then updates the header
			// arrow and sort column and refreshes, the same steps as the state column.
			comparator.setColumnName("name");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnName);
			tableViewer.refresh();
		}
	}

	class TblvclmnIPColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getIp();
		}
	}

	class TblclmnIPSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("ip");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnIP);
			tableViewer.refresh();
		}
	}

	class TblvclmnPortColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return Integer.toString(deviceVo.getPort());
		}
	}

	class TblclmnPortSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("port");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnPort);
			tableViewer.refresh();
		}
	}

	class TblvclmnProtocolColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getProtocol();
		}
	}

	class TblclmnProtocolSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("protocol");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnProtocol);
			tableViewer.refresh();
		}
	}

	class TblvclmnModelColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getModel();
		}
	}

	class TblclmnModelSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("model");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnModel);
			tableViewer.refresh();
		}
	}

	class TblvclmnTypeColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			// Shows the DeviceType display text, the same text listed in the type combo.
			return deviceVo.getType().getText();
		}
	}

	class TblclmnTypeSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("type");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnType);
			tableViewer.refresh();
		}
	}

	class TblvclmnSerialNumberColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getSerialNumber();
		}
	}

	class TblclmnSerialNumberSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("serialNumber");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnSerialNumber);
			tableViewer.refresh();
		}
	}

	class TblvclmnHardwareVersionColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getHardwareVersion();
		}
	}

	class TblclmnHardwareVersionSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("hardwareVersion");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnHardwareVersion);
			tableViewer.refresh();
		}
	}

	class TblvclmnSoftwareVersionColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getSoftwareVersion();
		}
	}

	class TblclmnSoftwareVersionSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("softwareVersion");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnSoftwareVersion);
			tableViewer.refresh();
		}
	}

	class TblvclmnCustomerNameColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getCustomerName();
		}
	}

	class TblclmnCustomerNameSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("customerName");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnCustomerName);
			tableViewer.refresh();
		}
	}

	class TblvclmnRegionColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getRegion();
		}
	}

	class TblclmnRegionSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("region");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnRegion);
			tableViewer.refresh();
		}
	}

	class TblvclmnCreatedDateColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			// Formats the creation time to minute precision with the shared dateFormat.
			return dateFormat.format(deviceVo.getCreatedDate());
		}
	}

	class TblclmnCreatedDateSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			comparator.setColumnName("createdDate");
			table.setSortDirection(comparator.getDirection());
			table.setSortColumn(tblclmnCreatedDate);
			tableViewer.refresh();
		}
	}

	/**
	 * 表格列表中双击事件
	 */
	class TableViewDoubleClickEventListener implements IDoubleClickListener {
		@Override
		public void doubleClick(DoubleClickEvent event) {
			// Double-clicking reuses the edit handler; null is passed because that handler never
			// reads the event.
			new UpdateSelectionListener().widgetSelected(null);
		}
	}

	/**
	 * 表格选中行变化事件
	 */
	class TableViewSelectionChangeListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			ViewMenuChange();
		}
	}

	/**
	 * 更新菜单栏
	 */
	public void ViewMenuChange() {
		// Every tagged toolbar item is enabled exactly when the viewer selection is non-empty; for
		// example, selecting two rows enables first collect and connection test, while refresh
		// stays as it is.
		for (ToolItem toolItem : toolBar.getItems()) {
			if (toolItem.getData("showWhenSelected") != null) {
				if (this.tableViewer.getSelection().isEmpty()) {
					toolItem.setEnabled(false);
				} else {
					toolItem.setEnabled(true);
				}
			}
		}

		// The same rule is applied to the context menu, enabling or disabling edit, delete and
		// connection test together.
		for (MenuItem menuItem : menu.getItems()) {
			if (menuItem.getData("showWhenSelected") != null) {
				if (this.tableViewer.getSelection().isEmpty()) {
					menuItem.setEnabled(false);
				} else {
					menuItem.setEnabled(true);
				}
			}
		}

	}

	/**
	 * 开始首次采集，状态历史数据库更新，新增状态比较Part展示
	 *
	 */
	private class Add2SecondCollectSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			List<StateContrastVo> voList = new ArrayList<>();
			voList.clear();
			// The default user is fetched once and copied into every task's options.
			User user = userService.getDefaultUser();
			List<String> errorList = new ArrayList<String>();
			// Task ids count only devices whose entries were built: with three rows selected and a
			// bad URI on the second, the tasks get ids "1" and "2".
			int index = 1;
			for (Object obj : selection.toList()) {
				DeviceVo deviceVo = (DeviceVo) obj;
				try {
					// A URI that cannot be parsed throws here and sends the device to the error
					// list without creating a task.
					URI uri1 = new URI(deviceVo.getUri());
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
					// When no user is found, the error is logged and the task is still created
					// without user fields.
					if (user == null) {
						LOGGER.error("获取用户信息失败!");
					} else {
						options.setUserId(user.getId());
						options.setUserName(user.getName());
					}
					Task task = new Task(Integer.toString(index), deviceVo.getPluginId(), options, uri1);

					StateContrastVo statusContrastVo = new StateContrastVo();
					statusContrastVo.setTaskItem(task);
					statusContrastVo.setDeviceId(deviceVo.getId());
					statusContrastVo.setIp(deviceVo.getIp());
					statusContrastVo.setName(deviceVo.getName());
					statusContrastVo.setPluginId(deviceVo.getPluginId());
					statusContrastVo.setUri(uri1);
					statusContrastVo.setTaskFrom("采集对比");
					voList.add(statusContrastVo);
					task.setDebugOutput(new RiipDebugOutputStream());
					index++;
					// The listener writes into the same StateContrastVo held in voList once the
					// first collect finishes, then stores it; a failed insert is logged and not
					// retried.
					task.addFirstCollectFinishedEventListener(new FirstCollectFinishedEventListener() {
						@Override
						public void handle(FirstCollectFinishedEvent event) {
							statusContrastVo.setGatherTimeFirst(event.getBeginTime());
							statusContrastVo.setProgressFirst(event.getProgress());
							statusContrastVo.setStatusFirst(event.getState().getText());
							statusContrastVo.setElapsedTimeFirst(event.getElapsedTimeFirst());
							statusContrastVo.setLogNameFirst(event.getLogNameFirst());
							statusContrastVo.setLogUrl(event.getLogUrl());
							try {
								statusContrastService.insert(statusContrastVo);
							} catch (Exception exp) {
								LOGGER.error("", exp);
							}
						}
					});

				} catch (Exception e1) {
					// Each failed device is recorded by name and IP for the single error dialog
					// shown after the loop.
					errorList.add("设备名:" + deviceVo.getName() + " ip:" + deviceVo.getIp());
				}

			}
			if (errorList.size() > 0) {
				String errorStr = String.join("\n", errorList);
				// commons-lang abbreviate limits the joined list to 200 characters, ellipsis
				// included, so a long list of failures still fits in the dialog.
				String abbr = StringUtils.abbreviate(errorStr, 200);
				MessageDialog.openError(shell, CommonMessages.Error, "找不到以下对应的插件ID:" + abbr);
			}
			// Tasks are dispatched and the history part is shown only when at least one device
			// produced an entry.
			if (voList.size() > 0) {
				ContrastTaskDispatcher.getInstance().addTaskPackage(voList);
				// 显示历史对比Part
				MPart part = partService
						.findPart("crrma.statecontrast.partdescriptor.QueryHistoryContrastPart");
				// An existing history contrast part is reused; one is created only when none is
				// found, and ACTIVATE brings it forward.
				if (part == null) {
					part = partService
							.createPart("crrma.statecontrast.partdescriptor.QueryHistoryContrastPart");
				}
				partService.showPart(part, EPartService.PartState.ACTIVATE);
			}
			// IEventBroker.send delivers synchronously, and it runs even when voList is empty, so
			// subscribers also receive an empty list.
			eventBroker.send("com/prirarix/riip/main/app/newContrastTaskFinished", voList);
		}
	}
}
