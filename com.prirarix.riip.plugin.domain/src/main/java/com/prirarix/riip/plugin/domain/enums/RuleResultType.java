/*
 * Maps the XML codes "1" to "4" to rule check outcomes, each with a numeric value and a display
 * text. The text comes from the message bundle under "RuleResultType_" plus the constant name,
 * looked up with the default locale when the enum is first initialized. get(Integer) turns a
 * numeric outcome into a constant and get(String) does the same for a display text, each by
 * scanning all four constants.
 */
package com.prirarix.riip.plugin.domain.enums;

import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * 规则检查结果类型，规则脚本 run() 的返回值即为 value
 */
@XmlEnum
public enum RuleResultType {
    /**
     * 正常
     */
    @XmlEnumValue("1") OK(1),
    /**
     * 风险
     */
    @XmlEnumValue("2") RISK(2),
    /**
     * 问题
     */
    @XmlEnumValue("3") PROBLEM(3),
    /**
     * 待确认
     */
    @XmlEnumValue("4") TO_BE_CONFIRMED(4);

    private Integer value;
    private String text;

    private RuleResultType(Integer value) {
        this.value = value;
        ResourceBundle bundle = ResourceBundle.getBundle("com/prirarix/riip/plugin/message");
        this.text = bundle.getString("RuleResultType_" + this.name());
    }

    /**
     * Example: a value of 2 yields RISK; 0, 5 or null match nothing and raise
     * NoSuchElementException, so callers converting raw results must handle it.
     */
    public static RuleResultType get(Integer value) {
        for (RuleResultType p : RuleResultType.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Matching is exact and case-sensitive, so only text produced under the same locale as the
     * loaded bundle is found.
     */
    public static RuleResultType get(String text) {
        for (RuleResultType p : RuleResultType.values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
