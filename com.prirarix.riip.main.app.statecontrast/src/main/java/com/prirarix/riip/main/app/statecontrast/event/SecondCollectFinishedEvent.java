/*
 * Carries the result of the second collection run to SecondCollectFinishedEventListener handlers.
 * It holds progress, start time, task state, second log file name, elapsed time, risk count and a
 * failure text. Compared with FileCollectFinishedEvent, it lacks the first log name, device name
 * and log address.
 */
package com.prirarix.riip.main.app.statecontrast.event;

import com.prirarix.riip.taskdispatcher.domain.TaskState;

import java.util.Date;
import java.util.EventObject;

public class SecondCollectFinishedEvent extends EventObject {

    /**
     * Fixed so serialized instances stay readable while the class shape is kept.
     */
    private static final long serialVersionUID = 3329876555775L;

	// 	进度信息
	private int progress = 0;

	//	 执行失败信息
	private String exception = "-";

	// 开始采集时间
	private Date beginTime;
	
	// 执行状态
	protected TaskState state = TaskState.COMPLETED;

	// 日志文件名第二次
	private String logNameSecond;

	// 消耗时长
	private int elapsedTimeSecond;
	
	// 风险数
	private int ruleResultRiskCount;

	public SecondCollectFinishedEvent(Object source, int progress, Date beginTime, TaskState state,
			String logNameSecond, int elapsedTimeSecond, int ruleResultRiskCount,String exception) {
		// EventObject throws IllegalArgumentException on a null source, so a source is required.
		super(source);
		this.progress = progress;
		this.beginTime = beginTime;
		this.state = state;
		this.logNameSecond = logNameSecond;
		this.elapsedTimeSecond = elapsedTimeSecond;
		this.ruleResultRiskCount = ruleResultRiskCount;
		// The constructor assigns exception after its "-" initializer has run, so a null argument
		// leaves it null rather than "-".
		this.exception = exception;
	}
 
	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public int getRuleResultRiskCount() {
		return ruleResultRiskCount;
	}

	public void setRuleResultRiskCount(int ruleResultRiskCount) {
		this.ruleResultRiskCount = ruleResultRiskCount;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public TaskState getState() {
		return state;
	}

	public void setState(TaskState state) {
		this.state = state;
	}

	public String getLogNameSecond() {
		return logNameSecond;
	}

	public void setLogNameSecond(String logNameSecond) {
		this.logNameSecond = logNameSecond;
	}

	public int getElapsedTimeSecond() {
		return elapsedTimeSecond;
	}

	public void setElapsedTimeSecond(int elapsedTimeSecond) {
		this.elapsedTimeSecond = elapsedTimeSecond;
	}

	@Override
	public String toString() {
		// beginTime and ruleResultRiskCount are not printed, and exception appears under the label
		// message.
		return "SecondCollectFinishedEvent [progress=" + progress + ", message=" + exception + ", state=" + state
				+ ", logNameSecond=" + logNameSecond + ", elapsedTimeSecond=" + elapsedTimeSecond + "]";
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
