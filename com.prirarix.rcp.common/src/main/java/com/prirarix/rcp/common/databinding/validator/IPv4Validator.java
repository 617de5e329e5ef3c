/*
 * Validates a bound value as a dotted-quad IPv4 address and returns an OK or error status for data
 * binding.
 */
package com.prirarix.rcp.common.databinding.validator;

import java.util.regex.Pattern;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

/** 
 * 类描述： 该类用于判断内容是否为IPv4地址，例如192.168.1.1
 */
public class IPv4Validator implements IValidator {

	private static final Pattern PATTERN = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	@Override
	public IStatus validate(Object value) {
		if (value == null) {
			return ValidationStatus.error("IP地址不能为空");
		}
		// A non-null value must be a String, or this cast throws ClassCastException.
		String ip = (String) value;
		if (PATTERN.matcher(ip).matches()) {
			return ValidationStatus.ok();
		}
		return ValidationStatus.error("IP地址的格式有误");
	}

}
