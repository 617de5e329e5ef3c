/*
 * JAXB record of one failed rule or collection script, bound by field access. It has no getters,
 * so its values are read only through XML or toString.
 */
package com.prirarix.riip.core.misc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 执行出错的规则或采集脚本，记入task-result.xml的taskErrorList
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorRule {
	// 规则id（采集脚本出错时为插件id）
	private String id;
	// 出错的脚本
	private String script;
	// 错误信息
	private String message;
	// 错误原因
	private String cause;

	// JAXB读取xml时使用
	private ErrorRule() {
	}

	public ErrorRule(String id, String script, String message, String cause) {
		this.id = id;
		this.script = script;
		this.message = message;
		this.cause = cause;
	}

	@Override
	public String toString() {
		// Null fields print as the text "null".
		return "ErrorRule [id=" + id + ", message=" + message + ", cause=" + cause + ", script=" + script + "]";
	}
}
