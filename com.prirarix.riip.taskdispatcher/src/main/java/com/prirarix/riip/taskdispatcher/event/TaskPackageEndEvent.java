/*
 * Carries the summary of a finished task package: its times, task and aborted counts, name,
 * operator and type. TaskPackage fills it in when its end handler sees the last task end.
 * TaskDispatcher's handler reads the id, begin time and elapsed seconds to log the finish and to
 * lower its running count.
 */
package com.prirarix.riip.taskdispatcher.event;

import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;

import java.util.Date;

/**
 * 任务包结束事件
 *
 */
public class TaskPackageEndEvent {
    //开始时间
    private Date beginTime;
    //结束时间
    private Date endTime;
    //任务数
    private int taskCount;
    //终止任务数
    private int abortedTaskCount;
    //过去秒数
    private long elapsedSeconds;
    //任务包ID
    private String taskPackageId;
    //任务包名称
    private String taskPackageName;
    //操作者
    private String operator;
    //任务包类型
    private TaskPackageType type;


    public TaskPackageEndEvent( String taskPackageId,Date beginTime, Date endTime) {
        this.taskPackageId = taskPackageId;
        this.beginTime = beginTime;
        this.endTime = endTime;
        // Elapsed seconds are computed once, here, and truncated: a span of 90,800 ms gives 90.
        // Both dates must be non-null, or this throws NullPointerException.
        this.elapsedSeconds = Math.round((endTime.getTime() - beginTime.getTime())/1000) ;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    /**
     * Setting either date later does not recompute elapsedSeconds, so setElapsedSeconds is needed
     * to keep them consistent.
     */
    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setElapsedSeconds(long elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public TaskPackageType getType() {
        return type;
    }

    public void setType(TaskPackageType type) {
        this.type = type;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getAbortedTaskCount() {
        return abortedTaskCount;
    }

    public void setAbortedTaskCount(int abortedTaskCount) {
        this.abortedTaskCount = abortedTaskCount;
    }

    public String getTaskPackageName() {
        return taskPackageName;
    }

    public void setTaskPackageName(String taskPackageName) {
        this.taskPackageName = taskPackageName;
    }

    @Override
    public String toString() {
        // The name comes last and is printed unquoted.
        return "TaskPackageEndEvent{" +
                "beginTime=" + beginTime +
                ", endTime=" + endTime +
                ", taskCount=" + taskCount +
                ", elapsedSeconds=" + elapsedSeconds +
                ", taskPackageId='" + taskPackageId + '\'' +
                ", operator='" + operator + '\'' +
                ", type=" + type +
                ",  name=" + taskPackageName +
                '}';
    }
}
