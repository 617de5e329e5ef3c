/*
 * Lets scripts push text to registered listeners: log and error wrap it in a ConsoleLogOutputEvent
 * for each listener, while debug writes only to the SLF4J logger.
 */
package com.prirarix.riip.core.scriptcontext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Console {
	private static Logger logger = LoggerFactory.getLogger(Console.class);
	/**
	 * Stays null until the first listener is added, so earlier log or error calls are dropped; a
	 * HashSet, so a listener added twice is notified once and the order of calls is not fixed.
	 */
	private Collection listeners;

	public void debug(String text) {
		logger.debug(text);
	}

	public void log(String text) {
		fireConsoleLogOutputEvent(text);
	}

	public void error(String text) {
		fireConsoleLogOutputEvent(text);
	}

	public void addConsoleLogOutputListener(ConsoleLogOutputListener listener) {
		if (listeners == null)
			listeners = new HashSet();
		listeners.add(listener);
	}

	protected void fireConsoleLogOutputEvent(String logText) {
		if (listeners == null)
			return;

		notifyListeners(new ConsoleLogOutputEvent(this, logText));
	}

	private void notifyListeners(ConsoleLogOutputEvent event) {
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			ConsoleLogOutputListener listener = (ConsoleLogOutputListener) iter
					.next();
			listener.handle(event);
		}
	}
}
