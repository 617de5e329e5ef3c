/*
 * Shows the firmware upgrade tasks held by the shared UpgradeTaskManager in a table in the top
 * half of a vertical split, and each task's text output in tabs in the bottom half. One Timer
 * thread runs two fixed-rate jobs that post their work to the SWT UI thread. One job reloads the
 * table from the manager every second. The other checks every three seconds whether all tasks have
 * reached 100 percent and, at most once, writes an .xls report and offers to open it. Selecting a
 * row builds that task's output tab on demand, keyed by task id in tabCompositeMap, and a context
 * menu cancels or re-queues the first selected task.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.parts;

import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskManager;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskState;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEventListener;
import com.prirarix.riip.main.app.firmwareupgrade.utils.UpgradeReportUtils;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.utils.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.GeneralTableViewerSorter;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTaskPart {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeTaskPart.class);

    private TableViewer tableViewer;
    private Table table;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private List<UpgradeTask> taskList;

    /**
     * Holds one tab per task id. It is filled the first time a row is selected and is never
     * emptied here, so selecting the same task again reuses its tab and the output listener
     * already attached to it.
     */
    private Map<String, TabComposite> tabCompositeMap = new HashMap<String, TabComposite>();

    CTabFolder tabFolder;

    /**
     * A single background thread shared by the refresh job and the report job. Both jobs only post
     * Runnables to the display, so every widget access happens on the UI thread.
     */
    private Timer timer = new Timer();

    private Menu menu;
    private MenuItem mntmStop;
    private MenuItem mntmContinue;

    @Inject
    private UserService userService;

    @Inject
    private DeviceService deviceService;

    /**
     * Stays true until the report job first sees every task at 100 percent. It is then cleared, so
     * the report and its dialog happen at most once for the life of this part. It is read and
     * written only inside asyncExec runnables, that is, on the UI thread.
     */
    private boolean createReportFlag = true;

    @Inject
    public UpgradeTaskPart() {}

    /**
     * Builds the widgets in a fixed order: first the table, which also starts both timer jobs;
     * then its popup menu, which needs the table field to be set; then the tab folder below it.
     * The row selection listener reads tabFolder only when a row is clicked, which is after this
     * method has returned.
     */
    @PostConstruct
    public void postConstruct(Composite parent) {
        parent.setLayout(new GridLayout(1, false));

        SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        createTable(sashForm);

        createPopupMenu(table);

        createDetailComponent(sashForm);

        // One weight for each of the sash's two children, giving the table and the detail area
        // equal height.
        sashForm.setWeights(new int[] {1, 1});
    }

    /**
     * Creates a multi-select viewer fed by ArrayContentProvider. The refresh job sets the input to
     * the manager's List of UpgradeTask, which is why every label provider below casts its element
     * to UpgradeTask.
     */
    private void createTable(Composite parent) {
        Composite composite_1 = new Composite(parent, SWT.NONE);
        composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        composite_1.setLayout(new FillLayout(SWT.HORIZONTAL));

        tableViewer = new TableViewer(composite_1, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        tableViewer.setContentProvider(new ArrayContentProvider());
        table = tableViewer.getTable();
        table.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // When several rows are selected, only the first selected task gets its tab shown.
                UpgradeTask task = (UpgradeTask) tableViewer.getStructuredSelection().getFirstElement();

                TabComposite tabComposite = null;
                if (tabCompositeMap.containsKey(task.getTaskId())) {
                    tabComposite = tabCompositeMap.get(task.getTaskId());

                } else {
                    // The TabComposite itself is hidden. What the user sees is the inner composite
                    // that it sets as its tab item's control.
                    tabComposite = new TabComposite(tabFolder);

                    tabComposite.setVisible(false);
                    tabComposite.setText(task.getDeviceInfo().getIp());
                    // The listener is registered before the cached output is copied in. Events
                    // that arrive later are appended by handle to the same StyledText.
                    task.addOutputEventListener(new UpgradeOutputEventListenerImpl(task.getTaskId(), tabComposite
                            .getStyledText()));
                    // Fills the new tab with the output the task produced before the tab existed.
                    tabComposite.getStyledText().append(task.getOutputCache().toString());
                    tabCompositeMap.put(task.getTaskId(), tabComposite);
                }

                tabFolder.setSelection(tabComposite.getTabItem());
            }

        });
        table.setToolTipText("点击查看进度详情");
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        // 表格第一列
        TableViewerColumn tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnName = tblvclmnName.getColumn();
        tblclmnName.setWidth(146);
        tblclmnName.setText("设备名");
        tblvclmnName.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                return task.getDeviceInfo().getName();
            }
        });
        new GeneralTableViewerSorter(tblvclmnName);

        // 表格第二列
        TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnIP = tblvclmnIP.getColumn();
        tblclmnIP.setWidth(140);
        tblclmnIP.setText("IP");
        tblvclmnIP.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                return task.getDeviceInfo().getIp();
            }
        });
        new GeneralTableViewerSorter(tblvclmnIP);

        // 表格第三列
        TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnModel = tblvclmnModel.getColumn();
        tblclmnModel.setWidth(215);
        tblclmnModel.setText("型号");
        tblvclmnModel.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                return task.getDeviceInfo().getModel();

            }
        });
        new GeneralTableViewerSorter(tblvclmnModel);

        // 表格第四列
        TableViewerColumn tblvclmnType = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnType = tblvclmnType.getColumn();
        tblclmnType.setWidth(70);
        tblclmnType.setText("类型");
        tblvclmnType.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                return task.getDeviceInfo().getType().getText();

            }
        });
        new GeneralTableViewerSorter(tblvclmnType);

        // 表格第五列
        TableViewerColumn tblvclmnHardwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnHardwareVersion = tblvclmnHardwareVersion.getColumn();
        tblclmnHardwareVersion.setWidth(80);
        tblclmnHardwareVersion.setText("硬件版本");
        tblvclmnHardwareVersion.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                return task.getDeviceInfo().getHardwareVersion();
            }

        });
        new GeneralTableViewerSorter(tblvclmnHardwareVersion);

        // 表格第六列
        TableViewerColumn tblvclmnSoftwareVersion = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnSoftwareVersion = tblvclmnSoftwareVersion.getColumn();
        tblclmnSoftwareVersion.setWidth(249);
        tblclmnSoftwareVersion.setText("软件版本");
        tblvclmnSoftwareVersion.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                return task.getDeviceInfo().getSoftwareVersion();
            }

        });
        new GeneralTableViewerSorter(tblvclmnSoftwareVersion);

        // 表格第七列
        TableViewerColumn tblvclmnBinFileName = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnBinFileName = tblvclmnBinFileName.getColumn();
        tblclmnBinFileName.setWidth(150);
        tblclmnBinFileName.setText("bin文件");
        tblvclmnBinFileName.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                return task.getDeviceInfo().getFirmware().getBinFileName();

            }
        });
        new GeneralTableViewerSorter(tblvclmnBinFileName);
        // 表格第八列
        TableViewerColumn tblvclmnProgress = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnProgress = tblvclmnProgress.getColumn();
        tblclmnProgress.setWidth(120);
        tblclmnProgress.setText("进度");
        tblvclmnProgress.setLabelProvider(new OwnerDrawLabelProvider() {

            @Override
            protected void paint(Event event, Object element) {
                UpgradeTask task = (UpgradeTask) element;
                // Scales a 0–100 progress value to the 120-pixel column width using integer
                // arithmetic. For example, 37 percent gives 37*120/100 = 4440/100 = 44 pixels, and
                // 100 percent fills all 120.
                int progreeBarWidth = task.getProgress() * 120 / 100;
                Color color1 = ResourceManager.getColor(150, 255, 0);
                event.gc.setBackground(color1);
                // The bar is 20 pixels high and starts one pixel below the top of the cell.
                event.gc.fillRectangle(new Rectangle(event.x, event.y + 1, progreeBarWidth, 20));

                Color color2 = ResourceManager.getColor(255, 255, 255);
                event.gc.setBackground(color2);
                // The percentage is drawn with a transparent background at a fixed 45-pixel
                // offset, on top of the bar.
                event.gc.drawText(task.getProgress() + " %", event.x + 45, event.y + 2, true);
            }

            @Override
            protected void measure(Event event, Object element) {

            }

            @Override
            protected void erase(Event event, Object element) {
                // Clearing the FOREGROUND bit stops the table from drawing its own content in this
                // cell, so paint draws the only foreground. The background and selection painting
                // are left unchanged.
                event.detail &= ~SWT.FOREGROUND;

            }
        });
        // 表格第九列
        TableViewerColumn tblvclmnState = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnState = tblvclmnState.getColumn();
        tblclmnState.setWidth(150);
        tblclmnState.setText("状态");
        tblvclmnState.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                return task.getState().getText();
            }

            @Override
            public Color getForeground(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                // Only aborted tasks get a red state text; every other state uses the default
                // color.
                if (task.getState() == UpgradeTaskState.ABORTED) {
                    return ResourceManager.getColor(255, 0, 8);
                } else {
                    return super.getForeground(element);
                }
            }
        });
        new GeneralTableViewerSorter(tblvclmnBinFileName);

        // 表格第十列
        TableViewerColumn tblvclmnAbortReason = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn tblclmnAbortReason = tblvclmnAbortReason.getColumn();
        tblclmnAbortReason.setWidth(287);
        tblclmnAbortReason.setText("失败原因");
        tblvclmnAbortReason.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                UpgradeTask task = (UpgradeTask) element;
                // The reason text is shown only for ABORTED tasks; all other states show a dash.
                if (task.getState() == UpgradeTaskState.ABORTED) {
                    return task.getAbortReason();
                } else {
                    return "-";
                }
            }
        });
        new GeneralTableViewerSorter(tblvclmnBinFileName);

        // 创建快捷键监听
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // stateMask must equal CTRL exactly, so pressing Ctrl together with Shift or any
                // other modifier does not select all. The key code is compared against 97
                // directly.
                if (e.stateMask == SWT.CTRL && e.keyCode == 97) {
                    table.selectAll();
                }
            }
        });

        // Both timer jobs are started here, during construction, and first run 200 ms later.
        refreshTaskTablePeriodically();
        upgradeReport();

    }

    private void createPopupMenu(Table table) {
        menu = new Menu(table);
        MenuItem mntmCanlled = new MenuItem(menu, SWT.NONE);
        mntmCanlled.setText("取消");
        mntmCanlled.setData("showWhenSelected", true);
        mntmCanlled.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
        mntmCanlled.addSelectionListener(new CanlledSelectionListener());

        MenuItem mntmReDownload = new MenuItem(menu, SWT.NONE);
        mntmReDownload.setText("重新升级");
        mntmReDownload.setData("showWhenSelected", true);
        mntmReDownload.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
        mntmReDownload.addSelectionListener(new ReUpgradeSelectionListener());
        menu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // menuShown runs every time the menu opens, so the enabled state of both items
                // always follows the current selection. With no selection, both items are
                // disabled.
                if (tableViewer.getSelection().isEmpty()) {
                    mntmCanlled.setEnabled(false);
                    mntmReDownload.setEnabled(false);
                    return;
                }
                mntmReDownload.setEnabled(true);
                UpgradeTask upgradeTask = (UpgradeTask) tableViewer.getStructuredSelection().getFirstElement();
                // Cancel is disabled while the first selected task is in DEVICEUPGRADE, CANCELLING
                // or CANCELED. Any other state allows it.
                if (upgradeTask.getState() == UpgradeTaskState.DEVICEUPGRADE
                        || upgradeTask.getState() == UpgradeTaskState.CANCELLING
                        || upgradeTask.getState() == UpgradeTaskState.CANCELED) {
                    mntmCanlled.setEnabled(false);
                } else {
                    mntmCanlled.setEnabled(true);
                }

            }
        });

        table.setMenu(menu);
    }

    /**
     * 
     * Create the composite.
     * 
     * @param parent
     */
    private void createDetailComponent(Composite parent) {

        // The detail area is a fixed 36-pixel header row above a tab folder that fills the
        // remaining space.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        Composite composite_1 = new Composite(composite, SWT.NONE);
        composite_1.setLayout(new GridLayout(1, false));
        GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_composite_1.heightHint = 36;
        composite_1.setLayoutData(gd_composite_1);
        composite_1.setBounds(0, 0, 64, 64);

        Label lblNewLabel = new Label(composite_1, SWT.NONE);
        lblNewLabel.setText("进度详情");

        Composite composite_2 = new Composite(composite, SWT.NONE);
        composite_2.setLayout(new FillLayout(SWT.HORIZONTAL));
        composite_2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        composite_2.setBounds(0, 0, 64, 64);

        tabFolder = new CTabFolder(composite_2, SWT.NONE);
        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(35));
    }

    /**
     * 定时刷新表格中的内容。
     */
    private void refreshTaskTablePeriodically() {
        // Runs first after 200 ms and then every 1000 ms. A TimerTask runs on the Timer thread, so
        // the work is posted with asyncExec. The disposed check skips the work once the table is
        // gone, for example after the part is closed. Each tick replaces the input with the
        // manager's current list and refreshes, so the label providers and the owner-drawn
        // progress bar run again.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (!tableViewer.getTable().isDisposed()) {
                            List<UpgradeTask> taskList = UpgradeTaskManager.getInstance().getTaskList();
                            tableViewer.setInput(taskList);
                            tableViewer.refresh();
                        }
                    }
                });
            }
        }, 200, 1000L);
    }

    private void upgradeReport() {
        // Runs first after 200 ms and then every 3000 ms. As with the refresh job, all its work is
        // posted to the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        if (createReportFlag) {
                            List<UpgradeTask> taskList = UpgradeTaskManager.getInstance().getTaskList();
                            // flag starts true and is cleared by an empty list or by any task
                            // below 100. For example, progress values 100, 100, 100 produce a
                            // report; 100, 99 produce none; no tasks at all produce none.
                            boolean flag = true;
                            if (taskList.size() == 0) {
                                flag = false;
                            }
                            for (UpgradeTask upgrade : taskList) {
                                if (upgrade.getProgress() != 100) {
                                    flag = false;
                                    break;
                                }
                            }
                            if (flag) {
                                // The flag is cleared before the report is written, so a failed
                                // write is not retried on a later tick.
                                createReportFlag = false;
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                                Date curDate = new Date(System.currentTimeMillis());
                                // The timestamp has the form yyyyMMddHHmmss. Its first 8
                                // characters are the date part, used as the per-day folder name,
                                // and the whole string starts the file name.
                                String dateStr = formatter.format(curDate);
                                String fileName = "";
                                try {

                                    // The upgradeReport folder is listed before its day folder
                                    // because creatrDir uses mkdir, which creates only one level.
                                    creatrDir(System.getProperty("user.dir") + "/workspace/upgradeReport",
                                            System.getProperty("user.dir") + "/workspace/upgradeReport/"
                                                    + dateStr.substring(0, 8));
                                    String user = userService.getDefaultUser().getName();
                                    // The file name joins the timestamp and the default user's
                                    // name with an underscore, giving <timestamp>_<name>.xls.
                                    fileName = dateStr + "_" + user;
                                    UpgradeReportUtils.createUpgradeReport(taskList, System.getProperty("user.dir")
                                            + "/workspace/upgradeReport/" + dateStr.substring(0, 8) + "/"
                                            + fileName + ".xls", deviceService);
                                    UpgradeReportUtils.uploadReport();
                                } catch (Exception exp) {
                                    LOGGER.error("", exp);
                                }

                                // Asks a modal question on the UI thread. Answering yes opens the
                                // path rebuilt from the same dateStr and fileName.
                                if (MessageDialog.openQuestion(new Shell(), "提示", "是否查看升级报告")) {
                                    try {

                                        String filePath =
                                                System.getProperty("user.dir") + "/workspace/upgradeReport/"
                                                        + dateStr.substring(0, 8) + "/" + fileName + ".xls";
                                        RuntimeUtils.openDir(new File(filePath));
                                    } catch (IOException exp) {
                                        LOGGER.error("", exp);
                                    }
                                }
                            }

                        }
                    }
                });
            }
        }, 200, 3000L);
    }

    /**
     * Creates each path that does not exist yet, in argument order, using File.mkdir. mkdir
     * creates only the last element of a path, so callers must pass parent folders before their
     * children. The result of mkdir is not checked.
     */
    public void creatrDir(String... dirPaths) {
        for (String dirPath : dirPaths) {
            if (!new File(dirPath).exists()) {
                new File(dirPath).mkdir();
            }
        }
    }

    /**
     * Passes a task's output events into one tab's StyledText. The listener's identity is the task
     * id: equals and hashCode use only that id, so two listeners built for the same task compare
     * equal and hash alike.
     */
    class UpgradeOutputEventListenerImpl implements UpgradeOutputEventListener {
        private String taskId;
        private StyledText styledText;

        public UpgradeOutputEventListenerImpl(String taskId, StyledText styledText) {
            this.taskId = taskId;
            this.styledText = styledText;
        }

        @Override
        public int hashCode() {
            return taskId.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            UpgradeOutputEventListenerImpl other = (UpgradeOutputEventListenerImpl) obj;
            return taskId.equals(other.getTaskId());
        }

        public String getTaskId() {
            return taskId;
        }

        @Override
        public void handle(UpgradeOutputEvent event) {
            // asyncExec posts the append to the UI thread, whichever thread delivers the event.
            Display.getDefault().asyncExec(() -> {
                // A message ending in '#', '!' or '.' is appended without a newline, so the next
                // message continues on the same line. For example, "Writing." leaves the line
                // open, while "Done" becomes "Done\n".
                if (event.getMessage().endsWith("#") || event.getMessage().endsWith("!")
                        || event.getMessage().endsWith(".")) {
                    styledText.append(event.getMessage());
                } else {
                    styledText.append(event.getMessage() + "\n");
                }
                // Scrolls so the last line stays visible as output grows.
                styledText.setTopIndex(styledText.getLineCount() - 1);
            });
        }

    }

    /**
     * The cancel action asks the manager to cancel the first selected task. The menu's enabled
     * state, set in createPopupMenu, keeps this item off when nothing is selected and for the
     * DEVICEUPGRADE, CANCELLING and CANCELED states.
     */
    class CanlledSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            UpgradeTask upgradeTask = (UpgradeTask) tableViewer.getStructuredSelection().getFirstElement();
            UpgradeTaskManager.getInstance().cancelTask(upgradeTask);
        }

    }

    /**
     * The re-upgrade item is enabled for any non-empty selection, so this state check is what
     * limits it to ABORTED or CANCELED tasks. For those, the canceled flag is cleared before the
     * task is added back to the manager. Any other state shows an error dialog and leaves the task
     * unchanged.
     */
    class ReUpgradeSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            UpgradeTask upgradeTask = (UpgradeTask) tableViewer.getStructuredSelection().getFirstElement();
            if (upgradeTask.getState() == UpgradeTaskState.ABORTED
                    || upgradeTask.getState() == UpgradeTaskState.CANCELED) {
                upgradeTask.setCanceled(false);
                UpgradeTaskManager.getInstance().addTask(upgradeTask);
            } else {
                MessageDialog.openError(new Shell(), "提示", "只有升级失败的线程才能重新升级！");
            }
        }

    }

    /**
     * Holds one task's tab. It creates a CTabItem in the folder whose control is a separate
     * composite containing a scrolling StyledText. The tab shows placeholder text until setText is
     * called.
     */
    class TabComposite extends Composite {

        private CTabItem tbtmNewItem;

        private StyledText styledText;

        public TabComposite(CTabFolder tabFolder) {
            super(tabFolder, SWT.NONE);

            tbtmNewItem = new CTabItem(tabFolder, SWT.NONE);
            tbtmNewItem.setShowClose(false);
            tbtmNewItem.setText("t1");
            Composite composite_1 = new Composite(tabFolder, SWT.NONE);
            tbtmNewItem.setControl(composite_1);
            composite_1.setLayout(new FillLayout(SWT.HORIZONTAL));
            styledText = new StyledText(composite_1, SWT.BORDER | SWT.V_SCROLL);
            styledText.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    // Uses the same exact-Ctrl rule as the table: Ctrl with no other modifier and
                    // key code 97 selects all text.
                    if (e.stateMask == SWT.CTRL && e.keyCode == 97) {
                        styledText.selectAll();
                    }
                }
            });

        }

        public StyledText getStyledText() {
            return styledText;
        }

        public void setText(String text) {
            tbtmNewItem.setText(text);

        }

        public CTabItem getTabItem() {
            return tbtmNewItem;
        }

        /**
         * This setter and setStyledText only replace the stored references. They neither dispose
         * the old widgets nor attach the new ones to the folder.
         */
        public void setTabItem(CTabItem tbtmNewItem) {
            this.tbtmNewItem = tbtmNewItem;
        }

        public void setStyledText(StyledText styledText) {
            this.styledText = styledText;
        }

    }
}
