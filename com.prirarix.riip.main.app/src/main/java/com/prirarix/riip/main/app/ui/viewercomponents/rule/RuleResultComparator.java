/*
 * Sorts RuleResult rows in a JFace viewer by rule type, rule name, score deduction or result type.
 * setColumnName picks the column and flips or resets the direction, and compare negates its result
 * when sorting descending.
 */
package com.prirarix.riip.main.app.ui.viewercomponents.rule;

import com.prirarix.riip.core.misc.RuleResult;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class RuleResultComparator extends ViewerComparator {
	private static final int ASC = 0;
	private static final int DESC = 1;

	/**
	 * createdDate is not a case in compare, so until another column is set every pair compares as
	 * equal.
	 */
	private String columnName = "createdDate";
	private int direction = ASC;

	/**
	 * Returns SWT.DOWN when sorting descending, otherwise SWT.UP.
	 */
	public int getDirection() {
		return direction == 1 ? SWT.DOWN : SWT.UP;
	}

	public void setColumnName(String columnName) {

		if (this.columnName.equals(columnName)) {
			direction = 1 - direction;
		} else {
			direction = DESC;
		}
		this.columnName = columnName;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {

		RuleResult vo1 = (RuleResult) e1;
		RuleResult vo2 = (RuleResult) e2;
		int resultCode = 0;
		switch (columnName) {
			case "ruleType":
				resultCode = vo1.getRuleType().compareTo(vo2.getRuleType());
				break;
			case "ruleName":
				resultCode = vo1.getRuleName().compareTo(vo2.getRuleName());
				break;
			case "scoreDeduction":
				// This is the difference of the two deductions: 5 against 3 gives 2, so ascending
				// order puts the smaller deduction first.
				resultCode = vo1.getScoreDeduction() - vo2.getScoreDeduction();
				break;
			case "ruleResultType":
				resultCode = vo1.getRuleResultType().compareTo(vo2.getRuleResultType());
				break;
			default:
				break;
		}

		if (direction == DESC) {
			resultCode = -resultCode;
		}
		return resultCode;
	}

}
