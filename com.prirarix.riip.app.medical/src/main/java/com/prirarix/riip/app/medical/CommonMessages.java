/*
 * Holds the shared UI strings as public static fields that Eclipse NLS fills from a properties
 * bundle when the class is first loaded. The static initializer hands the bundle name and this
 * class to NLS.initializeMessages. NLS pairs each public static String field with the bundle key
 * of the same name and assigns that key's localized text. Callers read the fields directly, for
 * example CommonMessages.Save, and never create an instance.
 */
package com.prirarix.riip.app.medical;

import org.eclipse.osgi.util.NLS;

public class CommonMessages extends NLS {
	/**
	 * Base name of the bundle: NLS resolves common_messages.properties, plus locale variants such
	 * as common_messages_zh.properties, under this package path.
	 */
	private static final String BUNDLE_NAME = "com.prirarix.riip.main.app.common_messages"; //$NON-NLS-1$

	/**
	 * Only the static fields are used, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private CommonMessages() {
	}

	/**
	 * Each field name must match a key in the bundle exactly, case included; renaming a field
	 * without renaming its key leaves that field without its bundle text.
	 */
	public static String Add;

	public static String Remove;

	public static String Edit;

	public static String Refresh;

	public static String Preview;

	public static String Browse;

	public static String File;

	public static String Overview;

	public static String Details;

	public static String Save;

	public static String Fail2Save;

	public static String Succeed2Save;

	public static String Id;

	public static String Name;

	public static String Search;

	public static String Keyword;

	public static String SelectAll;

	public static String Export;

	public static String Import;

	public static String Cancel;

	public static String Ok;

	public static String Info;

	public static String TaskName;
	
	public static String Error;
	
	public static String Warn;
	
	public static String Progress;
	
	public static String ElapsedSeconds;
	
	public static String State;
	
	public static String Others;
	
	//User
	public static String Description;
	public static String FullName;
	public static String Email;
	public static String MobilePhone;

	//Device
	public static String Device;
	public static String DeviceName;
	public static String DeviceInfo;
	public static String Model;
	public static String Type;
	public static String HardwareVersion;
	public static String SoftwareVersion;
	public static String Hardware;
	public static String Software;
	public static String SerialNumber;
	public static String Protocol;
	public static String Port;
	public static String Encoding;
	public static String CreatedDate;
	public static String Vendor;
	public static String Username;
	public static String Password;
	public static String SuperUsername;
	public static String SuperPassword;

	//Plugin
	public static String Plugin;
	public static String PluginId;
	public static String InspectionPlugin;
	public static String InspectionPluginId;
	public static String PluginName;
	public static String Version;

	//Region
	public static String Region;
	public static String RegionName;
	public static String RegionBelongTo;

	//Customer
	public static String Customer;
	public static String CustomerName;
	public static String CustomerInfo;
	public static String CustomerBelongTo;

	//e4LifeCycle
	public static String E4LifeCycle_1;
	/**
	 * Generated-style names such as E4LifeCycle_3 or CustomerPart_tblclmnFsdafd_text are matched
	 * literally as bundle keys, so they must stay exactly as the properties file spells them.
	 */
	public static String E4LifeCycle_3;

	//BatchconfigTaskPart
	public static String BatchconfigTaskPart_tltmBatch_text;

	//DeviceManagerPart
	public static String DeviceManagerPart_lblNewLabel_5_text;
	public static String DeviceManagerPart_lblNewLabel_6_text;

	//BatchconfigPart
	public static String BatchconfigPart_lblNewLabel_5_text;

	//CollectComparePart
	public static String CollectComparePart_btnNewButton_1_text;
	public static String CollectComparePart_tltmAdd_text;
	public static String CollectComparePart_tblclmnIP_text;

	//QueryHistoryComparePart
	public static String QueryHistoryComparePart_btnNewButton_1_text;
	public static String QueryHistoryComparePart_tltmAdd_text;
	public static String QueryHistoryComparePart_button_text;
	public static String QueryHistoryComparePart_menuItem_text;
	public static String QueryHistoryComparePart_menuItem_1_text;

	//CollectComparePart
	public static String CollectComparePart_btnNewButton_2_text;

	public static String QueryHistoryComparePart_tableColumn_2_text;
	public static String QueryHistoryComparePart_tblclmnNewColumn_text;

	//UserPart
	public static String UserPart_lblNewLabel_toolTipText;
	public static String UserPart_txtCompany_toolTipText;

	//RegionEditDialog
	public static String RegionEditDialog_lblNewLabel_text;

	//CustomerPart
	public static String CustomerPart_tblclmnFsdafd_text;
	public static String CustomerPart_tblclmncsos_text;
	public static String CustomerPart_tltmExport_text;
	public static String CustomerPart_tltmImport_text;
	public static String CustomerPart_tableColumn_text;

	static {
        // Runs once at class load, before any field is first read, and fills every field above
        // from the bundle for the current locale.
        NLS.initializeMessages(BUNDLE_NAME, CommonMessages.class);
    }
}
