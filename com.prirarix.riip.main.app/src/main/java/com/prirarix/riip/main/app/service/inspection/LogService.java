/*
 * Turns each inspection task folder of a package into a text log and a log-result.xml, checks
 * whether any completed task still lacks its log, and uploads results to two remote endpoints.
 * createLogs runs createLog once per folder under tasks behind a progress dialog; createLog reads
 * task-result.xml, an optional rule-result.xml and collect-result.xml, writes the text file into
 * the package's logs folder (name from createLogName, header from createLogInfo, findings from
 * createInspectionResult), then writes log-result.xml. uploadLog needs createLog to have run
 * first, because getUploadData reads log-result.xml and the log path stored in it. uploadCSOSLog
 * gathers task and rule results, turns them into one JSON document with createCSOSData and posts
 * it form-encoded through sendCSOS.
 */
package com.prirarix.riip.main.app.service.inspection;

import com.google.gson.Gson;
import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.Activator;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.SystemInfo;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.dto.LogResult;
import com.prirarix.riip.main.app.dto.LogUploadData;
import com.prirarix.riip.main.app.dto.RpcResult;
import com.prirarix.riip.main.app.dto.csos.CSOSData;
import com.prirarix.riip.main.app.dto.csos.CSOSDevice;
import com.prirarix.riip.main.app.dto.csos.CSOSRectiItem;
import com.prirarix.riip.main.app.dto.csos.CSOSRiskItem;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.ui.windows.inspection.Messages;
import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.utils.CompressUtil;
import com.prirarix.riip.plugin.tool.utils.MultipartRequest;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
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
public class LogService
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LogService.class);
	/**
	 * Every line of the generated text log ends with this, and line breaks inside command output
	 * are converted to it.
	 */
	protected static final String CR_LF = "\r\n";


	@Inject
	private UserService userService;

	@Inject
	private CustomerService customerService;

	@Inject
	private DeviceService deviceService;

	@Inject
	private LogResultService logResultService;

	@Inject
	private Shell shell;

	/**
	* @describe 本地生成日志
	* @param packageDir
	*/
	public void createLogs(String packageDir)
	{
		// Filled by the runnable off the UI thread and read only after dialog.run has returned, so
		// it holds every error from the pass when checked.
		List<String> errorList = new ArrayList<String>();
		IRunnableWithProgress runnable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException
			{
				try
				{
					// Both paths hang off packageDir; createLogName later finds the same logs
					// folder as the grandparent of <packageDir>/tasks/<task> plus /logs, so the
					// folder made here is where the text files land.
					File tasksDir = new File(packageDir + "/tasks");
					File logsFile = new File(packageDir + "/logs");
					logsFile.mkdirs();
					// The total counts every entry under tasks, plain files included, and sets the
					// monitor's work size; a missing tasks folder makes list() return null and
					// ends up in the outer catch.
					int total = tasksDir.list().length;
					monitor.beginTask("日志生成中...", total);
					int currentCount = 0;
					for (File taskDir : tasksDir.listFiles())
					{
						// Cancelling stops before the next task; logs already written stay on
						// disk.
						if (monitor.isCanceled())
						{
							break;
						}
						// A failure in one task is recorded with the folder name and the loop goes
						// on to the next task.
						try
						{
							createLog(taskDir.getAbsolutePath());
						} catch (Exception exp)
						{
							LOGGER.error("生成日志失败！", exp);
							errorList.add("生成日志失败！" + taskDir.getName());
						}
						monitor.setTaskName("已生成日志数        " + currentCount + "/" + total);
						currentCount++;
						monitor.worked(1);
					}

				} catch (Exception exp)
				{
					LOGGER.error("生成日志失败！", exp);
					errorList.add("生成日志失败！");
				}
				monitor.done();
			}

		};
		try
		{
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// fork=true runs the work off the UI thread and cancelable=true enables the cancel
			// button; run returns once the runnable ends.
			dialog.run(true, true, runnable);
		} catch (Exception e1)
		{
			LOGGER.error("生成日志失败！", e1);
		}
		if (errorList.size() > 0)
		{
			// All collected errors are shown together in one dialog, one per line.
			MessageDialog.openError(shell, CommonMessages.Error, String.join("\r\n", errorList));
		}
	}

	/**
	 * 根据传入的taskDirPath的文件夹结构生成命令输出日志文本文件和日志结果xml
	 * @param taskDirPath 
	 * @throws Exception 
	 */
	public boolean createLog(String taskDirPath) throws Exception
	{

		//1.读取任务结果对象
		File taskResultFile = new File(taskDirPath + "/task-result.xml");
		// task-result.xml is required; a failure reading it propagates to the caller, which in
		// createLogs is recorded per task.
		TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);

		// Only tasks whose end state equals the COMPLETED text get a log; any other state returns
		// false before anything is written.
		if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText()))
		{
			return false;
		}

		//2.读取规则结果对象
		File ruleResultFile = new File(taskDirPath + "/rule-result.xml");
		RuleResultSummary ruleResultSummary = new RuleResultSummary();
		// rule-result.xml is optional; without it the empty summary makes the findings section
		// list no rules.
		if (ruleResultFile.exists())
		{
			ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultFile);
		}

		//3.读取命令结果集合
		File collectResultFile = new File(taskDirPath + "/collect-result.xml");
		// Holds the command outputs keyed by command, plus an optional "splitter" entry handled
		// below.
		Map<String, String> collectResultMap = CRTLogUtil.readAsMap(collectResultFile);

		//3.5获取客户 和 用户信息
		Customer customer = customerService.selectByPrimaryKey(taskResult.getCustomerId());
		// An empty Customer stands in for a missing record so the name and header builders can
		// still call its getters.
		if (customer == null)
		{
			customer = new Customer();
		}

		User user = userService.getDefaultUser();

		//3.拼接路径
		String logName = createLogName(customer, taskResult, user, taskDirPath);

		//5.根据命令结果对象拼接文件内容
		StringBuilder sb = new StringBuilder();

		//获取splitter 用于分割命令，结果形如：splitter:!--cmd
		String splitter = collectResultMap.getOrDefault("splitter", "!--cmd").trim();
		// The first log line declares the separator, e.g. "splitter:!--cmd" when the map has none,
		// so a reader can split the text back into commands.
		sb.append("splitter:" + splitter + CR_LF);

		//去掉结果集中的splitter键值对，剩余的就是命令键值对
		collectResultMap.remove("splitter");

		// Each command is written as "<splitter> <command>" followed directly by its output; no
		// line break is added between them here, so any break must come from the output itself.
		for (Map.Entry<String, String> entry : collectResultMap.entrySet())
		{
			sb.append(splitter + " " + entry.getKey());
			sb.append(entry.getValue().replaceAll("\n", CR_LF));
		}

		//拼接巡检结果
		String inspectionResult = createInspectionResult(customer, taskResult, user, ruleResultSummary);
		sb.append(inspectionResult);

		//6.根据拼接好的字符串写入文件
		createLogFile(sb.toString(), logName);

		//7.根据对应数据构建日志结果对象
		SystemInfo systemInfo = logResultService.getEnviromentInfo();
		// Receives the map after the splitter entry was removed, so it only sees command entries.
		LogResult logResult = logResultService.collectLogResult(taskResult, collectResultMap, ruleResultSummary, customer);
		// The stored path is what checkHasLog and uploadLog later use to find the text file.
		logResult.setClientLogPath(logName);
		logResult.setSystemInfo(systemInfo);
		// The application version is the OSGi bundle version of Activator's bundle.
		String appVersion = Activator.getContext().getBundle().getVersion().toString();
		logResult.setAppVersion(appVersion);

		//8.写入xml
		File logResultFile = new File(taskDirPath + "/log-result.xml");
		// Written last, so log-result.xml only appears once the text log step has succeeded.
		LogResult.toXmlFile(logResult, logResultFile);

		return true;
	}

	/**
	* @describe 判断是否有未生成的日志（巡检完成而没有日志）
	* @param packageDir
	* @return
	*/
	public boolean checkHasLog(String packageDir)
	{

		File tasksDir = new File(packageDir + "/tasks");
		// Returns false at the first completed task that lacks log-result.xml or whose recorded
		// text log is blank or gone; tasks in other states are skipped.
		for (File taskDirPath : tasksDir.listFiles())
		{
			try
			{
				// taskDirPath is a File here; concatenation uses its path string.
				File taskResultFile = new File(taskDirPath + "/task-result.xml");
				TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);

				if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText()))
				{
					continue;
				}
				File logResultFile = new File(taskDirPath + "/log-result.xml");
				if (!logResultFile.exists())
				{
					return false;
				}
				LogResult logResult = LogResult.fromXmlFile(logResultFile);

				if (StringUtils.isBlank(logResult.getClientLogPath()) || !new File(logResult.getClientLogPath()).exists())
				{
					return false;
				}
			} catch (JAXBException e)
			{
				// A task whose XML can't be read is logged and treated as having its log, so it
				// doesn't make the method return false.
				LOGGER.error("读取xml错误！", e);
			}

		}
		return true;

	}

	/**
	 * Returns null for tasks that aren't COMPLETED so uploadLog skips them; unlike createLog,
	 * rule-result.xml and log-result.xml are both read here and a failure propagates to
	 * uploadLog's per-task catch.
	 */
	private LogUploadData getUploadData(String taskDirPath) throws JAXBException
	{
		File taskResultFile = new File(taskDirPath + "/task-result.xml");
		TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);

		if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText()))
		{
			return null;
		}

		LogUploadData logUploadData = new LogUploadData();
		File ruleResultFile = new File(taskDirPath + "/rule-result.xml");
		RuleResultSummary ruleResultSummary = new RuleResultSummary();
		ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultFile);

		File logResultFile = new File(taskDirPath + "/log-result.xml");
		LogResult logResult = new LogResult();
		logResult = LogResult.fromXmlFile(logResultFile);

		logUploadData.setLogResult(logResult);
		logUploadData.setRuleResultSummary(ruleResultSummary);
		logUploadData.setTaskResult(taskResult);
		return logUploadData;
	}

	/**
	 * 写入文件
	 * @param log
	 * @param logName
	 * @throws IOException
	 */
	public void createLogFile(String log, String logName) throws IOException
	{
		File logfile = new File(logName);
		// An existing file is left untouched; since the name comes from fixed task data, repeating
		// createLog for a task keeps the first text while log-result.xml is rewritten.
		if (!logfile.exists())
		{
			// This FileUtils.write overload without a charset uses the platform default encoding.
			FileUtils.write(logfile, log);
		}
	}

	/**
	 * 构建巡检结果
	 * @param customer
	 * @param taskResult
	 * @param user
	 * @param ruleResultSummary
	 * @return
	 */
	private String createInspectionResult(Customer customer, TaskResult taskResult, User user, RuleResultSummary ruleResultSummary)
	{
		StringBuilder sb = new StringBuilder();

		//拼接日志头
		String logInfo = createLogInfo(customer, taskResult, user);
		sb.append(logInfo);

		//拼接巡检结果标识头
		sb.append(Messages.ReportDialog_73 + CR_LF);

		//拼接每条规则的内容，只拼接有问题的规则
		for (RuleResult ruleResult : ruleResultSummary.getResultItems())
		{
			// OK results are skipped; every other result type produces one line.
			if (!ruleResult.getRuleResultType().equals(RuleResultType.OK))
			{
				// Fields are ruleId;resultType;ruleType;description;suggestion;;;score, so the
				// three semicolons in a row leave two empty fields and each line has eight fields.
				sb.append(
						ruleResult.getRuleId() 
						+ ";"
						+ ruleResult.getRuleResultType().getText()
						+ ";"
						+ ruleResult.getRuleType().getText() 
						+ ";"
						+ ruleResult.getDescription() 
						+ ";"
						+ ruleResult.getSuggestion() 
						+ ";"
						+ ";"
						+ ";"
						+ ruleResult.getScoreDeduction() 
						+ CR_LF);
			}
		}

		// A dashed line closes the findings block after the last rule line.
		sb.append("---------------------------------------------------------------------------------------------------" + CR_LF);

		return sb.toString();
	}

	/**
	 * 创建日志头
	 * @param customer
	 * @param taskResult
	 * @param user
	 * @return
	 */
	public String createLogInfo(Customer customer, TaskResult taskResult, User user)
	{
		StringBuilder sb = new StringBuilder();

		//拼接riip的版本号
		String riipVersion = Activator.getContext().getBundle().getVersion().toString();

		//拼接日志头
		sb.append(CR_LF);//开头加入一个换行
		sb.append("riip append patrol result" + CR_LF);
		sb.append("---------------------------------------------------------------------------------------------------" + CR_LF);
		sb.append(Messages.ReportDialog_44 + customer.getName() + CR_LF);
		sb.append(Messages.ReportDialog_45 + customer.getArchiveId() + CR_LF);
		sb.append(Messages.ReportDialog_46 + customer.getType() + CR_LF);
		sb.append(Messages.ReportDialog_47 + customer.getContactPerson() + CR_LF);
		sb.append(Messages.ReportDialog_48 + customer.getContactPersonPhone() + CR_LF);
		sb.append(Messages.ReportDialog_49 + customer.getContactPersonRole() + CR_LF);
		sb.append(Messages.ReportDialog_50 + customer.getProvince() + CR_LF);
		sb.append(Messages.ReportDialog_51 + user.getName() + CR_LF);
		sb.append(Messages.ReportDialog_52 + user.getAccount() + CR_LF);
		sb.append(Messages.ReportDialog_53 + user.getMobilephone() + CR_LF);
		sb.append(Messages.ReportDialog_54 + user.getEmail() + CR_LF);

		sb.append(Messages.ReportDialog_55 + taskResult.getDeviceName() + CR_LF);
		sb.append(Messages.ReportDialog_56 + taskResult.getDeviceIp() + CR_LF);
		sb.append(Messages.ReportDialog_57 + taskResult.getDeviceType() + CR_LF);
		sb.append(Messages.ReportDialog_58 + taskResult.getDeviceModel() + CR_LF);
		sb.append(Messages.ReportDialog_59 + taskResult.getSerialNumber() + CR_LF);
		sb.append(Messages.ReportDialog_60 + taskResult.getHardwareVersion() + CR_LF);
		sb.append(Messages.ReportDialog_61 + taskResult.getSoftwareVersion() + CR_LF);
		sb.append(Messages.ReportDialog_62 + taskResult.getAppPluginId() + CR_LF);
		sb.append(Messages.ReportDialog_63 + taskResult.getDeviceRegion() + CR_LF);
		sb.append(Messages.ReportDialog_64 + riipVersion + CR_LF);
		sb.append(Messages.ReportDialog_65 + CR_LF);
		sb.append(Messages.ReportDialog_66 + "设备" + CR_LF);
		// The counts and score come from the task result as stored, not recomputed from the rule
		// summary.
		sb.append(Messages.ReportDialog_67 + taskResult.getRuleResultProblemItemsCount() + CR_LF);
		sb.append(Messages.ReportDialog_68 + taskResult.getRuleResultRiskItemsCount() + CR_LF);
		sb.append(Messages.ReportDialog_69 + taskResult.getRuleResultToBeComfiredItemsCount() + CR_LF);
		sb.append(Messages.ReportDialog_70 + taskResult.getRuleResultOkItemsCount() + CR_LF);
		sb.append(Messages.ReportDialog_71 + taskResult.getRuleResultScore() + CR_LF);
		// The creation time is printed with Chinese year, month and day markers, down to seconds.
		SimpleDateFormat DF = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
		String DFString = DF.format(taskResult.getTaskCreatedDate());
		sb.append(Messages.ReportDialog_72 + DFString + CR_LF);
		sb.append("---------------------------------------------------------------------------------------------------" + CR_LF);

		return sb.toString();
	}

	/**
	 * 创建路径
	 * @param customer
	 * @param taskResult
	 * @param user
	 * @param taskDirPath
	 * @return
	 */
	public String createLogName(Customer customer, TaskResult taskResult, User user, String taskDirPath)
	{
		// A task folder <pkg>/tasks/<id> gives <pkg>/logs, the folder createLogs creates.
		String logsPath = new File(taskDirPath).getParentFile().getParentFile() + "/logs";

		// Uses the task creation time to the millisecond rather than the current time, so the same
		// task always maps to the same file name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
		String dateDetailString = formatter.format(taskResult.getTaskCreatedDate());
		String logName = "R_"
				+ "终端(" + customer.getName() 
				+ ")_IP(" 
				+ taskResult.getDeviceIp() 
				+ ")_设备名(" 
				+ taskResult.getDeviceName() 
				+ ")_时间(" 
				+ dateDetailString 
				+ ")_分数(" 
				+ taskResult.getRuleResultScore() 
				+ ")_省区(" 
				+ customer.getProvince() 
				+ ")_姓名(" + user.getName()
				+ ")_电话(" + user.getMobilephone() + ")";

		//去除文件名称中非法字符
		logName = logName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");

		logName = logsPath + "/" + logName + ".txt";
		return logName;
	}

	public void uploadLog(File packageDir) throws Exception
	{
		File tasksDir = new File(packageDir + "/tasks");
		List<String> errorList = new ArrayList<String>();
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException
			{
				// Same counting as createLogs: every entry under tasks, and a missing folder makes
				// list() return null.
				int total = tasksDir.list().length;
				monitor.beginTask("日志上传中...", total);
				int currentCount = 0;
				for (File taskDir : tasksDir.listFiles())
				{
					if (monitor.isCanceled())
					{
						break;
					}
					try
					{
						// A fresh multipart request to PropertiesUtil.LOCAL_CLOUD_UPLOAD_URL is
						// built for each task.
						MultipartRequest multipart = new MultipartRequest(PropertiesUtil.LOCAL_CLOUD_UPLOAD_URL, "utf-8");

						LogUploadData logUploadData = getUploadData(taskDir.getAbsolutePath());
						if (logUploadData != null)
						{

							String logPath = logUploadData.getLogResult().getClientLogPath();

							// The zip sits next to the text log with .zip appended and is deleted
							// once the server has answered.
							File zipFile = new File(logPath + ".zip");
							CompressUtil.compressFile(new File(logPath), zipFile);
							multipart.addFilePart("logFile", zipFile);
							//logUploadData转为json
							Gson gson = new Gson();
							// The task, rule and log results go along as one JSON form field
							// beside the zipped file.
							multipart.addFormField("logUploadData", gson.toJson(logUploadData));

							// A missing serial number is recorded as an error, yet the request is
							// still sent.
							if (StringUtils.isBlank(logUploadData.getLogResult().getDeviceSerialNumber()))
							{
								errorList.add("设备IP【" + logUploadData.getLogResult().getDeviceIp() + "】"
										+ "设备名为：【" + logUploadData.getLogResult().getDeviceName() + "】" + "  日志没有序列号，无法上传！");
							}

							//等待服务器响应
							String response = multipart.finish();

							//上传后删除压缩文件
							FileUtils.deleteQuietly(zipFile);
							// The response body is parsed as an RpcResult; any code other than 200
							// is recorded with the result's text.
							RpcResult rpcResult = new Gson().fromJson(response, RpcResult.class);
							if (rpcResult.getCode() != 200)
							{
								errorList.add(rpcResult.toString());
								LOGGER.error(rpcResult.getMessage(), rpcResult.getData());
							}
						}
					} catch (IOException exp)
					{
						// A connection failure ends the whole upload: the error dialog is queued
						// on the UI thread and the RuntimeException leaves the loop, reaching
						// dialog.run's caller as an exception caught below.
						LOGGER.error("无法与服务器建立连接，请检查网络", exp);
						errorList.add("无法与服务器建立连接，请检查网络");
						//打开一个错误框，在ui线程里运行
						Display.getDefault().asyncExec(() -> MessageDialog.openError(shell, CommonMessages.Error, "无法与服务器建立连接，请检查网络"));
						throw new RuntimeException();
					} catch (Exception exp)
					{
						errorList.add("日志上传发生错误！" + exp.getMessage());
						LOGGER.error("日志上传发生错误！", exp);
					}
					// The counter goes up before it's shown, so after the first task the label
					// reads 1/total.
					currentCount++;
					monitor.setTaskName("已上传日志数        " + currentCount + "/" + total);

					monitor.worked(1);
				}
				monitor.done();
			}

		};
		try
		{
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			dialog.run(true, true, runnable);
		} catch (Exception e1)
		{
			LOGGER.error("日志上传发生错误！", e1);
			// After the run fails, e.g. on a connection failure, the method returns without the
			// summary dialog, leaving only the error dialog queued earlier.
			return;
		}
		if (errorList.size() > 0)
		{
			String errorStr = String.join("\r\n", errorList);
			// Every recorded failure is listed under one heading, one per line.
			MessageDialog.openError(shell, "上传失败", "以下日志上传失败\n" + errorStr);
		} else
		{
			//打开一个提示框，在ui线程里运行
			Display.getDefault().asyncExec(() -> MessageDialog.openInformation(null, CommonMessages.Info, Messages.ReportDialog_93));
		}

	}

	public void uploadCSOSLog(String tasksFilePath) throws Exception
	{

		// The two lists stay index-aligned: an entry goes into both at once, and only after both
		// files were read, so index i in each refers to the same folder.
		List<TaskResult> taskResultList = new ArrayList<>();
		List<RuleResultSummary> ruleResultList = new ArrayList<>();
		File dir = new File(tasksFilePath);
		for (File file : dir.listFiles())
		{
			try
			{
				File taskResultFile = new File(file + "/task-result.xml");
				File ruleResultFile = new File(file + "/rule-result.xml");

				// Folders missing either file are skipped; task state is not checked here.
				if (!taskResultFile.exists() || !ruleResultFile.exists())
					continue;

				//读取任务结果对象
				TaskResult taskResult = null;
				if (taskResultFile.exists())
				{
					taskResult = TaskResult.fromXmlFile(taskResultFile);
				}

				//读取规则结果对象
				if (ruleResultFile.exists())
				{
					RuleResultSummary ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultFile);
					taskResultList.add(taskResult);
					ruleResultList.add(ruleResultSummary);
				}

			} catch (JAXBException exp)
			{
				// A folder that fails to read is logged and left out of both lists.
				LOGGER.error(Messages.ReportDialog_99, exp);
			} catch (Exception ex)
			{
				LOGGER.error(Messages.ReportDialog_100, ex);
			}

		}

		// Runs even when both lists are empty, which sends a document with no devices.
		sendCSOSData(taskResultList, ruleResultList, customerService, deviceService);
	}

	/**
	 * 发送规则包巡检结果到CSOS云端接口
	 * @param taskResultList
	 * @param ruleResultList
	 * @param customerService
	 * @param deviceService
	 */
	private void sendCSOSData(List<TaskResult> taskResultList,
								List<RuleResultSummary> ruleResultList,
								CustomerService customerService,
								DeviceService deviceService) throws Exception
	{
		String json = createCSOSData(taskResultList, ruleResultList, customerService, deviceService);

		sendCSOS(json, PropertiesUtil.CSOS_UPLOAD_URL);

	}

	/**
	 * 网络请求 请求主要逻辑，可以直接对接口发送信息
	 * @param data
	 * @param urlString
	 */
	private void sendCSOS(String data, String urlString) throws Exception
	{
		HttpURLConnection urlConnection = null;
		URL url = null;
		OutputStream outputStream = null;

		try
		{

			// The JSON is carried as UTF-8 and URL-encoded below into a single form field.
			byte[] bs = data.getBytes("UTF-8");
			String UTF8String = new String(bs, "UTF-8");
			url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			// Only a 5000 ms connect timeout is set; no read timeout is set.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			urlConnection.setRequestProperty("User-Agent", "RIIP Agent");
			// 开启连接
			urlConnection.connect();
			// 得到输出流
			outputStream = urlConnection.getOutputStream();

			// The body is one form field, CSOSData=<URL-encoded JSON>, matching the form-encoded
			// content type set above.
			outputStream.write(("CSOSData=" + URLEncoder.encode(UTF8String, "UTF-8")).getBytes("UTF-8"));

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// HttpURLConnection throws IOException here for error status codes, which ends in the
			// outer catch.
			InputStream inputStream = urlConnection.getInputStream();
			byte[] respData = new byte[1024];
			int len = 0;
			String result = null;
			if (inputStream != null)
			{
				try
				{
					while ((len = inputStream.read(respData)) != -1)
					{
						byteArrayOutputStream.write(respData, 0, len);
					}
					respData = byteArrayOutputStream.toByteArray();
					result = new String(respData, "UTF-8");
				} catch (IOException exp)
				{
					LOGGER.error("", exp);
				}

			}

			outputStream.close();
			urlConnection.disconnect();

			// The server must reply with exactly "ok"; any other body is thrown as an exception
			// carrying that text.
			if (!result.equals("ok"))
			{
				throw new Exception(result);
			}
		} catch (Exception e)
		{
			// The failure is logged and rethrown so uploadCSOSLog's caller sees it.
			LOGGER.error("发送CSOS数据到云端失败", e);
			throw e;
		} finally
		{
			// Closes the stream when an exception skipped the close above.
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				} catch (IOException exp)
				{
					LOGGER.error("", exp);
				}
			}
		}

	}

	/**
	 * 根据传入的巡检结果信息，和设备信息已经最终的分数， 构建CSOSData类应该组成的JSON
	 * 
	 * @param taskResultList
	 * @param ruleResultList
	 * @param customerService
	 * @param deviceService
	 * @return
	 */
	private String createCSOSData(List<TaskResult> taskResultList,
									List<RuleResultSummary> ruleResultList,
									CustomerService customerService,
									DeviceService deviceService)
	{
		CSOSData csosData = new CSOSData();
		try
		{

			//构建csosData
			Date date = new Date();
			//以秒为单位的时间戳 md5加密版本为sysPws
			String dateString = String.valueOf(date.getTime() / 1000);
			csosData.setTimestamp(String.valueOf(date.getTime() / 1000));
			// sysPws is the MD5 hex of that timestamp string with a fixed suffix, tying it to the
			// timestamp sent beside it.
			csosData.setSysPws(DigestUtils.md5Hex(dateString + "CSOS_SALT_PLACEHOLDER"));

			List<CSOSDevice> deviceItem = new LinkedList<CSOSDevice>();
			String RIIPVersion = Activator.getContext().getBundle().getVersion().toString();

			// Index i takes the task and its rule summary from the two aligned lists that
			// uploadCSOSLog built.
			for (int i = 0; i < taskResultList.size(); i++)
			{
				CSOSDevice CSOSdevice = new CSOSDevice();

				CSOSdevice.setSoftwareVersion("V" + RIIPVersion); //riip的版本号
				CSOSdevice.setDeviceSerialNumber(taskResultList.get(i).getSerialNumber());

				CSOSdevice.setCustomerCompany(taskResultList.get(i).getCustomerName());
				Customer customer = customerService.selectByPrimaryKey(taskResultList.get(i).getCustomerId());
				// Contact fields are set only when the customer record exists; company name comes
				// from the task result either way.
				if (customer != null)
				{
					CSOSdevice.setContactInformation(customer.getContactPersonPhone());
					CSOSdevice.setContactName(customer.getContactPerson());
				}
				CSOSdevice.setProductModel(taskResultList.get(i).getDeviceModel());
				CSOSdevice.setPhysicalScores(String.valueOf(taskResultList.get(i).getRuleResultScore()));

				CSOSdevice.setIP(taskResultList.get(i).getDeviceIp());

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Only the date part of the task creation time is sent.
				CSOSdevice.setInspectionTime(sdf.format(taskResultList.get(i).getTaskCreatedDate()));

				List<CSOSRiskItem> riskItems = new LinkedList<CSOSRiskItem>();
				List<CSOSRectiItem> rectiItems = new LinkedList<CSOSRectiItem>();

				List<RuleResult> deviceRuleResult = ruleResultList.get(i).getResultItems(); //一个设备对应的巡检结果条目
				for (Iterator<RuleResult> it = deviceRuleResult.iterator(); it.hasNext();)
				{
					RuleResult ruleResult = it.next();

					CSOSRiskItem riskItem = new CSOSRiskItem();
					CSOSRectiItem rectiItem = new CSOSRectiItem();

					// RISK results become risk items and PROBLEM results become rectification
					// items; all other result types are left out.
					if (ruleResult.getRuleResultType() == RuleResultType.RISK)
					{
						//如果是风险项就放riskItems
						riskItem.setRiskItem(ruleResult.getRuleName());
						riskItem.setRiskItemDetail(ruleResult.getDescription());
						riskItem.setRiskItemPlan(ruleResult.getSuggestion());
						riskItem.setRiskDeductScore(String.valueOf(ruleResult.getScoreDeduction()));

						riskItems.add(riskItem);
					} else if (ruleResult.getRuleResultType() == RuleResultType.PROBLEM)
					{
						//如果是问题项就放rectiItems
						rectiItem.setRectificationItem(ruleResult.getRuleName());
						rectiItem.setRectificationItemDetails(ruleResult.getDescription());
						rectiItem.setRectificationItemPlan(ruleResult.getSuggestion());
						rectiItem.setRectiDeductScore(String.valueOf(ruleResult.getScoreDeduction()));
						rectiItems.add(rectiItem);
					}
				}
				//如果没有风险和问题则添加一个空值
				if (riskItems.size() == 0)
				{
					riskItems.add(new CSOSRiskItem("", "", "", ""));
				}
				if (rectiItems.size() == 0)
				{
					rectiItems.add(new CSOSRectiItem("", "", "", ""));
				}

				CSOSdevice.setRiskItems(riskItems);
				CSOSdevice.setRectiItems(rectiItems);

				deviceItem.add(CSOSdevice);

			}
			csosData.setDeviceItem(deviceItem);

		} catch (Exception ex)
		{
			// A failure is logged and the partly filled CSOSData is still turned into JSON and
			// returned.
			LOGGER.error("构建CSOS数据失败", ex);
		}
		Gson gson = new Gson();
		String jsonStr = gson.toJson(csosData);
		return jsonStr;

	}

}
