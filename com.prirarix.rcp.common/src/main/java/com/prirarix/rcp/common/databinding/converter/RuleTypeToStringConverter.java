/*
 * Converts a RuleType value to its display text for data binding, the reverse of
 * StringToRuleTypeConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.RuleType;

import org.eclipse.core.databinding.conversion.IConverter;

public class RuleTypeToStringConverter implements IConverter{

	@Override
	public Object getFromType() {
		return RuleType.class;
	}

	@Override
	public Object getToType() {
		return String.class;
	}

	@Override
	public Object convert(Object fromObject) {
		RuleType ruleType = (RuleType)fromObject;
		// RuleType's getText supplies the label, and a null input throws NullPointerException
		// here.
		return ruleType.getText();
	}

}
