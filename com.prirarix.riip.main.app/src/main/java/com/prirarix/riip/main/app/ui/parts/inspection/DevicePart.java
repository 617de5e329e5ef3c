/*
 * Shows devices in a sortable, filterable table inside an Eclipse e4 part and runs device actions
 * from a toolbar and a matching right-click menu. Rows are loaded on a background thread into
 * deviceVoList and handed to the viewer on the UI thread. The header's search button gives the
 * shared filter a DeviceSearchParam, and column header clicks set the shared comparator.
 * Connection tests run through ConnectionTestManager; their events arrive through event-bus
 * subscribers registered in the constructor, which set the state of matching rows in deviceVoList
 * and refresh the table. Selection changes enable or disable each toolbar and menu item tagged
 * "showWhenSelected", and the add-to-task action turns the selected online devices into OnlineTask
 * entries of a TaskPackage given to TaskDispatcher.
 */
package com.prirarix.riip.main.app.ui.parts.inspection;

import com.google.common.eventbus.Subscribe;
import com.prirarix.rcp.common.utils.PartUtils;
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
import com.prirarix.riip.main.app.ui.parts.basic.DeviceManager.DeviceSearchDialog;
import com.prirarix.riip.main.app.ui.parts.basic.DeviceManager.PluginFirewallSettingDialog;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoFilter;
import com.prirarix.riip.main.app.ui.windows.basic.DeviceEditDialog;
import com.prirarix.riip.main.app.ui.windows.basic.DeviceImportDialog;
import com.prirarix.riip.main.app.ui.windows.basic.V1ImportDialog;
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
import java.net.URISyntaxException;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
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
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The injector creates this part. The constructor subscribes to connection-test events before any
 * field is injected, and postConstruct then builds the widgets that those subscribers later
 * refresh through Display.asyncExec.
 */
public class DevicePart {
    private static final Logger LOGGER = LoggerFactory.getLogger(DevicePart.class);
    /**
     * Icons for the State column, picked by device state in that column's getImage. IMAGE_INKNOWN
     * covers UNKNOWN and any state other than ONLINE, OFFLINE or TESTING.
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
     * Row colors read by MarkColumnLabelProvider.getBackground: OFFLINE rows get RGB_OFFLINE,
     * UNKNOWN rows get RGB_UNKNOWN, and rows in any other state get RGB_DEFAULT.
     */
    private static final RGB RGB_ONLINE = new RGB(91, 184, 92);
    private static final RGB RGB_OFFLINE = new RGB(255, 255, 51);
    private static final RGB RGB_UNKNOWN = new RGB(204, 204, 255);
    private static final RGB RGB_DEFAULT = new RGB(255, 255, 255);
    // 测试中的颜色
    private static final RGB RGB_TESTING = new RGB(51, 122, 183);
    private static final RGB RGB_FOREGROUND_OFFLINE = new RGB(240, 173, 78);
    private static final RGB RGB_FOREGROUND_DEFAULT = new RGB(0, 0, 0);
   
    /**
     * Formats the Created Date column to the minute. The created-date label provider is its only
     * user, and the viewer calls that provider on the UI thread. SimpleDateFormat keeps mutable
     * state, so any use from another thread would need its own instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * These services and workbench objects are field-injected after the constructor returns. The
     * event subscribers created in the constructor read them only later, inside asyncExec
     * runnables.
     */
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
     * Besides dialog creation, the context serves as a shared parameter store. Listeners put a
     * DeviceVo, "purpose" and "noSerialList" into it before building dialogs with
     * ContextInjectionFactory, and the add-to-task flow reads "taskName" and "runThreads" from it
     * after InspectionConfigDialog closes.
     */
    @Inject
    private IEclipseContext context;

    @Inject
    private EModelService modelService;

    @Inject
    private MWindow window;

    @Inject
    private IEventBroker eventBroker;

    private TableViewer tableViewer;
    /**
     * The list behind the table. reloadTableData and deviceConnectTest replace it as a whole, and
     * the connection-test subscribers change it in place by finding rows by id and setting their
     * state. It is null until the first background load assigns it.
     */
    private List<DeviceVo> deviceVoList;
    private Table table;
    /**
     * The filter is shared with the header search button, which gives it a new DeviceSearchParam.
     * The comparator is shared with every column header listener, which sets its column name and
     * reads back its direction.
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
     * Kept in a field so predestroy can unregister the same object from the "tableViewerEventPart"
     * channel.
     */
    private Object connectionTestEventHandler = null;
    private ToolBar toolBar;
    private Menu menu;
    /**
     * Created by createFooter and hidden until the first table selection. The table's selection
     * listener and its Ctrl+A handler rewrite the count text.
     */
    private Label labelSelectCount;

