/*
 * Formats millisecond positions as clock text with a fixed US locale, so the digits are the same
 * everywhere.
 */
package com.ixnetra.oraisomulih;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * A playback position as "m:ss", or "h:mm:ss" from one hour on: 65000 gives "1:05" and
     * 3723000 gives "1:02:03".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Milliseconds are cut to whole seconds first; 3599999 gives 3599 seconds, 0 hours, 59
        // minutes and "59:59".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
