/*
 * Carries one Task, which only the constructor sets and the getter reads; the Task is shared, not
 * copied.
 */
package com.prirarix.riip.taskdispatcher.event;

import com.prirarix.riip.taskdispatcher.domain.Task;

/**
 * 采集完成事件，任务调度收到后把任务交给规则线程池执行规则检查
 *
 */
public class CollectFinishedEvent {
    //采集完成的任务
    private Task task;

    public CollectFinishedEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
