/*
 * Snapshot of a finished first collection passed from Task to its listeners:
 * Task.fireProgressEvent builds it with the task itself as source, the current progress, begin
 * time and state, the task directory path as logUrl, the written log name and the elapsed seconds.
 * Fields are plain values with getters and setters and no logic of their own.
 */
package com.prirarix.riip.main.app.statecontrast.domain.event;

import com.prirarix.riip.taskdispatcher.domain.TaskState;

import java.util.Date;
import java.util.EventObject;

 /** 
 * @Description 首次采集完成事件
 *
 */
public class FirstCollectFinishedEvent extends EventObject {
    private static final long serialVersionUID = 332987666433L;

    /**
     * 进度
     */
    private int progress = 0;
    
    /**
     * 任务中的异常消息或失败原因。
     */
    private String message = "-";
    
    private Date beginTime;
    
    /**
     * 任务状态(STANDBY, ACTIVE, COMPLETED, ABORTED, CANCELLING, CANCELED)
     */
    protected TaskState state = TaskState.COMPLETED;
    private String logUrl;
	/**
	 * Base name of the log text file without the .txt extension; Task passes an empty string when
	 * writing the log failed.
	 */
	private String logNameFirst;
	/**
	 * Whole seconds from task start to log creation, as Task.getElapsedSeconds computes them; 0 if
	 * the task never started.
	 */
	private int elapsedTimeFirst;

    /**
     * message is not a constructor argument, so it keeps its "-" default unless setMessage is
     * called; events built by Task carry "-".
     */
    public FirstCollectFinishedEvent(Object source, int progress, Date beginTime, TaskState state,String logUrl,String logNameFirst,int elapsedTimeFirst) {
        // EventObject throws IllegalArgumentException on a null source, so the firing task must be
        // passed.
        super(source);
        this.progress = progress;
        this.beginTime = beginTime;
        this.state = state;
        this.logUrl=logUrl;
        this.logNameFirst=logNameFirst;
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
        // Every field is printed here, begin time and log URL included.
        StringBuilder buffer = new StringBuilder();
        buffer.append("FirstCollectFinishedEvent [");
        buffer.append("progress=").append(progress);
        buffer.append(", message=").append(message);
        buffer.append(", beginTime=").append(beginTime);
        buffer.append(", state=").append(state);
        buffer.append(", logUrl=").append(logUrl);
        buffer.append(", logNameFirst=").append(logNameFirst);
        buffer.append(", elapsedTimeFirst=").append(elapsedTimeFirst);
        buffer.append("]");
        return buffer.toString();
    }
}
