/*
 * Records how one task of a package ended: its ids, start and end times and final state. The
 * constructor fixes them all, and there are getters but no setters.
 */
package com.prirarix.riip.taskdispatcher.event;

import com.prirarix.riip.taskdispatcher.domain.TaskState;

import java.util.Date;

/**
 * 任务结束事件（正常完成、异常中止、取消）
 *
 */
public class TaskEndEvent {
    //任务包ID
    private String taskPackageId;
    //任务ID
    private String taskId;
    //开始时间
    private Date beginTime;
    //结束时间
    private Date endTime;
    //任务结束状态
    private TaskState taskEndState;

    /**
     * The Date objects are kept as passed, not copied, so a caller that changes them later changes
     * what the getters return; no argument is checked for null.
     */
    public TaskEndEvent(String taskPackageId, String taskId, Date beginTime, Date endTime, TaskState taskEndState) {
        this.taskPackageId = taskPackageId;
        this.taskId = taskId;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.taskEndState = taskEndState;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public TaskState getTaskEndState() {
        return taskEndState;
    }
}
