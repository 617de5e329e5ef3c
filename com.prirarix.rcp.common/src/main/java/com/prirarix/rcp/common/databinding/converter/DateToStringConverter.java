/*
 * Formats a Date as text for data binding with one formatter, which the constructor creates and
 * every convert call reuses.
 */
package com.prirarix.rcp.common.databinding.converter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.databinding.conversion.IConverter;

public class DateToStringConverter implements IConverter {

    private SimpleDateFormat simpleDateFormat;

    public DateToStringConverter() {
        // HH prints hours on a 24-hour clock. The pattern is the same as StringToDateConverter's,
        // so formatted text parses back.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public Object getFromType() {
        return Date.class;
    }

    @Override
    public Object getToType() {
        return String.class;
    }

    @Override
    public Object convert(Object fromObject) {
        Date date = (Date) fromObject;
        return this.simpleDateFormat.format(date);
    }

}
