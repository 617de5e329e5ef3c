/*
 * Runs a second data collection from one device for one plugin, then checks it against an earlier
 * collection with that plugin's contrast rules and writes the results into the task directory.
 * run() goes through the phases in order. First collect() logs in through CollectService and
 * writes collect-result-second.xml. Next runRule() reads that file and collect-result-first.xml
 * from the same directory, scores each rule and writes rule-result.xml. Last, run() writes
 * task-result.xml and createLog() writes a text log and notifies the SecondCollectFinishedEvent
 * listeners. Getters expose progress and state, and cancel() sets a flag that both loops check
 * before each item.
 */
package com.prirarix.riip.main.app.statecontrast.domain.task;

import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.core.misc.ErrorRule;
import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.core.utils.URIUtil;
import com.prirarix.riip.main.app.statecontrast.domain.event.CollectFinishedEvent;
import com.prirarix.riip.main.app.statecontrast.domain.event.EventBusUtil;
import com.prirarix.riip.main.app.statecontrast.domain.event.SecondCollectFinishedEvent;
import com.prirarix.riip.main.app.statecontrast.domain.event.SecondCollectFinishedEventListener;
import com.prirarix.riip.main.app.statecontrast.service.ContrastRuleService;
import com.prirarix.riip.plugin.domain.CollectItem;
import com.prirarix.riip.plugin.domain.CollectTemplate;
import com.prirarix.riip.plugin.domain.Rule;
import com.prirarix.riip.plugin.domain.RuleTemplate;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskSecond implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(TaskSecond.class);

	/**
	 * Used to build the CollectService, and its form without credentials is stored in taskResult
	 * as extra task information.
	 */
	private URI uri;

	private CollectService collectService;

	
	/**
	 * Becomes taskDir, so every file this task reads or writes, including the first collection's
	 * result, is found under this path.
	 */
	private String logUrl;
	// 日志
	private RiipDebugOutputStream debugOutput = null;
	// 任务Id
	protected String taskId;
	// 日志目录
	protected File taskDir;
	// 插件Id
	protected String pluginId;
	// CRLF
	private static final String CR_LF = "\r\n";
		
	// 任务结果
	protected TaskResult taskResult = new TaskResult();

	//异常中断原因
	protected String abortReason = "";
	
	//任务开始时间
	private Date beginTime;
	//任务结束时间
	private Date endTime;
	//进度
	protected int progress = 0;
	//危险项数量
	private int ruleResultRiskCount = 0;
	// 任务状态
	protected TaskState state = TaskState.STANDBY;
	// 取消标记
	protected boolean canceled = false;
	//任务配置
	protected TaskOptions options = new TaskOptions();
	
	/**
	 * Throws a RuntimeException for an unknown plugin before any result data is set. It copies
	 * device and user details from options into taskResult so they appear in task-result.xml even
	 * when the run later aborts.
	 */
	public TaskSecond( String taskId, String pluginId,
			            TaskOptions options, URI uri, String logUrl) {
		super();
		this.taskId = taskId;
		this.pluginId = pluginId;
		this.options = options;

		// 验证插件
		if (PluginLoader.getInstance().getPlugin(pluginId) == null) {
			throw new RuntimeException("找不到插件：" + pluginId);
		}
		
		//把TaskOptions里的加入到结果里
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
		this.logUrl = logUrl;
		this.uri = uri;
		taskResult.setTaskTypeAdditionalInfo(URIUtil.getStringWithoutAuth(uri));
	}

	//启动任务
	public void run() {
		// createTaskDir() must run before collect(), because collect and runRule build every file
		// path from taskDir.
		this.state = TaskState.ACTIVE;
		//设置开始时间
		this.beginTime = new Date();
		//创建任务目录
		this.createTaskDir();

		
		// 1.数据收集
		try {
			// 数据收集
			this.collect();
			//采集完成后发布CollectFinishedEvent事件
			EventBusUtil.getEventBus().post(new CollectFinishedEvent(this));
		} catch (CancellationException e) {
			// A cancellation during collection lands here. The rule phase is then skipped, but
			// result XML and the log are still produced below.
			this.state = TaskState.CANCELED;
			this.endTime = new Date();
		} catch (Exception exp) {
			LOGGER.error("执行任务异常", exp);
			// Replaces any reason collect() set, such as its collection-failure text, with this
			// fixed message.
			this.abortReason = "命令执行错误，异常中止。";
			this.state = TaskState.ABORTED;
			this.endTime = new Date();
		}
		
		
		// 2. 执行规则项
		if (this.state != TaskState.ABORTED && this.state != TaskState.CANCELED) {
		try {
			// 执行规则
			this.runRule();
			this.state = TaskState.COMPLETED;
			//设置结束时间
			this.endTime = new Date();
		} catch (CancellationException e) {
			this.state = TaskState.CANCELED;
			this.endTime = new Date();
		} catch (Exception exp) {
			LOGGER.error("执行任务异常", exp);
			// Keeps an earlier reason if one exists. After a successful collection it is normally
			// empty, so the rule-failure text is used.
			this.abortReason = "".equals(abortReason) ? "规则执行错误，异常中止。" : abortReason;
			this.state = TaskState.ABORTED;
			this.endTime = new Date();
		}
		}

		// 3.由TaskResult产生XML
		if (this.state == TaskState.COMPLETED ||
			this.state == TaskState.ABORTED ||
			this.state == TaskState.CANCELED) {
			
			
			taskResult.setTaskId(this.taskId);
			taskResult.setTaskCreatedDate(this.beginTime);
			taskResult.setTaskEndState(this.state.getText());
			taskResult.setTaskAbortReason(this.abortReason);
			// Uses the endTime set in the phase that ended, so this is the final duration rather
			// than a running one.
			taskResult.setTaskElapsedSeconds(this.getElapsedSeconds());
			
			try {
				// write to task-result.xml
				File outputFile = new File(taskDir + "/task-result.xml");
				TaskResult.toXmlFile(taskResult, outputFile);
			} catch (Exception exp) {
				LOGGER.error("保存任务结果失败" + exp);
				// This runs after abortReason was copied into taskResult, so the text only reaches
				// the listeners through the event.
				this.abortReason = "保存任务结果失败";
			}
			//生成日志、发布SecondCollectFinishedEvent事件
			createLog(this.taskDir.getPath());
		}
	}

	//创建任务目录
	private void createTaskDir() {
		this.taskDir = new File(logUrl);
		taskDir.mkdirs();
	}

	/**
	 * 执行收集组件,收集数据保存到/<logUrl>
	 */
	public void collect() throws Exception {			
		

		// 收集组件文件
		String collectHeaderScript = PluginLoader
				.getInstance().getCollectHeaderScript(pluginId);		
		String driverScript = PluginLoader.getInstance().getDriver(pluginId)
				.getScript();
		
		
		CollectTemplate collectTemplate = PluginLoader.getInstance().getCollectTemplate(
				pluginId);
		StringBuilder sb = new StringBuilder();
		// 采集组件逐条收集信息
		CollectItem collectItem = new CollectItem();
		
		try {
			this.collectService = new CollectService(uri);
			// The listener is attached only if setDebugOutput() was called before run(). It echoes
			// each string the service receives into the debug stream, using the platform default
			// charset.
			if (this.debugOutput != null) {
				collectService.addStringReceviedListener(new StringReceivedListener() {
					@Override
					public void handle(StringReceivedEvent event) {
						String result = event.getResult();
						try {
							debugOutput.write(result.getBytes());
						} catch (IOException exp) {
							LOGGER.error("", exp);
						}
					}
				});
			}
			
			
			collectService.loadHeaderScript(collectHeaderScript);
		
		
			boolean isLogined = collectService.login(driverScript);
			if(!isLogined) {
				// Reaches the generic catch below, which sets abortReason and rethrows with the
				// item script appended.
				throw new Exception("登录失败");
			}
			progress = 10; // 登录成功
		
			for (int i = 0; i < collectTemplate.getCollectItems().size(); i++) {
				// 是否中断了
				if (this.canceled == true) {
					throw new CancellationException("取消");
				}

				// 执行收集项
				collectItem = collectTemplate.getCollectItems().get(i);
				try {
					String resultTemp = collectService.collect(collectItem
							.getScript());
					sb.append(resultTemp);
				} catch (Exception e) {
					LOGGER.debug("执行collect脚本异常", e.getMessage());
				}

				// 更新进度
				int progress = (int) (Math
						.round(((i + 1) * 100 / collectTemplate.getCollectItems()
								.size()) * 0.7 + 10.0));
				this.progress = progress;
			}
		} catch (CancellationException exp) {
			// Rethrown unchanged so run() records CANCELED instead of treating it as an abort.
			throw exp;
		} catch (Exception exp) {
			abortReason = "命令采集异常";
			// Names the script of the last item taken, which may not be the one that failed if the
			// error came from login.
			throw new Exception(exp.getMessage() + "收集项:" + collectItem.getScript());
		} finally {
			// Logout runs on success, failure and cancellation alike, before the result file is
			// written.
			if (collectService != null) {
				System.out.println("采集服务退出");
				collectService.logout();
			}
		}


		// Reached only when the loop finished, so a failed or cancelled collection leaves no new
		// second-collection file.
		File xmlFile = new File(taskDir.getPath() + "/collect-result-second.xml");
		CRTLogUtil.convert2XmlFile(sb.toString( ), xmlFile);
	}

	/**
	 * 执行规则项
	 */
	public void runRule() throws Exception {
		RuleTemplate ruleTemplate = new RuleTemplate();
		// 规则执行组件文件\运行脚本
		String ruleHeaderScript = PluginLoader.getInstance()
				.getRuleHeaderScript(pluginId);
		ruleTemplate = PluginLoader.getInstance()
				.getRuleContrastTemplate(pluginId);

	
		// data-model
		//read collect-result.xml log file to map ,first and second
		File collectResultFirstFile = new File(taskDir.getPath() + "/collect-result-first.xml");
		File collectResultSecondFile = new File(taskDir.getPath() + "/collect-result-second.xml");
		Map<String, String> mapFirst = CRTLogUtil.readAsMap(collectResultFirstFile);
		Map<String, String> mapSecond = CRTLogUtil.readAsMap(collectResultSecondFile);
		// Each rule script sees both collections' maps, which lets it compare first and second
		// values.
		ContrastRuleService ruleService = new ContrastRuleService(mapFirst,mapSecond);
		// 读取规则运行代码
		ruleService.loadHeaderScript(ruleHeaderScript);

		// 逐条规则执行对比
		int score = 100, okItemsCount = 0, problemItemsCount = 0, riskItemsCount = 0, toBeComfiredItemsCount = 0;
		RuleResultSummary ruleResultSummary = new RuleResultSummary();

		for (int i = 0; i < ruleTemplate.getRules().size(); i++) {
			// 是否中断
			if (this.canceled == true) {
				throw new CancellationException("取消");
			}

			// 执行规则项
			Rule rule = ruleTemplate.getRules().get(i);
			RuleResultType resultValue = null;

			try {
				resultValue = ruleService.run(rule.getScript());
			} catch (Exception exp) {
				ErrorRule errorRule = new ErrorRule(rule.getId(),
						rule.getScript(), exp.getMessage(), String.valueOf(exp.getCause()));
				LOGGER.error(errorRule.toString());
				taskResult.getTaskErrorList().add(errorRule);

				resultValue = RuleResultType.OK;
			}

			// 建立RuleResult VO对象
			RuleResult result = new RuleResult(resultValue);
			result.setRuleId(rule.getId());
			result.setRuleName(rule.getName());
			result.setRuleType(rule.getRuleType());
			// 填充描述、建议，扣分
			if (result.getRuleResultType() == RuleResultType.OK) {
				result.setDescription("");
				result.setSuggestion("");
				result.setScoreDeduction(0);

				okItemsCount++;
			} else if (result.getRuleResultType() == RuleResultType.RISK) {
				// 描述
				result.setDescription(rule.getRiskResultTreatment()
						.getDescription());
				// 建议
				result.setSuggestion(rule.getRiskResultTreatment()
						.getSuggestion());
				// 扣分
				result.setScoreDeduction(rule.getRiskResultTreatment()
						.getScoreDeduction());

				riskItemsCount++;
			} else if (result.getRuleResultType() == RuleResultType.PROBLEM) {
				// 描述
				result.setDescription(rule.getProblemResultTreatment()
						.getDescription());
				// 建议
				result.setSuggestion(rule.getProblemResultTreatment()
						.getSuggestion());
				// 扣分
				result.setScoreDeduction(rule.getProblemResultTreatment()
						.getScoreDeduction());

				problemItemsCount++;
			} else if (result.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
				// 描述
				result.setDescription("");
				// 建议
				result.setSuggestion("");
				// 扣分
				result.setScoreDeduction(0);

				toBeComfiredItemsCount++;
			}
			// 累加各项扣分
			score -= result.getScoreDeduction();

			ruleResultSummary.getResultItems().add(result);

			// 更新进度
			int progress = (int) Math.round((i + 1) * 100
					/ ruleTemplate.getRules().size() * 0.2)
					+ 80;
			this.progress = progress;
		}

		// 保存规则执行结果
		ruleResultSummary.setAllItemsCount(ruleResultSummary.getResultItems()
				.size());
		// A score below zero is stored as 0. For example, deductions totalling 130 give -30, which
		// is saved as 0.
		ruleResultSummary.setScore(score < 0 ? 0 : score);
		ruleResultSummary.setOkItemsCount(okItemsCount);
		ruleResultSummary.setRiskItemsCount(riskItemsCount);
		ruleResultSummary.setProblemItemsCount(problemItemsCount);
		ruleResultSummary.setToBeComfiredItemsCount(toBeComfiredItemsCount);

		// write ruleResultSummary to XML file
		File outputFile = new File(taskDir + "/rule-result.xml");
		RuleResultSummary.toXmlFile(ruleResultSummary, outputFile);

		// 保存结果统计信息到TaskResult Object，写入task-result.xml
		this.taskResult.setRuleResultAllItemsCount(ruleResultSummary
				.getAllItemsCount());
		this.taskResult.setRuleResultScore(ruleResultSummary.getScore());
		this.taskResult.setRuleResultOkItemsCount(ruleResultSummary
				.getOkItemsCount());
		this.taskResult.setRuleResultRiskItemsCount(ruleResultSummary
				.getRiskItemsCount());
		this.taskResult.setRuleResultProblemItemsCount(ruleResultSummary
				.getProblemItemsCount());
		this.taskResult.setRuleResultToBeComfiredItemsCount(ruleResultSummary
				.getToBeComfiredItemsCount());
		// Counts both risk and problem results. This is the value fireSecondCollectFinishedEvent
		// passes on.
		this.ruleResultRiskCount = riskItemsCount + problemItemsCount;
	}

	/**
	 * 取消TASK的执行
	 */
	public void cancel() {
		// The state shows CANCELLING until a running loop reaches its next check, throws
		// CancellationException, and run() sets CANCELED.
		this.canceled = true;
		this.state = TaskState.CANCELLING;
	}

	/**
	 * @return the taskId
	 */
	public String getTaskId() {
		return taskId;
	}


	/**
	 * @return the taskDir
	 */
	public File getTaskDir() {
		return taskDir;
	}

	/**
	 * @return the beginTime
	 */
	public Date getBeginTime() {
		return beginTime;
	}

	/**
	 * @param beginTime the beginTime to set
	 */
	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	/**
	 * @return the endTime
	 */
	public Date getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * @return the state
	 */
	public TaskState getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(TaskState state) {
		this.state = state;
	}


	/**
	 * @return the ruleResultRiskCount
	 */
	public int getRuleResultRiskCount() {
		return ruleResultRiskCount;
	}

	/**
	 * @param ruleResultRiskCount the ruleResultRiskCount to set
	 */
	public void setRuleResultRiskCount(int ruleResultRiskCount) {
		this.ruleResultRiskCount = ruleResultRiskCount;
	}

	/**
	 * @return the options
	 */
	public TaskOptions getOptions() {
		return options;
	}

	/**
	 * @param options the options to set
	 */
	public void setOptions(TaskOptions options) {
		this.options = options;
	}

	/**
	 * 取得执行时间（秒），用于界面展现
	 */
	public long getElapsedSeconds() {
		// Returns 0 before run() starts, and while running it measures up to now. The long
		// division truncates before Math.round, so 1999 ms gives 1.
		if (this.beginTime == null) {
			return 0;
		}
		
		if (this.endTime == null) {
			Date now = new Date();
			return Math.round((now.getTime() - this.beginTime.getTime()) / 1000);
		}
		
		return Math.round((this.endTime.getTime() - this.beginTime.getTime()) / 1000);
	}

	/**
	 * 取得异常出错误原因
	 */
	public String getAbortReason() {
		return this.abortReason == null ? "" : this.abortReason;
	}
	
	public void setDebugOutput(RiipDebugOutputStream debugOutput) {
		this.debugOutput = debugOutput;
	}

	public RiipDebugOutputStream getDebugOutput() {
		return this.debugOutput;
	}
	
	//创建日志、发布SecondCollectFinishedEvent事件
	public void createLog(String dir){
		// Must run after beginTime is set, because the log name formats it. A null beginTime fails
		// and falls into the empty-name path.
		String taskFilePath = dir;
		String logsFilePath = dir + "/logs";
		int elapsedTimeSecond = (int)this.getElapsedSeconds();
	
		try{		
	        File logsfile = new File(logsFilePath);
	        logsfile.mkdirs();
	        StringBuilder sb = new StringBuilder();
	        // Joins the second collection's map values in the map's iteration order, changing each
	        // "\n" to "\r\n".
	        Map<String, String> map = CRTLogUtil.readAsMap(new File(taskFilePath + "/collect-result-second.xml"));
	        for (Map.Entry<String, String> entry : map.entrySet()) {
	        	String temp = entry.getValue();
	        	sb.append(temp.replaceAll("\n", "\r\n"));//把换行符换成\r\n
	        }
	        sb.append("\r\n" + "riip append patrol result" + "\r\n");
	        
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
	        String dateDetailString = formatter.format(beginTime);//这个就是把时间戳经过处理得到期望格式的时间
	        
	        // The same name without ".txt" is sent in the event, so listeners can find the file
	        // under the logs folder.
	        String logName = "设备名(" + taskResult.getDeviceName() + ")_时间(" + dateDetailString + ")_二次采集";
	        File logfile = new File(logsFilePath + "/" + logName  + ".txt");
	        
	        FileOutputStream output = new FileOutputStream(logfile);
	        output.write(sb.toString().getBytes());
	        output.close();
			
	        
	        //发出发布SecondCollectFinishedEvent事件
	        fireSecondCollectFinishedEvent(progress,state,logName,elapsedTimeSecond);
		}catch(Exception exp){
			LOGGER.error("", exp);
			//日志名为空，发布SecondCollectFinishedEvent事件
			fireSecondCollectFinishedEvent(progress,state,"",elapsedTimeSecond);
		}		
	}
	
	
	/**
	 * 发布SecondCollectFinishedEvent事件
	 *
	 */
	protected void fireSecondCollectFinishedEvent(int progress, TaskState state,String logNameSecond,int elapsedTimeSecond) {
		// Reads abortReason and ruleResultRiskCount as they stand at this moment, so later changes
		// to them are not seen.
		SecondCollectFinishedEvent event = new SecondCollectFinishedEvent(this,
				progress, beginTime, state, logNameSecond,elapsedTimeSecond,ruleResultRiskCount,abortReason);
		for (SecondCollectFinishedEventListener listener : this.secondCollectFinishedEventListeners) {
			listener.handle(event);
		}
	}

	/**
	 * A set, so adding the same listener again has no effect. The order in which listeners are
	 * called is not defined.
	 */
	private Set<SecondCollectFinishedEventListener> secondCollectFinishedEventListeners = new HashSet<>();

	/**
	 * 添加SecondCollectFinishedEvent事件监听器，用于通知事件执行状态
	 * 
	 * @param listener
	 */
	public void addSecondCollectFinishedEventListener(SecondCollectFinishedEventListener listener) {
		this.secondCollectFinishedEventListeners.add(listener);
	}
	
    
}
