/*
 * Opens a folder in the desktop file manager, starting explorer on Windows and xdg-open elsewhere,
 * and does not wait for it.
 */
package com.prirarix.riip.main.app.utils;

import java.io.File;
import java.io.IOException;

/**
 * 调用操作系统程序
 */
public class RuntimeUtils {

	/**
	 * 用系统文件管理器打开文件夹（Windows 用 explorer，其他系统用 xdg-open）
	 */
	public static void openDir(File dir) throws IOException {
		String command = System.getProperty("os.name").toLowerCase().startsWith("windows") ? "explorer" : "xdg-open";
		// The path is passed as its own argument, so spaces in it do not split it.
		Runtime.getRuntime().exec(new String[] { command, dir.getAbsolutePath() });
	}
}
