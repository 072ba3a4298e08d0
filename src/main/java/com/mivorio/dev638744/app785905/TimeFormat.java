package com.mivorio.dev638744.app785905;

import java.util.Locale;

/** Track times as the player shows them: "m:ss", or "h:mm:ss" from one hour on. */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
