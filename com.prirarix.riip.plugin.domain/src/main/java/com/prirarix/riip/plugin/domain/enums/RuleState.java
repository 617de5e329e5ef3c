/*
 * Maps the XML codes "0" and "1" to a draft or formal rule state and gives each a display text
 * taken from the message bundle key "RuleState_" plus the constant name, using the default locale
 * when the enum is first loaded. Lookups by value or by text scan both constants and throw
 * NoSuchElementException when neither matches.
 */
package com.prirarix.riip.plugin.domain.enums;

import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * 规则状态
 */
@XmlEnum
public enum RuleState {
    /**
     * 草稿规则，打包插件时不包含
     */
    @XmlEnumValue("0") DRAFT(0),
    /**
     * 正式规则
     */
    @XmlEnumValue("1") FORMAL(1);

    private Integer value;
    private String text;

    private RuleState(Integer value) {
        this.value = value;
        ResourceBundle bundle = ResourceBundle.getBundle("com/prirarix/riip/plugin/message");
        this.text = bundle.getString("RuleState_" + this.name());
    }

    /**
     * Example: get(1) returns FORMAL; any other value, null included, throws instead of falling
     * back to DRAFT.
     */
    public static RuleState get(Integer value) {
        for (RuleState p : RuleState.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    public static RuleState get(String text) {
        for (RuleState p : RuleState.values()) {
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
