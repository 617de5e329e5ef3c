/*
 * Describes a plugin package: id, version, name, description, source type, provider, supported
 * vendor and device type, audit fields, a list of SupportedDevice definitions and a list of
 * I18nObject entries. JAXB binds the fields directly, in the order set by propOrder, so loading
 * from XML assigns fields without calling the setters. Each setter keeps the previous value,
 * stores the new one and passes both to the inherited firePropertyChange under the field's name.
 * Static helpers write a Plugin to an indented XML file and read one from a file or a string. Each
 * helper builds its own JAXBContext and rethrows failures as a JAXBException that keeps the
 * original as cause.
 */
package com.prirarix.riip.plugin.domain;

import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.plugin.domain.enums.SourceType;
import com.prirarix.riip.plugin.domain.i18n.I18nObject;
import com.prirarix.riip.plugin.domain.misc.AbstractModelObject;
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

/**
 * Names in propOrder must match the field names exactly, privider included, so renaming a field
 * means renaming its entry here too.
 */
@XmlRootElement
@XmlType(propOrder = {"serialVersionUID", "id", "version", "name", "supportedVendor", "supportedDeviceType",
        "sourceType", "privider", "createdBy", "createdDate", "modifiedBy", "modifiedDate", "description",
        "supportedDevices", "i18nObjects"})
@XmlAccessorType(XmlAccessType.FIELD)
public class Plugin extends AbstractModelObject {

    /**
     * 序列化版本
     */
    @XmlElement
    private final static int serialVersionUID = 1;

    /**
     * 插件的全局唯一ID
     */
    private String id = "Prirarix_";

    /**
     * 插件版本
     */
    private int version = 1;

    /**
     * 插件名称
     */
    private String name = "-";

    /**
     * 对插件的描述
     */
    private String description = "-";

    /**
     * 插件来源
     */
    private SourceType sourceType = SourceType.OFFICAL;

    /**
     * 插件提供方
     */
    private String privider = "prirarix";

    /**
     * 插件的创建用户
     */
    private String createdBy = "-";

    /**
     * 插件创建日期
     */
    private Date createdDate = new Date();

    /**
     * 插件最后修改用户
     */
    private String modifiedBy = "-";

    /**
     * 插件最后修改日期
     */
    private Date modifiedDate = new Date();

    /**
     * 插件支持的供应商
     */
    private String supportedVendor = "prirarix";

    /**
     * 插件支持的设备类型
     */
    private DeviceType supportedDeviceType = DeviceType.SWITCHER;

    /**
     * 插件兼容的设备定义
     */
    @XmlElementWrapper(name = "supportedDevices")
    @XmlElement(name = "supportedDevice")
    private List<SupportedDevice> supportedDevices = new ArrayList<> ();

    /**
     * 插件对象的国际化表征
     */
    @XmlElementWrapper(name = "i18nObjects")
    @XmlElement(name = "i18nObject")
    private List<I18nObject> i18nObjects = new ArrayList<> ();

    public SourceType getSourceType() {
        return sourceType;
    }

    // The source type is stored as given. A first call on a new Plugin reports SourceType.OFFICAL
    // as the old value.
    public void setSourceType(SourceType sourceType) {
        SourceType oldVal = this.sourceType;
        this.sourceType = sourceType;
        this.firePropertyChange("sourceType", oldVal, sourceType);
    }

    public String getSupportedVendor() {
        return supportedVendor;
    }

    public void setSupportedVendor(String supportedVendor) {
        String oldVal = this.supportedVendor;
        this.supportedVendor = supportedVendor;
        this.firePropertyChange("supportedVendor", oldVal, supportedVendor);
    }

    public String getPrivider() {
        return privider;
    }

