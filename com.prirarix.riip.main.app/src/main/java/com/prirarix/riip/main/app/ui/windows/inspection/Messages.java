/*
 * Holds the localized UI texts for the inspection windows as public static String fields, which
 * the static initializer fills from a properties bundle through Eclipse NLS. Each field is looked
 * up by its exact name as a key in the bundle, so dialogs read texts such as
 * Messages.ReportDialog_11 directly, with no lookup call where they are used. The values are set
 * once, when the class is first loaded, and the class is never instantiated.
 */
package com.prirarix.riip.main.app.ui.windows.inspection;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle. NLS resolves it to messages.properties in this package and to
	 * locale-specific variants of that file where they exist, choosing the best match for the
	 * default locale.
	 */
	private static final String BUNDLE_NAME = "com.prirarix.riip.main.app.ui.windows.inspection.messages";
	/**
	 * Each field below must stay public, static and non-final so that NLS can assign it by
	 * reflection. Renaming a field without renaming its key in the properties file leaves that
	 * field holding NLS's missing-message text instead of the translation.
	 */
	public static String FileInspectionDialog_11;
	public static String FileInspectionDialog_12;
	public static String FileInspectionDialog_16;
	public static String FileInspectionDialog_18;
	public static String FileInspectionDialog_2;
	public static String FileInspectionDialog_28;
	public static String FileInspectionDialog_29;
	public static String FileInspectionDialog_32;
	public static String FileInspectionDialog_34;
	public static String FileInspectionDialog_36;
	public static String FileInspectionDialog_39;
	public static String FileInspectionDialog_6;
	public static String FileInspectionDialog_7;
	/**
	 * Keys for other dialogs share this one bundle. A key's prefix does not limit which class may
	 * read it; only the field name has to match the bundle key.
	 */
	public static String DebugOutputDialog_2;
	public static String FileInspectionDialog_AllFiles;
	public static String FileInspectionDialog_TextFiles;
	public static String ReportDialog_100;
	public static String ReportDialog_102;	
	public static String ReportDialog_105;
	public static String ReportDialog_109;
	public static String ReportDialog_11;
	public static String ReportDialog_111;
	public static String ReportDialog_8;
	public static String ReportDialog_12;
	public static String ReportDialog_16;
	public static String ReportDialog_18;
	public static String ReportDialog_19;
	public static String ReportDialog_21;
	public static String ReportDialog_22;
	public static String ReportDialog_26;
	public static String ReportDialog_30;
	public static String ReportDialog_44;
	public static String ReportDialog_45;
	public static String ReportDialog_46;
	public static String ReportDialog_47;
	public static String ReportDialog_48;
	public static String ReportDialog_49;
	public static String ReportDialog_50;
	public static String ReportDialog_51;
	public static String ReportDialog_52;
	public static String ReportDialog_53;
	public static String ReportDialog_54;
	public static String ReportDialog_55;
	public static String ReportDialog_56;
	public static String ReportDialog_57;
	public static String ReportDialog_58;
	public static String ReportDialog_59;
	public static String ReportDialog_60;
	public static String ReportDialog_61;
	public static String ReportDialog_62;
	public static String ReportDialog_63;
	public static String ReportDialog_64;
	public static String ReportDialog_65;
	public static String ReportDialog_66;
	public static String ReportDialog_67;
	public static String ReportDialog_68;
	public static String ReportDialog_69;
	public static String ReportDialog_70;
	public static String ReportDialog_71;
	public static String ReportDialog_72;
	public static String ReportDialog_73;
	public static String ReportDialog_79;
	public static String ReportDialog_80;
	public static String ReportDialog_81;
	public static String ReportDialog_82;
	public static String ReportDialog_83;
	public static String ReportDialog_84;
	public static String ReportDialog_89;
	public static String ReportDialog_93;
	public static String ReportDialog_95;
	public static String ReportDialog_99;
	public static String RuleResultDialog_0;
	public static String RuleResultDialog_2;
	public static String RuleResultDialog_4;
	public static String TaskPackageHistoryDialog_0;
	public static String TaskPackageHistoryDialog_1;
	public static String TaskPackageHistoryDialog_10;
	public static String TaskPackageHistoryDialog_2;
	public static String TaskPackageHistoryDialog_5;
	public static String TaskPackageHistoryDialog_7;
	
	
	/**
	 * Keys in this group follow a widget-name plus _text pattern. Names ending in _1, _2 or _3 are
	 * separate keys with entries of their own, not variants chosen at runtime.
	 */
	public static String ReportDialog_btnNewButton_1_text;
	public static String ErrorLogDialog_lblNewLabel_text;
	public static String CollectDevDialog_btnNewButton_text;
	public static String InspectionConfigDialog_lblNewLabel_2_text;
	public static String CollectDevDialog_button_text;
	public static String CollectDevDialog_lblNewLabel_text;
	public static String DeviceSearchDialog_lblNewLabel_text;
	public static String DeviceSearchDialog_lblNewLabel_1_text;
	public static String DeviceSearchDialog_lblNewLabel_3_text;
	public static String DeviceSearchDialog_lblNewLabel_4_text;
	public static String DeviceSearchDialog_text_3_text;
	public static String DeviceSearchDialog_text_4_text;
	public static String DeviceSearchDialog_lblNewLabel_5_text;
	public static String DeviceSearchDialog_label_text;
	public static String DeviceSearchDialog_label_1_text;
	public static String DeviceSearchDialog_button_text;
	public static String DeviceSearchDialog_lblNewLabel_6_text;
	public static String DeviceSearchDialog_lblNewLabel_6_text_1;
	public static String ReportDialog_btnNewButton_1_text_1;
	public static String ErrorLogDialog_lblNewLabel_1_text;
	public static String ErrorLogDialog_lblNewLabel_2_text;
	public static String InspectionConfigDialog_lblNewLabel_2_text_1;
	public static String InspectionConfigDialog_lblNewLabel_3_text;
	public static String InspectionConfigDialog_lblNewLabel_4_text;
	public static String InspectionConfigDialog_lblNewLabel_2_text_2;
	public static String DeviceSearchDialog_label_3_text;
	public static String DeviceSearchDialog_label_2_text;
	public static String DeviceSearchDialog_text_text;
	public static String DeviceSearchDialog_text_1_text;
	public static String DeviceSearchDialog_cmbProtocol_text;
	public static String DeviceSearchDialog_txt_port_text;
	public static String DeviceSearchDialog_txt_username_text;
	public static String DeviceSearchDialog_txt_password_text;
	public static String DeviceSearchDialog_txt_superpassword_text;
	public static String RuleResultDialog_lblNewLabel_5_text;
	public static String RuleResultDialog_lblNewLabel_5_text_1;
	public static String RuleResultDialog_label_text;
	public static String RuleResultDialog_label_1_text;
	public static String InspectionConfigDialog_lblNewLabel_2_text_3;
	
	
	static {
		// Runs once, on first use of the class and before any field is read, and assigns in a
		// single pass every field whose name appears as a key in the bundle.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class serves only as a holder of static texts.
	 */
	private Messages() {
	}
}
