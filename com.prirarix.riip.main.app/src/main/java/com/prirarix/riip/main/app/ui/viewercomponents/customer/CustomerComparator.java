/*
 * Sorts Customer elements in a JFace viewer by one named column. Choosing the same column again
 * reverses the order. getDirection maps the current order to SWT.UP or SWT.DOWN.
 */
package com.prirarix.riip.main.app.ui.viewercomponents.customer;

import com.prirarix.riip.main.app.domain.Customer;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class CustomerComparator extends ViewerComparator {
	private static final int ASC = 0;
	private static final int DESC = 1;

	/**
	 * The initial column "id" has no case in compare, so until setColumnName picks another column
	 * every pair compares equal.
	 */
	private String columnName = "id";
	private int direction = ASC;

	/**
	 * Returns SWT.DOWN when sorting descending, otherwise SWT.UP.
	 */
	public int getDirection() {
		return direction == 1 ? SWT.DOWN : SWT.UP;
	}

	public void setColumnName(String columnName) {

		if (this.columnName.equals(columnName)) {
			// For the same column again, 1 - direction swaps 0 and 1, so ASC becomes DESC and
			// back.
			direction = 1 - direction;
		} else {
			// A newly chosen column always starts descending.
			direction = DESC;
		}
		this.columnName = columnName;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {

		Customer vo1 = (Customer) e1;
		Customer vo2 = (Customer) e2;
		int resultCode = 0;
		switch (columnName) {
			case "archiveId":
				resultCode = vo1.getArchiveId().compareTo(vo2.getArchiveId());
				break;
			case "name":
				resultCode = vo1.getName().compareTo(vo2.getName());
				break;
			case "type":
				resultCode = vo1.getType().compareTo(vo2.getType());
				break;
			case "contactPerson":
				resultCode = vo1.getContactPerson().compareTo(vo2.getContactPerson());
				break;
			case "contactPersonPhone":
				resultCode = vo1.getContactPersonPhone().compareTo(vo2.getContactPersonPhone());
				break;
			case "contactPersonRole":
				resultCode = vo1.getContactPersonRole().compareTo(vo2.getContactPersonRole());
				break;
			case "province":
				resultCode = vo1.getProvince().compareTo(vo2.getProvince());
				break;
			// Unknown names, including "id", give 0, and negation below keeps 0.
			default:
				break;
		}

		// For DESC, negating reverses the order. For example, names "A" and "B" give a negative
		// code, which turns positive so "B" sorts first.
		if (direction == DESC) {
			resultCode = -resultCode;
		}
		return resultCode;
	}

}
