/*
 * Converts a report map of String keys to Object values into a recursive JAXB entry tree and back.
 * toEntryList records each value in one of three forms: a nested EntryList for a Map, an
 * ApResultList built by the shared ListMapXmlAdapter for a List, or a String for anything else.
 * toMap reverses this by checking map, then list, then value. A round trip changes types: numbers
 * come back as Strings and list items come back as string maps.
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
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * 
 *
 * @ClassName: MapListXmlAdapter
 * @Description: 检测报告(HashMap&lt;String, Object&gt;)与xml的转换。每个键值对为一个entry标签，键为其key属性，
 *               值按类型写成：字符串 -> value标签；map -> map标签(其下为entry标签)；
 *               List&lt;Map&lt;String,String&gt;&gt;(AP的检测结果) -> list标签(A标签，见ListMapXmlAdapter)：
 * 
 *               <pre>
 * &lt;reportMap&gt;
 *     &lt;entry key="channelUtilization"&gt;
 *         &lt;map&gt;
 *             &lt;entry key="content"&gt;&lt;value&gt;...&lt;/value&gt;&lt;/entry&gt;
 *             &lt;entry key="apList"&gt;&lt;list&gt;&lt;A arrayIndex="0"&gt;...&lt;/A&gt;&lt;/list&gt;&lt;/entry&gt;
 *         &lt;/map&gt;
 *     &lt;/entry&gt;
 * &lt;/reportMap&gt;
 *               </pre>
 * 
 *               其他类型的值(如数字)按字符串保存。
 */
public class MapListXmlAdapter extends XmlAdapter<MapListXmlAdapter.EntryList, HashMap<String, Object>> {

	/**
	 * Has no state, so one shared instance serves every call.
	 */
	private static final ListMapXmlAdapter LIST_MAP_XML_ADAPTER = new ListMapXmlAdapter();

	@Override
	public EntryList marshal(HashMap<String, Object> map) throws Exception {
		if (map == null) {
			return null;
		}
		return toEntryList(map);
	}

	@Override
	public HashMap<String, Object> unmarshal(EntryList entryList) throws Exception {
		// unmarshal never returns null: a missing element gives an empty map.
		if (entryList == null) {
			return new HashMap<String, Object>();
		}
		return toMap(entryList);
	}

	@SuppressWarnings("unchecked")
	private static EntryList toEntryList(Map<?, ?> map) throws Exception {
		EntryList entryList = new EntryList();
		for (Map.Entry<?, ?> item : map.entrySet()) {
			Entry entry = new Entry();
			// Keys of any type become text, so keys 1 and "1" collide when read back, and the
			// later entry wins.
			entry.key = String.valueOf(item.getKey());
			Object value = item.getValue();
			// Map is tested before List, so each value takes the first form it matches.
			if (value instanceof Map) {
				entry.map = toEntryList((Map<?, ?>) value);
			} else if (value instanceof List) {
				// AP的检测结果：每个map的值都按字符串保存
				List<HashMap<String, String>> apResultList = new ArrayList<HashMap<String, String>>();
				// Every list item must be a Map, or this cast throws ClassCastException. Field
				// values are converted to Strings, and nulls stay null.
				for (Map<Object, Object> apResult : (List<Map<Object, Object>>) value) {
					HashMap<String, String> stringMap = new HashMap<String, String>();
					for (Map.Entry<Object, Object> field : apResult.entrySet()) {
						stringMap.put(String.valueOf(field.getKey()),
								field.getValue() == null ? null : String.valueOf(field.getValue()));
					}
					apResultList.add(stringMap);
				}
				entry.list = LIST_MAP_XML_ADAPTER.marshal(apResultList);
			} else if (value != null) {
				entry.value = String.valueOf(value);
			}
			entryList.entries.add(entry);
		}
		return entryList;
	}

	private static HashMap<String, Object> toMap(EntryList entryList) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Entry entry : entryList.entries) {
			if (entry.map != null) {
				map.put(entry.key, toMap(entry.map));
			} else if (entry.list != null) {
				map.put(entry.key, LIST_MAP_XML_ADAPTER.unmarshal(entry.list));
			} else {
				map.put(entry.key, entry.value);
			}
		}
		return map;
	}

	/**
	 * map：键值对列表
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EntryList {
		@XmlElement(name = "entry")
		private List<Entry> entries = new ArrayList<Entry>();
	}

	/**
	 * 键值对：值为字符串、map或AP检测结果列表之一
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Entry {
		@XmlAttribute
		private String key;

		private String value;

		private EntryList map;

		private ListMapXmlAdapter.ApResultList list;
	}
}
