/*
 * Converts between JAXB-annotated objects and XML, writing to a file or reading from a file or a
 * string. The readers build a new JAXBContext for the given class on each call and parse through a
 * StAX reader from secureInputFactory. They wrap I/O and stream errors in JAXBException, so
 * callers handle one exception type.
 */
package com.prirarix.riip.main.app.informationCollect.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class XmlUtils {
	
	/**
	 * java对象转xml
	 * @param xmlFile  xml文件
	 * @param obj  要写入的实体
	 * @throws JAXBException
	 */
	public static <T> boolean javaToXml(File xmlFile, T obj) throws JAXBException {
		// The context comes from the object's runtime class, so obj must be non-null and annotated
		// as a root element, as InfoCollectList is.
		JAXBContext jaxbContext = JAXBContext.newInstance(obj.getClass());
		Marshaller marshaller = jaxbContext.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(obj, xmlFile);
		// Always returns true; failures show up only as JAXBException.
		return true;
	}

	/**
	 * xml文件转java，返回解析后对象
	 * @param xmlFile  xml文件
	 * @throws JAXBException
	 */
	public static <T> T xmlToJava(File xmlFile, Class objClass) throws JAXBException {
		T resultObj = null;
        JAXBContext jaxbContext = JAXBContext.newInstance(objClass);
        Unmarshaller unmarshal = jaxbContext.createUnmarshaller();
        try (InputStream in = new FileInputStream(xmlFile)) {
            // The cast is unchecked, so a mismatch between T and objClass shows up at the caller's
            // assignment, not here.
            resultObj = (T) unmarshal.unmarshal(secureInputFactory().createXMLStreamReader(in));
        } catch (IOException | XMLStreamException e) {
            throw new JAXBException(e);
        }
        return resultObj;
	}
	
	/**
	 * xml对象转java，返回解析后对象
	 * @param xmlString  xml字符串
	 * @throws JAXBException
	 */
	public static <T> T xmlStringToJava(String xmlString, Class objClass) throws JAXBException {
		T resultObj = null;
        JAXBContext jaxbContext = JAXBContext.newInstance(objClass);
        Unmarshaller unmarshal = jaxbContext.createUnmarshaller();
        try {
            resultObj = (T) unmarshal.unmarshal(secureInputFactory().createXMLStreamReader(new StringReader(xmlString)));
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
        return resultObj;
	}

	// 禁用DTD和外部实体
	private static XMLInputFactory secureInputFactory() {
		// A new factory is made and set up on every call, so each read gets these settings.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory;
	}
}
