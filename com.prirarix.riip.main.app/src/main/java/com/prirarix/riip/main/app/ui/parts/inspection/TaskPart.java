/*
 * An Eclipse e4 part that shows running task packages in an upper table and the tasks of one
 * package in a lower table, split by a vertical sash. A background Timer started in the
 * constructor reloads the package list from the TaskDispatcher singleton every second on the UI
 * thread. Selecting a package, or receiving the package-begin UI event, fills the lower table with
 * that package's tasks. A Guava event bus subscriber, registered on construction and unregistered
 * in predestroy, turns each plain TaskPackageEndEvent into a saved TaskPackageHistory record and
 * notifies the rest of the application. A context menu on the lower table lets the user cancel an
 * active task and view an aborted task's reason or an online task's debug output.
 */
package com.prirarix.riip.main.app.ui.parts.inspection;

import com.google.common.eventbus.Subscribe;
import com.prirarix.rcp.common.utils.PartUtils;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.main.app.domain.TaskPackageScene;
import com.prirarix.riip.main.app.service.TaskPackageHistoryService;
import com.prirarix.riip.main.app.ui.viewercomponents.task.TaskComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.task.TaskPackageComparator;
import com.prirarix.riip.main.app.ui.windows.inspection.AbortReasonDialog;
import com.prirarix.riip.main.app.ui.windows.inspection.DebugOutputDialog;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.taskdispatcher.domain.OnlineTask;
import com.prirarix.riip.taskdispatcher.domain.Task;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskPackageEndEvent;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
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
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor runs before injection-time widget creation, so the timer and event subscriber
 * exist before postConstruct builds the tables; the timer's first tick is delayed 200 ms and goes
 * through Display.asyncExec.
 */
public class TaskPart {
	
	private final static Logger	LOGGER					= LoggerFactory.getLogger(TaskPart.class);
	/**
	 * State icons are loaded once per class and shared by every instance; the state column's
	 * getImage returns these same objects for each row instead of creating images per paint.
	 */
	private static final Image	IMAGE_STANDBY			= ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/basket_remove.png");
	private static final Image	IMAGE_ACTIVE			= ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/cog.png");
	private static final Image	IMAGE_CANCELED		= ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/cancel.png");
	private static final Image	IMAGE_ABORTED			= ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/error.png");
	private static final Image	IMAGE_COMPLETED		= ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/flag_green.png");
	
	/**
	 * Upper table widget (task packages); also the target of the sort-arrow calls made from column
	 * header listeners.
	 */
	private Table				table;
	/**
	 * Lower table widget (tasks of one package); the popup menu is attached to it.
	 */
	private Table				tableDetail;
	@Inject
	private Shell				shell;
	@Inject
	private EPartService		partService;
	@Inject
	private TaskPackageHistoryService taskPackageHistoryService;
	@Inject
	private IEventBroker		eventBroker;
	@Inject
	private IEclipseContext		context;
	@Inject
	private MWindow window;

	/**
	 * Each comparator keeps the current sort column name, set from header clicks, and the viewer
	 * it is attached to uses it to order rows on refresh.
	 */
	private TaskComparator taskComparator = new TaskComparator();
	private TaskPackageComparator taskPackageComparator = new TaskPackageComparator();
	/**
	 * Drives the once-per-second reload in refreshTaskTablePeriodically; it is separate from the
	 * per-event one-hour timers created in the end-event handler.
	 */
	private Timer				timer						= new Timer();
	/**
	 * Holds the anonymous subscriber so predestroy can unregister the exact object that
	 * taskEventHandle registered.
	 */
	private Object 			taskEventHandler = null;

	/**
	 * Viewer over the upper table; its input is replaced by the dispatcher's package collection on
	 * every timer tick.
	 */
	private TableViewer	tableViewer;
	/**
	 * Viewer over the lower table; its input is the selected or newly begun package's task list.
	 */
	private TableViewer		tableViewerDetail;

