/*
 * Produces the .doc inspection reports for one task package and opens the folder that holds them.
 * createAllReport derives the package, reports and tasks directories from taskPackageId into
 * shared fields. If no reports exist yet, it then runs per-task, rule-summary and package-summary
 * generation, in that order. Each generation step runs its work in a cancelable modal progress
 * dialog on a background thread and logs failures instead of throwing them.
 */
package com.prirarix.riip.main.app.service.inspection;

import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.ui.windows.inspection.Messages;
import com.prirarix.riip.main.app.utils.RuntimeUtils;
import com.prirarix.riip.report.ReportService;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**报告生成服务类*/
@Creatable
public class ReportHandlerService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ReportHandlerService.class);
	/**
	 * Supplies the default user's email for the per-task report file names.
	 */
	@Inject private UserService userService;
	private String taskPackageId;
	/**
	 * SimpleDateFormat is not thread-safe; this instance is used only from the single worker
	 * thread of createGenerateRepotr.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");
	/**
	 * Set by createAllReport; the three create methods throw NullPointerException if they are
	 * called before it.
	 */
	private File packageDir,reportsDir,tasksDir;

	/**
	 * 创建所有的巡检报告，包含任务包汇总报告、任务包中各巡检任务报告以及规则汇总报告
	 */
	public void createAllReport(){
		//获取任务包文件夹路径
		packageDir = new File(PathUtil.getTaskPackagesDir() + "/" + taskPackageId);
		//获取报告文件夹路径
		reportsDir = new File(packageDir + "/reports");
		//获取任务文件夹路径
		tasksDir = new File(packageDir + "/tasks");
		// Reports are generated only when the reports folder is absent or empty; otherwise the
		// existing files are kept and the folder is just opened. Each step's dialog.run blocks
		// until it finishes, so the three steps run one after another.
		if(!reportsDir.exists() || reportsDir.listFiles().length == 0){
			//创建所有任务报告
			createGenerateRepotr();
			//创建规则汇总报告
			createRuleReport();
			//创建包报告
			 createGatherReport();
		}
		// The folder is opened even when generation failed or was cancelled.
		openReportDir();//打开报告文件夹
	}
	/**
	 * 创建规则汇总报告
	 */
	public void createRuleReport(){
		// mkdir creates only the last level of the path, so the package folder must already exist.
		if(!reportsDir.exists())
			reportsDir.mkdir();
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				monitor.beginTask("生成规则汇总报告中...", tasksDir.listFiles().length);
				if (monitor.isCanceled()) {
					return;
				}
				String fileName = "";
				try {
					fileName = "规则汇总报告.doc";
				} catch (Exception exp) {
					LOGGER.error(Messages.ReportDialog_22, exp);
				}
				try {
					ReportService reportService = new ReportService();
					File docFile = new File(reportsDir + "/" + fileName);
					
					// With a deviceInfo file, one rule summary is produced for each line after the
					// first, which is skipped as a header. Without that file, a single summary
					// covers every task folder.
					if (new File(tasksDir.getPath()+"/deviceInfo").exists()) {
						File filename = new File(tasksDir.getPath()+"/deviceInfo");
						InputStreamReader reader = new InputStreamReader(new FileInputStream(filename));
						BufferedReader br = new BufferedReader(reader);
						String line = "";
						
						line = br.readLine();
						while (line != null) {
							line = br.readLine();
							if (line == null) {
								break;
							}
							List<String> deviceList = new ArrayList<>();
							// Each line has the form "<prefix>*<key>:<value>,..." and the part
							// after each item's first colon is collected. Example: "g*a:x1,b:x2,"
							// gives [x1, x2], since split drops the trailing empty item. A line
							// with no "*" throws, which the outer catch logs, and reading stops
							// there.
							String[] one = line.split("\\*");
							String[] two = one[1].split(",");
							for (String device : two) {
								if (!device.equals("")) {

									deviceList.add(device.split(":")[1]);
								}
							}
							// Every line writes to the same docFile.
							reportService.gernerateRoleSummaryReportByH3C(deviceList, "/task-result.xml", "/rule-result.xml",
									docFile);
						}
					}
else{
					reportService.gernerateSummaryReportByH3C(tasksDir, "/task-result.xml", "/rule-result.xml",
							docFile);
}
					System.out.println(docFile);
				} catch (Exception exp) {
					LOGGER.error(Messages.ReportDialog_26, exp);
				}
	
				monitor.worked(1);
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
			// fork=true runs the runnable off the UI thread and cancelable=true shows a cancel
			// button; run blocks the caller until the runnable returns.
			dialog.run(true, true, runnable);
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	}
	/**
	 * 创建包报告
	 */
	public void createGatherReport(){
		if(!reportsDir.exists())
			reportsDir.mkdir();
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				monitor.beginTask("生成汇总报告中...", tasksDir.listFiles().length);
				if (monitor.isCanceled()) {
					return;
				}
				String fileName = "";
				try {
					// The summary file name comes from the message bundle.
					fileName =Messages.ReportDialog_21;
				} catch (Exception exp) {
					LOGGER.error(Messages.ReportDialog_22, exp);
				}
				try {
					ReportService reportService = new ReportService();
					File docFile = new File(reportsDir + "/" + fileName);
					reportService.gernerateSummaryReport(tasksDir, "/task-result.xml", "/rule-result.xml",docFile);
					System.out.println(docFile);
				} catch (Exception exp) {
					LOGGER.error(Messages.ReportDialog_26, exp);
				}

				monitor.worked(1);
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
			dialog.run(true, true, runnable);
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	}
	/**
	 * 为每个巡检任务生成报告
	 */
	public void createGenerateRepotr() {
		if (!reportsDir.exists())
			reportsDir.mkdir();
		IRunnableWithProgress runnable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				monitor.beginTask("正在为每台设备生成报告中...", tasksDir.listFiles().length);
				// Task folders lacking either XML file, or whose file name cannot be built, are
				// skipped without advancing the monitor. A failed generation is logged and still
				// counted as worked.
				for (File taskDir : tasksDir.listFiles()) {
					if (monitor.isCanceled()) {
						break;
					}
					File taskResultFile = new File(taskDir + "/task-result.xml");
					File ruleResultFile = new File(taskDir + "/rule-result.xml");
					if (!taskResultFile.exists() || !ruleResultFile.exists()) {
						continue;
					}
					String fileName = "";
					try {
						fileName = generateFileName(taskResultFile);
					} catch (Exception exp) {
						LOGGER.error(Messages.ReportDialog_16, exp);
						continue;
					}
					try {
						ReportService reportService = new ReportService();
						File docFile = new File(reportsDir + "/" + fileName);
						reportService.gernerateReport(taskResultFile, ruleResultFile, docFile);
						System.out.println(docFile);
					} catch (Exception exp) {
						LOGGER.error(Messages.ReportDialog_18, exp);
					}
					monitor.worked(1);
				}
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
			dialog.run(true, true, runnable);
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	}
	
	/**
	 * Builds the name from the customer, device name, device IP, the default user's email and the
	 * task's creation time, then replaces / : * ? " < > | and \ with underscores. Example:
	 * customer "A/B" appears as "A_B". The default user must exist.
	 */
	private String generateFileName(File taskResultXml) throws Exception {
		TaskResult taskResult = TaskResult.fromXmlFile(taskResultXml);
		String email = userService.getDefaultUser().getEmail();
		String customerName =taskResult.getCustomerName();
		String fileName="客户("+customerName+")"
				+Messages.ReportDialog_105
				+taskResult.getDeviceName()+")"
				+"IP("+taskResult.getDeviceIp()+")"
				+Messages.ReportDialog_109
				+email+")"+
				Messages.ReportDialog_111
				+dateFormat.format(taskResult.getTaskCreatedDate())+")"+".doc";
		return fileName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");
	}
	
	private void openReportDir() {
		try {
			// On any failure the error is logged and a warning dialog is shown instead of the
			// exception propagating.
			RuntimeUtils.openDir(reportsDir);
		} catch (Exception e2) {
			LOGGER.error("打开报告文件夹错误！", e2);
			MessageDialog.openWarning(null, CommonMessages.Info,
					"打开报告文件夹错误！");
		}
	}
	public String getTaskPackageId() {
		return taskPackageId;
	}
	/**
	 * Must be set before createAllReport; a null value gives a package path ending in "null".
	 */
	public void setTaskPackageId(String taskPackageId) {
		this.taskPackageId = taskPackageId;
	}
}
