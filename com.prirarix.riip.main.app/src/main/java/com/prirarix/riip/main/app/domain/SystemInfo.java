/*
 * Collects facts about the machine that runs the inspection, for XML output. Field access makes
 * JAXB serialize the private fields by name, which is why the class has only setters and no
 * getters.
 */
package com.prirarix.riip.main.app.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 巡检所在电脑的系统信息，写入log-result.xml
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemInfo {

    /**
     * Values are stored exactly as given; nothing here checks or formats them.
     */
    private String systemPcIp;
    private String systemPcName;
    private String systemUserName;
    private String systemOsName;
    private String systemOsArch;

    public void setSystemPcIp(String systemPcIp) {
        this.systemPcIp = systemPcIp;
    }

    public void setSystemPcName(String systemPcName) {
        this.systemPcName = systemPcName;
    }

    public void setSystemUserName(String systemUserName) {
        this.systemUserName = systemUserName;
    }

    public void setSystemOsName(String systemOsName) {
        this.systemOsName = systemOsName;
    }

    public void setSystemOsArch(String systemOsArch) {
        this.systemOsArch = systemOsArch;
    }
}
