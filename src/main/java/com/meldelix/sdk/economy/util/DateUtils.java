/*
 * Formats and parses dates as UTC ISO 8601 text; parsing tries the pattern with milliseconds
 * first, then the one without, and returns null when neither fits.
 */
package com.meldelix.sdk.economy.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as ISO 8601 text in UTC, e.g. "2026-12-17T20:40:53.000Z".
 */
public class DateUtils {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** Null for null. */
    public static String dateToISO8601(Date date) {
        return date == null ? null : format(FORMAT).format(date);
    }

    /** Null for null, empty or unreadable text. */
    public static Date dateFromISO8601(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Text without the ".SSS" part fails the first pattern and is read by the second.
        for (String pattern : new String[] {FORMAT, FORMAT_NO_MILLIS}) {
            try {
                return format(pattern).parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static SimpleDateFormat format(String pattern) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
        // output independent of the device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
