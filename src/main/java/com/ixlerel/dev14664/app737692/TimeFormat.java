package com.ixlerel.dev14664.app737692;

import java.util.Locale;

/** Track times as the players show them. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; 65000 ms gives "1:05". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
