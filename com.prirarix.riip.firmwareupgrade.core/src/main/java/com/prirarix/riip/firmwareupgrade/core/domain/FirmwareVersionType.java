/*
 * Three firmware version kinds, each pairing a numeric code with a Chinese label; JAXB reads and
 * writes them as formal, temp and special instead of the constant names.
 */
package com.prirarix.riip.firmwareupgrade.core.domain;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * 版本类型
 */
@XmlEnum
public enum FirmwareVersionType {

    @XmlEnumValue("formal")
    FORMAL(1, "正式版本"), @XmlEnumValue("temp")
    TEMP(2, "临时版本"), @XmlEnumValue("special")
    SPECIAL(3, "专供版本");

    private Integer value;// 具体数值
    private String text;// 描述

    private FirmwareVersionType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Returns the constant whose code matches, e.g. get(2) gives TEMP; findFirst().get() throws
     * NoSuchElementException when no code matches, such as get(4).
     */
    public static FirmwareVersionType get(Integer value) {
        return Arrays.asList(FirmwareVersionType.values()).stream().filter(p -> p.getValue() == (value)).findFirst()
                .get();
    }

    /**
     * Matches the label, not the XML name: get("临时版本") gives TEMP, while get("temp") throws
     * NoSuchElementException.
     */
    public static FirmwareVersionType get(String text) {
        return Arrays.asList(FirmwareVersionType.values()).stream().filter(p -> p.getText().equals(text)).findFirst()
                .get();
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
