/*
 * Escapes regular-expression metacharacters by putting a backslash before each one, e.g. "a+b"
 * becomes "a\+b". Null stays null and "" stays "".
 */
package com.prirarix.riip.main.app.utils;

/**
 * 字符串转义工具
 */
public class StringEscapeUtils {

	/**
	 * The first character is the backslash itself, so backslashes already in the input are doubled
	 * too.
	 */
	private static final String REGEX_SPECIAL_CHARS = "\\^$.|?*+()[]{}";

	/**
	 * 转义正则表达式的特殊字符，使输入的文字在正则表达式中按原样匹配，例如"1.1"转为"1\\.1"
	 */
	public static String escapeRegex(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (REGEX_SPECIAL_CHARS.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
