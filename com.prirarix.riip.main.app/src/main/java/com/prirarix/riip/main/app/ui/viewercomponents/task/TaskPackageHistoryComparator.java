/*
 * Orders TaskPackageHistory rows in a JFace viewer by the column set through setColumnName, with
 * the same toggle rule and SWT arrow mapping as the task comparators. compare derives a per-minute
 * speed for both entries, picks the comparison for the current column, and negates it when
 * descending.
 */
package com.prirarix.riip.main.app.ui.viewercomponents.task;

import com.prirarix.riip.main.app.domain.TaskPackageHistory;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class TaskPackageHistoryComparator extends ViewerComparator {

	/**
	 * No case matches this initial key, so rows compare as equal until a column is chosen.
	 */
	private String columnName = "createdDate";
	private int direction;
	private static final int ASC = 0;
	private static final int DESC = 1;

	public TaskPackageHistoryComparator() {
		this.direction = ASC;
	}

	public int getDirection() {
		return this.direction == DESC ? SWT.DOWN : SWT.UP;
	}

	public void setColumnName(String column) {
		if (this.columnName.equals(column)) {
			this.direction = 1 - this.direction;
		} else {
			this.direction = DESC;
		}
		this.columnName = column;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		TaskPackageHistory vo1 = (TaskPackageHistory) e1;
		TaskPackageHistory vo2 = (TaskPackageHistory) e2;

		int resultCode = 0;

		int speed1 = 0;
		int speed2 = 0;

		try {
			// Tasks per minute, truncated by the int cast: 10 tasks over 40 seconds gives 15; any
			// exception while computing leaves 0.
			speed1 = (int) (vo1.getTaskCount() * 60 / vo1.getElapsedSeconds());
		} catch (Exception e) {
			speed1 = 0;
		}

		try {
			speed2 = (int) (vo2.getTaskCount() * 60 / vo2.getElapsedSeconds());
		} catch (Exception e) {
			speed2 = 0;
		}

		switch (columnName) {
		case "id":
			resultCode = vo1.getId().compareTo(vo2.getId());
			break;

		case "type":
			resultCode = vo1.getType().compareTo(vo2.getType());
			break;

		case "beginTime":
			// compareTo is called on the first entry's begin time, so it must be non-null when
			// this column is active.
			resultCode = vo1.getBeginTime().compareTo(vo2.getBeginTime());
			break;

		case "taskCount":
			resultCode = vo1.getTaskCount() - vo2.getTaskCount();
			break;

		case "abortedTaskCount":
			resultCode = vo1.getAbortedTaskCount() - vo2.getAbortedTaskCount();
			break;

		case "elapsedSeconds":
			// Yields only -1, 0 or 1 from a direct comparison rather than a difference of the
			// elapsed values.
			resultCode = (vo1.getElapsedSeconds() > vo2.getElapsedSeconds()) ? 1
					: (vo1.getElapsedSeconds() < vo2.getElapsedSeconds()) ? -1 : 0;
			break;

		case "speed":
			resultCode = speed1 - speed2;
			break;

		default:
		}
		if (direction == DESC) {
			resultCode = -resultCode;
		}

		return resultCode;
	}
}
