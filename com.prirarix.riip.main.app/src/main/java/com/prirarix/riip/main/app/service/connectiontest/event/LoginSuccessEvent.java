/*
 * Event holding one DeviceSearch, set through the constructor and read by getDeviceSearchTest;
 * setConnectionTest, despite its name, replaces that same DeviceSearch field.
 */
package com.prirarix.riip.main.app.service.connectiontest.event;

import com.prirarix.riip.main.app.service.connectiontest.DeviceSearch;

public class LoginSuccessEvent {

	public LoginSuccessEvent(DeviceSearch deviceSearchTest) {
		super();
		this.deviceSearchTest = deviceSearchTest;
	}

	private DeviceSearch deviceSearchTest;

	public DeviceSearch getDeviceSearchTest() {
		return deviceSearchTest;
	}

	public void setConnectionTest(DeviceSearch deviceSearchTest) {
		this.deviceSearchTest = deviceSearchTest;
	}

	
}
