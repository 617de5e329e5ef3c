/*
 * Mutable record of one device in an upgrade job together with its target Firmware. Each field
 * starts null and changes only through its own setter, with no validation. Callers must therefore
 * fill in whatever later steps read. ip and uri are stored separately, and this class does not
 * keep them consistent.
 */
package com.prirarix.riip.firmwareupgrade.core.domain;

import com.prirarix.riip.plugin.domain.enums.DeviceType;

import java.net.URI;

/**
 * 升级任务中的设备信息，以及设备要升级到的固件
 *
 */
public class UpgradeTaskDeviceInfo {

    /**
     * 设备ID
     */
    private String id;

    /**
     * 设备名称
     */
    private String name;

    /**
     * 设备IP地址
     */
    private String ip;

    /**
     * 设备连接地址
     */
    private URI uri;

    /**
     * 设备所用插件ID
     */
    private String pluginId;

    /**
     * 设备型号
     */
    private String model;

    /**
     * 设备类型
     */
    private DeviceType type;

    /**
     * 硬件版本
     */
    private String hardwareVersion;

    /**
     * 软件版本
     */
    private String softwareVersion;

    /**
     * 序列号
     */
    private String serialNumber;

    /**
     * 要升级到的固件
     */
    private Firmware firmware;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getPluginId() {
        return pluginId;
    }

    /**
     * Stored as free text; nothing here checks it against any plugin.
     */
    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * Versions and model are plain strings, and nothing here compares them with the firmware's
     * SupportedDevice entries.
     */
    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Returns the stored Firmware reference rather than a copy, so changes to it show wherever the
     * same object is held.
     */
    public Firmware getFirmware() {
        return firmware;
    }

    public void setFirmware(Firmware firmware) {
        this.firmware = firmware;
    }
}
