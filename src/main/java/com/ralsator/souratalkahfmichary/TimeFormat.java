package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download progress.
 */
public class TimeFormat {

    /** A time in milliseconds as m:ss. */
    public static String formatTime(int millis) {
        // Integer division drops the partial second: 59999 ms gives 0:59.
        return formatDuration(millis / 1000);
    }

    /** A time in seconds as m:ss. */
    public static String formatDuration(int seconds) {
        // Minutes are not folded into hours, so 3725 s gives 62:05. Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Fills format with the byte sizes downloaded so far and in all. */
    public static String formatProgress(Context context, long soFarBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, soFarBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills format with the byte size downloaded so far. */
    public static String formatProgress(Context context, long soFarBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, soFarBytes));
    }

    public static int toKilobytes(long bytes) {
        // Truncates, so 2047 bytes gives 1. Sizes of 2 TiB or more overflow the int.
        return (int) (bytes / 1024);
    }
}
