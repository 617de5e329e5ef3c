/*
 * Converts a SourceType value to its display text for data binding, the reverse of
 * StringToSourceTypeConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.SourceType;

import org.eclipse.core.databinding.conversion.IConverter;

public class SourceTypeToStringConverter implements IConverter{

	@Override
	public Object getFromType() {
		return SourceType.class;
	}

	@Override
	public Object getToType() {
		return String.class;
	}

	@Override
	public Object convert(Object fromObject) {
		SourceType sourceType = (SourceType)fromObject;
		// SourceType's getText supplies the label, and a null input throws NullPointerException
		// here.
		return sourceType.getText();
	}

}
