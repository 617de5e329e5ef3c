/*
 * Exposes localized user-interface text as public static String fields that Eclipse NLS fills from
 * a properties bundle when the class is first loaded. The static initializer hands BUNDLE_NAME and
 * this class to NLS.initializeMessages, which gives each field the value of the bundle key with
 * the same name. Callers such as E4LifeCycle therefore read values like CommonMessages.Error
 * directly, with no lookup call. The class holds no other state and is never instantiated.
 */
package com.prirarix.riip.main.app;

import org.eclipse.osgi.util.NLS;

public class CommonMessages extends NLS {
  /**
   * Base name of the properties bundle, resolved through the class loader as a dotted path; NLS
   * picks the file variant that best matches the current locale and falls back to the base file.
   */
  private static final String BUNDLE_NAME = "com.prirarix.riip.main.app.common_messages"; //$NON-NLS-1$

  /**
   * Field names are the bundle keys, so renaming a field without renaming its key leaves it
   * without a bundle value, and NLS then fills it with a missing-message placeholder instead of
   * null.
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
  
  public static String Description;
  public static String FullName;
  public static String Email;
  public static String MobilePhone;
  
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
  
  public static String Plugin;
  public static String PluginId;
  public static String InspectionPlugin;
  public static String InspectionPluginId;
  public static String PluginName;
  public static String Version;
  
  public static String Region;
  public static String RegionName;
  public static String RegionBelongTo;
  
  public static String Customer;
  public static String CustomerName;
  public static String CustomerInfo;
  public static String CustomerBelongTo;
  
  
  /**
   * Keys from here on follow a part-or-dialog name plus widget name pattern; E4LifeCycle_1 and
   * E4LifeCycle_3 supply the startup error dialog texts for a missing datasource and a failed
   * database update.
   */
  public static String E4LifeCycle_1;
  public static String E4LifeCycle_3;
  public static String BatchconfigTaskPart_tltmBatch_text;
  public static String DeviceManagerPart_lblNewLabel_5_text;
  public static String DeviceManagerPart_lblNewLabel_6_text;
  public static String BatchconfigPart_lblNewLabel_5_text;
  public static String CollectComparePart_btnNewButton_1_text;
  public static String CollectComparePart_tltmAdd_text;
  public static String CollectComparePart_tblclmnIP_text;
  public static String QueryHistoryComparePart_btnNewButton_1_text;
  public static String QueryHistoryComparePart_tltmAdd_text;
  public static String QueryHistoryComparePart_button_text;
  public static String QueryHistoryComparePart_menuItem_text;
  public static String QueryHistoryComparePart_menuItem_1_text;
  public static String CollectComparePart_btnNewButton_2_text;
  public static String QueryHistoryComparePart_tableColumn_2_text;
  public static String QueryHistoryComparePart_tblclmnNewColumn_text;
  public static String UserPart_lblNewLabel_toolTipText;
  public static String UserPart_txtCompany_toolTipText;
  public static String RegionEditDialog_lblNewLabel_text;
  public static String CustomerPart_tblclmnFsdafd_text;
  public static String CustomerPart_tblclmncsos_text;
  public static String CustomerPart_tltmExport_text;
  public static String CustomerPart_tltmImport_text;
  public static String CustomerPart_tableColumn_text;
  public static String DeviceManagerPart_lblNewLabel_5_text_1;
  public static String DeviceManagerPart_label_text;
  public static String DeviceManagerPart_btnNewButton_1_text;
  public static String DevicePart_label_text;
  public static String BatchconfigManagerDialog_lblNewLabel_text;

static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, CommonMessages.class);
  }

  /**
   * Private so the class only serves as a holder of static fields; the bundle is loaded by the
   * static initializer on first access to any field.
   */
  private CommonMessages() {}
}
