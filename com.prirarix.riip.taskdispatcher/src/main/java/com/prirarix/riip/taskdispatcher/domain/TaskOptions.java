/*
 * Holds, as plain text, the device, customer and user details that belong to one task, plus an
 * application version string. It does nothing beyond storing values: each private String field
 * starts as null and its getter returns exactly what was last set, with no validation, trimming or
 * copying in between. The object is mutable and unsynchronised, so a value set on one thread is
 * not guaranteed to be seen on another without ordering from outside.
 */
package com.prirarix.riip.taskdispatcher.domain;

/**
 * 任务选项：任务对应的设备、客户、用户信息，写入任务结果
 *
 */
public class TaskOptions {
	//设备id
	private String deviceId;
	//设备ip
	private String deviceIp;
	//设备名称
	private String deviceName;
	//设备类型
	private String deviceType;
	//设备型号
	private String deviceModel;
	//设备区域
	private String deviceRegion;
	//设备序列号
	private String deviceSerialNumber;
	//设备软件版本
	private String deviceSoftwareVersion;
	//设备硬件版本
	private String deviceHardwareVersion;
	//客户id
	private String customerId;
	//客户名称
	private String customerName;
	//用户id
	private String userId;
	//用户名称
	private String userName;
	//软件版本
	private String appVersion;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	/**
	 * The address is stored as given, so an empty or malformed value is kept unchanged.
	 */
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceRegion() {
		return deviceRegion;
	}

	public void setDeviceRegion(String deviceRegion) {
		this.deviceRegion = deviceRegion;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getDeviceSoftwareVersion() {
		return deviceSoftwareVersion;
	}

	/**
	 * Version strings stay plain text; nothing here parses, compares or orders them.
	 */
	public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
		this.deviceSoftwareVersion = deviceSoftwareVersion;
	}

	public String getDeviceHardwareVersion() {
		return deviceHardwareVersion;
	}

	public void setDeviceHardwareVersion(String deviceHardwareVersion) {
		this.deviceHardwareVersion = deviceHardwareVersion;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAppVersion() {
		return appVersion;
	}
}
