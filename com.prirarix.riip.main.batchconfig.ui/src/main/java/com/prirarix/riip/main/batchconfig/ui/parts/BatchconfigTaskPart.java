/*
 * Builds an Eclipse e4 part that lists devices in a checkable, filterable and sortable table, with
 * a header of search fields, a one-item toolbar and a select-all footer. postConstruct builds the
 * widgets top to bottom and then calls reloadTableData, which fetches devices from DeviceService
 * on a background thread and hands the list to the viewer on the UI thread. The search button
 * writes the header fields into the shared DeviceVoFilter, and each sortable column header sets
 * the shared DeviceVoComparator; both take effect on tableViewer.refresh(). The toolbar item
 * passes the checked devices to BatchMethodDialog through the injected context, and two
 * event-topic handlers reload the customer and region combos.
 */
package com.prirarix.riip.main.batchconfig.ui.parts;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.domain.DictionaryItem;
import com.prirarix.riip.main.app.dto.DeviceSearchParam;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.DictionaryItemService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoFilter;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.plugin.domain.enums.DeviceType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchconfigTaskPart {
	private static final Logger LOGGER = LoggerFactory.getLogger(BatchconfigTaskPart.class);
	/**
	 * Loaded once per class and shared by every instance of the part; the state column's label
	 * provider picks one of these four for each row.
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
	 * SimpleDateFormat is not thread-safe; in this class it is used only by the created-date label
	 * provider, which runs on the UI thread. The pattern has minute precision and shows no
	 * seconds.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@Inject
	private DeviceService deviceService;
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
	/**
	 * Besides supplying injected values, this context is where the batch listener stores the
	 * checked devices before it creates BatchMethodDialog from it.
	 */
	@Inject
	private IEclipseContext context;
	@Inject
	private EModelService modelService;
	@Inject
	private MWindow window;
	@Inject
	private IEventBroker eventBroker;
	private CheckboxTableViewer tableViewer;
	/**
	 * Written by the background thread in reloadTableData and by deviceConnectTest, and read on
	 * the UI thread inside the asyncExec callback that sets it as viewer input.
	 */
	private List<DeviceVo> deviceVoList;

	private Table table;
	/**
	 * Holds the current search parameters; the viewer asks it about every element on each refresh,
	 * so replacing its parameters only takes effect after tableViewer.refresh().
	 */
	private DeviceVoFilter filter = new DeviceVoFilter();
	/**
	 * A single comparator shared by all sortable columns; each header click changes its column and
	 * then reads its direction for the header's sort arrow.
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
	private TableColumn tblclmnModel;
	private TableColumn tblclmnType;
	private TableColumn tblclmnCustomerName;
	private TableColumn tblclmnRegion;
	private TableColumn tblclmnCreatedDate;

	private Object connectionTestEventHandler = null;
	private ToolBar toolBar;
	private Menu menu;

	@Inject
	public BatchconfigTaskPart() {

	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		// One grid column, so the sections stack vertically in creation order. createTable must
		// run before reloadTableData, because the callback that reloadTableData posts to the UI
		// thread dereferences tableViewer.
		parent.setLayout(new GridLayout(1, false));
		createHeader(parent);
		createToolBar(parent);
		createTable(parent);
		reloadTableData();
		createFooter(parent);
	}

	private void createHeader(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Seven columns make two rows: customer, region and type label/combo pairs plus one filler
		// label, then name, IP and others label/text pairs plus the search button.
		composite.setLayout(new GridLayout(7, false));

		Label lblIp = new Label(composite, SWT.NONE);
		lblIp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIp.setText(CommonMessages.Customer);

		cmbvCustomer = new ComboViewer(composite, SWT.NONE);
		cmbCustomer = cmbvCustomer.getCombo();
		cmbCustomer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbvCustomer.setContentProvider(new ArrayContentProvider());
		cmbvCustomer.setLabelProvider(new CustomerLabelProvider());
		// The combo is filled once here from all customers and refilled only by
		// onCustomerDataRefresh.
		cmbvCustomer.setInput(customerService.selectAll());

		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setText(CommonMessages.Region);

		cmbvRegion = new ComboViewer(composite, SWT.NONE);
		cmbRegion = cmbvRegion.getCombo();
		cmbRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbvRegion.setContentProvider(new ArrayContentProvider());
		cmbvRegion.setLabelProvider(new RegionLabelProvider());
		// Region choices are the dictionary items of type "region"; onRegionDataRefresh runs the
		// same query again.
		cmbvRegion.setInput(dictionaryItemService.selectByType("region"));

		Label lblNewLabel_4 = new Label(composite, SWT.NONE);
		lblNewLabel_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_4.setText(CommonMessages.Type);

		cmbType = new Combo(composite, SWT.NONE);
		// Maps each DeviceType, in enum declaration order, to its display text. The combo is
		// created without SWT.READ_ONLY, so the user may also type text that is not in this list.
		String[] texts = Arrays.asList(DeviceType.values()).stream().map(p -> p.getText())
				.collect(Collectors.toList()).toArray(new String[DeviceType.values().length]);
		cmbType.setItems(texts);
		cmbType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// empty cell to fill the first grid row
		new Label(composite, SWT.NONE);

		Label lblNewLabel_1 = new Label(composite, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText(CommonMessages.Add);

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
		txtOthers.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/zoom.png"));
		// The search button only refilters rows already loaded; it does not query the service
		// again.
		btnNewButton.addSelectionListener(new btnNewButtonSelectionListener());
		btnNewButton.setText(CommonMessages.Search);
	}

	/**
	 * Creates the device table and its columns.
	 * 
	 * @param parent
	 */
	private void createTable(Composite parent) {
		// newCheckList gives each row a check box whose state is tracked apart from the row
		// selection. The filter and comparator are attached before any input arrives, so the first
		// fill is already filtered and sorted.
		tableViewer = CheckboxTableViewer.newCheckList(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.addFilter(filter);
		tableViewer.setComparator(comparator);

		tableViewer.setContentProvider(new ArrayContentProvider());

		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TableViewerColumn tblvclmnState = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnState = tblvclmnState.getColumn();
		tblclmnState.setWidth(90);
		tblclmnState.setText("执行状态");
		tblvclmnState.setLabelProvider(new TblvclmnStateColumnLabelProvider());
		tblclmnState.addSelectionListener(new TblclmnStateSelectionAdapter());

		tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnName = tblvclmnName.getColumn();
		tblclmnName.setWidth(170);
		tblclmnName.setText(CommonMessages.DeviceName);
		tblvclmnName.setLabelProvider(new TblvclmnNameColumnLabelProvider());
		tblclmnName.addSelectionListener(new TblclmnNameSelectionAdapter());

		TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setWidth(140);
		tblclmnIP.setText("IP");
		tblvclmnIP.setLabelProvider(new TblvclmnIPColumnLabelProvider());
		tblclmnIP.addSelectionListener(new TblclmnIPSelectionAdapter());

		TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnModel = tblvclmnModel.getColumn();
		tblclmnModel.setWidth(150);
		tblclmnModel.setText(CommonMessages.Model);
		tblvclmnModel.setLabelProvider(new TblvclmnModelColumnLabelProvider());
		tblclmnModel.addSelectionListener(new TblclmnModelSelectionAdapter());

		TableViewerColumn tblvclmnType = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnType = tblvclmnType.getColumn();
		tblclmnType.setWidth(70);
		tblclmnType.setText(CommonMessages.Type);
		tblvclmnType.setLabelProvider(new TblvclmnTypeColumnLabelProvider());
		tblclmnType.addSelectionListener(new TblclmnTypeSelectionAdapter());

		TableViewerColumn tblvclmnCustomerName = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnCustomerName = tblvclmnCustomerName.getColumn();
		tblclmnCustomerName.setWidth(150);
		tblclmnCustomerName.setText(CommonMessages.Customer);
		tblvclmnCustomerName.setLabelProvider(new TblvclmnCustomerNameColumnLabelProvider());
		tblclmnCustomerName.addSelectionListener(new TblclmnCustomerNameSelectionAdapter());

		TableViewerColumn tblvclmnRegion = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnRegion = tblvclmnRegion.getColumn();
		tblclmnRegion.setWidth(150);
		tblclmnRegion.setText(CommonMessages.Region);
		tblvclmnRegion.setLabelProvider(new TblvclmnRegionColumnLabelProvider());
		tblclmnRegion.addSelectionListener(new TblclmnRegionSelectionAdapter());

		TableViewerColumn tblvclmnCreatedDate = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnCreatedDate = tblvclmnCreatedDate.getColumn();
		tblclmnCreatedDate.setWidth(150);
		tblclmnCreatedDate.setText(CommonMessages.CreatedDate);
		tblvclmnCreatedDate.setLabelProvider(new TblvclmnCreatedDateColumnLabelProvider());
		tblclmnCreatedDate.addSelectionListener(new TblclmnCreatedDateSelectionAdapter());

		TableViewerColumn tblvclmnOperLog = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnOperLog = tblvclmnOperLog.getColumn();
		tblclmnOperLog.setWidth(150);
		tblclmnOperLog.setText("配置操作日志");
		// The two trailing columns render blank cells and get no selection listener, so clicking
		// their headers does not sort.
		tblvclmnOperLog.setLabelProvider(new TblvclmnEmptyColumnLabelProvider());

		TableViewerColumn tblvclmnCompLog = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCompLog = tblvclmnCompLog.getColumn();
		tblclmnCompLog.setWidth(150);
		tblclmnCompLog.setText("配置前后对比");
		tblvclmnCompLog.setLabelProvider(new TblvclmnEmptyColumnLabelProvider());

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The exact comparison means Ctrl alone with no other modifier; 97 is the
				// character code of lowercase 'a', so Ctrl+A selects every row without checking
				// any.
				if (e.stateMask == SWT.CTRL && e.keyCode == 97) {
					table.selectAll();
				}
			}
		});
	}

	private void createFooter(Composite parent) {
		// Added directly to parent, so it becomes the fourth row of the part's one-column grid,
		// below the table.
		Button btnCheckButton = new Button(parent, SWT.CHECK);
		btnCheckButton.setText(CommonMessages.SelectAll);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnCheckButton.getSelection()) {
					// setAllChecked works on the rows present in the table, so rows hidden by the
					// filter are not checked; select-all plus focus makes the selection visible as
					// well.
					tableViewer.setAllChecked(true);
					table.selectAll();
					table.setFocus();
				} else {
					tableViewer.setAllChecked(false);
					// A fresh Object is not an element of the viewer, so selecting it leaves no
					// row selected and clears the selection.
					tableViewer.setSelection(new StructuredSelection(new Object()));
				}
			}
		});
	}

	private void createToolBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		// The toolbar holds only the reconfigure item; its action lives in
		// BatchconfigSelectionListener.
		toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);

		ToolItem tltmReBatch = new ToolItem(toolBar, SWT.NONE);

		tltmReBatch.setText("重新配置");
		tltmReBatch.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		tltmReBatch.addSelectionListener(new BatchconfigSelectionListener());
	}

	/**
	 * Reloads deviceVoList on the calling thread without touching the table; if the service
	 * throws, the error is logged and the previous list stays in the field.
	 */
	public void deviceConnectTest() {
		try {
			deviceVoList = deviceService.selectAll();
		} catch (Exception exp) {
			LOGGER.error("设备连通性测试异常", exp);
		}
	}

	// loads the devices off the UI thread, then fills the table on the UI thread
	private void reloadTableData() {
		// The service call runs on a new thread so the UI is not blocked, and the result is posted
		// with asyncExec because SWT widgets may only be touched on the UI thread. Each call
		// starts its own thread, so the callbacks from two quick reloads may arrive in either
		// order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					deviceVoList = deviceService.selectAll();
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							// The selection is cleared with the fresh-Object trick before the
							// input is replaced, so no stale selection carries over to the new
							// list.
							tableViewer.setSelection(new StructuredSelection(new Object()));
							// ArrayContentProvider accepts the List directly; the refresh that
							// follows reapplies the current filter and sort order to the new rows.
							tableViewer.setInput(deviceVoList);
							tableViewer.refresh();
						}
					});
				} catch (Exception e) {
					// On failure an empty runnable is posted, so the table keeps whatever input it
					// had before.
					Display.getDefault().asyncExec(() -> {
					});
				}
			}
		}).start();
	}

	@Inject
	@Optional
	public void onCustomerDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/customer/refresh") String data) {
		cmbvCustomer.setInput(customerService.selectAll());
		cmbvCustomer.refresh();
	}

	@Inject
	@Optional
	public void onRegionDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/region/refresh") String data) {
		cmbvRegion.setInput(dictionaryItemService.selectByType("region"));
		cmbvRegion.refresh();
	}

	/**
	 * The customer combo's input is the list from customerService.selectAll(), so every element
	 * reaching getText is cast to Customer and shown by its name.
	 */
	class CustomerLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			Customer customer = (Customer) element;
			return customer.getName();
		}
	}

	/**
	 * The region combo holds dictionary items, and its label is the item's value.
	 */
	class RegionLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			DictionaryItem dictionaryItem = (DictionaryItem) element;
			return dictionaryItem.getValue();
		}
	}

	/**
	 * Copies all six header fields into a new DeviceSearchParam as raw text; a blank field gives
	 * an empty string, not null. How empty values match is left to DeviceVoFilter. Replacing the
	 * whole parameter object means earlier criteria never linger.
	 */
	class btnNewButtonSelectionListener extends SelectionAdapter {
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
	}

	class TblvclmnStateColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			// The state column's text is the state's own display text, so the label shown depends
			// on DeviceState.
			return deviceVo.getState().getText();
		}

		@Override
		public Image getImage(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			// ONLINE, OFFLINE and TESTING each get their own icon; any other state falls through
			// to the unknown icon.
			if (deviceVo.getState() == DeviceState.ONLINE)
				return IMAGE_ONLINE;
			if (deviceVo.getState() == DeviceState.OFFLINE)
				return IMAGE_OFFLINE;
			if (deviceVo.getState() == DeviceState.TESTING)
				return IMAGE_TESTING;
			return IMAGE_INKNOWN;
		}
	}

	/**
	 * Each sort adapter follows the same order: set the comparator's column first, then read its
	 * direction for the header arrow, so the arrow shows the direction after the change, then
	 * refresh to re-sort.
	 */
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
			// Integer.toString renders the port as a plain decimal number.
			return Integer.toString(deviceVo.getPort());
		}
	}

	class TblvclmnProtocolColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getProtocol();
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

	class TblvclmnHardwareVersionColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getHardwareVersion();
		}
	}

	class TblvclmnSoftwareVersionColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			DeviceVo deviceVo = (DeviceVo) element;
			return deviceVo.getSoftwareVersion();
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
			// Formats the created date with the shared minute-precision pattern.
			return dateFormat.format(deviceVo.getCreatedDate());
		}
	}

	/**
	 * Always returns an empty string, so every cell in the columns that use it stays blank.
	 */
	class TblvclmnEmptyColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			return "";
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
	 * Works on the checked rows, not the selected ones. It stops at the first device that is not
	 * ONLINE, shows an error and opens nothing; for example, with three checked devices where the
	 * second is OFFLINE, the loop reads two and returns. With nothing checked the loop is skipped
	 * and the dialog opens with an empty list.
	 */
	class BatchconfigSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Arrays.asList wraps the checked array as a fixed-size list, and that list is stored
			// in the context as is.
			List<Object> objectList = Arrays.asList(tableViewer.getCheckedElements());
			for (Object object : objectList) {
				DeviceVo devicevo = (DeviceVo) object;
				if (devicevo.getState() != DeviceState.ONLINE) {
					MessageDialog.openError(shell, CommonMessages.Error, "存在离线设备,请重新确认!");
					return;
				}
			}
			// The list must be in the context before ContextInjectionFactory.make, so the dialog
			// can receive it under the "batchconfigDevice" key when it is created.
			context.set("batchconfigDevice", objectList);
			BatchMethodDialog dialog = ContextInjectionFactory.make(BatchMethodDialog.class, context);
			// The table is reloaded from the service only when the dialog returns CLIENT_ID; any
			// other result leaves the current rows and check marks untouched.
			if (dialog.open() == IDialogConstants.CLIENT_ID) {
				reloadTableData();
			}
		}
	}

	class TestSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}
}
