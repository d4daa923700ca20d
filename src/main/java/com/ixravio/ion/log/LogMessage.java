package com.ixravio.ion.log;

import android.util.Log;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Represents a log message.
 * <p>
 * This is an internal class and should never be exposed across an application boundary.
 */
public class LogMessage {

    /**
     * Read once per process and shared by every message, so all entries from this process carry
     * the same pid.
     */
    private static final int processId = android.os.Process.myPid();
    /**
     * Fixed US locale keeps month-free numeric fields and the zone abbreviation stable regardless
     * of device locale.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z", new Locale("en", "US"));

    private final String threadName;
    private final String threadGroupName;
    public final int level;
    public final String tag;
    private final String message;
    private final Throwable throwable;
    private final long   threadId;
    private final int    threadPriority;
    private final ZonedDateTime date;


    /**
     * Creates a new LogMessage.
     *
     * @param tag       the tag.
     * @param message   the message.
     * @param level     the log level.
     * @param throwable the optional throwable.
     */
    public LogMessage(String tag, String message, int level, Throwable throwable) {

        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;

        Thread thread = Thread.currentThread();
        // Timestamps are always taken in GMT so cached logs sort and compare the same across
        // device time zones.
        date = ZonedDateTime.now(ZoneId.of("Etc/GMT" ));
        threadId = thread.getId();
        threadPriority = thread.getPriority();
        threadName = thread.getName();
        // A thread that has terminated has no group; an empty name is used then.
        threadGroupName = thread.getThreadGroup() != null ? thread.getThreadGroup().getName() : "";
    }


    /**
     * Provide context information about the thread that generated the message.
     *
     * @return the currently running threads ID, group, etc.
     */
    private String getThreadInfo() {
        // Example: thread 12 named "main" at priority 5 in group "main" gives
        // "Thread-12[main,5,main] ".
        return String.format("Thread-%d[%s,%s,%s] ", threadId, threadName, threadPriority, threadGroupName);
    }


    /**
     * Gets the log message without alterations. Rather than timezone adjustment, just thread info and the message.
     *
     * @return the message string.
     */
    public String toLogcatString() {
        return getThreadInfo() + message;
    }

    @Override
    public String toString() {

        String stackTrace = "";
        if (throwable != null) {
            // The stack trace starts on its own line so the header stays on one line.
            stackTrace = "\n" + Log.getStackTraceString(throwable);
        }

        // The pid is padded to at least five characters so columns line up; a trace-less message
        // ends with a trailing space.
        return String.format("%s %s %s (%5d): %s %s %s",
                date.format(FORMAT),
                getLogLevelString(level),
                tag,
                processId,
                getThreadInfo(),
                message,
                stackTrace);
    }

    /**
     * Unknown levels map to an empty prefix rather than failing.
     */
    private static String getLogLevelString(int level) {
        String logLevelString = "";

        switch (level) {
            case Log.VERBOSE:
                logLevelString = "V/";
                break;
            case Log.DEBUG:
                logLevelString = "D/";
                break;
            case Log.INFO:
                logLevelString = "I/";
                break;
            case Log.WARN:
                logLevelString = "W/";
                break;
            case Log.ERROR:
                logLevelString = "E/";
                break;
            case Log.ASSERT:
                logLevelString = "A/";
                break;
            default:
                break;
        }

        return logLevelString;
    }
}
