/*
 * Immutable event: the received text is fixed at construction, and the EventObject source tells
 * which receiver raised it.
 */
package com.prirarix.riip.core.scriptcontext.crt.event;

import java.util.EventObject;

/**
 * 从设备（Screen）或RESTful接口（JsHttp）收到文本的事件
 */
public class StringReceivedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private String result;

	public StringReceivedEvent(Object source, String result) {
		super(source);
		this.result = result;
	}

	public String getResult() {
		return this.result;
	}
}
