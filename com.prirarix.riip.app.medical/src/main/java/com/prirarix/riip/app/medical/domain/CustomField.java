/*
 * Holds a list of CustomFieldItem values. JAXB writes it as a customField root element, with each
 * item as a customFieldItem element inside a customFieldItemList wrapper, and binds fields rather
 * than getters.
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
public class CustomField {
	/**
	 * 自定义字段项列表
	 */
	@XmlElementWrapper(name = "customFieldItemList")
    @XmlElement(name = "customFieldItem")
	private List<CustomFieldItem> customFieldItemList = new ArrayList<CustomFieldItem>();

	/**************************** Getter&Setter **********************************/
	public List<CustomFieldItem> getCustomFieldItemList() {
		// Returns the live list, so items added by callers are included in the next marshal.
		return customFieldItemList;
	}

	public void setCustomFieldItemList(List<CustomFieldItem> customFieldItemList) {
		this.customFieldItemList = customFieldItemList;
	}
}
