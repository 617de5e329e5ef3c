/*
 * Turns dotted version strings into numbers, so two versions compare as plain long values.
 */
package com.prirarix.riip.main.app.service.update;

public class Version {

	/**
	 * 把 x.y.z 形式的版本号换成可比较大小的数值，只看前三段，多出的限定段（如构建时间）不计
	 */
	public static long getVersionValue(String version) {
		String[] parts = version.split("\\.");
		long value = 0;
		for (int i = 0; i < 3; i++) {
			// Example: 2.10.3 gives 2010003.
			value = value * 1000 + (i < parts.length && parts[i].matches("\\d+") ? Long.parseLong(parts[i]) : 0);
		}
		return value;
	}
}
