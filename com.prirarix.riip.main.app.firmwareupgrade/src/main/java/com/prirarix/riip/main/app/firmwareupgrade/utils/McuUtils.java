/*
 * Latest firmware version number and file name, matching the values in McuContants.
 */
package com.prirarix.riip.main.app.firmwareupgrade.utils;

public class McuUtils {
    /**
     * 最新的固件版本号.
     */
    public static final int FIRMWARE_VERSION = 214;
    public static final String FIRMWARE_NAME = "22021413_0806_005.s19";
}
