/*
 * Describes one compatible-device entry that JAXB reads and writes as XML by accessing the five
 * fields directly, in the element order fixed by propOrder. JAXB creates the object with the
 * no-argument constructor, so each field keeps its initial value, "-" or "ALL", whenever the XML
 * leaves that element out. Only getters are exposed, so values arrive through unmarshalling.
 */
package com.prirarix.riip.plugin.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 插件兼容的设备定义
 */
@XmlType(propOrder = {"model", "hardware", "software", "recommendVersion", "lowestVersion"})
@XmlAccessorType(XmlAccessType.FIELD)
public class SupportedDevice {

    /**
     * 设备型号（正则表达式）
     */
    private String model = "-";

    /**
     * 硬件版本，ALL 表示所有版本，多个版本用 / 分隔
     */
    private String hardware = "ALL";

    /**
     * 软件版本，ALL 表示所有版本，多个版本用 / 分隔
     */
    private String software = "ALL";

    /**
     * 推荐的软件版本
     */
    private String recommendVersion = "-";

    /**
     * 最低的软件版本
     */
    private String lowestVersion = "-";

    public String getModel() {
        return model;
    }

    public String getHardware() {
        return hardware;
    }

    public String getSoftware() {
        return software;
    }

    public String getRecommendVersion() {
        return recommendVersion;
    }

    public String getLowestVersion() {
        return lowestVersion;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so an empty string prints as '' while a null
        // prints as 'null'.
        return "SupportedDevice{" +
                "model='" + model + '\'' +
                ", hardware='" + hardware + '\'' +
                ", software='" + software + '\'' +
                ", recommendVersion='" + recommendVersion + '\'' +
                ", lowestVersion='" + lowestVersion + '\'' +
                '}';
    }
}
