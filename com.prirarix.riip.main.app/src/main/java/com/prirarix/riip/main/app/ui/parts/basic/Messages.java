/*
 * Localized strings for the basic parts: when the class is first loaded, NLS.initializeMessages
 * fills each public static String field from the properties bundle named by BUNDLE_NAME, matching
 * keys to field names.
 */
package com.prirarix.riip.main.app.ui.parts.basic;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.prirarix.riip.main.app.ui.parts.basic.messages"; //$NON-NLS-1$
	public static String CustomerPart_3;
	public static String CustomerPart_4;
	public static String CustomerPart_6;
	public static String CustomerPart_8;
	public static String CustomerPart_10;
	public static String CustomerPart_12;
	public static String CustomerPart_14;
	public static String CustomerPart_44;
	public static String CustomerPart_57;
	public static String CustomerPart_58;
	public static String CustomerPart_60;
	public static String CustomerPart_FailToReadDeviceList;
	public static String UserPart_8;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor, since the class is only used through its static fields.
	 */
	private Messages() {
	}
}
