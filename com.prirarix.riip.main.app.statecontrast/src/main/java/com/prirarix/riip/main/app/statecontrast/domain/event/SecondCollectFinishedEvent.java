/*
 * Snapshot of a finished second collection carried as an EventObject: progress, begin time, state,
 * the second log name, elapsed seconds of that run, a rule result risk count and an error text.
 * The eight-argument constructor sets every field and the setters allow later changes; no values
 * are derived here.
 */
package com.prirarix.riip.main.app.statecontrast.domain.event;

import com.prirarix.riip.taskdispatcher.domain.TaskState;

import java.util.Date;
import java.util.EventObject;

 /** 
 * @Description 二次采集完成事件
 * 
 */
public class SecondCollectFinishedEvent extends EventObject {
    private static final long serialVersionUID = 3329876555775L;

    /**
     * 进度
     */
    private int progress = 0;
    
    /**
     * 任务中的异常消息或失败原因。
     */
    private String exception = "-";
    
    private Date beginTime;
    
    /**
     * 任务状态(STANDBY, ACTIVE, COMPLETED, ABORTED, CANCELLING, CANCELED)
     */
    protected TaskState state = TaskState.COMPLETED;

    private String logNameSecond;
    private int elapsedTimeSecond;
	private int ruleResultRiskCount;


    /**
     * exception is overwritten by the last argument, so its "-" default never survives
     * construction and a null argument is kept as null; the progress and state defaults are
     * likewise replaced.
     */
    public SecondCollectFinishedEvent(Object source, int progress, Date beginTime, TaskState state,String logNameSecond,int elapsedTimeSecond,int ruleResultRiskCount,String exception) {
        // EventObject throws IllegalArgumentException on a null source.
        super(source);
        this.progress = progress;
        this.beginTime = beginTime;
        this.state = state;
		this.logNameSecond = logNameSecond;
		this.elapsedTimeSecond = elapsedTimeSecond;
		this.ruleResultRiskCount = ruleResultRiskCount;
		this.exception=exception;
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

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

    @Override
    public String toString() {
        // Begin time and rule result risk count are not printed, and the error text appears under
        // the label message.
        StringBuilder buffer = new StringBuilder();
        buffer.append("SecondCollectFinishedEvent [");
        buffer.append("progress=").append(progress);
        buffer.append(", message=").append(exception);
        buffer.append(", state=").append(state);
        buffer.append(", logNameSecond=").append(logNameSecond);
        buffer.append(", elapsedTimeSecond=").append(elapsedTimeSecond);
        buffer.append("]");
        return buffer.toString();
    }
}
