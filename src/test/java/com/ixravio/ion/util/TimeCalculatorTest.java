/*
 * Formats a fixed timestamp with TimeCalculator.getDateTimeString under Robolectric, with and
 * without the time, and expects an empty string or an impossible date to throw DateTimeException.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeCalculatorTest {

    @Test
    public void formatsTheBuildDateAndRefusesAnUnreadableOne() throws TimeCalculator.DateTimeException {
        Context context = RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        // The default zone is global, so it is set to UTC for the checks and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // "2024-02-03T14:05:09+0100" is 13:05:09 in UTC, so the date alone reads "2/3/24".
            assertEquals("2/3/24", TimeCalculator.getDateTimeString(context, "2024-02-03T14:05:09+0100", false));
            // With the time, the same instant reads "2/3/24 1:05 PM": the hour is shifted by the
            // +0100 offset and seconds are dropped.
            assertEquals("2/3/24 1:05 PM", TimeCalculator.getDateTimeString(context, "2024-02-03T14:05:09+0100", true));
            assertThrows(TimeCalculator.DateTimeException.class, () -> TimeCalculator.getDateTimeString(context, "", false));
            // February 30 must be refused, not rolled over into March.
            assertThrows(TimeCalculator.DateTimeException.class, () -> TimeCalculator.getDateTimeString(context, "2024-02-30T14:05:09+0100", false));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
