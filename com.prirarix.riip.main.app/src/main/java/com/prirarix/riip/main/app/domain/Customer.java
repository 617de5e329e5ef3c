/*
 * A plain bean for one customer, with a getter and a setter for each field and no other logic. Its
 * id is the key under which CustomerDevicePart groups devices by DeviceVo.getCustomerId. The two
 * must hold the same value for devices to appear under the customer.
 */
package com.prirarix.riip.main.app.domain;

/**
 * 客户（表customer），relevanceCsos为1表示已关联CSOS客户档案
 */
public class Customer {

    private String id;
    private String archiveId;
    private String name;
    private String type;
    private String contactPerson;
    private String contactPersonPhone;
    private String contactPersonRole;
    private String engineer;
    private String province;
    private String address;
    /**
     * A primitive, so it is 0 until set rather than null.
     */
    private int relevanceCsos;

    /**
     * The getters and setters store and return values as given, with no checks, so any String
     * field may be null.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getContactPersonPhone() {
        return contactPersonPhone;
    }

    public void setContactPersonPhone(String contactPersonPhone) {
        this.contactPersonPhone = contactPersonPhone;
    }

    public String getContactPersonRole() {
        return contactPersonRole;
    }

    public void setContactPersonRole(String contactPersonRole) {
        this.contactPersonRole = contactPersonRole;
    }

    public String getEngineer() {
        return engineer;
    }

    public void setEngineer(String engineer) {
        this.engineer = engineer;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRelevanceCsos() {
        return relevanceCsos;
    }

    public void setRelevanceCsos(int relevanceCsos) {
        this.relevanceCsos = relevanceCsos;
    }
}
