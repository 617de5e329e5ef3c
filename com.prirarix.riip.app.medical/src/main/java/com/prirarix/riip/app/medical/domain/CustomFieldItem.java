/*
 * One column definition bound from XML by JAXB through direct field access. It has no setters, so
 * its values come only from unmarshalling.
 */
package com.prirarix.riip.app.medical.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 自定义字段项：ac-field.xml、ap-field-XX.xml 中的一列
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldItem {
	/**
	 * 字段名称（列标题）
	 */
	private String fieldName;
	/**
	 * 字段英文名称，即检测结果中acMap或AP结果map的key
	 */
	private String fieldEnName;
	/**
	 * 字段宽度，占表格宽度的百分比
	 */
	private int fieldWidth;

	/**************************** Getter **********************************/
	public String getFieldName() {
		return fieldName;
	}

	public String getFieldEnName() {
		return fieldEnName;
	}

	/**
	 * A percentage of the table width, not pixels; a missing element leaves 0.
	 */
	public int getFieldWidth() {
		return fieldWidth;
	}
}
