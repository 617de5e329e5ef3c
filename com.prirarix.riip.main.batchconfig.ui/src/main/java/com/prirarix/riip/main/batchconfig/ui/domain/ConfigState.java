/*
 * Lists the stages a device configuration task passes through, each with a numeric code and
 * Chinese display text. ConfigTask stores that text as a result's state.
 */
package com.prirarix.riip.main.batchconfig.ui.domain;

import java.util.Arrays;

public enum ConfigState {
    STANDBY(1, "等待执行"), 
    CONNECTING(2, "连接设备"),
    CONFIGPRE(3, "记录配置前的配置"), 
    ACTIVE(4, "配置中"), 
    CONFIGNEXT(5, "记录配置后的配置"), 
    COMPLETE(9,"正常完成"), 
    ABORT(10,"异常中止"),
    CANCELLING(11, "取消中"), 
    /**
     * CANCELLING and CANCELED share the value 11, so get(11) returns CANCELLING, the first match
     * in declaration order.
     */
    CANCELED(11,"取消");

    private Integer value;

    private String text;

    ConfigState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * 根据value 返回 ConfigState
     */
    public static ConfigState get(Integer value) {
        // findFirst().get() throws NoSuchElementException when no constant matches.
        return Arrays.asList(ConfigState.values()).stream().filter(p -> p.getValue() == value).findFirst()
                .get();
    }

    /**
     * 根据text 返回 ConfigState
     */
    public static ConfigState get(String text) {
        return Arrays.asList(ConfigState.values()).stream().filter(p -> p.getText().equals(text)).findFirst()
                .get();
    }

 
    public String getText() {
        return text;
    }

    /**
     * Enum constants are shared across the JVM, so these setters change the value for every user
     * of the constant.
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
