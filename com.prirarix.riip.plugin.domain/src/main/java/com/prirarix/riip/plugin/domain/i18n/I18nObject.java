/*
 * Holds one language's translations as a locale string plus a map from property name to translated
 * text, read from an XML file whose root element is i18nObject. fromXmlFile is the way values
 * enter, because the class exposes getters only. items starts as an empty HashMap, so a file
 * without items still yields an empty map.
 */
package com.prirarix.riip.plugin.domain.i18n;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 对象的国际化表征：某个语言下的属性名与译文（*.xmi 文件）
 */
@XmlRootElement(name = "i18nObject")
@XmlType(propOrder = {"locale", "items"})
@XmlAccessorType(XmlAccessType.FIELD)
public class I18nObject {

    /**
     * 语言，如 en、en_US
     */
    private String locale;

    /**
     * 属性名 -> 译文
     */
    private Map<String, String> items = new HashMap<>();

    public String getLocale() {
        return locale;
    }

    public Map<String, String> getItems() {
        return items;
    }

    // Builds a new JAXBContext on each call; any parse or binding error is rethrown as a new
    // JAXBException that keeps the original as its cause.
    public static I18nObject fromXmlFile(File xmlFile) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(I18nObject.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            I18nObject i18nObject = (I18nObject) unmarshaller.unmarshal(xmlFile);
            return i18nObject;
        } catch (JAXBException exp) {
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }
}
