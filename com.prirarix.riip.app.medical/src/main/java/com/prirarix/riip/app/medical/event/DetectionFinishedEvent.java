/*
 * Event that carries the MedicalTaskService whose detection item has finished, exposed through
 * getTask and setTask.
 */
package com.prirarix.riip.app.medical.event;

import com.prirarix.riip.app.medical.service.MedicalTaskService;

/** 检测项结束事件
*/
public class DetectionFinishedEvent {
    
	private MedicalTaskService medicalTask;
    public DetectionFinishedEvent(MedicalTaskService medicalTask){
    	this.medicalTask=medicalTask;
    }

	public MedicalTaskService getTask() {
		return medicalTask;
	}

	public void setTask(MedicalTaskService task) {
		this.medicalTask = task;
	}

}
