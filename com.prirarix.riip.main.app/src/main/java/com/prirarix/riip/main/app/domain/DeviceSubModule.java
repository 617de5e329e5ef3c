/*
 * Holds one slot's sub-module data for XML output. With field access set, JAXB reads the private
 * fields directly, so each field name becomes an element name and no getter is needed. That is why
 * five of the six fields have only a setter.
 */
package com.prirarix.riip.main.app.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 设备子模块信息（从show version的Slot段解析），写入log-result.xml
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceSubModule {

    private String subModuleName;
    private String subModuleHardwareVersion;
    private String subModuleBootVersion;
    private String subModuleSoftwareVersion;
    private String subModuleSoftwareSerail;
    /**
     * As with the other fields, JAXB uses this field's name as its element name, so renaming any
     * field here changes the XML that is written.
     */
    private String subModuleSerial;

    public void setSubModuleName(String subModuleName) {
        this.subModuleName = subModuleName;
    }

    public void setSubModuleHardwareVersion(String subModuleHardwareVersion) {
        this.subModuleHardwareVersion = subModuleHardwareVersion;
    }

    public void setSubModuleBootVersion(String subModuleBootVersion) {
        this.subModuleBootVersion = subModuleBootVersion;
    }

    public void setSubModuleSoftwareVersion(String subModuleSoftwareVersion) {
        this.subModuleSoftwareVersion = subModuleSoftwareVersion;
    }

    public void setSubModuleSoftwareSerail(String subModuleSoftwareSerail) {
        this.subModuleSoftwareSerail = subModuleSoftwareSerail;
    }

    public String getSubModuleSerial() {
        return subModuleSerial;
    }

    public void setSubModuleSerial(String subModuleSerial) {
        this.subModuleSerial = subModuleSerial;
    }
}
