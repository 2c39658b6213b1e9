/*
 * Splits milliseconds into hours, minutes and seconds, dropping leftover milliseconds, and formats
 * them with Locale.US.
 */
package com.beldatec.suara.hobby;

import java.util.Locale;

/** Formats track times */
public final class TimeFormatter {

    private TimeFormatter() {}

    /** "m:ss", or "h:mm:ss" from one hour on; 0 or less gives "0:00" */
    public static String format(int ms) {
        if (ms <= 0) return "0:00";
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds %= 60;
        // 3723500 ms is 3723 s, giving "1:02:03"; 59999 ms gives "0:59".
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
