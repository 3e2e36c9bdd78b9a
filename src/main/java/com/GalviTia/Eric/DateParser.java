/*
 * Tries each pattern in turn with a new US-locale SimpleDateFormat and returns the first
 * successful parse, so a date without a leading weekday fails the first pattern and matches the
 * second.
 */
package com.GalviTia.Eric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses RFC 822 publication dates, with or without the day of the week. */
public final class DateParser {

    private static final String[] PATTERNS = { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z" };

    /** The date, or null when the text is not an RFC 822 date. */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
