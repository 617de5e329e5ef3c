/*
 * Describes one firmware release, bound from XML by JAXB field access. The string fields default
 * to "-", so their getters return "-" rather than null when an element is absent. publishedDate
 * stays null when absent. supportedDeviceList is read from supportedDevice elements wrapped in
 * supportedDeviceList. productSeries is excluded from XML and is null until its setter runs.
 */
package com.prirarix.riip.firmwareupgrade.core.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

/**
 * 固件（一个可升级的软件版本）的详细信息，在产品系列的xml文件中定义
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Firmware {

    /**
     * 固件ID
     */
    private String id = "-";

    /**
     * 固件名称，即升级后设备的软件版本号
     */
    private String name = "-";

    /**
     * 固件描述
     */
    private String description = "-";

    /**
     * 适用客户
     */
    private String applicableTo = "-";

    /**
     * 发布时间
     */
    private Date publishedDate;

    /**
     * bin文件名
     */
    private String binFileName = "-";

    /**
     * bin文件的md5值
     */
    private String binFileMd5 = "-";

    /**
     * 支持升级到本固件的设备（型号、硬件版本、软件版本）
     */
    @XmlElementWrapper(name = "supportedDeviceList")
    @XmlElement(name = "supportedDevice")
    private List<SupportedDevice> supportedDeviceList = new ArrayList<>();

    /**
     * 所属的产品系列，解析xml文件后由ProductSeries补充
     */
    @XmlTransient
    private ProductSeries productSeries;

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

    public String getDescription() {
        return description;
    }

    public String getApplicableTo() {
        return applicableTo;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public String getBinFileName() {
        return binFileName;
    }

    public void setBinFileName(String binFileName) {
        this.binFileName = binFileName;
    }

    public String getBinFileMd5() {
        return binFileMd5;
    }

    /**
     * Returns the list itself rather than a copy, so changes made through it alter this firmware.
     */
    public List<SupportedDevice> getSupportedDeviceList() {
        return supportedDeviceList;
    }

    public ProductSeries getProductSeries() {
        return productSeries;
    }

    /**
     * JAXB never fills this field, so it must be called after unmarshalling and before any code
     * reads getProductSeries.
     */
    public void setProductSeries(ProductSeries productSeries) {
        this.productSeries = productSeries;
    }
}
