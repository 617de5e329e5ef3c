/*
 * Wraps a list of rules under a rules element and converts it to and from XML with JAXB, from a
 * file or from a string. Each static method builds its own JAXBContext and rethrows any
 * JAXBException with a fixed message, keeping the original as its cause. Writing turns on
 * formatted output and installs CdataEscapeHandler under the property key named after
 * CharacterEscapeHandler.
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
public class RuleTemplate extends AbstractModelObject {

	@XmlElementWrapper(name = "rules")
	@XmlElement(name = "rule")
	private List<Rule> rules;

	/**
	 * JAXB also uses this no-arg constructor, so every template starts with an empty, non-null
	 * rule list.
	 */
	public RuleTemplate() {
		rules = new ArrayList<>();
	}

	public List<Rule> getRules() {
		return rules;
	}

	public static void toXmlFile(RuleTemplate ruleTemplate, File xmlFile) throws JAXBException {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(RuleTemplate.class);
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.setProperty(CharacterEscapeHandler.class.getName(), new CdataEscapeHandler());
			marshaller.marshal(ruleTemplate, xmlFile);
		} catch (JAXBException exp) {
			throw new JAXBException("转换成xml文件失败", exp);
		}
	}

	public static RuleTemplate fromXmlFile(File xmlFile) throws JAXBException {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(RuleTemplate.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			RuleTemplate ruleTemplate = (RuleTemplate) unmarshaller.unmarshal(xmlFile);
			return ruleTemplate;
		} catch (JAXBException exp) {
			throw new JAXBException("从xml文件加载失败", exp);
		}
	}

	public static RuleTemplate fromXml(String xml) throws JAXBException {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(RuleTemplate.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			// Reads XML held in a string through a StringReader; otherwise the same as
			// fromXmlFile.
			RuleTemplate ruleTemplate = (RuleTemplate) unmarshaller.unmarshal(new StringReader(xml));
			return ruleTemplate;
		} catch (JAXBException exp) {
			throw new JAXBException("从xml加载失败", exp);
		}
	}
}