    /**
     * Runs before injection and before any widget exists, so the subscribers are live as soon as
     * the part object is created.
     */
    @Inject
    public DevicePart() {
        connectionTestEventHandle();
    }

    /**
     * Builds the part top to bottom in grid order. createTable must come before reloadTableData
     * and createPopupMenu, because both use the viewer or the table. The reload's UI runnable is
     * posted with asyncExec, so it runs after this method returns, when the menu and the footer
     * label already exist.
     */
    @PostConstruct
    public void postConstruct(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        createHeader(parent);
        createToolBar(parent);
        createTable(parent);
        reloadTableData();
        createPopupMenu(table);
        createFooter(parent);
        // Runs last, so the check happens after this part's own widgets are in place.
        tenxunJudge();

    }

    /**
     * Shows and renders the part with id com.prirarix.riip.main.app.part.tx.device.manager only
     * when a deviceManager entry exists under workspace in the JVM working directory. findPart's
     * result is used directly, so that part has to be present in the application model. The part
     * service comes from the context here rather than from the injected field.
     */
    private void tenxunJudge() {
        String deviceManagerPath = System.getProperty("user.dir") + "/workspace/" + "deviceManager";
        File deviceManagerFile = new File(deviceManagerPath);
        if (deviceManagerFile.exists()) {
            String partId = "com.prirarix.riip.main.app.part.tx.device.manager";
            EPartService partService = (EPartService) context.get(EPartService.class);
            MPart part = partService.findPart(partId);
            part.setVisible(true);
            part.setToBeRendered(true);
        }

    }

