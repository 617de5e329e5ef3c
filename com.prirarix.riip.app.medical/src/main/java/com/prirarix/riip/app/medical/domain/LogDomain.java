/*
 * JAXB-bound wrapper for one piece of log text. The no-argument constructor serves unmarshalling,
 * and the other builds entries in code.
 */
package com.prirarix.riip.app.medical.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 检测过程中与设备交互的日志（collect-result.xml）
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LogDomain {
	/**
	 * 日志文本
	 */
	private String logText;

	public LogDomain() {
	}

	public LogDomain(String logText) {
		this.logText = logText;
	}

	/**************************** Getter&Setter **********************************/
	public String getLogText() {
		return logText;
	}

	public void setLogText(String logText) {
		this.logText = logText;
	}
}
