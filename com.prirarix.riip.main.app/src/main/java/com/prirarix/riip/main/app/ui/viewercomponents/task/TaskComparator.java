/*
 * Orders Task rows in a JFace viewer by one chosen column. setColumnName picks the column and
 * direction, compare reads both on every call, and getDirection turns the direction into the SWT
 * sort arrow. A header click handler would call setColumnName, set the arrow from getDirection,
 * then refresh the viewer.
 */
package com.prirarix.riip.main.app.ui.viewercomponents.task;

import com.prirarix.riip.taskdispatcher.domain.Task;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class TaskComparator extends ViewerComparator {
	
	/**
	 * Initial key; it matches no case in compare, so every pair compares as 0 until setColumnName
	 * is called.
	 */
	private String columnName = "createdDate";
	private int direction; 
	private static final int ASC = 0;
	private static final int DESC = 1;

	public TaskComparator() {
		this.direction = ASC;
	}

	public int getDirection() {
		return this.direction == DESC ? SWT.DOWN : SWT.UP;
	}

	public void setColumnName(String column) {
		if (this.columnName.equals(column)) {
			// Choosing the same column again toggles between 0 and 1; a different column always
			// starts descending.
			this.direction = 1 - this.direction;
		} else {
			this.direction = DESC;
		}
		this.columnName = column;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Both elements must be Task instances, otherwise the cast throws ClassCastException.
		Task vo1 = (Task) e1;
		Task vo2 = (Task) e2;

		int resultCode = 0;
		switch (columnName) {
		case "id":
			resultCode = vo1.getTaskId().compareTo(vo2.getTaskId());
			break;

        case "progress":
            // Remaps so finished tasks land last in both directions: ascending 0, 50, 100 sorts as
            // 50, 0 (as 99), 100; descending turns 100 into -1, so after negation the order is 50,
            // 0, 100.
            int progress1 = vo1.getProgress();
            if (progress1 == 100 && direction == DESC) {
                progress1 = -1;
            }
            if (progress1 == 0 && direction == ASC) {
                progress1 = 99;
            }

            int progress2 = vo2.getProgress();
            if (progress2 == 100 && direction == DESC) {
                progress2 = -1;
            }
            if (progress2 == 0 && direction == ASC) {
                progress2 = 99;
            }
            resultCode = progress1 - progress2;
		    break;
		case "state":
			resultCode = vo1.getState().compareTo(vo2.getState());
			break;
		case "deviceModel":
			resultCode = vo1.getTaskOptions().getDeviceModel()
					.compareTo(vo2.getTaskOptions().getDeviceModel());
			break;
		case "deviceType":
			resultCode = vo1.getTaskOptions().getDeviceType()
					.compareTo(vo2.getTaskOptions().getDeviceType());
			break;
		case "deviceName":
			resultCode = vo1.getTaskOptions().getDeviceName()
					.compareTo(vo2.getTaskOptions().getDeviceName());
			break;
		case "IP":
			resultCode = vo1.getTaskOptions().getDeviceIp()
					.compareTo(vo2.getTaskOptions().getDeviceIp());
			break;
		case "elaspsedSeconds":
			resultCode = (vo1.getElapsedSeconds() > vo2.getElapsedSeconds()) ? 1
					: (vo1.getElapsedSeconds() < vo2.getElapsedSeconds()) ? -1 : 0;
			break;
		default:
		}
		// Each case yields an ascending result, and descending only negates it.
		if (direction == DESC) {
			resultCode = -resultCode;
		}

		return resultCode;
	}
}