    // The property name in the event is "privider", spelled as the field is, so listeners must
    // match that exact string.
    public void setPrivider(String privider) {
        String oldVal = this.privider;
        this.privider = privider;
        this.firePropertyChange("privider", oldVal, privider);
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    // The Date is kept by reference, so mutating the caller's Date afterwards changes this
    // Plugin's modifiedDate with no event.
    public void setModifiedDate(Date modifiedDate) {
        Date oldValue = this.modifiedDate;
        this.modifiedDate = modifiedDate;
        firePropertyChange("modifiedDate", oldValue, modifiedDate);
    }

    // Returns the live list rather than a copy, so adding a SupportedDevice through it changes
    // this Plugin without firing an event.
    public List<SupportedDevice> getSupportedDevices() {
        return supportedDevices;
    }

    // Replaces the whole list. Listeners receive the old and new list objects and no per-item
    // changes.
    public void setSupportedDevices(List<SupportedDevice> supportedDevices) {
        List<SupportedDevice> oldVal = this.supportedDevices;
        this.supportedDevices = supportedDevices;
        this.firePropertyChange("supportedDevices", oldVal, supportedDevices);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        String oldVal = this.id;
        this.id = id;
        this.firePropertyChange("id", oldVal, id);
    }

    public int getVersion() {
        return version;
    }

    // The old int is boxed to Integer before assignment, so the event reports the earlier version,
    // e.g. 1 when a new Plugin is moved to 2.
    public void setVersion(int version) {
        Integer oldVal = this.version;
        this.version = version;
        this.firePropertyChange("version", oldVal, version);
    }

    // Static and constant: the result is 1 for every Plugin, and no setter exists.
    public static int getSerialVersionUID() {
        return serialVersionUID;
    }

    public DeviceType getSupportedDeviceType() {
        return supportedDeviceType;
    }

    // A first call on a new Plugin reports DeviceType.SWITCHER as the old value.
    public void setSupportedDeviceType(DeviceType supportedDeviceType) {
        DeviceType oldVal = this.supportedDeviceType;
        this.supportedDeviceType = supportedDeviceType;
        this.firePropertyChange("supportedDeviceType", oldVal, supportedDeviceType);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String oldVal = this.description;
        this.description = description;
        this.firePropertyChange("description", oldVal, description);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldVal = this.name;
        this.name = name;
        this.firePropertyChange("name", oldVal, name);
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        String oldVal = this.createdBy;
        this.createdBy = createdBy;
        this.firePropertyChange("createdBy", oldVal, createdBy);
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    // The Date is stored by reference, with the same sharing as setModifiedDate.
    public void setCreatedDate(Date createdDate) {
        Date oldVal = this.createdDate;
        this.createdDate = createdDate;
        this.firePropertyChange("createdDate", oldVal, createdDate);
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        String oldVal = this.modifiedBy;
        this.modifiedBy = modifiedBy;
        this.firePropertyChange("modifiedBy", oldVal, modifiedBy);
    }

    public List<I18nObject> getI18nObjects() {
        return i18nObjects;
    }

    // The list object stays shared with the caller, since it is assigned rather than copied here.
    public void setI18nObjects(List<I18nObject> i18nObjects) {
        List<I18nObject> oldVal = this.i18nObjects;
        this.i18nObjects = i18nObjects;
        this.firePropertyChange("i18nObjects", oldVal, i18nObjects);
    }

    @Override
    public String toString() {
        // Prints supportedDevices through each element's own toString, leaves out i18nObjects and
        // appends super.toString last.
        return "Plugin{" +
                "createdBy='" + createdBy + '\'' +
                ", id='" + id + '\'' +
                ", version=" + version +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", sourceType=" + sourceType +
                ", privider='" + privider + '\'' +
                ", createdDate=" + createdDate +
                ", modifiedBy='" + modifiedBy + '\'' +
                ", modifiedDate=" + modifiedDate +
                ", supportedVendor='" + supportedVendor + '\'' +
                ", supportedDeviceType=" + supportedDeviceType +
                ", supportedDevices=" + supportedDevices +
                "} " + super.toString();
    }

    // Writes indented XML to xmlFile, with CdataEscapeHandler in place of the default character
    // escaping. Any JAXBException is wrapped with a new message and the original kept as cause.
    public static void toXmlFile(Plugin plugin, File xmlFile) throws JAXBException {

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Plugin.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(CharacterEscapeHandler.class.getName(), new CdataEscapeHandler());
            marshaller.marshal(plugin, xmlFile);
        } catch (JAXBException exp) {
            throw new JAXBException("转换成xml文件失败", exp);
        }
    }

    public static Plugin fromXmlFile(File xmlFile) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Plugin.class);
            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            // JAXB creates the Plugin through the implicit no-argument constructor, so fields
            // absent from the file keep their initialiser defaults, such as version 1 and an empty
            // supportedDevices list.
            Plugin plugin = (Plugin) marshaller.unmarshal(xmlFile);
            return plugin;
        } catch (JAXBException exp) {
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }

    public static Plugin fromXml(String xml) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Plugin.class);
            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            // The string is read through a StringReader and must hold one complete document whose
            // root element is a plugin.
            Plugin plugin = (Plugin) marshaller.unmarshal(new StringReader(xml));
            return plugin;
        } catch (JAXBException exp) {
            throw new JAXBException("从xml加载失败", exp);
        }
    }
}
