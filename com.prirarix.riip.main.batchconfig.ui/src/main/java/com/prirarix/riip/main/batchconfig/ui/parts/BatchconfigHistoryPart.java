/*
 * Shows the history of batch configuration results as a seven-column table in an Eclipse e4 part,
 * with a toolbar to refresh it, compare a result's configuration and open its log folder. Rows
 * come from the history service on a background thread and are handed to the viewer on the UI
 * thread, both at start-up and whenever refresh is requested from the toolbar or the refresh event
 * topic. Every table selection change re-runs one enable check, so the compare and log items are
 * usable only while at least one row is selected. Both actions read the first selected result:
 * compare passes its package id and code to a dialog through the injected context, and open-log
 * derives a folder path from them.
 */
package com.prirarix.riip.main.batchconfig.ui.parts;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.DictionaryItemService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.devicevo.DeviceVoFilter;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.main.app.utils.RuntimeUtils;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigResult;
import com.prirarix.riip.main.batchconfig.ui.service.ConfigHistoryService;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchconfigHistoryPart {

	private static final Logger LOGGER = LoggerFactory.getLogger(BatchconfigHistoryPart.class);

	private static final Image IMAGE_ONLINE = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/connect.png");
	private static final Image IMAGE_OFFLINE = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/disconnect.png");
	private static final Image IMAGE_INKNOWN = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/unknown.png");
	private static final Image IMAGE_TESTING = ResourceUtil.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/arrow_refresh.png");
	
	/**
	 * Formats create times to minute precision with no seconds; it is shared by the time column's
	 * label provider, and SimpleDateFormat is not thread-safe, so it should stay on the UI thread.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	@Inject
	private ConfigHistoryService configHistoryService;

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
	 * Written by the loader thread and read by the runnable it posts to the UI thread; each reload
	 * replaces the whole list rather than editing it.
	 */
	private List<ConfigResult> configHistoryList;
	private Table table;
	private DeviceVoFilter filter = new DeviceVoFilter();
	private DeviceVoComparator comparator=new DeviceVoComparator();

	private TableColumn tblclmnTaskPackId;
	private TableColumn tblclmnCode;
	private TableColumn tblclmnState;
	private TableColumn tblclmnIP;
	private TableColumn tblclmnName;
	private TableColumn tblclmnAbortReason;
	private TableColumn tblclmnTime;
	private ToolItem tltmCompare;
	private ToolItem tltmOpenLog;

	private Object connectionTestEventHandler = null;
	
	private ToolBar toolBar;

	private Menu menu;


	@Inject
	public BatchconfigHistoryPart() {
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		// The toolbar is built before the table so the tool item fields are set before any
		// selection event can reach ViewMenuChange, and loading starts only once the viewer
		// exists.
		parent.setLayout(new GridLayout(1, false));
		
		createToolBar(parent);
		createTable(parent);
		reloadTableData();
		createFooter(parent);
	}

	private void createTable(Composite parent) {
		// MULTI allows several selected rows, but the compare and log actions only use the first
		// selected element.
		tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		// ArrayContentProvider lets the List of ConfigResult be passed straight to setInput, one
		// row per element.
		tableViewer.setContentProvider(new ArrayContentProvider());
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TableViewerColumn tblvclmnTaskPackId = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnTaskPackId = tblvclmnTaskPackId.getColumn();
		tblclmnTaskPackId.setWidth(150);
		tblclmnTaskPackId.setText("任务包ID");

		tblvclmnTaskPackId.setLabelProvider(new TblvclmnTaskPackageIdColumnLabelProvider());

		TableViewerColumn tblvclmnCode = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnCode = tblvclmnCode.getColumn();
		tblclmnCode.setWidth(99);
		tblclmnCode.setText("任务包内编号");

		tblvclmnCode.setLabelProvider(new TblvclmnCodeColumnLabelProvider());

		TableViewerColumn tblvclmnState = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnState = tblvclmnState.getColumn();
		tblclmnState.setWidth(129);
		tblclmnState.setText("配置状态");

		tblvclmnState.setLabelProvider(new TblvclmnStateColumnLabelProvider());

		TableViewerColumn tblvclmnIP = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setWidth(130);
		tblclmnIP.setText("IP");

		tblvclmnIP.setLabelProvider(new TblvclmnIPColumnLabelProvider());

		TableViewerColumn tblvclmnName = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnName = tblvclmnName.getColumn();
		tblclmnName.setWidth(200);
		tblclmnName.setText("设备名");

		tblvclmnName.setLabelProvider(new TblvclmnNameColumnLabelProvider());

		TableViewerColumn tblvclmnAbortReason = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnAbortReason = tblvclmnAbortReason.getColumn();
		tblclmnAbortReason.setWidth(200);
		tblclmnAbortReason.setText("异常原因");

		tblvclmnAbortReason.setLabelProvider(new TblvclmnAbortReasonColumnLabelProvider());

		TableViewerColumn tblvclmnTime = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnTime = tblvclmnTime.getColumn();
		tblclmnTime.setWidth(200);
		tblclmnTime.setText("创建时间");
		tblvclmnTime.setLabelProvider(new TblvclmnTimeColumnLabelProvider());

		// Keeps the compare and log items in step with whether anything is selected.
		tableViewer.addSelectionChangedListener(new TableViewSelectionChangeListener());
		table.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// The modifier check is an exact match, so Ctrl+A selects all rows but
				// Ctrl+Shift+A does not; SWT reports letter keys as lowercase key codes.
				if (e.stateMask == SWT.CTRL && e.keyCode == 'a') {
					table.selectAll();
				}
			}
		});
	}

	private void createFooter(Composite parent) {

		// Check box that selects every row when checked and clears the selection when unchecked.
		final Button btnCheckButton = new Button(parent, SWT.CHECK);
		btnCheckButton.setText(CommonMessages.SelectAll);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnCheckButton.getSelection()) {
					table.selectAll();
					// Moves focus to the table so the selected rows are shown with focus
					// highlighting and keys go to the table.
					table.setFocus();
				} else {
					// Selecting a new Object that is not in the input leaves the viewer with an
					// empty selection, and because it goes through the viewer it fires
					// selectionChanged, which disables the compare and log items.
					tableViewer.setSelection(new StructuredSelection(new Object()));
				}
			}
		});
	}
	
	/**
	 * 工具条
	 * @param parent
	 */
	private void createToolBar(Composite parent) {

		// Wrapper composite that does not grab space, so the table below receives the extra
		// height.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
		ToolItem tltmReBatch = new ToolItem(toolBar, SWT.NONE);
		tltmReBatch.setText("刷新");
		tltmReBatch.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		// Refresh stays enabled at all times and simply re-runs the background load.
		tltmReBatch.addSelectionListener(new RefreshSelectionListener());

		tltmCompare = new ToolItem(toolBar, SWT.NONE);
		tltmCompare.setText("查看配置前后对比");
		// Disabled until a row is selected; ViewMenuChange turns it on and off.
		tltmCompare.setEnabled(false);
		tltmCompare.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/page_copy.png"));
		tltmCompare.addSelectionListener(new ConfigCompareSelectionListener());

		tltmOpenLog = new ToolItem(toolBar, SWT.NONE);
		tltmOpenLog.setText("查看操作日志");
		tltmOpenLog.setEnabled(false);
		tltmOpenLog.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/page_copy.png"));
		tltmOpenLog.addSelectionListener(new OpenLogSelectionListener());
	}
	
	/**
	 * Each call starts its own thread so the service query does not block the UI; widgets may only
	 * be touched on the display thread, so the result is applied through asyncExec.
	 */
	private void reloadTableData(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					configHistoryList =	configHistoryService.selectAll();
					Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							// Clearing the selection before the new input is set drops references
							// to rows from the old list and disables the row actions until the
							// user selects again.
							tableViewer.setSelection(new StructuredSelection(new Object()));
							tableViewer.setInput(configHistoryList);
							tableViewer.refresh();
						}
					});
				}catch(Exception e){
					// When loading fails the posted runnable does nothing, so the table keeps its
					// previous input.
					Display.getDefault().asyncExec(()->{
					});
				}
				
			}
		}).start();
	
	}
	
	
	/**
	 * Forwards each selection change to ViewMenuChange.
	 */
	class TableViewSelectionChangeListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			ViewMenuChange();
		}
	}
	
	/**
	 * Enables or disables both row actions together: an empty selection disables both, any other
	 * selection, one row or many, enables both.
	 */
	public void ViewMenuChange() {
		if (tableViewer.getSelection().isEmpty()) {
			tltmCompare.setEnabled(false);
			tltmOpenLog.setEnabled(false);
		} else {
			tltmCompare.setEnabled(true);
			tltmOpenLog.setEnabled(true);
		}
	}
	
	/**
	 * Each label provider casts the element to ConfigResult, which holds because the viewer input
	 * is the ConfigResult list.
	 */
	class TblvclmnTaskPackageIdColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			ConfigResult configResult = (ConfigResult) element;
			return configResult.getTaskPackageId();
		}

	}
	
	class TblvclmnCodeColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			ConfigResult configResult = (ConfigResult) element;
			return configResult.getCode();
		}

	}
	
	class TblvclmnIPColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			ConfigResult configResult = (ConfigResult) element;
			return configResult.getDeviceIp();
		}
	}
	
	class TblvclmnNameColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			ConfigResult configResult = (ConfigResult) element;
			return configResult.getDeviceName();
		}
	}
	
	class TblvclmnAbortReasonColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			ConfigResult configResult = (ConfigResult) element;
			return configResult.getAbortReason();
		}
	}
	
	class TblvclmnStateColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			ConfigResult configResult = (ConfigResult) element;
			return configResult.getState();
		}
	}
	
	class TblvclmnTimeColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			ConfigResult configResult = (ConfigResult) element;
			// Renders the create time with the shared minute-precision format.
			return dateFormat.format(configResult.getCreateTime());
		}
	}
	
	class RefreshSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			reloadTableData();
		}
	}
	
	class OpenLogSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Only the first selected result is used, even when several rows are selected.
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			ConfigResult configResult = (ConfigResult) selection.getFirstElement();
			// The folder is the workspace directory plus batchconfig, the task package id and the
			// code; for example id P1 with code 3 gives the path ending in /batchconfig/P1/3.
			File logDir = new File(PathUtil.getWorkspaceDir() + "/batchconfig/" + 
										configResult.getTaskPackageId() + "/" + 
										configResult.getCode()); 
			// Opens the folder only if it exists; otherwise an information dialog reports that no
			// matching files were found, and an IOException while opening is only logged.
			if(logDir.exists()){
				 try {
					RuntimeUtils.openDir(logDir);
				} catch (IOException exp) {
					LOGGER.error("打开文件夹错误",exp);
				}
				
			}else{
				MessageDialog.openInformation(shell, CommonMessages.Info, "没找到相对应的文件");
			}
		}
	}
	class ConfigCompareSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection thisSelection = (IStructuredSelection) tableViewer.getSelection();
			ConfigResult configResult = (ConfigResult) thisSelection.getFirstElement();
			// Only results whose state equals the fixed completion-state string can be compared;
			// any other state gets an error dialog instead.
			if(configResult.getState().equals("正常完成")) {
				// Both keys are put into the context before the dialog is made from that same
				// context, so they are present when it is injected.
				context.set("compareConfigTaskpackageId",configResult.getTaskPackageId());
				context.set("compareConfigCode",configResult.getCode());
				ConfigCompareDialog dialog = ContextInjectionFactory.make(ConfigCompareDialog.class, context);
				dialog.open();
			}else {
				MessageDialog.openError(shell, CommonMessages.Error, "非正常完成，没有相应的采集配置");
			}
		}
	}

	class TblclmnCreatedDateSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}
	
	/**
	 * Optional, so the part still gets created when no event is pending; UIEventTopic delivers on
	 * the UI thread, and the taskPackageId payload is ignored because the whole list is reloaded.
	 */
	@Inject 
	@Optional
	public void onRresh(@UIEventTopic("com/prirarix/riip/main/batchconfig/Refresh") String taskPackageId){
		reloadTableData();
	}

	class TestSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}
}
