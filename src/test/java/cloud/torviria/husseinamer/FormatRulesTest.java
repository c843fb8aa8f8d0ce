/*
 * Pins down DateParser, TimeFormatter's duration and time texts, and byte scaling with fixed
 * inputs.
 */
package cloud.torviria.husseinamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.GregorianCalendar;

/** The rules the episode screen's date, time and download texts rest on (jobs 2, 3, 5). */
public class FormatRulesTest {
    /**
     * Epoch milliseconds that every accepted date form below must parse to.
     */
    private static final long JAN_2_2024_10H_UTC = 1704189600000L;

    @Test
    public void dateParserReadsRfc822AndIso8601() {
        assertEquals(JAN_2_2024_10H_UTC, DateParser.parse("Tue, 02 Jan 2024 10:00:00 GMT").getTime());
        // Offsets are applied, so 12:00 at +0200 is the same instant as 10:00 GMT; the seconds may
        // also be left out.
        assertEquals(JAN_2_2024_10H_UTC, DateParser.parse("02 Jan 2024 12:00:00 +0200").getTime());
        assertEquals(JAN_2_2024_10H_UTC, DateParser.parse("Tue, 02 Jan 2024 10:00 GMT").getTime());
        assertEquals(JAN_2_2024_10H_UTC, DateParser.parse("2024-01-02T10:00:00Z").getTime());
        assertEquals(JAN_2_2024_10H_UTC, DateParser.parse("2024-01-02T12:00:00+02:00").getTime());
        // A date-only ISO string is read as midnight in the default time zone, as
        // GregorianCalendar builds it.
        assertEquals(new GregorianCalendar(2024, 0, 2).getTimeInMillis(), DateParser.parse("2024-01-02").getTime());

        // Null, free text, an out-of-range month and trailing text all give null.
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse("sometime in spring"));
        assertNull(DateParser.parse("2024-13-02"));
        assertNull(DateParser.parse("2024-01-02 and more"));
    }

    @Test
    public void timeTakesHoursFromOneHourOnAndBytesScaleKeepsRatio() {
        // formatDuration takes seconds and formatTime takes milliseconds; an hours field appears
        // only from one hour on, so 3599 s reads 59:59 and 3600 s reads 1:00:00.
        assertEquals("59:59", TimeFormatter.formatDuration(3599));
        assertEquals("1:00:00", TimeFormatter.formatDuration(3600));
        assertEquals("59:59", TimeFormatter.formatTime(3599999));
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));

        // For 2^40 bytes the result is 2^30, and halving the input halves the result, so scaling
        // keeps the ratio of progress to total.
        long total = 1L << 40;
        assertEquals(TimeFormatter.scaleBytes(total), 2 * TimeFormatter.scaleBytes(total / 2));
        assertEquals(1 << 30, TimeFormatter.scaleBytes(total));
    }
}
