package com.prirarix.riip.app.medical.util;

import com.prirarix.riip.app.medical.domain.CustomField;
import com.prirarix.riip.app.medical.domain.CustomFieldItem;
import com.prirarix.riip.plugin.domain.xml.MyCharacterEscapeHandler;
import com.sun.xml.bind.marshaller.CharacterEscapeHandler;

import java.io.File;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class XmlUtils {

	/**
	 * 
	 * @Title: javaToXml
	 * @Description: javabean转成xml文件
	 * @param: @param xmlFile
	 * @param: @param obj
	 * @param: @return
	 * @param: @throws JAXBException
	 * @return: boolean
	 */
	public static <T> boolean javaToXml(File xmlFile, T obj) throws JAXBException {
		// A new JAXB context is built on every call from the runtime class of obj, so obj must not
		// be null and its class must be JAXB-mappable.
		JAXBContext jaxbContext = JAXBContext.newInstance(obj.getClass()); // 获取context
		Marshaller marshaller = jaxbContext.createMarshaller(); // 创建Marshaller
	    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,true);
	    // The property key is the JAXB reference implementation's CharacterEscapeHandler class
	    // name, so MyCharacterEscapeHandler does the character escaping in the written file.
	    marshaller.setProperty(CharacterEscapeHandler.class.getName(), new MyCharacterEscapeHandler());
		marshaller.marshal(obj, xmlFile); // 调用Marshaller将java对象写入XML文件


		// Always true; a failure surfaces only as a JAXBException.
		return true;
	}

	/**
	 * 
	 * @Title: xmlToJava
	 * @Description: xml反射为javabean
	 * @param: @param xmlFile
	 * @param: @param objClass
	 * @param: @return
	 * @return: T
	 */
	public static <T> T xmlToJava(File xmlFile, @SuppressWarnings("rawtypes") Class objClass) {
		// Returns null when unmarshalling fails, and the exception is only printed. The cast to T
		// is unchecked, so a wrong objClass fails at the caller's assignment.
		T resultObj = null;  
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(objClass);
			Unmarshaller unmarshal = jaxbContext.createUnmarshaller();
			resultObj = (T) unmarshal.unmarshal(xmlFile);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return resultObj;
	}

	/**
	 * 
	 * @Title: xmlStringToJava
	 * @Description: xml文件字符串反射为对象
	 * @param: @param xmlString
	 * @param: @param objClass
	 * @param: @return
	 * @return: T
	 */
	public static <T> T xmlStringToJava(String xmlString, @SuppressWarnings("rawtypes") Class objClass) {
		// Same contract as xmlToJava, reading the XML from the string instead of a file.
		T resultObj = null;  
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(objClass);
			Unmarshaller unmarshal = jaxbContext.createUnmarshaller();
			resultObj = (T) unmarshal.unmarshal(new StringReader(xmlString)); 
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return resultObj;
	}
	
	
	public static void main(String[] args) throws JAXBException {
		// The path is relative to the working directory. get(0) throws if the file holds no items.
		File xmlFile = new File(System.getProperty("user.dir") + "/src/resources/ac-field.xml");
		CustomField customField = xmlToJava(xmlFile, CustomField.class);
		System.out.println(customField.getCustomFieldItemList().get(0).getFieldName());
	}


}
