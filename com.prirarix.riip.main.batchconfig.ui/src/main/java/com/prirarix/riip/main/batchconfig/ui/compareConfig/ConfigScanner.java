/*
 * Builds a rule-based scanner that colours each listed string bold red, green or blue, depending
 * on whether it came from the replace, insert or delete list. Each non-empty string becomes a
 * SingleLineRule split into a start half and an end half, and a final whitespace rule covers
 * blanks. The rules are fixed at construction.
 */
package com.prirarix.riip.main.batchconfig.ui.compareConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class ConfigScanner extends RuleBasedScanner {

    // 编辑器文本样式定义
    private TextAttribute replaceAttribute;

    /**
     * Display.getCurrent() returns the display of the calling thread, so the scanner must be built
     * on a thread with a current SWT display. This colour is set at field initialisation and the
     * other two in the constructor.
     */
    private TextAttribute insertAttribute = new TextAttribute(new Color(Display.getCurrent(), 0, 255, 0), null, SWT.BOLD);

    private TextAttribute deleteAttribute;

    public ConfigScanner(List<String> replaceList, List<String> insertList, List<String> deleteList) {
        // 设置高亮颜色和格式(替换为红色，删除为蓝色，粗体)
        replaceAttribute = new TextAttribute(new Color(Display.getCurrent(), 237, 21, 21), null, SWT.BOLD);
        deleteAttribute = new TextAttribute(new Color(Display.getCurrent(), 0, 0, 255), null, SWT.BOLD);
        // 初始化着色规则
        setupRules(replaceList, insertList, deleteList);
    }

    /**
     * Rules are added in the order replace, insert, delete, then whitespace. The scanner tries
     * them in that order and the first match wins, so a string present in two lists takes the
     * colour of the earlier list.
     */
    private void setupRules(List<String> replaceList, List<String> insertList, List<String> deleteList) {
        // 创建一个着色规则列表
        List<IRule> rules = new ArrayList<IRule>();
        // The split point is max(1, length/2): "abcd" gives start "ab" and end "cd", "abc" gives
        // "a" and "bc", and "x" gives "x" with an empty end. A backslash is the escape character.
        for (String str : replaceList) {
            // Empty strings and a lone CRLF are skipped; substring(0, 1) would throw on an empty
            // string.
            if (str.equals("\r\n") || str.isEmpty()) {
                continue;
            }
            // 创建一个以字符串前半部分开始,以后半部分结束的着色规则
            rules.add(new SingleLineRule(str.substring(0, Math.max(1, str.length() / 2)), str.substring(Math.max(1, str.length() / 2), str
                    .length()), new Token(replaceAttribute), '\\'));
        }
        for (String str : insertList) {
            if (str.equals("\r\n") || str.isEmpty()) {
                continue;
            }
            // 创建一个以字符串前半部分开始,以后半部分结束的着色规则
            rules.add(new SingleLineRule(str.substring(0, Math.max(1, str.length() / 2)), str.substring(Math.max(1, str.length() / 2), str
                    .length()), new Token(insertAttribute), '\\'));
        }
        for (String str : deleteList) {
            if (str.equals("\r\n") || str.isEmpty()) {
                continue;
            }
            // 创建一个以字符串前半部分开始,以后半部分结束的着色规则
            rules.add(new SingleLineRule(str.substring(0, Math.max(1, str.length() / 2)), str.substring(Math.max(1, str.length() / 2), str
                    .length()), new Token(deleteAttribute), '\\'));
        }
        // 创建一个空白处着色规则
        rules.add(new WhitespaceRule(new IWhitespaceDetector() {
            @Override
            public boolean isWhitespace(char c) {
                return Character.isWhitespace(c);
            }
        }));
        IRule[] result = new IRule[rules.size()];
        rules.toArray(result);
        // 设置这个扫描仪使用的所有规则
        super.setRules(result);
    }
}
