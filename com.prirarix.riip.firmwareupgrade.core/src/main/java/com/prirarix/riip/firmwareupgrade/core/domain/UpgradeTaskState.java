/*
 * Lists the upgrade task states, each with a numeric code and a display text, and looks them up by
 * either one. The codes run 1–8 and 10–13, with no state for 9. With @XmlEnum and no
 * @XmlEnumValue, JAXB uses the constant names.
 */
package com.prirarix.riip.firmwareupgrade.core.domain;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum UpgradeTaskState {

    //@formatter:off
    STANDBY (1, "就绪"),
    ACTIVE(2, "执行中"),
    CANCELLING(3, "取消中"),
	
    INIT (4, "初始化配置"), 
    CONNECTING(5, "设备连接"), 
    DEVICECHECK(6, "设备检查"),
    DEVICEUPGRADE(7, "升级中"), 
    RESTARTCHECK(8, "重启校验"), 
    
    COMPLETED(10, "正常完成"), 
    ABORTED(11, "异常中止"), 
    CANCELED(12, "取消"),
    DOWNLOADSOFTWARE(13, "下载软件中"), ;
    //@formatter:on

    private UpgradeTaskState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    private Integer value;
    private String text;

    /**
     * An unmatched code, such as 9, makes Optional.get throw NoSuchElementException.
     */
    public static UpgradeTaskState get(Integer value) {
        return Arrays.asList(UpgradeTaskState.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
    }

    /**
     * An unknown or null text matches nothing and throws NoSuchElementException.
     */
    public static UpgradeTaskState get(String text) {
        return Arrays.asList(UpgradeTaskState.values()).stream().filter(p -> p.getText().equals(text)).findFirst()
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
