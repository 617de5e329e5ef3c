/*
 * Sorts the DetectionResultItem rows of a JFace viewer by one key of each item's acMap. Sorting
 * starts descending on "apProblemCount", and setting the same column again flips the order.
 */
package com.prirarix.riip.app.medical.util;

import com.prirarix.riip.app.medical.domain.DetectionResultItem;

import org.apache.commons.lang.NumberUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class MedicalComparator extends ViewerComparator {

	private String columName;
	private static final int DESCENDING = 1;
	private int direction = DESCENDING;

	public MedicalComparator() {

		this.columName = "apProblemCount";
		this.direction = DESCENDING;
	}

	/**
	 * direction is 1 for descending and 0 for ascending, so 1 - direction toggles between the two;
	 * this method maps them to SWT.DOWN and SWT.UP.
	 */
	public int getDirection() {
		return direction == 1 ? SWT.DOWN : SWT.UP;
	}

	public void setColumn(String columnName) {

		if (columnName.equals(this.columName)) {
			// Same column as last sort; toggle the direction
			direction = 1 - direction;
		} else {
			// New column; do a descending sort
			this.columName = columnName;
			direction = DESCENDING;
		}

	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		DetectionResultItem p1 = (DetectionResultItem) e1;
		DetectionResultItem p2 = (DetectionResultItem) e2;
		int rc = 0;

		String value1 = p1.getAcMap().get(columName);
		String value2 = p2.getAcMap().get(columName);

		// Only the first value decides the mode. Numeric values compare as integers, so "10" sorts
		// above "9" in descending order, whereas a string comparison would put "9" first.
		if (StringUtils.isNumeric(value1)) {
			int valueByint1 = NumberUtils.stringToInt(value1);
			int valueByint2 = NumberUtils.stringToInt(value2);
			rc = valueByint1 < valueByint2 ? -1 : (valueByint1 == valueByint2 ? 0 : 1);
		} else {
			rc = value1.compareTo(value2);
		}

		// If descending order, flip the direction
		if (direction == DESCENDING) {
			rc = -rc;
		}

		return rc;
	}

}
