/*
 * Groups a TaskResult, a RuleResultSummary and a LogResult in one carrier with plain accessors. It
 * has no XML annotations and does no copying or checks, so each field keeps whatever reference was
 * set, and null until then.
 */
package com.prirarix.riip.main.app.dto;

import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;

public class LogUploadData {

	private TaskResult taskResult;
	private RuleResultSummary ruleResultSummary;
	private LogResult logResult;

	public TaskResult getTaskResult() {
		return taskResult;
	}

	public void setTaskResult(TaskResult taskResult) {
		this.taskResult = taskResult;
	}

	public RuleResultSummary getRuleResultSummary() {
		return ruleResultSummary;
	}

	public void setRuleResultSummary(RuleResultSummary ruleResultSummary) {
		this.ruleResultSummary = ruleResultSummary;
	}

	public LogResult getLogResult() {
		return logResult;
	}

	public void setLogResult(LogResult logResult) {
		this.logResult = logResult;
	}

}
