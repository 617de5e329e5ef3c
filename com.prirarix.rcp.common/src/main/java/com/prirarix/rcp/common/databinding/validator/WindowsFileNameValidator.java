/*
 * Checks that a String can be used as a file name and returns an error status otherwise.
 */
package com.prirarix.rcp.common.databinding.validator;

import java.util.regex.Pattern;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

public class WindowsFileNameValidator implements IValidator {

	@Override
	public IStatus validate(Object value) {
		String text = (String)value;
		// Requires 1 to 255 characters, none of them / \ : * ? < > | " or whitespace. "report.txt"
		// passes, while "", "a b" and text with tabs fail.
		Pattern pattern = Pattern.compile("^[^/\\\\:\\*\\?\\<\\>\\|\"\\s]{1,255}$"); 
		if(pattern.matcher(text).matches()){
 			return ValidationStatus.ok();
 		}else{
 			return ValidationStatus.error("不能包含\\ / ? * : | \" < > 空格 ");
 		}
	}

}