	@Inject
	public TaskPart() {

		// Scheduling happens here, before the widgets exist; the scheduled work checks the table
		// before touching it and runs on the UI thread.
		refreshTaskTablePeriodically();
		taskEventHandle();
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		// The sash holds two children in creation order: composite (package overview) on top and
		// composite_1 (task details) below.
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
		
		Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		Composite composite_3 = new Composite(composite, SWT.NONE);
		composite_3.setLayout(new GridLayout(1, false));
		CLabel lblNewLabel_3 = new CLabel(composite_3, SWT.NONE);
		lblNewLabel_3.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/time_sheduled-24.png"));
		lblNewLabel_3.setText(CommonMessages.Overview);
		Composite composite_1 = new Composite(sashForm, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));
		
		// Builds the upper viewer into composite, below the overview heading.
		createTable1(composite);
		
		Composite composite_2 = new Composite(composite_1, SWT.NONE);
		composite_2.setLayout(new GridLayout(2, false));
		
		Label label_4 = new Label(composite_2, SWT.NONE);

		
		
		CLabel lblNewLabel_4 = new CLabel(composite_2, SWT.NONE);
		lblNewLabel_4.setText(Messages.TaskPart_TaskDetails);
		lblNewLabel_4.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/checklist_todo-24.png"));
		
