package com.prirarix.riip.core.utils;

/**
 * 正则转义工具
 */
public class EscaperUtils {

    // 正则表达式中有特殊含义的字符
    private static final String REGEX_SPECIAL_CHARS = "\\$()*+.[]?^{}|";

    /**
     * 转义字符串中的正则特殊字符，使其在正则中按原文匹配，例如提示符 SW1(config)#
     * 
     * @param str 原文
     * @return 转义后的正则
     */
    public static String escaperRegex(String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            if (REGEX_SPECIAL_CHARS.indexOf(c) > -1) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
