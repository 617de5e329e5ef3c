/*
 * Maps text to a RuleType for data binding, the reverse of RuleTypeToStringConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.RuleType;

import org.eclipse.core.databinding.conversion.IConverter;

public class StringToRuleTypeConverter implements IConverter{

	@Override
	public Object getFromType() {
		return String.class;
	}

	@Override
	public Object getToType() {
		return RuleType.class;
	}

	@Override
	public Object convert(Object fromObject) {
		String str = (String)fromObject;
		// RuleType.get decides which value a string maps to and what unknown text gives.
		return RuleType.get(str);
	}

}
