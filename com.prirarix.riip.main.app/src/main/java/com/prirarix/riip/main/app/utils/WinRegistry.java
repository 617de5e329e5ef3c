/*
 * Reads one string value from the Windows registry by running reg query and parsing its text
 * output. Off Windows, or for a root other than the two mapped ones, it returns null without
 * starting a process.
 */
package com.prirarix.riip.main.app.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读取Windows注册表（通过系统的reg命令），非Windows系统没有注册表，读取结果为null
 */
public class WinRegistry {

	/**
	 * 读取注册表中的字符串值
	 *
	 * @param hkey 根键，例如0x80000002(HKEY_LOCAL_MACHINE)
	 * @param key 子键，例如SOFTWARE\\PriraRix\\RIIP
	 * @param valueName 值的名称
	 * @return 值，找不到或不是Windows系统时返回null
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IOException, InterruptedException {
		if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			return null;
		}
		String root = rootName(hkey);
		if (root == null) {
			return null;
		}
		Process process = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName)
				.redirectErrorStream(true).start();
		String value = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// 输出行的格式为：    名称    REG_SZ    值
				String[] parts = line.trim().split("\\s{4}", 3);
				if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_")) {
					value = parts[2];
				}
			}
		}
		// The output is read to the end before waiting. A non-zero exit status gives null even if
		// a line matched; if several lines matched, the last one wins.
		if (process.waitFor() != 0) {
			return null;
		}
		return value;
	}

	private static String rootName(int hkey) {
		switch (hkey) {
		case 0x80000001:
			return "HKEY_CURRENT_USER";
		case 0x80000002:
			return "HKEY_LOCAL_MACHINE";
		default:
			return null;
		}
	}
}
