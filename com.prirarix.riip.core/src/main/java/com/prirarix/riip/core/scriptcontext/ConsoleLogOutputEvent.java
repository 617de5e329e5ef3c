/*
 * Immutable event: the text is fixed at construction, and the EventObject source identifies which
 * object emitted it.
 */
package com.prirarix.riip.core.scriptcontext;

import java.util.EventObject;

/**
 * 脚本中console.log/console.error输出的日志事件
 */
public class ConsoleLogOutputEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private String logText;

	public ConsoleLogOutputEvent(Object source, String logText) {
		super(source);
		this.logText = logText;
	}

	public String getLogText() {
		return this.logText;
	}
}
