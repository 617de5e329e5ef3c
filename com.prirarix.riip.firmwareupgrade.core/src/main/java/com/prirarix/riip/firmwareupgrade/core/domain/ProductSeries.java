/*
 * Holds one product series, its recommended firmware id and its Firmware list, and converts it to
 * and from XML through JAXB using direct field access. Both readers unmarshal and then call
 * setProductSeries4Firmware, so that every loaded Firmware points back to this series. A series
 * built in code needs that call after its list is filled. Fields absent from the XML keep their
 * initial values: "-" for id, description and template class name, and an empty recommended
 * firmware id.
 */
package com.prirarix.riip.firmwareupgrade.core.domain;

import com.prirarix.riip.plugin.domain.xml.MyCharacterEscapeHandler;
import com.sun.xml.bind.marshaller.CharacterEscapeHandler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * 产品系列的详细信息
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductSeries {

    /**
     * 设备升级模块的界面模板类所在的包
     */
    @XmlTransient
    public static final String UPGRADE_TEMPLATE_PACKAGE_NAME = "com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.impl";

    /**
     * 系列ID
     */
    private String id="-";

    /**
     * 系列描述
     */
    private String description="-";

    /**
     * 升级功能界面模板
     */
    private String upgradeTemplateClassName="-";

    /**
     * 推荐固件ID
     */
    private String recommendedFirmwarmId="";

    /**
     * 本产品系列下所有支持的固件信息
     */
    @XmlElementWrapper(name = "firmwareList")
    @XmlElement(name = "firmware")
    private List<Firmware> firmwareList = new ArrayList<>();

    public String getUpgradeTemplateClassName() {
        return upgradeTemplateClassName;
    }

    public void setUpgradeTemplateClassName(String upgradeTemplateClassName) {
        this.upgradeTemplateClassName = upgradeTemplateClassName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the list object itself, so callers that add to it change this series directly, and
     * any added firmware gets no back-reference until setProductSeries4Firmware runs again.
     */
    public List<Firmware> getFirmwareList() {
        return firmwareList;
    }

    /**
     * Replaces the list without linking its entries; a null list here makes
     * setProductSeries4Firmware throw NullPointerException.
     */
    public void setFirmwareList(List<Firmware> firmwareList) {
        this.firmwareList = firmwareList;
    }

    public String getRecommendedFirmwarmId() {
        return recommendedFirmwarmId;
    }

    public void setRecommendedFirmwarmId(String recommendedFirmwarmId) {
        this.recommendedFirmwarmId = recommendedFirmwarmId;
    }

    /**
     * <p>
     * Description:
     * 	将系列和固件Bean的关联关系补充完整,解析xml文件用
     * </p>
     */
    public void setProductSeries4Firmware(){
        // Overwrites each Firmware's series with this one, so calling it again after the list
        // changes is harmless and relinks every entry.
        for (Firmware firmware:firmwareList
             ) {
            firmware.setProductSeries(this);
        }
    }


    /**
     * 将JAVA BEAN 转成xml档
     *
     * @param productSeries
     * @param xmlFile
     * @throws JAXBException
     */
    public static void toXmlFile(ProductSeries productSeries, File xmlFile) throws JAXBException {
        try {
            // A fresh JAXBContext is built on every call, and toXmlFile and both readers each
            // build their own.
            JAXBContext jaxbContext = JAXBContext.newInstance(ProductSeries.class);

            Marshaller marshaller = jaxbContext.createMarshaller();

            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // The property key is the CharacterEscapeHandler class name used by the
            // com.sun.xml.bind implementation; MyCharacterEscapeHandler then decides how text
            // characters are escaped in the written file.
            marshaller.setProperty(CharacterEscapeHandler.class.getName(), new MyCharacterEscapeHandler());
            marshaller.marshal(productSeries, xmlFile);
        } catch (JAXBException exp) {
            // Rethrows with a Chinese message and the original exception as its linked cause, so
            // callers see one JAXBException type either way.
            throw new JAXBException("转换成xml文件失败", exp);
        }
    }

    /**
     * 从xml文档中创建JAVA BEAN
     *
     * @param xmlFile
     * @return
     * @throws JAXBException
     */
    public static ProductSeries fromXmlFile(File xmlFile) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(ProductSeries.class);

            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            // A missing file or malformed XML surfaces as a JAXBException and is wrapped below.
            ProductSeries productSeries  = (ProductSeries) marshaller.unmarshal(xmlFile);
            //将系列和固件Bean的关联关系补充完整
            productSeries.setProductSeries4Firmware();
            return productSeries;
        } catch (JAXBException exp) {
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }

    /**
     * 从xml流中创建JAVA BEAN
     *
     * @param inputStream xml流
     * @return
     * @throws JAXBException
     */
    public static ProductSeries fromInputStream(InputStream inputStream) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(ProductSeries.class);

            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            // Same steps as fromXmlFile, but reading from the caller's stream.
            ProductSeries productSeries  = (ProductSeries) marshaller.unmarshal(inputStream);
            //将系列和固件Bean的关联关系补充完整
            productSeries.setProductSeries4Firmware();
            return productSeries;
        } catch (JAXBException exp) {
            throw new JAXBException("从xml流加载失败", exp);
        }
    }
}
