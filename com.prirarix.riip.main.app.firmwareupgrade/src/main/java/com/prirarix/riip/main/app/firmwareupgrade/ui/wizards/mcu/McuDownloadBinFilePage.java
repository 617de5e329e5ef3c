/*
 * Shows a wizard page that downloads a set of firmware files and copies each verified download
 * into the TFTP directory. The caller passes the file names through setFirmwareSetToDownload. The
 * first getPreviousPage call turns each name into a DownloadTask queued in the shared
 * DownloadManager. A timer started in createControl refreshes the task table once a second on the
 * UI thread and decides from the manager's task list and the failed-copy set whether the page is
 * complete; dispose cancels that timer.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.wizards.mcu;

import com.google.common.io.Files;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadManager;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadTask;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadFileCheckedEvent;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadFileCheckedEventListener;
import com.prirarix.riip.main.app.firmwareupgrade.utils.GlobalVariableHelper;
import com.prirarix.riip.main.app.firmwareupgrade.utils.PropertiesUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McuDownloadBinFilePage extends WizardPage {
	
	private static final Logger LOGGER = LoggerFactory
			.getLogger(McuDownloadBinFilePage.class);
	
	/**
	 * Read in the constructor from a properties key. Each file name is appended to it unchanged,
	 * so it must already end with the separator the server path needs.
	 */
	private String urlBase = "";
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private DecimalFormat decimalFormat = new DecimalFormat("##0.00");
	private TableViewer tableViewer;
	private Table table;
	private ToolBar toolBar;
	private Menu menu;
	/**
	 * Its thread drives the periodic table refresh; cancelled in dispose.
	 */
	private Timer timer = new Timer();
	private MenuItem mntmStop;
	/**
	 * True until the first getPreviousPage call, which clears it so that downloads start only
	 * once.
	 */
	private boolean flag = true;
	private MenuItem mntmContinue;
	
	@Inject
	private Shell shell;
	/**
	 * Must be set through setFirmwareSetToDownload before getPreviousPage first runs, because
	 * doDownLoad reads its size.
	 */
	private Set<String> fileNameSet;
	private Composite container;
	/**
	 * Holds names whose download passed its check but whose copy into the TFTP directory threw.
	 * The checked-event listener writes it and the UI-thread refresh reads it, so it is a
	 * synchronized set.
	 */
	private final Set<String> copyFailedFiles = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Create the wizard.
	 */
	public McuDownloadBinFilePage() {
		super("DownloadBinFilePage");
		setTitle("\u4E0B\u8F7Dbin\u6587\u4EF6\u4E0Emcu\u56FA\u4EF6");
		setDescription("\u4E0B\u8F7D\u5347\u7EA7\u6240\u9700\u7684bin\u6587\u4EF6\u4E0Emcu\u56FA\u4EF6\u3002\u5982\u679C\u672C\u5730\u6CA1\u6709\u8FD9\u4E9B\u6587\u4EF6\uFF0C\u624D\u4F1A\u53BB\u670D\u52A1\u5668\u4E0B\u8F7D\uFF0C\u672C\u529F\u80FD\u9700\u8981\u8FDE\u63A5\u516C\u7F51\u3002");
		
		urlBase = PropertiesUtil.get("firmware.download.baseurl");
	}

	@Override
	public IWizardPage getPreviousPage() {
		// Downloads start the first time the wizard asks this page for its previous page; later
		// calls just return the superclass result.
		if(flag){
			flag = false;
			this.doDownLoad(fileNameSet);
		}
		
		return super.getPreviousPage();
	}

	@Override
	public void dispose() {
		timer.cancel();
		super.dispose();
	}
	
	public void doDownLoad(Set<String> fileNameSet) {
		// An empty set means nothing has to be fetched, so the page is marked complete at once and
		// the user is told. Otherwise completion is left to the timer's refresh.
		if (fileNameSet.size()>0) {
			for (String fileName : fileNameSet) {
				download(fileName);
			}
		}else{
			this.setPageComplete(true);
			MessageDialog.openInformation(shell,
					"\u63D0\u793A", "bin\u5DF2\u7ECF\u5B58\u5728\uFF0C\u4E0D\u9700\u8981\u4E0B\u8F7D\u3002\u8BF7\u70B9\u51FB\u201C\u4E0B\u4E00\u6B65\u201D\u7EE7\u7EED");
		}
	}

	/**
	 * Create contents of the wizard.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(1, false));

		createTable(container);
		createPopupMenu(table);
		
		// Started only after createTable, because the refresh task dereferences tableViewer.
		refreshTaskTablePeriodically();
	}
	
	void refreshTaskTablePeriodically() {
		// Runs first after 200 ms and then every 1000 ms on the timer thread. The work is passed
		// through asyncExec because SWT widgets may only be touched on the UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!tableViewer.getTable().isDisposed()) {
							List<DownloadTask> taskList = DownloadManager.getInstance().getTaskList();
							tableViewer.setInput(taskList);
							tableViewer.refresh();
						}
						if (tableViewer.getTable().isDisposed()) return;
						List<DownloadTask> taskList = DownloadManager.getInstance().getTaskList();
						// Starts true and is cleared by an empty list or by any task that is not
						// at 100 or not marked integral. For example, tasks at 100/true and
						// 80/null give false.
						boolean flag = true;
						if(taskList.size()==0){
							flag = false;
						}
						for (DownloadTask downloadTask : taskList) {
							if(downloadTask.getProgress()!=100 || !Boolean.TRUE.equals(downloadTask.getIsIntegral())){
								flag = false;
							}
						}

						// A failed copy always forces the page incomplete. Otherwise this code can
						// only mark the page complete, so when some task is unfinished the
						// previous completion state stays as it was.
						if(!copyFailedFiles.isEmpty()){
							McuDownloadBinFilePage.this.setPageComplete(false);
						}else if(flag){
							McuDownloadBinFilePage.this.setPageComplete(true);
						}

					}

				});

			}

		}, 200, 1000);
	}
	
	public void setFirmwareSetToDownload(Set<String> fileNameSet){
		this.fileNameSet = fileNameSet;
	}
	/**
	 * 下载文件，校验通过后复制到tftp目录
	 * @param binFileName
	 */
	private void download(final String binFileName){
		// The URL is the base followed by the name, so a base ending in a slash plus "a.bin" gives
		// that base then "a.bin".
		final String  url = new StringBuilder(String.valueOf(urlBase)).append(binFileName).toString();
		// The download lands first in the temp directory under the same name, and is copied onward
		// only after its check passes.
		File file = new File(GlobalVariableHelper.getDownloadTemp()+"/"+binFileName);
		final DownloadTask downloadTask = new DownloadTask(url, file);
		downloadTask.addDownloadFileCheckedEventListener(new DownloadFileCheckedEventListener() {
			@Override
			public void handle(DownloadFileCheckedEvent event) {
				// Only verified downloads are copied. A failed check leaves the file in the temp
				// directory and adds nothing to copyFailedFiles.
				if (!event.isIntegral()) return;
				DownloadTask task = (DownloadTask) event.getSource();
				File fromFile = task.getFile();
				File toFile = new File(GlobalVariableHelper.getTftpDir() + "/"
						+ binFileName);
				try {
					Files.copy(fromFile, toFile);
					// The temp file is deleted only when the JVM exits, not now. Removing the name
					// after a successful copy lets a re-download clear an earlier copy failure.
					fromFile.deleteOnExit();
					copyFailedFiles.remove(binFileName);
				} catch (Exception exp) {
					copyFailedFiles.add(binFileName);
					LOGGER.error("", exp);
				}
			}
		});
		// Once queued, the task appears in the manager's task list, which both createTable and the
		// timer use as the table input.
		DownloadManager.getInstance().addTask(downloadTask);
	}
	private void createTable(Composite parent) {
		tableViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tableViewer.setContentProvider(new ArrayContentProvider());

		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TableViewerColumn tblvclmnTaskId = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnTaskId = tblvclmnTaskId.getColumn();
		tblclmnTaskId.setWidth(250);
		tblclmnTaskId.setText("\u6587\u4EF6\u540D");
		tblvclmnTaskId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				return downloadTask.getTaskId();
			}
		});

		TableViewerColumn tblvclmnSize = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSize = tblvclmnSize.getColumn();
		tblclmnSize.setWidth(100);
		tblclmnSize.setText("\u5927\u5C0F(M)");
		tblvclmnSize.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				// Converts bytes to mebibytes, so a content length of 5242880 shows as "5.00".
				double size = (double) downloadTask.getContentLength() / (1024*1024);
				return decimalFormat.format(size);
			}
		});

		TableViewerColumn tblvclmnProgress = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProgress = tblvclmnProgress.getColumn();
		tblclmnProgress.setWidth(120);
		tblclmnProgress.setText("\u8FDB\u5EA6");
		tblvclmnProgress.setLabelProvider(new OwnerDrawLabelProvider() {
			@Override
			protected void paint(Event event, Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				// Scales progress to the 120-pixel column, so progress 50 gives a 60-pixel bar.
				// The text is drawn 45 pixels in, on top of the bar.
				int progreeBarWidth = (int) (120 * downloadTask.getProgress() / 100);
				Color color1 = new Color(Display.getDefault(), 150, 255, 0);
				event.gc.setBackground(color1);
				event.gc.fillRectangle(new Rectangle(event.x, event.y + 1, progreeBarWidth, 20));

				Color color2 = new Color(Display.getDefault(), 255, 255, 255);
				event.gc.setBackground(color2);
				event.gc.drawText(downloadTask.getProgress() + " %", event.x + 45, event.y + 2, true);
				// New colors are created on every paint, so they are disposed right after drawing
				// to release their OS resources.
				color1.dispose();
				color2.dispose();
			}

			@Override
			protected void measure(Event event, Object element) {

			}

			protected void erase(Event event, Object element) {
				// Clearing the FOREGROUND bit stops the table from drawing its default cell
				// content, leaving only what paint draws.
				event.detail &= ~SWT.FOREGROUND;
				return;
			}
		});

		TableViewerColumn tblvclmnState = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnState = tblvclmnState.getColumn();
		tblclmnState.setWidth(150);
		tblclmnState.setText("\u72B6\u6001");
		tblvclmnState.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				return downloadTask.getState().getText();
			}
		});

		TableViewerColumn tblvclmnCreatedDate = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCreatedDate = tblvclmnCreatedDate.getColumn();
		tblclmnCreatedDate.setWidth(150);
		tblclmnCreatedDate.setText("\u4E0B\u8F7D\u65E5\u671F");
		tblvclmnCreatedDate.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				return dateFormat.format(downloadTask.getCreatedDate());
			}
		});

		TableViewerColumn tblvclmnIsIntegral = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnIsIntegral = tblvclmnIsIntegral.getColumn();
		tblclmnIsIntegral.setWidth(120);
		tblclmnIsIntegral.setText("\u662F\u5426\u5B8C\u6574");
		tblvclmnIsIntegral.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				// A null value means the file has not been checked yet and shows as "-"; a check
				// result shows one of the other two labels.
				if (downloadTask.getIsIntegral() == null)
					return "-";
				if (downloadTask.getIsIntegral()) {
					return "\u662F";
				} else {
					return "\u5426";
				}
			}
		});
		
		// Sets an initial input so the table shows existing tasks before the timer's first tick.
		List<DownloadTask> taskList = DownloadManager.getInstance().getTaskList();
		tableViewer.setInput(taskList);
	}
	
	private void createPopupMenu(Table table) {
		menu = new Menu(table);

		MenuItem mntmReDownload = new MenuItem(menu, SWT.NONE);
		mntmReDownload.setText("\u91CD\u65B0\u4E0B\u8F7D");
		mntmReDownload.setData("showWhenSelected", true);
		mntmReDownload.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		mntmReDownload.addSelectionListener(new ReDownloadSelectionListener());

		table.setMenu(menu);
	}
	
	/**
	 * Requeues only the first selected row, even though the table allows multi-selection. The same
	 * task object, with the listener attached in download, is handed back to the manager.
	 */
	class ReDownloadSelectionListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// 将选中的任务重新加入下载管理器
			DownloadTask task = (DownloadTask) tableViewer.getStructuredSelection().getFirstElement();
			DownloadManager.getInstance().addTask(task);
		}
	}
	
}
