/*
 * Callback that Console calls directly, inside its loop, once for each log or error call.
 */
package com.prirarix.riip.core.scriptcontext;

import java.util.EventListener;

public abstract interface ConsoleLogOutputListener extends EventListener {
	public abstract void handle(ConsoleLogOutputEvent paramConsoleLogOutputEvent);
}
