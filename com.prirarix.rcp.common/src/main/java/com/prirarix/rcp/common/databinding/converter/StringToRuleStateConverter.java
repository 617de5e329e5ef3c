/*
 * Maps text to a RuleState for data binding, the reverse of RuleStateToStringConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.RuleState;

import org.eclipse.core.databinding.conversion.IConverter;

public class StringToRuleStateConverter implements IConverter{

	@Override
	public Object getFromType() {
		return String.class;
	}

	@Override
	public Object getToType() {
		return RuleState.class;
	}

	@Override
	public Object convert(Object fromObject) {
		String str = (String)fromObject;
		// RuleState.get decides which value a string maps to and what unknown text gives.
		return RuleState.get(str);
	}

}
