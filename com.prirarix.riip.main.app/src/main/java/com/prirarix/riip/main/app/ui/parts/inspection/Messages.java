/*
 * Holds the localized UI strings for the inspection views as static fields that Eclipse NLS fills
 * from a properties bundle when the class is loaded. Each public static String is matched by name
 * to a key in messages.properties in this package, or in a locale variant such as
 * messages_de.properties. Code therefore reads a label simply as Messages.FieldName. Fields are
 * grouped by their name prefixes.
 */
package com.prirarix.riip.main.app.ui.parts.inspection;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle; the $NON-NLS-1$ marker keeps the externalize-strings tooling from
	 * flagging this literal itself.
	 */
	private static final String BUNDLE_NAME = "com.prirarix.riip.main.app.ui.parts.inspection.messages"; //$NON-NLS-1$
	/**
	 * Fields must stay public static and non-final for NLS to assign them. Renaming one requires
	 * renaming its key in every properties file, otherwise it gets an NLS missing-message
	 * placeholder instead of text.
	 */
	public static String DevicePart_Add2Task;
	public static String DevicePart_Export;
	public static String DevicePart_Import;
	public static String DevicePart_TestConnectivity;
	public static String DevicePart_0;
	public static String DevicePart_112;
	public static String DevicePart_113;
	public static String DevicePart_119;
	public static String DevicePart_120;
	public static String DevicePart_122;
	public static String DevicePart_124;
	public static String DevicePart_125;
	public static String DevicePart_126;
	public static String DevicePart_139;
	public static String DevicePart_140;
	public static String DevicePart_18;
	public static String DevicePart_50;
	/**
	 * Keys are looked up by exact field name, so numeric suffixes like _0 or _112 must match the
	 * properties files as written.
	 */
	public static String TaskHistoryPart_AbortedTaskCount;
	public static String TaskHistoryPart_BeginTime;
	public static String TaskHistoryPart_ClearTask;
	public static String TaskHistoryPart_ElapsedSeconds;
    public static String TaskHistoryPart_Num;
	public static String TaskHistoryPart_TaskName;
	public static String TaskHistoryPart_OkItems;
	public static String TaskHistoryPart_ProblemItms;
	public static String TaskHistoryPart_RiskItems;
	public static String TaskHistoryPart_RuleName;
	public static String TaskHistoryPart_RuleResult;
	public static String TaskHistoryPart_RuleType;
	public static String TaskHistoryPart_Score;
	public static String TaskHistoryPart_ScoreDeduction;
	public static String TaskHistoryPart_ShowLog;
	public static String TaskHistoryPart_ShowReport;
	public static String TaskHistoryPart_Speed;
	public static String TaskHistoryPart_TaskCount;
	public static String TaskHistoryPart_TaskDetail;
	public static String TaskHistoryPart_TaskPackageId;
	public static String TaskHistoryPart_TaskType;
	public static String TaskHistoryPart_ToBeConfirmedItems;
	public static String TaskHistoryPart_UploadLog;
    public static String TaskHistoryPart_UploadLog2;
    public static String TaskHistoryPart_UploadLog3;
	public static String TaskHistoryPart_0;
	public static String TaskHistoryPart_115;
	public static String TaskHistoryPart_12;
	public static String TaskHistoryPart_120;
	public static String TaskHistoryPart_31;
	public static String TaskHistoryPart_37;
	public static String TaskHistoryPart_42;
	public static String TaskHistoryPart_43;
	public static String TaskHistoryPart_44;
	public static String TaskHistoryPart_8;
	public static String TaskHistoryPart_80;
	public static String TaskPart_AbortedTaskCount;
	public static String TaskPart_Fail2SaveTask;
    public static String TaskPart_Num;
	public static String TaskPart_ShowAbortedReason;
	public static String TaskPart_ShowOutput;
	public static String TaskPart_Speed;
	public static String TaskPart_TaskCount;
	public static String TaskPart_TaskDetails;
	public static String TaskPart_TaskPackageId;
    /**
     * These follow the same exact-name rule; each suffix variant is a separate key in the bundle.
     */
    public static String TaskHistoryPart_button_text;
    public static String TaskHistoryPart_button_1_text;
    public static String TaskHistoryPart_button_2_text;
    public static String TaskHistoryPart_btnNewButton_1_text;
    public static String TaskHistoryPart_button_text_1;
    public static String TaskHistoryPart_tblclmnNewColumn_text;
    public static String TaskHistoryPart_btnNewButton_1_text_1;
    public static String TaskHistoryPart_mntmNewItem_text;
    public static String TaskHistoryPart_mntmNewSubmenu_text;
    public static String TaskHistoryPart_btnNewButton_1_text_2;
    public static String TaskHistoryPart_btnNewButton_1_text_3;
    public static String TaskHistoryPart_menuItem_1_text;
    public static String TaskHistoryPart_mntmNewItem_text_1;
    public static String TaskHistoryPart_button_text_2;
    public static String TaskHistoryPart_menuItem_1_text_1;
    public static String TaskHistoryPart_tableColumn_text;
    public static String TaskHistoryPart_tableColumn_text_1;
    public static String TaskHistoryPart_tableColumn_text_2;
    public static String TaskHistoryPart_tableColumn_text_3;
    public static String TaskHistoryPart_tblclmnNewColumn_text_1;
    /**
     * Fields for another view share this bundle; adding a string needs both a field here and a key
     * in each properties file.
     */
    public static String MedicalTaskHistoryPart_buttonUploadDate_text;
    public static String MedicalTaskHistoryPart_tableColumnUploadState_text;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated. The static initializer runs when the class is
	 * first loaded, so every field is filled before any code can read one.
	 */
	private Messages() {
	}
}
