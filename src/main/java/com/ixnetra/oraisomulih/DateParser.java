/*
 * Turns feed date text into a Date by dropping an optional weekday, rewriting a trailing UT zone
 * and trying two fixed US-locale patterns in turn.
 */
package com.ixnetra.oraisomulih;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads RSS 2.0 pubDate values, which are RFC 822 dates such as "Wed, 03 Jun 2026 08:00:00 GMT".
 * The weekday and the seconds may be left out, and the zone may be a name ("GMT", "UT", "EST")
 * or numeric ("+0200").
 */
public final class DateParser {
    /**
     * The pattern with seconds is tried first; text ending "08:00 GMT" fails it at the missing
     * seconds, and the shorter pattern then matches.
     */
    private static final String[] PATTERNS = { "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z" };

    private DateParser() {
    }

    /**
     * Never returns null: a null or unreadable date gives the epoch, 1 January 1970 00:00 UTC.
     */
    public static Date parse(String date) {
        if (date != null) {
            String text = date.trim();
            // The weekday, when present, ends with the comma.
            int comma = text.indexOf(',');
            if (comma != -1) {
                text = text.substring(comma + 1).trim();
            }
            // RFC 822 allows "UT" for universal time, which the formatter does not know.
            if (text.endsWith(" UT")) {
                // Only the two letters are cut, so " UT" becomes " GMT" with its space kept.
                text = text.substring(0, text.length() - 2) + "GMT";
            }
            for (String pattern : PATTERNS) {
                // A new formatter each time: SimpleDateFormat is not thread-safe.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Non-lenient parsing rejects out-of-range fields, such as hour 25, instead of
                // rolling them over.
                format.setLenient(false);
                try {
                    return format.parse(text);
                } catch (ParseException e) {
                    // Try the next pattern.
                }
            }
        }
        return new Date(0L);
    }
}
