/*
 * Describes a device driver: a script, the vendor and device type it supports, a priority, audit
 * fields and a list of I18nObject entries, bound to XML by field in propOrder order. Setters
 * record the old value, assign the new one and pass both to the inherited firePropertyChange.
 * Identity rests on the id alone, through equals and hashCode, while ordering rests on priority
 * alone, through compareTo, so sorting and lookup use different keys. The static methods write a
 * Driver to an XML file and read one back from a file or a string, each with a fresh JAXBContext.
 */
package com.prirarix.riip.plugin.domain;

import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.plugin.domain.i18n.I18nObject;
import com.prirarix.riip.plugin.domain.misc.AbstractModelObject;
import com.prirarix.riip.plugin.domain.xml.CdataAdapter;
import com.prirarix.riip.plugin.domain.xml.CdataEscapeHandler;
import com.sun.xml.bind.marshaller.CharacterEscapeHandler;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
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
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Field access means JAXB reads and writes the fields directly, so unmarshalling fills them
 * without calling any setter and fires no change events.
 */
@XmlRootElement
@XmlType(propOrder = {"id", "name", "supportedVendor", "supportedDeviceType", "priority", "createdBy", "createdDate",
        "modifiedBy", "modifiedDate", "script", "i18nObjects"}) //注意：定义xml文件导出field的排列顺序
@XmlAccessorType(XmlAccessType.FIELD)
public class Driver extends AbstractModelObject implements Comparable<Driver> {

    /**
     * 设备驱动标识,全局唯一
     */
    private String id = "Prirarix_";

    /**
     * 设备驱动名称
     */
    private String name = "-";

    /**
     * 设备驱动脚本
     */
    @XmlJavaTypeAdapter(CdataAdapter.class)
    private String script = "-";

    /**
     * 支持的供应商
     */
    private String supportedVendor = "-";

    /**
     * 支持的设备类型
     */
    private DeviceType supportedDeviceType = DeviceType.SWITCHER;

    /**
     * 优先级，分数越小，优先级越高
     */
    private int priority = 10;

    /**
     * 创建用户
     */
    private String createdBy = "-";

    /**
     * 创建日期
     */
    private Date createdDate = new Date();

    /**
     * 最后修改用户
     */
    private String modifiedBy = "-";

    /**
     * 最后修改日期
     */
    private Date modifiedDate = new Date();

    /**
     * 驱动对象的国际化表征
     */
    @XmlElementWrapper(name = "i18nObjects")
    @XmlElement(name = "i18nObject")
    private List<I18nObject> i18nObjects = new ArrayList<> ();

    public String getId() {
        return id;
    }

