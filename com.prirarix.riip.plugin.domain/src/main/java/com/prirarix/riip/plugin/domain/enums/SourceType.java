/*
 * Maps the single XML code "1" to the only constant, OFFICAL, whose display text comes from the
 * message bundle key "SourceType_OFFICAL". get(Integer) and get(String) accept only that value or
 * that text and otherwise throw NoSuchElementException.
 */
package com.prirarix.riip.plugin.domain.enums;

import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * 插件来源
 */
@XmlEnum
public enum SourceType {
    /**
     * 官方插件
     */
    @XmlEnumValue("1") OFFICAL(1);

    private Integer value;
    private String text;

    /**
     * The key is built from name(), so renaming the constant also requires renaming its bundle
     * entry.
     */
    private SourceType(Integer value) {
        this.value = value;
        ResourceBundle bundle = ResourceBundle.getBundle("com/prirarix/riip/plugin/message");
        this.text = bundle.getString("SourceType_" + this.name());
    }

    /**
     * Example: get(1) returns OFFICAL; every other value, null included, throws.
     */
    public static SourceType get(Integer value) {
        for (SourceType p : SourceType.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    public static SourceType get(String text) {
        for (SourceType p : SourceType.values()) {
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