		// Builds the lower viewer into composite_1 after the two-column header row, so the table
		// sits under the details heading.
		createdTable2(composite_1);
		
		
		// Weights are proportions of the sash height; starting with 250 and 750 gives the top a
		// quarter of the space.
		sashForm.setWeights(new int[] {250,750});
		sashForm.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// Recomputes weights on every resize so their sum equals the sash height, which
				// keeps the top pane at about 250 pixels; for a 900-pixel sash the weights become
				// 250 and 650.
				sashForm.setWeights(new int[] {250,sashForm.getSize().y - 250});
			}
		});
	}

	private void createTable1(Composite composite) {
		tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		// Clicking a package swaps the lower table's input to that package's task list; clearing
		// the selection leaves the lower table showing whatever it showed before.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// getFirstElement returns null when nothing is selected, which the next check
				// handles.
				TaskPackage taskPackage = (TaskPackage) tableViewer.getStructuredSelection().getFirstElement();	
				if (taskPackage == null)
					return;
				tableViewerDetail.setInput(taskPackage.getTaskItems());
				tableViewerDetail.refresh();
			}
		});
		// ArrayContentProvider accepts an array or Collection as input; the timer tick supplies
		// the dispatcher's packages.
		tableViewer.setContentProvider(new ArrayContentProvider());
		// The package comparator decides row order each time the viewer refreshes, including the
		// timer refresh.
		tableViewer.setComparator(taskPackageComparator);
		
		table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableViewerColumn tblvclmnTaskPackageId = new TableViewerColumn(tableViewer, SWT.NONE);
		
		final TableColumn tblclmnTaskPackageId = tblvclmnTaskPackageId.getColumn();
		tblclmnTaskPackageId.setWidth(160);
		tblclmnTaskPackageId.setText(Messages.TaskPart_TaskPackageId);
		tblvclmnTaskPackageId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				// Shows only the first 15 characters of the package id, so every id must be at
				// least 15 characters long or substring throws.
				return taskPackage.getTaskPackageId().substring(0, 15);
			}
		});
		tblclmnTaskPackageId.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each header listener sets the comparator's column first, then reads its
				// direction for the header arrow and marks this column as the sort column before
				// refreshing, so the arrow and the row order come from the same comparator state.
				taskPackageComparator.setColumnName("taskPackageId");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnTaskPackageId);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnTaskPackageName = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn tblclmnTaskPackageName = tblvclmnTaskPackageName.getColumn();
		tblclmnTaskPackageName.setWidth(160);
		tblclmnTaskPackageName.setText("任务名称");
		tblvclmnTaskPackageName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				return taskPackage.getTaskPackageName();
			}
		});
		tblclmnTaskPackageName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("taskPackageName");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnTaskPackageName);
				tableViewer.refresh();
			}
		});

		TableViewerColumn tblvclmnTaskPackageType = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnTaskPackageType = tblvclmnTaskPackageType.getColumn();
		tblclmnTaskPackageType.setWidth(100);
		tblclmnTaskPackageType.setText(CommonMessages.Type);
		tblvclmnTaskPackageType.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				return taskPackage.getTaskPackageType().getText();
			}
		});
		tblclmnTaskPackageType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("taskPackageType");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnTaskPackageType);
				tableViewer.refresh();
			}
		});

		TableViewerColumn tblvclmnProgress = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn tblclmnProgress = tblvclmnProgress.getColumn();
		// Fixed width matters because paint scales the bar to 120 pixels, the same width set
		// below.
		tblclmnProgress.setResizable(false);
		tblclmnProgress.setAlignment(SWT.CENTER);
		tblclmnProgress.setWidth(120);
		tblclmnProgress.setText(CommonMessages.Progress);
		tblvclmnProgress.setLabelProvider(new OwnerDrawLabelProvider() {
			@Override
			protected void measure(Event event, Object element) {
			}
			
			@Override
			protected void erase(Event event, Object element) {
				// Clearing the FOREGROUND bit stops the platform from drawing the cell's own text,
				// so only the bar and label drawn in paint appear.
				event.detail &= ~SWT.FOREGROUND;
			}
			
			@Override
			protected void paint(Event event, Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				int value = taskPackage.getProgress();
				// Maps a 0-100 percentage onto the 120-pixel column: 50 gives 60 pixels, 100 gives
				// the full 120.
				int progreeBarWidth = value * 120 / 100;
				
				Color oldBackground = event.gc.getBackground();
				// Colors are native resources; both are created for this paint call and disposed
				// at its end, after the GC's original background is restored.
				Color color1 = new Color(Display.getDefault(), 150, 255, 0);
				event.gc.setBackground(color1);
				event.gc.fillRectangle(new Rectangle(event.x, event.y + 1, progreeBarWidth, 20)); 
				
				Color color2 = new Color(Display.getDefault(), 255, 255, 255);
				event.gc.setBackground(color2);
				// Text is drawn transparently at a fixed 45-pixel offset, roughly centering the
				// label inside the 120-pixel cell over the bar.
				event.gc.drawText(taskPackage.getProgress() + " %", event.x + 45, event.y + 2, true);
				event.gc.setBackground(oldBackground);
				color1.dispose();
				color2.dispose();
			}
		});
		tblclmnProgress.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("progress");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnProgress);
				tableViewer.refresh();
			}
		});
		

		TableViewerColumn tblvclmnElaspsedSeconds = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn tblclmnElaspsedSeconds = tblvclmnElaspsedSeconds.getColumn();
		tblclmnElaspsedSeconds.setAlignment(SWT.CENTER);
		tblclmnElaspsedSeconds.setWidth(85);
		tblclmnElaspsedSeconds.setText(CommonMessages.ElapsedSeconds);
		tblvclmnElaspsedSeconds.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				return String.valueOf(taskPackage.getElapsedSeconds());
			}
		});
		tblclmnElaspsedSeconds.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("elapsedSeconds");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnElaspsedSeconds);
				tableViewer.refresh();
			}
		});

		TableViewerColumn tblvclmnCount = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn tblclmnCount = tblvclmnCount.getColumn();
		tblclmnCount.setAlignment(SWT.RIGHT);
		tblclmnCount.setWidth(100);
		tblclmnCount.setText(Messages.TaskPart_TaskCount);
		tblvclmnCount.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				return String.valueOf(taskPackage.getTaskCount());
			}
		});
		tblclmnCount.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("taskCount");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnCount);
				tableViewer.refresh();
			}
		});

		TableViewerColumn tblvclmnAbortedTaskCount = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn tblclmnAbortedTaskCount = tblvclmnAbortedTaskCount.getColumn();
		tblclmnAbortedTaskCount.setAlignment(SWT.RIGHT);
		tblclmnAbortedTaskCount.setWidth(100);
		tblclmnAbortedTaskCount.setText(Messages.TaskPart_AbortedTaskCount);
		tblvclmnAbortedTaskCount.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				return String.valueOf(taskPackage.getAbortedTaskCount());
			}
		});
		tblclmnAbortedTaskCount.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("abortedTaskCount");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnAbortedTaskCount);
				tableViewer.refresh();
			}
		});
		

		TableViewerColumn tblvclmnSpeed = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn tblclmnSpeed = tblvclmnSpeed.getColumn();
		tblclmnSpeed.setAlignment(SWT.RIGHT);
		tblclmnSpeed.setWidth(100);
		tblclmnSpeed.setText(Messages.TaskPart_Speed);
		tblvclmnSpeed.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				// Speed is tasks per minute: taskCount times 60 divided by elapsed seconds, cast
				// to int. For 30 tasks in 120 seconds that is 30 * 60 / 120 = 15.
				int speed = 0;

				// Any exception from the division, such as integer division by zero when no time
				// has elapsed yet, falls back to 0.
				try {
					speed = (int) (taskPackage.getTaskCount() * 60 / taskPackage.getElapsedSeconds());
				} catch(Exception e) {
					speed = 0;
				}

				// A speed that truncates to 0 is shown as "< 1"; for 1 task in 90 seconds, 60 / 90
				// truncates to 0.
				if (speed == 0)
					return "< 1";

				return String.valueOf(speed);
			}
		});
		// A null input makes ArrayContentProvider return no elements, so the table starts empty
		// until the first timer tick sets the dispatcher's packages.
		tableViewer.setInput(null);
		tblclmnSpeed.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("speed");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnSpeed);
				tableViewer.refresh();
			}
		});
	
	}

	private void createdTable2(Composite composite_1) {
		// No HIDE_SELECTION here, unlike the upper table, so the selected task stays highlighted
		// while its context menu is used.
		tableViewerDetail = new TableViewer(composite_1, SWT.BORDER | SWT.FULL_SELECTION);
		// taskComparator orders task rows whenever this viewer refreshes, including on each timer
		// tick.
		tableViewerDetail.setComparator(taskComparator);
		tableViewerDetail.setContentProvider(new ArrayContentProvider());
		
		tableDetail = tableViewerDetail.getTable();
		tableDetail.setLinesVisible(true);
		tableDetail.setHeaderVisible(true);
		tableDetail.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		TableViewerColumn tblvclmnId = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		TableColumn tblclmnId = tblvclmnId.getColumn();
		tblclmnId.setWidth(80);
		tblclmnId.setText(Messages.TaskPart_Num);
		tblvclmnId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				return task.getTaskId();
			}
		});
		tblclmnId.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("id");
				table.setSortDirection(taskComparator.getDirection());
				table.setSortColumn(tblclmnId);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvClmnDeviceName = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		TableColumn tblclmnDeviceName = tblvClmnDeviceName.getColumn();
		tblclmnDeviceName.setWidth(200);
		tblclmnDeviceName.setText(CommonMessages.DeviceName);
		tblvClmnDeviceName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				// Device name, type, model and IP all come from the task's TaskOptions, so each
				// row needs non-null options.
				return  task.getTaskOptions().getDeviceName();
			}
		});
		tblclmnDeviceName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("deviceName");
				table.setSortDirection(taskComparator.getDirection());
				table.setSortColumn(tblclmnDeviceName);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnDeviceType = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		TableColumn tblclmnDeviceType = tblvclmnDeviceType.getColumn();
		tblclmnDeviceType.setWidth(100);
		tblclmnDeviceType.setText(CommonMessages.Type);
		tblvclmnDeviceType.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				return task.getTaskOptions().getDeviceType();
			}
		});
		tblclmnDeviceType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("deviceType");
				table.setSortDirection(taskComparator.getDirection());
				table.setSortColumn(tblclmnDeviceType);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		TableColumn tblclmnModel = tblvclmnModel.getColumn();
		tblclmnModel.setWidth(250);
		tblclmnModel.setText(CommonMessages.Model);
		tblvclmnModel.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				return task.getTaskOptions().getDeviceModel();
			}
		});
		tblclmnModel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("deviceModel");
				table.setSortDirection(taskComparator.getDirection());
				table.setSortColumn(tblclmnModel);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnIp = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		TableColumn tblclmnIp = tblvclmnIp.getColumn();
		tblclmnIp.setWidth(140);
		tblclmnIp.setText("IP");
		tblvclmnIp.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				return task.getTaskOptions().getDeviceIp();
			}
		});
		tblclmnIp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("IP");
				table.setSortDirection(taskComparator.getDirection());
				table.setSortColumn(tblclmnIp);
				tableViewer.refresh();
			}
		});
		
		TableViewerColumn tblvclmnProgress = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnProgress = tblvclmnProgress.getColumn();
		
		tblclmnProgress.setAlignment(SWT.CENTER);
		tblclmnProgress.setWidth(120);
		tblclmnProgress.setText(CommonMessages.Progress);
		tblvclmnProgress.setLabelProvider(new OwnerDrawLabelProvider() {
			@Override
			protected void measure(Event event, Object element) {
			}
			
			@Override
			protected void erase(Event event, Object element) {
				event.detail &= ~SWT.FOREGROUND;
			}
			
			@Override
			protected void paint(Event event, Object element) {
				Task task = (Task) element;
				int value = task.getProgress();
				// Same scaling as the package bar: value * 120 / 100 pixels in a 120-pixel column,
				// drawn in a slightly different green.
				int progreeBarWidth = value * 120 / 100;
				
				Color oldBackground = event.gc.getBackground();
				Color color1 = new Color(Display.getDefault(), 190, 255, 0);
				event.gc.setBackground(color1);
				event.gc.fillRectangle(new Rectangle(event.x, event.y + 1, progreeBarWidth, 20)); 
				
				Color color2 = new Color(Display.getDefault(), 255, 255, 255);
				event.gc.setBackground(color2);
				event.gc.drawText(task.getProgress() + " %", event.x + 45, event.y + 2, true);
				event.gc.setBackground(oldBackground);
				color1.dispose();
				color2.dispose();
			}
		});
		tblclmnProgress.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("progress");
				table.setSortDirection(taskComparator.getDirection());
				table.setSortColumn(tblclmnProgress);
				tableViewer.refresh();
			}
		});

		TableViewerColumn tblvclmnElaspsedSeconds = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnElaspsedSeconds = tblvclmnElaspsedSeconds.getColumn();
		tblclmnElaspsedSeconds.setAlignment(SWT.CENTER);
		tblclmnElaspsedSeconds.setWidth(85);
		tblclmnElaspsedSeconds.setText(CommonMessages.ElapsedSeconds);
		tblvclmnElaspsedSeconds.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				return String.valueOf(task.getElapsedSeconds());
			}
		});
		tblclmnElaspsedSeconds.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("elaspsedSeconds");
				table.setSortDirection(taskComparator.getDirection());
				table.setSortColumn(tblclmnElaspsedSeconds);
				tableViewer.refresh();
			}
		});
		

		TableViewerColumn tblvclmnState = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnState = tblvclmnState.getColumn();
		tblclmnState.setAlignment(SWT.CENTER);
		tblclmnState.setWidth(110);
		tblclmnState.setText(CommonMessages.State);
		tblvclmnState.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				return task.getState().getText();

			}
			@Override
			public Image getImage(Object element) {
				Task task = (Task) element;

				// CANCELLING and CANCELED share one icon, and every state not tested here falls
				// through to the completed icon.
				if ( task.getState() == TaskState.STANDBY )
					return IMAGE_STANDBY;
				else if ( task.getState() == TaskState.ACTIVE )
					return IMAGE_ACTIVE;
				else if ( task.getState() == TaskState.CANCELLING || task.getState() == TaskState.CANCELED )
					return IMAGE_CANCELED;
				else if ( task.getState() == TaskState.ABORTED )
					return IMAGE_ABORTED;
				else
					return IMAGE_COMPLETED;
			}
		});
		tblclmnState.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("state");
				table.setSortDirection(taskComparator.getDirection());
				table.setSortColumn(tblclmnState);
				tableViewer.refresh();
			}
		});
		
		// The menu is attached to the detail table and reads its selection through
		// tableViewerDetail.
		createPopupMenu(tableDetail);	
	}
	
	private void createPopupMenu(Table table) {
		// One item each for cancel, abort reason and debug output, with a separator after cancel;
		// two menuShown listeners set which items are enabled.
		Menu menu = new Menu(table);
		MenuItem mntmCancel = new MenuItem(menu, SWT.NONE);
		mntmCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tableViewerDetail.getSelection();
				Task task = (Task) selection.getFirstElement();
				// Cancelling is left to the task itself; the next timer refresh repaints its new
				// state and icon.
				task.cancel();
			}
		});
		mntmCancel.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/cancel.png"));
		mntmCancel.setText(CommonMessages.Cancel);
		// This listener enables every item and then turns cancel off when nothing is selected; the
		// second listener added below starts by disabling every item, so the enabled state the
		// user sees comes from that second pass.
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				for (MenuItem menuItem : menu.getItems()) {
					menuItem.setEnabled(true);
				}
				if (tableViewerDetail.getSelection().isEmpty()) {
					mntmCancel.setEnabled(false);
				}
			}
		});
		
		table.setMenu(menu);
		
		new MenuItem(menu, SWT.SEPARATOR);
		final MenuItem mntmShowReason = new MenuItem(menu, SWT.NONE);
		mntmShowReason.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/application_error.png"));
		mntmShowReason.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Task task = (Task) tableViewerDetail.getStructuredSelection().getFirstElement();
				
				// The abort reason is stored in the part's context under the String type so
				// ContextInjectionFactory can inject it into the new AbortReasonDialog.
				context.set(String.class, task.getAbortReason());
				AbortReasonDialog dialog = ContextInjectionFactory.make(AbortReasonDialog.class, context);
				dialog.open();
			}
		});
		mntmShowReason.setText(Messages.TaskPart_ShowAbortedReason);
		
		final MenuItem mntmDebugOutput = new MenuItem(menu, SWT.NONE);
		mntmDebugOutput.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/command_256-16.png"));
		mntmDebugOutput.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Task task = (Task) tableViewerDetail.getStructuredSelection().getFirstElement();
				// Only OnlineTask instances carry debug output; for other tasks the click does
				// nothing.
				if (task instanceof OnlineTask) {
					OnlineTask onlineTask = (OnlineTask) task;
					DebugOutputDialog dialog = new DebugOutputDialog(Display.getDefault().getActiveShell(), onlineTask.getDebugOutput());
					dialog.open();
				}
			}
		});
		mntmDebugOutput.setText(Messages.TaskPart_ShowOutput);
		
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// Starts with every item disabled, then enables each one only for a matching
				// selected task: show-reason for ABORTED, cancel for ACTIVE, debug output for
				// OnlineTask.
				for (MenuItem menuItem : menu.getItems()) {
					menuItem.setEnabled(false);
				}
				if (!tableViewerDetail.getSelection().isEmpty()) {
					Task task = (Task) tableViewerDetail.getStructuredSelection().getFirstElement();
					if (task.getState() == TaskState.ABORTED) {
						mntmShowReason.setEnabled(true);
					}
					if (task.getState() == TaskState.ACTIVE) {
						mntmCancel.setEnabled(true);
					}
					if (task instanceof OnlineTask) {
						mntmDebugOutput.setEnabled(true);
					}
				}
			}
		});
	}
	
	void refreshTaskTablePeriodically() {

		// First run after 200 ms, then every 1000 ms at a fixed rate on the Timer's background
		// thread; the body only posts work to the UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Checking isDisposed keeps a tick queued after the part closes from
						// touching disposed widgets.
						if (!tableViewer.getTable().isDisposed()) {
							// Replacing the input each tick picks up packages added to or removed
							// from the dispatcher, including those removed by the one-hour timers.
							tableViewer.setInput(TaskDispatcher.getInstance().getTaskPackages());
							tableViewer.refresh();
							// The detail table keeps its current input and only redraws, so task
							// progress and state values update in place.
							tableViewerDetail.refresh();
						}
					}
				});
			}
		}, 200, 1000);
	}
	
	void taskEventHandle() {
		// A plain Object with a Subscribe method serves as the Guava event bus subscriber; it
		// reads and writes this part's services and widgets through the enclosing instance.
		taskEventHandler = new Object() {
			@Subscribe
			public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
				
				// The active perspective is read when the event arrives, before the UI work is
				// queued, and decides later whether the history part is opened.
				String perspectiveId = PartUtils.getActivePerspective(context,window);
				System.out.println(perspectiveId);
				// 医疗巡检包（MedicalTaskPackageEndEvent）由MedicalTaskPart记录
				if(event.getClass() != TaskPackageEndEvent.class) {
					return;
				}
				taskset();
				
				// drop the finished package from the dispatcher after one hour
				Timer timer = new Timer();
				// Each end event gets its own Timer for the delayed removal, independent of the
				// part's refresh timer and of the part's lifetime.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						TaskDispatcher.getInstance().removeTaskPackage(event.getTaskPackageId());
					}
				}, 60 * 60 * 1000);
			
				// The history record copies every summary field from the event and is tagged with
				// the GENERAL scene.
				TaskPackageHistory record = new TaskPackageHistory();
				record.setId(event.getTaskPackageId());
				record.setTaskName(event.getTaskPackageName());
				record.setTaskCount(event.getTaskCount());
				record.setAbortedTaskCount(event.getAbortedTaskCount());
				record.setOperator(event.getOperator());
				record.setType(event.getType());
				record.setBeginTime(event.getBeginTime());
				record.setEndTime(event.getEndTime());
				record.setElapsedSeconds(event.getElapsedSeconds());
				record.setScene(TaskPackageScene.GENERAL);
			
				// The insert runs on the event's thread; only its boolean result is carried into
				// the UI runnable through the final flag.
				final boolean flag = taskPackageHistoryService.insert(record);
	
				// Opening parts, sending broker events and showing dialogs are UI work, so they
				// are posted to the display thread.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (flag) {
							// The task history part is created and activated only when the
							// inspection perspective was active at the time of the event.
							if (perspectiveId.equals("crrma.inspection.perspective")) {
								MPart part = partService.createPart("crrma.inspection.partdescriptor.TaskHistoryPart");
								partService.showPart(part, EPartService.PartState.ACTIVATE);
							}
							
							// send delivers the finished package id to subscribers of this topic
							// synchronously, after the history record is saved.
							eventBroker.send("com/prirarix/riip/main/app/newTaskPackageFinished", event.getTaskPackageId());
						} else {
							// When the insert reports failure, an error dialog is shown and the
							// package-finished topic is not sent.
							MessageDialog.openError(shell, CommonMessages.Error, Messages.TaskPart_Fail2SaveTask);
						}
					}
				});
			}
		};
		// Registration is by name; predestroy unregisters with the same name and the same
		// subscriber object.
		EventBusUtil.register("taskEventHandler",taskEventHandler);
	}


	@PreDestroy
	public void predestroy () {
		// Unregistering stops the subscriber from receiving package-end events once the part is
		// destroyed.
		EventBusUtil.unregister("taskEventHandler",taskEventHandler);
	}

	@Inject
	@Optional
	public void addProjectInfo(@UIEventTopic("com/prirarix/riip/main/app/addProjetInfo") Map<String,List<String>> roleMaps) {
		String taskPackageId = roleMaps.get("taskPackageId").get(0);
		TaskPackage taskPackage = TaskDispatcher.getInstance().getTaskPackage(taskPackageId);
		List<Task> taskList = taskPackage.getTaskItems();

		try {
			StringBuffer sb = new StringBuffer();
			for (Map.Entry<String, List<String>> entry : roleMaps.entrySet()) {
				sb.append(entry.getKey() + "*");
				for (String device : entry.getValue()) {
					for (Task  task: taskList) {
						if (task.getTaskOptions().getDeviceIp().equals(device)) {
							sb.append(device + ":" + task.getTaskId() + ",");
						}
					}
				}
			}
			// The file goes under the package's own directory, which must already exist; otherwise
			// an IOException is thrown and only logged.
			new File(PathUtil.getTaskPackagesDir() + "/" + taskPackage.getTaskPackageId() + "/ProjectInfo")
			.createNewFile();
			// Opening the stream truncates any existing ProjectInfo, so each event replaces the
			// previous contents.
			FileOutputStream output = new FileOutputStream(new File(PathUtil.getTaskPackagesDir() + "/"
					+ taskPackage.getTaskPackageId() + "/ProjectInfo"));
			// getBytes uses the platform default charset.
			output.write(sb.toString().getBytes());
			output.close();
		} catch (IOException exp) {
			// File errors are logged and not shown to the user.
			LOGGER.error("", exp);
		}
	}
	
	public void taskset() {
	}
	
	
	@Inject
	@Optional
	public void onDeviceDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/newTaskPackageBegin") String taskPackageId) {
		TaskPackage taskPackage = TaskDispatcher.getInstance().getTaskPackage(taskPackageId);
		tableViewerDetail.setInput(taskPackage.getTaskItems());
		tableViewerDetail.refresh();
	}

}
