/*
 * Carries the id and begin time of a task package. TaskDispatcher.addTaskPackage posts one on the
 * shared bus after starting the thread that submits the package's tasks.
 */
package com.prirarix.riip.taskdispatcher.event;

import java.util.Date;

/**
 * 任务包开始事件
 *
 */
public class TaskPackageBeginEvent {
    //开始时间
    private Date beginTime;
    //任务包id
    private String taskPackageId;

    /**
     * 构造函数
     * @param taskPackageId
     * @param beginTime
     */
    public TaskPackageBeginEvent(String taskPackageId, Date beginTime) {
        this.taskPackageId = taskPackageId;
        this.beginTime = beginTime;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    @Override
    public String toString() {
        // Renders as TaskPackageBeginEvent{beginTime=..., taskPackageId='...'}, with the id in
        // single quotes.
        final StringBuilder sb = new StringBuilder("TaskPackageBeginEvent{");
        sb.append("beginTime=").append(beginTime);
        sb.append(", taskPackageId='").append(taskPackageId).append('\'');
        sb.append('}');
        return sb.toString();
    }


}
