/*
 * Groups tasks into a package that tracks its own completion through the shared event bus. The
 * main constructor registers a private handler on the bus, and addTask stamps each task with the
 * package's id and type while taskCount follows the list size. Each TaskEndEvent carrying this
 * package's id raises the finished and aborted counters and recomputes the progress field. At 100
 * the handler records endTime, unregisters itself and posts a TaskPackageEndEvent. getProgress
 * does not read that field; it averages the per-task progress instead, so the two figures can
 * differ.
 */
package com.prirarix.riip.taskdispatcher.domain;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskEndEvent;
import com.prirarix.riip.taskdispatcher.event.TaskPackageEndEvent;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 任务包，包含多个任务项
 *
 */
public class TaskPackage implements Comparable<TaskPackage> {
    // 任务包id
    protected String taskPackageId;
    // 任务包名称
    protected String taskPackageName;
    //任务项
    protected List<Task> taskItems = new ArrayList<>();
    //任务类型
    protected TaskPackageType taskPackageType;
    //开始时间
    protected Date beginTime;
    //结束时间
    protected Date endTime;
    // 进度
    protected int progress = 0;
    //任务总数
    protected int taskCount = 0;
    //任务完成数
    protected int taskFinishedCount = 0;
    //被终止任务数
    protected int abortedTaskCount = 0;
    //操作者
    protected String operator;

    public TaskPackage(TaskPackageType taskPackageType){
        this(taskPackageType,IdGenerator.getId1(),"");
    }

    /**
     * 构造函数
     * @param taskPackageId
     */
    public TaskPackage(TaskPackageType taskPackageType,String taskPackageId) {
        this(taskPackageType,taskPackageId,"");
    }

    /**
     *   构造函数
     * @param taskPackageId  任务包ID
     * @param taskPackageName 任务包名称
     */
    public TaskPackage(TaskPackageType taskPackageType,String taskPackageId, String taskPackageName) {
        this.taskPackageId = taskPackageId;
        this.taskPackageName = taskPackageName;
        // beginTime is fixed when the package is built, so elapsed time includes any wait before
        // the dispatcher submits the tasks.
        beginTime = new Date();
        this.taskPackageType = taskPackageType;
        // Each instance adds its own subscriber to the shared bus, and it leaves the bus only when
        // its progress reaches 100.
        EventBusUtil.getEventBus().register(new EventHandler());
    }

    /**
     * 任务项中加入任务
     * @param task
     */
    public void addTask(Task task){
        // The end handler counts only TaskEndEvents whose package id equals taskPackageId.
        task.setTaskPackageId(taskPackageId);
        task.setTaskPackageType(taskPackageType);
        taskItems.add(task);
        // The end handler divides by taskCount at every event, so the count should be final before
        // tasks finish: one finished task out of two gives 50, but out of three gives 33.
        taskCount = taskItems.size();
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public List<Task> getTaskItems() {
        return taskItems;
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

    public TaskPackageType getTaskPackageType() {
        return taskPackageType;
    }

    public void setTaskPackageType(TaskPackageType taskPackageType) {
        this.taskPackageType = taskPackageType;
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

    /**
     * 任务包进行排序，判断依据为ID
     * @param o
     * @return
     */
    @Override
    public int compareTo(TaskPackage o) {
        // Orders ids lexicographically as strings; TaskDispatcher.getTaskPackages sorts with this.
        return this.taskPackageId.compareTo(o.getTaskPackageId());
    }

    /**
     * 获取任务包已运行的秒数
     *
     * @return 任务包已运行的秒数，未结束时计算到当前时间
     */
    public long getElapsedSeconds() {

        // The integer division keeps only whole seconds, so 2,900 ms gives 2. Until endTime is
        // set, the span runs to the current time.
        if (endTime == null) {
            Date now = new Date();
            return Math.round((now.getTime() - beginTime.getTime()) / 1000);

        } else {
            return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
        }
    }

    /**
     * 任务包进度计算，以各个任务进度的均值为任务包进度
     * @return
     */
    public int getProgress() {
        int temptProgress = 0;
        int notCountedSize = 0;
        for (Task p : taskItems) {
            // Only STANDBY, ACTIVE and COMPLETED tasks enter the average. CANCELLING, ABORTED and
            // CANCELED ones are left out of both the sum and the divisor.
            if (p.getState().equals(TaskState.STANDBY) ||
                    p.getState().equals(TaskState.ACTIVE) ||
                    p.getState().equals(TaskState.COMPLETED)) {
                temptProgress += p.getProgress();
            } else {
                notCountedSize += 1;
            }

        }
        //全部任务都不计入进度
        if (notCountedSize == taskItems.size()) {
            // An empty task list also returns here, because 0 equals 0.
            return 100;
        }
        //任务包没有任务
        if (taskItems.size() == 0){
            return 100;
        }

        // This is an integer average: progresses of 50 and 100 plus one ABORTED task give 150 / 2
        // = 75.
        return temptProgress / (taskItems.size() - notCountedSize);
    }


    /**
     * 事件通知
     */
    protected void triggerTaskPackageEndEvent() {
        // endTime must already be set, because the event's constructor computes elapsed seconds
        // from it.
        TaskPackageEndEvent event = new TaskPackageEndEvent(taskPackageId, beginTime, endTime);
        event.setTaskPackageName(this.taskPackageName);
        event.setType(this.taskPackageType);
        event.setOperator(operator);
        event.setTaskCount(taskCount);
        event.setAbortedTaskCount(abortedTaskCount);

        EventBusUtil.getEventBus().post(event);
    }

    /**
     * 事件处理类
     */
    private class EventHandler {
        @Subscribe
        public void handleTaskEndEvent(TaskEndEvent event) {
            // The bus delivers every TaskEndEvent to every package's handler, so this id check
            // keeps the counts separate for each package.
            if (event.getTaskPackageId() .equals(taskPackageId)) {
                taskFinishedCount ++;
                if (event.getTaskEndState() == TaskState.ABORTED){
                    abortedTaskCount ++;
                }
                // This is the integer percentage of ended tasks, aborted ones included: with 3
                // tasks it steps through 33, 66 and then 100.
                progress = (taskFinishedCount * 100) / taskCount;
                System.out.println("任务包:" + taskPackageId + "进度：" + progress);
                // Progress reaches 100 once taskFinishedCount equals taskCount.
                if (progress == 100) {
                    endTime = new Date();
                    // Unregistering before posting means this handler receives no further
                    // TaskEndEvents.
                    EventBusUtil.getEventBus().unregister(this);
                    triggerTaskPackageEndEvent();
                }
            }
        }
    }

}
