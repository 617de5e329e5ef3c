/*
 * Orders TaskResult rows in a JFace viewer by one column. Text, date and identifier columns use
 * compareTo on the values, and count and score columns subtract them. setColumnName sets the
 * column and toggles or resets the direction, getDirection reports it as an SWT arrow, and compare
 * negates its ascending result for descending order.
 */
package com.prirarix.riip.main.app.ui.viewercomponents.task;

import com.prirarix.riip.core.misc.TaskResult;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class TaskResultComparator extends ViewerComparator {

	private String columnName = "createdDate";
	/**
	 * 0 means ascending and 1 descending; the toggle 1 - direction relies on exactly these two
	 * values.
	 */
	private int direction;
	private static final int ASC = 0;
	private static final int DESC = 1;

	public TaskResultComparator() {
		this.direction = ASC;
	}

	public int getDirection() {
		return this.direction == DESC ? SWT.DOWN : SWT.UP;
	}

	public void setColumnName(String column) {
		// Repeating the current column flips the order, e.g. DESC (1) becomes 1 - 1 = ASC (0); any
		// other column resets to descending, so its first selection sorts high to low.
		if (this.columnName.equals(column)) {
			this.direction = 1 - this.direction;
		} else {
			this.direction = DESC;
		}
		this.columnName = column;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Elements must be TaskResult instances, otherwise the cast throws.
		TaskResult vo1 = (TaskResult) e1;
		TaskResult vo2 = (TaskResult) e2;

		int resultCode = 0;
		switch (columnName) {
		case "id":
			// Object columns call compareTo on the first element's value, so that value must be
			// non-null for the chosen column.
			resultCode = vo1.getTaskId().compareTo(vo2.getTaskId());
			break;

		case "taskType":
			resultCode = vo1.getTaskType().compareTo(vo2.getTaskType());
			break;

		case "taskEndState":
			resultCode = vo1.getTaskEndState().compareTo(vo2.getTaskEndState());
			break;

		case "taskCreatedDate":
			resultCode = vo1.getTaskCreatedDate().compareTo(
					vo2.getTaskCreatedDate());
			break;

		case "deviceName":
			resultCode = vo1.getDeviceName().compareTo(vo2.getDeviceName());
			break;

		case "customerName":
			resultCode = vo1.getCustomerName().compareTo(vo2.getCustomerName());
			break;

		case "deviceRegion":
			resultCode = vo1.getDeviceRegion().compareTo(vo2.getDeviceRegion());
			break;

		case "deviceType":
			resultCode = vo1.getDeviceType().compareTo(vo2.getDeviceType());
			break;

		case "deviceModel":
			resultCode = vo1.getDeviceModel().compareTo(vo2.getDeviceModel());
			break;

		case "IP":
			resultCode = vo1.getDeviceIp().compareTo(vo2.getDeviceIp());
			break;

		case "ruleResultOkItems":
			// Counts sort by difference: 3 OK items against 5 gives -2, so the smaller count comes
			// first when ascending.
			resultCode = vo1.getRuleResultOkItemsCount()
					- vo2.getRuleResultOkItemsCount();
			break;

		case "ruleResultProblemItems":
			resultCode = vo1.getRuleResultProblemItemsCount()
					- vo2.getRuleResultProblemItemsCount();
			break;

		case "ruleResultRiskItems":
			resultCode = vo1.getRuleResultRiskItemsCount()
					- vo2.getRuleResultRiskItemsCount();
			break;

		case "ruleResultToBeComfiredItems":
			resultCode = vo1.getRuleResultToBeComfiredItemsCount()
					- vo2.getRuleResultToBeComfiredItemsCount();
			break;

		case "ruleResultScore":
			resultCode = vo1.getRuleResultScore() - vo2.getRuleResultScore();
			break;

		default:
		}
		// Unmatched column names keep 0 here, so negating leaves such rows equal.
		if (direction == DESC) {
			resultCode = -resultCode;
		}

		return resultCode;
	}
}
