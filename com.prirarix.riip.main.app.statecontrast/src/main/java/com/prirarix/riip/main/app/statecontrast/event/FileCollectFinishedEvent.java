/*
 * Carries the outcome of a file collection to FileCollectFinishedEventListener handlers. It holds
 * progress, a failure text, start time, task state, both log file names, the second run's elapsed
 * time, a risk count, the device name and a log download address. The constructor fills every
 * field at once, and the setters let a listener change any of them afterwards.
 */
package com.prirarix.riip.main.app.statecontrast.event;

import com.prirarix.riip.taskdispatcher.domain.TaskState;

import java.util.Date;
import java.util.EventObject;

public class FileCollectFinishedEvent extends EventObject {

	/**
	 * Fixed so serialized instances stay readable across builds while the class shape is kept;
	 * changing it breaks reading streams written earlier.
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
	
	// 日志文件名第一次
	private String logNameFirst;

	// 设备名称
	private String deviceName;

	// 日志文件下载地址
	private String logUrl;

	public FileCollectFinishedEvent(Object source, int progress, Date beginTime, TaskState state,
			String logNameFirst, String logNameSecond, int elapsedTimeSecond, int ruleResultRiskCount,String exception
			,String deviceName,String logUrl ) {
		// EventObject rejects a null source with IllegalArgumentException, so this event cannot be
		// built without one.
		super(source);
		this.progress = progress;
		this.beginTime = beginTime;
		// Field initializers run before this body, so the 0, COMPLETED and "-" defaults are always
		// replaced by the arguments, a null state or exception included.
		this.state = state;
		this.logNameFirst = logNameFirst;
		this.logNameSecond = logNameSecond;
		this.elapsedTimeSecond = elapsedTimeSecond;
		this.ruleResultRiskCount = ruleResultRiskCount;
		this.exception = exception;
		this.deviceName = deviceName;
		this.logUrl = logUrl;
	}
 
	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public String getLogNameFirst() {
		return logNameFirst;
	}

	public void setLogNameFirst(String logNameFirst) {
		this.logNameFirst = logNameFirst;
	}  

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getLogUrl() {
		return logUrl;
	}

	public void setLogUrl(String logUrl) {
		this.logUrl = logUrl;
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
		StringBuilder builder = new StringBuilder();
		// Only progress, exception (printed as message), state, logNameSecond and
		// elapsedTimeSecond are printed; start time, first log name, risk count, device name and
		// log address are left out.
		builder.append("SecondCollectFinishedEvent [progress=").append(progress).append(", message=")
				.append(exception).append(", state=").append(state).append(", logNameSecond=").append(logNameSecond)
				.append(", elapsedTimeSecond=").append(elapsedTimeSecond).append("]");
		return builder.toString();
	}

	/**
	 * Static accessor returning the same constant for every instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
