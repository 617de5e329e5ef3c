/*
 * Compares two device log files captured at different times by running a plugin's contrast rules
 * against both. The outcome is recorded as XML files, two text logs and an event sent to
 * listeners. run() drives a fixed sequence. createTaskDir() comes first. collect() then turns each
 * raw log into an XML collect result and reads device details from the left one. runRule() reads
 * both XML files back as maps and scores each rule. Finally task-result.xml is saved and
 * createLog() writes the text logs and notifies listeners. The task directory, progress, state and
 * counters are instance fields shared by these steps, so collect() must finish before runRule()
 * and createLog().
 */
package com.prirarix.riip.main.app.statecontrast.domain.task;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.misc.ErrorRule;
import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.core.service.OfflineDeviceInfoService;
import com.prirarix.riip.main.app.statecontrast.domain.event.FileCollectFinishedEvent;
import com.prirarix.riip.main.app.statecontrast.domain.event.FileCollectFinishedEventListener;
import com.prirarix.riip.main.app.statecontrast.service.ContrastRuleService;
import com.prirarix.riip.plugin.domain.Rule;
import com.prirarix.riip.plugin.domain.RuleTemplate;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskFileContrast implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(TaskFileContrast.class);

	protected String taskId;
	protected File taskDir;

	private RiipDebugOutputStream debugOutput = null;

	protected String pluginId;

	/**
	 * Accumulates device, user and rule summary data from the constructor, collect() and
	 * runRule(), and is serialized once at the end of run().
	 */
	protected TaskResult taskResult = new TaskResult();
	/**
	 * Stays empty unless a step fails; it is copied into the result and into the event.
	 */
	protected String abortReason = "";

	private Date beginTime;
	private Date endTime;
	private String deviceName;

	/**
	 * Reaches 80 when collect() returns and climbs to 100 across the rules; no value between 0 and
	 * 80 is ever set.
	 */
	protected int progress = 0;

	/**
	 * Sum of RISK and PROBLEM results from runRule(); stays 0 if the rules never ran.
	 */
	private int ruleResultRiskCount = 0;

	protected TaskState state = TaskState.STANDBY;

	/**
	 * Set only after collect() returns normally, and it gates runRule(), so rules never run on
	 * partial collect output.
	 */
	private boolean collectFinished = false;

	/**
	 * Set by cancel() and polled only at the start of collect() and before each rule.
	 */
	protected boolean canceled = false;

	protected com.prirarix.riip.taskdispatcher.domain.TaskOptions options = new com.prirarix.riip.taskdispatcher.domain.TaskOptions();

	/**
	 * The left file is the baseline: device info comes only from it, and its text log is labelled
	 * as the first collection.
	 */
	private File logFileLeft;
	private File logFileRight;

	public TaskFileContrast(String pluginId, com.prirarix.riip.taskdispatcher.domain.TaskOptions options,
			File logFileLeft, File logFileRight) {
		this.pluginId = pluginId;
		this.options = options;

		// Fails with a RuntimeException when the plugin id is unknown, before any result field is
		// filled.
		if (PluginLoader.getInstance().getPlugin(pluginId) == null) {
			throw new RuntimeException("找不到插件：" + pluginId);
		}

		// Device name, model and type are copied from options here; collect() later updates
		// options, not these fields, so taskResult keeps the caller's values for them.
		taskResult.setDeviceId(options.getDeviceId());
		taskResult.setDeviceIp(options.getDeviceIp());
		taskResult.setDeviceName(options.getDeviceName());
		taskResult.setDeviceType(options.getDeviceType());
		taskResult.setDeviceModel(options.getDeviceModel());
		taskResult.setUserId(options.getUserId());
		taskResult.setUserName(options.getUserName());
		taskResult.setAppVersion(options.getAppVersion());
		taskResult.setAppPluginId(pluginId);
		taskResult.setAppPluginVersion(PluginLoader.getInstance().getPlugin(pluginId).getVersion());

		this.logFileLeft = logFileLeft;
		this.logFileRight = logFileRight;
	}

	/**
	 * The two phases sit in separate try blocks, so a failed or cancelled collect skips the rules
	 * but still reaches result writing; each catch sets the end state, endTime and, for errors, a
	 * phase-specific abortReason.
	 */
	@Override
	public void run() {
		state = TaskState.ACTIVE;
		beginTime = new Date();
		// Must precede collect(), which writes its XML files into taskDir.
		this.createTaskDir();

		try {
			this.collect();
			collectFinished = true;
		} catch (CancellationException e) {
			state = TaskState.CANCELED;
			endTime = new Date();
		} catch (Exception exp) {
			LOGGER.error("执行任务异常", exp);
			abortReason = "命令执行错误，异常中止。";
			state = TaskState.ABORTED;
			endTime = new Date();
		}

		try {
			if (collectFinished) {
				this.runRule();
				state = TaskState.COMPLETED;
				endTime = new Date();
			}
		} catch (CancellationException e) {
			state = TaskState.CANCELED;
			endTime = new Date();
		} catch (Exception exp) {
			LOGGER.error("执行任务异常", exp);
			abortReason = "规则执行错误，异常中止。";
			state = TaskState.ABORTED;
			endTime = new Date();
		}

		// These are the end states the two try blocks can set; only then is the result saved and
		// the event fired.
		if (state == TaskState.COMPLETED || state == TaskState.ABORTED || state == TaskState.CANCELED) {
			taskResult.setTaskId(taskId);
			taskResult.setTaskCreatedDate(beginTime);
			taskResult.setTaskEndState(state.getText());
			taskResult.setTaskAbortReason(abortReason);
			taskResult.setTaskElapsedSeconds(this.getElapsedSeconds());

			try {
				File outputFile = new File(taskDir + "/task-result.xml");
				TaskResult.toXmlFile(taskResult, outputFile);
			} catch (Exception exp) {
				LOGGER.error("保存任务结果失败" + exp);
				abortReason = "保存任务结果失败";
			}

			// Taken after endTime is set, so the value is fixed; it must be set before
			// createLog(), whose event carries it.
			elapsedTimeSecond = (int) this.getElapsedSeconds();

			this.createLog(taskDir.getPath());
		}
	}

	/**
	 * Builds workspace/state-contrast-tasks/<IdGenerator.getId1()>/fileCollect; every later file
	 * of the task is written under this directory.
	 */
	private void createTaskDir() {
		taskDir = new File(PathUtil.getWorkspaceDir() + "/state-contrast-tasks/"
				+ IdGenerator.getId1() + "/fileCollect");
		taskDir.mkdirs();
	}

	/**
	 * 读取左右两份日志文件，转换为XML采集结果，并从左侧结果中解析设备信息
	 * 
	 * @throws Exception
	 */
	public void collect() throws Exception {
		// Checked once before reading; a cancel during conversion is not noticed until runRule().
		if (canceled) {
			throw new CancellationException("取消");
		}

		// Both logs are read whole into memory as UTF-8 before either is converted.
		String rawLogLeftText = Files.toString(logFileLeft, Charsets.UTF_8);
		String rawLogRightText = Files.toString(logFileRight, Charsets.UTF_8);

		File xmlFileLeft = new File(taskDir.getPath() + "/collect-result-left.xml");
		CRTLogUtil.convert2XmlFile(rawLogLeftText, xmlFileLeft);

		File xmlFileRight = new File(taskDir.getPath() + "/collect-result-right.xml");
		CRTLogUtil.convert2XmlFile(rawLogRightText, xmlFileRight);

		// Device info is parsed only from the left result; the right one is used only by the rules
		// and the logs.
		DeviceInfo deviceInfo = this.getDeviceInfo(xmlFileLeft);

		deviceName = deviceInfo.getName();
		options.setDeviceName(deviceInfo.getName());
		options.setDeviceModel(deviceInfo.getModel());

		// The device type is the one the plugin declares as supported, not a value read from the
		// log.
		DeviceType deviceType = PluginLoader.getInstance().getPlugin(pluginId).getSupportedDeviceType();
		options.setDeviceType(deviceType.getText());

		taskResult.setHardwareVersion(deviceInfo.getHardwareVersion());
		taskResult.setSoftwareVersion(deviceInfo.getSoftwareVersion());
		taskResult.setSerialNumber(deviceInfo.getSerialNumber());

		// Collection counts as 80% of the task; runRule() fills the remaining 20.
		progress = 80;
	}

	/**
	 * 对两份采集结果执行对比规则，生成规则运行结果（正常、风险、问题、待确认），并记录规则执行出错的信息。
	 * 
	 * @throws Exception
	 */
	public void runRule() throws Exception {
		RuleTemplate ruleTemplate = new RuleTemplate();

		// The plugin's header script is loaded into the rule service once, before any rule script
		// runs.
		String ruleHeaderScript = PluginLoader.getInstance().getRuleHeaderScript(pluginId);

		ruleTemplate = PluginLoader.getInstance().getRuleContrastTemplate(pluginId);

		File collectResultFirstFile = new File(taskDir.getPath() + "/collect-result-left.xml");
		File collectResultSecondFile = new File(taskDir.getPath() + "/collect-result-right.xml");

		// Rules see the two collect results only as these maps, with the left map passed first.
		Map<String, String> mapFirst = CRTLogUtil.readAsMap(collectResultFirstFile);
		Map<String, String> mapSecond = CRTLogUtil.readAsMap(collectResultSecondFile);

		ContrastRuleService ruleService = new ContrastRuleService(mapFirst, mapSecond);
		ruleService.loadHeaderScript(ruleHeaderScript);

		// Each result's deduction is subtracted from 100. The running score can go below 0 and is
		// clamped when stored: deductions of 30, 30 and 50 give -10, stored as 0.
		int score = 100;
		int okItemsCount = 0;
		int problemItemsCount = 0;
		int riskItemsCount = 0;
		int toBeComfiredItemsCount = 0;

		// 创建规则运行结果集
		RuleResultSummary ruleResultSummary = new RuleResultSummary();
		for (int i = 0; i < ruleTemplate.getRules().size(); i++) {
			// Cancelling mid-loop discards the results so far: no rule-result.xml is written and
			// taskResult gets no rule counts.
			if (canceled) {
				throw new CancellationException("取消");
			}

			Rule rule = ruleTemplate.getRules().get(i);
			// 执行规则
			RuleResultType resultValue = null;

			try {
				resultValue = ruleService.run(rule.getScript());
			} catch (Exception exp) {
				ErrorRule errorRule = new ErrorRule(rule.getId(), rule.getScript(), exp.getMessage(),
						String.valueOf(exp.getCause()));
				LOGGER.error(errorRule.toString());
				taskResult.getTaskErrorList().add(errorRule);
				resultValue = RuleResultType.OK;
			}

			RuleResult result = new RuleResult(resultValue);
			result.setRuleId(rule.getId());
			result.setRuleName(rule.getName());
			result.setRuleType(rule.getRuleType());

			// Only RISK and PROBLEM take text and a deduction from the rule's treatment; OK and
			// TO_BE_CONFIRMED get empty text and zero.
			if (result.getRuleResultType() == RuleResultType.OK) {
				result.setDescription("");
				result.setSuggestion("");
				result.setScoreDeduction(0);
				okItemsCount++;
			} else if (result.getRuleResultType() == RuleResultType.RISK) {
				result.setDescription(rule.getRiskResultTreatment().getDescription());
				result.setSuggestion(rule.getRiskResultTreatment().getSuggestion());
				result.setScoreDeduction(rule.getRiskResultTreatment().getScoreDeduction());
				riskItemsCount++;
			} else if (result.getRuleResultType() == RuleResultType.PROBLEM) {
				result.setDescription(rule.getProblemResultTreatment().getDescription());
				result.setSuggestion(rule.getProblemResultTreatment().getSuggestion());
				result.setScoreDeduction(rule.getProblemResultTreatment().getScoreDeduction());
				problemItemsCount++;
			} else if (result.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
				result.setDescription("");
				result.setSuggestion("");
				result.setScoreDeduction(0);
				toBeComfiredItemsCount++;
			}

			score = score - result.getScoreDeduction();

			// 保存规则结果到结果集
			ruleResultSummary.getResultItems().add(result);

			// Integer division happens before the 0.2 scaling. With 3 rules, the first gives 100/3
			// = 33, then 6.6, rounded to 7, so 87. The last gives 300/3 = 100, so 100. This local
			// shadows the field, hence the explicit this.progress.
			int progress = (int) Math.round((i + 1) * 100 / ruleTemplate.getRules().size() * 0.2) + 80;
			this.progress = progress;
		}

		ruleResultSummary.setAllItemsCount(ruleResultSummary.getResultItems().size());
		ruleResultSummary.setScore(score < 0 ? 0 : score);
		ruleResultSummary.setOkItemsCount(okItemsCount);
		ruleResultSummary.setRiskItemsCount(riskItemsCount);
		ruleResultSummary.setProblemItemsCount(problemItemsCount);
		ruleResultSummary.setToBeComfiredItemsCount(toBeComfiredItemsCount);

		File outputFile = new File(taskDir + "/rule-result.xml");
		RuleResultSummary.toXmlFile(ruleResultSummary, outputFile);

		taskResult.setRuleResultAllItemsCount(ruleResultSummary.getAllItemsCount());
		taskResult.setRuleResultScore(ruleResultSummary.getScore());
		taskResult.setRuleResultOkItemsCount(ruleResultSummary.getOkItemsCount());
		taskResult.setRuleResultRiskItemsCount(ruleResultSummary.getRiskItemsCount());
		taskResult.setRuleResultProblemItemsCount(ruleResultSummary.getProblemItemsCount());
		taskResult.setRuleResultToBeComfiredItemsCount(ruleResultSummary.getToBeComfiredItemsCount());

		// Results needing attention, risks plus problems, are reported in the event.
		ruleResultRiskCount = riskItemsCount + problemItemsCount;
	}

	/**
	 * Only requests cancellation; state reads CANCELLING until the worker next checks the flag and
	 * sets CANCELED. A cancel after the last rule check lets the task complete.
	 */
	public void cancel() {
		canceled = true;
		state = TaskState.CANCELLING;
	}

	public String getTaskId() {
		return taskId;
	}

	public File getTaskDir() {
		return taskDir;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public TaskState getState() {
		return state;
	}

	public void setState(TaskState state) {
		this.state = state;
	}

	public int getRuleResultRiskCount() {
		return ruleResultRiskCount;
	}

	public void setRuleResultRiskCount(int ruleResultRiskCount) {
		this.ruleResultRiskCount = ruleResultRiskCount;
	}

	public com.prirarix.riip.taskdispatcher.domain.TaskOptions getOptions() {
		return options;
	}

	public void setOptions(com.prirarix.riip.taskdispatcher.domain.TaskOptions options) {
		this.options = options;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Uses the current time while endTime is unset and endTime once it is set, or 0 before run().
	 * The long millisecond division truncates before rounding, so 2999 ms gives 2.
	 */
	public long getElapsedSeconds() {
		if (beginTime == null) {
			return 0;
		}

		if (endTime == null) {
			Date now = new Date();
			return Math.round((now.getTime() - beginTime.getTime()) / 1000);
		} else {
			return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
		}
	}

	/**
	 * Never returns null.
	 */
	public String getAbortReason() {
		return (abortReason == null ? "" : abortReason);
	}

	public void setDebugOutput(RiipDebugOutputStream debugOutput) {
		this.debugOutput = debugOutput;
	}

	public RiipDebugOutputStream getDebugOutput() {
		return debugOutput;
	}

	private static final String CR_LF = "\r\n";

	/**
	 * Reads the two collect XML files back and writes each as a text log under dir/logs, appending
	 * map values in the map's iteration order with LF turned into CRLF. It then fires the event
	 * with both log names. Bytes are encoded with the platform default charset.
	 */
	public void createLog(String dir) {
		String taskFilePath = dir;
		String logsFilePath = dir + "/logs";
		try {
			File logsfile = new File(logsFilePath);
			logsfile.mkdirs();

			StringBuilder sb = new StringBuilder();
			Map<String, String> map = CRTLogUtil.readAsMap(new File(taskFilePath + "/collect-result-left.xml"));
			for (Map.Entry<String, String> entry : map.entrySet()) {
				sb.append(entry.getValue().replaceAll("\n", CR_LF));
			}

			// Only the first log gets this trailing marker line.
			sb.append(CR_LF).append("riip append patrol result").append(CR_LF);

			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
			// Both names share this beginTime stamp, so they differ only in their suffix.
			String dateDetailString = formatter.format(beginTime);
			// Uses the device name taskResult got from options in the constructor, not the one
			// collect() parsed.
			String logName = "设备名(" + taskResult.getDeviceName() + ")_时间(" + dateDetailString + ")_首次采集";

			File logfile = new File(logsFilePath + "/" + logName + ".txt");
			FileOutputStream output = new FileOutputStream(logfile);
			output.write((sb.toString()).getBytes());
			output.close();

			StringBuilder sb2 = new StringBuilder();
			Map<String, String> map2 = CRTLogUtil.readAsMap(new File(taskFilePath + "/collect-result-right.xml"));
			for (Map.Entry<String, String> entry : map2.entrySet()) {
				sb2.append(entry.getValue().replaceAll("\n", CR_LF));
			}

			String logName2 = "设备名(" + taskResult.getDeviceName() + ")_时间(" + dateDetailString + ")_二次采集";

			File logfile2 = new File(logsFilePath + "/" + logName2 + ".txt");
			FileOutputStream output2 = new FileOutputStream(logfile2);
			output2.write((sb2.toString()).getBytes());
			output2.close();

			fireFileCollectFinishedEvent(logName, logName2);
		} catch (Exception exp) {
			LOGGER.error("生成日志异常", exp);

			fireFileCollectFinishedEvent("", "");
		}
	}

	/**
	 * Frozen elapsed time taken in run() just before createLog(), carried by the event.
	 */
	private int elapsedTimeSecond;

	/**
	 * Snapshots the task's current fields into one event and calls each listener in turn on the
	 * calling thread.
	 */
	protected void fireFileCollectFinishedEvent(String logNameFirst, String logNameSecond) {
		FileCollectFinishedEvent event = new FileCollectFinishedEvent(this, progress, beginTime, state,
				logNameFirst, logNameSecond, elapsedTimeSecond, ruleResultRiskCount, abortReason, deviceName,
				taskDir.getPath());
		for (FileCollectFinishedEventListener listener : fileCollectFinishedEventListeners) {
			listener.handle(event);
		}
	}

	/**
	 * A HashSet: adding the same listener twice registers it once, and the call order is
	 * unspecified.
	 */
	private Set<FileCollectFinishedEventListener> fileCollectFinishedEventListeners = new HashSet<FileCollectFinishedEventListener>();

	public void addFileCollectFinishedEventListener(FileCollectFinishedEventListener listener) {
		fileCollectFinishedEventListeners.add(listener);
	}

	/**
	 * Loads the plugin's header script, then runs its driver script over the collect map to
	 * extract name, model, versions and serial number.
	 */
	private DeviceInfo getDeviceInfo(File xmlFile) throws Exception {
		Map<String, String> map = CRTLogUtil.readAsMap(xmlFile);
		OfflineDeviceInfoService offlineDeviceInfoService = new OfflineDeviceInfoService(map);

		String ruleHeaderScript = PluginLoader.getInstance().getRuleHeaderScript(pluginId);
		String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();

		offlineDeviceInfoService.loadHeaderScript(ruleHeaderScript);
		DeviceInfo deviceInfo = offlineDeviceInfoService.getDeviceInfo(driverScript);

		return deviceInfo;
	}
}
