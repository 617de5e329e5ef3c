/*
 * Describes one entry of a detection result template, which JAXB binds through three fields. acMap
 * holds pairs that concern no AP, apResultList holds one map per AP and is converted by
 * ListMapXmlAdapter, and apFieldXmlName carries the tag name for the AP fields.
 */
package com.prirarix.riip.app.medical.domain;

import com.prirarix.riip.app.medical.util.ListMapXmlAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * acMap has no adapter, so JAXB writes it in its default map form: one entry element per pair,
 * each with key and value children.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionResultItem {
	/**
	 * 非AP相关字段
	 */
	private HashMap<String, String> acMap = new HashMap<String, String>();
	/**
	 * AP字段相关字段的名称，用于生成xml文件的标签名，而在对应的key中存储该名称
	 * A标签中每个键值对为：
	 * 键apFieldName：AP相关字段的名称(在detection_result_template.xml中记录)
	 * 值apFieldValue：AP相关字段名称对应的值
	 * A标签的arrayIndex属性为：连续从0开始递增，用于区分xml中可能的多个A标签
	 * 
	 */
	@XmlJavaTypeAdapter(ListMapXmlAdapter.class)
	private List<HashMap<String, String>> apResultList = new ArrayList<HashMap<String, String>>();

	/**
	 * Has no annotation, so it is bound as a plain apFieldXmlName element and stays null until
	 * set.
	 */
	private String apFieldXmlName;

	/**************************** Getter&Setter **********************************/
	public HashMap<String, String> getAcMap() {
		return acMap;
	}

	public void setAcMap(HashMap<String, String> acMap) {
		this.acMap = acMap;
	}

	public List<HashMap<String, String>> getApResultList() {
		return apResultList;
	}

	public void setApResultList(List<HashMap<String, String>> apResultList) {
		this.apResultList = apResultList;
	}

	public String getApFieldXmlName() {
		return apFieldXmlName;
	}

	public void setApFieldXmlName(String apFieldXmlName) {
		this.apFieldXmlName = apFieldXmlName;
	}


}
