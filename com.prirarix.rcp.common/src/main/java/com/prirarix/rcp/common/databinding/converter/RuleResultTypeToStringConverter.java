/*
 * Converts a RuleResultType value to display text for data binding, and
 * StringToRuleResultTypeConverter maps that text back.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.RuleResultType;

import org.eclipse.core.databinding.conversion.IConverter;

public class RuleResultTypeToStringConverter implements IConverter {

	@Override
	public Object getFromType() {
		return RuleResultType.class;
	}

	@Override
	public Object getToType() {
		return String.class;
	}

	@Override
	public Object convert(Object fromObject) {
		RuleResultType ruleResultType = (RuleResultType)fromObject;
		// The text is whatever RuleResultType's getText returns, and a null input throws
		// NullPointerException here.
		return ruleResultType.getText();
	}

}
