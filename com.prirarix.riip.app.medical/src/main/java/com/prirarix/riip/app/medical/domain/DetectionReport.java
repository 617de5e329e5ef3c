/*
 * Wraps a single map of detection reports keyed by detection item name. MapListXmlAdapter converts
 * it to and from XML, because the values mix plain strings with lists of maps.
 */
package com.prirarix.riip.app.medical.domain;

import com.prirarix.riip.app.medical.util.MapListXmlAdapter;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionReport {
	/**
	 * 检测报告，使用二级map结构记录检测报告
	 * map的第一级的key是检测项名称，其value为检项报告信息的map
	 * map的第二级的key为检测报告信息中内置字段的名称，如：acName、content等，其value则为相应字段的内容。
	 * 其中在HashMap<String, Object>中的Object的实例为String或List<Map<String,String>>：
	 * 如果该Object是String，则为内置字段的内容(如content、acName等字段)
	 * 如果该Object是哦List<Map<String,String>>，则为某个或多个AP的检测结果,此时其List中的每个Map对应一个AP的检测结果，而在每个Map中，
	 * 其key的内容按照该检测项的检测结果模板中适应字段的名称，如“信噪比结果”等，其value对应该内容的详细内容
	 */
	@XmlJavaTypeAdapter(MapListXmlAdapter.class)
	private HashMap<String, Object> reportMap = new HashMap<String, Object>();

	/**************************** Getter&Setter **********************************/
	public HashMap<String, Object> getReportMap() {
		// Returns the live map, which callers fill in place before marshalling.
		return reportMap;
	}

	/**
	 * Stores the caller's map itself, not a copy.
	 */
	public void setReportMap(HashMap<String, Object> reportMap) {
		this.reportMap = reportMap;
	}
}
