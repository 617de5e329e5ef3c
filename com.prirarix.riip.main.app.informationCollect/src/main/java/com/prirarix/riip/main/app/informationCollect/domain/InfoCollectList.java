/*
 * Holds a list of InfoCollect records as one JAXB root element, so XmlUtils can write and read a
 * whole collection as one XML document. Field access means the annotated field drives the mapping,
 * not the getter.
 */
package com.prirarix.riip.main.app.informationCollect.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class InfoCollectList {

	/**
	 * Records nest as an infoCollectList wrapper holding infoCollect elements. The list starts
	 * empty, so a fresh object marshals to an empty wrapper rather than nothing.
	 */
	@XmlElementWrapper(name = "infoCollectList")
	@XmlElement(name = "infoCollect")
	private List<InfoCollect> infoCollectList = new ArrayList<>();

	public List<InfoCollect> getInfoCollectList() {
		return infoCollectList;
	}

	public void setInfoCollectList(List<InfoCollect> infoCollectList) {
		this.infoCollectList = infoCollectList;
	}
}
