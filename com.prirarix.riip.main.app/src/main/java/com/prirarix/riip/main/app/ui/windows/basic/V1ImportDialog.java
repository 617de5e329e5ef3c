/*
 * Previews customers and devices read from a V1 installation's H2 database, then copies them into
 * the current database. createDialogArea builds a browse button and two tabbed tables, then looks
 * up the install folder in the Windows registry. When a folder is found, it schedules reloadV1Data
 * so that loading starts after the dialog appears. reloadV1Data reads both lists on a background
 * thread into the customerList and deviceVoList fields, then fills the tables back on the UI
 * thread. Either bottom button runs importV1Data over those same fields, publishes refresh events
 * and closes the dialog; the browse button lets the user pick another folder, which is checked for
 * a database file before reloading.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.V1DbReadService;
import com.prirarix.riip.main.app.utils.WinRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V1ImportDialog extends Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(V1ImportDialog.class);

    /**
     * Active shell captured by the constructor. It is the parent of every message, directory and
     * progress dialog opened here, including those opened from background callbacks.
     */
    private Shell shell;

    @Inject
    private DeviceService deviceService;

    @Inject
    private CustomerService customerService;

    private Button btnGetInstallLocation;
    private Table tblDevice;
    private TableViewer tblvDevice;
    private Label label;
    private TabFolder tabFolder;
    private Table tblCustomer;
    private TableViewer tblvCustomer;
    /**
     * Set by the background read in reloadV1Data and consumed by importV1Data. It is null until a
     * read has completed, and each later reload replaces it with a new list.
     */
    private List<Customer> customerList;
    /**
     * Same lifecycle as customerList. Rows whose plugin id is empty are drawn red in the preview
     * and are reported again after import.
     */
    private List<DeviceVo> deviceVoList;

    /**
     * Used after a successful import to tell other parts of the application that customer and
     * device data changed.
     */
    @Inject
    private IEventBroker eventBroker;

    /**
     * Create the dialog.
     * 
     * @param shell
     */
    @Inject
    public V1ImportDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
        // Passes the shell to the JFace Dialog as its parent and keeps it for the message dialogs.
        // The injected fields are filled only after construction, so they cannot be used here.
        super(shell);
        this.shell = shell;
    }

    @PostConstruct
    public void postConstruct() {

    }

    /**
     * Create contents of the dialog.
     * 
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // The base class returns a Composite with a one-column GridLayout, so the controls added
        // below stack vertically in creation order: browse button, preview label, tab folder,
        // message label.
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout layout = (GridLayout) container.getLayout();

        btnGetInstallLocation = new Button(container, SWT.NONE);
        btnGetInstallLocation.setImage(ResourceManager.getPluginImage(
                "com.prirarix.riip.main.app",
                "icons/logo32.png"));
        btnGetInstallLocation.setText(Messages.V1ImportDialog_2);
        // Lets the user point at a V1 installation by hand. The button stays usable whether or not
        // the registry lookup below succeeds.
        btnGetInstallLocation.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
                String path = dialog.open();
                // open returns null when the user cancels, and then nothing changes. After a
                // selection, the dialog's filter path holds the chosen directory, and that is what
                // gets validated.
                if (path != null) {
                    String installLocation = dialog.getFilterPath();
                    System.out.println(installLocation);
                    // Only a folder holding one of the two H2 database files triggers a reload.
                    // Otherwise the tables keep their previous contents and an error is shown.
                    if (isValidInstallLocation(installLocation)) {
                        reloadV1Data(installLocation);
                    } else {
                        MessageDialog.openError(
                                shell,
                                CommonMessages.Error,
                                Messages.V1ImportDialog_4);
                    }
                }
            }
        });

        label = new Label(container, SWT.NONE);
        label.setImage(ResourceManager.getPluginImage(
                "com.prirarix.riip.main.app",
                "icons/search.png"));
        label.setText(CommonMessages.Preview);

        // Grabs spare space in both directions and fills vertically, but stays left-aligned at its
        // preferred width horizontally.
        tabFolder = new TabFolder(container, SWT.NONE);
        tabFolder.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1));

        Label messageLabel = new Label(container, 0);
        messageLabel.setAlignment(SWT.CENTER);
        messageLabel.setText(Messages.V1ImportDialog_0);

        // The tabs and their viewers must exist before any reload, because both the delayed load
        // below and the browse button write into tblvCustomer and tblvDevice.
        createTab1();
        createTab2();

        String installLocation = getInstallLocationFromRegister();
        // A null location covers both a missing registry value and any failure while reading it.
        // The user is told, and must then use the browse button instead.
        if (installLocation == null) {
            MessageDialog.openError(
                    shell,
                    CommonMessages.Error,
                    Messages.V1ImportDialog_10);
            btnGetInstallLocation.setEnabled(true);
        } else {
            final String localInstallLocation = installLocation;

            // load after a short delay so the dialog is shown first
            Timer timer = new Timer();
            // The TimerTask runs on the timer's own thread after 200 ms, so it only hands
            // reloadV1Data to the UI thread. Opening the progress dialog and touching the viewers
            // from the timer thread would fail SWT's thread check.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // asyncExec queues the reload on the UI thread and returns at once, so the
                    // timer thread finishes while the dialog keeps opening.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            reloadV1Data(localInstallLocation);
                        }
                    });
                }
            }, 200);
        }

        return container;
    }

    /**
     * Returns true when either health.h2.db or health.mv.db exists under the folder's h2
     * subfolder, which covers both H2 file layouts. For example, /opt/v1 is checked as
     * /opt/v1/h2/health.h2.db and /opt/v1/h2/health.mv.db.
     */
    private boolean isValidInstallLocation(String installLocation) {
        File dbFile1 = new File(installLocation + "/h2/health.h2.db");
        File dbFile2 = new File(installLocation + "/h2/health.mv.db");
        if (!dbFile1.exists() && !dbFile2.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the V1 data under a cancelable progress dialog. Because run is called with fork true,
     * the runnable executes on a worker thread, so every widget update and error dialog is posted
     * back to the UI thread with asyncExec.
     */
    private void reloadV1Data(final String installLocation) {
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InterruptedException {
                monitor.beginTask(Messages.V1ImportDialog_Reading, 2);
                try {

                    // A new reader is opened on the given folder for each reload. Customers are
                    // read before devices, and both results are stored in the fields before any
                    // table sees them.
                    V1DbReadService dbReadService = new V1DbReadService(installLocation);
                    customerList = dbReadService.getCustomers();
                    monitor.worked(1);
                    deviceVoList = dbReadService.getDevices();
                    monitor.worked(2);

                    // Posted rather than run inline because this code is on the worker thread. The
                    // posted block reads the fields only when it runs on the UI thread.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            tblvCustomer.setInput(customerList);
                            tblvCustomer.refresh();

                            // setInput builds one table item per device in list order, so item i
                            // carries the DeviceVo shown in that row. Colouring has to come after
                            // setInput, because only then do the items exist.
                            tblvDevice.setInput(deviceVoList);
                            // 对于V1中无法识别的device，用红色显示
                            for (int i = 0; i < tblvDevice.getTable().getItemCount(); i++) {
                                DeviceVo deviceVo = (DeviceVo) tblvDevice.getTable().getItem(i).getData();
                                // Each row's data is the DeviceVo the content provider put there.
                                // A plugin id equal to the empty string marks the row for a red
                                // foreground; that colour comes from the system palette, so it
                                // needs no disposal.
                                if (deviceVo.getPluginId().equals("")) {
                                    Color color = Display.getDefault().getSystemColor(SWT.COLOR_RED);
                                    tblvDevice.getTable().getItem(i).setForeground(color);
                                }

                            }
                            tblvDevice.refresh();
                        }
                    });

                } catch (Exception e) {
                    // Any exception from either read ends up here. The user sees one combined
                    // error message, and the tables keep whatever they showed before.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openError(
                                    shell,
                                    CommonMessages.Error,
                                    Messages.V1ImportDialog_16 + Messages.V1ImportDialog_17 + Messages.V1ImportDialog_18);
                        }
                    });
                }
                // Reached on success and on failure alike, so the monitor's task is always ended.
                monitor.done();
            }
        };
        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // The first argument forks the runnable to a worker thread and the second lets the
            // user cancel. run keeps processing UI events until the worker returns, which is what
            // lets the posted table updates run.
            dialog.run(true, true, runnable);
        } catch (Exception exp) {
            // Failures reported by run itself are only logged; the dialog stays open.
            LOGGER.error("", exp);
        }
    }

    /**
     * Builds the customer tab: one viewer with seven text columns over a List of Customer. Each
     * label provider casts the row element back to Customer.
     */
    void createTab1() {
        TabItem tbtmNewItem = new TabItem(tabFolder, SWT.NONE);
        tbtmNewItem.setImage(ResourceManager.getPluginImage(
                "com.prirarix.riip.main.app",
                "icons/customer-service-16.png"));
        tbtmNewItem.setText(CommonMessages.CustomerInfo);

        tblvCustomer = new TableViewer(tabFolder, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        // ArrayContentProvider accepts the List later passed to setInput and turns each element
        // into one row.
        tblvCustomer.setContentProvider(new ArrayContentProvider());
        tblCustomer = tblvCustomer.getTable();
        tblCustomer.setLinesVisible(true);
        tblCustomer.setHeaderVisible(true);
        // The table, not the viewer, becomes the tab's control. It was created with tabFolder as
        // its parent, as TabItem.setControl requires.
        tbtmNewItem.setControl(tblCustomer);

        TableViewerColumn tableViewerColumn = new TableViewerColumn(tblvCustomer, SWT.NONE);
        TableColumn tblclmnArchiveId = tableViewerColumn.getColumn();
        tblclmnArchiveId.setWidth(150);
        tblclmnArchiveId.setText(Messages.V1ImportDialog_ArchiveId);
        tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Customer customer = (Customer) element;
                return customer.getArchiveId();
            }
        });

        TableViewerColumn tableViewerColumn_2 = new TableViewerColumn(tblvCustomer, SWT.NONE);
        TableColumn tblclmnName = tableViewerColumn_2.getColumn();
        tblclmnName.setWidth(200);
        tblclmnName.setText(CommonMessages.Name);
        tableViewerColumn_2.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Customer customer = (Customer) element;
                return customer.getName();
            }
        });

        TableViewerColumn tableViewerColumn_1 = new TableViewerColumn(tblvCustomer, SWT.NONE);
        TableColumn tblclmnType = tableViewerColumn_1.getColumn();
        tblclmnType.setWidth(100);
        tblclmnType.setText(CommonMessages.Type);
        tableViewerColumn_1.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Customer customer = (Customer) element;
                return customer.getType();
            }
        });

        TableViewerColumn tableViewerColumn_6 = new TableViewerColumn(tblvCustomer, SWT.NONE);
        TableColumn tblclmnContactPerson = tableViewerColumn_6.getColumn();
        tblclmnContactPerson.setWidth(120);
        tblclmnContactPerson.setText(Messages.V1ImportDialog_ContactPerson);
        tableViewerColumn_6.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Customer customer = (Customer) element;
                return customer.getContactPerson();
            }
        });

        TableViewerColumn tableViewerColumn_5 = new TableViewerColumn(tblvCustomer, SWT.NONE);
        TableColumn tblclmnContactPersonRole = tableViewerColumn_5.getColumn();
        tblclmnContactPersonRole.setWidth(100);
        tblclmnContactPersonRole.setText(Messages.V1ImportDialog_ContactPersonRole);
        tableViewerColumn_5.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Customer customer = (Customer) element;
                return customer.getContactPersonRole();
            }
        });

        TableViewerColumn tableViewerColumn_4 = new TableViewerColumn(tblvCustomer, SWT.NONE);
        TableColumn tblclmnProvince = tableViewerColumn_4.getColumn();
        tblclmnProvince.setWidth(100);
        tblclmnProvince.setText(Messages.V1ImportDialog_Province);
        tableViewerColumn_4.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Customer customer = (Customer) element;
                return customer.getProvince();
            }
        });

        TableViewerColumn tblvclmnId = new TableViewerColumn(tblvCustomer, SWT.NONE);
        TableColumn tblclmnId = tblvclmnId.getColumn();
        tblclmnId.setWidth(350);
        tblclmnId.setText("id");
        tblvclmnId.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Customer customer = (Customer) element;
                return customer.getId();
            }
        });

    }

    /**
     * Builds the device tab with nineteen columns over a List of DeviceVo, using the same
     * cast-per-column label providers as the customer tab.
     */
    void createTab2() {
        TabItem tbtmNewItem_1 = new TabItem(tabFolder, SWT.NONE);
        tbtmNewItem_1.setImage(ResourceManager.getPluginImage(
                "com.prirarix.riip.main.app",
                "icons/server2.png"));
        tbtmNewItem_1.setText(CommonMessages.DeviceInfo);
        // Unlike the customer viewer, this one has no SWT.MULTI style, so only one row can be
        // selected at a time.
        tblvDevice = new TableViewer(tabFolder, SWT.BORDER | SWT.FULL_SELECTION);
        tblDevice = tblvDevice.getTable();
        tbtmNewItem_1.setControl(tblDevice);
        tblDevice.setLinesVisible(true);
        tblDevice.setHeaderVisible(true);

        tblvDevice.setContentProvider(new ArrayContentProvider());

        TableViewerColumn tblvclmnName = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnName = tblvclmnName.getColumn();
        tblclmnName.setWidth(160);
        tblclmnName.setText(CommonMessages.DeviceName);
        tblvclmnName.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getName();
            }
        });

        TableViewerColumn tblvclmnIP = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnIP = tblvclmnIP.getColumn();
        tblclmnIP.setWidth(130);
        tblclmnIP.setText("IP");
        tblvclmnIP.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getIp();
            }
        });

        TableViewerColumn tblvclmnProtocol = new TableViewerColumn(tblvDevice, SWT.NONE);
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

        TableViewerColumn tblvclmnPort = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnPort = tblvclmnPort.getColumn();
        tblclmnPort.setWidth(80);
        tblclmnPort.setText(CommonMessages.Port);
        tblvclmnPort.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                // Port is a primitive int and is turned into text here; a port of 22 shows as
                // "22".
                return Integer.toString(deviceVo.getPort());
            }
        });

        TableViewerColumn tblvclmnUsername = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnUsername = tblvclmnUsername.getColumn();
        tblclmnUsername.setWidth(80);
        tblclmnUsername.setText(CommonMessages.Username);
        tblvclmnUsername.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getUsername();
            }
        });

        TableViewerColumn tblvclmnPassword = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnPassword = tblvclmnPassword.getColumn();
        tblclmnPassword.setWidth(80);
        tblclmnPassword.setText(CommonMessages.Password);
        tblvclmnPassword.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getPassword();
            }
        });

        TableViewerColumn tblvclmnSuperUsername = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnSuperUsername = tblvclmnSuperUsername.getColumn();
        tblclmnSuperUsername.setWidth(80);
        tblclmnSuperUsername.setText(CommonMessages.SuperUsername);
        tblvclmnSuperUsername.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getSuperUsername();
            }
        });

        TableViewerColumn tblvclmnSuperPassword = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnSuperPassword = tblvclmnSuperPassword.getColumn();
        tblclmnSuperPassword.setWidth(80);
        tblclmnSuperPassword.setText(CommonMessages.SuperPassword);
        tblvclmnSuperPassword.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getSuperPassword();
            }
        });

        TableViewerColumn tblvclmnEncoding = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnEncoding = tblvclmnEncoding.getColumn();
        tblclmnEncoding.setWidth(80);
        tblclmnEncoding.setText(CommonMessages.Encoding);
        tblvclmnEncoding.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getEncoding();
            }
        });

        // The empty-value test that colours a row red in reloadV1Data, and that importV1Data
        // reports per device, applies to the value shown in this column.
        TableViewerColumn tblvclmnPluginId = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnPluginId = tblvclmnPluginId.getColumn();
        tblclmnPluginId.setWidth(250);
        tblclmnPluginId.setText(CommonMessages.PluginId);
        tblvclmnPluginId.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getPluginId();
            }
        });

        TableViewerColumn tblvclmnCustomer = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnCustomer = tblvclmnCustomer.getColumn();
        tblclmnCustomer.setWidth(150);
        tblclmnCustomer.setText(CommonMessages.Customer);
        // Shows the raw customer id stored on the DeviceVo, not the customer's name.
        tblvclmnCustomer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getCustomerId();
            }
        });

        TableViewerColumn tblvclmnRegion = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnRegion = tblvclmnRegion.getColumn();
        tblclmnRegion.setWidth(100);
        tblclmnRegion.setText(CommonMessages.Region);
        tblvclmnRegion.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getRegion();
            }
        });

        TableViewerColumn tblvclmnType = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnType = tblvclmnType.getColumn();
        tblclmnType.setWidth(70);
        tblclmnType.setText(CommonMessages.Type);
        tblvclmnType.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                // Type is an object whose getText supplies the label, unlike the plain string
                // fields in the other columns.
                return deviceVo.getType().getText();
            }
        });

        TableViewerColumn tblvclmnModel = new TableViewerColumn(tblvDevice, SWT.NONE);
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

        TableViewerColumn tblvclmnSerialNumber = new TableViewerColumn(tblvDevice, SWT.NONE);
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

        TableViewerColumn tblvclmnHardwareVersion = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnHardwareVersion = tblvclmnHardwareVersion.getColumn();
        tblclmnHardwareVersion.setWidth(200);
        tblclmnHardwareVersion.setText(CommonMessages.HardwareVersion);
        tblvclmnHardwareVersion.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getHardwareVersion();
            }
        });

        TableViewerColumn tblvclmnSoftwareVersion = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnSoftwareVersion = tblvclmnSoftwareVersion.getColumn();
        tblclmnSoftwareVersion.setWidth(300);
        tblclmnSoftwareVersion.setText(CommonMessages.SoftwareVersion);
        tblvclmnSoftwareVersion.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getSoftwareVersion();
            }
        });

        TableViewerColumn tblvclmnVendorId = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnVendorId = tblvclmnVendorId.getColumn();
        tblclmnVendorId.setWidth(70);
        tblclmnVendorId.setText(CommonMessages.Vendor);
        tblvclmnVendorId.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getVendorId();
            }
        });

        TableViewerColumn tblvclmnId = new TableViewerColumn(tblvDevice, SWT.NONE);
        TableColumn tblclmnId = tblvclmnId.getColumn();
        tblclmnId.setWidth(350);
        tblclmnId.setText("id");
        tblvclmnId.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                DeviceVo deviceVo = (DeviceVo) element;
                return deviceVo.getId();
            }
        });
    }

    /**
     * Create contents of the button bar.
     * 
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Overriding this without calling the base method replaces the usual OK and Cancel buttons
        // entirely. Each button acts through its own listener rather than through buttonPressed.
        Button importButton = createButton(parent, IDialogConstants.CLIENT_ID, Messages.V1ImportDialog_51, true);
        importButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                try {
                    // importV1Data shows its own summary dialog first. The events are sent and the
                    // dialog is closed only if it returns without throwing.
                    importV1Data();
                    // IEventBroker.send delivers synchronously, so subscribers refresh their views
                    // before close runs.
                    eventBroker.send("com/prirarix/riip/main/app/customer/refresh", "无");
                    eventBroker.send("com/prirarix/riip/main/app/device/refresh", "无");
                    // The return code tells the opener that an import happened; close then
                    // disposes the dialog, and open() returns CLIENT_ID.
                    setReturnCode(IDialogConstants.CLIENT_ID);
                    close();
                } catch (Exception exp) {
                    // An exception thrown mid-import leaves earlier inserts in place, because
                    // nothing here undoes them. The dialog stays open and shows the exception's
                    // message.
                    LOGGER.error(Messages.V1ImportDialog_56, exp);
                    MessageDialog.openError(
                            shell,
                            CommonMessages.Info,
                            Messages.V1ImportDialog_58 + exp.getMessage());
                }
            }
        });

        // Performs the same import as the button above. The only difference is the payload of the
        // device refresh event, which here is ConnectTest.
        Button testbutton = createButton(parent, IDialogConstants.CLIENT_ID, Messages.V1ImportDialog_59, true);
        testbutton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                try {
                    importV1Data();
                    eventBroker.send("com/prirarix/riip/main/app/customer/refresh", "无");
                    eventBroker.send("com/prirarix/riip/main/app/device/refresh", "ConnectTest");
                    setReturnCode(IDialogConstants.CLIENT_ID);
                    close();
                } catch (Exception exp) {
                    LOGGER.error(Messages.V1ImportDialog_64, exp);
                    MessageDialog.openError(
                            shell,
                            CommonMessages.Info,
                            Messages.V1ImportDialog_66 + exp.getMessage());
                }
            }
        });
    }

    /**
     * Import V1 data into current database.
     * 
     * @throws Exception
     */
    public void importV1Data() throws Exception {
        // Inserts all customers first, then all devices, adding one message for each insert that
        // returns false instead of stopping. Exceptions from the services propagate to the calling
        // button handler. This needs a prior successful load to have set customerList and
        // deviceVoList.
        List<String> errorList = new ArrayList<String>();
        for (Customer customer : customerList) {
            boolean customerInserted = customerService.insert(customer);
            if (!customerInserted) {
                errorList.add(Messages.V1ImportDialog_67 + customer.getName());
            }
        }
        for (DeviceVo deviceVo : deviceVoList) {
            boolean deviceInserted = deviceService.insert(deviceVo);
            if (!deviceInserted) {
                errorList.add(Messages.V1ImportDialog_68 + deviceVo.getIp());
            }
        }

        // 对于V1中无法识别的device
        for (DeviceVo deviceVo : deviceVoList) {
            // This pass runs after the insert loop, so a device with an empty plugin id is still
            // inserted. If its insert also failed, it gets two messages.
            boolean pluginMissing = deviceVo.getPluginId().equals("");
            if (pluginMissing) {
                errorList.add(Messages.V1ImportDialog_70 + deviceVo.getIp());
            }
        }

        // Example: three customers and two devices that all insert, none with an empty plugin id,
        // leave the list empty and produce a plain information dialog.
        if (errorList.size() == 0) {
            MessageDialog.openInformation(
                    shell,
                    CommonMessages.Info,
                    Messages.V1ImportDialog_72);
        } else {
            String errorStr = String.join("\n", errorList);
            // The joined messages are cut to 400 characters. Commons-lang abbreviate keeps the
            // first 397 and appends "...", so a 500-character list shows its first lines followed
            // by an ellipsis.
            String abbr = StringUtils.abbreviate(errorStr, 400);
            MessageDialog
                    .openWarning(
                            shell,
                            CommonMessages.Info,
                            Messages.V1ImportDialog_75 + abbr);
        }
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        // Fixed starting size in pixels, whatever the tables' preferred sizes. The device columns
        // alone add up to 2550 pixels, so they cannot all be visible at once at this size.
        return new Point(1059, 720);
    }

    /**
     * Returns the folder stored in the Location value, or null when neither key has it or the read
     * throws.
     */
    private String getInstallLocationFromRegister() {
        // On 64-bit Windows, the Wow6432Node key is where values written by 32-bit installers are
        // kept. The plain key is tried only when that lookup gives null.
        try {
            // 先尝试32位 (0x80000002 = HKEY_LOCAL_MACHINE)
            String installLocation = WinRegistry.readString(
                    0x80000002,
                    "SOFTWARE\\Wow6432Node\\PriraRix\\RIIP",
                    "Location");
            // 再尝试64位
            if (installLocation == null) {
                installLocation = WinRegistry.readString(
                        0x80000002,
                        "SOFTWARE\\PriraRix\\RIIP",
                        "Location");
            }
            System.out.println(Messages.V1ImportDialog_80 + installLocation);
            return installLocation;
        } catch (Exception e) {
            // Any exception from WinRegistry is swallowed and reported as null, which
            // createDialogArea treats exactly like a missing value.
            return null;
        }
    }
}
