/*
 * Converts a RuleState value to its display text for data binding, the reverse of
 * StringToRuleStateConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.RuleState;

import org.eclipse.core.databinding.conversion.IConverter;

public class RuleStateToStringConverter implements IConverter{

	@Override
	public Object getFromType() {
		return RuleState.class;
	}

	@Override
	public Object getToType() {
		return String.class;
	}

	@Override
	public Object convert(Object fromObject) {
		RuleState ruleState = (RuleState)fromObject;
		// RuleState's getText supplies the label, and a null input throws NullPointerException
		// here.
		return ruleState.getText();
	}

}
