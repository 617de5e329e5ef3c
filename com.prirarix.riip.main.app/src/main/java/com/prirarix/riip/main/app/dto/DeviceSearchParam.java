/*
 * Carries the device list filters as plain strings set by the caller. The class does no matching
 * itself, and any field may be null.
 */
package com.prirarix.riip.main.app.dto;

/**
 * 设备列表的过滤条件
 */
public class DeviceSearchParam {

    /**
     * The filters are independent fields; this class does not combine them, trim whitespace or
     * treat blank text differently from null.
     */
    private String customerName;
    private String region;
    private String typeName;
    private String name;
    private String ip;
    private String others;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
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

    public String getOthers() {
        return others;
    }

    public void setOthers(String others) {
        this.others = others;
    }
}
