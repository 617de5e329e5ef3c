/*
 * Pairs a detection name with its function text, bound by JAXB through its two fields, either as a
 * root element or as detectionItem entries of a DetectionTemplate.
 */
package com.prirarix.riip.app.medical.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionItem {
	/**
	 * 检测名称
	 */
	private String detectionName;
	/**
	 * 检测功能
	 */
	private String detectionFunction;
	/**************************** Getter&Setter **********************************/
	public String getDetectionName() {
		return detectionName;
	}
	/**
	 * A field left null is omitted from the XML output by JAXB.
	 */
	public void setDetectionName(String detectionName) {
		this.detectionName = detectionName;
	}
	public String getDetectionFunction() {
		return detectionFunction;
	}
	public void setDetectionFunction(String detectionFunction) {
		this.detectionFunction = detectionFunction;
	}


}
