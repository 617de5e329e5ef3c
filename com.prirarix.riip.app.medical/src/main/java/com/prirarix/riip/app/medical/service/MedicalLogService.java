/*
 * Generates and uploads inspection logs for a package directory whose tasks subdirectory holds one
 * directory per task. createLogs runs createLog for every task directory inside a cancellable
 * ProgressMonitorDialog, collects failures in a list and shows them once the dialog closes.
 * createLog only handles tasks whose task-result.xml records the COMPLETED state; it joins the
 * collected log text with a customer, user and device block and writes the result through the
 * injected LogService. uploadLog walks the same task directories, posting a zip of the whole
 * package plus each completed task's result as JSON, and stops the whole run on the first I/O
 * failure.
 */
package com.prirarix.riip.app.medical.service;

import com.google.gson.Gson;
import com.prirarix.riip.app.medical.domain.LogDomain;
import com.prirarix.riip.app.medical.util.XmlUtils;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.Activator;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.dto.LogUploadData;
import com.prirarix.riip.main.app.dto.RpcResult;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.service.inspection.LogService;
import com.prirarix.riip.main.app.ui.windows.inspection.Messages;
import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.plugin.tool.utils.CompressUtil;
import com.prirarix.riip.plugin.tool.utils.MultipartRequest;
import com.prirarix.riip.taskdispatcher.domain.TaskState;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class MedicalLogService extends LogService {
	private static final Logger LOGGER = LoggerFactory.getLogger(MedicalLogService.class);

	@Inject
	private UserService userService;
	@Inject
	private CustomerService customerService;
	/**
	 * createLog asks this injected instance for the log name, the info block and the file write,
	 * not this object, so which createLogInfo runs depends on what the context supplies for
	 * LogService.
	 */
	@Inject
	private LogService logService;
	/**
	 * Parent shell for the progress dialogs and for every error dialog these methods open.
	 */
	@Inject
	private Shell shell;
	
	/**
	 * Generation is skipped entirely when the inherited checkHasLog returns true for packageDir.
	 */
	public void createLogs(String packageDir) {
		boolean hasLogFlag = checkHasLog(packageDir);
		if (hasLogFlag) {
			return;
		}
		
			// Filled on the dialog's worker thread and read only after dialog.run returns, so the
			// list is never touched by both threads at once.
			List<String> errorList = new ArrayList<>();
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InterruptedException {
					try {
						File tasksDir = new File(packageDir + "/tasks");
						File logsFile = new File(packageDir + "/logs");
						// The logs directory is created before any task runs; mkdirs does nothing
						// if it already exists.
						logsFile.mkdirs();
						// If the tasks directory is missing, list() returns null and the exception
						// falls to the outer catch, which adds the generic error entry.
						int total = tasksDir.list().length;
						monitor.beginTask("日志生成中...", total);
						int currentCount = 0;
						for (File taskDir : tasksDir.listFiles()) {
							if (monitor.isCanceled()) {
								break;
							}
							// Catching per task lets one bad task be logged and listed while the
							// loop goes on with the rest.
							try {
								createLog(taskDir.getAbsolutePath());
							} catch (Exception exp) {
								LOGGER.error("生成日志失败！",exp);
								errorList.add("生成日志失败！" + taskDir.getName());
							}
							monitor.setTaskName("已生成日志数        " + currentCount + "/" + total);
							currentCount++;
							monitor.worked(1);
						}
					} catch (Exception exp) {
						LOGGER.error("生成日志失败！",exp);
						errorList.add("生成日志失败！");
					}
					// Reached after cancellation and after an outer failure alike, so the monitor
					// always gets done.
					monitor.done();
				}
			};
		    try {
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
	            // fork=true runs the runnable off the UI thread, and cancelable=true enables the
	            // Cancel button polled by isCanceled.
	            dialog.run(true, true, runnable);
	            if (errorList.size() > 0) {
	                MessageDialog.openError(shell, CommonMessages.Error, String.join("\r\n", errorList));
	            }
	        } catch (Exception e1) {
	            // Failures of the dialog run itself are only logged; no dialog is shown for them.
	            LOGGER.error("生成日志失败！",e1);
	        } 
	}

	/**
	 * Returns false without writing anything for tasks that did not end COMPLETED. A missing or
	 * unparsable task-result.xml or collect-result.xml throws to the caller, which createLogs
	 * turns into one error entry.
	 */
	public boolean createLog(String taskDirPath) throws Exception {
		File taskResultFile = new File(taskDirPath + "/" + "task-result.xml");
		TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
		if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
			return false;
		}

		StringBuilder sb = new StringBuilder();
		File collectResultFile = new File(taskDirPath + "/" + "collect-result.xml");
		// Backspace characters (U+0008) are not allowed in XML 1.0, so they are replaced with
		// spaces before the text is parsed. readFileToString without a charset uses the platform
		// default encoding.
		String logText = FileUtils.readFileToString(collectResultFile).replaceAll("\b", " ");
		LogDomain logDomain = (LogDomain) XmlUtils.xmlStringToJava(logText,LogDomain.class);
		sb.append(logDomain.getLogText());
		Customer customer = customerService.selectByPrimaryKey(taskResult.getCustomerId());
		// An empty Customer stands in when the id has no record, so the info block can read its
		// fields without a null check.
		if (customer == null) {
			customer = new Customer();
		}
		User user = userService.getDefaultUser();
		String logName = logService.createLogName(customer, taskResult, user,taskDirPath);
		String logInfo= logService.createLogInfo(customer, taskResult, user);
		sb.append(logInfo);
		// The written log is the collected log text followed directly by the info block.
		logService.createLogFile(sb.toString(), logName);
		return true;
	}

	/**
	 * Builds a text block framed by dashed separator lines, with CRLF line endings. Each line is a
	 * ReportDialog label followed by a customer, user or task value, then the plugin version, a
	 * fixed device-type line and the task creation time.
	 */
	@Override
	public String createLogInfo(Customer customer, TaskResult taskResult, User user) {
		StringBuilder sb = new StringBuilder();
		// Version of the bundle that holds Activator, read on every call; it needs that bundle's
		// context to be available.
		String riipVersion = Activator.getContext().getBundle().getVersion().toString();
		sb.append("\r\n\r\nriip append patrol result\r\n");
		sb.append("---------------------------------------------------------------------------------------------------\r\n");
		sb.append(Messages.ReportDialog_44 + customer.getName()).append("\r\n");
		sb.append(Messages.ReportDialog_45 + customer.getArchiveId()).append("\r\n");
		sb.append(Messages.ReportDialog_46 + customer.getType()).append("\r\n");
		sb.append(Messages.ReportDialog_47 + customer.getContactPerson()).append("\r\n");
		sb.append(Messages.ReportDialog_48 + customer.getContactPersonPhone()).append("\r\n");
		sb.append(Messages.ReportDialog_49 + customer.getContactPersonRole()).append("\r\n");
		sb.append(Messages.ReportDialog_50 + customer.getProvince()).append("\r\n");
		sb.append(Messages.ReportDialog_51 + user.getName()).append("\r\n");
		sb.append(Messages.ReportDialog_52 + user.getAccount()).append("\r\n");
		sb.append(Messages.ReportDialog_53 + user.getMobilephone()).append("\r\n");
		sb.append(Messages.ReportDialog_54 + user.getEmail()).append("\r\n");
		sb.append(Messages.ReportDialog_55 + taskResult.getDeviceName()).append("\r\n");
		sb.append(Messages.ReportDialog_56 + taskResult.getDeviceIp()).append("\r\n");
		sb.append(Messages.ReportDialog_57 + taskResult.getDeviceType()).append("\r\n");
		sb.append(Messages.ReportDialog_58 + taskResult.getDeviceModel()).append("\r\n");
		sb.append(Messages.ReportDialog_59 + taskResult.getSerialNumber()).append("\r\n");
		sb.append(Messages.ReportDialog_60 + taskResult.getHardwareVersion()).append("\r\n");
		sb.append(Messages.ReportDialog_61 + taskResult.getSoftwareVersion()).append("\r\n");
		sb.append(Messages.ReportDialog_62 + taskResult.getAppPluginId()).append("\r\n");
		sb.append(Messages.ReportDialog_63 + taskResult.getDeviceRegion()).append("\r\n");
		sb.append(Messages.ReportDialog_64 + riipVersion).append("\r\n");
		
		sb.append(Messages.ReportDialog_65).append("\r\n");
		sb.append(Messages.ReportDialog_66).append("设备").append("\r\n");
		// A new SimpleDateFormat is made per call because the class is not thread-safe; the
		// pattern puts two spaces between the date and the time.
		SimpleDateFormat DF = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
		String DFString = DF.format(taskResult.getTaskCreatedDate());
		sb.append(Messages.ReportDialog_72).append(DFString).append("\r\n");
		
		sb.append("---------------------------------------------------------------------------------------------------").append("\r\n");
		return sb.toString();
	}
	
	/**
	 * Returns null for tasks not ended COMPLETED; uploadLog turns that null into an error entry
	 * for the task.
	 */
	private LogUploadData getUploadData(String taskDirPath) throws JAXBException {
		File taskResultFile = new File(taskDirPath + "/" + "task-result.xml");
		TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
		if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
			return null;
		}
		LogUploadData logUploadData = new LogUploadData();
		logUploadData.setTaskResult(taskResult);
		return logUploadData;
	}
	
	
	public void uploadLog(File packageDir) throws Exception {
		File tasksDir = new File(packageDir + "/tasks");
		
		List<String> errorList = new ArrayList<>();
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InterruptedException {
				// Counts every entry under tasks, files included, and this total drives the
				// progress bar.
				int total = tasksDir.list().length;
				monitor.beginTask("日志上传中...", total);
				int currentCount = 0;
				for (File taskDir : tasksDir.listFiles()) {
					if (monitor.isCanceled()) {
						break;
					}
					try {
						// A fresh multipart request per task, posted to the configured base URL
						// plus /medical/upload in UTF-8.
						MultipartRequest multipart = new MultipartRequest(PropertiesUtil.DOWNLOAD_BASE_URL + "/medical/upload" ,"utf-8");
						LogUploadData logUploadData = getUploadData(taskDir.getAbsolutePath());
						if (logUploadData == null) {
							throw new Exception("巡检未正常结束，上传数据为空！");
						}
						// Every task's request carries a zip of the whole package directory,
						// rebuilt on each pass, written beside it as the package path plus .zip,
						// and deleted after the response arrives.
						File zipFile = new File(packageDir + ".zip");
						CompressUtil.compressDir(packageDir,zipFile);
			            multipart.addFilePart("medicalData", zipFile);
			            Gson gson = new Gson(); 
			            multipart.addFormField("logUploadData", gson.toJson(logUploadData));
			            String response = multipart.finish();
			            FileUtils.deleteQuietly(zipFile);
			            RpcResult rpcResult = new Gson().fromJson(response, RpcResult.class);
			            // Any reply code other than 200 adds the result's toString to the error
			            // list, and the loop goes on with the next task.
			            if (rpcResult.getCode() != 200) {
			            	errorList.add(rpcResult.toString());
							LOGGER.error(rpcResult.getMessage(),rpcResult.getData());
			            }
					} catch (IOException exp) {
						// A connection failure shows an error dialog through asyncExec, since this
						// code runs off the UI thread, then throws to end the loop. dialog.run
						// reports that throw to the catch below, which returns without the summary
						// dialog.
						LOGGER.error("无法与服务器建立连接，请检查网络", exp);
						errorList.add("无法与服务器建立连接，请检查网络");
						Display.getDefault().asyncExec(() -> {
			            	MessageDialog.openError(shell,CommonMessages.Error,"无法与服务器建立连接，请检查网络");
			            });
						// 抛出异常，中断上传
						throw new RuntimeException();
					} catch (Exception exp) {
						// Any other failure is recorded with its message and the loop moves on to
						// the next task.
						errorList.add("日志上传发生错误！" + exp.getMessage());
						LOGGER.error("日志上传发生错误！", exp);
					}
					// Incremented before the label is set, so after the first of 5 tasks it reads
					// 1/5.
					currentCount++;
					monitor.setTaskName("已上传日志数        " + currentCount + "/" + total);
					monitor.worked(1);
				}
				monitor.done();
			}
		};
		
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			dialog.run(true, true, runnable);
		} catch (Exception e1) {
			// Reached when the runnable throws, including the deliberate abort on connection
			// failure; returning here skips the summary dialog.
			LOGGER.error("日志上传发生错误！",e1);
			return;
		}
		
		// Failed entries are joined with CRLF under a heading. With no errors, including after a
		// cancelled run, the success message is queued on the UI thread with no parent shell.
		if (errorList.size() > 0) {
			String errorStr = String.join("\r\n",errorList);
			MessageDialog.openError(shell,"上传失败","以下日志上传失败\n" +errorStr);
		} else {
			Display.getDefault().asyncExec(() -> {
				MessageDialog.openInformation(null, CommonMessages.Info, Messages.ReportDialog_93);
            });
		}
	}
	

}
