package com.ixravio.ion.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.ixravio.ion.security.GettingStartedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void aRegisteredHandlerGetsTheAppsEvents() {
        List<String> seen = new ArrayList<>();
        // The handler joins level, tag and message with single spaces, so each event becomes one
        // line that the assertion below can match.
        LogHandler handler = (level, tag, message, throwable) -> seen.add(level + " " + tag + " " + message);
        Logger.registerLogHandler(handler);
        try {
            Robolectric.buildActivity(GettingStartedActivity.class).setup();
        } finally {
            // Unregistering in finally keeps this handler from collecting later tests' events even
            // if setup throws.
            Logger.unregisterLogHandler(handler);
        }
        assertTrue(seen.contains(Log.DEBUG + " OrionADBEventReporter Event: SECURITY GETTING_STARTED_SHOWN"));
    }

    @Test
    public void theBufferKeepsTheLatestHundred() {
        // This writes 101 entries, 0 through 100, one over the limit of 100, so entry 0 is the one
        // that must be dropped.
        for (int i = 0; i <= 100; i++) {
            Logger.w("LoggerTest", "entry " + i);
        }
        List<String> logs = Logger.getLogs(Log.WARN);
        assertEquals(100, Logger.getLogs().size());
        // The trailing space relies on the stored line having a space after the message.
        assertTrue(logs.get(logs.size() - 1).contains("entry 100 "));
        assertTrue(logs.stream().noneMatch(line -> line.contains("entry 0 ")));
    }

    @Test
    public void aLowerLimitHoldsOnceTheNextLogIsAdded() {
        for (int i = 0; i < 13; i++) {
            Logger.w("LoggerTest", "entry " + i);
        }
        // The limit drops to 3 with 13 entries already held, and the size is checked only after
        // the next write.
        Logger.setMaxLogs(3);
        try {
            Logger.w("LoggerTest", "entry 13");
            assertEquals(3, Logger.getLogs().size());
        } finally {
            // The logger is static, so the limit of 100 that the other test expects is put back
            // here.
            Logger.setMaxLogs(100);
        }
    }
}
