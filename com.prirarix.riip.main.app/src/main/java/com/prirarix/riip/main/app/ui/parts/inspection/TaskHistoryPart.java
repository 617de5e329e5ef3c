/*
 * Builds an Eclipse e4 view that lists task-package history records and lets the user drill into
 * each one. Selecting a package starts a background thread that reads every task's task-result.xml
 * into the middle table. The same thread then posts one request per task to a remote endpoint to
 * fill in log upload state, refreshing the table after each answer. Selecting a finished task
 * loads its rule-result.xml into the right-hand table, ordered by severity. Toolbar buttons, a
 * context menu and per-row icons share selection-based handlers for reports, log folders, log
 * upload and deleting a package's database row and directory. The volatile isStop/isOver flags and
 * the detailGeneration counter let a newer package selection stop and replace an older detail
 * thread.
 */
package com.prirarix.riip.main.app.ui.parts.inspection;

import com.google.gson.Gson;
import com.prirarix.rcp.common.table.ExportTable;
import com.prirarix.rcp.common.table.OperationLabelProvider;
import com.prirarix.rcp.common.utils.TableUtils;
import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.main.app.domain.TaskPackageScene;
import com.prirarix.riip.main.app.domain.TaskResultWithUploadState;
import com.prirarix.riip.main.app.dto.LogUploadStateDto;
import com.prirarix.riip.main.app.service.TaskPackageHistoryService;
import com.prirarix.riip.main.app.service.inspection.LogService;
import com.prirarix.riip.main.app.service.inspection.ReportHandlerService;
import com.prirarix.riip.main.app.ui.viewercomponents.rule.RuleResultComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.task.TaskPackageHistoryComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.task.TaskResultComparator;
import com.prirarix.riip.main.app.ui.windows.inspection.RuleResultDialog;
import com.prirarix.riip.main.app.ui.windows.inspection.TaskPackageHistoryDialog;
import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.main.app.utils.RuntimeUtils;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.utils.FileUtil;
import com.prirarix.riip.plugin.tool.utils.MultipartRequest;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskHistoryPart {
    /**
     * Raw SWT table behind tblvTaskPackageHistory, assigned in createTable1; it carries the header
     * sort indicators, the context menu and the tooltip.
     */
    private Table tblTaskPackageHistory;

    /**
     * Parent shell for every message dialog this part opens, including the confirmations that
     * guard deletion.
     */
    @Inject
    private Shell shell;

    /**
     * This part's DI context; dialogs are made from it, and RuleResultDialog reads the selected
     * task and rule result from values set into it.
     */
    @Inject
    private IEclipseContext context;

    /**
     * Checks whether a package directory already has logs, generates them and uploads them; used
     * by the open-log, upload and package-finished paths.
     */
    @Inject
    private LogService logService;

    @Inject
    private EPartService partService;

    /**
     * Stateful report generator: a package id is set first, then createAllReport is called, so the
     * two calls must stay in that order.
     */
    @Inject
    private ReportHandlerService reportHandlerService;

    /**
     * Loads history rows for a scene, renames a row by primary key and deletes rows; the table's
     * rows come from here, not from the filesystem.
     */
    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;

    /**
     * Each viewer has its own comparator instance, which stores the current sort column and
     * direction; header clicks change it and then read its direction back for the header arrow.
     */
    private TaskPackageHistoryComparator taskPackageHistoryComparator = new TaskPackageHistoryComparator();

    private TaskResultComparator taskResultComparator = new TaskResultComparator();

    private RuleResultComparator ruleResultComparator = new RuleResultComparator();

    /**
     * One formatter is shared by the begin-time and created-date label providers; those providers
     * run only on the UI thread, so the non-thread-safe SimpleDateFormat is not called
     * concurrently.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskHistoryPart.class);

    /**
     * Top viewer of package history; its selection drives the toolbar buttons, the popup menu, the
     * row operations and the detail tables.
     */
    TableViewer tblvTaskPackageHistory;
    /**
     * Created in createTable1 and left deactivated; onTaskPackageFinished activates it only long
     * enough to show a notice.
     */
    private DefaultToolTip toolTip1;
    private Table tblTaskResult;
    private TableViewer tblvTaskResult;
    private Table tblRuleResult;
    private TableViewer tblvRuleResult;
    /**
     * Host of the task-result table; createTable2 sets this field's layout, so it must be assigned
     * before that call, as postConstruct does.
     */
    private Composite composite_4;
    /**
     * Host of the rule-result table; createTable3 relies on this field being assigned first, the
     * same way.
     */
    private Composite composite_5;
    /**
     * Context-menu items whose enablement menuShown recomputes each time the menu opens, based on
     * the selection and on the package's logs folder.
     */
    private MenuItem mntmReport;
    private MenuItem mntmUpload;
    private MenuItem mntmOpen;
    /**
     * Toolbar buttons that start disabled; TableViewSelectionChangeListener enables them when a
     * package is selected and disables them when the selection is cleared.
     */
    private Button buttonReport;
    private Button buttonOpenLog;
    private Button buttonUpload;
    private Button btnClearSelect;

    /**
     * Static icons are loaded once when the class is initialised and shared by every instance; the
     * task end-state column picks among the completed, aborted and canceled ones.
     */
    private final static Image IMAGE_STANDBY = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/basket_remove.png");//$NON-NLS-1$
    private final static Image IMAGE_ACTIVE = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/cog.png");//$NON-NLS-1$
    private final static Image IMAGE_CANCELED = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/cancel.png");//$NON-NLS-1$
    private final static Image IMAGE_ABORTED = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/error.png");//$NON-NLS-1$
    private final static Image IMAGE_COMPLETED = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/flag_green.png");//$NON-NLS-1$

    /**
     * Set by showTaskDetail when a new package is picked while rows are shown; findLogUploadState
     * checks it after each task and leaves its loop early.
     */
    private volatile boolean isStop = false;
    /**
     * Set true by the detail thread on each way it finishes: null history, missing tasks folder,
     * or end of the upload-state loop; a new thread waits on it before reusing the shared flags.
     */
    private volatile boolean isOver = false;
    /**
     * Incremented once per showTaskDetail call; a thread whose captured value no longer matches
     * has been superseded and returns without touching the tables.
     */
    private volatile int detailGeneration = 0;
    /**
     * Task result currently selected in the middle table; the rule table's double-click handler
     * passes it to RuleResultDialog with the chosen rule.
     */
    private TaskResultWithUploadState taskResult;

    @Inject
    private EModelService modelService;
    @Inject
    private MApplication application;

    /**
     * Builds the part once: a toolbar row, then a vertical sash holding the package table above a
     * horizontal sash with the task-result and rule-result tables. createTable1 also starts the
     * first data load.
     */
    @PostConstruct
    public void postConstruct(final Composite parent) {
        parent.setLayout(new GridLayout(1, false));

        Composite composite_1 = new Composite(parent, SWT.NONE);
        composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
        GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
        // The width hint of 580 gives the toolbar row a preferred width; it does not grab extra
        // space because grabExcessHorizontalSpace is false.
        gd_composite_1.widthHint = 580;
        composite_1.setLayoutData(gd_composite_1);

        CLabel lblNewLabel_2 = new CLabel(composite_1, SWT.NONE);
        lblNewLabel_2.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/time_sheduled-24.png"));
        lblNewLabel_2.setText(Messages.TaskHistoryPart_8);

        // Empty label used only as a spacer between the title and the first button in the
        // RowLayout.
        new Label(composite_1, SWT.NONE);

        Button btnNewButton = new Button(composite_1, SWT.NONE);
        btnNewButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Creating the dialog through ContextInjectionFactory gives it this part's
                // injected services; the reload after open re-reads the list from the service, so
                // the table matches what the database holds after the dialog.
                TaskPackageHistoryDialog dialog = ContextInjectionFactory.make(TaskPackageHistoryDialog.class, context);
                dialog.open();
                reloadTableData();
            }
        });
        btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/trash.png"));
        btnNewButton.setText(Messages.TaskHistoryPart_ClearTask);

        btnClearSelect = new Button(composite_1, SWT.NONE);
        btnClearSelect.setText(Messages.TaskHistoryPart_button_text_2);
        // Starts disabled because nothing is selected yet; ClearTaskSelectionAdapter deletes every
        // selected package, not only the first.
        btnClearSelect.setEnabled(false);
        btnClearSelect.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/trash.png"));
        btnClearSelect.addSelectionListener(new ClearTaskSelectionAdapter());

        buttonReport = new Button(composite_1, SWT.NONE);
        buttonReport.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/report_word.png"));
        buttonReport.setText(Messages.TaskHistoryPart_button_text);
        buttonReport.setEnabled(false);
        buttonReport.addSelectionListener(new ReportSelectionAdapter());

        buttonOpenLog = new Button(composite_1, SWT.NONE);
        buttonOpenLog.setEnabled(false);
        buttonOpenLog.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/js.png"));
        buttonOpenLog.setText(Messages.TaskHistoryPart_button_1_text);
        buttonOpenLog.addSelectionListener(new OpenLogSelectionAdapter());

        buttonUpload = new Button(composite_1, SWT.NONE);
        buttonUpload.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/database_go.png"));
        buttonUpload.setText(Messages.TaskHistoryPart_button_2_text);
        buttonUpload.setEnabled(false);
        buttonUpload.addSelectionListener(new UploadSelectionAdapter());

        // The upper pane gets the history table; the lower pane is split again left and right for
        // task and rule details.
        SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Composite composite = new Composite(sashForm, SWT.NONE);
        composite.setLayout(new FillLayout(SWT.HORIZONTAL));

        createTable1(composite);

        SashForm sashForm_1 = new SashForm(sashForm, SWT.NONE);

        composite_4 = new Composite(sashForm_1, SWT.NONE);
        createTable2(composite_4);

        composite_5 = new Composite(sashForm_1, SWT.NONE);
        createTable3(composite_5);
        // Weights are relative: with 1000 pixels of width, the task table gets about 700 and the
        // rule table about 300.
        sashForm_1.setWeights(new int[] {7, 3});

        // The top table gets 182/(182+293), about 38% of the height, and the detail tables get the
        // rest.
        sashForm.setWeights(new int[] {182, 293});

    }

    /**
     * Reads GENERAL-scene records on a new thread so the database query does not block the UI,
     * then hands the list to the UI thread with asyncExec, because SWT widgets may only be touched
     * there. Overlapping calls each post their own setInput, and the one posted last decides what
     * the table shows.
     */
    private void reloadTableData() {
        new Thread(() -> {
            List<TaskPackageHistory> list = taskPackageHistoryService.selectByTaskPackageScene(TaskPackageScene.GENERAL);
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    tblvTaskPackageHistory.setInput(list);
                    tblvTaskPackageHistory.refresh();
                }
            });
        }).start();
    }

    private void createTable1(Composite composite) {
        {
            // MULTI allows several rows to be selected; only the clear handlers use the whole
            // selection, while report, log, upload and detail loading use the first element.
            tblvTaskPackageHistory = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.MULTI);
            tblvTaskPackageHistory.setContentProvider(new ArrayContentProvider());

            tblTaskPackageHistory = tblvTaskPackageHistory.getTable();

            TableUtils.checkAll(tblTaskPackageHistory);

            tblTaskPackageHistory.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDoubleClick(MouseEvent e) {
                    IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory.getSelection();
                    TaskPackageHistory history = (TaskPackageHistory) selection.getFirstElement();
                    if (history == null) {
                        return;
                    }
                }
            });
            tblTaskPackageHistory.setLinesVisible(true);
            tblTaskPackageHistory.setHeaderVisible(true);

            // The comparator is installed before the columns; each header listener below changes
            // its column and then refreshes, which re-sorts the rows.
            tblvTaskPackageHistory.setComparator(taskPackageHistoryComparator);

            TableViewerColumn tblvclmnId = new TableViewerColumn(tblvTaskPackageHistory, SWT.NONE);
            final TableColumn tableColumn = tblvclmnId.getColumn();
            tableColumn.setWidth(180);
            tableColumn.setText(Messages.TaskHistoryPart_TaskPackageId);
            tblvclmnId.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    TaskPackageHistory record = (TaskPackageHistory) element;
                    return record.getId();
                }
            });
            // Header-click sort pattern used by every sortable column: give the comparator a
            // column key, copy its current direction into the table's sort indicator, mark this
            // column as the sort column, then refresh so the viewer re-sorts.
            tableColumn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    taskPackageHistoryComparator.setColumnName("id");
                    tblTaskPackageHistory.setSortDirection(taskPackageHistoryComparator.getDirection());
                    tblTaskPackageHistory.setSortColumn(tableColumn);
                    tblvTaskPackageHistory.refresh();
                }
            });
            TableViewerColumn tblvclmnName = new TableViewerColumn(tblvTaskPackageHistory, SWT.NONE);
            final TableColumn tableColumnName = tblvclmnName.getColumn();
            tableColumnName.setWidth(180);
            tableColumnName.setText(Messages.TaskHistoryPart_TaskName);
            // 行级编辑
            tblvclmnName.setEditingSupport(new TaskNameEditingSupport(tblvTaskPackageHistory));
            // The name column gets editing support but no header sort listener, so clicking this
            // header leaves the row order unchanged.
            tblvclmnName.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    TaskPackageHistory record = (TaskPackageHistory) element;
                    return record.getTaskName();
                }
            });

            TableViewerColumn tblvclmnType = new TableViewerColumn(tblvTaskPackageHistory, SWT.NONE);
            TableColumn tblclmnType = tblvclmnType.getColumn();
            tblclmnType.setWidth(105);
            tblclmnType.setText(CommonMessages.Type);
            tblvclmnType.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    TaskPackageHistory record = (TaskPackageHistory) element;
                    return record.getType().getText();
                }
            });
            tblclmnType.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    taskPackageHistoryComparator.setColumnName("type");
                    tblTaskPackageHistory.setSortDirection(taskPackageHistoryComparator.getDirection());
                    tblTaskPackageHistory.setSortColumn(tblclmnType);
                    tblvTaskPackageHistory.refresh();
                }
            });

            TableViewerColumn tblvclmnBeginTime = new TableViewerColumn(tblvTaskPackageHistory, SWT.NONE);
            TableColumn tblclmnBeginTime = tblvclmnBeginTime.getColumn();
            tblclmnBeginTime.setWidth(170);
            tblclmnBeginTime.setText(Messages.TaskHistoryPart_BeginTime);
            tblvclmnBeginTime.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    TaskPackageHistory record = (TaskPackageHistory) element;
                    // Renders the begin time with the shared pattern, for example 2:05:09 pm as
                    // "14:05:09" after the date.
                    return dateFormat.format(record.getBeginTime());
                }
            });
            tblclmnBeginTime.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    taskPackageHistoryComparator.setColumnName("beginTime");
                    tblTaskPackageHistory.setSortDirection(taskPackageHistoryComparator.getDirection());
                    tblTaskPackageHistory.setSortColumn(tblclmnBeginTime);
                    tblvTaskPackageHistory.refresh();
                }
            });

            TableViewerColumn tblvclmnElapsedSeconds = new TableViewerColumn(tblvTaskPackageHistory, SWT.NONE);
            TableColumn tblclmnElapsedSeconds = tblvclmnElapsedSeconds.getColumn();
            tblclmnElapsedSeconds.setAlignment(SWT.RIGHT);
            tblclmnElapsedSeconds.setWidth(100);
            tblclmnElapsedSeconds.setText(Messages.TaskHistoryPart_ElapsedSeconds);
            tblvclmnElapsedSeconds.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    TaskPackageHistory record = (TaskPackageHistory) element;
                    return String.valueOf(record.getElapsedSeconds());
                }
            });
            tblclmnElapsedSeconds.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    taskPackageHistoryComparator.setColumnName("elapsedSeconds");
                    tblTaskPackageHistory.setSortDirection(taskPackageHistoryComparator.getDirection());
                    tblTaskPackageHistory.setSortColumn(tblclmnElapsedSeconds);
                    tblvTaskPackageHistory.refresh();
                }
            });

            TableViewerColumn tblvclmnTaskCount = new TableViewerColumn(tblvTaskPackageHistory, SWT.NONE);
            TableColumn tblclmnTaskCount = tblvclmnTaskCount.getColumn();
            tblclmnTaskCount.setAlignment(SWT.RIGHT);
            tblclmnTaskCount.setWidth(100);
            tblclmnTaskCount.setText(Messages.TaskHistoryPart_TaskCount);
            tblvclmnTaskCount.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    TaskPackageHistory record = (TaskPackageHistory) element;
                    return String.valueOf(record.getTaskCount());
                }
            });
            tblclmnTaskCount.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    taskPackageHistoryComparator.setColumnName("taskCount");
                    tblTaskPackageHistory.setSortDirection(taskPackageHistoryComparator.getDirection());
                    tblTaskPackageHistory.setSortColumn(tblclmnTaskCount);
                    tblvTaskPackageHistory.refresh();
                }
            });

            TableViewerColumn tblvclmnAbortedTaskCount = new TableViewerColumn(tblvTaskPackageHistory, SWT.NONE);
            TableColumn tblclmnAbortedTaskCount = tblvclmnAbortedTaskCount.getColumn();
            tblclmnAbortedTaskCount.setAlignment(SWT.RIGHT);
            tblclmnAbortedTaskCount.setWidth(100);
            tblclmnAbortedTaskCount.setText(Messages.TaskHistoryPart_AbortedTaskCount);
            tblvclmnAbortedTaskCount.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    TaskPackageHistory record = (TaskPackageHistory) element;
                    return String.valueOf(record.getAbortedTaskCount());
                }
            });
            tblclmnAbortedTaskCount.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    taskPackageHistoryComparator.setColumnName("abortedTaskCount");
                    tblTaskPackageHistory.setSortDirection(taskPackageHistoryComparator.getDirection());
                    tblTaskPackageHistory.setSortColumn(tblclmnAbortedTaskCount);
                    tblvTaskPackageHistory.refresh();
                }
            });

            TableViewerColumn tblvclmnSpeed = new TableViewerColumn(tblvTaskPackageHistory, SWT.NONE);
            TableColumn tblclmnSpeed = tblvclmnSpeed.getColumn();
            tblclmnSpeed.setAlignment(SWT.RIGHT);
            tblclmnSpeed.setWidth(100);
            tblclmnSpeed.setText(Messages.TaskHistoryPart_Speed);
            tblvclmnSpeed.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    // 显示每分钟的巡检任务量，如果小于1，显示"< 1"
                    TaskPackageHistory record = (TaskPackageHistory) element;
                    // Integer tasks per minute, taskCount*60/elapsedSeconds: 30 tasks in 90 s
                    // gives 1800/90 = 20, while 5 tasks in 400 s gives 300/400 = 0 and so shows "<
                    // 1". An exception from the division, such as a zero divisor with integer
                    // operands, is caught and also shown as "< 1".
                    int speed = 0;
                    try {
                        speed = (int) ((record.getTaskCount() * 60) / record.getElapsedSeconds());
                    } catch (Exception e) {
                        speed = 0;
                    }
                    if (speed == 0) {
                        return "< 1";
                    } else {
                        return String.valueOf(speed);
                    }

                }
            });
            tblclmnSpeed.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Sorting uses the comparator's "speed" key, so the order depends on the
                    // comparator's own calculation, not on this column's displayed text.
                    taskPackageHistoryComparator.setColumnName("speed");
                    tblTaskPackageHistory.setSortDirection(taskPackageHistoryComparator.getDirection());
                    tblTaskPackageHistory.setSortColumn(tblclmnSpeed);
                    tblvTaskPackageHistory.refresh();
                }
            });

            TableViewerColumn tblvOperation = new TableViewerColumn(tblvTaskPackageHistory, SWT.CENTER);
            TableColumn tblOperation = tblvOperation.getColumn();
            tblOperation.setWidth(144);
            tblOperation.setText("操作");

            // OperationLabelProvider calls createControls with a composite for each row; every
            // listener built here captures that row's history, so a click acts on its own row
            // regardless of the current selection.
            tblvOperation.setLabelProvider(new OperationLabelProvider() {
                @Override
                protected void createControls(ViewerCell cell, Composite composite) {
                    TaskPackageHistory history = (TaskPackageHistory) cell.getElement();

                    Label label = new Label(composite, SWT.NONE);
                    // A blank label pads the leading space before the first icon.
                    label.setText("      ");
                    //查看报告
                    {
                        CLabel lblShowReport = new CLabel(composite, SWT.NONE);
                        lblShowReport.setAlignment(SWT.CENTER);
                        lblShowReport.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/report_word.png"));
                        lblShowReport.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
                        lblShowReport.setToolTipText("查看报告");
                        lblShowReport.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseDown(MouseEvent e) {
                                // Package folders sit under PathUtil.getTaskPackagesDir() by id,
                                // for example <packagesDir>/<id>; runBeforeValidate checks that
                                // its tasks subfolder exists and shows an error if it does not.
                                File packageDir = new File(PathUtil.getTaskPackagesDir() + "/" + history.getId());
                                if (!runBeforeValidate(packageDir.getAbsolutePath())) {
                                    return;
                                }
                                // The id must be set before createAllReport, because the report
                                // service reads the package id from its own state.
                                reportHandlerService.setTaskPackageId(history.getId());
                                reportHandlerService.createAllReport();
                            }
                        });
                    }

                    new Label(composite, SWT.NONE);
                    //查看日志
                    {
                        CLabel lblShowLog = new CLabel(composite, SWT.NONE);
                        lblShowLog.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/report.png"));
                        lblShowLog.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
                        lblShowLog.setToolTipText("查看日志");
                        lblShowLog.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseDown(MouseEvent e) {
                                File packageDir = new File(PathUtil.getTaskPackagesDir() + "/" + history.getId());
                                if (!runBeforeValidate(packageDir.getAbsolutePath())) {
                                    return;
                                }
                                try {
                                    // Opens <package>/logs directly; unlike
                                    // OpenLogSelectionAdapter, this icon does not generate logs
                                    // first when the folder has none.
                                    RuntimeUtils.openDir(new File(packageDir + "/logs"));
                                } catch (IOException e1) {
                                    LOGGER.error("打开日志文件夹错误！", e1);
                                    MessageDialog.openWarning(shell, CommonMessages.Info, "打开日志文件夹错误！");
                                }
                            }
                        });
                    }

                    new Label(composite, SWT.NONE);
                    //清理任务包
                    {
                        CLabel lblClearTask = new CLabel(composite, SWT.NONE);
                        lblClearTask.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/trash.png"));
                        lblClearTask.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
                        lblClearTask.setToolTipText("清理任务");
                        lblClearTask.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseDown(MouseEvent e) {
                                // After confirmation the row's record and folder are removed by
                                // clearTask, and the list is reloaded from the database so the
                                // deleted row disappears.
                                boolean flag = MessageDialog.openQuestion(shell, "提示", "确认清除此任务，清除后不可撤销！");
                                if (flag) {
                                    clearTask(history.getId());
                                    reloadTableData();
                                }
                            }
                        });
                    }
                }
            });

            // This listener enables the toolbar buttons and starts showTaskDetail for each new
            // package selection.
            tblvTaskPackageHistory.addSelectionChangedListener(new TableViewSelectionChangeListener());
            createPopupMenu(tblTaskPackageHistory);
            // 开始加载数据
            reloadTableData();

            // Deactivated straight away so the tooltip never appears when the mouse hovers over
            // the table; it is only shown from onTaskPackageFinished.
            toolTip1 = new DefaultToolTip(tblTaskPackageHistory);
            toolTip1.setHideDelay(1000);
            toolTip1.deactivate();
        }
    }

    /**
     * Runs on the UI thread from the package selection listener. It only decides whether to wait
     * and which generation this call owns; reading files and checking upload state happen on a new
     * thread, whose results reach the table through asyncExec.
     */
    private void showTaskDetail(TaskPackageHistory tempObject) {
        /* 判断此时线程的运行状况（隐患项表格内的数据正在进行网络校验）
         * 线程运行则停止并且等待线程结束再进行接下来的操作，线程未运行则可以直接进行接下来的操作
         * 
         * 更换表格数据
         * 启动线程进行网络校验并实时刷新表格数据（设置一个开关变量，用来控制线程的运行或结束）
         */
        final boolean waitPrevious = tblvTaskResult.getTable().getItemCount() != 0;
        // Captures this call's generation. Example: picking package A then B quickly gives A 1 and
        // B 2; A's thread then sees 1 != 2 and returns, so only B's results reach the table.
        final int generation = ++detailGeneration;
        if (waitPrevious) {
            // Asks the running findLogUploadState loop to stop after its current request; the new
            // thread then waits for isOver before reusing the shared flags.
            isStop = true;
        }
        TaskPackageHistory history = tempObject;
        //启动线程进行网络校验并实时刷新表格数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (waitPrevious) {
                    //等待线程结束，防止表格内数据重复
                    while (!isOver && generation == detailGeneration) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e1) {
                            LOGGER.error("", e1);
                        }
                    }
                }
                // Checked again after waiting, because another selection may have arrived during
                // the wait, and only the newest generation may reset the flags and fill the table.
                if (generation != detailGeneration) {
                    return;
                }
                // Clearing both flags claims the shared state for this thread; isOver=false makes
                // any later selection wait for this run to finish.
                isStop = false;
                isOver = false;
                List<TaskResultWithUploadState> taskResultList = new ArrayList<>();
                // Each early return sets isOver first; a later selection would otherwise keep
                // polling until an even newer selection superseded it.
                if (history == null) {
                    isOver = true;
                    return;
                }
                String taskPackageId = history.getId();
                File dir = new File(PathUtil.getTaskPackagesDir() + "/" + taskPackageId + "/tasks");
                // A package without a tasks folder yields no rows; the thread ends here without
                // changing the table's input.
                if (!dir.exists()) {
                    isOver = true;
                    return;
                }
                // Each subfolder of tasks is one task. A folder without task-result.xml is
                // skipped, and a file that fails to load is logged and skipped, so one bad task
                // does not hide the others.
                for (File file : dir.listFiles()) {
                    try {
                        File taskResultFile = new File(file + "/task-result.xml");
                        if (taskResultFile.exists()) {
                            TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
                            TaskResultWithUploadState taskResultWithUploadState = new TaskResultWithUploadState();
                            // Commons BeanUtils takes the destination first, so properties with
                            // matching names are copied from the loaded TaskResult into the
                            // wrapper, whose upload-state fields stay unset until
                            // findLogUploadState fills them.
                            BeanUtils.copyProperties(taskResultWithUploadState, taskResult);
                            taskResultList.add(taskResultWithUploadState);
                        }
                    } catch (Exception exp) {
                        LOGGER.error(Messages.TaskHistoryPart_31, exp);
                    }
                }
                // Orders tasks by numeric id, so "2" comes before "10", which plain string order
                // would reverse. Ids that fail to parse compare as equal to anything.
                taskResultList.sort(new Comparator<TaskResultWithUploadState>() {
                    @Override
                    public int compare(TaskResultWithUploadState o1, TaskResultWithUploadState o2) {
                        try {
                            return Integer.parseInt(o1.getTaskId()) - Integer.parseInt(o2.getTaskId());
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });
                // The list is shown before the network checks start, so rows appear at once;
                // findLogUploadState then changes these same objects in place and only needs to
                // call refresh.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        tblvTaskResult.setInput(taskResultList);
                        tblvTaskResult.refresh();
                    }
                });
                //网络校验
                findLogUploadState(taskResultList);
            }
        }).start();
    }

    /**
     * Runs on the detail thread and handles tasks one by one: one request per task, a status label
     * written into the task object, then a refresh posted to the UI thread. isOver is set after
     * the loop, also when isStop breaks out early, which releases a thread waiting in
     * showTaskDetail.
     */
    private void findLogUploadState(List<TaskResultWithUploadState> taskResultList) {
        for (int i = 0; i < taskResultList.size(); i++) {
            try {
                //通过网络请求判断序列号的日志是否已经上传解析
                MultipartRequest multipart = new MultipartRequest(PropertiesUtil.DOWNLOAD_BASE_URL + "/log/findLogUploadState", "utf-8");
                multipart.addFormField("serialNumber", taskResultList.get(i).getSerialNumber());
                // The creation time is sent as 24-hour text, for example "… 14:05:09", matching
                // the format used by the tables.
                String date = DateFormatUtils.format(taskResultList.get(i).getTaskCreatedDate(), "yyyy-MM-dd HH:mm:ss");
                multipart.addFormField("taskCreateDate", date);
                // The text returned by finish is parsed as JSON into LogUploadStateDto; empty text
                // makes Gson return null, so the check below throws and the task lands in the
                // unknown-error branch.
                String respons = multipart.finish();
                LogUploadStateDto logUploadStateDto = new Gson().fromJson(respons, LogUploadStateDto.class);
                //判断日志是否已经上传
                if (logUploadStateDto.getLogUploadState()) {
                    //已上传
                    taskResultList.get(i).setLogUploadState("已上传");
                    //获取分数
                    taskResultList.get(i).setLogLatestScore(String.valueOf(logUploadStateDto.getLogLatestScore()));
                    //获取上传时间
                    taskResultList.get(i).setLogUploadDate(logUploadStateDto.getLogUploadDate());
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    // Fixed cutoff for logs that can be uploaded, compared against the task's
                    // creation time below.
                    Date supportDate = simpleDateFormat.parse("2018-08-03 00:00:00");
                    // The reasons are checked in order: task not completed, created before the
                    // cutoff, blank serial number, otherwise simply not uploaded. A completed task
                    // after the cutoff with a blank serial gets the blank-serial label, while an
                    // aborted task with a blank serial gets the not-completed label because that
                    // check comes first.
                    if (!taskResultList.get(i).getTaskEndState().equals(TaskState.COMPLETED.getText())) {
                        //巡检未正常结束，无法上传日志
                        taskResultList.get(i).setLogUploadState("巡检未正常结束");
                    } else if (taskResultList.get(i).getTaskCreatedDate().getTime() < supportDate.getTime()) {
                        //不支持早于2018-08-03 00:00:00时间的日志上传
                        taskResultList.get(i).setLogUploadState("日志过早暂不支持");
                    } else if (StringUtils.isBlank(taskResultList.get(i).getSerialNumber())) {
                        //无序列号无法上传
                        taskResultList.get(i).setLogUploadState("序列号为空");
                    } else {
                        //未上传
                        taskResultList.get(i).setLogUploadState("未上传");
                    }
                }
            } catch (IOException e1) {
                // An IOException from the request marks only this task as unreachable; the loop
                // goes on to the next task, so each task carries its own status.
                LOGGER.error("网络连接错误！", e1);
                taskResultList.get(i).setLogUploadState("无法连接网络");
            } catch (Exception e) {
                LOGGER.error("未知错误！", e);
                taskResultList.get(i).setLogUploadState("未知错误");
            }
            // The stop check comes after the current task has its label, so a superseded run still
            // finishes the request in progress, and its final refresh is never posted.
            if (isStop) {
                break;
            }
            // One refresh per task lets labels appear as each answer arrives; the refresh works on
            // the same list objects the table was given.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    tblvTaskResult.refresh();
                }
            });
        }
        //结束标志
        isOver = true;
    }

    /**
     * The parameter and the composite_4 field are the same composite, as postConstruct calls it;
     * the title label and the table share its one-column GridLayout, and the table fills and grabs
     * the remaining space.
     */
    private void createTable2(Composite composite_3) {
        composite_4.setLayout(new GridLayout(1, false));

        CLabel lblNewLabel = new CLabel(composite_4, SWT.NONE);
        lblNewLabel.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/checklist_todo-24.png"));
        lblNewLabel.setText(Messages.TaskHistoryPart_TaskDetail);

        tblvTaskResult = new TableViewer(composite_3, SWT.BORDER | SWT.FULL_SELECTION);
        tblvTaskResult.setComparator(taskResultComparator);
        // On every task selection the rule table is cleared first, so a task that is blank,
        // unfinished or fails to load never shows the rules of the previously selected task.
        tblvTaskResult.addSelectionChangedListener(new ISelectionChangedListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                taskResult = (TaskResultWithUploadState) tblvTaskResult.getStructuredSelection().getFirstElement();
                tblvRuleResult.setInput(null);
                tblvRuleResult.refresh();
                // A blank end state returns without any message; a non-completed state shows an
                // information dialog, since only completed tasks are read for rule results.
                if (taskResult == null || StringUtils.isBlank(taskResult.getTaskEndState())) {
                    return;
                }
                if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
                    MessageDialog.openInformation(shell, CommonMessages.Info, Messages.TaskHistoryPart_37);
                    return;
                }
                // Path layout: <packagesDir>/<taskPackageId>/tasks/<taskId>/rule-result.xml, the
                // same tasks folder showTaskDetail lists.
                File ruleResultFile = new File(PathUtil.getTaskPackagesDir() + "/" + taskResult.getTaskPackageId() + "/tasks/" + taskResult.getTaskId() + "/rule-result.xml");
                try {
                    // Sorts rules by getSortIndex so PROBLEM comes first, then RISK, then
                    // TO_BE_CONFIRMED, then the rest; a sequential sorted stream is stable, so
                    // rules of the same type keep their order from the file.
                    RuleResultSummary ruleResult = RuleResultSummary.fromXmlFile(ruleResultFile);
                    // RuleResult结果排序
                    List<RuleResult> list = ruleResult.getResultItems().stream().sorted((r1, r2) -> getSortIndex(r1.getRuleResultType()) - getSortIndex(r2.getRuleResultType()))
                            .collect(Collectors.toList());
                    tblvRuleResult.setInput(list);
                    tblvRuleResult.refresh();
                } catch (JAXBException exp) {
                    MessageDialog.openError(shell, CommonMessages.Info, Messages.TaskHistoryPart_42);
                    LOGGER.error(Messages.TaskHistoryPart_43, exp);
                }
            }
        });

        // ArrayContentProvider accepts the Lists passed to setInput, and a null input clears the
        // table.
        tblvTaskResult.setContentProvider(new ArrayContentProvider());

        tblTaskResult = tblvTaskResult.getTable();
        tblTaskResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        tblTaskResult.setToolTipText(Messages.TaskHistoryPart_44);
        tblTaskResult.setLinesVisible(true);
        tblTaskResult.setHeaderVisible(true);

        TableViewerColumn tblvclmnId = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnId = tblvclmnId.getColumn();
        tblclmnId.setWidth(60);
        tblclmnId.setText(Messages.TaskHistoryPart_Num);
        tblvclmnId.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getTaskId();
            }
        });
        // The string handed to setColumnName is the key the TaskResultComparator sorts by; each
        // header below uses its own key in the same pattern.
        tblclmnId.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("id");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnId);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnTaskEndState = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnTaskEndState = tblvclmnTaskEndState.getColumn();
        tblclmnTaskEndState.setWidth(100);
        tblclmnTaskEndState.setText(CommonMessages.State);
        tblvclmnTaskEndState.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getTaskEndState();
            }

            @Override
            public Image getImage(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                if (taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
                    return IMAGE_COMPLETED;
                } else if (taskResult.getTaskEndState().equals(TaskState.ABORTED.getText())) {
                    return IMAGE_ABORTED;
                } else {
                    return IMAGE_CANCELED;
                }
            }
        });
        tblclmnTaskEndState.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("taskEndState");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnTaskEndState);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnDeviceName = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnDeviceName = tblvclmnDeviceName.getColumn();
        tblclmnDeviceName.setWidth(100);
        tblclmnDeviceName.setText(CommonMessages.DeviceName);
        tblvclmnDeviceName.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getDeviceName();
            }
        });
        tblclmnDeviceName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("deviceName");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnDeviceName);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnDeviceType = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnDeviceType = tblvclmnDeviceType.getColumn();
        tblclmnDeviceType.setWidth(100);
        tblclmnDeviceType.setText(CommonMessages.Type);
        tblvclmnDeviceType.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getDeviceType();
            }
        });
        tblclmnDeviceType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("deviceType");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnDeviceType);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnDeviceModel = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnDeviceModel = tblvclmnDeviceModel.getColumn();
        tblclmnDeviceModel.setWidth(100);
        tblclmnDeviceModel.setText(CommonMessages.Model);
        tblvclmnDeviceModel.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getDeviceModel();
            }
        });
        tblclmnDeviceModel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("deviceModel");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnDeviceModel);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnIP = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnIP = tblvclmnIP.getColumn();
        tblclmnIP.setWidth(130);
        tblclmnIP.setText("IP");
        tblvclmnIP.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getDeviceIp();
            }
        });
        tblclmnIP.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The key "IP" is passed as written, in upper case unlike the other keys, and must
                // match the comparator's spelling.
                taskResultComparator.setColumnName("IP");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnIP);
                tblvTaskResult.refresh();
            }
        });

        //序列号
        TableViewerColumn tableViewerColumnSrialNumber = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tableColumnSerialNumber = tableViewerColumnSrialNumber.getColumn();
        tableColumnSerialNumber.setWidth(150);
        tableColumnSerialNumber.setText(Messages.TaskHistoryPart_tableColumn_text);
        tableViewerColumnSrialNumber.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getSerialNumber();
            }
        });
        tableColumnSerialNumber.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("serialNumber");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tableColumnSerialNumber);
                tblvTaskResult.refresh();
            }
        });

        //日志上传状态
        TableViewerColumn tableViewerColumnUploadState = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tableColumnUploadState = tableViewerColumnUploadState.getColumn();
        tableColumnUploadState.setWidth(128);
        tableColumnUploadState.setText(Messages.TaskHistoryPart_tableColumn_text_1);
        // This column shows the label that findLogUploadState writes, which stays empty until that
        // task's request has been answered.
        tableViewerColumnUploadState.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getLogUploadState();
            }

            @Override
            public String getToolTipText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getLogUploadState();
            }
        });
        tableColumnUploadState.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("logUploadState");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tableColumnUploadState);
                tblvTaskResult.refresh();
            }
        });

        //云端得分
        TableViewerColumn tableViewerColumnLatestScore = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tableColumnCloudScore = tableViewerColumnLatestScore.getColumn();
        tableColumnCloudScore.setWidth(100);
        tableColumnCloudScore.setText(Messages.TaskHistoryPart_tableColumn_text_2);
        tableViewerColumnLatestScore.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                // The cloud score is text set only when the server reports an uploaded log; for
                // all other tasks it stays unset.
                return taskResult.getLogLatestScore();
            }
        });
        tableColumnCloudScore.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("logLatestScore");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tableColumnCloudScore);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnScore = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnScore = tblvclmnScore.getColumn();
        tblclmnScore.setWidth(100);
        tblclmnScore.setText(Messages.TaskHistoryPart_Score);
        tblvclmnScore.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                // The local rule score is an int from the task-result file and is shown as its
                // decimal text, unlike the server-provided score in the cloud column.
                return Integer.toString(taskResult.getRuleResultScore());
            }
        });
        tblclmnScore.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("ruleResultScore");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnScore);
                tblvTaskResult.refresh();
            }
        });

        //上传时间
        TableViewerColumn tableViewerColumnUploadDate = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tableColumnUploadDate = tableViewerColumnUploadDate.getColumn();
        tableColumnUploadDate.setWidth(154);
        tableColumnUploadDate.setText(Messages.TaskHistoryPart_tableColumn_text_3);
        tableViewerColumnUploadDate.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getLogUploadDate();
            }
        });
        tableColumnUploadDate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("logUploadDate");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tableColumnUploadDate);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnProblemItemsCount = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnProblemItemsCount = tblvclmnProblemItemsCount.getColumn();
        tblclmnProblemItemsCount.setWidth(80);
        tblclmnProblemItemsCount.setText(Messages.TaskHistoryPart_ProblemItms);
        tblvclmnProblemItemsCount.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return Integer.toString(taskResult.getRuleResultProblemItemsCount());
            }
        });
        tblclmnProblemItemsCount.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("ruleResultProblemItems");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnProblemItemsCount);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnRiskItemsCount = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnRiskItemsCount = tblvclmnRiskItemsCount.getColumn();
        tblclmnRiskItemsCount.setWidth(80);
        tblclmnRiskItemsCount.setText(Messages.TaskHistoryPart_RiskItems);
        tblvclmnRiskItemsCount.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return Integer.toString(taskResult.getRuleResultRiskItemsCount());
            }
        });
        tblclmnRiskItemsCount.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("ruleResultRiskItems");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnRiskItemsCount);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnToBeComfiredItemsCount = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnToBeComfiredItemsCount = tblvclmnToBeComfiredItemsCount.getColumn();
        tblclmnToBeComfiredItemsCount.setWidth(80);
        tblclmnToBeComfiredItemsCount.setText(Messages.TaskHistoryPart_ToBeConfirmedItems);
        tblvclmnToBeComfiredItemsCount.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return Integer.toString(taskResult.getRuleResultToBeComfiredItemsCount());
            }
        });
        tblclmnToBeComfiredItemsCount.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("ruleResultToBeComfiredItems");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnToBeComfiredItemsCount);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnOkItemsCount = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnOkItemsCount = tblvclmnOkItemsCount.getColumn();
        tblclmnOkItemsCount.setWidth(80);
        tblclmnOkItemsCount.setText(Messages.TaskHistoryPart_OkItems);
        tblvclmnOkItemsCount.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return Integer.toString(taskResult.getRuleResultOkItemsCount());
            }
        });
        tblclmnOkItemsCount.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("ruleResultOkItems");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnOkItemsCount);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnCreateDate = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnCreateDate = tblvclmnCreateDate.getColumn();
        tblclmnCreateDate.setWidth(170);
        tblclmnCreateDate.setText(CommonMessages.CreatedDate);
        tblvclmnCreateDate.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                // Creation time uses the same shared 24-hour formatter as the begin-time column of
                // the package table.
                return dateFormat.format(taskResult.getTaskCreatedDate());
            }
        });
        tblclmnCreateDate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("taskCreatedDate");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnCreateDate);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnTaskPackageTypeName = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnTaskPackageTypeName = tblvclmnTaskPackageTypeName.getColumn();
        tblclmnTaskPackageTypeName.setWidth(90);
        tblclmnTaskPackageTypeName.setText(Messages.TaskHistoryPart_TaskType);
        tblvclmnTaskPackageTypeName.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getTaskType();
            }
        });
        tblclmnTaskPackageTypeName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("taskType");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnTaskPackageTypeName);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnCustomerName = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnCustomer = tblvclmnCustomerName.getColumn();
        tblclmnCustomer.setWidth(150);
        tblclmnCustomer.setText(CommonMessages.Customer);
        tblvclmnCustomerName.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getCustomerName();
            }
        });
        tblclmnCustomer.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("customerName");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnCustomer);
                tblvTaskResult.refresh();
            }
        });

        TableViewerColumn tblvclmnRegion = new TableViewerColumn(tblvTaskResult, SWT.NONE);
        final TableColumn tblclmnRegion = tblvclmnRegion.getColumn();
        tblclmnRegion.setWidth(100);
        tblclmnRegion.setText(CommonMessages.Region);
        tblvclmnRegion.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
                return taskResult.getDeviceRegion();
            }
        });
        tblclmnRegion.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                taskResultComparator.setColumnName("deviceRegion");
                tblTaskResult.setSortDirection(taskResultComparator.getDirection());
                tblTaskResult.setSortColumn(tblclmnRegion);
                tblvTaskResult.refresh();
            }
        });
    }

    /**
     * Same layout as createTable2: the parameter is the composite_5 field, and it holds a title
     * label above a filling rule-result table.
     */
    private void createTable3(Composite composite_2) {
        composite_5.setLayout(new GridLayout(1, false));

        CLabel lblNewLabel_1 = new CLabel(composite_5, SWT.NONE);
        lblNewLabel_1.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/edit_tasks-24.png"));
        lblNewLabel_1.setText(Messages.TaskHistoryPart_0);

        tblvRuleResult = new TableViewer(composite_2, SWT.BORDER | SWT.FULL_SELECTION);
        tblvRuleResult.setComparator(ruleResultComparator);
        // Double-clicking a rule result opens RuleResultDialog for every type except OK and
        // TO_BE_CONFIRMED. The task and rule are set into the context before make, so the dialog's
        // injection can find them; they stay in the context until the next double-click replaces
        // them.
        tblvRuleResult.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                RuleResult ruleResult = (RuleResult) tblvRuleResult.getStructuredSelection().getFirstElement();
                if (ruleResult.getRuleResultType() == RuleResultType.OK || ruleResult.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
                    return;
                }
                context.set(TaskResultWithUploadState.class, taskResult);
                context.set(RuleResult.class, ruleResult);
                RuleResultDialog dialog = ContextInjectionFactory.make(RuleResultDialog.class, context);
                dialog.open();

            }
        });

        tblvRuleResult.setContentProvider(new ArrayContentProvider());

        tblRuleResult = tblvRuleResult.getTable();
        tblRuleResult.setToolTipText(Messages.TaskHistoryPart_80);
        tblRuleResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        tblRuleResult.setLinesVisible(true);
        tblRuleResult.setHeaderVisible(true);

        TableViewerColumn tblvclmnRuleResultType = new TableViewerColumn(tblvRuleResult, SWT.NONE);
        final TableColumn tblclmnRuleResultType = tblvclmnRuleResultType.getColumn();
        tblclmnRuleResultType.setWidth(70);
        tblclmnRuleResultType.setText(Messages.TaskHistoryPart_RuleResult);
        tblvclmnRuleResultType.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                RuleResult ruleResult = (RuleResult) element;
                return ruleResult.getRuleResultType().getText();
            }

            @Override
            public Color getForeground(Object element) {
                RuleResult ruleResult = (RuleResult) element;

                if (ruleResult.getRuleResultType() == RuleResultType.OK) {
                    return ResourceManager.getColor(0, 128, 0);
                } else if (ruleResult.getRuleResultType() == RuleResultType.RISK) {
                    return ResourceManager.getColor(237, 196, 34);
                } else if (ruleResult.getRuleResultType() == RuleResultType.PROBLEM) {
                    return ResourceManager.getColor(255, 0, 8);
                } else if (ruleResult.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
                    return ResourceManager.getColor(30, 135, 255);
                }
                return super.getBackground(element);
            }

        });
        tblclmnRuleResultType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ruleResultComparator.setColumnName("ruleResultType");
                tblRuleResult.setSortDirection(ruleResultComparator.getDirection());
                tblRuleResult.setSortColumn(tblclmnRuleResultType);
                tblvRuleResult.refresh();
            }
        });

        TableViewerColumn tblvclmnRuleType = new TableViewerColumn(tblvRuleResult, SWT.NONE);
        final TableColumn tblclmnRuleType = tblvclmnRuleType.getColumn();
        tblclmnRuleType.setWidth(100);
        tblclmnRuleType.setText(Messages.TaskHistoryPart_RuleType);
        tblvclmnRuleType.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                RuleResult ruleResult = (RuleResult) element;
                return ruleResult.getRuleType().getText();
            }
        }); 
        tblclmnRuleType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ruleResultComparator.setColumnName("ruleType");
                tblRuleResult.setSortDirection(ruleResultComparator.getDirection());
                tblRuleResult.setSortColumn(tblclmnRuleType);
                tblvRuleResult.refresh();
            }
        });

        TableViewerColumn tblvclmnRuleName = new TableViewerColumn(tblvRuleResult, SWT.NONE);
        final TableColumn tblclmnRuleName = tblvclmnRuleName.getColumn();
        tblclmnRuleName.setWidth(250);
        tblclmnRuleName.setText(Messages.TaskHistoryPart_RuleName);
        tblvclmnRuleName.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                RuleResult ruleResult = (RuleResult) element;
                return ruleResult.getRuleName();
            }
        });
        tblclmnRuleName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ruleResultComparator.setColumnName("ruleName");
                tblRuleResult.setSortDirection(ruleResultComparator.getDirection());
                tblRuleResult.setSortColumn(tblclmnRuleName);
                tblvRuleResult.refresh();
            }
        });

        TableViewerColumn tblvclmnScoreDeduction = new TableViewerColumn(tblvRuleResult, SWT.NONE);
        final TableColumn tblclmnScoreDeduction = tblvclmnScoreDeduction.getColumn();
        tblclmnScoreDeduction.setWidth(100);
        tblclmnScoreDeduction.setText(Messages.TaskHistoryPart_ScoreDeduction);
        tblvclmnScoreDeduction.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                RuleResult ruleResult = (RuleResult) element;
                // A dash appears only for an OK rule with zero deduction; a zero deduction on any
                // other type still shows "0".
                if (ruleResult.getScoreDeduction() == 0 && ruleResult.getRuleResultType() == RuleResultType.OK) {
                    return "-";
                } else {
                    return String.valueOf(ruleResult.getScoreDeduction());
                }
            }
        });
        tblclmnScoreDeduction.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ruleResultComparator.setColumnName("scoreDeduction");
                tblRuleResult.setSortDirection(ruleResultComparator.getDirection());
                tblRuleResult.setSortColumn(tblclmnScoreDeduction);
                tblvRuleResult.refresh();
            }
        });
    }

    /**
     * Builds the package table's context menu. Menu items reuse the same adapter classes as the
     * toolbar buttons, so both paths behave the same. Enablement is not set here but recomputed on
     * each menuShown.
     */
    private void createPopupMenu(Table table) {
        Menu menu = new Menu(table);

        MenuItem mntmRefresh = new MenuItem(menu, SWT.NONE);
        mntmRefresh.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                reloadTableData();
            }
        });
        mntmRefresh.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
        mntmRefresh.setText(CommonMessages.Refresh);

        mntmReport = new MenuItem(menu, SWT.NONE);
        mntmReport.addSelectionListener(new ReportSelectionAdapter());
        mntmReport.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/report_word.png"));
        mntmReport.setText(Messages.TaskHistoryPart_ShowReport);

        // Separators only group the items visually; menuShown loops over them as well when
        // enabling items, which does not change them.
        new MenuItem(menu, SWT.SEPARATOR);

        MenuItem menuItemClear = new MenuItem(menu, SWT.NONE);
        menuItemClear.addSelectionListener(new ClearTaskSelectionAdapter());
        menuItemClear.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/trash.png"));
        menuItemClear.setText(Messages.TaskHistoryPart_menuItem_1_text);

        mntmOpen = new MenuItem(menu, SWT.NONE);
        mntmOpen.setText(Messages.TaskHistoryPart_ShowLog);
        mntmOpen.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/js.png"));
        mntmOpen.addSelectionListener(new OpenLogSelectionAdapter());

        mntmUpload = new MenuItem(menu, SWT.NONE);
        mntmUpload.setText(Messages.TaskHistoryPart_UploadLog);
        mntmUpload.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/database_go.png"));
        mntmUpload.addSelectionListener(new UploadSelectionAdapter());

        MenuItem menuItem_1 = new MenuItem(menu, SWT.NONE);
        menuItem_1.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ExportTable.exportTableBySelect(tblvTaskPackageHistory);
            }
        });
        menuItem_1.setText(Messages.TaskHistoryPart_menuItem_1_text_1);

        new MenuItem(menu, SWT.SEPARATOR);

        // On every opening, all items are enabled first and then restricted. With no selection,
        // report, upload, open and clear are disabled; with a selection, the first package's logs
        // folder decides the open and upload items.
        menu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // 全部可用
                for (MenuItem menuItem : menu.getItems()) {
                    menuItem.setEnabled(true);
                }
                // 无选中任务时，禁止操作
                if (tblvTaskPackageHistory.getSelection().isEmpty()) {
                    mntmReport.setEnabled(false);
                    mntmUpload.setEnabled(false);
                    mntmOpen.setEnabled(false);
                    menuItemClear.setEnabled(false);
                } else {
                    // The upload label is reset to its default before the log check, so a package
                    // with logs does not keep the alternate text shown for a previously checked
                    // package without logs.
                    mntmUpload.setText(Messages.TaskHistoryPart_UploadLog);
                    //选中任务时，判断是否有日志，然后设置菜单栏
                    TaskPackageHistory taskPackageHistory = (TaskPackageHistory) tblvTaskPackageHistory.getStructuredSelection().getFirstElement();
                    File packageLog = new File(PathUtil.getTaskPackagesDir() + "/" + taskPackageHistory.getId() + "/logs");
                    // File.listFiles returns null when the folder is missing or is not a
                    // directory, which covers packages without a logs folder; list().length == 0
                    // covers an empty one. Either case disables open and upload.
                    if (packageLog.listFiles() == null || packageLog.list().length == 0) {
                        mntmOpen.setEnabled(false);
                        mntmUpload.setText(Messages.TaskHistoryPart_UploadLog2);
                        mntmUpload.setEnabled(false);
                    }
                }
            }
        });

        table.setMenu(menu);
    }

    /**
     * Takes raw selection elements, casts each to TaskPackageHistory and clears them one by one in
     * selection order. The table is not reloaded here; callers do that afterwards.
     */
    public void clearTaskByIdList(List historyList) {
        for (Object item : historyList) {
            TaskPackageHistory history = (TaskPackageHistory) item;
            clearTask(history.getId());
        }
    }

    /**
     * Removes the database row first, then the package folder if it exists; an id with no folder
     * on disk only loses its row.
     */
    public void clearTask(String id) {
        taskPackageHistoryService.deleteByPrimaryKey(id);
        String taskPath = PathUtil.getTaskPackagesDir() + "/" + id;
        File taskFile = new File(taskPath);
        if (taskFile.exists()) {
            FileUtil.deleteDir(taskFile);
        }
    }

    /**
     * 校验任务包的tasks目录是否存在，不存在时弹出错误提示
     *
     * @param packageDir 任务包文件夹
     * @return 是否通过校验
     */
    public boolean runBeforeValidate(String packageDir) {
        // Only the tasks subfolder is checked: for a package folder P the test is P/tasks. It may
        // open a dialog, so it must run on the UI thread, and callers stop at once when it returns
        // false.
        File tasksDir = new File(packageDir + "/tasks");
        if (!tasksDir.exists()) {
            MessageDialog.openError(shell, "错误", "任务包文件不存在，请确认是否被删除！！！");
            return false;
        }
        return true;
    }

    /**
     * 用于对RuleResult进行排序，目标顺序为：
     * PROBLEM、RISK、TO_BE_CONFIRMED、其他
     * @param ruleResultType RuleResultType，待评估RuleResultType
     * @return int，顺序数值
     */
    private int getSortIndex(RuleResultType ruleResultType) {
        // Smaller numbers sort first because the caller subtracts r2's index from r1's: PROBLEM
        // against RISK gives 1-2 = -1, so PROBLEM goes first. A switch on a null enum throws
        // NullPointerException, so every rule result must carry a type.
        int i;
        switch (ruleResultType) {
            case RISK:
                i = 2;
                break;
            case PROBLEM:
                i = 1;
                break;
            case TO_BE_CONFIRMED:
                i = 3;
                break;
            default:
                i = 4;
                break;
        }
        return i;
    }

    @Inject
    @Optional
    public void onTaskPackageFinished(@UIEventTopic("com/prirarix/riip/main/app/newTaskPackageFinished") String taskPackageId) {

        reloadTableData();
        // The tooltip is active only around show, so the notice appears once at a fixed point
        // relative to the table and does not respond to mouse hover afterwards.
        toolTip1.setText(Messages.TaskHistoryPart_115);
        toolTip1.activate();
        toolTip1.show(new Point(200, 100));
        toolTip1.deactivate();

        // The event payload is the package id, which names its folder under the packages
        // directory.
        File packageDir = new File(PathUtil.getTaskPackagesDir() + "/" + taskPackageId);

        // 自动生成日志
        logService.createLogs(packageDir.getAbsolutePath());
        //询问是否上传日志
        if (MessageDialog.openQuestion(shell, CommonMessages.Info, Messages.TaskHistoryPart_120)) {
            // uploadLogData checks the tasks folder again and generates logs if needed, so this
            // path and the toolbar upload button share the same checks.
            uploadLogData(packageDir);
        }

        // 手动GC，释放空间
        System.gc();
    }

    /**
     * Handles package selection changes. A null first element disables the selection-dependent
     * buttons and returns without loading details; any selected package enables them and loads
     * details for the first selected package.
     */
    class TableViewSelectionChangeListener implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            TaskPackageHistory history = (TaskPackageHistory) selection.getFirstElement();
            if (history == null) {
                buttonReport.setEnabled(false);
                buttonOpenLog.setEnabled(false);
                buttonUpload.setEnabled(false);
                btnClearSelect.setEnabled(false);
                return;
            }
            // 无选中任务时，禁止操作
            if (tblvTaskPackageHistory.getSelection().isEmpty()) {
                buttonReport.setEnabled(false);
                buttonOpenLog.setEnabled(false);
                buttonUpload.setEnabled(false);
                buttonReport.setEnabled(false);
            } else {
                buttonReport.setEnabled(true);
                buttonOpenLog.setEnabled(true);
                buttonUpload.setEnabled(true);
                buttonReport.setEnabled(true);
                btnClearSelect.setEnabled(true);

                // Restores the upload button's default label on each new selection.
                buttonUpload.setText(Messages.TaskHistoryPart_button_2_text);
                TaskPackageHistory taskPackageHistory = (TaskPackageHistory) tblvTaskPackageHistory.getStructuredSelection().getFirstElement();
                File packageLog = new File(PathUtil.getTaskPackagesDir() + "/" + taskPackageHistory.getId() + "/logs");

            }
            // Called for every non-null selection, including a second click on the same package,
            // so the details and upload states are read again each time.
            showTaskDetail(history);
        }
    }

    /**
     * Allows editing the task name on every row. One TextCellEditor on the table serves all rows;
     * JFace reads the current name through getValue and hands the edited value to setValue.
     */
    public class TaskNameEditingSupport extends EditingSupport {
        private final TableViewer viewer;
        private final CellEditor editor;

        public TaskNameEditingSupport(TableViewer viewer) {
            super(viewer);
            this.viewer = viewer;
            this.editor = new TextCellEditor(viewer.getTable());
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return editor;
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            return ((TaskPackageHistory) element).getTaskName();
        }

        @Override
        protected void setValue(Object element, Object value) {
            // 非空
            if (StringUtils.isNotBlank(String.valueOf(value))) {
                TaskPackageHistory history = (TaskPackageHistory) element;
                history.setTaskName(String.valueOf(value));
                // 更新数据库
                boolean updateFlag = taskPackageHistoryService.updateByPrimaryKey(history);
                if (updateFlag) {
                    // viewer.update redraws just this element instead of reloading the whole list
                    // from the database.
                    viewer.update(history, null);
                } else {
                    MessageDialog.openError(shell, "错误", "任务名更新失败！");
                }
            }
        }

    }

    /**
     * Shared by the report button and menu item, both disabled while nothing is selected; it acts
     * on the first selected package and calls the report service directly, without the
     * tasks-folder check used by the row icon.
     */
    class ReportSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory.getSelection();
            TaskPackageHistory history = (TaskPackageHistory) selection.getFirstElement();
            reportHandlerService.setTaskPackageId(history.getId());
            reportHandlerService.createAllReport();
        }
    }

    /**
     * Asks once for the whole selection, then clears every selected package and reloads the list.
     */
    class ClearTaskSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            boolean flag = MessageDialog.openQuestion(shell, "提示", "确认清除选中任务，清除后不可撤销！");
            if (flag) {
                IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory.getSelection();
                clearTaskByIdList(selection.toList());
                reloadTableData();
            }
        }

    }

    /**
     * Shared by the open-log button and menu item: checks the tasks folder, generates logs when
     * checkHasLog reports none, then opens <package>/logs. An IOException while opening is logged
     * and shown as a warning.
     */
    class OpenLogSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory.getSelection();
            TaskPackageHistory history = (TaskPackageHistory) selection.getFirstElement();
            File packageDir = new File(PathUtil.getTaskPackagesDir() + "/" + history.getId());
            if (!runBeforeValidate(packageDir.getAbsolutePath())) {
                return;
            }
            try {
                boolean hasLogFlag = logService.checkHasLog(packageDir.getAbsolutePath());
                if (!hasLogFlag) {
                    // 自动生成日志
                    logService.createLogs(packageDir.getAbsolutePath());
                }
                RuntimeUtils.openDir(new File(packageDir + "/logs"));
            } catch (IOException e1) {
                LOGGER.error("打开日志文件夹错误！", e1);
                MessageDialog.openWarning(shell, CommonMessages.Info, "打开日志文件夹错误！");
            }
        }
    }

    /**
     * Shared by the upload button and menu item; it uses only the first selected package and
     * leaves every check to uploadLogData.
     */
    class UploadSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory.getSelection();
            TaskPackageHistory history = (TaskPackageHistory) selection.getFirstElement();
            File packageDir = new File(PathUtil.getTaskPackagesDir() + "/" + history.getId());
            uploadLogData(packageDir);
        }
    }

    /**
     * Order matters: the tasks folder must exist, logs are generated when missing, then the
     * package folder is uploaded. Any exception from the upload is logged and reported in an error
     * dialog instead of propagating to the caller.
     */
    private void uploadLogData(File packageDir) {
        if (!runBeforeValidate(packageDir.getAbsolutePath())) {
            return;
        }
        boolean hasLogFlag = logService.checkHasLog(packageDir.getAbsolutePath());
        if (!hasLogFlag) {
            logService.createLogs(packageDir.getAbsolutePath());
        }
        try {
            logService.uploadLog(packageDir);
        } catch (Exception exp) {
            LOGGER.error("上传失败", exp);
            MessageDialog.openError(null, "", "上传失败！");
        }
    }
}
