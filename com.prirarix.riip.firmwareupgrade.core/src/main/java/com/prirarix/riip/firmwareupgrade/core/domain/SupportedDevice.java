/*
 * JAXB-bound match criteria whose fields default to "", so getters return "" rather than null when
 * an element is absent. There are no setters, so values come only from XML.
 */
package com.prirarix.riip.firmwareupgrade.core.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 固件支持的设备：型号，以及可升级的硬件版本、软件版本
 * 
 * 版本可用*作通配符，多个版本之间用换行分隔
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SupportedDevice {

    /**
     * 设备型号
     */
    private String model = "";

    /**
     * 硬件版本
     */
    private String hardware = "";

    /**
     * 软件版本
     */
    private String software = "";

    public String getModel() {
        return model;
    }

    public String getHardware() {
        return hardware;
    }

    public String getSoftware() {
        return software;
    }
}
