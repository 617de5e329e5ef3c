/*
 * Parses text into a Long for data binding, the reverse of LongToStringConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import org.eclipse.core.databinding.conversion.IConverter;

public class StringToLongConverter implements IConverter {

    @Override
    public Object getFromType() {
        return String.class;
    }

    @Override
    public Object getToType() {
        return Long.class;
    }

    @Override
    public Object convert(Object fromObject) {
        // Calling toString lets any object through. "007" gives 7, "-5" gives -5, and non-digit
        // text throws NumberFormatException.
        return Long.parseLong(fromObject.toString());
    }

}
