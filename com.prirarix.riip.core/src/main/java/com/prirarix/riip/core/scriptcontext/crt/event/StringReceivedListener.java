/*
 * Callback that Screen calls directly for each piece of text it reads.
 */
package com.prirarix.riip.core.scriptcontext.crt.event;

import java.util.EventListener;

public abstract interface StringReceivedListener extends EventListener {
	public abstract void handle(StringReceivedEvent evnet);
}
