/*
 * Maps a device row and splits its connection details out of one uri string. setUri parses a
 * stored uri into protocol, host, port, credentials and encoding. getUri rebuilds the string from
 * those fields, URL-encoding the four credentials so that colons or at signs inside them cannot
 * break the layout. Type and state start as UNKNOWN rather than null. extensionMap holds extra
 * values outside the uri.
 */
package com.prirarix.riip.main.app.dto;

import com.prirarix.riip.core.utils.URIUtil;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.plugin.domain.enums.DeviceType;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备（表device）。
 * 连接信息（协议、用户名、密码、特权用户名、特权密码、ip、端口、字符编码）保存在uri列中，
 * 格式为 protocol://username:password:superUsername:superPassword@ip:port?encoding=..&comPort=..
 * 客户名称通过customer_id关联customer表得到；state保存在last_state列。
 */
public class DeviceVo {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceVo.class);

    private String id;
    private String name;
    /**
     * Starts as UNKNOWN so type is never null before a connection fills it in.
     */
    private DeviceType type = DeviceType.UNKNOWN;
    private String model;
    private String serialNumber;
    private String hardwareVersion;
    private String softwareVersion;
    private String vendorId;
    private String pluginId;
    private String region;
    private String customerId;
    private String customerName;
    private Date createdDate;
    /**
     * Starts as UNKNOWN; a connection sets ONLINE and a failed test sets OFFLINE.
     */
    private DeviceState state = DeviceState.UNKNOWN;
    private String protocol;
    private String ip;
    /**
     * A primitive int, so an unset port is 0 and getUri then writes ":0".
     */
    private int port;
    private String username;
    private String password;
    private String superUsername;
    private String superPassword;
    private String encoding;
    /**
     * Starts empty and is handed out by reference, so callers add entries to it directly; it plays
     * no part in the uri.
     */
    private Map<String, Object> extensionMap = new HashMap<>();

    /**
     * 由连接信息拼出设备的uri
     */
    public String getUri() {
        return protocol + "://"
                + encode(username) + ":"
                + encode(password) + ":"
                + encode(superUsername) + ":"
                + encode(superPassword)
                + "@" + ip + ":" + port
                + "?encoding=" + (encoding != null ? encoding : "")
                + "&comPort=";
    }

    /**
     * 从数据库读出的uri解析出连接信息
     */
    public void setUri(String uri) {
        // Fields are assigned one after another. If a later URIUtil step throws, the fields
        // already assigned keep their new values and the rest keep their old ones.
        try {
            URI u = new URI(uri);
            this.protocol = URIUtil.getProtocol(u);
            this.ip = URIUtil.getHost(u);
            this.port = URIUtil.getPort(u);
            this.username = URIUtil.getUsername(u);
            this.password = URIUtil.getPassword(u);
            this.superUsername = URIUtil.getSuperUsername(u);
            this.superPassword = URIUtil.getSuperPassword(u);
            this.encoding = URIUtil.getQueryParams(u).get("encoding");
        } catch (Exception e) {
            // The failure is logged with the device id and exception class, not rethrown, so
            // callers get no error. The id is read at this point, so it only shows in the log if
            // setId ran before setUri.
            LOGGER.error("解析设备uri失败：id=" + id + "，" + e.getClass().getName());
        }
    }

    /**
     * Null becomes empty text, and URLEncoder turns spaces into plus signs. UTF-8 is a charset
     * every Java platform must support, so the checked exception is wrapped as an unchecked one.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text != null ? text : "", "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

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

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getRegion() {
        // A null region reads as empty text, while the stored field stays null.
        return region == null ? "" : region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    /**
     * last_state列：设备最近一次的连接状态
     */
    public void setLastState(DeviceState lastState) {
        // Writes the same field as setState, so whichever of the two runs last decides the state.
        this.state = lastState;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSuperUsername() {
        return superUsername;
    }

    public void setSuperUsername(String superUsername) {
        this.superUsername = superUsername;
    }

    public String getSuperPassword() {
        return superPassword;
    }

    public void setSuperPassword(String superPassword) {
        this.superPassword = superPassword;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public Map<String, Object> getExtensionMap() {
        return extensionMap;
    }
}
