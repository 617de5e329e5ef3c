/*
 * Mutable holder for identifying data about one device. Each field starts null and changes only
 * through its own setter. No method checks or derives any value, so a caller sees exactly what was
 * last set.
 */
package com.prirarix.riip.core.misc;

import com.prirarix.riip.plugin.domain.enums.DeviceType;

/**
 * 设备信息，由驱动脚本的getDeviceInfo()/getDeviceInfoOffline()得到
 */
public class DeviceInfo {
	private String name;
	private String model;
	private String hardwareVersion;
	private String softwareVersion;
	private String serialNumber;
	/**
	 * Typed as the plugin DeviceType enum rather than free text, so only declared constants can be
	 * stored.
	 */
	private DeviceType type;
	private String vendorId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public DeviceType getType() {
		return type;
	}

	public void setType(DeviceType type) {
		this.type = type;
	}

	public String getVendorId() {
		return vendorId;
	}

	public void setVendorId(String vendorId) {
		this.vendorId = vendorId;
	}
}
