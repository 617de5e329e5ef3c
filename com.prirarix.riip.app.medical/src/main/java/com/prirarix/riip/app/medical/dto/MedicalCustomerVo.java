/*
 * Pairs a customer name with its devices. The list starts empty and has no setter, and the getter
 * returns the list itself, so callers add devices to it directly.
 */
package com.prirarix.riip.app.medical.dto;

import com.prirarix.riip.main.app.dto.DeviceVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 医疗巡检选择客户：客户名称及其AC设备
 */
public class MedicalCustomerVo {
	/**
	 * 客户名称
	 */
	private String customerName;
	/**
	 * 客户的AC设备
	 */
	private List<DeviceVo> deviceVoList = new ArrayList<DeviceVo>();

	public MedicalCustomerVo() {
	}

	/**************************** Getter&Setter **********************************/
	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public List<DeviceVo> getDeviceVoList() {
		return deviceVoList;
	}
}
