/*
 * Accepts a String only if every character in it is a digit, and returns an ok or error status.
 */
package com.prirarix.rcp.common.databinding.validator;

import java.util.regex.Pattern;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

public class NumberValidator implements IValidator {

	public NumberValidator() {
	}

	@Override
	public IStatus validate(Object value) {
		String number = (String) value;
		// The * also lets the empty string pass. "123" passes, while "-1", "1.5" and "1 2" fail.
		Pattern pattern = Pattern.compile("^\\d*$");
		if(pattern.matcher(number).matches()){
			return ValidationStatus.ok();
		}
		return ValidationStatus.error("必须是数字");
	}

}
