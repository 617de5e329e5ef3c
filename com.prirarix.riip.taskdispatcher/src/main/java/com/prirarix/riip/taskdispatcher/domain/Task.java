/*
 * Runs one device check in two passes of the same Runnable. The first run creates the task
 * directory, calls the subclass collect and, on success, posts CollectFinishedEvent. The next run
 * reads collect-result.xml from that directory, scores it with the plugin's rule template, writes
 * rule-result.xml and posts TaskEndEvent. A failure or cancellation in either pass posts
 * TaskEndEvent at once. When state ends COMPLETED, ABORTED or CANCELED, the accumulated TaskResult
 * is written as task-result.xml.
 */
package com.prirarix.riip.taskdispatcher.domain;

import com.prirarix.riip.core.misc.ErrorRule;
import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.core.service.RuleService;
import com.prirarix.riip.plugin.domain.Rule;
import com.prirarix.riip.plugin.domain.RuleTemplate;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.event.CollectFinishedEvent;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskEndEvent;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Task implements Runnable{
	private static final Logger LOGGER = LoggerFactory
			.getLogger(Task.class);
	/**
	 * Must be set before the first run; createTaskDir rejects null, and the value names the output
	 * folder.
	 */
	protected String taskPackageId;
	protected String taskId;
	/**
	 * Assigned by createTaskDir in the first pass and reused by runRule and the result writer.
	 */
	protected File taskDir;
	protected String pluginId;
	/**
	 * Seeded from the options in the constructor, then filled by collect, runRule and run before
	 * being written to disk.
	 */
	protected TaskResult taskResult = new TaskResult();
	protected String abortReason = "";
	/**
	 * Must be non-null before a pass ends in a final state, because its text is copied into the
	 * result.
	 */
	protected TaskPackageType taskPackageType;
	protected Date beginTime;
	protected Date endTime;
	/**
	 * Ranges from 0 to 100: collection raises it toward 80, and runRule moves it from 80 to 100.
	 */
	protected int progress = 0;
	protected TaskState state = TaskState.STANDBY;
	/**
	 * Chooses which pass run performs; set only after collect returns normally.
	 */
	protected boolean collectFinished = false;
	/**
	 * Set by cancel and polled by runRule before each rule and by collect implementations during
	 * collection.
	 */
	protected boolean canceled = false;
	protected TaskOptions taskOptions = new TaskOptions();
	
	/**
	 * Copies the option fields into the result but leaves pluginId unset and looks up no plugin.
	 */
	public Task(String taskId,TaskOptions taskOptions){
		this.taskId = taskId;
		this.taskOptions = taskOptions;
		this.taskResult.setDeviceId(taskOptions.getDeviceId());
		this.taskResult.setDeviceIp(taskOptions.getDeviceIp());
		this.taskResult.setDeviceName(taskOptions.getDeviceName());
		this.taskResult.setDeviceType(taskOptions.getDeviceType());
		this.taskResult.setDeviceModel(taskOptions.getDeviceModel());
		this.taskResult.setDeviceRegion(taskOptions.getDeviceRegion());
		this.taskResult.setSerialNumber(taskOptions.getDeviceSerialNumber());
		this.taskResult.setSoftwareVersion(taskOptions.getDeviceSoftwareVersion());
		this.taskResult.setHardwareVersion(taskOptions.getDeviceHardwareVersion());
		this.taskResult.setCustomerId(taskOptions.getCustomerId());
		this.taskResult.setCustomerName(taskOptions.getCustomerName());
		this.taskResult.setUserId(taskOptions.getUserId());
		this.taskResult.setUserName(taskOptions.getUserName());
		this.taskResult.setAppVersion(taskOptions.getAppVersion());
	}
	
	/**
	 * Throws a RuntimeException at once when PluginLoader has no plugin with this id; otherwise it
	 * also records the plugin's id and version.
	 */
	public Task(String taskId,String pluginId,TaskOptions taskOptions){
		this.taskId = taskId;
		this.pluginId = pluginId;
		this.taskOptions = taskOptions;
		if(PluginLoader.getInstance().getPlugin(pluginId)==null){
			throw new RuntimeException("找不到插件："+pluginId);
		}
		this.taskResult.setDeviceId(taskOptions.getDeviceId());
		this.taskResult.setDeviceIp(taskOptions.getDeviceIp());
		this.taskResult.setDeviceName(taskOptions.getDeviceName());
		this.taskResult.setDeviceType(taskOptions.getDeviceType());
		this.taskResult.setDeviceModel(taskOptions.getDeviceModel());
		this.taskResult.setDeviceRegion(taskOptions.getDeviceRegion());
		this.taskResult.setSerialNumber(taskOptions.getDeviceSerialNumber());
		this.taskResult.setSoftwareVersion(taskOptions.getDeviceSoftwareVersion());
		this.taskResult.setHardwareVersion(taskOptions.getDeviceHardwareVersion());
		this.taskResult.setCustomerId(taskOptions.getCustomerId());
		this.taskResult.setCustomerName(taskOptions.getCustomerName());
		this.taskResult.setUserId(taskOptions.getUserId());
		this.taskResult.setUserName(taskOptions.getUserName());
		this.taskResult.setAppVersion(taskOptions.getAppVersion());
		this.taskResult.setAppPluginId(pluginId);
		this.taskResult.setAppPluginVersion(PluginLoader.getInstance().getPlugin(pluginId).getVersion());
	}
	
	/**
	 * A full task needs two calls: the first collects and the second runs the rules.
	 */
	public void run() {
		if(!collectFinished){
			state = TaskState.ACTIVE;
			beginTime = new Date();
			// Called outside the try, so a missing taskPackageId leaves run as a RuntimeException
			// without posting any event.
			createTaskDir();
			try {
				collect();
				// State stays ACTIVE after a successful collect, so no result file is written at
				// the end of this pass.
				collectFinished = true;
				//通知收集完成，
				EventBusUtil.getEventBus().post(new CollectFinishedEvent(this));
			} catch (CancellationException exp) {
				//只改变最外层状态
				state = TaskState.CANCELED;
				endTime = new Date();
				EventBusUtil.getEventBus().post(new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state));
			} catch (Exception exp) {
				LOGGER.error("执行任务异常", exp);
				// String concatenation renders a missing message or cause as the text null.
				abortReason = exp.getMessage()+"\n"+exp.getCause();
				state = TaskState.ABORTED;
				endTime = new Date();
				EventBusUtil.getEventBus().post(new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state));
			}
		}else{
			// beginTime is not reset here, so the elapsed time covers both passes.
			try {
				runRule();
				state = TaskState.COMPLETED;
				endTime = new Date();
			} catch (CancellationException exp) {
				//只改变最外层状态
				state = TaskState.CANCELED;
				endTime = new Date();
			} catch (Exception exp) {
				LOGGER.error("执行任务异常", exp);
				abortReason = exp.getMessage()+"\n"+exp.getCause();
				state = TaskState.ABORTED;
				endTime = new Date();
			}
			// Posted for every outcome of the rule pass; the collect pass posts it only on failure
			// or cancellation.
			EventBusUtil.getEventBus().post(new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state));
		}
		
		//如果任务已经执行完成（包括正常和异常结束），则把结果保存下来
		if(state == TaskState.COMPLETED || state == TaskState.ABORTED || state == TaskState.CANCELED){
			//保存results
			this.taskResult.setTaskId(taskId);
			this.taskResult.setTaskPackageId(taskPackageId);
			// A null taskPackageType throws here.
			this.taskResult.setTaskType(taskPackageType.getText());
			this.taskResult.setTaskCreatedDate(beginTime);
			this.taskResult.setTaskEndState(state.getText());
			this.taskResult.setTaskAbortReason(abortReason);
			this.taskResult.setTaskElapsedSeconds(getElapsedSeconds());
			try {
				// A failed write is only logged; the final state already set stays unchanged.
				File outputFile = new File(taskDir+"/task-result.xml");
				TaskResult.toXmlFile(taskResult, outputFile);
			} catch (Exception exp) {
				LOGGER.error("保存任务结果失败"+exp);
			}
		}
		
	}
	
	/**
	 * Builds the task packages dir, then taskPackageId, tasks and taskId as nested folders,
	 * creating missing parents and reusing an existing folder.
	 */
	protected void createTaskDir() {
		if (taskPackageId == null) {
			throw new RuntimeException("taskPackageId不能为空");
		}
		this.taskDir = new File(PathUtil.getTaskPackagesDir() + "/" + taskPackageId
				+ "/tasks/" + taskId);
		this.taskDir.mkdirs();
	}

	public abstract void collect() throws Exception;

	/**
	 * Each rule script runs against the map read from collect-result.xml after the plugin's rule
	 * header script is loaded. A rule whose script throws is logged as an ErrorRule under the
	 * rule's id and counted as OK with no deduction. RISK and PROBLEM take description, suggestion
	 * and deduction from the matching treatment; OK and TO_BE_CONFIRMED take none.
	 */
	public void runRule() throws Exception {
		String ruleHeaderScript = PluginLoader.getInstance()
				.getRuleHeaderScript(pluginId);

		RuleTemplate ruleTemplate = PluginLoader.getInstance()
				.getRuleTemplate(pluginId);

		File collectResultFile = new File(taskDir.getPath()
				+ "/collect-result.xml");
		Map<String, String> map = CRTLogUtil.readAsMap(collectResultFile);
		RuleService ruleService = new RuleService(map);
		ruleService.loadHeaderScript(ruleHeaderScript);
		// Starts at 100 and loses each result's deduction, then is floored at 0. For example,
		// deductions of 30, 50 and 40 give -20, which is stored as 0.
		int score = 100;
		int okItemsCount = 0;
		int problemItemsCount = 0;
		int riskItemsCount = 0;
		int toBeComfiredItemsCount = 0;
		RuleResultSummary ruleResultSummary = new RuleResultSummary();
		for (int i = 0; i < ruleTemplate.getRules().size(); i++) {
			if (this.canceled) {
				throw new CancellationException("取消");
			}

			Rule rule = (Rule) ruleTemplate.getRules().get(i);

			RuleResultType resultValue = null;
			try {
				resultValue = ruleService.run(rule.getScript());

			} catch (Exception exp) {
				String errorMessage = exp.getMessage() == null ? exp.toString()
						: exp.getMessage();
				String errorCause = exp.getCause() == null ? "" : exp.getCause()
						.toString();
				ErrorRule errorRule = new ErrorRule(rule.getId(),
						rule.getScript(), errorMessage, errorCause);
				LOGGER.error(errorRule.toString());
				taskResult.getTaskErrorList().add(errorRule);
				// 发生异常的ruleResult为非阻碍性结果 OK(绿色)
				resultValue = RuleResultType.OK;
			}

			RuleResult result = new RuleResult(resultValue);
			result.setRuleId(rule.getId());
			result.setRuleName(rule.getName());
			result.setRuleType(rule.getRuleType());
			if (result.getRuleResultType() == RuleResultType.OK) {
				result.setDescription("");
				result.setSuggestion("");
				result.setScoreDeduction(0);
				okItemsCount++;
			} else if (result.getRuleResultType() == RuleResultType.RISK) {
				result.setDescription(rule.getRiskResultTreatment()
						.getDescription());
				result.setSuggestion(rule.getRiskResultTreatment()
						.getSuggestion());
				result.setScoreDeduction(rule.getRiskResultTreatment()
						.getScoreDeduction());
				riskItemsCount++;
			} else if (result.getRuleResultType() == RuleResultType.PROBLEM) {
				result.setDescription(rule.getProblemResultTreatment()
						.getDescription());
				result.setSuggestion(rule.getProblemResultTreatment()
						.getSuggestion());
				result.setScoreDeduction(rule.getProblemResultTreatment()
						.getScoreDeduction());
				problemItemsCount++;
			}else if(result.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED){
				result.setDescription("");
				result.setSuggestion("");
				result.setScoreDeduction(0);
				toBeComfiredItemsCount++;
			}
			score = score - result.getScoreDeduction();
			ruleResultSummary.getResultItems().add(result);

			// 80~100 占20%
			int progress = (int) (Math.round((i + 1) * 100
					/ ruleTemplate.getRules().size() * 0.2) + 80);
			// Integer division comes first, as in collection. With 4 rules, the first gives
			// 100/4=25, and 25*0.2=5 plus 80 = 85; the last reaches 100.
			this.progress = progress;// 任务进度，采集70%，检查20%
		}//end-for
		
		ruleResultSummary.setAllItemsCount(ruleResultSummary.getResultItems().size());
		ruleResultSummary.setScore((score<0?0:score));
		ruleResultSummary.setOkItemsCount(okItemsCount);
		ruleResultSummary.setRiskItemsCount(riskItemsCount);
		ruleResultSummary.setProblemItemsCount(problemItemsCount);
		ruleResultSummary.setToBeComfiredItemsCount(toBeComfiredItemsCount);

		// The file holds every rule result, while the task result receives only the counts and
		// score.
		File outputFile = new File(taskDir+"/rule-result.xml");
		RuleResultSummary.toXmlFile(ruleResultSummary, outputFile );
		taskResult.setRuleResultAllItemsCount(ruleResultSummary.getAllItemsCount());
		taskResult.setRuleResultScore(ruleResultSummary.getScore());
		taskResult.setRuleResultOkItemsCount(ruleResultSummary.getOkItemsCount());
		taskResult.setRuleResultRiskItemsCount(ruleResultSummary.getRiskItemsCount());
		taskResult.setRuleResultProblemItemsCount(ruleResultSummary.getProblemItemsCount());
		taskResult.setRuleResultToBeComfiredItemsCount(ruleResultSummary.getToBeComfiredItemsCount());
		
	}
	
	/**
	 * Only raises the flag and shows CANCELLING; a running pass notices it at its next check of
	 * canceled.
	 */
	public void cancel() {
		this.canceled = true;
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


	public String getTaskPackageId() {
		return taskPackageId;
	}

	public void setTaskPackageId(String taskPackageId) {
		this.taskPackageId = taskPackageId;
	}

	public TaskPackageType getTaskPackageType() {
		return taskPackageType;
	}

	public void setTaskPackageType(TaskPackageType taskPackageType) {
		this.taskPackageType = taskPackageType;
	}

	public TaskOptions getTaskOptions() {
		return taskOptions;
	}

	public void setTaskOptions(TaskOptions taskOptions) {
		this.taskOptions = taskOptions;
	}

	/**
	 * Returns 0 before any run, the time so far while endTime is unset, and the span to endTime
	 * afterwards. Milliseconds are divided by 1000 before rounding, so 2500 ms gives 2.
	 */
	public long getElapsedSeconds(){
		if(beginTime==null){
			return 0L;
		}
		if(endTime == null) {
			Date now = new Date();
			return Math.round((now.getTime()-beginTime.getTime())/1000L);
		}
		
		return Math.round((endTime.getTime()-beginTime.getTime())/1000L);
		
	}

	/**
	 * Never returns null; a null reason reads as empty.
	 */
	public String getAbortReason() {
		return abortReason==null?"":abortReason;
	}

}
