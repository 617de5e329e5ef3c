/*
 * Joins a String array into one comma-separated string, the reverse of
 * StringToStringArrayConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.databinding.conversion.IConverter;

public class StringArrayToStringConverter implements IConverter{

	@Override
	public Object getFromType() {
		return String[].class;
	}

	@Override
	public Object getToType() {
		return String.class;
	}

	@Override
	public Object convert(Object fromObject) {
		String[] strs = (String[])fromObject;
		// Commons Lang join gives "a,b" for {"a","b"}, "" for an empty array and null for a null
		// array.
		return StringUtils.join(strs, ",");
	}

}
