/*
 * Holds the localized interface strings for this package's dialogs as static fields, which Eclipse
 * NLS fills from a properties bundle when the class is first loaded. Dialogs read a field
 * directly, for example the default-user load error in the user edit dialog, and never call a
 * lookup method. Each field name must match a key in the bundle, and the fields are grouped by the
 * dialog that owns them.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the bundle: NLS turns the dots into path separators and looks for
     * messages.properties and its locale variants through this class's class loader.
     */
    private static final String BUNDLE_NAME =
            "com.prirarix.riip.main.app.ui.windows.basic.messages"; //$NON-NLS-1$
    /**
     * Fields must stay public, static and non-final because NLS assigns them by reflection. A
     * field with no matching key gets placeholder text naming the missing key instead of null.
     */
    public static String CustomerEditDialog_ArchiveId;
    public static String CustomerEditDialog_ContactPerson;
    public static String CustomerEditDialog_CustomerH;
    public static String CustomerEditDialog_CustomerName;
    public static String CustomerEditDialog_CustomerNotH;
    public static String CustomerEditDialog_CustomerType;
    public static String CustomerEditDialog_Phone;
    public static String CustomerEditDialog_Role;
    public static String CustomerEditDialog_Province;
    public static String CustomerEditDialog_0;
    public static String CustomerEditDialog_11;
    public static String CustomerEditDialog_52;
    public static String CustomerEditDialog_54;
    public static String CustomerEditDialog_56;

    /**
     * Device edit dialog strings. Renaming any field here means renaming the same key in every
     * locale file of the bundle.
     */
    public static String DeviceEditDialog_BasicInfo;
    public static String DeviceEditDialog_COMPort;
    public static String DeviceEditDialog_ConnectionInfo;
    public static String DeviceEditDialog_Customer;
    public static String DeviceEditDialog_DeviceInfo;
    public static String DeviceEditDialog_Plugin;
    public static String DeviceEditDialog_Region;
    public static String DeviceEditDialog_SelectPlugin;
    public static String DeviceEditDialog_TestConnectivity;
    public static String DeviceEditDialog_TestConnectivity2;
    public static String DeviceEditDialog_101;
    public static String DeviceEditDialog_104;
    public static String DeviceEditDialog_108;
    public static String DeviceEditDialog_110;
    public static String DeviceEditDialog_112;
    public static String DeviceEditDialog_114;
    public static String DeviceEditDialog_62;
    public static String DeviceEditDialog_71;
    public static String DeviceEditDialog_80;
    public static String DeviceEditDialog_81;
    public static String DeviceEditDialog_87;
    public static String DeviceEditDialog_89;
    public static String DeviceEditDialog_90;
    public static String DeviceEditDialog_91;
    public static String DeviceEditDialog_94;
    public static String DeviceEditDialog_96;
    public static String DeviceEditDialog_98;
    public static String DeviceEditDialog_99;

    /**
     * Device import dialog strings. As with every group, adding a field without adding its key
     * yields the placeholder text at run time.
     */
    public static String DeviceImportDialog_2;
    public static String DeviceImportDialog_32;
    public static String DeviceImportDialog_36;
    public static String DeviceImportDialog_39;
    public static String DeviceImportDialog_42;
    public static String DeviceImportDialog_44;
    public static String DeviceImportDialog_48;
    public static String DeviceImportDialog_50;
    public static String DeviceImportDialog_52;
    public static String DeviceImportDialog_54;
    public static String DeviceImportDialog_57;
    public static String DeviceImportDialog_7;

    /**
     * Shown by the user edit dialog when loading the default user throws.
     */
    public static String UserEditDialog_4;

    /**
     * V1 import dialog strings. Keys in the bundle that have no field here cannot be reached from
     * code.
     */
    public static String V1ImportDialog_ArchiveId;
    public static String V1ImportDialog_ContactPerson;
    public static String V1ImportDialog_ContactPersonRole;
    public static String V1ImportDialog_Reading;
    public static String V1ImportDialog_Province;
    public static String V1ImportDialog_0;
    public static String V1ImportDialog_10;
    public static String V1ImportDialog_16;
    public static String V1ImportDialog_17;
    public static String V1ImportDialog_18;
    public static String V1ImportDialog_2;
    public static String V1ImportDialog_4;
    public static String V1ImportDialog_51;
    public static String V1ImportDialog_56;
    public static String V1ImportDialog_58;
    public static String V1ImportDialog_59;
    public static String V1ImportDialog_64;
    public static String V1ImportDialog_66;
    public static String V1ImportDialog_67;
    public static String V1ImportDialog_68;
    public static String V1ImportDialog_70;
    public static String V1ImportDialog_72;
    public static String V1ImportDialog_75;
    public static String V1ImportDialog_80;

    /**
     * These keys are named after widgets, such as a check button, labels and buttons, in the
     * import, device and customer dialogs.
     */
    public static String DeviceImportDialog_btnCheckButton_text;
    public static String DeviceImportDialog_lblNewLabel_2_text;
    public static String DeviceEditDialog_lblNewLabel_15_text;
    public static String DeviceEditDialog_btnNewButton_text;
    public static String CustomerEditDialog_lblNewLabel_text;
    public static String CustomerEditDialog_label_text;
    public static String CustomerEditDialog_label_3_text;
    public static String CustomerEditDialog_btnNewButton_text;
    public static String CustomerEditDialog_button_text;
    public static String CustomerEditDialog_button_text_1;
    public static String CustomerEditDialog_button_1_text;
    public static String CustomerEditDialog_label_4_text;
    public static String CustomerEditDialog_label_5_text;

    public static String DeviceEditDialog_label_4_text;
    public static String DeviceEditDialog_label_5_text;
    public static String DeviceEditDialog_btnRadioButton_text;
    public static String DeviceEditDialog_btnRadioButton_text_1;
    public static String DeviceEditDialog_lblid_text;
    public static String DeviceEditDialog_text_1_text;
    public static String DeviceEditDialog_lblRoot_text;
    public static String DeviceEditDialog_button_5_text;
    public static String DeviceEditDialog_lblCom_text;
    public static String DeviceEditDialog_label_4_text_1;
    public static String DeviceEditDialog_label_5_text_1;
    public static String DeviceEditDialog_combo_encodingByCache_text;
    public static String DeviceEditDialog_text_text_1;
    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class stays a holder of static fields and is never instantiated.
     */
    private Messages() {
    }
}
