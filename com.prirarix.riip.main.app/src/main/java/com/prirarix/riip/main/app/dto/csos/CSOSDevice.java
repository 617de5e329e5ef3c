/*
 * One device's entry in the upload payload: identity, customer contact, score and time as strings,
 * plus its risk and rectification lists. Only setters exist because the object is built, then
 * serialized. Each field name becomes its JSON key.
 */
package com.prirarix.riip.main.app.dto.csos;

import java.util.List;

/**
 * 上传到CSOS的一台设备的巡检结果（Gson转为JSON）
 */
public class CSOSDevice {

	private String softwareVersion;
	private String deviceSerialNumber;
	private String customerCompany;
	private String contactInformation;
	private String contactName;
	private String productModel;
	private String physicalScores;
	/**
	 * The upper-case field name IP is also the JSON key, so it is kept as written.
	 */
	private String IP;
	private String inspectionTime;
	/**
	 * The lists are sent as given. Under Gson's default settings a null list is left out of the
	 * JSON, while an empty list is sent as an empty array.
	 */
	private List<CSOSRiskItem> riskItems;
	private List<CSOSRectiItem> rectiItems;

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public void setCustomerCompany(String customerCompany) {
		this.customerCompany = customerCompany;
	}

	public void setContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setProductModel(String productModel) {
		this.productModel = productModel;
	}

	public void setPhysicalScores(String physicalScores) {
		this.physicalScores = physicalScores;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}

	public void setInspectionTime(String inspectionTime) {
		this.inspectionTime = inspectionTime;
	}

	public void setRiskItems(List<CSOSRiskItem> riskItems) {
		this.riskItems = riskItems;
	}

	public void setRectiItems(List<CSOSRectiItem> rectiItems) {
		this.rectiItems = rectiItems;
	}
}
