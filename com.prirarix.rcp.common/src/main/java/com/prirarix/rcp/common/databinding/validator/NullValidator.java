/*
 * Gives an error status only for the exact empty string and an ok status for any other String.
 */
package com.prirarix.rcp.common.databinding.validator;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

/** 
 * 类描述： 该类用于判断内容是否为空
 */
public class NullValidator implements IValidator {

	@Override
	public IStatus validate(Object value) {
	    String content = (String)value;
        // Only "" fails here. A blank such as " " passes, and a null value throws
        // NullPointerException at equals.
        if(!content.equals("")){
        	return ValidationStatus.ok();
        }
        
        return ValidationStatus.error("存在必填项为空");
	}

}
