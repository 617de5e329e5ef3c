/*
 * Converts a list of string maps to and from a JAXB tree. ApResultList holds one A per map, and
 * each A holds one ApField per map entry, with the key as an attribute and the value as element
 * text. marshal numbers each A by its list position. unmarshal ignores arrayIndex and rebuilds the
 * maps in document order. MapListXmlAdapter reuses this adapter for its list values.
 */
package com.prirarix.riip.app.medical.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * 
 *
 * @ClassName: ListMapXmlAdapter
 * @Description: AP检测结果列表(List&lt;HashMap&lt;String, String&gt;&gt;)与xml的转换，
 *               每个map为一个A标签，arrayIndex属性从0开始递增；map的每个键值对为A标签下的一个apField标签，
 *               键(AP相关字段的名称)为其apFieldName属性，值为其内容：
 * 
 *               <pre>
 * &lt;apResultList&gt;
 *     &lt;A arrayIndex="0"&gt;
 *         &lt;apField apFieldName="apName"&gt;AP-02&lt;/apField&gt;
 *     &lt;/A&gt;
 * &lt;/apResultList&gt;
 *               </pre>
 */
public class ListMapXmlAdapter extends XmlAdapter<ListMapXmlAdapter.ApResultList, List<HashMap<String, String>>> {

	@Override
	public ApResultList marshal(List<HashMap<String, String>> list) throws Exception {
		// A null list marshals to null; an empty list gives an ApResultList with no A elements.
		if (list == null) {
			return null;
		}
		ApResultList apResultList = new ApResultList();
		for (int i = 0; i < list.size(); i++) {
			A a = new A();
			a.arrayIndex = i;
			// Field order within an A follows HashMap iteration order.
			for (Map.Entry<String, String> entry : list.get(i).entrySet()) {
				ApField apField = new ApField();
				apField.apFieldName = entry.getKey();
				apField.apFieldValue = entry.getValue();
				a.apFieldList.add(apField);
			}
			apResultList.aList.add(a);
		}
		return apResultList;
	}

	@Override
	public List<HashMap<String, String>> unmarshal(ApResultList apResultList) throws Exception {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// unmarshal never returns null: a missing element yields an empty list.
		if (apResultList == null) {
			return list;
		}
		for (A a : apResultList.aList) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (ApField apField : a.apFieldList) {
				// A repeated apFieldName within one A keeps the last value.
				map.put(apField.apFieldName, apField.apFieldValue);
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * AP检测结果列表
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ApResultList {
		@XmlElement(name = "A")
		private List<A> aList = new ArrayList<A>();
	}

	/**
	 * 一个AP的检测结果
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class A {
		@XmlAttribute
		private int arrayIndex;

		@XmlElement(name = "apField")
		private List<ApField> apFieldList = new ArrayList<ApField>();
	}

	/**
	 * AP相关字段：名称及其值
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ApField {
		@XmlAttribute
		private String apFieldName;

		@XmlValue
		private String apFieldValue;
	}
}
