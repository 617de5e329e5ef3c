/*
 * Holds one device's login data from the V1 database. Once built through the full constructor its
 * fields cannot change, since there are no setters, and deviceId has no getter.
 */
package com.prirarix.riip.main.app.service;

/**
 * V1数据库中一台设备的登录信息：用户名、密码、特权用户名和特权密码
 */
public class DeviceAuth {

    private String deviceId;
    private String usernname;
    private String password;
    private String superUseraname;
    private String superPassword;

    /**
     * The no-argument constructor leaves every field null, and nothing can set them afterwards.
     */
    public DeviceAuth() {
    }

    public DeviceAuth(String deviceId, String usernname, String password, String superUseraname,
            String superPassword) {
        this.deviceId = deviceId;
        this.usernname = usernname;
        this.password = password;
        this.superUseraname = superUseraname;
        this.superPassword = superPassword;
    }

    public String getUsernname() {
        return usernname;
    }

    public String getPassword() {
        return password;
    }

    public String getSuperUseraname() {
        return superUseraname;
    }

    public String getSuperPassword() {
        return superPassword;
    }
}
