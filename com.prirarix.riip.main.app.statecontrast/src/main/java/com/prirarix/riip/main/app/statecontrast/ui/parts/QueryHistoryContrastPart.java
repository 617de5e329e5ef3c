/*
 * Shows the stored state-contrast history as a multi-select table of StateContrastVo rows, and
 * lets the user start a second collection, bundle log files, delete records and open comparison
 * dialogs for the selection. Rows live in voList, which is filled from
 * StateContrastService.selectAll by reloadTableData and by a one-second Timer started in the
 * constructor, and which also grows from the newContrastTaskFinished UI event. Several columns
 * show a live task attached to a row (Task, TaskSecond or TaskFileContrast) in place of the row's
 * stored values, so running work shows its progress before anything is written back. Toolbar and
 * menu items tagged "showWhenSelected" are enabled or disabled by ViewMenuChange whenever the
 * selection changes.
 */
package com.prirarix.riip.main.app.statecontrast.ui.parts;

import com.google.common.io.Files;
import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DictionaryItem;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.statecontrast.domain.event.SecondCollectFinishedEvent;
import com.prirarix.riip.main.app.statecontrast.domain.event.SecondCollectFinishedEventListener;
import com.prirarix.riip.main.app.statecontrast.domain.task.Task;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskFileContrast;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskSecond;
import com.prirarix.riip.main.app.statecontrast.dto.StateContrastVo;
import com.prirarix.riip.main.app.statecontrast.service.ContrastTaskDispatcher;
import com.prirarix.riip.main.app.statecontrast.service.StateContrastService;
import com.prirarix.riip.main.app.statecontrast.ui.windows.ContrastDialog;
import com.prirarix.riip.main.app.statecontrast.ui.windows.ContrastRuleResultDialog;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoFilter;
import com.prirarix.riip.main.app.utils.RuntimeUtils;
import com.prirarix.riip.plugin.tool.utils.CompressUtil;
import com.prirarix.riip.plugin.tool.utils.FileUtil;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryHistoryContrastPart {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryHistoryContrastPart.class);
    /**
     * One formatter instance is shared by the first and second collect-time columns and gives
     * minute-precision text; it is only used from label providers, which JFace calls on the UI
     * thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");//设置日期格式

	@Inject StateContrastService statusContrastService;
	@Inject private UserService userService;
	@Inject private Shell shell;
	@Inject private IEclipseContext context;
	private TableViewer tableViewer;
	/**
	 * The rows shown in the table. The same list instance is passed to setInput each time, so code
	 * that adds to or clears it in place only needs a refresh to show the change.
	 */
	private List<StateContrastVo> voList=new ArrayList<StateContrastVo>();
	/**
	 * The result of the most recent selectAll. The timer compares its size with voList to decide
	 * when to query again and when to rebuild voList from it.
	 */
	List<StateContrastVo> statusContrastVos=new ArrayList<StateContrastVo>();
	private Table table;
	private DeviceVoFilter filter=new DeviceVoFilter();
	private TableViewerColumn tblvclmnName;
	private TableColumn tblclmnName;
	private TableColumn tblclmnIP;
	private TableColumn tblclmnFirstCollect;
	private TableColumn tblclmnFirstStatus;
	private TableColumn tblclmnSecondCollect;
	private TableColumn tblclmnSecondStatus;
	private TableColumn tblclmnRiskNum;
	private Menu menu;
	private TableColumn tblclmnElaspsedSeconds;
	private TableColumn tblclmnElaspsedSeconds2;
	private ToolBar toolBar;
	/**
	 * Started by the constructor and cancelled by the table's dispose listener, so no more ticks
	 * are posted to the UI thread once the part's table is gone.
	 */
	private Timer timer=new Timer();
	private MenuItem mntmContrastResult;
	private TableColumn tblclmnTaskFrom;
	private TableColumn tblclmnNewColumn;


	/**
	 * e4 runs this constructor first, then injects the annotated fields, then calls postConstruct.
	 * The injected service is therefore not yet set here, which is why only the timer is scheduled
	 * and its first tick waits 200 ms.
	 */
	@Inject
	public QueryHistoryContrastPart(){
		refreshTaskTablePeriodically();
	}
	
	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		// createHeader has an empty body. The toolbar is built before the table because selection
		// changes on the table call ViewMenuChange, which walks toolBar's items.
		createHeader(parent);
		createToolBar(parent);
		createTable(parent);
		// This is the first load of data. It is queued for the UI thread, so it runs after
		// postConstruct returns and after the footer is built.
		reloadTableData();
		createFooter(parent);
	}
	
	private void createHeader(Composite parent) {	}
	
	private void createTable(Composite parent) {
		
		// With SWT.MULTI several rows can be selected. Second collection, log download and delete
		// act on the whole selection, while the two dialog menu items only use the first selected
		// row.
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.addSelectionChangedListener(new TableViewSelectionChangeListener());
		tableViewer.addDoubleClickListener(new TableViewDoubleClickEventListener());
		tableViewer.addFilter(filter);
		tableViewer.setContentProvider(new ArrayContentProvider());
		table = tableViewer.getTable();
		// Stops the refresh timer when the table is disposed. Without this, ticks would keep
		// posting UI work for a table that no longer exists.
		table.addDisposeListener(e -> timer.cancel());
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_table.widthHint = 617;
		table.setLayoutData(gd_table);
		
		// 设备名称
		tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnName= tblvclmnName.getColumn();
		tblclmnName.setWidth(200);
		tblclmnName.setText("设备名称");
		tblvclmnName.setLabelProvider(new TblvclmnNameColumnLabelProvider());
		tblclmnName.addSelectionListener(new TblclmnNameSelectionAdapter());
		
		
		// 设备IP
		TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setWidth(140);
		tblclmnIP.setText("设备IP");
		tblvclmnIP.setLabelProvider(new TblvclmnIPColumnLabelProvider());
		tblclmnIP.addSelectionListener(new TblclmnIPSelectionAdapter());
		
		// 任务来源
		TableViewerColumn tblvclmnTaskFrom = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnTaskFrom = tblvclmnTaskFrom.getColumn();
		tblclmnTaskFrom.setWidth(100);
		tblclmnTaskFrom.setText("任务来源");
		tblvclmnTaskFrom.setLabelProvider(new TblvclmnTaskFromColumnLabelProvider());
		tblclmnTaskFrom.addSelectionListener(new TblclmnPortSelectionAdapter());
		
		// 首次采集时间
		TableViewerColumn tblvclmnFirstCollect = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnFirstCollect = tblvclmnFirstCollect.getColumn();
		tblclmnFirstCollect.setWidth(200);
		tblclmnFirstCollect.setText("首次采集时间");
		tblvclmnFirstCollect.setLabelProvider(new TblvclmnFirstCollectColumnLabelProvider());
		tblclmnFirstCollect.addSelectionListener(new TblclmnPortSelectionAdapter());
		
		// 进度
		TableViewerColumn tblvclmnProgress = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProgress= tblvclmnProgress.getColumn();
        tblclmnProgress.setAlignment(SWT.CENTER);//进度条列布局
		tblclmnProgress.setWidth(120);
		tblclmnProgress.setText("进度");
		// This column draws a progress bar itself rather than showing text. For the first phase it
		// shows the attached live Task if there is one, and otherwise the stored progressFirst.
		// Rows whose taskFrom is "日志对比" get an empty cell.
		tblvclmnProgress.setLabelProvider(new OwnerDrawLabelProvider() {
		        @Override
		        protected void paint(Event event, Object element) {
		        	StateContrastVo statusContrastVo = (StateContrastVo)element;
		        	if(statusContrastVo.getTaskItem()!=null){
		        		Task task = statusContrastVo.getTaskItem();
		        		// The percentage is scaled to the 120-pixel column. It is multiplied
		        		// before the integer division, so 50 gives 60 px, 100 gives 120 px, and 33
		        		// gives 3960/100 = 39 px.
		        		int progreeBarWidth = task.getProgress() * 120 / 100;
		        		Color color1 = new Color(Display.getDefault(), 0XBE, 0XFF, 0x00);
		        		event.gc.setBackground(color1);
		        		event.gc.fillRectangle(new Rectangle(event.x, event.y+1, progreeBarWidth, 20));
		        		Color color2 = new Color(Display.getDefault(), 255, 255, 255);
		        		event.gc.setBackground(color2);
		        		// The text is drawn transparently at a fixed 45-pixel offset, on top of
		        		// the bar that was just filled.
		        		event.gc.drawText(task.getProgress()+" %", event.x + 45, event.y + 2, true);
		        	}else if(!"日志对比".equals(statusContrastVo.getTaskFrom())){
		        		int progreeBarWidth = statusContrastVo.getProgressFirst() * 120 / 100;
		        		Color color1 = new Color(Display.getDefault(), 0XBE, 0XFF, 0x00);
		        		event.gc.setBackground(color1);
		        		event.gc.fillRectangle(new Rectangle(event.x, event.y+1, progreeBarWidth, 20));
		        		Color color2 = new Color(Display.getDefault(), 255, 255, 255);
		        		event.gc.setBackground(color2);
		        		event.gc.drawText(statusContrastVo.getProgressFirst()+" %", event.x + 45, event.y + 2, true);
		        	}
		        }
		        
			// Keeps the platform's background and selection painting but clears the FOREGROUND
			// flag, so the native cell text is not drawn and paint alone supplies the content.
			protected void erase(Event event, Object element) {
				event.detail &= ~SWT.FOREGROUND;				
			}
		        
			// The body is left empty, so rows keep the table's default size.
			@Override
			protected void measure(Event event, Object element) {	}
		        
		});
		//耗时
		TableViewerColumn tblvclmnElaspsedSeconds = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnElaspsedSeconds= tblvclmnElaspsedSeconds.getColumn();
		tblclmnElaspsedSeconds.setWidth(100);
		tblclmnElaspsedSeconds.setText("耗时(秒)");
		// Uses the same source choice as the first progress column. It returns null, which gives
		// an empty cell, for "日志对比" rows that have no live task.
		tblvclmnElaspsedSeconds.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				 StateContrastVo statusContrastVo = (StateContrastVo)element;
				 if(statusContrastVo.getTaskItem()!=null){
					 Task task = statusContrastVo.getTaskItem();
					 return String.valueOf(task.getElapsedSeconds());
				 }else if(!"日志对比".equals(statusContrastVo.getTaskFrom())){
					 return String.valueOf(statusContrastVo.getElapsedTimeFirst());
				 }
				 return null;
			}	
		});
		
		// 首次采集状态
		TableViewerColumn tblvclmnFirstStatus = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnFirstStatus = tblvclmnFirstStatus.getColumn();
		tblclmnFirstStatus.setWidth(100);
		tblclmnFirstStatus.setText("状态");
		tblvclmnFirstStatus.setLabelProvider(new TblvclmnStatusFirstColumnLabelProvider());
		tblclmnFirstStatus.addSelectionListener(new TblclmnContrastTemplateSelectionAdapter());
		
		// 二次采集时间
		TableViewerColumn tblvclmnProtocol = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnSecondCollect = tblvclmnProtocol.getColumn();
		tblclmnSecondCollect.setWidth(200);
		tblclmnSecondCollect.setText("二次采集时间");
		tblvclmnProtocol.setLabelProvider(new TblvclmnGatherTimeSecondColumnLabelProvider());
		tblclmnSecondCollect.addSelectionListener(new TblclmnProtocolSelectionAdapter());
		
		// 进度
		TableViewerColumn tblvclmnProgressSecond = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProgressSecond= tblvclmnProgressSecond.getColumn();
        tblclmnProgressSecond.setAlignment(SWT.CENTER);//进度条列布局
        tblclmnProgressSecond.setWidth(120);
        tblclmnProgressSecond.setText("进度");
        // The second-phase bar checks sources in this order: a live TaskSecond, then a live
        // TaskFileContrast, then the stored progressSecond. The stored value is used only when
        // gatherTimeSecond is set, which means a second run was recorded for the row.
        tblvclmnProgressSecond.setLabelProvider(new OwnerDrawLabelProvider() {
		        @Override
		        protected void paint(Event event, Object element) {
		        	StateContrastVo statusContrastVo = (StateContrastVo)element;
		        	if(statusContrastVo.getTaskSecond()!=null){
		        		TaskSecond task = statusContrastVo.getTaskSecond();
		        		int progreeBarWidth = task.getProgress() * 120 / 100;
		        		Color color1 = new Color(Display.getDefault(), 0XBE, 0XFF, 0x00);
		        		event.gc.setBackground(color1);
		        		event.gc.fillRectangle(new Rectangle(event.x, event.y+1, progreeBarWidth, 20));
		        		Color color2 = new Color(Display.getDefault(), 255, 255, 255);
		        		event.gc.setBackground(color2);
		        		event.gc.drawText(task.getProgress()+" %", event.x + 45, event.y + 2, true);
		        	}else if(statusContrastVo.getTaskFileContrast()!=null){
		        		TaskFileContrast task = statusContrastVo.getTaskFileContrast();
		        		int progreeBarWidth = task.getProgress() * 120 / 100;
		        		Color color1 = new Color(Display.getDefault(), 0XBE, 0XFF, 0x00);
		        		event.gc.setBackground(color1);
		        		event.gc.fillRectangle(new Rectangle(event.x, event.y+1, progreeBarWidth, 20));
		        		Color color2 = new Color(Display.getDefault(), 255, 255, 255);
		        		event.gc.setBackground(color2);
		        		event.gc.drawText(task.getProgress()+" %", event.x + 45, event.y + 2, true);
		        	}else if(statusContrastVo.getGatherTimeSecond()!=null){
		        		int progreeBarWidth = statusContrastVo.getProgressSecond() * 120 / 100;
		        		Color color1 = new Color(Display.getDefault(), 0XBE, 0XFF, 0x00);
		        		event.gc.setBackground(color1);
		        		event.gc.fillRectangle(new Rectangle(event.x, event.y+1, progreeBarWidth, 20));
		        		Color color2 = new Color(Display.getDefault(), 255, 255, 255);
		        		event.gc.setBackground(color2);
		        		event.gc.drawText(statusContrastVo.getProgressSecond()+" %", event.x + 45, event.y + 2, true);
		        	}
		        }
		        
			protected void erase(Event event, Object element) {
				event.detail &= ~SWT.FOREGROUND;				
			}
		        
			@Override
			protected void measure(Event event, Object element) {	}
		        
		});
      //耗时2
		TableViewerColumn tblvclmnElaspsedSeconds2 = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnElaspsedSeconds2= tblvclmnElaspsedSeconds2.getColumn();
		tblclmnElaspsedSeconds2.setWidth(100);
		tblclmnElaspsedSeconds2.setText("耗时(秒)");
		// Follows the same order as the second progress column. Stored elapsed time is shown only
		// when a second gather time exists; otherwise the cell is empty.
		tblvclmnElaspsedSeconds2.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				 StateContrastVo statusContrastVo = (StateContrastVo)element;
				 if(statusContrastVo.getTaskSecond()!=null){
					 TaskSecond task = statusContrastVo.getTaskSecond();
					 return String.valueOf(task.getElapsedSeconds());
				 }else if(statusContrastVo.getTaskFileContrast()!=null){
					 TaskFileContrast task = statusContrastVo.getTaskFileContrast();
					 return String.valueOf(task.getElapsedSeconds());
				 }else if(statusContrastVo.getGatherTimeSecond()!=null){
					 return String.valueOf(statusContrastVo.getElapsedTimeSecond());
				 }
				 return null;
			}	
		});
		
		// 二次采状态
		TableViewerColumn tblvclmnStatusSecond = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnSecondStatus = tblvclmnStatusSecond.getColumn();
		tblclmnSecondStatus.setWidth(100);
		tblclmnSecondStatus.setText("状态");
		tblvclmnStatusSecond.setLabelProvider(new TblvclmnStatusSecondColumnLabelProvider());
		tblclmnSecondStatus.addSelectionListener(new TblclmnStatusSecondSelectionAdapter());
		
		// 异常信息
		TableViewerColumn tblvclmnException = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnNewColumn=tblvclmnException.getColumn();
		tblclmnNewColumn.setWidth(200);
		tblclmnNewColumn.setText("异常告警");
		tblvclmnException.setLabelProvider(new TblvclmnExceptionColumnLabelProvider());
		tblclmnNewColumn.addSelectionListener(new TblclmnTypeSelectionAdapter());
		
		// 风险个数
		TableViewerColumn tblvclmnRiskNumber = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnRiskNum = tblvclmnRiskNumber.getColumn();
		tblclmnRiskNum.setWidth(100);
		tblclmnRiskNum.setText("风险个数");
		tblvclmnRiskNumber.setLabelProvider(new TblvclmnRuleResultRiskCountColumnLabelProvider());
		tblclmnRiskNum.addSelectionListener(new TblclmnSerialNumberSelectionAdapter());
		
		// This is the right-click menu. Items tagged "showWhenSelected" start disabled until
		// ViewMenuChange sees a selection. The refresh item is not tagged, so it stays enabled.
		menu = new Menu(table);
		table.setMenu(menu);
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/exclamation.png"));
		menuItem.setText("查看风险");
		menuItem.setEnabled(false);
		menuItem.setData("showWhenSelected", true);
		menuItem.addSelectionListener(new RuleResultSelectionListener());
		
		/*
		 *   查看风险与对比结果之间的分割线
		 */
		new MenuItem(menu, SWT.SEPARATOR);
		
		mntmContrastResult = new MenuItem(menu, SWT.NONE);
		mntmContrastResult.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/compare_result.png"));
		mntmContrastResult.setText("查看比对结果");
		mntmContrastResult.setEnabled(false);
		mntmContrastResult.setData("showWhenSelected", true);
		mntmContrastResult.addSelectionListener(new ContrastResultSelectionListener());
		
		/*
		 *    下一菜单项与上一菜单项之间的分割线
		 */
		new MenuItem(menu, SWT.SEPARATOR);
		
		
		MenuItem mntmRefresh = new MenuItem(menu, SWT.NONE);
		mntmRefresh.setText("刷新");
		mntmRefresh.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		mntmRefresh.addSelectionListener(new RefreshSelectionListener());
		
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The stateMask check is an exact match, so Ctrl+A triggers this but Ctrl+Shift+A
				// does not. Table.selectAll does not send a selection event, so ViewMenuChange
				// must be called by hand to enable the selection-dependent items.
				if (e.stateMask == SWT.CTRL && e.keyCode == 'a'){
					table.selectAll();
					ViewMenuChange();
				}
			}
			
		});
	}
	
	private void createFooter(Composite parent) {
		final Button btnCheckButton = new Button(parent, SWT.CHECK);
		btnCheckButton.setText("全选");
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(btnCheckButton.getSelection()){
					// Selecting all rows programmatically sends no selection event, so item
					// enabling is updated here, and focus is moved to the table.
					table.selectAll();
					ViewMenuChange();
					table.setFocus();
				}else{
					// A fresh Object is not part of the input and matches no row, so setting it as
					// the selection leaves nothing selected.
					tableViewer.setSelection(new StructuredSelection(new Object()));
				}
			}
		});
	}
	
	private void createToolBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// The grid has three columns: the toolbar and the two empty labels added at the end of
		// this method.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
		
		/*二次采集
		*/
		ToolItem tltmCollectSecond = new ToolItem(toolBar, SWT.NONE);
		tltmCollectSecond.setText("二次采集");
		tltmCollectSecond.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/compare12.png"));
		tltmCollectSecond.setEnabled(false);
		tltmCollectSecond.setData("showWhenSelected", true);
		// Second collection builds one TaskSecond for each selected row, attaches it to the row so
		// the second-phase columns show it live, and hands the rows whose task was built to
		// ContrastTaskDispatcher.
		tltmCollectSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				List<StateContrastVo> statusContrastVoList = selection.toList();
				User user = userService.getDefaultUser();
				// Task ids are numbered from 1 in selection order. The counter only advances after
				// a task was built and attached, so a row that fails does not use up a number.
				int index = 1;
				final List<String> errorList = new ArrayList<String>();
				List<StateContrastVo>  secondList=new ArrayList<StateContrastVo>();
				// The whole batch is checked before any task is built. If even one selected row is
				// a "日志对比" record, the user is told and nothing is started, so no batch is ever
				// half-dispatched.
				for(StateContrastVo statusContrastVo:statusContrastVoList){
					if("日志对比".equals(statusContrastVo.getTaskFrom())){
						MessageDialog.openInformation(shell, CommonMessages.Info,"日志对比记录无法进行二次采集，请重新选择！");
						return;
					}
				}
				for(StateContrastVo statusContrastVo:statusContrastVoList){
					try {
						URI uri = statusContrastVo.getUri();
		            	TaskOptions options = new TaskOptions();
		    			options.setDeviceId(statusContrastVo.getId());
		    			options.setDeviceIp(statusContrastVo.getIp());
		    			options.setDeviceName(statusContrastVo.getName());
		    			// If no default user is found, this is only logged and the task is still
		    			// built, without user id or name.
		    			if(user==null){
		    				LOGGER.error("用户信息获取失败!");
		    			}else{
		    				options.setUserId(user.getId());
			    			options.setUserName(user.getName());
		    			}
		    			
		    			TaskSecond task = new TaskSecond(Integer.toString(index),statusContrastVo.getPluginId(),
		    					options,uri,statusContrastVo.getLogUrl());
		    			statusContrastVo.setTaskSecond(task);
		    			secondList.add(statusContrastVo);
		    			task.setDebugOutput(new RiipDebugOutputStream());
		    			index++;
		    			// When the second collection finishes, the event's begin time, progress,
		    			// state text, elapsed seconds, log name, risk count and exception are
		    			// copied onto the row and saved. A failed save is only logged; the row in
		    			// memory keeps the new values.
		    			task.addSecondCollectFinishedEventListener(new SecondCollectFinishedEventListener(){ 
							@Override
							public void handle(SecondCollectFinishedEvent event) {
								statusContrastVo.setGatherTimeSecond(event.getBeginTime());
								statusContrastVo.setProgressSecond(event.getProgress());
								statusContrastVo.setStatusSecond(event.getState().getText());
								statusContrastVo.setElapsedTimeSecond(event.getElapsedTimeSecond());
								statusContrastVo.setLogNameSecond(event.getLogNameSecond());
								statusContrastVo.setRuleResultRiskCount(event.getRuleResultRiskCount());
								statusContrastVo.setException(event.getException());
								try{
									statusContrastService.updateByPrimaryKey(statusContrastVo);
								}catch(Exception exp){
									LOGGER.error("",exp);
								}
							}
		    			});
					} catch (Exception e1) {
						errorList.add("设备名:"+statusContrastVo.getName()+" ip:"+statusContrastVo.getIp());
					}
				}
				if(errorList.size()>0){
					String errorStr=String.join("\n", errorList);
					// The joined list is cut to at most 200 characters with an ellipsis, so a
					// large selection does not produce a huge dialog.
					String abbr=StringUtils.abbreviate(errorStr, 200);
					MessageDialog.openError(shell, CommonMessages.Error, "找不到对应的插件id"+abbr);
				}
				
				if(secondList.size()>0){	
					// Only rows that reached secondList are dispatched. If the selection produced
					// no tasks, the dispatcher is not called at all.
					ContrastTaskDispatcher.getInstance().addTaskSecond(secondList);
				}
				
			}
			
		});
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		
		/*
		 * 日志下载
		 */
		ToolItem tltmLogDownload = new ToolItem(toolBar, SWT.NONE);
		tltmLogDownload.setText("查看日志");
		tltmLogDownload.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/compare14.png"));
		tltmLogDownload.setEnabled(false);
		tltmLogDownload.setData("showWhenSelected", true);
		// Copies each selected row's first and second log files into a temp folder, compresses
		// that folder into one archive in the output folder, and then opens the output folder.
		tltmLogDownload.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				List<StateContrastVo> contrastList = selection.toList();
				File outputDir = new File(PathUtil.getWorkspaceDir() + "/state-contrast-tasks"+ "/output");

				if (!outputDir.exists()) {
					// mkdir creates only the last folder level, so "state-contrast-tasks" under
					// the workspace must already exist for this to succeed.
					outputDir.mkdir();
				}
				// The generated id gives each click its own archive name, so the exists check
				// below normally finds no file and a new archive is built.
				String filename = "状态对比日志(" + IdGenerator.getId1() + ")";

				File zipFile = new File(outputDir + "/" + filename + ".rar");
				if (!zipFile.exists()) {
					File tempDir = new File(outputDir + "/" + "temp");
					if (!tempDir.exists())
						tempDir.mkdir();
					for (StateContrastVo vo : contrastList) {
						// File names are the stored log names plus ".txt", taken from the row's
						// logUrl/logs folder. A null name turns into "null.txt" through string
						// concatenation, and copying it then fails.
						String logFirst=vo.getLogNameFirst()+".txt";
						String logSecond=vo.getLogNameSecond()+".txt";
						String logUrl=vo.getLogUrl();
						try {
							// If the first copy throws, the second copy for that row is skipped.
							// The error is logged and the remaining rows are still copied.
							Files.copy(new File(logUrl+"/logs/"+logFirst), new File(tempDir+ "/" + logFirst));
							Files.copy(new File(logUrl+"/logs/"+logSecond), new File(tempDir+"/"+logSecond));
						} catch (IOException exp) {
							LOGGER.error("",exp);
						}
					}	
					CompressUtil.compressDir(tempDir, zipFile);
					// The temp folder has a fixed name, so it is removed right after compressing
					// to keep the next download from picking up these files.
					FileUtil.deleteDir(tempDir);
				}
				openDirectory(outputDir);
			}
		});
				
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		
		/*
		 *   删除
		 */
		ToolItem tltmDelete = new ToolItem(toolBar, SWT.NONE);
		tltmDelete.setText("删除记录");
		tltmDelete.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/delete.png"));
		tltmDelete.setEnabled(false);
		tltmDelete.setData("showWhenSelected", true);
		// Delete asks for confirmation showing the number of selected rows, removes each row's log
		// folder and database record, then rebuilds the table from the database.
		tltmDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				List<StateContrastVo> statusContrastVoList = selection.toList();
				boolean	result = MessageDialog.openQuestion(shell, CommonMessages.Info, "确定删除所选的" + statusContrastVoList.size() + "条记录？");
				if(result){
					try {
						// The ids are collected before anything is removed, so the records to
						// delete are fixed at the moment of confirmation.
						List<String> ids = statusContrastVoList.stream().map(StateContrastVo::getId).collect(Collectors.toList());
						for(StateContrastVo vo:statusContrastVoList){
							String logUrl=vo.getLogUrl();
							// This removes the parent of logUrl, not logUrl itself. For example,
							// logUrl "/w/task1/run" leads to "/w/task1" being deleted.
							FileUtil.deleteDir(new File(logUrl).getParentFile());
						}
						for (String id : ids) {
							statusContrastService.deleteByPrimaryKey(id);
						}
						// reloadTableData only appends rows whose id is missing from voList. The
						// list has to be emptied first, or the deleted rows would stay on screen.
						voList.clear();
						reloadTableData();
					} catch (Exception exp) {
						MessageDialog.openError(shell, CommonMessages.Info, "删除失败!");
						LOGGER.error("删除状态对比历史记录失败!",exp);
					}
				}
			}
		});
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		
		/*
		 *   刷新
		 */
		ToolItem tltmRefresh = new ToolItem(toolBar, SWT.NONE);
		tltmRefresh.setText("刷新");
		tltmRefresh.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		tltmRefresh.addSelectionListener(new RefreshSelectionListener());
		
	}
	
	
	//刷新事件
	class RefreshSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			reloadTableData();
		}
	}
	
	//刷新表格数据
	private void reloadTableData(){
		// The new thread only queues a Runnable for the UI thread. The database query, the 100 ms
		// sleep and the table update all run on the UI thread.
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							try{
								statusContrastVos = statusContrastService.selectAll();
								Thread.sleep(100);
								//仅当数据库中有表格中没有的记录时才追加
								List<String> voItems=getIds(voList);
								List<String> dbItems=getIds(statusContrastVos);
								if(!voItems.containsAll(dbItems)){
									voList.addAll(statusContrastVos.stream().filter(vo -> !voItems.contains(vo.getId())).collect(Collectors.toList()));
								}
								System.out.println("voList.size() = "+voList.size() );
								// The same list instance is set as input again and then refreshed,
								// so rows added in place are drawn.
								tableViewer.setInput(voList);
								tableViewer.refresh();
							}catch(Exception exp){
								LOGGER.error("",exp);
							}
						}
					});	
				}catch(Exception exp){
					LOGGER.error("",exp);
				}
			}
		});
        thread.start();
	}
	
	//获取记录中非空的id
	private List<String> getIds(List<StateContrastVo> vos){
		List<String> ids=new ArrayList<String>();
		for(StateContrastVo vo:vos){
			if(vo.getId()!=null){
				String id=vo.getId();
				ids.add(id);
			}
		}
		return ids;
	}
	
	//自动刷新
	void refreshTaskTablePeriodically() {
		// The task runs on the Timer's own thread every 1000 ms after a 200 ms delay, and each run
		// does its work through asyncExec on the UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// The database is queried again only when the table holds more rows than
						// the last query returned. This happens, for example, after the
						// finished-task event has appended new rows.
						if(voList.size()>statusContrastVos.size()){
							try{
							    statusContrastVos = statusContrastService.selectAll();
								Thread.sleep(100);
								}catch(Exception exp){
									LOGGER.error("",exp);
								}
						}
						boolean flag=true;
						// When the sizes match, voList is rebuilt from the last query result. The
						// rows then become the instances in statusContrastVos, and any live task
						// objects attached to the previous instances are no longer shown.
						if(voList.size()==statusContrastVos.size()&&flag){
							voList.clear();
							voList.addAll(statusContrastVos);
							flag=false;
						}
						// A tick can already be queued when the table is disposed, so the viewer
						// is only touched while the table still exists.
						if(!tableViewer.getTable().isDisposed()){
							tableViewer.setInput(voList);
							tableViewer.refresh();
						}
					}
				});
			}
		}, 200, 1000);
	}
	
	class TableViewDoubleClickEventListener implements IDoubleClickListener {
		@Override
		public void doubleClick(DoubleClickEvent event) {
			new UpdateSelectionListener().widgetSelected(null);	
		}
	}

	class TableViewSelectionChangeListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			ViewMenuChange();	
		}
	}

	class UpdateSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}

	/**
	 * Enables or disables only the items tagged "showWhenSelected", depending on whether the
	 * viewer's selection is empty. Separators and the refresh items have no tag and are never
	 * changed here. It is called on selection change, Ctrl+A and the select-all checkbox.
	 */
	public void ViewMenuChange() {
		for(ToolItem toolItem : toolBar.getItems()) {
			if(toolItem.getData("showWhenSelected") != null) {
				if(tableViewer.getSelection().isEmpty()) {
					toolItem.setEnabled(false);
				} else {
					toolItem.setEnabled(true);
				}
			}
		}
		
		for(MenuItem menuItem : menu.getItems()) {
			if(menuItem.getData("showWhenSelected") != null) {
				if(tableViewer.getSelection().isEmpty()) {
					menuItem.setEnabled(false);
				} else {
					menuItem.setEnabled(true);
				}
			}
		}
	}

	class CustomerLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			Customer customer = (Customer)element;
			return customer.getName();
		}
	}

	class RegionLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			DictionaryItem dictionaryItem = (DictionaryItem)element;
			return dictionaryItem.getValue();
		}
	}

	/**
	 * A live file-contrast task supplies the device name; otherwise the name stored on the row is
	 * shown.
	 */
	class TblvclmnNameColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			StateContrastVo statusContrastVo = (StateContrastVo)element;
			 if(statusContrastVo.getTaskFileContrast()!=null){
				 TaskFileContrast task = statusContrastVo.getTaskFileContrast();
				 return task.getDeviceName();
			 }
			return statusContrastVo.getName();
		}	
	}
	

	class TblclmnNameSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}

	class TblvclmnIPColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			StateContrastVo statusContrastVo = (StateContrastVo)element;
			return statusContrastVo.getIp();
		}	
	}
	
	class TblvclmnTaskFromColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			StateContrastVo statusContrastVo = (StateContrastVo)element;
			return statusContrastVo.getTaskFrom();
		}	
	}
	
	/**
	 * The live first-phase task's begin time is preferred, then the stored first gather time. If
	 * neither exists, null is returned and the cell stays empty.
	 */
	class TblvclmnFirstCollectColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			 StateContrastVo statusContrastVo = (StateContrastVo)element;
			 if(statusContrastVo.getTaskItem()!=null){
				 Task task = statusContrastVo.getTaskItem();
				 return dateFormat.format(task.getBeginTime());
			 }else if(statusContrastVo.getGatherTimeFirst()!=null){
				 return dateFormat.format(statusContrastVo.getGatherTimeFirst());
			 }
			 return null;
		}
		
	}

	class TblclmnIPSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}
	
	class TblclmnPortSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}

	/**
	 * While a first-phase task is attached, its current state text is shown; otherwise the stored
	 * first status is shown.
	 */
	class TblvclmnStatusFirstColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			StateContrastVo statusContrastVo = (StateContrastVo)element;
			if(statusContrastVo.getTaskItem()!=null){
				 Task task = statusContrastVo.getTaskItem();
				 return task.getState().getText();
			}
			return statusContrastVo.getStatusFirst();
		}	
	}
	
	class TblclmnContrastTemplateSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}
	
	/**
	 * Checks sources in the same order as the second progress column: live TaskSecond, then live
	 * TaskFileContrast, then the stored second gather time.
	 */
	class TblvclmnGatherTimeSecondColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			 StateContrastVo statusContrastVo = (StateContrastVo)element;
			 if(statusContrastVo.getTaskSecond()!=null){
				 TaskSecond task = statusContrastVo.getTaskSecond();
				 return dateFormat.format(task.getBeginTime());
			 }else if(statusContrastVo.getTaskFileContrast()!=null){
				 TaskFileContrast task = statusContrastVo.getTaskFileContrast();
				 return dateFormat.format(task.getBeginTime());
			 }else if(statusContrastVo.getGatherTimeSecond()!=null){
				return dateFormat.format(statusContrastVo.getGatherTimeSecond());
			 }
			return null;
		}
		
	}

	
	class TblclmnProtocolSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}

	/**
	 * Live task state text is preferred. The stored second status is the fallback, which can be
	 * null or blank for rows that never had a second run.
	 */
	class TblvclmnStatusSecondColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			StateContrastVo statusContrastVo = (StateContrastVo)element;
			 if(statusContrastVo.getTaskSecond()!=null){
				 TaskSecond task = statusContrastVo.getTaskSecond();
				 return task.getState().getText();
			 }else if(statusContrastVo.getTaskFileContrast()!=null){
				 TaskFileContrast task = statusContrastVo.getTaskFileContrast();
				 return task.getState().getText();
			 }
			return statusContrastVo.getStatusSecond();
		}	
	}
	
	
	class TblclmnStatusSecondSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}
	
	class TblvclmnExceptionColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			StateContrastVo statusContrastVo = (StateContrastVo)element;
			return statusContrastVo.getException();
		}	
	}
	
	class TblclmnTypeSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}
	
	/**
	 * A live task's risk count is preferred. The stored count is shown only when a second gather
	 * time exists, so rows without a second run show an empty cell instead of a stored default.
	 */
	class TblvclmnRuleResultRiskCountColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			 StateContrastVo statusContrastVo = (StateContrastVo)element;
			 if(statusContrastVo.getTaskSecond()!=null){
				 TaskSecond task = statusContrastVo.getTaskSecond();
				 return String.valueOf(task.getRuleResultRiskCount());
			 }else if(statusContrastVo.getTaskFileContrast()!=null){
				 TaskFileContrast task = statusContrastVo.getTaskFileContrast();
				 return String.valueOf(task.getRuleResultRiskCount());
			 }else if(statusContrastVo.getGatherTimeSecond()!=null){
				 return String.valueOf(statusContrastVo.getRuleResultRiskCount());
			 }
			 return null;
		}	
	}
	
	class TblclmnSerialNumberSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}

	class TblclmnHardwareVersionSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}
	
	
	//在资源管理器中打开目录或定位文件
	public  void openDirectory(File selectedFile){   
		
        try {   
           if(selectedFile.isDirectory()){
               RuntimeUtils.openDir(selectedFile);
           }else{   
               Runtime.getRuntime().exec("explorer /select, "+selectedFile);   
           }   
        } catch (IOException exp) {
        	LOGGER.error("打开文件夹异常",exp);
        }   
	}
	

    /**
     * Works on the first selected row only. The two log file paths are placed into the shared
     * IEclipseContext before ContrastDialog is created from that context, and the table is
     * reloaded only when the dialog returns CLIENT_ID.
     */
    class ContrastResultSelectionListener extends SelectionAdapter{
    	
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			StateContrastVo statusContrastVo = (StateContrastVo) selection.getFirstElement();
			// A blank second status is taken to mean that no second run exists, so no second log
			// is there to compare and the dialog is not opened.
			if(StringUtils.isBlank(statusContrastVo.getStatusSecond())){
				MessageDialog.openInformation(shell, CommonMessages.Info, statusContrastVo.getName()+"还未进行二次采集或者该记录二次采集日志丢失");
				return;
			}
			context.set("logFirst", statusContrastVo.getLogUrl()+"/logs/"+statusContrastVo.getLogNameFirst()+".txt");
			context.set("logSecond", statusContrastVo.getLogUrl()+"/logs/"+statusContrastVo.getLogNameSecond()+".txt");
			ContrastDialog dialog = ContextInjectionFactory.make(ContrastDialog.class, context);
			if(dialog.open() == IDialogConstants.CLIENT_ID) {
				reloadTableData();
			}
		}
    	
    }
    
    /**
     * Follows the same steps as the contrast-result action, but puts the row's logUrl and the
     * purpose "contrast" into the context for ContrastRuleResultDialog.
     */
    class RuleResultSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			StateContrastVo statusContrastVo = (StateContrastVo) selection.getFirstElement();
			if(StringUtils.isBlank(statusContrastVo.getStatusSecond())){
				MessageDialog.openInformation(shell, CommonMessages.Info, statusContrastVo.getName()+"还未进行二次采集或者该记录二次采集日志丢失");
				return;
			}
			context.set("logUrl", statusContrastVo.getLogUrl());
			context.set("purpose", "contrast");
			ContrastRuleResultDialog dialog = ContextInjectionFactory.make(ContrastRuleResultDialog.class, context);
			if(dialog.open() == IDialogConstants.CLIENT_ID) {
				reloadTableData();
			}
		}
	}
    
    //订阅新完成的对比任务
	@Inject @Optional
	public void onContrastTaskPackageFinished(@UIEventTopic("com/prirarix/riip/main/app/newContrastTaskFinished") List<StateContrastVo> voList) {
		this.voList.addAll(voList);
		reloadTableData();
	}
}
