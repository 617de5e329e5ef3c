/*
 * Read-only customer record from JSON; only code and name are read, and other keys are ignored.
 */
package com.prirarix.riip.main.app.dto.csos;

/**
 * CSOS客户档案（Gson从CSOS接口的返回数据读出）
 */
public class CustomerInfoDto {

	private String customerCode;
	private String customerName;

	public String getCustomerCode() {
		return customerCode;
	}

	public String getCustomerName() {
		return customerName;
	}
}
