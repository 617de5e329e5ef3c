/*
 * Describes one finished task package as a history row. It pairs task counts and timing with the
 * operator, the dispatcher's package type and the usage scene. TaskPackageHistoryService writes it
 * whole, keyed by id, and lists rows per scene, using the scene's enum name as the stored key.
 */
package com.prirarix.riip.main.app.domain;

import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;

import java.util.Date;

/**
 * 已结束的任务包记录（表task_package_history），id即任务包id（yyyyMMdd-HHmmssSSS）
 */
public class TaskPackageHistory {

    /**
     * TaskPackageHistoryService generates no id, unlike the customer and device services, so the
     * caller sets this before insert.
     */
    private String id;
    private String taskName;
    private int taskCount;
    /**
     * Kept next to taskCount; nothing here ties the two counts together or checks their relation.
     */
    private int abortedTaskCount;
    private String operator;
    private TaskPackageType type;
    private Date beginTime;
    private Date endTime;
    /**
     * Stored on its own, not derived from beginTime and endTime; nothing here keeps the three in
     * step.
     */
    private long elapsedSeconds;
    private TaskPackageScene scene;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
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

    public Date getBeginTime() {
        return beginTime;
    }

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

    public TaskPackageScene getScene() {
        return scene;
    }

    public void setScene(TaskPackageScene scene) {
        this.scene = scene;
    }
}
