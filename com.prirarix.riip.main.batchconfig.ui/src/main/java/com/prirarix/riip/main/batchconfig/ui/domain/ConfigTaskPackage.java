/*
 * Groups configuration tasks into a named package, stamps each task with the package id, and
 * tracks counts, progress and timing for the whole batch. On construction the begin time is
 * recorded and an inner handler is registered on the shared event bus. Each finish event carrying
 * this package's id raises the finished count, never past the task count. Packages order by their
 * id.
 */
package com.prirarix.riip.main.batchconfig.ui.domain;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.main.batchconfig.ui.event.ConfigTaskFinshedEvent;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConfigTaskPackage implements Comparable<ConfigTaskPackage> {
    private String configTaskPackageId;
    private String configTaskPackageName;
    /**
     * getTaskItems returns this list itself, so a caller's changes are not reflected in taskCount
     * until the next addTask.
     */
    private List<ConfigTask> configTaskItems = new ArrayList<ConfigTask>();
    private Date beginTime;
    private Date endTime;
    private int progress = 0;
    private int taskCount = 0;
    private int taskFinishedCount = 0;
    private int abortedTaskCount = 0;
    private String operator;

    public ConfigTaskPackage(String id, String name) {
        this.configTaskPackageId = id;
        this.configTaskPackageName = name;
        this.beginTime = new Date();
        // The handler is active once construction ends. It reads the package's current id, so
        // setTaskPackageId changes which events it counts.
        EventBusUtil.getEventBus().register(new EventHandler());
    }

    /**
     * Adding a task resets progress and the finished count and recomputes the total from the list
     * size. For example, with 3 tasks and 2 finished, adding one gives taskCount 4 and finished 0.
     */
    public void addTask(ConfigTask configTask) {
        configTask.setTaskPackageId(this.configTaskPackageId);
        this.configTaskItems.add(configTask);
        this.progress = 0;
        this.taskFinishedCount = 0;
        this.taskCount = this.configTaskItems.size();
    }

    public String getTaskPackageId() {
        return configTaskPackageId;
    }

    public void setTaskPackageId(String configTaskPackageId) {
        this.configTaskPackageId = configTaskPackageId;
    }

    public List<ConfigTask> getTaskItems() {

        return this.configTaskItems;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setProgress(int progress) {
        this.progress = progress;

    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getTaskFinishedCount() {
        return taskFinishedCount;
    }

    public void setTaskFinishedCount(int taskFinishedCount) {
        this.taskFinishedCount = taskFinishedCount;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getAbortedTaskCount() {
        return abortedTaskCount;
    }

    public void setAbortedTaskCount(int abortedTaskCount) {
        this.abortedTaskCount = abortedTaskCount;
    }

    public String getTaskPackageName() {
        return this.configTaskPackageName;
    }

    public void setTaskPackageName(String configTaskPackageName) {
        this.configTaskPackageName = configTaskPackageName;
    }

    @Override
    public int compareTo(ConfigTaskPackage o) {

        // A null id on this package throws NullPointerException here.
        return configTaskPackageId.compareTo(o.getTaskPackageId());
    }

    private class EventHandler {

        @Subscribe
        public void handleTaskEndEvent(ConfigTaskFinshedEvent event) {
            // Events for other package ids are ignored, and the count stops at taskCount. For
            // example, with taskCount 2, a third matching event leaves the count at 2.
            if (configTaskPackageId.equals(event.getTaskPackageId()) && taskFinishedCount != taskCount)
                taskFinishedCount++;
        }

    }

    /**
     * Without an end time this measures up to now. For example, a begin at 10:00:00 and a call at
     * 10:01:30 gives 90.
     */
    public long getElapsedSeconds() {
        if (this.endTime == null) {
            Date now = new Date();
            return Math.round((now.getTime() - beginTime.getTime()) / 1000);
        }
        return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
    }

    public int getProgress() {
        return this.progress;
    }

}
