/*
 * Holds one user record. Getters return exactly what was set, with no defaults, validation or
 * formatting.
 */
package com.prirarix.riip.main.app.domain;

/**
 * 软件使用者（表user），默认用户的account为admin
 */
public class User {

    /**
     * No logic in this class fills or checks the id; whoever builds the object sets it.
     */
    private String id;
    private String account;
    private String name;
    private String company;
    /**
     * Phone and email are free text; nothing here checks their format, and both may be null.
     */
    private String mobilephone;
    private String email;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getMobilephone() {
        return mobilephone;
    }

    public void setMobilephone(String mobilephone) {
        this.mobilephone = mobilephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
