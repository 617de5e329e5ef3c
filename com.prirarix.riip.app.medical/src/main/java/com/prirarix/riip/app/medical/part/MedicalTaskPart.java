/*
 * Shows running medical task packages in two panes: the upper table lists packages taken from the
 * task dispatcher, and the lower table lists the tasks of the package selected above. A timer
 * started in the constructor reloads the package list once a second on the UI thread. Both tables
 * sort by the clicked column through comparator objects shared by the viewers and the header
 * listeners. A right-click menu on the task table cancels active tasks or opens dialogs for an
 * abort reason or debug output. An event-bus handler, registered on construction and unregistered
 * before disposal, saves a history record when a package ends, schedules the package's removal and
 * notifies the rest of the application.
 */
package com.prirarix.riip.app.medical.part;

import com.google.common.eventbus.Subscribe;
import com.prirarix.rcp.common.utils.PartUtils;
import com.prirarix.riip.app.medical.event.MedicalTaskPackageEndEvent;
import com.prirarix.riip.app.medical.service.MedicalTaskService;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.main.app.domain.TaskPackageScene;
import com.prirarix.riip.main.app.service.TaskPackageHistoryService;
import com.prirarix.riip.main.app.ui.parts.inspection.Messages;
import com.prirarix.riip.main.app.ui.parts.inspection.TaskPart;
import com.prirarix.riip.main.app.ui.viewercomponents.task.TaskComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.task.TaskPackageComparator;
import com.prirarix.riip.main.app.ui.windows.inspection.AbortReasonDialog;
import com.prirarix.riip.main.app.ui.windows.inspection.DebugOutputDialog;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.taskdispatcher.domain.Task;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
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
 * Dependency injection runs the constructor first, then injects the fields, then calls
 * postConstruct to build the widgets, and calls predestroy when the part is disposed.
 */
public class MedicalTaskPart {

	private static final Logger LOGGER = LoggerFactory.getLogger(TaskPart.class);

	/**
	 * The state icons are loaded once when the class initializes and are shared by every instance;
	 * the state column in the task table picks one per task.
	 */
	private static final Image IMAGE_STANDBY = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/basket_remove.png");
	private static final Image IMAGE_ACTIVE = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/cog.png");
	private static final Image IMAGE_CANCELED = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/cancel.png");
	private static final Image IMAGE_ABORTED = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/error.png");
	private static final Image IMAGE_COMPLETED = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/flag_green.png");
	
	/**
	 * This is the SWT table behind the package viewer. It is assigned at the end of createTable1,
	 * and the header listeners read it only on a click, when it is already set.
	 */
	private Table table;
	private Table tableDetail;
	
	@Inject private Shell shell;
	@Inject private EPartService partService;
	@Inject private TaskPackageHistoryService taskPackageHistoryService;
	@Inject private IEventBroker eventBroker;

	@Inject private MWindow window;
	@Inject private IEclipseContext context;
	
	/**
	 * This object holds the sort state of the task table. The same instance is the viewer's
	 * comparator and is updated by every task header listener, so one column decides the order at
	 * a time.
	 */
	private TaskComparator taskComparator = new TaskComparator();
	/**
	 * This object holds the sort state of the package table in the same way: it is the viewer's
	 * comparator and every package header listener updates it.
	 */
	private TaskPackageComparator taskPackageComparator = new TaskPackageComparator();
	
	/**
	 * This timer drives the reload that runs once a second. It is separate from the timers the bus
	 * handler creates for each finished package.
	 */
	private Timer timer = new Timer();
	
	/**
	 * The handler object is kept so that predestroy can unregister the same instance that was
	 * registered.
	 */
	private Object taskEventHandler = null;
	
	private TableViewer tableViewer;
	private TableViewer tableViewerDetail;

	/**
	 * Background work starts here, before any widget exists. The first reload comes 200 ms later,
	 * and the bus handler does nothing until an event arrives.
	 */
	@Inject
	public MedicalTaskPart() {
		refreshTaskTablePeriodically();
		taskEventHandle();
	}

