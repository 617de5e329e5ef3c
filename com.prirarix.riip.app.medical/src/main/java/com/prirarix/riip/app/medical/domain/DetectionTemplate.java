/*
 * Lists the DetectionItem entries of a detection template. JAXB writes them as detectionItem
 * elements inside a detectionItemList wrapper under a detectionTemplate root.
 */
package com.prirarix.riip.app.medical.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionTemplate {
	/**
	 * 检测项列表
	 */
	@XmlElementWrapper(name = "detectionItemList")
	@XmlElement(name = "detectionItem")
	private List<DetectionItem> detectionItemList = new ArrayList<DetectionItem>();

	/**************************** Getter&Setter **********************************/
	public List<DetectionItem> getDetectionItemList() {
		// Returns the live list, which starts empty rather than null.
		return detectionItemList;
	}

	/**
	 * Stores the given list as it is.
	 */
	public void setDetectionItemList(List<DetectionItem> detectionItemList) {
		this.detectionItemList = detectionItemList;
	}
}
