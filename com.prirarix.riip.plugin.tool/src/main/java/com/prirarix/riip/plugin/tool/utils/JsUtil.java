/*
 * Shrinks JavaScript source by removing comments and blank lines in one left-to-right scan that
 * copies everything else to a buffer. String, template and regex literals are copied whole by
 * copyLiteral, so comment markers inside them survive. isRegexStart decides whether a slash opens
 * a regex by looking back at the output written so far. A second pass then drops lines that are
 * empty or only whitespace.
 */
package com.prirarix.riip.plugin.tool.utils;

/**
 * JavaScript 工具
 */
public class JsUtil {

    /**
     * 压缩脚本：去掉注释和空行，其余内容原样保留。
     * 字符串和正则表达式中的 // 和 /* 不当作注释。
     *
     * @param script 脚本
     * @return 压缩后的脚本
     */
    public static String compact(String script) {
        StringBuilder sb = new StringBuilder(script.length());
        int length = script.length();
        int i = 0;
        while (i < length) {
            char c = script.charAt(i);
            // Uses 0 as a sentinel at the end of the input, so a trailing "/" never matches either
            // comment form.
            char next = i + 1 < length ? script.charAt(i + 1) : 0;
            if (c == '/' && next == '/') {
                // 行注释：跳到行尾，保留换行
                while (i < length && script.charAt(i) != '\n' && script.charAt(i) != '\r') {
                    i++;
                }
            } else if (c == '/' && next == '*') {
                // 块注释：只保留其中的换行，避免前后两行连在一起
                int end = script.indexOf("*/", i + 2);
                // An unclosed block comment runs to the end of the script and is dropped entirely.
                end = end < 0 ? length : end + 2;
                boolean hasNewLine = false;
                for (int j = i; j < end; j++) {
                    if (script.charAt(j) == '\n') {
                        sb.append('\n');
                        hasNewLine = true;
                    }
                }
                if (!hasNewLine) {
                    sb.append(' ');
                }
                i = end;
            } else if (c == '"' || c == '\'' || c == '`') {
                i = copyLiteral(script, i, c, sb);
            } else if (c == '/' && isRegexStart(sb)) {
                i = copyLiteral(script, i, '/', sb);
            } else {
                sb.append(c);
                i++;
            }
        }

        StringBuilder result = new StringBuilder(sb.length());
        // Splitting on CRLF, LF or a lone CR and rejoining with "\n" also normalizes line endings,
        // and a non-empty result always ends with "\n".
        for (String line : sb.toString().split("\r?\n|\r")) {
            if (!line.trim().isEmpty()) {
                result.append(line).append('\n');
            }
        }
        return result.toString();
    }

    /**
     * 原样复制从 start 开始、以 quote 结尾的字符串或正则表达式
     *
     * @return 结尾之后的位置
     */
    private static int copyLiteral(String script, int start, char quote, StringBuilder sb) {
        int length = script.length();
        boolean inClass = false;
        // Copies the opening quote and then one character at a time; a backslash copies the next
        // character too, so an escaped quote does not end the literal.
        sb.append(script.charAt(start));
        int i = start + 1;
        while (i < length) {
            char c = script.charAt(i);
            sb.append(c);
            i++;
            if (c == '\\' && i < length) {
                sb.append(script.charAt(i));
                i++;
            } else if (quote == '/' && c == '[') {
                // Inside a regex character class such as [/] a slash does not close the regex;
                // this state is tracked only when quote is '/'.
                inClass = true;
            } else if (quote == '/' && c == ']') {
                inClass = false;
            } else if (c == quote && !inClass) {
                break;
            } else if ((c == '\n' || c == '\r') && quote != '`') {
                // 未闭合（或不是正则表达式），到行尾为止
                break;
            }
        }
        // Example: for 'it\'s' at index 0, the escaped quote is copied with its backslash and 7 is
        // returned, just past the closing quote.
        return i;
    }

    /**
     * 根据前一个非空白字符判断 / 是否为正则表达式的开头（而不是除号）
     */
    private static boolean isRegexStart(StringBuilder sb) {
        // Scans backwards past whitespace to the last emitted character; an empty buffer counts as
        // a regex start.
        for (int i = sb.length() - 1; i >= 0; i--) {
            char c = sb.charAt(i);
            if (!Character.isWhitespace(c)) {
                if (Character.isJavaIdentifierPart(c)) {
                    // 关键字之后是正则表达式，如 return /x/.test(s)
                    int begin = i;
                    while (begin > 0 && Character.isJavaIdentifierPart(sb.charAt(begin - 1))) {
                        begin--;
                    }
                    // Collects the whole word ending there: "return /x/" gives a regex, while "a /
                    // b" yields "a" and is treated as division, as is a slash after digits.
                    String word = sb.substring(begin, i + 1);
                    return word.equals("return") || word.equals("typeof") || word.equals("case");
                }
                // Any listed operator or opening bracket means a value is expected, so ( or =
                // before a slash gives a regex; ) and ] are not listed, so "(a) / 2" stays
                // division.
                return "(,=:[!&|?{};+-*%<>~^".indexOf(c) >= 0;
            }
        }
        return true;
    }
}
