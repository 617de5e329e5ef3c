/*
 * Wraps one mutable TaskSecond reference as an event object; the constructor and the setter store
 * the given reference unchanged.
 */
package com.prirarix.riip.main.app.statecontrast.domain.event;

import com.prirarix.riip.main.app.statecontrast.domain.task.TaskSecond;

/**
 * @Description 采集完成事件
 * 
 */
public class CollectFinishedEvent {
	private TaskSecond task;

    public CollectFinishedEvent(TaskSecond task) {
        this.task = task;
    }

    public TaskSecond getTask() {
        return task;
    }

    public void setTask(TaskSecond task) {
        this.task = task;
    }

}
