/*
 * Holds one device's collected data: device identity and connection, the processor, the customer,
 * a case id and the collection date. The properties can only be set. Because access is by field,
 * JAXB reads and writes the private fields directly, so marshalling needs no getters.
 */
package com.prirarix.riip.main.app.informationCollect.domain;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * <p>
 * 一台设备的采集信息：设备、连接方式、处理人（本机用户）和客户，写入采集文件（见InfoCollectList）
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InfoCollect {

	// 设备信息
	private String deviceName;
	private String deviceType;
	private String deviceModel;
	private String deviceMac;
	private String deviceSearialNumber;
	private String deviceSoftwareVersion;
	private String deviceHardwareVersion;
	private String deviceIp;
	private String connectProtocol;
	/**
	 * A primitive int, so it is 0 until set, and JAXB still writes that 0.
	 */
	private int connectPort;

	// 处理人信息
	private String processorName;
	private String processorId;
	private String processorCompany;
	private String processorPcIp;

	// 客户信息
	private String customerName;
	private String customerCode;
	private String customerContactPerson;
	private String customerContactPersonPhone;

	// 设备售后服务ID
	private String caseId;
	/**
	 * When null, JAXB leaves the element out; otherwise it writes the value in its default
	 * date-time form.
	 */
	private Date infoCollectDate;

	/**
	 * Each setter only stores its argument. Nothing is checked or trimmed, so null and empty
	 * strings pass through to the marshalled output.
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public void setDeviceSearialNumber(String deviceSearialNumber) {
		this.deviceSearialNumber = deviceSearialNumber;
	}

	public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
		this.deviceSoftwareVersion = deviceSoftwareVersion;
	}

	public void setDeviceHardwareVersion(String deviceHardwareVersion) {
		this.deviceHardwareVersion = deviceHardwareVersion;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public void setConnectProtocol(String connectProtocol) {
		this.connectProtocol = connectProtocol;
	}

	public void setConnectPort(int connectPort) {
		this.connectPort = connectPort;
	}

	public void setProcessorName(String processorName) {
		this.processorName = processorName;
	}

	public void setProcessorId(String processorId) {
		this.processorId = processorId;
	}

	public void setProcessorCompany(String processorCompany) {
		this.processorCompany = processorCompany;
	}

	public void setProcessorPcIp(String processorPcIp) {
		this.processorPcIp = processorPcIp;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public void setCustomerContactPerson(String customerContactPerson) {
		this.customerContactPerson = customerContactPerson;
	}

	public void setCustomerContactPersonPhone(String customerContactPersonPhone) {
		this.customerContactPersonPhone = customerContactPersonPhone;
	}

	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}

	public void setInfoCollectDate(Date infoCollectDate) {
		this.infoCollectDate = infoCollectDate;
	}
}
