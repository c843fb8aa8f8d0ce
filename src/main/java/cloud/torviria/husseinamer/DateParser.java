package cloud.torviria.husseinamer;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a podcast's publish date: RFC 822 as in RSS, or ISO 8601.
 */
final class DateParser {
    /**
     * Tried in order; a pattern must take the whole text. Z reads both "GMT" and "+0000", X reads
     * both "Z" and "+02:00".
     */
    private static final String[] PATTERNS = {
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * The date, or null when text is null, empty or in none of the patterns.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        // The RFC 822 weekday ("Tue, ") is dropped; ISO dates have no comma.
        int comma = text.indexOf(',');
        if (comma >= 0) {
            text = text.substring(comma + 1).trim();
        }
        if (text.length() == 0) {
            return null;
        }

        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
