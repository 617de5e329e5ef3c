/*
 * Sends every key lookup unchanged to the main application's PropertiesUtil.
 */
package com.prirarix.riip.main.app.firmwareupgrade.utils;

/**
 * 固件升级的配置，与主程序共用 workspace/riip.properties
 */
public class PropertiesUtil {

	public static String get(String key) {
		return com.prirarix.riip.main.app.utils.PropertiesUtil.get(key);
	}
}