	/**
	 * Builds a vertical sash. The upper pane holds the overview header and the package table, and
	 * the lower pane holds the details header and the task table.
	 */
	@PostConstruct
	public void postConstruct(Composite parent) {
		
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);

		Composite composite = new Composite(sashForm, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		composite.setLayout(gl_composite);
		
		Composite composite_3 = new Composite(composite, SWT.NONE);
		GridLayout gl_composite_3 = new GridLayout(1, false);
		composite_3.setLayout(gl_composite_3);
		
		CLabel lblNewLabel_3 = new CLabel(composite_3, SWT.NONE);
		lblNewLabel_3.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/time_sheduled-24.png"));
		lblNewLabel_3.setText(CommonMessages.Overview);
		
		Composite composite_1 = new Composite(sashForm, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		composite_1.setLayout(gl_composite_1);
		
		// The package table is added to the upper pane after its header, so it appears below it.
		// Its selection listener refers to tableViewerDetail, which createdTable2 creates later in
		// this same method, before any selection can happen.
		createTable1(composite);
		
		Composite composite_2 = new Composite(composite_1, SWT.NONE);
		GridLayout gl_composite_2 = new GridLayout(2, false);
		composite_2.setLayout(gl_composite_2);
		
		// The empty label fills the first cell of the two-column grid, so the details header sits
		// in the second cell.
		new Label(composite_2, SWT.NONE);
		
		CLabel lblNewLabel_2 = new CLabel(composite_2, SWT.NONE);
		lblNewLabel_2.setText(Messages.TaskPart_TaskDetails);
		lblNewLabel_2.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/checklist_todo-24.png"));
		
		createdTable2(composite_1);
		
		// The first split gives the upper pane a quarter of the height (250 of 1000).
		sashForm.setWeights(new int[] {250, 750});
		
		// On each resize the weights become 250 and the rest of the sash height, so they add up to
		// the height and the top pane stays 250 pixels tall. For a height of 800 the weights are
		// {250, 550}, and the top pane gets 250/800 of 800, which is 250 pixels.
		sashForm.addControlListener(new ControlAdapter() { public void controlResized(ControlEvent e) { sashForm.setWeights(new int[] {250, sashForm.getSize().y-250 }); } });
		
	}

	/**
	 * Sets up the package table with one column per package property. Each column has a label
	 * provider and a header listener that sorts by that property. The input starts empty and is
	 * replaced by the periodic reload.
	 */
	private void createTable1(Composite composite) {
		tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				
				// Only the first selected package is used. An empty selection returns early, so
				// the task table keeps the last package's tasks instead of clearing.
				TaskPackage taskPackage = (TaskPackage) tableViewer.getStructuredSelection().getFirstElement();
				if( taskPackage == null ) return;
				
				// The task viewer gets the package's own task list as input. The timer then
				// refreshes the task viewer every second without replacing this input.
				tableViewerDetail.setInput(taskPackage.getTaskItems());
				tableViewerDetail.refresh();
			}
		});
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setComparator(taskPackageComparator);
		
		TableViewerColumn tblvclmnTaskPackageId = new TableViewerColumn(tableViewer, SWT.NONE);
		
		final TableColumn tblclmnTaskPackageId = tblvclmnTaskPackageId.getColumn();
		tblclmnTaskPackageId.setWidth(160);
		tblclmnTaskPackageId.setText(Messages.TaskPart_TaskPackageId);
		tblvclmnTaskPackageId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				// Shows only the first 15 characters of the package id, so each id must be at
				// least 15 characters long or substring throws.
				return taskPackage.getTaskPackageId().substring(0,15);
			}
		});
		tblclmnTaskPackageId.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The column key goes to the comparator first. The comparator's direction is then
				// copied to the header's sort arrow, and the refresh sorts the rows again. Every
				// header listener below follows the same steps.
				taskPackageComparator.setColumnName("taskPackageId");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnTaskPackageId);
				tableViewer.refresh();
			};
		});
		
		TableViewerColumn tblvTaskPackageName = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn tblclmnTaskPackageName = tblvTaskPackageName.getColumn();
		tblclmnTaskPackageName.setWidth(160);
		tblclmnTaskPackageName.setText("\u4efb\u52a1\u540d\u79f0");
		tblvTaskPackageName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				return taskPackage.getTaskPackageName();
			}
		});
		tblclmnTaskPackageName.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("taskPackageName");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnTaskPackageName);
				tableViewer.refresh();
			};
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
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("taskPackageType");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnTaskPackageType);
				tableViewer.refresh();
			};
		});
		
		TableViewerColumn tblvclmnProgress = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn tblclmnProgress = tblvclmnProgress.getColumn();
		// The column can't be resized because the bar length below is computed against a fixed 120
		// pixels.
		tblclmnProgress.setResizable(false);
		tblclmnProgress.setAlignment(SWT.CENTER);
		tblclmnProgress.setWidth(120);
		tblclmnProgress.setText(CommonMessages.Progress);
		tblvclmnProgress.setLabelProvider(new OwnerDrawLabelProvider() {
			@Override
			protected void paint(Event event, Object element) {
				TaskPackage taskPackage = (TaskPackage) element;
				// The bar length is the progress scaled to the 120-pixel column: progress 50 gives
				// 50*120/100 = 60 pixels. The multiplication comes first so small values survive
				// integer division: progress 1 gives 1 pixel, not 0.
				int progreeBarWidth = taskPackage.getProgress() * 120 / 100;
				// The colors are created on each paint and disposed at the end because SWT colors
				// hold native resources.
				Color color1 = new Color(Display.getDefault(), 150, 255, 0);
				event.gc.setBackground(color1);
				event.gc.fillRectangle(new Rectangle(event.x, event.y+1, progreeBarWidth, 20));
				Color color2 = new Color(Display.getDefault(), 255, 255, 255);
				event.gc.setBackground(color2);
				// With transparency on, the white background set just above is not painted behind
				// the text, so the bar stays visible under the percentage.
				event.gc.drawText(taskPackage.getProgress()+" %", event.x + 45, event.y + 2, true);
				color1.dispose();
				color2.dispose();
			}
			
			@Override
			protected void measure(Event event, Object element) {
			}
			
			@Override
			protected void erase(Event event, Object element) {
				// Clearing the foreground flag stops the native table from drawing its own text in
				// this cell, so only what paint draws appears.
				event.detail &= ~SWT.FOREGROUND;
			}
		});
		tblclmnProgress.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("progress");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnProgress);
				tableViewer.refresh();
			};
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
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("elapsedSeconds");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnElaspsedSeconds);
				tableViewer.refresh();
			};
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
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("taskCount");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnCount);
				tableViewer.refresh();
			};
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
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("abortedTaskCount");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnAbortedTaskCount);
				tableViewer.refresh();
			};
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
				
				// Speed is tasks per minute, the task count times 60 divided by the elapsed
				// seconds. For example, 30 tasks in 120 s give 30*60/120 = 15.
				int speed = 0;
				try {
					speed = (int) (taskPackage.getTaskCount() * 60 / taskPackage.getElapsedSeconds());
				} catch (Exception e) {
					speed = 0;
				}
				
				// Zero covers two cases: rates under one per minute (1 task in 120 s gives 60/120
				// = 0) and a failed calculation. Both are shown as "< 1".
				if( speed == 0 ) return "< 1";
				return String.valueOf(speed);
			}
		});	

		// ArrayContentProvider gives no rows for a null input, so the table stays empty until the
		// first timer tick.
		tableViewer.setInput(null);
		
		
		tblclmnSpeed.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				taskPackageComparator.setColumnName("speed");
				table.setSortDirection(taskPackageComparator.getDirection());
				table.setSortColumn(tblclmnSpeed);
				tableViewer.refresh();
			};
		});
		
		// The field is assigned here, after all columns exist, and the header listeners above use
		// it when clicked.
		table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
	}

	
	/**
	 * Builds the task table for the selected package, using the same sort-on-header steps with
	 * taskComparator, and then attaches the context menu.
	 */
	private void createdTable2(Composite composite_1) {
		tableViewerDetail = new TableViewer(composite_1, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewerDetail.setComparator(taskComparator);
		tableViewerDetail.setContentProvider(new ArrayContentProvider());
		
		tableDetail = tableViewerDetail.getTable();
		tableDetail.setLinesVisible(true);
		tableDetail.setHeaderVisible(true);
		tableDetail.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		TableViewerColumn tblvclmnId = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnId = tblvclmnId.getColumn();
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
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("id");
				tableDetail.setSortDirection(taskComparator.getDirection());
				tableDetail.setSortColumn(tblclmnId);				
				tableViewerDetail.refresh();
			};
		});
		
		// The device name, type, model and IP columns all read from the task's options object, not
		// from the task itself.
		TableViewerColumn tblvClmnDeviceName = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnDeviceName = tblvClmnDeviceName.getColumn();
		tblclmnDeviceName.setWidth(200);
		tblclmnDeviceName.setText(CommonMessages.DeviceName);
		tblvClmnDeviceName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				return task.getTaskOptions().getDeviceName();
			}
		});
		tblclmnDeviceName.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("deviceName");
				tableDetail.setSortDirection(taskComparator.getDirection());
				tableDetail.setSortColumn(tblclmnDeviceName);
				tableViewerDetail.refresh();
			};
		});

		
		TableViewerColumn tblvclmnDeviceType = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnDeviceType = tblvclmnDeviceType.getColumn();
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
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("deviceType");
				tableDetail.setSortDirection(taskComparator.getDirection());
				tableDetail.setSortColumn(tblclmnDeviceType);
				tableViewerDetail.refresh();
			};
		});
		
		
		TableViewerColumn tblvclmnModel = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnModel = tblvclmnModel.getColumn();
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
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("deviceModel");
				tableDetail.setSortDirection(taskComparator.getDirection());
				tableDetail.setSortColumn(tblclmnModel);
				tableViewerDetail.refresh();
			};
		});
		
		
		TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setWidth(140);
		tblclmnIP.setText("IP");
		
		tblvclmnIP.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				return task.getTaskOptions().getDeviceIp();
			}
		});
		tblclmnIP.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("IP");
				tableDetail.setSortDirection(taskComparator.getDirection());
				tableDetail.setSortColumn(tblclmnIP);
				tableViewerDetail.refresh();
			};
		});
		
		
		TableViewerColumn tblvclmnProgressDetail = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnProgress = tblvclmnProgressDetail.getColumn();
		tblclmnProgress.setAlignment(SWT.CENTER);
		tblclmnProgress.setWidth(120);
		tblclmnProgress.setText(CommonMessages.Progress);
		tblvclmnProgressDetail.setLabelProvider(new OwnerDrawLabelProvider() {
			@Override
			protected void paint(Event event, Object element) {
				Task task = (Task) element;
				// The bar is scaled the same way as the package bar: progress 75 gives 75*120/100
				// = 90 pixels.
				int progreeBarWidth = task.getProgress() * 120 / 100;
				Color color1 = new Color(Display.getDefault(), 190, 255, 0);
				event.gc.setBackground(color1);
				event.gc.fillRectangle(new Rectangle(event.x, event.y+1, progreeBarWidth, 20));
				Color color2 = new Color(Display.getDefault(), 255, 255, 255);
				event.gc.setBackground(color2);
				event.gc.drawText(task.getProgress()+" %", event.x + 45, event.y + 2, true);
				color1.dispose();
				color2.dispose();
			}
			
			@Override
			protected void measure(Event event, Object element) {
				
			}
			
			@Override
			protected void erase(Event event, Object element) {
				event.detail &= ~SWT.FOREGROUND;
			}
		});
		tblclmnProgress.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("progress");
				tableDetail.setSortDirection(taskComparator.getDirection());
				tableDetail.setSortColumn(tblclmnProgress);
				tableViewerDetail.refresh();
			};
		});
		
		
		TableViewerColumn tblvclmnElaspsedSecondsDetail = new TableViewerColumn(tableViewerDetail, SWT.NONE);
		final TableColumn tblclmnElaspsedSeconds = tblvclmnElaspsedSecondsDetail.getColumn();
		tblclmnElaspsedSeconds.setAlignment(SWT.CENTER);
		tblclmnElaspsedSeconds.setWidth(85);
		tblclmnElaspsedSeconds.setText(CommonMessages.ElapsedSeconds);
		tblvclmnElaspsedSecondsDetail.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Task task = (Task) element;
				return String.valueOf(task.getElapsedSeconds());
			}
		});
		tblclmnElaspsedSeconds.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("elaspsedSeconds");
				tableDetail.setSortDirection(taskComparator.getDirection());
				tableDetail.setSortColumn(tblclmnElaspsedSeconds);
				tableViewerDetail.refresh();
			};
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

				// Picks the icon by task state. Cancelling and canceled share one icon, and any
				// state not tested here gets the completed icon.
				if( task.getState() == TaskState.STANDBY ) return IMAGE_STANDBY;
				if( task.getState() == TaskState.ACTIVE ) return IMAGE_ACTIVE;
				if( task.getState() == TaskState.CANCELLING || task.getState() == TaskState.CANCELED ) return IMAGE_CANCELED;
				if( task.getState() == TaskState.ABORTED ) return IMAGE_ABORTED;
				
				return IMAGE_COMPLETED;
			}
		});
		tblclmnState.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				taskComparator.setColumnName("state");
				tableDetail.setSortDirection(taskComparator.getDirection());
				tableDetail.setSortColumn(tblclmnState);
				tableViewerDetail.refresh();
			};
		});
		
		createPopupMenu(tableDetail);
	}
	
	/**
	 * Builds the context menu for the task table with cancel, show-reason and debug-output items.
	 * The enabled state of each item is worked out again from the first selected task every time
	 * the menu opens.
	 */
	private void createPopupMenu(final Table table) {

		final Menu menu = new Menu(table);

		final MenuItem mntmCancel = new MenuItem(menu, SWT.NONE);
		mntmCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Acts on the first selected task only. The menu listener below enables this item
				// only when that task is active.
				IStructuredSelection selection = (IStructuredSelection) tableViewerDetail.getSelection();
				Task task = (Task) selection.getFirstElement();
				task.cancel();
			}
		});
		mntmCancel.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/cancel.png"));
		mntmCancel.setText(CommonMessages.Cancel);

		// This listener is added before the one further down. SWT calls listeners in the order
		// they were added, so the later listener, which first disables every item, decides the
		// final state.
		menu.addMenuListener(new MenuAdapter() {
			
			@Override
			public void menuShown(MenuEvent e) {
				
				for( MenuItem i : menu.getItems() ) i.setEnabled(true);
				
				if( tableViewerDetail.getSelection().isEmpty() ) mntmCancel.setEnabled(false);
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
				// The abort reason is stored in the part's context under the String type, so the
				// dialog built by injection can receive it.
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

				// Debug output exists only for tasks that also implement MedicalTaskService, and
				// other tasks are skipped. This matches the rule the menu listener uses to enable
				// the item.
				if( task instanceof MedicalTaskService) {
					MedicalTaskService medicalTask = (MedicalTaskService) task;
					DebugOutputDialog dialog = new DebugOutputDialog(Display.getDefault().getActiveShell(), medicalTask.getDebugOutput());
					dialog.open();
				}
			}
		});		
		
		mntmDebugOutput.setText(Messages.TaskPart_ShowOutput);

		menu.addMenuListener(new MenuAdapter() {
			
			@Override
			public void menuShown(MenuEvent e) {
				
				// Every item starts disabled. Each item whose rule matches the first selected task
				// is then enabled: show reason for an aborted task, cancel for an active task, and
				// debug output for a MedicalTaskService task. With no selection, all items stay
				// disabled.
				for( MenuItem i : menu.getItems() ) i.setEnabled(false);
				
				if( tableViewerDetail.getSelection().isEmpty() ) return;

				Task task = (Task) tableViewerDetail.getStructuredSelection().getFirstElement();
				if( task.getState() == TaskState.ABORTED ) mntmShowReason.setEnabled(true);
				if( task.getState() == TaskState.ACTIVE ) mntmCancel.setEnabled(true);
				if( task instanceof MedicalTaskService ) mntmDebugOutput.setEnabled(true);
			}
		});
		
	}	

	/**
	 * Reloads the package list once a second, starting 200 ms after construction. The TimerTask
	 * runs on the timer's own thread, so the widget work is queued to the UI thread with
	 * asyncExec.
	 */
	void refreshTaskTablePeriodically() {
		
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// The disposal check skips the update once the widgets are gone, because
						// the timer keeps firing whether or not the widgets exist.
						if( !tableViewer.getTable().isDisposed() ) {
							// Each tick replaces the package input with the dispatcher's current
							// packages. The task viewer is only refreshed, so it keeps showing the
							// package selected last, with its progress and state redrawn.
							tableViewer.setInput(TaskDispatcher.getInstance().getTaskPackages());
							tableViewer.refresh();
							tableViewerDetail.refresh();
						}
					}
				});

				
			}
		}, 200, 1000);
	}
	
	/**
	 * Creates an anonymous Guava event-bus subscriber for finished medical packages and registers
	 * it under a name. predestroy removes it using the same name and object.
	 */
	void taskEventHandle() {
		
		taskEventHandler = new Object() {
			@Subscribe
			public void handleTaskPackageEndEvent( final MedicalTaskPackageEndEvent event ) {
				
				// The active perspective is read first, outside the UI runnable. It later decides
				// whether the history part is opened.
				String perspectiveId=PartUtils.getActivePerspective(context,window);
				System.out.println(perspectiveId);
				
				// A new Timer for each finished package, separate from the field, removes the
				// package from the dispatcher after 3,600,000 ms. That is 60 minutes, so a
				// finished package stays in the table for an hour.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						TaskDispatcher.getInstance().removeTaskPackage(event.getTaskPackageId());
					}
				}, 3600000 );

				// The history record copies the event's counts, operator, type and timing, and is
				// tagged with the ZERO_MEDICAL scene.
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
				record.setScene(TaskPackageScene.ZERO_MEDICAL);
				
				// The insert result is kept in a final local so the UI runnable can branch on it.
				final boolean flag = taskPackageHistoryService.insert(record);
				
				// syncExec blocks the event thread until the UI work finishes, so opening the
				// part, sending the notification and showing any error dialog all happen on the
				// display thread.
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						if( flag ) {
							
							// The history part is opened only when the medical perspective is
							// active, so other perspectives are left as they are.
							if (perspectiveId.equals("com.prirarix.riip.main.app.medical.perspective.medical")) {
								PartUtils.openPart(context,"com.prirarix.riip.main.app.medical.perspective.medical",
										"com.prirarix.riip.main.app.medical.partdescriptor.history");
							}
							
							// 通知任务包已完成
							eventBroker.send("com/prirarix/riip/main/app/medical/newTaskPackageFinished", event.getTaskPackageId());
							
						} else {
							// If the insert fails, an error dialog is shown and no notification is
							// sent. The package is still removed from the dispatcher after an
							// hour.
							MessageDialog.openError(shell, CommonMessages.Error, Messages.TaskPart_Fail2SaveTask);
						}
					}
				});
				
			}
		};
		
		// The name passed here must match the name predestroy passes to unregister.
		EventBusUtil.register("medicalTaskEventHandler", taskEventHandler);
	}
	
	/**
	 * Unregisters the bus handler using the same name and instance that taskEventHandle
	 * registered, so finished-package events stop reaching this part.
	 */
	@PreDestroy
	public void predestroy() {
		EventBusUtil.unregister("medicalTaskEventHandler", taskEventHandler);
	}
}
