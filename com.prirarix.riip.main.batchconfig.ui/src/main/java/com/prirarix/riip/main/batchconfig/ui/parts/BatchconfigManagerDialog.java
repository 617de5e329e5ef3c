/*
 * Shows live progress for the first batch-configuration task package in a dialog that has no
 * buttons. createDialogArea builds a progress bar, sized from that package's task count, and a
 * five-column table of its tasks, then starts a java.util.Timer. Each tick hands work to the SWT
 * UI thread, which re-reads package index 0 from the BatchconfigTaskManager singleton, re-sets the
 * table input and moves the bar to the finished count. When the finished count equals the number
 * of task items, it opens the history part, sends a Refresh event with the package id and closes.
 * close cancels the timer and removes that package from the manager, so the manager's list must
 * hold at least one package whenever the dialog area is built or closed.
 */
package com.prirarix.riip.main.batchconfig.ui.parts;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.main.batchconfig.ui.domain.BatchconfigTaskManager;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigTask;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigTaskPackage;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchconfigManagerDialog extends Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchMethodDialog.class);

    private static final Image IMAGE_ONLINE = ResourceUtil
            .getImage("platform:/plugin/com.prirarix.riip.main.app/icons/connect.png");
    private static final Image IMAGE_OFFLINE = ResourceUtil
            .getImage("platform:/plugin/com.prirarix.riip.main.app/icons/disconnect.png");
    private static final Image IMAGE_INKNOWN = ResourceUtil
            .getImage("platform:/plugin/com.prirarix.riip.main.app/icons/unknown.png");

    private static final Image IMAGE_TESTING = ResourceUtil
            .getImage("platform:/plugin/com.prirarix.riip.main.app/icons/arrow_refresh.png");

    @Inject
    private EPartService partService;

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private IEclipseContext context;

    @Inject
    private CustomerService customerService;

    @Inject
    private UserService userService;

    private Shell shell;

    private Button queryConfigBtn;
    private Text text;

    private Text configPath;
    private Button btnRadio1;
    private Button btnRadio2;

    private Table table;
    private Timer timer;

    private TableViewerColumn tblvclmnState;
    private TableColumn tblclmnState;
    private TableColumn tblclmnId;
    private TableViewerColumn tblvclmnId;
    private TableColumn tblclmnName;
    private TableViewerColumn tblvclmnName;
    private TableColumn tblclmnIP;
    private TableViewerColumn tblvclmnIP;
    private TableColumn tblclmnError;
    private TableViewerColumn tblvclmnError;

    private TableViewer tableViewer;
    private TableViewerColumn tblvclmnPerConfig;
    private TableViewer tblclmnPerConfig;

    private ProgressBar progressBar;

    @Inject
    public BatchconfigManagerDialog(@Named("activeShell") Shell parentShell) {
        super(parentShell);
        // Replaces JFace's default dialog shell style rather than adding to it, so only the close
        // and resize trims are requested.
        setShellStyle(SWT.CLOSE | SWT.RESIZE);
        shell = parentShell;
    }

    @PostConstruct
    public void postConstruct() {

    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // The two-column grid is filled in order. The blank labels use up cells so that, row by
        // row, the text label, the progress bar and the table all land in the second column and
        // the first column stays empty.
        container.setLayout(new GridLayout(2, false));
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label lblNewLabel = new Label(container, SWT.NONE);
        lblNewLabel.setText(CommonMessages.BatchconfigManagerDialog_lblNewLabel_text);
        new Label(container, SWT.NONE);

        progressBar = new ProgressBar(container, SWT.NONE);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        progressBar.setState(SWT.NORMAL);
        // The maximum comes from the first package's getTaskCount, while the selection later
        // follows getTaskFinishedCount. For example, with 5 tasks and 3 finished, the bar shows 3
        // of 5. get(0) throws IndexOutOfBoundsException if the manager holds no package.
        progressBar.setMaximum(BatchconfigTaskManager.getInstance().getTaskList().get(0).getTaskCount());

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);

        // ArrayContentProvider accepts the task-item collection passed to setInput on each tick,
        // so every row element is one ConfigTask.
        tableViewer.setContentProvider(new ArrayContentProvider());
        table = tableViewer.getTable();
        GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        // A fixed height hint keeps the table at 432 pixels tall rather than its computed
        // preferred height; the fill flags still let it grow with the shell.
        gd_table.heightHint = 432;
        table.setLayoutData(gd_table);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        tblvclmnId = new TableViewerColumn(tableViewer, SWT.NONE);
        tblclmnId = tblvclmnId.getColumn();
        tblclmnId.setWidth(180);
        tblclmnId.setText(CommonMessages.Id);
        tblvclmnId.setLabelProvider(new TblvclmnIdColumnLabelProvider());

        tblvclmnState = new TableViewerColumn(tableViewer, SWT.NONE);
        tblclmnState = tblvclmnState.getColumn();
        tblclmnState.setWidth(196);
        tblclmnState.setText(CommonMessages.State);
        tblvclmnState.setLabelProvider(new TblvclmnStateColumnLabelProvider());

        tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
        tblclmnIP = tblvclmnIP.getColumn();
        tblclmnIP.setWidth(163);
        tblclmnIP.setText("IP");
        tblvclmnIP.setLabelProvider(new TblvclmnIPColumnLabelProvider());

        tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
        tblclmnName = tblvclmnName.getColumn();
        tblclmnName.setWidth(179);
        tblclmnName.setText(CommonMessages.DeviceName);
        tblvclmnName.setLabelProvider(new TblvclmnNameColumnLabelProvider());

        tblvclmnError = new TableViewerColumn(tableViewer, SWT.NONE);
        tblclmnError = tblvclmnError.getColumn();
        tblclmnError.setWidth(312);
        tblclmnError.setText("异常原因");
        tblvclmnError.setLabelProvider(new TblvclmnErrorColumnLabelProvider());

        // Polling starts only after every column and its label provider exist, because the first
        // tick calls setInput and refresh on the viewer.
        refreshTaskTablePeriodically();
        return parent;
    }

    // Polls the first task package every second; once all tasks are finished, opens the history part and closes.
    void refreshTaskTablePeriodically() {
        // A no-argument Timer runs on its own non-daemon thread, which keeps ticking until close
        // cancels it.
        timer = new Timer();
        // Fixed-rate scheduling makes the first tick run after 200 ms and the later ones every
        // 1000 ms after that.
        timer.scheduleAtFixedRate(new TimerTask() {
            int i = 0;

            @Override
            public void run() {
                // SWT widgets may only be touched on the UI thread, so each timer tick queues its
                // work there with asyncExec and returns right away.
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        // A tick may already be queued when the dialog closes, so this disposal
                        // check makes that late tick do nothing.
                        if (!tableViewer.getTable().isDisposed()) {
                            // The package is fetched again on each tick instead of being cached,
                            // so the table always shows the manager's current first package.
                            ConfigTaskPackage configTaskPackage = BatchconfigTaskManager.getInstance().getTaskList().get(0);
                            tableViewer.setInput(configTaskPackage.getTaskItems());
                            tableViewer.refresh();
                            System.out.println("任务完成数：" + configTaskPackage.getTaskFinishedCount());
                            progressBar.setSelection(configTaskPackage.getTaskFinishedCount());
                            // Completion compares the item list's size with the finished count.
                            // With 4 items, the branch runs on the first tick that sees 4
                            // finished.
                            if (configTaskPackage.getTaskItems().size() == configTaskPackage.getTaskFinishedCount()) {
                                MPart part = partService.createPart("crrma.batchconfig.partdescriptor.BatchconfigHistoryPart");
                                partService.showPart(part, EPartService.PartState.ACTIVATE);
                                // IEventBroker.send delivers synchronously, so the history part's
                                // Refresh handlers run with this package id before close removes
                                // the package.
                                eventBroker.send("com/prirarix/riip/main/batchconfig/Refresh", configTaskPackage.getTaskPackageId());
                                // close runs here on the UI thread and cancels the timer, so no
                                // later tick reaches this branch again.
                                close();
                            }

                        }
                    }
                });
            }
        }, 200, 1000);
    }

    /**
     * Left empty so that no OK or Cancel buttons are created. The dialog ends only through the
     * close trim or when all tasks finish.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    }

    /**
     * Each label provider casts the row element to ConfigTask and returns one of its fields for
     * its column.
     */
    class TblvclmnStateColumnLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            ConfigTask configTask = (ConfigTask) element;
            return configTask.getState().getText();
        }
    }

    /**
     * Shows the task's package id rather than a per-task id.
     */
    class TblvclmnIdColumnLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            ConfigTask configTask = (ConfigTask) element;
            return configTask.getTaskPackageId();
        }
    }

    /**
     * The name and IP providers read through getDeviceVo, so every row's task needs a device
     * object.
     */
    class TblvclmnNameColumnLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            ConfigTask configTask = (ConfigTask) element;
            return configTask.getDeviceVo().getName();
        }
    }

    class TblvclmnIPColumnLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            ConfigTask configTask = (ConfigTask) element;
            return configTask.getDeviceVo().getIp();
        }
    }

    class TblvclmnErrorColumnLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            ConfigTask configTask = (ConfigTask) element;
            return configTask.getAbortReason();
        }
    }

    class CancelButtonSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Sets the return code to OK and does not close the dialog.
            setReturnCode(OK);
        }
    }

    @Override
    public boolean close() {
        if (timer != null) {
            // Cancelling first stops any further ticks from being scheduled after the package is
            // removed.
            timer.cancel();
        }
        BatchconfigTaskManager.getInstance().removeTaskById(
                BatchconfigTaskManager.getInstance().getTaskList().get(0).getTaskPackageId());
        boolean returnValue = super.close();
        return returnValue;
    }

    @Override
    protected Point getInitialSize() {
        // A fixed 1119 by 663 pixel size wins over the size computed from the content. It roughly
        // fits the five column widths, which add up to 1030 pixels.
        return new Point(1119, 663);
    }
}
