/*
 * Defines the string keys for the device, customer, user and application fields as interface
 * constants, which are implicitly public, static and final.
 */
package com.prirarix.riip.main.app.statecontrast.domain.task;

public interface TaskOptions {
	final String DEVICE_ID = "deviceId";
	final String DEVICE_IP = "deviceIp";
	final String DEVICE_NAME = "deviceName";
	final String DEVICE_TYPE = "deviceType";
	final String DEVICE_MODEL = "deviceModel";
	final String DEVICE_REGION = "deviceRegion";
	final String DEVICE_SN = "serialNumber";

	final String DEVICE_SV = "softwareVersion";
	final String DEVICE_HV = "hardwareVersion";

	final String CUSTOMER_ID = "customerId";
	final String CUSTOMER_NAME = "customerName";
	final String USER_ID = "userId";
	final String USER_NAME = "userName";
	final String APP_VERSION = "appVersion";

}
