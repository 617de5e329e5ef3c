/*
 * Medical subtype of TaskPackageEndEvent that adds nothing, so bus subscribers can pick out
 * medical package ends by parameter type.
 */
package com.prirarix.riip.app.medical.event;

import com.prirarix.riip.taskdispatcher.event.TaskPackageEndEvent;

import java.util.Date;

public class MedicalTaskPackageEndEvent extends TaskPackageEndEvent
{

    public MedicalTaskPackageEndEvent(String taskPackageId, Date beginTime, Date endTime) {
        super(taskPackageId, beginTime, endTime);
    }
}
