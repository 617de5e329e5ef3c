/*
 * Outgoing upload payload with setters only. The JSON keys come from the field names, so renaming
 * a field changes what is sent.
 */
package com.prirarix.riip.main.app.dto.csos;

import java.util.List;

/**
 * 上传到CSOS的巡检数据（Gson转为JSON）
 */
public class CSOSData {

	private String timestamp;
	private String sysPws;
	private List<CSOSDevice> deviceItem;

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setSysPws(String sysPws) {
		this.sysPws = sysPws;
	}

	public void setDeviceItem(List<CSOSDevice> deviceItem) {
		this.deviceItem = deviceItem;
	}
}
