/*
 * Static formatters for playback times, download sizes and progress-bar values.
 */
package com.GalviTia.Eric;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats playback times as m:ss or h:mm:ss, and download sizes. */
public final class TimeFormatter {

    public static String formatMillis(int millis) {
        // Integer division drops the fraction: 1999 ms shows as 0:01.
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // 3725 s gives h 1, m 2, s 5, so "1:02:05"; 125 s gives "2:05"; Locale.US keeps the digits
        // ASCII.
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** format takes the received and the total size as its two string arguments. */
    public static String formatByteProgress(Context context, long progress, long total, String format) {
        // formatFileSize builds both size strings for the context's locale; the tests expect 50000
        // bytes to show as "50.00 kB".
        return String.format(format, Formatter.formatFileSize(context, progress), Formatter.formatFileSize(context, total));
    }

    public static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count in KiB, so that a progress bar's int holds files of any size. */
    public static int toProgressValue(long bytes) {
        // Truncates: 50000 bytes gives 48.
        return (int) (bytes / 1024);
    }
}
