/*
 * Checks that a String has an email-like shape and returns an ok or error status for data binding.
 */
package com.prirarix.rcp.common.databinding.validator;

import java.util.regex.Pattern;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

public class EmailValidator implements IValidator{

	@Override
	public IStatus validate(Object value) {
        String email = (String)value;
        // Both character runs use *, so "@a.cn" and "a@.cn" match. Text with no dot and word
        // characters after the @ part, such as "a@b", fails.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9-+.\u4e00-\u9fa5]*@[a-zA-Z0-9-+.\u4e00-\u9fa5]*\\.\\w+([-.]\\w+)*");  
        if(pattern.matcher(email).matches()){
        	return ValidationStatus.ok();
        }
        return ValidationStatus.error("email的格式有误");    
	}

}
