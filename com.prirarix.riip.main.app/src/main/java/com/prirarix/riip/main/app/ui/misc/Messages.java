/*
 * Holds localized labels for the memory tool control, filled by NLS from the misc messages bundle
 * when the class loads.
 */
package com.prirarix.riip.main.app.ui.misc;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.prirarix.riip.main.app.ui.misc.messages";

	public static String SystemInfoToolControl_Available;
	public static String SystemInfoToolControl_Memory;
	public static String SystemInfoToolControl_Used;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
