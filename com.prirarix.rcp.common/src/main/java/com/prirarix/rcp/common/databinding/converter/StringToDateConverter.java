/*
 * Parses text into a Date for data binding with one formatter, which the constructor creates and
 * every convert call reuses.
 */
package com.prirarix.rcp.common.databinding.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.databinding.conversion.IConverter;

public class StringToDateConverter implements IConverter {

    private SimpleDateFormat simpleDateFormat;

    public StringToDateConverter() {
        // The pattern is the same as DateToStringConverter's, so text produced there parses back
        // here.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public Object getFromType() {
        return String.class;
    }

    @Override
    public Object getToType() {
        return Date.class;
    }

    @Override
    public Object convert(Object fromObject) {
        String str = (String) fromObject;
        try {
            return this.simpleDateFormat.parse(str);
        } catch (ParseException e) {
            // Unparseable text yields the current time instead of an error, so a binding never
            // sees a parse failure from this converter.
            return new Date();
        }
    }

}
