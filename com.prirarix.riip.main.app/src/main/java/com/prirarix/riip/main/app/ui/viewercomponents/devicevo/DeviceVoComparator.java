/*
 * Orders DeviceVo rows in a JFace viewer by one named column, starting with createdDate ascending.
 * setColumnName chooses the column and direction, and getDirection turns the direction into SWT.UP
 * or SWT.DOWN for the header indicator. compare reads the chosen field from both rows and negates
 * the result when sorting descending.
 */
package com.prirarix.riip.main.app.ui.viewercomponents.devicevo;

import com.prirarix.riip.main.app.dto.DeviceVo;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class DeviceVoComparator extends ViewerComparator {
	private static final int ASC = 0;
	private static final int DESC = 1;

	private String columnName = "createdDate";
	/**
	 * 0 means ascending and 1 descending, matching ASC and DESC; the methods below test these
	 * literal values.
	 */
	private int direction = 0;

	/**
	 * Returns SWT.DOWN when sorting descending, otherwise SWT.UP.
	 */
	public int getDirection() {
		return direction == 1 ? SWT.DOWN : SWT.UP;
	}

	/**
	 * Repeating the current column toggles the direction through 1 - direction (0 to 1, 1 to 0);
	 * any other column starts descending.
	 */
	public void setColumnName(String columnName) {

		if (this.columnName.equals(columnName)) {
			direction = 1 - direction;
		} else {
			direction = 1;
		}
		this.columnName = columnName;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {

		DeviceVo vo1 = (DeviceVo) e1;
		DeviceVo vo2 = (DeviceVo) e2;
		int resultCode = 0;

		switch (columnName) {
			case "createdDate":
				resultCode = vo1.getCreatedDate().compareTo(vo2.getCreatedDate());
				break;
			case "ip":
				resultCode = vo1.getIp().compareTo(vo2.getIp());
				break;
			// The type and state columns sort by the string from getText(), so their order follows
			// that text rather than anything else about the value.
			case "type":
				resultCode = vo1.getType().getText().compareTo(vo2.getType().getText());
				break;
			case "customerName":
				resultCode = vo1.getCustomerName().compareTo(vo2.getCustomerName());
				break;
			case "name":
				resultCode = vo1.getName().compareTo(vo2.getName());
				break;
			case "model":
				resultCode = vo1.getModel().compareTo(vo2.getModel());
				break;
			case "id":
				resultCode = vo1.getId().compareTo(vo2.getId());
				break;
			case "protocol":
				resultCode = vo1.getProtocol().compareTo(vo2.getProtocol());
				break;
			// Port is an int, so Integer.compare orders it numerically: 80 sorts before 443.
			case "port":
				resultCode = Integer.compare(vo1.getPort(), vo2.getPort());
				break;
			case "softwareVersion":
				resultCode = vo1.getSoftwareVersion().compareTo(vo2.getSoftwareVersion());
				break;
			case "hardwareVersion":
				resultCode = vo1.getHardwareVersion().compareTo(vo2.getHardwareVersion());
				break;
			case "serialNumber":
				resultCode = vo1.getSerialNumber().compareTo(vo2.getSerialNumber());
				break;
			case "region":
				resultCode = vo1.getRegion().compareTo(vo2.getRegion());
				break;
			case "state":
				resultCode = vo1.getState().getText().compareTo(vo2.getState().getText());
				break;
			default:
				break;
		}

		if (direction == 1) {
			resultCode = -resultCode;
		}
		return resultCode;
	}

}
