/*
 * Checks how BinaryTimeHelpers turns one fixed UTC time, 23:05:09 on 14 November 2023, into
 * columns of binary digits and into decimal text, in 24 and 12 hour form, with and without
 * seconds, and in ambient mode.
 */
package de.pelroto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.text.format.Time;

import de.pelroto.binarywatchface.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BinaryTimeHelpersTest {
    private Settings settings;
    private final Time time = new Time("UTC");

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        // Time.set takes second, minute, hour, day, zero-based month and year, so month 10 is
        // November.
        time.set(9, 5, 23, 14, 10, 2023);
    }

    @Test
    public void digitsAreFourBitColumnsWithSecondsOnlyWhenDrawnAndInteractive() {
        // Each decimal digit of 23:05:09 becomes four bits, most significant first: 2 is 0010, 3
        // is 0011 and 9 is 1001. The first flag picks the 24 hour clock and the second picks
        // ambient mode.
        assertArrayEquals(new String[] {"0010", "0011", "0000", "0101", "0000", "1001"},
                BinaryTimeHelpers.getBinaryDigits(settings, true, false, time));
        // On a 12 hour clock 23 is shown as 11.
        assertArrayEquals(new String[] {"0001", "0001", "0000", "0101", "0000", "1001"},
                BinaryTimeHelpers.getBinaryDigits(settings, false, false, time));
        // and 0 as 12.
        time.set(9, 5, 0, 14, 10, 2023);
        assertArrayEquals(new String[] {"0001", "0010", "0000", "0101", "0000", "1001"},
                BinaryTimeHelpers.getBinaryDigits(settings, false, false, time));
        // In ambient mode the pair of seconds columns is dropped, which leaves four columns.
        assertEquals(4, BinaryTimeHelpers.getBinaryDigits(settings, true, true, time).length);
        settings.drawSeconds = false;
        assertEquals(4, BinaryTimeHelpers.getBinaryDigits(settings, true, false, time).length);
    }

    @Test
    public void decimalTimeFollowsClockSecondsAndAmbientMode() {
        Date date = new Date(time.toMillis(false));
        // The Date holds an absolute instant, so the default zone must be UTC for the formatter to
        // show hour 23 rather than the local hour.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        assertEquals("23:05:09", BinaryTimeHelpers.selectCorrectTimeFormat(settings, true, false, date));
        assertEquals("23:05", BinaryTimeHelpers.selectCorrectTimeFormat(settings, true, true, date));
        settings.drawSeconds = false;
        // The 12 hour form without seconds shows 23:05 as 11:05 PM.
        assertEquals("11:05 PM", BinaryTimeHelpers.selectCorrectTimeFormat(settings, false, false, date));
    }
}