    // Changing the id changes equals and hashCode, so a Driver held in a hash-based set or map
    // must be removed before its id is set and added back afterwards, or it can no longer be
    // found.
    public void setId(String id) {
        String oldVal = this.id;
        this.id = id;
        this.firePropertyChange("id", oldVal, id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldVal = this.name;
        this.name = name;
        this.firePropertyChange("name", oldVal, name);
    }

    public String getScript() {
        return script;
    }

    // The script field is converted through CdataAdapter when written to or read from XML.
    public void setScript(String script) {
        String oldVal = this.script;
        this.script = script;
        this.firePropertyChange("script", oldVal, script);
    }

    public String getSupportedVendor() {
        return supportedVendor;
    }

    public void setSupportedVendor(String supportedVendor) {
        String oldVal = this.supportedVendor;
        this.supportedVendor = supportedVendor;
        this.firePropertyChange("supportedVendor", oldVal, supportedVendor);
    }

    public DeviceType getSupportedDeviceType() {
        return supportedDeviceType;
    }

    // The device type is stored as given; null is accepted here and passed on in the event.
    public void setSupportedDeviceType(DeviceType supportedDeviceType) {
        DeviceType oldVal = this.supportedDeviceType;
        this.supportedDeviceType = supportedDeviceType;
        this.firePropertyChange("supportedDeviceType", oldVal, supportedDeviceType);
    }

    public int getPriority() {
        return priority;
    }

    // The old int is boxed to Integer before the field changes, so the event reports the earlier
    // value. A new priority also moves this driver in any ordering built on compareTo.
    public void setPriority(int priority) {
        Integer oldVal = this.priority;
        this.priority = priority;
        this.firePropertyChange("priority", oldVal, priority);
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        String oldValue = this.createdBy;
        this.createdBy = createdBy;
        firePropertyChange("createdBy", oldValue, createdBy);
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    // The Date is stored by reference, so later mutation of the caller's Date changes this
    // driver's createdDate without any event.
    public void setCreatedDate(Date createdDate) {
        Date oldValue = this.createdDate;
        this.createdDate = createdDate;
        firePropertyChange("createdDate", oldValue, createdDate);
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        String oldValue = this.modifiedBy;
        this.modifiedBy = modifiedBy;
        firePropertyChange("modifiedBy", oldValue, modifiedBy);
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        Date oldValue = this.modifiedDate;
        this.modifiedDate = modifiedDate;
        firePropertyChange("modifiedDate", oldValue, modifiedDate);
    }

    public List<I18nObject> getI18nObjects() {
        return i18nObjects;
    }

    // The list is stored as given, without a copy here, so changes made later through the caller's
    // reference show up in this Driver without an event.
    public void setI18nObjects(List<I18nObject> i18nObjects) {
        List<I18nObject> oldValue = this.i18nObjects;
        this.i18nObjects = i18nObjects;
        firePropertyChange("i18nObjects", oldValue, i18nObjects);
    }

    /**
     * Driver 判等只有id一致就是同一个对象
     * @param o object being compared with
     * @return true if the same id are equal to each other
     */
    @Override
    public boolean equals(Object o) {
        // The same reference returns true before any id is read.
        if (this == o) {
            return true;
        }

        // instanceof is false for null, so a null argument never equals a Driver.
        if (!(o instanceof Driver)) {
            return false;
        }

        Driver driver = (Driver) o;

        // Only the ids are compared: two drivers with id "A" and priorities 1 and 9 are equal.
        return getId().equals(driver.getId());
    }

    @Override
    public int hashCode() {
        // Derived from the id alone, which keeps it consistent with equals.
        return this.getId().hashCode();
    }

    @Override
    public String toString() {
        return "Driver{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", supportedVendor='" + supportedVendor + '\'' +
                ", supportedDeviceType=" + supportedDeviceType +
                ", priority=" + priority +
                ", createdBy='" + createdBy + '\'' +
                ", createdDate=" + createdDate +
                ", modifiedBy='" + modifiedBy + '\'' +
                ", modifiedDate=" + modifiedDate +
                ", script='" + script + '\'' +
                "} " + super.toString();
    }

    // Writes indented XML to xmlFile, using CdataEscapeHandler for character escaping. A failure
    // is rethrown as a JAXBException whose cause is the original exception.
    public static void toXmlFile(Driver driver, File xmlFile) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Driver.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(CharacterEscapeHandler.class.getName(), new CdataEscapeHandler());
            marshaller.marshal(driver, xmlFile);
        } catch (JAXBException exp) {
            throw new JAXBException("转换成xml文件失败", exp);
        }
    }

    public static Driver fromXmlFile(File xmlFile) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Driver.class);
            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            // JAXB builds the Driver through its implicit no-argument constructor, so elements
            // absent from the file keep the field defaults, for example priority 10 and
            // supportedDeviceType SWITCHER.
            Driver driver = (Driver) marshaller.unmarshal(xmlFile);
            return driver;
        } catch (JAXBException exp) {
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }

    public static Driver fromXml(String xml) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Driver.class);
            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            // The string is wrapped in a StringReader and must hold one complete document whose
            // root element is a driver.
            Driver driver = (Driver) marshaller.unmarshal(new StringReader(xml));
            return driver;
        } catch (JAXBException exp) {
            throw new JAXBException("从xml加载失败", exp);
        }
    }

    @Override
    public int compareTo(Driver o) {
        // Ascending by priority: priorities 3 and 10 give 3 - 10 = -7, so the priority-3 driver
        // sorts first, matching the smaller-score-wins rule in the field comment. Drivers with
        // equal priority compare as 0 even when their ids differ, so sorted sets keyed by this
        // ordering treat them as the same element.
        return this.getPriority() - o.getPriority();
    }
}
