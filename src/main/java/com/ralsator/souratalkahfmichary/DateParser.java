package com.ralsator.souratalkahfmichary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RSS (RFC 822) dates, with or without the day name or the
 * seconds, and ISO 8601 dates.
 */
public class DateParser {
    /**
     * The forms are tried in this order and the first that parses wins. Locale.US keeps English
     * day and month names readable whatever the device locale is.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
    };

    /** The date, or null when the text is in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                // parse(String) may leave trailing text unread, so a later, shorter form such as
                // "yyyy-MM-dd" also accepts a longer text that starts with a date.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
