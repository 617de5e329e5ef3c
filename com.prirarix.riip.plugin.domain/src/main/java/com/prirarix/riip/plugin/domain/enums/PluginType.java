/*
 * Defines the plugin kinds, each pairing an integer code, also used as its XML value, with display
 * text loaded from a message bundle; the two static lookups map a code or a text back to its
 * constant.
 */
package com.prirarix.riip.plugin.domain.enums;

import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum PluginType {
    /**
     * 默认插件类型
     */
    @XmlEnumValue("0") DEFAULT(0),
    /**
     * RESTFul类型插件
     */
    @XmlEnumValue("1") RESTFUL(1);

    private Integer value;
    private String text;

    private PluginType(Integer value) {
        this.value = value;
        ResourceBundle bundle = ResourceBundle.getBundle("com/prirarix/riip/plugin/message");
        // The key is "PluginType_" plus the constant name, e.g. PluginType_RESTFUL; a missing
        // bundle or key fails enum initialisation.
        this.text = bundle.getString("PluginType_" + this.name());
    }

    public static PluginType get(Integer value) {
        for (PluginType p : PluginType.values()) {
            // A null value matches nothing, so the lookup ends in NoSuchElementException.
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    public static PluginType get(String text) {
        for (PluginType p : PluginType.values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    public String getText() {
        return text;
    }

    /**
     * Enum constants are shared, so a new text changes what get(String) matches everywhere.
     */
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
