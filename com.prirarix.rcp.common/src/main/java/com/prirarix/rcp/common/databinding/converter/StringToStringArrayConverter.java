/*
 * Splits comma-separated text into a String array, the reverse of StringArrayToStringConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.databinding.conversion.IConverter;

public class StringToStringArrayConverter implements IConverter{

	@Override
	public Object getFromType() {
		return String.class;
	}

	@Override
	public Object getToType() {
		return String[].class;
	}

	@Override
	public Object convert(Object fromObject) {
		String str = (String)fromObject;
		// Commons Lang split merges adjacent commas and keeps spaces, so "a,,b" gives {"a","b"}
		// and "a, b" gives {"a"," b"}.
		return StringUtils.split(str, ",");
	}

}
