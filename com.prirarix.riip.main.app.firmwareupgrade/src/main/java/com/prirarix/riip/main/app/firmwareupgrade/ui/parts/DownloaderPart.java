/*
 * Shows the shared DownloadManager's firmware download tasks in a table and lets the user pause,
 * resume, redo or remove them from a popup menu. A download starts when a bin file name arrives on
 * the downloadBinFile UI event topic. The part then builds the URL from the configured base,
 * queues a DownloadTask that writes into the temp download directory unless a task with the same
 * URL already exists, and schedules a timer job that re-reads the task list onto the UI thread
 * every second. When a task reports its file as integral, the file is copied into the TFTP
 * directory. Popup items are enabled from the current selection and the first selected task's
 * state.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.parts;

import com.google.common.io.Files;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadManager;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadTask;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadTaskState;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadFileCheckedEvent;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadFileCheckedEventListener;
import com.prirarix.riip.main.app.firmwareupgrade.utils.GlobalVariableHelper;
import com.prirarix.riip.main.app.firmwareupgrade.utils.PropertiesUtil;
import com.prirarix.riip.main.app.utils.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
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
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderPart {
	private static final Logger LOGGER = LoggerFactory.getLogger(DownloaderPart.class);
	/**
	 * Read once in the constructor and joined to the file name with no separator, so the
	 * configured base must already end where the file name begins.
	 */
	private String urlBase = "";
	@Inject
	private IEventBroker eventBroker;
	@Inject
	private Shell shell;
	@Inject
	private IEclipseContext context;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Two fixed decimals for the size column, e.g. 1572864 bytes is 1.5 MB and prints "1.50".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("##0.00");
	
	private TableViewer tableViewer;
	private Table table;
	private Menu menu;
	/**
	 * One timer thread shared by every job that refreshTaskTablePeriodically schedules; one job is
	 * added for each task this part queues, and nothing here cancels them.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Kept as fields so the selection listener can narrow their enabled state after its generic
	 * enable pass over all marked items.
	 */
	private MenuItem mntmStop;
	private MenuItem mntmContinue;
	
	public DownloaderPart() {
		this.urlBase = PropertiesUtil.get("firmware.download.baseurl");
	}
	
	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		createTable(parent);
		// The menu is created after the table because it is attached to the table, and the
		// selection listener reads the menu field.
		createPopupMenu(table);
	}
	
	/**
	 * Starts after 200 ms and repeats every 1000 ms. Timer threads may not touch SWT widgets, so
	 * each tick hands the work to the UI thread through asyncExec. Re-setting the input, not just
	 * refreshing, makes tasks added since the last tick appear.
	 */
	void refreshTaskTablePeriodically() {
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// The timer keeps firing after the part is closed; skipping disposed
						// widgets avoids SWT errors from those late ticks.
						if (!tableViewer.getTable().isDisposed()) {
							List<DownloadTask> taskList = DownloadManager.getInstance().getTaskList();
							tableViewer.setInput(taskList);
							tableViewer.refresh();
						}
					}
				});
			}
		}, 200, 1000);
	}
	
	private void download(String binFileName) {
		final String url = urlBase + binFileName;
		// The local name matches the remote one, e.g. a request for "a.bin" writes to the temp
		// directory as "a.bin".
		final File file = new File(GlobalVariableHelper.getDownloadTemp() +"/" + binFileName);
		DownloadTask downloadTask = new DownloadTask(url, file);
		downloadTask.addDownloadFileCheckedEventListener(new DownloadFileCheckedEventListener() {
			
			@Override
			public void handle(DownloadFileCheckedEvent event) {
				// Files that fail the check are not copied and stay in the temp directory.
				if (!event.isIntegral()) return;
				DownloadTask task = (DownloadTask) event.getSource();
				File fromFile = task.getFile();
				File toFile = new File(GlobalVariableHelper.getTftpDir()+"/"+binFileName);
				try {
					Files.copy(fromFile, toFile);
					// The temp file is only removed when the JVM exits, so it stays in the temp
					// download directory until then.
					fromFile.deleteOnExit();
				} catch (Exception exp) {
					// Copy failures are only logged; nothing in this handler changes the task or
					// tells the user.
					LOGGER.error("", exp);
				}
			}
		});
		
		// Deduplication is by URL across every task the manager holds. The new task and its
		// listener are simply dropped when a match exists, so a repeated request has no effect.
		List<DownloadTask> downloadTaskList = DownloadManager.getInstance().getTaskList();
		boolean isAdd = true;
		for (DownloadTask download: downloadTaskList) {
			if (download.getUrl().equals(url)) {
				isAdd = false;
			}
		}
		if (isAdd) {
			DownloadManager.getInstance().addTask(downloadTask);
			// A refresh job is scheduled only when a task was actually added.
			refreshTaskTablePeriodically();
		}
	}
	
	private void createTable(Composite parent) {
		
		// Several rows can be selected, but every menu action uses only the first selected
		// element.
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		tableViewer.addSelectionChangedListener(new TableViewSelectionChangeListener());
		tableViewer.setContentProvider(new ArrayContentProvider());
		
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// 任务ID
		TableViewerColumn tblvclmnTaskId = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnTaskId = tblvclmnTaskId.getColumn();
		tblclmnTaskId.setWidth(250);
		tblclmnTaskId.setText("文件名");
		// The file name column shows the task id.
		tblvclmnTaskId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				return downloadTask.getTaskId();
			}
		});
		
		// 大小
		TableViewerColumn tblvclmnSize = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSize = tblvclmnSize.getColumn();
		tblclmnSize.setWidth(100);
		tblclmnSize.setText("大小(M)");
		tblvclmnSize.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				// Bytes to mebibytes, e.g. 5242880 / 1048576 = 5.0, shown as "5.00".
				double size = downloadTask.getContentLength() / (double) (1024 * 1024);
				return decimalFormat.format(size);
			}
		});
		
		// 进度
		TableViewerColumn tblvclmnProgress = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProgress = tblvclmnProgress.getColumn();
		tblclmnProgress.setWidth(120);
		tblclmnProgress.setText("进度");
		tblvclmnProgress.setLabelProvider(new OwnerDrawLabelProvider() {
			@Override
			protected void paint(Event event, Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				// Scales percent 0–100 onto the 120-pixel column width, e.g. 50 % draws a 60-pixel
				// bar; the bar does not follow later column resizes.
				int progreeBarWidth = downloadTask.getProgress() * 120 / 100;
				
			    //画出进度背景
				Color color1 = new Color(Display.getDefault(), 150, 255, 0);
			    event.gc.setBackground(color1);
			    event.gc.fillRectangle(new Rectangle(event.x, event.y + 1, progreeBarWidth, 20));
			    
			    //画出进度文本
			    Color color2 = new Color(Display.getDefault(), 255, 255, 255);
			    event.gc.setBackground(color2);
			    // Drawn with a transparent background at a fixed 45-pixel offset over the bar.
			    event.gc.drawText(downloadTask.getProgress() + " %", event.x + 45, event.y + 2, true);
			    color1.dispose();
			    color2.dispose();
			    
			}
			@Override
            protected void erase(Event event, Object element) {
                // Clearing FOREGROUND stops SWT from drawing its default cell text on top of the
                // custom bar.
                event.detail &= ~SWT.FOREGROUND;//去掉默认的前景绘制
            }
            // Left empty, so rows keep their default size.
            protected void measure(Event event, Object element) {
            }
		});
		
		// 状态
		TableViewerColumn tblvclmnState = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnState = tblvclmnState.getColumn();
		tblclmnState.setWidth(150);
		tblclmnState.setText("状态");
		tblvclmnState.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				return downloadTask.getState().getText();
			}
		});
		
		// 下载日期
		TableViewerColumn tblvclmnCreatedDate = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCreatedDate = tblvclmnCreatedDate.getColumn();
		tblclmnCreatedDate.setWidth(150);
		tblclmnCreatedDate.setText("下载日期");
		tblvclmnCreatedDate.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				return dateFormat.format(downloadTask.getCreatedDate());
			}
		});
		

		// 文件是否完整
		TableViewerColumn tblvclmnIsIntegral = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnIsIntegral = tblvclmnIsIntegral.getColumn();
		tblclmnIsIntegral.setWidth(120);
		tblclmnIsIntegral.setText("是否完整");
		tblvclmnIsIntegral.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				// The flag is a nullable Boolean: null before the check has run shows "-", and
				// true and false show yes and no.
				if (downloadTask.getIsIntegral() == null) {
					return "-";
				}
				return downloadTask.getIsIntegral() == true ? "是" : "否";
			}
		});
		
		// The initial input lets existing tasks show as soon as the part opens, before any refresh
		// job is scheduled.
		List<DownloadTask> taskList = DownloadManager.getInstance().getTaskList();
		tableViewer.setInput(taskList);
	}
	
	
	private void createPopupMenu(Table table) {
		menu = new Menu(table);
		mntmStop = new MenuItem(menu, SWT.NONE);
		mntmStop.setEnabled(false);
		// This marker tells the selection listener which items depend on a selection; the
		// open-folder item lacks it and stays enabled.
		mntmStop.setData("showWhenSelected", true);
		mntmStop.setText("暂停");
		mntmStop.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/control_pause_blue.png"));
		mntmStop.addSelectionListener(new CancelSelectionListener());
		
		mntmContinue = new MenuItem(menu, SWT.NONE);
		mntmContinue.setEnabled(false);
		mntmContinue.setData("showWhenSelected", true);
		mntmContinue.setText("继续");
		mntmContinue.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/control_play_blue.png"));
		mntmContinue.addSelectionListener(new ResumeSelectionListener());
		
		MenuItem mntmReDownload = new MenuItem(menu, SWT.NONE);
		mntmReDownload.setEnabled(false);
		mntmReDownload.setData("showWhenSelected", true);
		mntmReDownload.setText("重新下载");
		mntmReDownload.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		mntmReDownload.addSelectionListener(new ReDownloadSelectionListener());
		
		MenuItem mntmRemove = new MenuItem(menu, SWT.NONE);
		mntmRemove.setEnabled(false);
		mntmRemove.setData("showWhenSelected", true);
		mntmRemove.setText("移除");
		mntmRemove.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/delete.png"));
		mntmRemove.addSelectionListener(new RemoveSelectionListener());
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem mntmOpenFolder = new MenuItem(menu, SWT.NONE);
		mntmOpenFolder.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/folder.png"));
		mntmOpenFolder.setText("打开临时下载目录");
		
		mntmOpenFolder.addSelectionListener(new OpenFolderSelectionListener());
		
		table.setMenu(menu);
	}
	
	@Inject @Optional
	public void onDownloadRequest(@UIEventTopic("com/prirarix/riip/main/app/firmwareupgrade/downloadBinFile") String binFileName) {
		download(binFileName);
	}
	
	class TableViewDoubleClickEventListener implements IDoubleClickListener {

		@Override
		public void doubleClick(DoubleClickEvent event) {
			
		}
	}
	
	/**
	 * First enables every marked item when the selection is non-empty and disables them when it is
	 * empty. It then narrows the result by the first selected task: pause stays enabled only while
	 * that task is DOWNLOADING. Continue is disabled for DOWNLOADING, DOWNLOADED, CANCELLING and
	 * STANDBY, so it is enabled for any other state. The state is checked only when the selection
	 * changes, not on timer refreshes.
	 */
	class TableViewSelectionChangeListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			for (MenuItem menuItem : menu.getItems()) {
				if (menuItem.getData("showWhenSelected") != null) {
					if (tableViewer.getSelection().isEmpty()) {
						menuItem.setEnabled(false);
					} else {
						menuItem.setEnabled(true);
					}
				}
			}
			
			if (!tableViewer.getSelection().isEmpty()) {
				DownloadTask downloadTask = (DownloadTask)tableViewer.getStructuredSelection().getFirstElement();
				if (downloadTask.getState() != DownloadTaskState.DOWNLOADING) {
					mntmStop.setEnabled(false);
				}
				if (downloadTask.getState() == DownloadTaskState.DOWNLOADING || 
						downloadTask.getState() == DownloadTaskState.DOWNLOADED || 
						downloadTask.getState() == DownloadTaskState.CANCELLING ||
						downloadTask.getState() == DownloadTaskState.STANDBY) {
					mntmContinue.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * The pause item maps to cancelTask on the manager, for the first selected task.
	 */
	class CancelSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			DownloadTask downloadTask = (DownloadTask) tableViewer.getStructuredSelection().getFirstElement();
			DownloadManager.getInstance().cancelTask(downloadTask);
		}
	}
	
	class ResumeSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			DownloadTask downloadTask = (DownloadTask) tableViewer.getStructuredSelection().getFirstElement();
			DownloadManager.getInstance().resumeTask(downloadTask);
		}
	}
	
	class ReDownloadSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			DownloadTask downloadTask = (DownloadTask) tableViewer.getStructuredSelection().getFirstElement();
			// Leaves it to the manager to restart the first selected task.
			DownloadManager.getInstance().reDoTask(downloadTask);
		}
	}
	
	class RemoveSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			DownloadTask downloadTask = (DownloadTask) tableViewer.getStructuredSelection().getFirstElement();
			// Removes only the first selected task from the manager; the table shows the change on
			// its next timer refresh.
			DownloadManager.getInstance().removeTask(downloadTask);
		}
	}
	
	class OpenFolderSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				// Builds the folder from the process working directory, not from
				// GlobalVariableHelper.
				File tempDir = new File(System.getProperty("user.dir") + "/workspace/firmware-upgrade/download-temp/");
				RuntimeUtils.openDir(tempDir);
			} catch (IOException e1) {
				// An IOException from opening the folder is shown as an error dialog on the
				// injected shell.
				MessageDialog.openError(shell, "错误", "操作失败！");
			}
		}
	}
}
