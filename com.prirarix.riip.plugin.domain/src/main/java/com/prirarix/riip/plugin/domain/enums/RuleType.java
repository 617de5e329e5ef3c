/*
 * Maps the XML codes "1" to "5" to rule categories, each with a numeric value and a display text
 * read from the message bundle key "RuleType_" plus the constant name, using the default locale at
 * enum initialization. The two get methods resolve a value or a text back to its constant by
 * scanning all five, throwing NoSuchElementException when nothing matches.
 */
package com.prirarix.riip.plugin.domain.enums;

import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * 规则类型
 */
@XmlEnum
public enum RuleType {
    /**
     * 软件状态
     */
    @XmlEnumValue("1") SOFTWARE_STATUS(1),
    /**
     * 硬件状态
     */
    @XmlEnumValue("2") HARDWARE_STATUS(2),
    /**
     * 运行状态
     */
    @XmlEnumValue("3") RUNNING_STATUS(3),
    /**
     * 调试信息
     */
    @XmlEnumValue("4") DEBUG(4),
    /**
     * 可靠性
     */
    @XmlEnumValue("5") RELIABILITY(5);

    private Integer value;
    private String text;

    private RuleType(Integer value) {
        this.value = value;
        ResourceBundle bundle = ResourceBundle.getBundle("com/prirarix/riip/plugin/message");
        this.text = bundle.getString("RuleType_" + this.name());
    }

    /**
     * Example: get(4) returns DEBUG; get(0) throws, because numbering here starts at 1, unlike
     * DeviceType.
     */
    public static RuleType get(Integer value) {
        for (RuleType p : RuleType.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * The text is fixed at class initialization, so changing the default locale later does not
     * change what this lookup matches.
     */
    public static RuleType get(String text) {
        for (RuleType p : RuleType.values()) {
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
