/*
 * Shows the download of firmware bin files as a wizard page and enables Next only once every
 * download is finished and verified. The page takes its firmware set through
 * setFirmwareSetToDownload. On the first call to getPreviousPage it queues one DownloadTask per
 * bin file on the shared DownloadManager. Each task downloads into a temp directory, and its
 * checked-event listener copies a verified file into the TFTP directory, recording any failed copy
 * in failedCopies. A Timer runs every second and posts a UI-thread refresh that redraws the table
 * from the manager's task list and decides page completion; dispose cancels that timer.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.wizards;

import com.google.common.io.Files;
import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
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

public class DownloadBinFilePage extends WizardPage {

	private static final Logger LOGGER = LoggerFactory.getLogger(DownloadBinFilePage.class);

	/**
	 * Prefix that download joins directly to each bin file name without inserting a separator, so
	 * the configured value must already end with one.
	 */
	private String urlBase = "";

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private DecimalFormat decimalFormat = new DecimalFormat("##0.00");

	private TableViewer tableViewer;

	private Table table;

	private ToolBar toolBar;

	private Menu menu;

	/**
	 * Scheduled from createControl and cancelled in dispose, so the refresh ticks only while the
	 * page is alive.
	 */
	private Timer timer = new Timer();

	/**
	 * Bin file names whose copy into the TFTP directory failed. It is written by the download
	 * listener and read by the UI refresh, which is why it is synchronized. A later successful
	 * copy of the same name removes the entry.
	 */
	private final Set<String> failedCopies = Collections.synchronizedSet(new HashSet<String>());

	private MenuItem mntmStop;

	/**
	 * 是否尚未开始下载，首次调用getPreviousPage时开始下载
	 */
	private boolean flag = true;

	private MenuItem mntmContinue;
	
	@Inject
	private Shell shell;
	
	/**
	 * Must be set before the first getPreviousPage call, because doDownLoad calls size() on it
	 * without a null check.
	 */
	private Set<Firmware> firmwareSetToDownload;
	
	private Composite container;

	/**
	 * Create the wizard page.
	 */
	public DownloadBinFilePage() {
		super("DownloadBinFilePage");
		setTitle("下载bin文件");
		setDescription("点击\"检查并下载bin文件”以下载升级所需的bin文件。如果本地没有bin文件，才会去服务器下载，本功能需要连接公网。");
		urlBase = PropertiesUtil.get("firmware.download.baseurl");
	}

	@Override
	public IWizardPage getPreviousPage() {
		// The flag is cleared before downloading, so repeated calls queue the tasks only once per
		// page instance.
		if (flag) {
			flag = false;
			doDownLoad(firmwareSetToDownload);
		}
		return super.getPreviousPage();
	}

	/**
	 * An empty set means nothing needs downloading. The page is marked complete at once, and the
	 * timer refresh keeps that state because it only sets completion to true when tasks exist.
	 */
	public void doDownLoad(final Set<Firmware> firmwareSetToDownload) {
		if (firmwareSetToDownload.size() > 0) {
			for (Firmware firmware:firmwareSetToDownload) {
				download(firmware.getBinFileName());
			}
		} else {
			setPageComplete(true);
			MessageDialog.openInformation(shell, "提示", "bin已经存在，不需要下载。请点击“下一步”继续");
		}
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(1, false));
		
		createTable(container);
		createPopupMenu(table);
		// Must run after createTable, since the refresh runnable dereferences tableViewer.
		refreshTaskTablePeriodically();
	}

	@Override
	public void dispose() {
		timer.cancel();
		super.dispose();
	}
	
	void refreshTaskTablePeriodically() {
		// The first tick comes after 200 ms and then one follows every 1000 ms on the timer
		// thread. The work is passed to asyncExec because SWT widgets may only be touched on the
		// UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!tableViewer.getTable().isDisposed()) {
							List<DownloadTask> taskList = DownloadManager.getInstance().getTaskList();
							tableViewer.setInput(taskList);
							tableViewer.refresh();
						}
						// Once the table is disposed the page is gone, so page completion is no
						// longer updated.
						if (tableViewer.getTable().isDisposed()) return;
						// 如果所有的下载任务都已经完成，那么设置completed,让用户可以点击下一页
						List<DownloadTask> taskList = DownloadManager.getInstance().getTaskList();
						// This local shadows the download-started field. It becomes true only if
						// the manager's list is non-empty and every task in it, not just the ones
						// queued here, is at 100 with getIsIntegral exactly TRUE. For example,
						// tasks at (100, true) and (60, null) leave it false.
						boolean flag = true;
						if (taskList.size() == 0) {
							flag = false;
						}
						for (DownloadTask downloadTask : taskList) {
							if (downloadTask.getProgress() != 100 || !Boolean.TRUE.equals(downloadTask.getIsIntegral())) {
								flag = false;
								continue;
							}
						}
						// A failed copy forces the page incomplete even when every task is done.
						// When flag is false and nothing failed, completion is left as it was.
						if (!failedCopies.isEmpty())
							setPageComplete(false);
						else if (flag)
							setPageComplete(true);//可以向下走了
					}
				});
			}
		}, 200, 1000);
	}

	/**
	 * 设置需要下载的固件清单
	 * 
	 * @param firmwareSetToDownload
	 */
	public void setFirmwareSetToDownload(Set<Firmware> firmwareSetToDownload) {
		this.firmwareSetToDownload = firmwareSetToDownload;
	}

	/**
	 * 下载某一个bin文件
	 * 
	 * @param binFileName
	 */
	private void download(final String binFileName) {
		// For example, a base ending in "/fw/" and the name "a.bin" give ".../fw/a.bin".
		String url = urlBase + binFileName;
		//下载好的文件暂存于下载临时目录,校验完成后复制到TFTP目录
		File file = new File(GlobalVariableHelper.getDownloadTemp() + "/" + binFileName);
		DownloadTask downloadTask = new DownloadTask(url, file);
		downloadTask.addDownloadFileCheckedEventListener(new DownloadFileCheckedEventListener() {
			public void handle(DownloadFileCheckedEvent event) {
				// An unverified file is not copied. Its task keeps getIsIntegral false, so the
				// timer never enables Next for it.
				if (!event.isIntegral()) return;
				DownloadTask task = (DownloadTask) event.getSource();
				File fromFile = task.getFile();
				File toFile = new File(GlobalVariableHelper.getTftpDir() + "/" + binFileName);
				try {
					Files.copy(fromFile, toFile);
					// The temp copy is removed only when the JVM exits, not right after copying.
					fromFile.deleteOnExit();
					// Removing the name here lets a successful re-download clear an earlier copy
					// failure.
					failedCopies.remove(binFileName);
				} catch (Exception exp) {
					failedCopies.add(binFileName);
					LOGGER.error("", exp);
				}
			}
		});
		DownloadManager.getInstance().addTask(downloadTask);
	}

	private void createTable(Composite parent) {
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.setContentProvider(new ArrayContentProvider());
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TableViewerColumn tblvclmnTaskId = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnTaskId = tblvclmnTaskId.getColumn();
		tblclmnTaskId.setWidth(250);
		tblclmnTaskId.setText("文件名");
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
		tblclmnSize.setText("大小(M)");
		tblvclmnSize.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				// Converts bytes to MiB; for example, 5242880 / 1048576 gives 5.00 after
				// formatting.
				double size = downloadTask.getContentLength() / (1024 * 1024d);
				return decimalFormat.format(size);
			}
		});

		TableViewerColumn tblvclmnProgress = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProgress = tblvclmnProgress.getColumn();
		tblclmnProgress.setWidth(120);
		tblclmnProgress.setText("进度");
		tblvclmnProgress.setLabelProvider(new OwnerDrawLabelProvider() {
			@Override
			protected void measure(Event event, Object element) {
			}

			@Override
			protected void erase(Event event, Object element) {
				// Clearing the FOREGROUND bit stops the default cell text from being drawn,
				// leaving only the custom bar and label.
				event.detail &= ~SWT.FOREGROUND;
			}

			@Override
			protected void paint(Event event, Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				// 进度条的宽度占总数120(像素)的的比例
				int progreeBarWidth = downloadTask.getProgress() * 120 / 100;
				// 进度条颜色
				Color color1 = new Color(Display.getDefault(), 150, 255, 0);
				event.gc.setBackground(color1);
				event.gc.fillRectangle(new Rectangle(event.x, event.y + 1, progreeBarWidth, 20));
				// 文字颜色
				Color color2 = new Color(Display.getDefault(), 255, 255, 255);
				event.gc.setBackground(color2);
				event.gc.drawText(downloadTask.getProgress() + " %", event.x + 45, event.y + 2, true);
			}
		});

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

		TableViewerColumn tblvclmnIsIntegral = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnIsIntegral = tblvclmnIsIntegral.getColumn();
		tblclmnIsIntegral.setWidth(120);
		tblclmnIsIntegral.setText("是否完整");
		tblvclmnIsIntegral.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				DownloadTask downloadTask = (DownloadTask) element;
				// This is a tri-state value: null means the task has not been checked yet, so "-"
				// is shown instead of yes or no.
				if (downloadTask.getIsIntegral() == null) {
					return "-";
				} else {
					if (downloadTask.getIsIntegral()) {
						return "是";
					} else {
						return "否";
					}

				}
			}
		});

		// Sets the initial input so existing tasks appear before the first timer tick replaces it.
		List<DownloadTask> taskList = DownloadManager.getInstance().getTaskList();
		tableViewer.setInput(taskList);
	}

	private void createPopupMenu(Table table) {
		menu = new Menu(table);

		MenuItem mntmReDownload = new MenuItem(menu, SWT.NONE);
		mntmReDownload.setText("重新下载");
		mntmReDownload.setData("showWhenSelected", true);
		mntmReDownload.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
		mntmReDownload.addSelectionListener(new ReDownloadSelectionListener());
		table.setMenu(menu);
	}

	class ReDownloadSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Only the first selected row is re-queued, even though the table allows multiple
			// selection. The same task object is handed back to the manager.
			DownloadTask downloadTask = (DownloadTask) tableViewer.getStructuredSelection().getFirstElement();
			DownloadManager.getInstance().addTask(downloadTask);
		}
	}

}
