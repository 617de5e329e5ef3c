/*
 * Turns a Long into its decimal text for data binding, the inverse of StringToLongConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import org.eclipse.core.databinding.conversion.IConverter;

public class LongToStringConverter implements IConverter {

    @Override
    public Object getFromType() {
        return Long.class;
    }

    @Override
    public Object getToType() {
        return String.class;
    }

    @Override
    public Object convert(Object fromObject) {
        // The cast unboxes, so 42L gives "42" and a null value throws NullPointerException.
        return Long.toString((Long) fromObject);
    }

}
