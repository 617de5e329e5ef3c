/*
 * Shows customers in a table that the user can filter, sort, add to, edit, remove from, import
 * into from a spreadsheet and export. postConstruct builds the search row, toolbar, table, popup
 * menu and footer in that order. The table must exist before reloadTableData and createPopupMenu
 * run, since both use it. Customers are read by CustomerService on a worker thread and handed to
 * the viewer on the UI thread through the shared customers field. Edit dialogs receive their
 * Customer and a purpose string through the injected Eclipse context. Each add, edit or remove
 * sends an event on the customer refresh topic, and onCustomerRefresh reloads the table when it
 * arrives.
 */
package com.prirarix.riip.main.app.ui.parts.basic;

import com.prirarix.rcp.common.utils.PoiUtil;
import com.prirarix.rcp.common.utils.TableUtils;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.ui.common.BaseUI;
import com.prirarix.riip.main.app.ui.viewercomponents.customer.CustomerComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.customer.CustomerFilter;
import com.prirarix.riip.main.app.ui.windows.basic.CustomerEditDialog;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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

/**
 * E4 injects the fields after the empty constructor and before calling postConstruct, so every
 * injected field is usable inside postConstruct and the listeners it registers.
 */
public class CustomerPart extends BaseUI {
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomerPart.class);

	/**
	 * Used from a worker thread for selectAll in reloadTableData, and from the UI thread for
	 * insert and batch delete.
	 */
	@Inject
	private CustomerService customerService;;

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private Shell shell;

	/**
	 * Shared with CustomerEditDialog, which the add and update listeners create from this context
	 * after setting Customer.class and the "purpose" key on it.
	 */
	@Inject
	private IEclipseContext context;

	private TableViewer tableViewer;
	/**
	 * The list the viewer displays. reloadTableData replaces it, and importExcelData appends to it
	 * in place. It stays null until the first background load finishes.
	 */
	private List<Customer> customers;
	private Table table;
	private Text txtSearchText;

	/**
	 * A single filter and comparator serve the whole part. The search box and the column headers
	 * change their state and then call tableViewer.refresh() so the viewer re-applies them.
	 */
	private CustomerFilter filter = new CustomerFilter();
	private CustomerComparator comparator = new CustomerComparator();

	private ToolBar toolBar;
	private Menu menu;

	/**
	 * Create the part.
	 */
	@Inject
	public CustomerPart() {
	}

	/**
	 * Create contents of the part.
	 */
	@PostConstruct
	public void postConstruct(Composite parent) {
		// A one-column grid, so the search row, toolbar, table and footer stack vertically in the
		// order they are created.
		parent.setLayout(new GridLayout(1, false));

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));

		Label lblKeyword = new Label(composite, SWT.NONE);
		lblKeyword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblKeyword.setText(CommonMessages.Keyword);

		// Typing alone does not filter. The text reaches the filter only on Enter or when the
		// button next to the box is clicked.
		txtSearchText = new Text(composite, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH);
		txtSearchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// keyReleased with SWT.CR copies the box text into the filter and refreshes.
				// Clearing the box and pressing Enter shows whatever an empty search text lets
				// through the filter.
				if (e.keyCode == SWT.CR) {
					filter.setSearchText(txtSearchText.getText());
					tableViewer.refresh();
				}
			}
		});
		GridData gd_txtSearchText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtSearchText.widthHint = 160;
		txtSearchText.setLayoutData(gd_txtSearchText);
		txtSearchText.setBounds(0, 0, 73, 26);

		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/zoom.png"));
		// Does the same as pressing Enter in the search box.
		btnNewButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				filter.setSearchText(txtSearchText.getText());
				tableViewer.refresh();
			}
		});
		btnNewButton.setText(Messages.CustomerPart_3);

		// The toolbar is created before the table so that it sits above it in the parent grid.
		createToolBar(parent);

		createTable(parent);

		// Returns at once; rows appear later, when the worker thread's asyncExec runs on the UI
		// thread.
		reloadTableData();

		// The menu is attached to the table and must exist before any selection change, because
		// TableViewSelectionChangeListener iterates menu.getItems().
		createPopupMenu(table);

		createFooter(parent);
	}

	/*
	 * create table view
	 */
	private void createTable(Composite parent) {
		// SWT.MULTI lets several rows be selected for a batch remove. Update and double-click act
		// only on the first selected element.
		tableViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tableViewer.addSelectionChangedListener(new TableViewSelectionChangeListener());

		tableViewer.addFilter(filter);
		tableViewer.setComparator(comparator);

		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.addDoubleClickListener(new TableViewDoubleClickEventListener());
		table = tableViewer.getTable();
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// stateMask must equal SWT.CONTROL exactly, so Ctrl+Shift+A does not match. SWT
				// reports letter keys as lowercase, hence 'a'.
				if (e.stateMask == SWT.CONTROL && e.keyCode == 'a') {
					table.selectAll();
				}
			}
		});
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		/*
		 * archiveId column
		 */
		TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnArchiveId = tableViewerColumn.getColumn();
		tblclmnArchiveId.setWidth(150);
		tblclmnArchiveId.setText(Messages.CustomerPart_4);
		// Every label provider casts its element to Customer, so the viewer input must contain
		// only Customer objects.
		tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getArchiveId();
			}

		});
		tblclmnArchiveId.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each sortable header tells the comparator its property name, shows the direction
				// the comparator then reports as the header arrow, marks itself as the sort
				// column, and refreshes so the viewer re-sorts.
				comparator.setColumnName("archiveId");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnArchiveId);
				tableViewer.refresh();
			}

		});

		/*
		 * name column
		 */
		TableViewerColumn tableViewerColumn_2 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnName = tableViewerColumn_2.getColumn();
		tblclmnName.setWidth(200);
		tblclmnName.setText(Messages.CustomerPart_6);
		tableViewerColumn_2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getName();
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

		/*
		 * type column
		 */
		TableViewerColumn tableViewerColumn_1 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnType = tableViewerColumn_1.getColumn();
		tblclmnType.setWidth(100);
		tblclmnType.setText(Messages.CustomerPart_8);
		tableViewerColumn_1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getType();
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

		/*
		 * contact person column
		 */
		TableViewerColumn tableViewerColumn_6 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnContactPerson = tableViewerColumn_6.getColumn();
		tblclmnContactPerson.setWidth(147);
		tblclmnContactPerson.setText(Messages.CustomerPart_10);
		tableViewerColumn_6.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getContactPerson();
			}
		});
		
		/*
		 * contact person phone column
		 */
		TableViewerColumn tableViewerColumn_3 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tableColumn = tableViewerColumn_3.getColumn();
		tableColumn.setWidth(100);
		tableColumn.setText(CommonMessages.CustomerPart_tableColumn_text);
		tableViewerColumn_3.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getContactPersonPhone();
			}

		});
		tableColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("contactPersonPhone");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tableColumn);
				tableViewer.refresh();
			}
		});

		/*
		 * contact person role column
		 */
		TableViewerColumn tableViewerColumn_5 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnContactPersonRole = tableViewerColumn_5.getColumn();
		tblclmnContactPersonRole.setWidth(100);
		tblclmnContactPersonRole.setText(Messages.CustomerPart_12);
		tableViewerColumn_5.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getContactPersonRole();
			}

		});
		tblclmnContactPersonRole.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("contactPersonRole");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnContactPersonRole);
				tableViewer.refresh();
			}
		});

		/*
		 * province column
		 */
		TableViewerColumn tableViewerColumn_4 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProvince = tableViewerColumn_4.getColumn();
		tblclmnProvince.setWidth(100);
		tblclmnProvince.setText(Messages.CustomerPart_14);
		tableViewerColumn_4.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getProvince();
			}

		});
		tblclmnProvince.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumnName("province");
				table.setSortDirection(comparator.getDirection());
				table.setSortColumn(tblclmnProvince);
				tableViewer.refresh();
			}
		});
		
		/**
		 * relevance csos column
		 */
		TableViewerColumn tableViewerColumn_8 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmncsos = tableViewerColumn_8.getColumn();
		tblclmncsos.setWidth(147);
		tblclmncsos.setText(CommonMessages.CustomerPart_tblclmncsos_text);
		tableViewerColumn_8.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				// Shows the first literal only when getRelevanceCsos() is 1 and the second for any
				// other value. importExcelData uses the same first literal when parsing column 7.
				if(customer.getRelevanceCsos() == 1)
				{
					return "是";
				}
				return "否";
			}
		});
		
	}

	/*
	 * create tool bar
	 */
	private void createToolBar(Composite parent) {
		Composite composite_1 = new Composite(parent, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));
		// widthHint 516 fixes the preferred width of the toolbar row. The row does not grab extra
		// horizontal space.
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_composite_1.widthHint = 516;
		composite_1.setLayoutData(gd_composite_1);

		toolBar = new ToolBar(composite_1, SWT.FLAT | SWT.RIGHT);

		ToolItem tltmAdd = new ToolItem(toolBar, SWT.NONE);
		tltmAdd.setText(CommonMessages.Add);
		tltmAdd.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
		tltmAdd.addSelectionListener(new AddSelectionListener());

		ToolItem tltmUpdate = new ToolItem(toolBar, SWT.NONE);
		tltmUpdate.setText(CommonMessages.Edit);
		// Edit and Remove start disabled. The "showWhenSelected" data key marks them for
		// TableViewSelectionChangeListener, which enables them only while the selection is
		// non-empty.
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

		ToolItem tltmImport = new ToolItem(toolBar, SWT.NONE);
		tltmImport.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/import_excel.png"));
		tltmImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Any exception from the import is printed and not shown to the user. Rows
				// inserted before the failing row remain in customers and in the database.
				try {
					importExcelData();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		tltmImport.setText(CommonMessages.CustomerPart_tltmImport_text);

		ToolItem tltmExport = new ToolItem(toolBar, SWT.NONE);
		tltmExport.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/export_excel.png"));
		tltmExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes the viewer itself, so the export works from the viewer's table rather
				// than from the customers list.
				TableUtils.dumpWorkbookToAFile(shell, tableViewer);
			}
		});
		tltmExport.setText(CommonMessages.CustomerPart_tltmExport_text);

		new ToolItem(toolBar, SWT.SEPARATOR);

		ToolItem tltmRefresh = new ToolItem(toolBar, SWT.NONE);
		tltmRefresh.setText(CommonMessages.Refresh);
		tltmRefresh.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		tltmRefresh.addSelectionListener(new RefreshSelectionListener());
	}

	/*
	 * import customer from excel
	 */
	private void importExcelData() throws Exception {
		// Returns without changes when no row list comes back. Otherwise each spreadsheet row
		// becomes one Customer, mapped by fixed column positions 0 to 7.
		List<HSSFRow> rowList = TableUtils.importExcelData(shell);
		if (rowList == null) {
			return;
		}
		for (HSSFRow row : rowList) {
			Customer customer = new Customer();
			customer.setArchiveId(PoiUtil.getCellValue(row.getCell((short) 0)));
			// Only the name is trimmed; the other cells are stored exactly as PoiUtil returns
			// them.
			customer.setName(PoiUtil.getCellValue(row.getCell((short) 1)).trim());
			customer.setType(PoiUtil.getCellValue(row.getCell((short) 2)));
			customer.setContactPerson(PoiUtil.getCellValue(row.getCell((short) 3)));
			customer.setContactPersonPhone(PoiUtil.getCellValue(row.getCell((short) 4)));
			customer.setContactPersonRole(PoiUtil.getCellValue(row.getCell((short) 5)));
			customer.setProvince(PoiUtil.getCellValue(row.getCell((short) 6)));
			// Column 7 becomes 1 only when its text equals the same literal the relevance column
			// displays for 1. For example, a cell with any other text or an empty cell gives 0.
			customer.setRelevanceCsos(PoiUtil.getCellValue(row.getCell((short) 7)).equals("是") ? 1 : 0);
			// Appending to the viewer's own input list lets the final refresh show the imported
			// rows without querying the service again.
			customers.add(customer);
			customerService.insert(customer);
		}
		tableViewer.refresh();
	}

	private void createPopupMenu(Table table) {
		// Mirrors the toolbar's add, edit, remove and refresh actions with new instances of the
		// same listener classes. It uses the same "showWhenSelected" tags so the selection
		// listener enables both sets alike.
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

		MenuItem mntmRemove = new MenuItem(menu, SWT.NONE);
		mntmRemove.setText(CommonMessages.Remove);
		mntmRemove.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/delete.png"));
		mntmRemove.setEnabled(false);
		mntmRemove.setData("showWhenSelected", true);
		mntmRemove.addSelectionListener(new RemoveSelectionListener());

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem mntmRefresh = new MenuItem(menu, SWT.NONE);
		mntmRefresh.setText(CommonMessages.Refresh);
		mntmRefresh.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		mntmRefresh.addSelectionListener(new RefreshSelectionListener());

		table.setMenu(menu);
	}

	/*
	 * create all or none
	 */
	private void createFooter(Composite parent) {
		// A check box toggling between selecting every row and selecting none.
		Button btnCheckButton = new Button(parent, SWT.CHECK);
		btnCheckButton.setText(Messages.CustomerPart_44);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnCheckButton.getSelection()) {
					table.selectAll();
					table.setFocus();
				} else {
					// A selection holding a fresh Object matches no row in the viewer, so the
					// viewer ends up with nothing selected.
					tableViewer.setSelection(new StructuredSelection(new Object()));
				}
			}
		});
	}

	/**
	 * Loads on a new thread so the service call does not block the UI. All widget access is sent
	 * back through Display.asyncExec, because SWT widgets may only be touched on the UI thread.
	 */
	private void reloadTableData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Assigns the field from the worker thread. The UI thread reads it later
					// inside the asyncExec runnable queued below.
					customers = customerService.selectAll();
				} catch (Exception exp) {
					LOGGER.error(Messages.CustomerPart_FailToReadDeviceList, exp);
					// The error dialog is queued on the UI thread, because MessageDialog needs the
					// display thread.
					Display.getDefault().asyncExec(
							() -> MessageDialog.openError(shell, CommonMessages.Error, Messages.CustomerPart_FailToReadDeviceList));
				}

				// Runs even after a failed load. customers then keeps its earlier value, so the
				// table shows the previous list, or the initial null on the first load.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						tableViewer.setInput(customers);
						tableViewer.refresh();
					}
				});
			}
		}).start();
	}

	@Inject
	@Optional
	public void onCustomerRefresh(@UIEventTopic("com/prirarix/riip/main/app/customer/refresh") String data) {
		reloadTableData();
	}

	class TableViewDoubleClickEventListener implements IDoubleClickListener {

		public void doubleClick(DoubleClickEvent event) {
			// Reuses the edit action, passing null because UpdateSelectionListener never reads its
			// event argument.
			new UpdateSelectionListener().widgetSelected(null);
		}
	}

	class TableViewSelectionChangeListener implements ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {
			// Only items tagged "showWhenSelected" are toggled. Add, Import, Export, Refresh and
			// the separators have no tag and keep their state.
			for (ToolItem toolItem : toolBar.getItems()) {
				if (toolItem.getData("showWhenSelected") != null) {
					if (tableViewer.getSelection().isEmpty()) {
						toolItem.setEnabled(false);
					} else {
						toolItem.setEnabled(true);
					}
				}
			}

			for (MenuItem menuItem : menu.getItems()) {
				if (menuItem.getData("showWhenSelected") != null) {
					if (tableViewer.getSelection().isEmpty()) {
						menuItem.setEnabled(false);
					} else {
						menuItem.setEnabled(true);
					}
				}
			}

		}
	}

	class AddSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// A new, empty Customer is placed in the context together with purpose "insert", and
			// the dialog is built by injection from that context.
			Customer customer = new Customer();
			context.set(Customer.class, customer);

			context.set("purpose", "insert");
			CustomerEditDialog dialog = ContextInjectionFactory.make(CustomerEditDialog.class, context);

			// Reloads only when the dialog returns CLIENT_ID. Closing it any other way leaves the
			// table as it was.
			if (dialog.open() == IDialogConstants.CLIENT_ID) {
				reloadTableData();
			}
			// Removes the dialog from the context's injection tracking once it has closed.
			ContextInjectionFactory.uninject(dialog, context);

			// Sent on every close, whether or not anything was saved. This part also subscribes to
			// the topic, so after a CLIENT_ID result the table can be reloaded twice.
			eventBroker.send("com/prirarix/riip/main/app/customer/refresh", "无");
		}

	}

	class UpdateSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Takes only the first selected customer. The dialog receives that same object with
			// purpose "update".
			IStructuredSelection selection = ((IStructuredSelection) tableViewer.getSelection());
			Customer customer = (Customer) selection.getFirstElement();
			context.set(Customer.class, customer);

			context.set("purpose", "update");
			CustomerEditDialog dialog = ContextInjectionFactory.make(CustomerEditDialog.class, context);

			if (dialog.open() == IDialogConstants.CLIENT_ID) {
				reloadTableData();
			}
			ContextInjectionFactory.uninject(dialog, context);

			eventBroker.send("com/prirarix/riip/main/app/customer/refresh", "无");
		}

	}

	class RemoveSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = ((IStructuredSelection) tableViewer.getSelection());
			// The selection is cast to a list of Customer. The count shown in the confirmation is
			// its size, for example 3 selected rows gives 3.
			List<Customer> customers = selection.toList();
			if (MessageDialog.openQuestion(shell, CommonMessages.Info,
					Messages.CustomerPart_57 + customers.size() + Messages.CustomerPart_58)) {
				// Deletes by primary key in a single service call. A false result leaves the table
				// unchanged and shows an error dialog.
				List<String> ids = customers.stream().map(x -> x.getId()).collect(Collectors.toList());
				boolean flag = customerService.batchDeleteByPrimaryKey(ids);
				if (flag) {
					reloadTableData();
				} else {
					MessageDialog.openError(shell, CommonMessages.Info, Messages.CustomerPart_60);
				}
			}

			// Sent whether the user confirmed or cancelled the removal.
			eventBroker.send("com/prirarix/riip/main/app/customer/refresh", "无");
		}

	}

	class RefreshSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Re-reads every customer from the service. The filter and sort settings stay, because
			// the same filter and comparator remain attached to the viewer.
			reloadTableData();
		}

	}
}
