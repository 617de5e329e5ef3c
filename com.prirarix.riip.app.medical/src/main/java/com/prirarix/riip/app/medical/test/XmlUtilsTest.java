/*
 * Writes a LogDomain whose log text is only angle brackets to a fixed local XML file, so the
 * output shows how XmlUtils' custom escape handler writes those characters.
 */
package com.prirarix.riip.app.medical.test;

import com.prirarix.riip.app.medical.domain.LogDomain;
import com.prirarix.riip.app.medical.util.XmlUtils;

import java.io.File;

import javax.xml.bind.JAXBException;

public class XmlUtilsTest {

	/**
	 * @param args
	 * @throws JAXBException
	 */
	public static void main(String[] args) throws JAXBException {
		LogDomain logDomain = new LogDomain();
		logDomain.setLogText("<<<>>>>");
		XmlUtils.javaToXml(new File("C:/Users/demo/Desktop/test.xml"), logDomain);
		
	}
}
