/*
 * Maps text to a SourceType for data binding, the reverse of SourceTypeToStringConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.SourceType;

import org.eclipse.core.databinding.conversion.IConverter;

public class StringToSourceTypeConverter implements IConverter{

	@Override
	public Object getFromType() {
		return String.class;
	}

	@Override
	public Object getToType() {
		return SourceType.class;
	}

	@Override
	public Object convert(Object fromObject) {
		String str = (String)fromObject;
		// SourceType.get decides which value a string maps to and what unknown text gives.
		return SourceType.get(str);
	}

}
