/*
 * Holds a list of CollectItem objects as the root of an XML document and converts it to and from
 * files or strings with JAXB. Each static method builds its own JAXBContext for CollectTemplate,
 * so calls share no state. Any JAXBException is rethrown as a new JAXBException that keeps the
 * original as its cause.
 */
package com.prirarix.riip.plugin.domain;

import com.prirarix.riip.plugin.domain.misc.AbstractModelObject;
import com.prirarix.riip.plugin.domain.xml.CdataEscapeHandler;
import com.sun.xml.bind.marshaller.CharacterEscapeHandler;

import java.io.File;
import java.io.StringReader;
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

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectTemplate extends AbstractModelObject {

	/**
	 * Written as one collectItems wrapper element holding one collectItem element per list entry,
	 * in list order.
	 */
	@XmlElementWrapper(name = "collectItems")
	@XmlElement(name = "collectItem")
	private List<CollectItem> collectItems;
	
	/**
	 * Starting with an empty list keeps getCollectItems non-null until setCollectItems is handed
	 * null.
	 */
	public CollectTemplate(){
		collectItems = new ArrayList<> ();
	}

	public List<CollectItem> getCollectItems() {
		return collectItems;
	}

	public void setCollectItems(List<CollectItem> collectItems) {
		// The old list reference is captured before assignment, so the event reports a swap of
		// list objects, not changes to individual items.
		List<CollectItem> oldVal = this.collectItems;
		this.collectItems = collectItems;
		this.firePropertyChange("collectItems", oldVal, collectItems);
	}
	
	public static void toXmlFile(CollectTemplate collectTemplate, File xmlFile) throws JAXBException {

		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(CollectTemplate.class);
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// Installs CdataEscapeHandler as this marshaller's character escape handler, keyed by
			// the CharacterEscapeHandler class name, in place of the default escaping.
			marshaller.setProperty(CharacterEscapeHandler.class.getName(), new CdataEscapeHandler());
			marshaller.marshal(collectTemplate, xmlFile);
		} catch (JAXBException exp) {
			throw new JAXBException("转换成xml文件失败", exp);
		} 
	}

	public static CollectTemplate fromXmlFile(File xmlFile) throws JAXBException {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(CollectTemplate.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			// The file is read into a new CollectTemplate; this method does not change any
			// existing instance.
			CollectTemplate collectTemplate = (CollectTemplate) unmarshaller.unmarshal(xmlFile);
			return collectTemplate;
		} catch (JAXBException exp) {
			throw new JAXBException("从xml文件加载失败", exp);
		} 
	}

	public static CollectTemplate fromXml(String xml) throws JAXBException {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(CollectTemplate.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			// The string is read through a StringReader, so it must hold one complete document
			// whose root element is a collectTemplate.
			CollectTemplate collectTemplate = (CollectTemplate) unmarshaller.unmarshal(new StringReader(xml));
			return collectTemplate;
		} catch (JAXBException exp) {
			throw new JAXBException("从xml文件加载失败", exp);
		}
	}
}