    /**
     * Offers the old-version import dialog when the database looks empty. The dialog is built from
     * the part context and opened modally.
     */
    private void initCheck() {
        List<Customer> customerList = customerService.selectAll();
        // All four conditions must hold: both lists non-null and both empty. A deviceVoList still
        // null because the first load hasn't finished skips the prompt.
        if (null != customerList && null != deviceVoList && 0 == deviceVoList.size() && 0 == customerList.size()) {
            boolean flag = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "提示",
                    "检测到数据库为空，是否导入旧版数据？");
            if (flag) {
                V1ImportDialog dialog = ContextInjectionFactory.make(V1ImportDialog.class, context);
                dialog.open();
            }
        }
    }

    /**
     * Lays out two rows of seven cells each. The first row holds the customer, region and type
     * selectors plus a spacer. The second holds the name, IP and others text fields and the search
     * button.
     */
    private void createHeader(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        composite.setLayout(new GridLayout(7, false));

        Label lblIp = new Label(composite, SWT.NONE);
        lblIp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblIp.setText(CommonMessages.Customer);

        cmbvCustomer = new ComboViewer(composite, SWT.NONE);
        cmbCustomer = cmbvCustomer.getCombo();
        cmbCustomer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        cmbvCustomer.setContentProvider(new ArrayContentProvider());
        cmbvCustomer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                Customer customer = (Customer) element;
                return customer.getName();
            };
        });
        // Customer choices are queried once here; onCustomerDataRefresh replaces them with a fresh
        // query.
        cmbvCustomer.setInput(customerService.selectAll());

        Label lblNewLabel = new Label(composite, SWT.NONE);
        lblNewLabel.setText(CommonMessages.Region);

        cmbvRegion = new ComboViewer(composite, SWT.NONE);
        cmbRegion = cmbvRegion.getCombo();
        cmbRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        cmbvRegion.setContentProvider(new ArrayContentProvider());
        cmbvRegion.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                DictionaryItem dictionaryItem = (DictionaryItem) element;
                return dictionaryItem.getValue();
            };
        });
        // Region entries are the dictionary items of type "region". onRegionDataRefresh reloads
        // them with the same query.
        cmbvRegion.setInput(dictionaryItemService.selectByType("region"));

        Label lblNewLabel_4 = new Label(composite, SWT.NONE);
        lblNewLabel_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblNewLabel_4.setText(CommonMessages.Type);

        // A plain editable Combo filled with the text of each DeviceType constant, in declaration
        // order. It is a local, so only the search button's listener reads it.
        Combo cmbType = new Combo(composite, SWT.NONE);
        // Sizing the target array by DeviceType.values().length makes toArray return an array of
        // exactly one slot per constant.
        String[] texts = Arrays.asList(DeviceType.values()).stream().map(p -> p.getText())
                .collect(Collectors.toList()).toArray(new String[DeviceType.values().length]);
        cmbType.setItems(texts);
        cmbType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // 占位
        new Label(composite, SWT.NONE);

        Label lblNewLabel_1 = new Label(composite, SWT.NONE);
        lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblNewLabel_1.setText("设备名");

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
        // Copies the current text of every search control into a new DeviceSearchParam, including
        // free text typed into the editable combos. The filter is only re-evaluated on refresh, so
        // editing the fields alone does not change the table until this button is pressed.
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
        btnNewButton.setText(CommonMessages.Search);
    }

    /**
     * Every column's label provider subclasses MarkColumnLabelProvider, so all cells in a row
     * share the background for the device's state. Every header click tells the comparator which
     * DeviceVo property to sort by, then refreshes the viewer.
     */
    private void createTable(Composite parent) {
        // SWT.MULTI allows the multi-row selections that remove, test, export and add-to-task act
        // on.
        tableViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        tableViewer.addSelectionChangedListener(new TableViewSelectionChangeListener());
        tableViewer.addDoubleClickListener(new TableViewDoubleClickEventListener());
        // The filter and comparator are attached before any input is set, so the first load is
        // already filtered and sorted.
        tableViewer.addFilter(filter);
        tableViewer.setComparator(comparator);
        tableViewer.setContentProvider(new ArrayContentProvider());
        table = tableViewer.getTable();
        // Called on each widget selection event. It reads the count from the table widget and
        // makes the footer label visible the first time.
        table.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                labelSelectCount.setVisible(true);
                labelSelectCount.setText("已选中：" + table.getSelectionCount()); //$NON-NLS-1$
            }
        });
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        TableViewerColumn tblvclmnState = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnState = tblvclmnState.getColumn();
        tblclmnState.setWidth(90);
        tblclmnState.setText(CommonMessages.State);
        // The state column shows the state's display text next to an icon picked from the four
        // static images.
        tblvclmnState.setLabelProvider(new MarkColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getState().getText();

            };

            public Image getImage(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                if (deviceVo.getState() == DeviceState.ONLINE) {
                    return IMAGE_ONLINE;
                }
                if (deviceVo.getState() == DeviceState.OFFLINE) {
                    return IMAGE_OFFLINE;
                }
                if (deviceVo.getState() == DeviceState.TESTING) {
                    return IMAGE_TESTING;
                }
                // Any state not matched above, including UNKNOWN, gets the unknown icon.
                return IMAGE_INKNOWN;
            };
        });
        // The header arrow direction is read from the comparator after setColumnName, so it shows
        // the direction the comparator will use on the refresh that follows. The other column
        // listeners below repeat this pattern with their own property name.
        tblclmnState.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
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
        tblvclmnName.setLabelProvider(new MarkColumnLabelProvider() {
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
        tblvclmnIP.setLabelProvider(new MarkColumnLabelProvider() {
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
        tblvclmnPort.setLabelProvider(new MarkColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                // The port number is turned into text with Integer.toString, so a port of 22 shows
                // as "22".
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
        tblvclmnProtocol.setLabelProvider(new MarkColumnLabelProvider() {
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
        tblvclmnModel.setLabelProvider(new MarkColumnLabelProvider() {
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
        tblvclmnType.setLabelProvider(new MarkColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                // The same display text fills the type combo in createHeader and goes into
                // TaskOptions in getTaskInfo.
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
        tblvclmnSerialNumber.setLabelProvider(new MarkColumnLabelProvider() {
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
        tblvclmnHardwareVersion.setLabelProvider(new MarkColumnLabelProvider() {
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
        tblvclmnSoftwareVersion.setLabelProvider(new MarkColumnLabelProvider() {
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
        tblvclmnCustomerName.setLabelProvider(new MarkColumnLabelProvider() {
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
        tblvclmnRegion.setLabelProvider(new MarkColumnLabelProvider() {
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
        tblvclmnCreatedDate.setLabelProvider(new MarkColumnLabelProvider() {
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                // Formats with the shared dateFormat, for example a value at 9:05 in the morning
                // shows as its date followed by "09:05".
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

        // Matches only when CTRL is the sole modifier and the key code is 'a', which is how SWT
        // reports the letter key. table.selectAll is programmatic and sends no selection event, so
        // the count label is updated here directly.
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
            	if(e.stateMask == SWT.CTRL && e.keyCode == 'a'){
            		table.selectAll();
            		labelSelectCount.setText("已选中：" + table.getSelectionCount()); //$NON-NLS-1$
            	}
            }
        });
    }

    /**
     * The footer composite has no layout, so its two widgets are placed by absolute bounds: the
     * select-all check box at x 10 and the count label at x 112, each 20 pixels high.
     */
    private void createFooter(Composite parent) {
        Composite compositeFooter = new Composite(parent, SWT.NONE);
        compositeFooter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		final Button btnCheckButton = new Button(compositeFooter, SWT.CHECK);
		btnCheckButton.setBounds(10, 0, 88, 20);
		btnCheckButton.setText(CommonMessages.SelectAll);
		labelSelectCount = new Label(compositeFooter, SWT.NONE);
		labelSelectCount.setVisible(false);
		labelSelectCount.setBounds(112, 0, 113, 20);
		labelSelectCount.setText(CommonMessages.DevicePart_label_text); //$NON-NLS-1$
		// When checked, this selects every row, focuses the table and calls ViewMenuChange itself,
		// because table.selectAll sends no event to the viewer's listeners. When unchecked, it
		// sets the viewer selection to a new Object that matches no row. The viewer ends with an
		// empty selection and notifies its listeners, which disables the selection-only items.
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(btnCheckButton.getSelection()){
					table.selectAll();
					table.setFocus();
					ViewMenuChange();
				}else {
	                tableViewer.setSelection(new StructuredSelection(new Object()));
				}
			}
		});
    }

    /**
     * Queries every device on a new thread so the UI stays responsive, then hands the list to the
     * viewer through Display.asyncExec, since widgets may only be touched on the UI thread. Each
     * call starts its own thread, so two quick reloads complete in whichever order their queries
     * return.
     */
    private void reloadTableData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	// The field is assigned on the worker thread before the UI runnable is posted,
                	// and the runnable reads it when it runs.
                	deviceVoList = deviceService.selectAll();
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the selection before the rows are replaced makes the viewer
                            // report an empty selection. ViewMenuChange then disables the
                            // selection-only actions before the new input arrives.
                            tableViewer.setSelection(new StructuredSelection(new Object()));
                            tableViewer.setInput(deviceVoList);
                            tableViewer.refresh();
                        }
                    });
                } catch (Exception exp) {
                    LOGGER.error(Messages.DevicePart_50, exp);
                    Display.getDefault().asyncExec(
                            () -> MessageDialog.openError(shell, CommonMessages.Error, Messages.DevicePart_50));
                }
            }
        }).start();
    }

    /**
     * 进行所有设备的连通性测试
     */
    public void deviceConnectTest() {
        // Runs on the caller's thread. It reloads every device into deviceVoList synchronously,
        // wraps each one in a ConnectionTest and starts the manager. A device whose test can't be
        // built is logged and skipped, so the others still run. Progress arrives later through the
        // subscribers, which match rows in deviceVoList by id.
        try {
            deviceVoList = deviceService.selectAll();
            ConnectionTestManager connectionTestManager = new ConnectionTestManager();
            for (DeviceVo deviceVo : deviceVoList) {
                try {
                    ConnectionTest test = new ConnectionTest(deviceService, deviceVo);
                    connectionTestManager.addConnectionTest(test);
                } catch (Exception exp) {
                    LOGGER.error("连通性测试错误", exp);
                }
            }
            connectionTestManager.start();
        } catch (Exception exp) {
            LOGGER.error("连通性测试错误", exp);
        }
    }

    /**
     * Items carrying the "showWhenSelected" data key start disabled, and ViewMenuChange toggles
     * them. Only the key's presence matters, not the stored true value. Add, Import, device search
     * and Refresh carry no key and stay enabled.
     */
    private void createToolBar(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new RowLayout(SWT.HORIZONTAL));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);

        ToolItem tltmAdd = new ToolItem(toolBar, SWT.NONE);
        tltmAdd.setText(CommonMessages.Add);
        tltmAdd.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
        // Each toolbar item gets its own listener instance; the popup menu builds further
        // instances of the same classes.
        tltmAdd.addSelectionListener(new AddSelectionListener());

        ToolItem tltmUpdate = new ToolItem(toolBar, SWT.NONE);
        tltmUpdate.setText(CommonMessages.Edit);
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

        ToolItem tltmDeviceSearch = new ToolItem(toolBar, SWT.NONE);
        tltmDeviceSearch.setText("一键搜索设备");
        tltmDeviceSearch.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/search.png"));
        tltmDeviceSearch.setEnabled(true);
        // Opens the device search dialog. Like Add and Import, it needs no selection.
        tltmDeviceSearch.addSelectionListener(new DeviceSearchSelectionListener());

        ToolItem tltmTest = new ToolItem(toolBar, SWT.NONE);
        tltmTest.setText(Messages.DevicePart_TestConnectivity);
        tltmTest.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/connect.png"));
        tltmTest.setEnabled(false);
        tltmTest.setData("showWhenSelected", true);
        tltmTest.addSelectionListener(new TestSelectionListener());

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
        tltmRefresh.addSelectionListener(new RefreshSelectionListener());
    }

    /**
     * Mirrors the toolbar, except for the device search item, using new instances of the same
     * listener classes. Its items use the same "showWhenSelected" key, so ViewMenuChange keeps the
     * menu and the toolbar in step.
     */
    private void createPopupMenu(Table table) {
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

        // Attaching the menu to the table makes it appear on right-click over the rows.
        table.setMenu(menu);
    }

    /**
     * Receives the device refresh topic on the UI thread. Any payload starts a reload, and the
     * payload "ConnectTest" also tests every device. The reload runs in the background while
     * deviceConnectTest queries the devices again on this thread, so the test starts from its own
     * freshly loaded list.
     */
    @Inject
    @Optional
    public void onDeviceDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/device/refresh") String data) {
        reloadTableData();
        if (data.equals("ConnectTest")) {
            this.deviceConnectTest();
        }
    }

    /**
     * The payload is ignored; the customer combo is refilled from a new query.
     */
    @Inject
    @Optional
    public void onCustomerDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/customer/refresh") String data) {
        cmbvCustomer.setInput(customerService.selectAll());
        cmbvCustomer.refresh();
    }

    /**
     * The payload is ignored; the region combo is refilled from a new "region" dictionary query.
     */
    @Inject
    @Optional
    public void onRegionDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/region/refresh") String data) {
        cmbvRegion.setInput(dictionaryItemService.selectByType("region"));
        cmbvRegion.refresh();
    }

    /**
     * 连通性测试事件的监听，更新设备状态，全部测试完成后弹出提示
     */
    void connectionTestEventHandle() {
        // These anonymous objects are Guava EventBus subscribers. The bus dispatches on the
        // parameter type of each @Subscribe method, so the two same-named methods here receive
        // different event types. Events can arrive off the UI thread, which is why each handler
        // posts its work with asyncExec before touching deviceVoList or the viewer.
        connectionTestEventHandler = new Object() {
            @Subscribe
            public void handleTaskPackageEndEvent(SingleTestActivatedEvent event) {
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // Rows are matched by id with Objects.equals, so a null id matches only
                        // another null id. The matched row takes the test's current state, and
                        // refresh then redraws its icon and background.
                        deviceVoList.forEach(p -> {
                            if (Objects.equals(p.getId(), event.getConnectionTest().getDeviceVo().getId())) {
                                p.setState(event.getConnectionTest().getDeviceState());
                            }
                        });
                        tableViewer.refresh();
                    }
                });

            }

            // Applies the state the ConnectionTest reports when it finishes, using the same id
            // match and refresh as the activation handler.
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
        // A second subscriber on the "messageEvent" channel shows one information dialog for each
        // AllTestsFinishedEvent it receives.
        Object MessageEventHandler = new Object() {
            @Subscribe
            public void handleTaskPackageEndEvent(AllTestsFinishedEvent event) {
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.openInformation(shell, CommonMessages.Info, Messages.DevicePart_113);
                    }
                });
            }
        };
        // predestroy uses the same channel name and object to unregister the table-updating
        // subscriber.
        EventBusUtil.register("tableViewerEventPart", connectionTestEventHandler);
        EventBusUtil.register("messageEvent", MessageEventHandler);

    }

    /**
     * Removes the table-updating subscriber when the part is disposed, so later test events no
     * longer post refreshes for this part's viewer.
     */
    @PreDestroy
    public void predestroy() {
        EventBusUtil.unregister("tableViewerEventPart", connectionTestEventHandler);
    }

    /**
     * 根据表格是否有选中项，切换工具栏和右键菜单项的可用状态
     */
    public void ViewMenuChange() {
        // Both loops apply the same rule: an item tagged "showWhenSelected" is enabled exactly
        // when the viewer selection is non-empty. Untagged items, including the separators, are
        // left as they are.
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

    /**
     * 判断设备都在不在线，true全部在线，否则false
     * 
     * @param deviceVos
     * @return true全部在线，否则false
     */
    private boolean checkIsOnline(List<DeviceVo> deviceVos) {
        // Stops at the first device that isn't ONLINE and warns once. For example, five selected
        // devices with two offline produce a single warning and false. An empty list returns true.
        for (DeviceVo deviceVo : deviceVos) {
            if (deviceVo.getState() != DeviceState.ONLINE) {
                MessageDialog.openWarning(shell, "提示", "巡检的设备必须全部在线，未在线的设备请先进行连通性测试！");
                return false; 
            }
        }
        return true;
    }

    /**
     * Builds an inspection task package from the selected devices in this order: online check,
     * InspectionConfigDialog, an optional firewall-setting dialog, then one OnlineTask per device.
     * Each dialog's cancel ends the action before anything is queued.
     */
    private class Add2TaskPackageSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
            List<DeviceVo> deviceVos = selection.toList();
            if (!checkIsOnline(deviceVos)) {
                return;
            }

            // The config dialog is made from the part context; once it closes without cancel, the
            // code reads "taskName" and "runThreads" from that same context.
            InspectionConfigDialog dialog = ContextInjectionFactory.make(InspectionConfigDialog.class, context);
            int iDialogCon = dialog.open();
            if (iDialogCon == Window.CANCEL) {
                return;
            }

            // A device stays out of this list only when its serial number is non-blank and, after
            // trimming, contains no space. For example, "AB12" stays out, while "AB 12", a blank
            // string or null are added.
            List<DeviceVo> noSerialList = new ArrayList<>();
            for (DeviceVo deviceVo : deviceVos) {
                if (!StringUtils.isBlank(deviceVo.getSerialNumber())) {
                    if (!deviceVo.getSerialNumber().trim().contains(" ")) {
                        continue;
                    }
                }
                noSerialList.add(deviceVo);
            }
            if (noSerialList.size() > 0) {
                // The devices are passed to PluginFirewallSettingDialog through the context key
                // "noSerialList", set before the dialog is created so it can be injected.
                context.set("noSerialList", noSerialList);
                PluginFirewallSettingDialog firewallDialog = ContextInjectionFactory
                        .make(PluginFirewallSettingDialog.class, context);
                iDialogCon = firewallDialog.open();
                // OK continues to task creation, cancel abandons the whole action, and any other
                // return code also continues.
                if (iDialogCon == Window.OK) {
                    firewallDialog.close();
                } else if (iDialogCon == Window.CANCEL) {
                    firewallDialog.close();
                    dialog.close();
                    return;
                }
            }

            // The package takes its id from IdGenerator and its name from the "taskName" context
            // entry.
            TaskPackage taskPackage = new TaskPackage(TaskPackageType.DEVICE, IdGenerator.getId1(),
                    (String) context.get("taskName"));

            // "runThreads" is stored as a String and parsed to a double. A missing or non-numeric
            // value makes parseDouble throw, which ends this handler before any task is created.
            TaskDispatcher.getInstance().startByConfig(Double.parseDouble((String) context.get("runThreads")));
            // Tasks are numbered from 1 in selection order. index only advances after a task is
            // added, so a device that fails doesn't leave a gap: three devices with the second
            // failing give tasks "1" and "2".
            int index = 1;
            User user = userService.getDefaultUser();
            List<String> errorList = new ArrayList<String>();
            // Walks the same selection object again, so it visits the same devices that passed the
            // online check.
            for (DeviceVo deviceVo : (List<DeviceVo>) selection.toList()) {
                try {
                    TaskOptions options = getTaskInfo(deviceVo, user);
                    // An unparsable device URI throws URISyntaxException, which the catch below
                    // records with the device name and IP.
                    URI uri = new URI(deviceVo.getUri());
                    OnlineTask task = new OnlineTask(Integer.toString(index), deviceVo.getPluginId(), options, uri);
                    task.setDebugOutput(new RiipDebugOutputStream());
                    taskPackage.addTask(task);

                    index++;
                } catch (Exception exp) {
                    errorList.add(Messages.DevicePart_126 + deviceVo.getName() + " IP:" + deviceVo.getIp());
                }
            }
            // Failures are joined one per line and shortened by abbreviate to at most 200
            // characters, ending in "..." when cut, then shown once after all devices have been
            // tried.
            if (errorList.size() > 0) {
                String errorStr = String.join("\n", errorList);
                String abbr = StringUtils.abbreviate(errorStr, 200);
                MessageDialog.openError(shell, CommonMessages.Error, Messages.DevicePart_0 + abbr);
            }
            // The package is queued and the task part opened only when at least one task was
            // built.
            if (taskPackage.getTaskItems().size() > 0) {
                TaskDispatcher.getInstance().addTaskPackage(taskPackage);
                PartUtils.openPart(context, "crrma.inspection.perspective",
                        "crrma.inspection.partdescriptor.TaskPart");
            }
        }
    }

    

    /**
     * Copies the device's identifying, version and customer fields into a new TaskOptions, then
     * adds the user's id and name. With a null user, the error is logged and the options are
     * returned without user fields. getType() is dereferenced directly, so the device needs a
     * non-null type.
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

        if (null == user) {
            LOGGER.error(Messages.DevicePart_125);
        } else {
            options.setUserId(user.getId());
            options.setUserName(user.getName());
        }

        return options;
    }

    /**
     * Reloads the table only when the import dialog returns IDialogConstants.CLIENT_ID; any other
     * result leaves the current rows in place.
     */
    private final class ImportSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            DeviceImportDialog dialog = ContextInjectionFactory.make(DeviceImportDialog.class, context);
            if (dialog.open() == IDialogConstants.CLIENT_ID) {
                reloadTableData();
            }
        }
    }

    /**
     * Reuses the edit action with a null event. UpdateSelectionListener ignores its event argument
     * and reads the current viewer selection instead.
     */
    class TableViewDoubleClickEventListener implements IDoubleClickListener {
        @Override
        public void doubleClick(DoubleClickEvent event) {
            new DevicePart.UpdateSelectionListener().widgetSelected(null);
        }
    }

    /**
     * Every viewer selection change, including the programmatic clears in reloadTableData and the
     * footer, goes through here to update the selection-only items.
     */
    class TableViewSelectionChangeListener implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            ViewMenuChange();
        }
    }

    /**
     * Puts a blank DeviceVo and purpose "insert" into the part context before building
     * DeviceEditDialog from it, so the dialog can be injected with both. These entries stay in the
     * context after the dialog closes, until another action overwrites them.
     */
    class AddSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            DeviceVo deviceVo = new DeviceVo();
            context.set(DeviceVo.class, deviceVo);
            context.set("purpose", "insert");
            DeviceEditDialog dialog = ContextInjectionFactory.make(DeviceEditDialog.class, context);
            if (dialog.open() == IDialogConstants.CLIENT_ID) {
                reloadTableData();
            }
        }
    }

    /**
     * Same flow as the add action, but with the first selected row and purpose "update". With
     * several rows selected, only the first is edited, and the reload follows only a CLIENT_ID
     * result.
     */
    class UpdateSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
            DeviceVo deviceVo = (DeviceVo) selection.getFirstElement();
            context.set(DeviceVo.class, deviceVo);
            context.set("purpose", "update");
            DeviceEditDialog dialog = ContextInjectionFactory.make(DeviceEditDialog.class, context);
            if (dialog.open() == IDialogConstants.CLIENT_ID) {
                reloadTableData();
            }
        }
    }

    /**
     * Asks for confirmation showing the selected count, deletes every selected id in one batch
     * call, and reloads only when the service reports success. For example, three selected rows
     * produce one call with three ids. The local deviceVoList shadows the field, so the table's
     * list is untouched until the reload replaces it.
     */
    class RemoveSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
            List<DeviceVo> deviceVoList = (List<DeviceVo>) selection.toList();
            if (MessageDialog.openQuestion(shell, CommonMessages.Info,
                    Messages.DevicePart_119 + deviceVoList.size() + Messages.DevicePart_120)) {
                List<String> ids = deviceVoList.stream().map(DeviceVo::getId).collect(Collectors.toList());
                boolean flag = deviceService.batchDeleteByPrimaryKey(ids);
                if (flag) {
                    reloadTableData();
                } else {
                    MessageDialog.openError(shell, CommonMessages.Info, Messages.DevicePart_124);
                }
            }
        }
    }

    /**
     * Starts the same background reload used after every successful dialog.
     */
    class RefreshSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            reloadTableData();
        }
    }

    /**
     * Tests only the selected rows, unlike deviceConnectTest, which reloads and tests every
     * device. Setup failures for a device are logged and skipped, and the manager then starts the
     * tests that were added. Results reach the table through the subscribers registered in
     * connectionTestEventHandle.
     */
    class TestSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            ConnectionTestManager connectionTestManager = new ConnectionTestManager();
            IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
            for (DeviceVo deviceVo : (List<DeviceVo>) selection.toList()) {
                try {
                    ConnectionTest connectionTest = new ConnectionTest(deviceService, deviceVo);
                    connectionTestManager.addConnectionTest(connectionTest);
                } catch (Exception exp) {
                    LOGGER.error("", exp);
                }
            }
            connectionTestManager.start();
        }
    }

    /**
     * Fills a copy of the .xls template found under workspace/template in the working directory
     * with one row per selected device, then writes it to the path chosen in a save dialog using
     * Apache POI's HSSF format.
     */
    class ExportSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
            ConnectionTestManager connectionTestManager = new ConnectionTestManager();
            File templateFile = new File(System.getProperty("user.dir") + "/workspace/template/device-export-template.xls");
            
            FileDialog dialog = new FileDialog(shell, SWT.SAVE);
            dialog.setFilterExtensions(new String[] { "*.xls" });
            dialog.setFileName("device");
            String fileName = dialog.open();
            // FileDialog.open returns null when the user cancels, and then nothing is read or
            // written.
            if (null == fileName) {
                return;
            }
            // The target is built from the dialog's folder and file name; no .xls extension is
            // added here.
            File outputFile = new File(dialog.getFilterPath() + "/" + dialog.getFileName());
            // Resources open in order, so a missing template throws before the output file is
            // created. try-with-resources closes both streams on every path.
            try (FileInputStream inputStream = new FileInputStream(templateFile);
                 OutputStream outputStream = new FileOutputStream(outputFile);){
                HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
                HSSFSheet sheet = workbook.getSheetAt(0);
                // Rows 0 and 1 belong to the template, so three selected devices fill rows 2, 3
                // and 4.
                int rowIndex = 2;
                for (DeviceVo deviceVo : (List<DeviceVo>) selection.toList()) {
                    HSSFRow row = sheet.createRow(rowIndex);
                    // Columns 0 to 17 are written in a fixed order that has to line up with the
                    // template's header row.
                    row.createCell((short) 0).setCellValue(deviceVo.getName());
                    row.createCell((short) 1).setCellValue(deviceVo.getIp());
                    row.createCell((short) 2).setCellValue(deviceVo.getProtocol());
                    // The port is passed to the double overload of setCellValue, so it is stored
                    // as a numeric cell rather than text.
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
                    rowIndex++;
                }
                workbook.write(outputStream);
                outputStream.close();
                MessageDialog.openInformation(shell, CommonMessages.Info, Messages.DevicePart_139);
                return;
            } catch (Exception exp) {
                LOGGER.error(Messages.DevicePart_140, exp);
                MessageDialog.openError(shell, CommonMessages.Info, Messages.DevicePart_140);
            }
        }
    }

    /**
     * Base for every column's label provider, so all cells of a row share the background for the
     * device's state. Subclasses override getText, and the state column also overrides getImage.
     */
    class MarkColumnLabelProvider extends ColumnLabelProvider {
        @Override
        public Color getBackground(Object element) {
            DeviceVo deviceVo = (DeviceVo) element;
            if (deviceVo.getState() == DeviceState.OFFLINE) {
                return SWTResourceManager.getColor(RGB_OFFLINE);
            }
            if (deviceVo.getState() == DeviceState.UNKNOWN) {
                return SWTResourceManager.getColor(RGB_UNKNOWN);
            }
            return SWTResourceManager.getColor(RGB_DEFAULT);
        }

        /**
         * Both branches return RGB_FOREGROUND_DEFAULT, so the text color is the same for every
         * state.
         */
        public Color getForeground(Object element) {
            DeviceVo deviceVo = (DeviceVo) element;
            if (deviceVo.getState() == DeviceState.OFFLINE) {
                return SWTResourceManager.getColor(RGB_FOREGROUND_DEFAULT);
            }
            return SWTResourceManager.getColor(RGB_FOREGROUND_DEFAULT);
        }
    }

    /**
     * Opens DeviceSearchDialog from the part context and reloads the table when it returns
     * IDialogConstants.CLIENT_ID.
     */
    class DeviceSearchSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            DeviceSearchDialog dialog = ContextInjectionFactory.make(DeviceSearchDialog.class, context);
            if (dialog.open() == IDialogConstants.CLIENT_ID) {
                reloadTableData();
            }
        }
    }

}
