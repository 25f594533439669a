/*
 * Serializer calls read to turn element or attribute text into a Date and write to turn it back,
 * so both directions share one pattern; text the format cannot parse makes read throw.
 */
package com.syridex.mobixapp.data;

import org.simpleframework.xml.transform.Transform;

import java.text.DateFormat;
import java.util.Date;

/**
 * Simple XML transform that reads and writes dates with the given DateFormat.
 */
public class DateFormatTransformer implements Transform<Date> {

    private final DateFormat dateFormat;

    public DateFormatTransformer(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public Date read(String value) throws Exception {
        return dateFormat.parse(value);
    }

    @Override
    public String write(Date value) throws Exception {
        return dateFormat.format(value);
    }
}
