/*
 * Shows the history of medical inspection task packages in two linked tables: a list of packages
 * above and the per-device results of the selected package below. Package rows come from
 * TaskPackageHistoryService on a background thread, while each package's results are read from
 * task-result.xml files under its folder in PathUtil.getTaskPackagesDir(). A cloud service is then
 * asked, row by row, whether each result's data was uploaded. Toolbar buttons, the popup menu and
 * the per-row operation icons all act on the first selected package. They can open its report or
 * its logs folder, upload its data, or delete its record and folder. The three volatile fields at
 * the end of the class coordinate successive background loads of the lower table, so a new
 * selection can stop a status check that is still running.
 */
package com.prirarix.riip.app.medical.part;

import com.google.gson.Gson;
import com.prirarix.rcp.common.table.ExportTable;
import com.prirarix.rcp.common.table.OperationLabelProvider;
import com.prirarix.rcp.common.utils.TableUtils;
import com.prirarix.riip.app.medical.CommonMessages;
import com.prirarix.riip.app.medical.service.MedicalLogService;
import com.prirarix.riip.app.medical.service.ReportService;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.main.app.domain.TaskPackageScene;
import com.prirarix.riip.main.app.domain.TaskResultWithUploadState;
import com.prirarix.riip.main.app.dto.RpcResult;
import com.prirarix.riip.main.app.service.TaskPackageHistoryService;
import com.prirarix.riip.main.app.ui.parts.inspection.Messages;
import com.prirarix.riip.main.app.ui.parts.inspection.TaskHistoryPart;
import com.prirarix.riip.main.app.ui.viewercomponents.task.TaskPackageHistoryComparator;
import com.prirarix.riip.main.app.ui.viewercomponents.task.TaskResultComparator;
import com.prirarix.riip.main.app.ui.windows.inspection.TaskPackageHistoryDialog;
import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.main.app.utils.RuntimeUtils;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.utils.MultipartRequest;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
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

/**
 * Eclipse 4 part built by dependency injection: the injected fields are set before postConstruct
 * runs, and onTaskPackageFinished is called by the event broker whenever its topic is posted.
 */
