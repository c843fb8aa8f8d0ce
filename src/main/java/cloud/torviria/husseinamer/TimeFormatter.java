package cloud.torviria.husseinamer;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    static String formatDuration(int seconds) {
        // For example, 3725 s gives "1:02:05" and 59 s gives "0:59". Locale.US keeps the digits
        // ASCII on every device locale.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Like formatDuration, for a time in milliseconds.
     */
    static String formatTime(int ms) {
        // Truncates to whole seconds, so 1999 ms gives "0:01".
        return formatDuration(ms / 1000);
    }

    /**
     * Fills format's %1$s with the readable size of bytes.
     */
    static String formatBytesText(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Fills format's %1$s and %2$s with the readable sizes of bytes and total.
     */
    static String formatBytesProgressText(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Kibibytes, so byte counts up to 2 TiB fit an int. The divisor is fixed, so two scaled counts
     * keep their ratio.
     */
    static int scaleBytes(long bytes) {
        // The remainder below 1024 is dropped: 5000 gives 4, and anything under 1024 bytes gives
        // 0.
        return (int) (bytes >> 10);
    }
}
