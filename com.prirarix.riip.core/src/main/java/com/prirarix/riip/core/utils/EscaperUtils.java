package com.prirarix.riip.core.utils;

/**
 * 正则转义工具
 */
public class EscaperUtils {

    // 提示符和设备回显中按原文匹配的字符，例如 SW1(config)#、[SW1]、Upgrade info [OK]、%*******、^_^
    private static final String LITERAL_CHARS = "()[]{}?+^*";

    /**
     * 转义结束符中按原文匹配的字符。调用者写的正则保持原义：\ $ . | 和 .*，
     * 例如 '.*#$'、'\\.|\\!|Begin to upgrade'、'UPGRADE-|SUCCESS|FAIL|SKIPPED'
     * 
     * @param str 结束符
     * @return 正则
     */
    public static String escaperRegex(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // A '*' right after '.' stays unescaped so '.*' still means any run, e.g. "[SW1].*#"
            // becomes "\[SW1\].*#".
            if (LITERAL_CHARS.indexOf(c) > -1 && !(c == '*' && i > 0 && str.charAt(i - 1) == '.')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