public class MedicalTaskHistoryPart {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TaskHistoryPart.class);
	private static final Image IMAGE_STANDBY = ResourceUtil
			.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/basket_remove.png"); //$NON-NLS-1$
	private static final Image IMAGE_ACTIVE = ResourceUtil
			.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/cog.png"); //$NON-NLS-1$
	/**
	 * The state column of the result table chooses among the completed, aborted and canceled icons
	 * by comparing each row's end state text with TaskState texts.
	 */
	private static final Image IMAGE_CANCELED = ResourceUtil
			.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/cancel.png"); //$NON-NLS-1$
	private static final Image IMAGE_ABORTED = ResourceUtil
			.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/error.png"); //$NON-NLS-1$
	private static final Image IMAGE_COMPLETED = ResourceUtil
			.getImage("platform:/plugin/com.prirarix.riip.main.app/icons/flag_green.png"); //$NON-NLS-1$
	private Table tblTaskPackageHistory;

	@Inject
	private Shell shell;
	@Inject
	private IEclipseContext context;
	@Inject
	private MedicalLogService medicalLogService;

	@Inject
	private EPartService partService;

	@Inject
	private ReportService reportService;

	@Inject
	private TaskPackageHistoryService taskPackageHistoryService;

	/**
	 * These comparators are shared by every sortable header of their table, and a header click
	 * only changes which column they compare by.
	 */
	private TaskPackageHistoryComparator taskPackageHistoryComparator = new TaskPackageHistoryComparator();

	private TaskResultComparator taskResultComparator = new TaskResultComparator();

	TableViewer tblvTaskPackageHistory;
	/**
	 * Created in a deactivated state at the end of createTable1, and only activated for a moment
	 * by onTaskPackageFinished.
	 */
	private DefaultToolTip toolTip1;
	private Table tblTaskResult;
	private TableViewer tblvTaskResult;
	private Composite composite_4;
	private MenuItem mntmReport;
	private MenuItem mntmOpen;
	private Button buttonReport;
	private Button buttonOpenLog;
	private Button btnClearSelect;
	private Button buttonUploadDate;

	/**
	 * Builds the whole part: a row of toolbar buttons on top, then a vertical sash holding the
	 * package table above the result table. The buttons that need a selected package start
	 * disabled, and TableViewSelectionChangeListener turns them on.
	 */
	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		// The toolbar composite lays its buttons out left to right and is asked to be 580 pixels
		// wide; its height follows the buttons.
		Composite composite_1 = new Composite(parent, SWT.NONE);
		composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false,
				false, 1, 1);
		gd_composite_1.widthHint = 580;
		composite_1.setLayoutData(gd_composite_1);

		CLabel lblNewLabel_2 = new CLabel(composite_1, SWT.NONE);
		lblNewLabel_2
				.setImage(ResourceManager.getPluginImage(
						"com.prirarix.riip.main.app", "icons/time_sheduled-24.png")); //$NON-NLS-1$ //$NON-NLS-2$
		lblNewLabel_2.setText(Messages.TaskHistoryPart_8);

		// Empty label used only as a gap between the title label and the first button.
		new Label(composite_1, SWT.NONE);

		Button btnNewButton = new Button(composite_1, SWT.NONE);
		// The clear-history dialog is modal, so open() returns only after it closes, and the
		// reload then shows whatever packages it removed.
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TaskPackageHistoryDialog dialog = ContextInjectionFactory.make(
						TaskPackageHistoryDialog.class, context);
				dialog.open();
				reloadTableData();
			}
		});
		btnNewButton.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/trash.png")); //$NON-NLS-1$ //$NON-NLS-2$
		btnNewButton.setText(Messages.TaskHistoryPart_ClearTask);

		// Clears every selected package through ClearTaskSelectionAdapter, and stays disabled
		// until the selection listener sees a selected row.
		btnClearSelect = new Button(composite_1, SWT.NONE);
		btnClearSelect.setText(Messages.TaskHistoryPart_button_text_2);
		btnClearSelect.setEnabled(false);
		btnClearSelect.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/trash.png")); //$NON-NLS-1$ //$NON-NLS-2$
		btnClearSelect.addSelectionListener(new ClearTaskSelectionAdapter());

		buttonReport = new Button(composite_1, SWT.NONE);
		buttonReport.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/report_word.png")); //$NON-NLS-1$ //$NON-NLS-2$
		buttonReport.setText(Messages.TaskHistoryPart_button_text);
		buttonReport.setEnabled(false);
		buttonReport
				.addSelectionListener(new ReportSelectionAdapter());

		buttonOpenLog = new Button(composite_1, SWT.NONE);
		buttonOpenLog.setEnabled(false);
		buttonOpenLog.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/js.png")); //$NON-NLS-1$ //$NON-NLS-2$
		buttonOpenLog.setText(Messages.TaskHistoryPart_button_1_text);

		buttonUploadDate = new Button(composite_1, SWT.NONE);
		buttonUploadDate.setText(Messages.MedicalTaskHistoryPart_buttonUploadDate_text);
		buttonUploadDate.setEnabled(false);
		// Regenerates the report and logs of the first selected package, then uploads that
		// package's data to the cloud.
		buttonUploadDate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory
						.getSelection();
				// The button is enabled only while a row is selected, so the first element is
				// expected to be present here.
				TaskPackageHistory history = (TaskPackageHistory) selection
						.getFirstElement();
				File packageDir = new File(
						PathUtil.getTaskPackagesDir() + "/" //$NON-NLS-1$
								+ history.getId());
				// The report and logs are written into the package folder before uploadLogData
				// runs, so the upload sees fresh files.
				reportService.createReport(history, false);
				medicalLogService.createLogs(packageDir.getAbsolutePath());
				uploadLogData(packageDir);
			}
		});
		buttonUploadDate.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/database_go.png")); //$NON-NLS-1$ //$NON-NLS-2$
		buttonOpenLog
				.addSelectionListener(new MedicalTaskHistoryPart.OpenLogSelectionAdapter());

		// The vertical sash splits the remaining height between the package table on top and the
		// result panel below, and the user can drag the split.
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));

		Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));

		// Both tables must exist before the first selection event, because the selection listener
		// ends in showTaskDetail, which reads tblvTaskResult.
		createTable1(composite);

		SashForm sashForm_1 = new SashForm(sashForm, SWT.NONE);

		composite_4 = new Composite(sashForm_1, SWT.NONE);

		createTable2(composite_4);
	}

	/**
	 * Uploads one package's data after checking that its tasks folder still exists. If the folder
	 * is gone, runBeforeValidate has already shown an error and nothing is uploaded.
	 */
	private void uploadLogData(File packageDir) {
		if(!runBeforeValidate(packageDir.getAbsolutePath())) {
			return;
		}
		
		// Logs are only generated when checkHasLog reports none, so an existing set is uploaded as
		// it stands.
		boolean hasLogFlag = medicalLogService.checkHasLog(packageDir.getAbsolutePath());
		if(!hasLogFlag) {
			medicalLogService.createLogs(packageDir.getAbsolutePath());
		}
		
		// Any exception from the upload is caught here, logged, and shown to the user as an error
		// dialog with no parent shell; it never reaches the caller.
		try {
			medicalLogService.uploadLog(packageDir);
		}catch(Exception exp) {
			LOGGER.error("上传失败", exp);
			MessageDialog.openError(null, "", "上传失败！");
		}
	}
	
	/**
	 * Queries the zero-roaming medical packages off the UI thread, so a slow service call does not
	 * freeze the window. Each call starts a new thread, and the list is handed to the UI thread
	 * once it is ready.
	 */
	private void reloadTableData() {
		new Thread(() -> {
					List<TaskPackageHistory> list = taskPackageHistoryService
							.selectByTaskPackageScene(TaskPackageScene.ZERO_MEDICAL);
					// SWT widgets can only be touched on the display thread, so the loaded list is
					// passed to MedicalTaskHistoryPartClosure3 through asyncExec.
					Display.getDefault().asyncExec(new MedicalTaskHistoryPartClosure3(this, list));
				}).start();
	}
	
	/**
	 * Runs on the background thread started by showTaskDetail. It asks the server about each
	 * result row in turn, writes a status text into that row and refreshes the table after every
	 * row, so statuses appear one by one. It honours isStop between rows and sets isOver when it
	 * finishes.
	 */
	private void findLogUploadState(List<TaskResultWithUploadState> taskResultList) {
		for (int i = 0; i < taskResultList.size(); i++) {
			try {
				// A new multipart request is built for every row, and each one carries the
				// customer name, package id and creation month of that row.
				MultipartRequest multipart = new MultipartRequest(
						PropertiesUtil.DOWNLOAD_BASE_URL + "/medical/findDataUploadState", "utf-8");
				multipart.addFormField("customerName", taskResultList.get(i).getCustomerName());
				multipart.addFormField("taskPackageId", taskResultList.get(i).getTaskPackageId());

				// The creation date is sent only to month precision as six digits, year then
				// month, so rows of one package created in the same month send the same value.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM"); //$NON-NLS-1$ 
				String date = sdf.format(taskResultList.get(i).getTaskCreatedDate());
				multipart.addFormField("taskCreateDate", date.trim()); //$NON-NLS-1$

				String respons = multipart.finish(); //发送给服务器并获得服务器的返回值
				RpcResult rpcResult = new Gson().fromJson(respons, RpcResult.class);
				// A result code of 100 means the server holds the data. Any other code shows
				// either that the inspection did not end normally, when the end state is not the
				// completed text, or that the data was not uploaded.
				if(rpcResult.getCode() == 100) {
					taskResultList.get(i).setLogUploadState("已上传");
				}else {
					if(!taskResultList.get(i).getTaskEndState().equals(TaskState.COMPLETED.getText())) {
						taskResultList.get(i).setLogUploadState("巡检未正常结束");
					}else {
						taskResultList.get(i).setLogUploadState("未上传");
					}
				}
			}catch(IOException e) {
				// A network failure for one row only marks that row and the loop moves on, so a
				// lost connection gives each remaining row its own failed request and status.
				LOGGER.error("网络连接错误！", e);
				taskResultList.get(i).setLogUploadState("无法连接网络");
			}catch(Exception e) {
				LOGGER.error("未知错误！", e);
				taskResultList.get(i).setLogUploadState("未知错误");
			}
			
			// This check comes before the refresh is scheduled, so when a newer selection sets
			// isStop, the row just updated is not redrawn by this loop.
			if(isStop) {
				break;
			}

			// The rows are changed on this background thread, and the refresh is posted to the
			// display thread so the viewer reads the new texts there.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					tblvTaskResult.refresh();
				}
			});
		}
		// Tells a waiting showTaskDetail thread that this check loop has ended, either by
		// finishing all rows or by stopping early.
		isOver=true;
	}

	/**
	 * Builds the package table: its columns, header sorting, inline renaming of the task name, the
	 * per-row operation icons, the selection listener and the popup menu. It finishes by starting
	 * the first load of the data.
	 */
	private void createTable1(Composite composite) {
		tblvTaskPackageHistory = new TableViewer(composite, SWT.BORDER
				| SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.MULTI);
		tblvTaskPackageHistory.setContentProvider(new ArrayContentProvider());
		tblTaskPackageHistory = tblvTaskPackageHistory.getTable();
		TableUtils.checkAll(tblTaskPackageHistory);
		tblTaskPackageHistory.addMouseListener(new MouseAdapter() {

			// Opens the result part of a package, keyed by an element id built from a fixed prefix
			// and the package id, so each package gets at most one such part. An existing part is
			// brought to front instead of creating another.
			@Override
			public void mouseDoubleClick(MouseEvent e) {

				IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory
						.getSelection();
				TaskPackageHistory history = (TaskPackageHistory) selection
						.getFirstElement();

				if (history == null) {
					return;
				}

				// The toolbar buttons are disabled while the result part opens, until a later
				// selection event enables them again.
				buttonReport.setEnabled(false);
				buttonOpenLog.setEnabled(false);
				buttonUploadDate.setEnabled(false);

				// A newly created part gets its element id, label and tooltip from the same
				// prefix, using the task name for the label and tooltip, before it is first shown.
				MPart part = partService.findPart("医疗零漫游_" + history.getId());
				if (part != null) {
					partService.showPart(part, EPartService.PartState.ACTIVATE);
				} else {
					part = partService
							.createPart("crrma.inspection.partdescriptor.medicalResult");
					part.setElementId("医疗零漫游_" + history.getId());
					part.setLabel("医疗零漫游_" + history.getTaskName());
					part.setTooltip("医疗零漫游_" + history.getTaskName());
				}

				// The result part reads the package from its transient data, and a reused part has
				// this entry overwritten with the package that was just double-clicked.
				part.getTransientData().put("taskPackageHistory", history);
				partService.showPart(part, EPartService.PartState.ACTIVATE);

			}

		});
		tblTaskPackageHistory.setLinesVisible(true);
		tblTaskPackageHistory.setHeaderVisible(true);
		// The viewer re-sorts through this comparator on every refresh, which is why each header
		// listener calls refresh after changing the column.
		tblvTaskPackageHistory.setComparator(taskPackageHistoryComparator);

		TableViewerColumn tblvclmnId = new TableViewerColumn(
				tblvTaskPackageHistory, SWT.NONE);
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
		// Each header click follows the same steps: pick the column in the comparator, copy its
		// direction to the header arrow, mark this header as the sort column, then refresh.
		tableColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageHistoryComparator.setColumnName("id"); //$NON-NLS-1$
				tblTaskPackageHistory.setSortDirection(taskPackageHistoryComparator
						.getDirection());
				tblTaskPackageHistory.setSortColumn(tableColumn);
				tblvTaskPackageHistory.refresh();
			}
		});

		TableViewerColumn tblvclmnName = new TableViewerColumn(
				tblvTaskPackageHistory, SWT.NONE);
		final TableColumn tableColumnName = tblvclmnName.getColumn();
		tableColumnName.setWidth(180);
		tableColumnName.setText(Messages.TaskHistoryPart_TaskName);
		
		// The task name is the only editable column; edits are saved through
		// TaskNameEditingSupport.
		tblvclmnName.setEditingSupport(new TaskNameEditingSupport(tblvTaskPackageHistory));
		tblvclmnName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackageHistory record = (TaskPackageHistory) element;
				return record.getTaskName();
			}
		});

		TableViewerColumn tblvclmnType = new TableViewerColumn(
				tblvTaskPackageHistory, SWT.NONE);
		final TableColumn tblclmnType = tblvclmnType.getColumn();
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
				taskPackageHistoryComparator.setColumnName("type"); //$NON-NLS-1$
				tblTaskPackageHistory
						.setSortDirection(taskPackageHistoryComparator.getDirection());
				tblTaskPackageHistory.setSortColumn(tblclmnType);
				tblvTaskPackageHistory.refresh();
			}
		});

		TableViewerColumn tblvclmnBeginTime = new TableViewerColumn(
				tblvTaskPackageHistory, SWT.NONE);
		final TableColumn tblclmnBeginTime = tblvclmnBeginTime.getColumn();
		tblclmnBeginTime.setWidth(170);
		tblclmnBeginTime.setText(Messages.TaskHistoryPart_BeginTime);
		tblvclmnBeginTime.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackageHistory record = (TaskPackageHistory) element;
				// Begin times are shown as year-month-day with 24-hour time to the second.
				return DateFormatUtils.format(record.getBeginTime(),
						"yyyy-MM-dd HH:mm:ss");
			}
		});
		tblclmnBeginTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageHistoryComparator.setColumnName("beginTime"); //$NON-NLS-1$
				tblTaskPackageHistory
						.setSortDirection(taskPackageHistoryComparator.getDirection());
				tblTaskPackageHistory.setSortColumn(tblclmnBeginTime);
				tblvTaskPackageHistory.refresh();
			}
		});

		TableViewerColumn tblvclmnElapsedSeconds = new TableViewerColumn(
				tblvTaskPackageHistory, SWT.NONE);
		final TableColumn tblclmnElapsedSeconds = tblvclmnElapsedSeconds
				.getColumn();
		tblclmnElapsedSeconds.setAlignment(SWT.RIGHT);
		tblclmnElapsedSeconds.setWidth(100);
		tblclmnElapsedSeconds
				.setText(Messages.TaskHistoryPart_ElapsedSeconds);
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
				taskPackageHistoryComparator.setColumnName("elapsedSeconds"); //$NON-NLS-1$
				tblTaskPackageHistory
						.setSortDirection(taskPackageHistoryComparator.getDirection());
				tblTaskPackageHistory.setSortColumn(tblclmnElapsedSeconds);
				tblvTaskPackageHistory.refresh();
			}
		});

		TableViewerColumn tblvclmnTaskCount = new TableViewerColumn(
				tblvTaskPackageHistory, SWT.NONE);
		final TableColumn tblclmnTaskCount = tblvclmnTaskCount.getColumn();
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
				taskPackageHistoryComparator.setColumnName("taskCount"); //$NON-NLS-1$
				tblTaskPackageHistory
						.setSortDirection(taskPackageHistoryComparator.getDirection());
				tblTaskPackageHistory.setSortColumn(tblclmnTaskCount);
				tblvTaskPackageHistory.refresh();
			}
		});

		TableViewerColumn tblvclmnAbortedTaskCount = new TableViewerColumn(
				tblvTaskPackageHistory, SWT.NONE);
		final TableColumn tblclmnAbortedTaskCount = tblvclmnAbortedTaskCount
				.getColumn();
		tblclmnAbortedTaskCount.setAlignment(SWT.RIGHT);
		tblclmnAbortedTaskCount.setWidth(100);
		tblclmnAbortedTaskCount
				.setText(Messages.TaskHistoryPart_AbortedTaskCount);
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
				taskPackageHistoryComparator.setColumnName("abortedTaskCount"); //$NON-NLS-1$
				tblTaskPackageHistory
						.setSortDirection(taskPackageHistoryComparator.getDirection());
				tblTaskPackageHistory.setSortColumn(tblclmnAbortedTaskCount);
				tblvTaskPackageHistory.refresh();
			}
		});

		TableViewerColumn tblvclmnSpeed = new TableViewerColumn(
				tblvTaskPackageHistory, SWT.NONE);
		final TableColumn tblclmnSpeed = tblvclmnSpeed.getColumn();
		tblclmnSpeed.setAlignment(SWT.RIGHT);
		tblclmnSpeed.setWidth(100);
		tblclmnSpeed.setText(Messages.TaskHistoryPart_Speed);
		tblvclmnSpeed.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskPackageHistory record = (TaskPackageHistory) element;
				// Speed is tasks per minute: task count times 60 divided by elapsed seconds, so 30
				// tasks in 120 seconds gives 30 * 60 / 120 = 15. If the calculation throws, for
				// example an integer division by zero seconds, speed becomes 0.
				int speed = 0;
				try {
					speed = (int) (record.getTaskCount() * 60 / record
							.getElapsedSeconds());
				} catch (Exception e) {
					speed = 0;
				}
				// Any speed that truncates to zero is shown as "< 1", so 1 task in 90 seconds,
				// which is 60 / 90, shows "< 1" and not "0".
				if (speed == 0) {
					return "< 1"; //$NON-NLS-1$
				}
				return String.valueOf(speed);
			}
		});
		tblclmnSpeed.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskPackageHistoryComparator.setColumnName("speed"); //$NON-NLS-1$
				tblTaskPackageHistory
						.setSortDirection(taskPackageHistoryComparator.getDirection());
				tblTaskPackageHistory.setSortColumn(tblclmnSpeed);
				tblvTaskPackageHistory.refresh();
			}
		});

		TableViewerColumn tblvOperation = new TableViewerColumn(
				tblvTaskPackageHistory, SWT.CENTER);
		TableColumn tblOperation = tblvOperation.getColumn();
		tblOperation.setWidth(144);
		tblOperation.setText("操作"); //$NON-NLS-1$
		// OperationLabelProvider calls createControls for each cell, and this method places three
		// clickable icons in it: view report, open logs and clear task. Each icon acts on the
		// package of its own row and ignores the table selection.
		tblvOperation.setLabelProvider(new OperationLabelProvider() {
			@Override
			protected void createControls(ViewerCell cell, Composite composite) {
				final TaskPackageHistory history = (TaskPackageHistory) cell
						.getElement();

				Label label = new Label(composite, SWT.NONE);
				// A blank label padded with spaces pushes the icons away from the left edge of the
				// cell.
				label.setText("      "); //$NON-NLS-1$

				CLabel lblShowReport = new CLabel(composite, SWT.NONE);
				lblShowReport.setAlignment(SWT.CENTER);
				lblShowReport.setImage(ResourceManager.getPluginImage(
						"com.prirarix.riip.main.app", "icons/report_word.png")); //$NON-NLS-1$ //$NON-NLS-2$
				lblShowReport.setCursor(SWTResourceManager
						.getCursor(SWT.CURSOR_HAND));
				lblShowReport.setToolTipText("查看报告"); //$NON-NLS-1$
				lblShowReport.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						File packageDir = new File(
								PathUtil.getTaskPackagesDir() // $NON-NLS-1$
										+ "/" //$NON-NLS-1$
										+ history.getId());
						
						// The report is only built when the package's tasks folder still exists;
						// otherwise runBeforeValidate shows an error and the click does nothing.
						if(!runBeforeValidate(packageDir.getAbsolutePath())) {
							return;
						}
						
						// Called with true here, as in ReportSelectionAdapter, while the upload
						// button calls it with false.
						reportService.createReport(history, true);
					}
				});
				new Label(composite, SWT.NONE); // 占位符

				CLabel lblShowLog = new CLabel(composite, SWT.NONE);
				lblShowLog.setImage(ResourceManager.getPluginImage(
						"com.prirarix.riip.main.app", "icons/report.png")); //$NON-NLS-1$ //$NON-NLS-2$
				lblShowLog.setCursor(SWTResourceManager
						.getCursor(SWT.CURSOR_HAND));
				lblShowLog.setToolTipText("查看日志"); //$NON-NLS-1$
				lblShowLog.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						File packageDir = new File(PathUtil.getTaskPackagesDir() // $NON-NLS-1$
								+ "/" //$NON-NLS-1$
								+ history.getId());
						
						if(!runBeforeValidate(packageDir.getAbsolutePath())) {
							return;
						}
						
						try {
							// Opens the package's logs folder as it stands. Unlike
							// OpenLogSelectionAdapter, this icon does not regenerate the logs
							// first.
							RuntimeUtils.openDir(new File(packageDir
									+ "/logs")); //$NON-NLS-1$
						} catch (IOException e1) {
							LOGGER.error("打开日志文件夹错误！", e1);
							MessageDialog.openWarning(shell, CommonMessages.Info, "打开日志文件夹错误！");
						}
					}
				});
				new Label(composite, SWT.NONE); // 占位符

				CLabel lblClearTask = new CLabel(composite, SWT.NONE);
				lblClearTask.setImage(ResourceManager.getPluginImage(
						"com.prirarix.riip.main.app", "icons/trash.png")); //$NON-NLS-1$ //$NON-NLS-2$
				lblClearTask.setCursor(SWTResourceManager
						.getCursor(SWT.CURSOR_HAND));
				lblClearTask.setToolTipText("清理任务"); //$NON-NLS-1$
				lblClearTask.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						// Deletion only runs after the user confirms; the table then reloads, so
						// the row disappears.
						boolean flag = MessageDialog
								.openQuestion(shell, "提示", "确认清除此任务，清除后不可撤销！");
						if (flag) {
							clearTask(history.getId());
							reloadTableData();
						}
					}
				});
			}
		});
		// Selecting a package both switches the toolbar buttons and starts loading its results
		// into the lower table.
		tblvTaskPackageHistory
				.addSelectionChangedListener(new MedicalTaskHistoryPart.TableViewSelectionChangeListener());

		// The popup menu is attached before the first load starts, and the load itself returns at
		// once because it runs on its own thread.
		createPopupMenu(tblTaskPackageHistory);
		reloadTableData();

		// The hide delay is 1000 milliseconds. The tooltip stays deactivated so it does not appear
		// on hover and only shows when onTaskPackageFinished triggers it.
		toolTip1 = new DefaultToolTip(tblTaskPackageHistory);
		toolTip1.setHideDelay(1000);
		toolTip1.deactivate();
	}

	/**
	 * 选择过程,展示详情
	 */
	private void showTaskDetail(final TaskPackageHistory history) {
		// A non-empty result table means an earlier load may still be checking upload states, so
		// that loop is asked to stop and this load waits for it to finish.
		final boolean waitForPrevious = tblvTaskResult.getTable().getItemCount() != 0;
		// Every call takes a new generation number. A thread whose number is no longer the latest
		// gives up, so quick clicks across several packages leave only the last load running.
		final int generation = ++detailGeneration;
		if(waitForPrevious) {
			isStop = true;
		}
		// Reading the files and checking upload states both happen on this thread, and only the
		// sort and setInput go to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 10 milliseconds until the previous loop sets isOver, or until a
				// newer selection takes a higher generation number.
				while(waitForPrevious && !isOver && generation == detailGeneration) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						LOGGER.error("", e);
					}
				}
				// A newer selection started while this thread was waiting, so the newer thread
				// owns the result table and this one exits without touching it.
				if(generation != detailGeneration) {
					return;
				}
				
				// Both flags are cleared before the new check loop starts, so a stop request meant
				// for the old loop does not stop this one at once.
				isStop = false;
				isOver = false;
				try {
				
				final List<TaskResultWithUploadState> taskResultList = new ArrayList<TaskResultWithUploadState>();
				// With no package the table keeps its earlier rows; isOver is set so that a later
				// load does not wait on this one.
				if (history == null) {
					isOver = true;
					return;
				}
				String taskPackageId = history.getId();
				File dir = new File(PathUtil.getTaskPackagesDir() + "/" //$NON-NLS-1$
						+ taskPackageId + "/tasks"); //$NON-NLS-1$
				// A package without a tasks folder loads nothing. The early return leaves the rows
				// of the previous package in place and does not start any upload check.
				if (!dir.exists()) {
					isOver = true;
					return;
				}
				// Each entry of the tasks folder is treated as one task folder.
				File[] files = dir.listFiles();
				for (File file : files) {
					try {
						File taskResultFile = new File(file
								+ "/task-result.xml"); //$NON-NLS-1$
						// Entries without a task-result.xml are skipped, and a file that fails to
						// parse or copy is logged and skipped, so one bad task does not stop the
						// rest.
						if (taskResultFile.exists()) {
							TaskResult taskResult = TaskResult
									.fromXmlFile(taskResultFile);
							TaskResultWithUploadState taskResultWithUploadState = new TaskResultWithUploadState();
							// BeanUtils copies the matching bean properties of the parsed result
							// into the subclass that also carries the upload status.
							BeanUtils.copyProperties(taskResultWithUploadState, taskResult);
							taskResultList.add(taskResultWithUploadState);
						}
					} catch (Exception exp) {
						LOGGER.error(Messages.TaskHistoryPart_31, exp);
					}
				}
				// The list is sorted and set on the table on the UI thread. The same list objects
				// are then updated by findLogUploadState, and each refresh shows the new status.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						taskResultList.sort(new Comparator<TaskResultWithUploadState>() {
							@Override
							public int compare(TaskResultWithUploadState o1,
									TaskResultWithUploadState o2) {
								try {
									// Task ids are compared as numbers, so "2" comes before "10",
									// where string order would put "10" first. If either id is not
									// a number, the pair compares as equal.
									return Integer.parseInt(o1.getTaskId())
											- Integer.parseInt(o2.getTaskId());
								} catch (Exception e) {
									return 0;
								}
							}
						});
						tblvTaskResult.setInput(taskResultList);
						tblvTaskResult.refresh();
					}
				});
				
				// Runs on this background thread after setInput has only been posted to the UI
				// thread, so the first status updates may happen before the table shows the rows.
				findLogUploadState(taskResultList);
				} finally {
					// The finally block sets isOver even when loading throws, so a later selection
					// never waits forever on this load.
					isOver = true;
				}
			}
		}).start();
	}

	/**
	 * 任务执行结果
	 */
	private void createTable2(Composite composite) {

		// Called with composite_4, so the title label and the result table both sit in its
		// single-column grid, and the table takes the space left over.
		composite_4.setLayout(new GridLayout(1, false));

		CLabel lblNewLabel = new CLabel(composite_4, SWT.NONE);
		lblNewLabel.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/checklist_todo-24.png")); //$NON-NLS-1$ //$NON-NLS-2$
		lblNewLabel.setText("AC 巡检信息");
		tblvTaskResult = new TableViewer(composite,
				SWT.BORDER | SWT.FULL_SELECTION);
		tblvTaskResult.setComparator(taskResultComparator);
		tblvTaskResult.setContentProvider(new ArrayContentProvider());

		tblTaskResult = tblvTaskResult.getTable();
		tblTaskResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		tblTaskResult.setToolTipText(Messages.TaskHistoryPart_44);
		tblTaskResult.setLinesVisible(true);
		tblTaskResult.setHeaderVisible(true);

		TableViewerColumn tblvclmnId = new TableViewerColumn(tblvTaskResult,
				SWT.NONE);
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
		tblclmnId.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskResultComparator.setColumnName("id"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnId);
				tblvTaskResult.refresh();
			}
		});

		TableViewerColumn tblvclmnTaskEndState = new TableViewerColumn(
				tblvTaskResult, SWT.NONE);
		final TableColumn tblclmnTaskEndState = tblvclmnTaskEndState
				.getColumn();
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
				// Any end state other than completed or aborted, including texts this code does
				// not know, is shown with the canceled icon.
				if (taskResult.getTaskEndState().equals(
						TaskState.COMPLETED.getText())) {
					return IMAGE_COMPLETED;
				} else if (taskResult.getTaskEndState().equals(
						TaskState.ABORTED.getText())) {
					return IMAGE_ABORTED;
				} else
					return IMAGE_CANCELED;
			}
		});
		tblclmnTaskEndState.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskResultComparator.setColumnName("taskEndState"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnTaskEndState);
				tblvTaskResult.refresh();
			}
		});

		TableViewerColumn tblvclmnDeviceName = new TableViewerColumn(
				tblvTaskResult, SWT.NONE);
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
				taskResultComparator.setColumnName("deviceName"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnDeviceName);
				tblvTaskResult.refresh();
			}
		});

		TableViewerColumn tblvclmnDeviceType = new TableViewerColumn(
				tblvTaskResult, SWT.NONE);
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
				taskResultComparator.setColumnName("deviceType"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnDeviceType);
				tblvTaskResult.refresh();
			}
		});

		TableViewerColumn tblvclmnDeviceModel = new TableViewerColumn(
				tblvTaskResult, SWT.NONE);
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
				taskResultComparator.setColumnName("deviceModel"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnDeviceModel);
				tblvTaskResult.refresh();
			}
		});

		TableViewerColumn tblvclmnIP = new TableViewerColumn(tblvTaskResult,
				SWT.NONE);
		final TableColumn tblclmnIP = tblvclmnIP.getColumn();
		tblclmnIP.setWidth(130);
		tblclmnIP.setText("IP"); //$NON-NLS-1$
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
				taskResultComparator.setColumnName("IP"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnIP);
				tblvTaskResult.refresh();
			}
		});

		// The upload status column has no header sort listener; its text is filled in at run time
		// by findLogUploadState.
		TableViewerColumn tableViewerColumn = new TableViewerColumn(tblvTaskResult, SWT.NONE);
		final TableColumn tableColumnUploadState = tableViewerColumn.getColumn();
		tableColumnUploadState.setWidth(128);
		tableColumnUploadState.setText("上传状态");
		tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
				return taskResult.getLogUploadState();
			}
		});
		
		TableViewerColumn tblvclmnCreateDate = new TableViewerColumn(
				tblvTaskResult, SWT.NONE);
		final TableColumn tblclmnCreateDate = tblvclmnCreateDate.getColumn();
		tblclmnCreateDate.setWidth(170);
		tblclmnCreateDate.setText(CommonMessages.CreatedDate);
		tblvclmnCreateDate.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				TaskResultWithUploadState taskResult = (TaskResultWithUploadState) element;
				// Creation dates use the same full format as the begin time column, while the
				// upload check sends them only to month precision.
				return DateFormatUtils.format(taskResult.getTaskCreatedDate(),
						"yyyy-MM-dd HH:mm:ss");
			}
		});
		tblclmnCreateDate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				taskResultComparator.setColumnName("taskCreatedDate"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnCreateDate);
				tblvTaskResult.refresh();
			}
		});

		TableViewerColumn tblvclmnTaskPackageTypeName = new TableViewerColumn(
				tblvTaskResult, SWT.NONE);
		final TableColumn tblclmnTaskPackageTypeName = tblvclmnTaskPackageTypeName
				.getColumn();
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
				taskResultComparator.setColumnName("taskType"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnTaskPackageTypeName);
				tblvTaskResult.refresh();
			}
		});

		TableViewerColumn tblvclmnCustomerName = new TableViewerColumn(
				tblvTaskResult, SWT.NONE);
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
				taskResultComparator.setColumnName("customerName"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnCustomer);
				tblvTaskResult.refresh();
			}
		});

		TableViewerColumn tblvclmnRegion = new TableViewerColumn(
				tblvTaskResult, SWT.NONE);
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
				taskResultComparator.setColumnName("deviceRegion"); //$NON-NLS-1$
				tblTaskResult.setSortDirection(taskResultComparator
						.getDirection());
				tblTaskResult.setSortColumn(tblclmnRegion);
				tblvTaskResult.refresh();
			}
		});

	}

	/**
	 * Builds the context menu of the package table. Its items act on the selection through the
	 * same adapters as the toolbar buttons, and they are enabled or disabled each time the menu
	 * opens.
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
		mntmRefresh.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/arrow_refresh.png")); //$NON-NLS-1$ //$NON-NLS-2$
		mntmRefresh.setText(CommonMessages.Refresh);

		mntmReport = new MenuItem(menu, SWT.NONE);
		mntmReport
				.addSelectionListener(new MedicalTaskHistoryPart.ReportSelectionAdapter());
		mntmReport.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/report_word.png")); //$NON-NLS-1$ //$NON-NLS-2$
		mntmReport.setText(Messages.TaskHistoryPart_ShowReport);

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem menuItemClear = new MenuItem(menu, SWT.NONE);
		menuItemClear
				.addSelectionListener(new MedicalTaskHistoryPart.ClearTaskSelectionAdapter());
		menuItemClear.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/trash.png")); //$NON-NLS-1$ //$NON-NLS-2$
		menuItemClear.setText(Messages.TaskHistoryPart_menuItem_1_text);

		mntmOpen = new MenuItem(menu, SWT.NONE);
		mntmOpen.setText(Messages.TaskHistoryPart_ShowLog);
		mntmOpen.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/js.png")); //$NON-NLS-1$ //$NON-NLS-2$
		mntmOpen.addSelectionListener(new MedicalTaskHistoryPart.OpenLogSelectionAdapter());

		MenuItem menuItem_1 = new MenuItem(menu, SWT.NONE);
		menuItem_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ExportTable.exportTableBySelect(tblvTaskPackageHistory);
			}
		});
		menuItem_1.setText(Messages.TaskHistoryPart_menuItem_1_text_1);

		new MenuItem(menu, SWT.SEPARATOR);
		// The enabled state is worked out again on every opening, because the selection and the
		// files on disk can change between openings.
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// Every item is enabled first, and the checks below then disable only what does
				// not apply, so nothing stays disabled from an earlier opening.
				for (MenuItem menuItem : menu.getItems()) {
					menuItem.setEnabled(true);
				}
				if (tblvTaskPackageHistory.getSelection().isEmpty()) {
					mntmReport.setEnabled(false);
					menuItemClear.setEnabled(false);
					mntmOpen.setEnabled(false);
				} else {
					TaskPackageHistory taskPackageHistory = (TaskPackageHistory) tblvTaskPackageHistory
							.getStructuredSelection().getFirstElement();
					File packageLog = new File(PathUtil.getTaskPackagesDir()
							+ "/" + taskPackageHistory.getId() + "/logs");
					// listFiles returns null when the logs folder is missing or is not a folder,
					// so the open-logs item is disabled both when the folder is missing and when
					// it is empty.
					if (packageLog.listFiles() == null
							|| packageLog.list().length == 0) {
						mntmOpen.setEnabled(false);
					}

					new File(PathUtil.getTaskPackagesDir() + "/"
							+ taskPackageHistory.getId() + "/profile.txt")
							.exists();
				}
			}
		});
		table.setMenu(menu);
	}

	/**
	 * Expects the elements of a structured selection, so each item must be a TaskPackageHistory;
	 * any other element throws ClassCastException partway through the loop.
	 */
	public void clearTaskByIdList(List historyList) {
		for (Object item : historyList) {
			TaskPackageHistory history = (TaskPackageHistory) item;
			clearTask(history.getId());
		}
	}

	/**
	 * Deletes the database record of a package and then its folder under the task packages
	 * directory. A missing folder is simply skipped.
	 */
	public void clearTask(String id) {
		// The record is removed before the files. If the folder delete then fails, the error is
		// only logged, and the record stays deleted while the files remain.
		taskPackageHistoryService.deleteByPrimaryKey(id);

		String taskPath = PathUtil.getTaskPackagesDir() + "/" + id; //$NON-NLS-1$
		File taskFile = new File(taskPath);
		if (taskFile.exists()) {
			try {
				// forceDelete removes the folder with everything inside it.
				FileUtils.forceDelete(taskFile);
			} catch (IOException e) {
				LOGGER.error("", e);
			}
		}
	}
	
	/**
	 * Used as a guard before opening reports, logs and uploads. It returns true only when the
	 * package folder still has its tasks subfolder, and otherwise shows an error dialog and
	 * returns false.
	 */
	public boolean runBeforeValidate(String packageDir) {
		File tasksDir = new File(packageDir + "/tasks"); // $NON-NLS-1$
		if(!tasksDir.exists()) {
			MessageDialog.openError(shell, "错误", "任务包文件不存在，请确认是否被删除！！！");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Ranks rule result types: PROBLEM is 1, RISK 2, TO_BE_CONFIRMED 3, and any other type 4.
	 */
	private int getSortIndex(RuleResultType ruleResultType) {
		switch (ruleResultType) {
		case RISK:
			return 2;
		case PROBLEM:
			return 1;
		case TO_BE_CONFIRMED:
			return 3;
		default:
			return 4;
		}
	}

	@Inject
	@Optional
	public void onTaskPackageFinished(
			@UIEventTopic("com/prirarix/riip/main/app/medical/newTaskPackageFinished") String taskPackageId) {
		reloadTableData();

		// The tooltip is turned on only to show this one message at point (200, 100) of the table
		// and is turned off again right away, which keeps hovering over the table from showing it.
		toolTip1.setText(Messages.TaskHistoryPart_115);
		toolTip1.activate();
		// 显示工具提示框
		toolTip1.show(new Point(200, 100));
		toolTip1.deactivate();
		
		File packageDir = new File(PathUtil.getTaskPackagesDir()
				+ "/" + taskPackageId);
		// Logs are generated whether or not the user then agrees to upload, and uploadLogData
		// skips generating them again because they already exist.
		medicalLogService.createLogs(packageDir.getAbsolutePath());
		if(MessageDialog.openQuestion(shell, CommonMessages.Info, "是否上传巡检数据到云端？")) {
			uploadLogData(packageDir);
		}
		
		System.gc();
	}

	/**
	 * Shared by the report toolbar button and the report menu item. Both are enabled only when a
	 * row is selected, and the report is built for the first selected package.
	 */
	class ReportSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory
					.getSelection();
			TaskPackageHistory history = (TaskPackageHistory) selection
					.getFirstElement();
			reportService.createReport(history, true);
		}
	}

	/**
	 * Regenerates the logs of the first selected package and then opens its logs folder. Any
	 * failure in either step is caught, logged and shown as a warning.
	 */
	class OpenLogSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory
					.getSelection();
			TaskPackageHistory history = (TaskPackageHistory) selection
					.getFirstElement();
			File packageDir = new File(PathUtil.getTaskPackagesDir() + "/"
					+ history.getId());
			
			if(!runBeforeValidate(packageDir.getAbsolutePath())) {
				return;
			}
			
			try {
				// Logs are rebuilt before opening so the folder shows current content, even when
				// the menu found it empty.
				medicalLogService.createLogs(packageDir.getAbsolutePath());
				RuntimeUtils.openDir(new File(packageDir + "/logs")); //$NON-NLS-1$
			} catch (Exception e1) {
				LOGGER.error("打开日志文件夹错误！", e1);
				MessageDialog.openWarning(shell, CommonMessages.Info, "打开日志文件夹错误！");
			}
		}
	}

	/**
	 * Shared by the clear toolbar button and the clear menu item. After confirmation it deletes
	 * every selected package, not only the first, and then reloads the table.
	 */
	class ClearTaskSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			boolean flag = MessageDialog.openQuestion(shell, "提示",
					"确认清除选中任务，清除后不可撤销！");
			if (flag) {
				IStructuredSelection selection = (IStructuredSelection) tblvTaskPackageHistory
						.getSelection();

				// toList returns every selected element, which clearTaskByIdList casts to
				// TaskPackageHistory one by one.
				clearTaskByIdList(selection.toList());
				reloadTableData();
			}
		}
	}

	/**
	 * Keeps the toolbar buttons in step with the package selection and starts loading the results
	 * of the first selected package.
	 */
	class TableViewSelectionChangeListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection) event
					.getSelection();

			TaskPackageHistory history = (TaskPackageHistory) selection
					.getFirstElement();
			// With nothing selected the buttons are disabled and no load starts, so the result
			// table keeps its current rows.
			if (history == null) {
				buttonReport.setEnabled(false);
				buttonOpenLog.setEnabled(false);
				buttonUploadDate.setEnabled(false);
				return;
			}

			if (tblvTaskPackageHistory.getSelection().isEmpty()) {
				buttonReport.setEnabled(false);
				buttonOpenLog.setEnabled(false);
				buttonReport.setEnabled(false);
				buttonUploadDate.setEnabled(false);
			} else {
				buttonReport.setEnabled(true);
				buttonOpenLog.setEnabled(true);
				buttonReport.setEnabled(true);
				btnClearSelect.setEnabled(true);
				buttonUploadDate.setEnabled(true);

				TaskPackageHistory taskPackageHistory = (TaskPackageHistory) tblvTaskPackageHistory
						.getStructuredSelection().getFirstElement();
			}
			// Called on each change to a non-empty selection, including one caused by a reload,
			// and each call starts a new load generation.
			showTaskDetail(history);
		}
	}
	
	/**
	 * Set by a new selection to ask a running findLogUploadState loop to stop at the next row. It
	 * is volatile because the writer and the reader are on different threads.
	 */
	private volatile boolean isStop = false;
	/**
	 * Set to true when a findLogUploadState loop or a load ends, so a waiting showTaskDetail
	 * thread knows the result table is free.
	 */
	private volatile boolean isOver = false;
	/**
	 * Incremented by each showTaskDetail call on the UI thread and read by the load threads to
	 * tell whether they are still the latest.
	 */
	private volatile int detailGeneration = 0;
	/**
	 * Lets the user rename a package in place in the task name column and saves the new name
	 * through TaskPackageHistoryService.
	 */
	public class TaskNameEditingSupport extends EditingSupport {
		private final TableViewer viewer;
		private final CellEditor editor;

		public TaskNameEditingSupport(TableViewer viewer) {
			super(viewer);
			this.viewer = viewer;
			// One text editor on the package table is reused for every row.
			this.editor = new TextCellEditor(viewer.getTable());
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			// Every row is editable, whatever the state of its package.
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			return ((TaskPackageHistory)element).getTaskName();
		}

		@Override
		protected void setValue(Object element, Object userInputValue) {
			// Empty or whitespace-only input is ignored, so the old name stays and nothing is
			// saved.
			if (StringUtils.isNotBlank(String.valueOf(userInputValue))) {
				TaskPackageHistory history =(TaskPackageHistory) element;
				history.setTaskName(String.valueOf(userInputValue));
				// The row is redrawn only when the update succeeds; if it fails, an error dialog
				// is shown instead.
				boolean updateFlag = taskPackageHistoryService.updateByPrimaryKey(history);
				if(updateFlag) {
					viewer.update(element, null);
				}else {
					MessageDialog.openError(shell, "错误", "任务名更新失败！");
				}
			}
		}
	}
}
