/*
 * Each constant carries a display text returned by getText, while storage uses the constant's
 * name.
 */
package com.prirarix.riip.main.app.domain;

/**
 * 设备的连接状态，以名称保存在device表的last_state列
 */
public enum DeviceState {
    ONLINE("在线"),
    OFFLINE("离线"),
    TESTING("测试中"),
    UNKNOWN("未知");

    private String text;

    DeviceState(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
