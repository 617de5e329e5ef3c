/*
 * Maps the XML codes "0" to "6" (through XmlEnumValue) to device type constants, each carrying a
 * numeric value and a display text. The constructor reads that text from the message resource
 * bundle under "DeviceType_" plus the constant name, so it follows the default locale at the
 * moment the enum is first loaded. The static get methods search the constants linearly by value
 * or by text and throw NoSuchElementException when none match.
 */
package com.prirarix.riip.plugin.domain.enums;

import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * 设备类型，value 即驱动脚本 getDeviceInfo() 返回的 type，也是 V1 数据库中的产品线编号（0~6）
 */
@XmlEnum
public enum DeviceType {
    /**
     * 未知设备类型
     */
    @XmlEnumValue("0") UNKNOWN(0),
    /**
     * 交换机设备
     */
    @XmlEnumValue("1") SWITCHER(1),
    /**
     * 路由器设备
     */
    @XmlEnumValue("2") ROUTER(2),
    /**
     * 无线设备
     */
    @XmlEnumValue("3") WIRELESS(3),
    /**
     * 网关设备
     */
    @XmlEnumValue("4") GATEWAY(4),
    /**
     * 安全设备
     */
    @XmlEnumValue("5") SECURITY(5),
    /**
     * 应用交付设备
     */
    @XmlEnumValue("6") APPLICATION_DELIVERY(6);

    private Integer value;
    private String text;

    /**
     * Runs once per constant during enum initialization; a missing bundle or key throws here, and
     * the enum class then fails to initialize.
     */
    private DeviceType(Integer value) {
        this.value = value;
        ResourceBundle bundle = ResourceBundle.getBundle("com/prirarix/riip/plugin/message");
        this.text = bundle.getString("DeviceType_" + this.name());
    }

    /**
     * Example: get(3) returns WIRELESS, while get(7) or get(null) matches nothing, since
     * Integer.equals is false for both, and throws.
     */
    public static DeviceType get(Integer value) {
        for (DeviceType p : DeviceType.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException();
    }

    public static DeviceType get(String text) {
        for (DeviceType p : DeviceType.values()) {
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
