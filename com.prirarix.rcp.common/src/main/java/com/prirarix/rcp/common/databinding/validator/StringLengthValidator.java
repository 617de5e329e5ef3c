/*
 * Checks a String's length against a minimum and a maximum set at construction, and returns the
 * first failed rule as an error status.
 */
package com.prirarix.rcp.common.databinding.validator;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

/** 
 * 类描述： 该类用于给String类型一个长度的限制
 */
public class StringLengthValidator implements IValidator {


    /**
     * Both bounds are inclusive and apply to String.length(), which counts UTF-16 code units.
     */
    private int min;
    private int max;


    public StringLengthValidator(int min, int max) {
    	this.min = min;
    	this.max = max;
    }


    /**
     * With bounds of 0 and Integer.MAX_VALUE, only null and empty strings fail.
     */
    public StringLengthValidator() {
		this.min = 0;
    	this.max = Integer.MAX_VALUE;
	}


	@Override
    public IStatus validate(Object value) {

        if (value == null) {
            return ValidationStatus.error("字符串不能为空");
        }

        String name = (String) value;

        // Empty text fails here before min is checked, so even a minimum of 0 rejects "".
        if (name.length() == 0) {
            return ValidationStatus.error("字符串不能为空");
        }

        // With min 3 and max 5, "ab" fails here, "abcdef" fails the next test, and "abcd" passes.
        if (name.length() < min) {
            return ValidationStatus.error("字符串长度应当大于或等于" + min);
        }

        if (name.length() > max) {
            return ValidationStatus.error("字符串长度应当小于或等于" + max);
        }

        return ValidationStatus.ok();
    }

}
