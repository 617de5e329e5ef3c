/*
 * Holds the localized strings of the plugin dialogs. When the class is first loaded, the static
 * block has NLS fill each public static field with the value of the same-named key in this
 * package's messages bundle.
 */
package com.prirarix.riip.main.app.ui.windows.plugin;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.prirarix.riip.main.app.ui.windows.plugin.messages"; //$NON-NLS-1$
	public static String PluginDownladDialog_0;
	public static String PluginDownladDialog_1;
	public static String PluginDownladDialog_10;
	public static String PluginDownladDialog_12;
	public static String PluginListDialog_0;
	public static String PluginListDialog_1;
	public static String PluginListDialog_2;
	public static String PluginListDialog_3;
	public static String PluginListDialog_4;
	public static String PluginPickerDialog2_2;
	public static String PluginPickerDialog2_12;
	public static String PluginPickerDialog2_14;
	public static String PluginPickerDialog2_17;
	public static String PluginPickerDialog2_18;
	public static String PluginPickerDialog_0;
	public static String PluginPickerDialog_10;
	public static String PluginPickerDialog_14;
	public static String PluginPickerDialog_15;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
