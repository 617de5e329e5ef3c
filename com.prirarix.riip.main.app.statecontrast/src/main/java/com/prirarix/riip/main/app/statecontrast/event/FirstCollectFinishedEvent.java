/*
 * Carries the result of the first collection run to FirstCollectFinishedEventListener handlers. It
 * holds progress, start time, task state, log download address, first log file name and elapsed
 * time, plus a message that the constructor does not set. Every field stays mutable through
 * setters after construction.
 */
package com.prirarix.riip.main.app.statecontrast.event;

import com.prirarix.riip.taskdispatcher.domain.TaskState;

import java.util.Date;
import java.util.EventObject;

public class FirstCollectFinishedEvent extends EventObject {

	/**
	 * Fixed so serialized instances stay readable while the class shape is kept.
	 */
	private static final long serialVersionUID = 332987666433L;

	// 	进度信息
	private int progress = 0;

	//	 执行失败信息
	private String message = "-";
 
	// 开始采集时间
	private Date beginTime;
	
	// 执行状态
	protected TaskState state = TaskState.COMPLETED;

	// 日志文件下载地址
	private String logUrl;
	
	// 日志文件名第一次
	private String logNameFirst;
	
	// 消耗时长
	private int elapsedTimeFirst;

	public FirstCollectFinishedEvent(Object source, int progress, Date beginTime, TaskState state,
			String logUrl , String logNameFirst,int elapsedTimeFirst ) {
		// EventObject throws IllegalArgumentException on a null source, so a source is required.
		super(source);
		// progress and state come from the arguments and override their 0 and COMPLETED
		// initializers; message is not a parameter, so it reads "-" until setMessage is called.
		this.progress = progress;
		this.beginTime = beginTime;
		this.state = state;
		this.logUrl = logUrl;
		this.logNameFirst = logNameFirst;
		this.elapsedTimeFirst = elapsedTimeFirst;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public TaskState getState() {
		return state;
	}

	public void setState(TaskState state) {
		this.state = state;
	}

	public String getLogUrl() {
		return logUrl;
	}

	public void setLogUrl(String logUrl) {
		this.logUrl = logUrl;
	}

	public String getLogNameFirst() {
		return logNameFirst;
	}

	public void setLogNameFirst(String logNameFirst) {
		this.logNameFirst = logNameFirst;
	}  

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
 
	public int getElapsedTimeFirst() {
		return elapsedTimeFirst;
	}

	public void setElapsedTimeFirst(int elapsedTimeFirst) {
		this.elapsedTimeFirst = elapsedTimeFirst;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Unlike the other collect events, this prints every field, beginTime included through
		// Date's own toString.
		builder.append("FirstCollectFinishedEvent [progress=").append(progress).append(", message=").append(message)
				.append(", beginTime=").append(beginTime).append(", state=").append(state).append(", logUrl=")
				.append(logUrl).append(", logNameFirst=").append(logNameFirst).append(", elapsedTimeFirst=")
				.append(elapsedTimeFirst).append("]");
		return builder.toString();
	}


}
