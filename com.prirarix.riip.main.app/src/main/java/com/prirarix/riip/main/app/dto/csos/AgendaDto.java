/*
 * Read-only agenda entry whose fields are filled from JSON; keys absent from the JSON leave their
 * fields null.
 */
package com.prirarix.riip.main.app.dto.csos;

/**
 * CSOS待办（Gson从CSOS接口/csos/findAgenda的返回数据读出）
 */
public class AgendaDto {

	private String agendaName;
	private String customerCode;
	private String customerName;

	public String getAgendaName() {
		return agendaName;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public String getCustomerName() {
		return customerName;
	}
}
