// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formats the dates that a client prints. */
public class DateFormatHelper {
    protected static final String DATE_FORMAT = "yyyy-MM-dd";

    /** The date of a time in milliseconds, or an empty string for none. */
    public String formatDate(Long millis) {
        return millis == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(new Date(millis));
    }
}
