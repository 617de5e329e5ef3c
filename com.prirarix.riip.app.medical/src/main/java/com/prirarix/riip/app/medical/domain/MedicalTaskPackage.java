/*
 * Specializes TaskPackage so that the end of a package is announced as a
 * MedicalTaskPackageEndEvent on the shared event bus. The inner handler counts TaskEndEvent posts
 * for this package and updates the inherited finished count, aborted count and progress fields. It
 * fires the end event once progress reaches 100.
 */
package com.prirarix.riip.app.medical.domain;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.app.medical.event.MedicalTaskPackageEndEvent;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskEndEvent;

import java.util.Date;

public class MedicalTaskPackage extends TaskPackage
{
    
    public MedicalTaskPackage(TaskPackageType taskPackageType, String taskPackageId, String taskPackageName) {
		super(taskPackageType, taskPackageId, taskPackageName);
	}
  


	protected void triggerTaskPackageEndEvent()
    {
        // Copies the package's id, times, name, type, operator and counts into the event, so
        // subscribers read them from the event alone.
        MedicalTaskPackageEndEvent taskPackageEndEvent = new MedicalTaskPackageEndEvent(taskPackageId, beginTime, endTime);
        taskPackageEndEvent.setTaskPackageName(this.taskPackageName);
        taskPackageEndEvent.setType(this.taskPackageType);
        taskPackageEndEvent.setOperator(this.operator);
        taskPackageEndEvent.setTaskCount(this.taskCount);
        taskPackageEndEvent.setAbortedTaskCount(this.abortedTaskCount);
        EventBusUtil.getEventBus().post(taskPackageEndEvent);
        
    }


    private class EventHandler
    {
        @Subscribe
        public void handleTaskEndEvent(TaskEndEvent taskEndEvent)
        {
            // Events from other packages on the same bus are filtered out by comparing ids.
            if (taskEndEvent.getTaskPackageId().equals(taskPackageId))
            {
                taskFinishedCount++;
                if (taskEndEvent.getTaskEndState() == TaskState.ABORTED)
                {
                    abortedTaskCount++;
                }
                // Integer percentage that requires taskCount to be positive. With taskCount 3 it
                // goes 33, 66, then 100 on the third finished task, which sets endTime and fires
                // the end event.
                progress = taskFinishedCount*100/taskCount;
                System.out.println("任务包:" + taskPackageId + "进度：" + progress);
                if(progress==100){
                    endTime = new Date();
                    triggerTaskPackageEndEvent();
                }
            }
        }
    }
}
