/*
 * Maps text to a RuleResultType for data binding, the reverse of RuleResultTypeToStringConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.RuleResultType;

import org.eclipse.core.databinding.conversion.IConverter;

public class StringToRuleResultTypeConverter implements IConverter {

	@Override
	public Object getFromType() {
		return String.class;
	}

	@Override
	public Object getToType() {
		return RuleResultType.class;
	}

	@Override
	public Object convert(Object fromObject) {
		String str = (String)fromObject;
		// RuleResultType.get decides which value a string maps to and what unknown text gives.
		return RuleResultType.get(str);
	}

}
