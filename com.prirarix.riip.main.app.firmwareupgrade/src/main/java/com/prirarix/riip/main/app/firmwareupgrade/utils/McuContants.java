/*
 * Constants naming the latest MCU firmware version and file, several install image file names, and
 * two device model strings.
 */
package com.prirarix.riip.main.app.firmwareupgrade.utils;

/**
 * MCU_VERSION and FIRMWARE_NAME hold the same values as McuUtils.FIRMWARE_VERSION and
 * McuUtils.FIRMWARE_NAME.
 */
public class McuContants {
    /**
     * 最新的固件版本号.
     */
    public static final int MCU_VERSION = 214;
    public static final String FIRMWARE_NAME = "22021413_0806_005.s19";
    public static final String H_B12P8 = "S29-H_RGOS11.4(1)B12P8_install.bin";
    public static final String P_B12P8 = "S29-P_RGOS11.4(1)B12P8_install.bin";
    public static final String B12P11 = "S29_RGOS11.4(1)B12P11_install.bin";
    public static final String B1P7 = "S2910_RGOS11.4(1)B1P7_install.bin";
    /**
     * Device model strings, kept apart from the image file names above.
     */
    public static final String S2910_10GT2SFP_P_E = "S2910-10GT2SFP-P-E";
    public static final String S2910_10GT2SFP_UP_H = "S2910-10GT2SFP-UP-H";
}
