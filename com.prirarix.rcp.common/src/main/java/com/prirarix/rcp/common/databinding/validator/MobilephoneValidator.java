/*
 * Checks that a String is 1 followed by exactly ten digits and reports the result as a validation
 * status.
 */
package com.prirarix.rcp.common.databinding.validator;

import java.util.regex.Pattern;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

public class MobilephoneValidator implements IValidator{

	@Override
	public IStatus validate(Object value) {
        String mobilePhone = (String)value;
        // Because matches() must cover the whole string, eleven digits starting with 1 pass, while
        // spaces, a plus sign or a twelfth digit fail.
        Pattern pattern = Pattern.compile("^(1)\\d{10}$");
        
        if(pattern.matcher(mobilePhone).matches()){
        	return ValidationStatus.ok();
        }
        
        return ValidationStatus.error("手机号码的格式有误");    
	}

}
