package com.ixravio.ion.log;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Main entry point to managing and submitting logs.
 * <p>
 * By default logs are only held in memory. During development it may the useful to write all logs to ADB,
 * to do this call {@link #setLogADB(boolean)} with true.
 * <p>
 * Logs can be captured by registering an implementation of {@link LogHandler}.
 */
public final class Logger {

    /**
     * The max number of logs to internally cache.
     */
    private static int maxLogs = 100;

    /**
     * Caches logs in memory.
     */
    private static final Queue<LogMessage> LOGS = new ArrayDeque<>();
    /**
     * Guards the cache, the handler set and maxLogs together; logADB is not covered by it.
     */
    private static final Object SYNC = new Object();
    private static final Set<LogHandler> logHandlers = new HashSet<>();
    private static final String TAG = Logger.class.getSimpleName();
    /**
     * Read and written without SYNC, so a change may not be seen at once by other threads.
     */
    private static boolean logADB = false;

    private Logger() {
        // Don't initialize
    }

    /**
     * Remove all registered log handlers and clear the internal log cache.
     */
    public static void resetLogs() {
        synchronized (SYNC) {
            LOGS.clear();
            logHandlers.clear();
        }
    }

    /**
     * Registers another log handler to be called on {@link #log} for {@link #d}, {@link #e},
     * {@link #i}, {@link #v}, and/or {@link #w}.
     *
     * @param handler will be called after each log{}.
     */
    public static void registerLogHandler(LogHandler handler) {
        synchronized (SYNC) {
            logHandlers.add(handler);
        }
    }

    /**
     * Unregister the given log handler.
     *
     * @param handler to unregister.
     */
    public static void unregisterLogHandler(LogHandler handler) {
        synchronized (SYNC) {
            logHandlers.remove(handler);
        }
    }

    /**
     * Logs a message at the {@link Log#VERBOSE} level.
     *
     * @param tag     that identifies the source of the log.
     * @param message the message to log.
     */
    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    /**
     * Logs a message at the {@link Log#VERBOSE} level with a exception.
     *
     * @param tag       that identifies the source of the log.
     * @param message   the message to log.
     * @param throwable the exception to include in the log.
     */
    public static void v(String tag, String message, Throwable throwable) {
        log(Log.VERBOSE, tag, message, throwable);
    }

    /**
     * Logs a message at the {@link Log#DEBUG} level.
     *
     * @param tag     that identifies the source of the log.
     * @param message the message to log.
     */
    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    /**
     * Logs a message at the {@link Log#DEBUG} level with a exception.
     *
     * @param tag       that identifies the source of the log.
     * @param message   the message to log.
     * @param throwable the exception to include in the log.
     */
    public static void d(String tag, String message, Throwable throwable) {
        log(Log.DEBUG, tag, message, throwable);
    }

    /**
     * Logs a message at the {@link Log#INFO} level.
     *
     * @param tag     that identifies the source of the log.
     * @param message the message to log.
     */
    public static void i(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    /**
     * Logs a message at the {@link Log#INFO} level with a exception.
     *
     * @param tag       that identifies the source of the log.
     * @param message   the message to log.
     * @param throwable the exception to include in the log.
     */
    public static void i(String tag, String message, Throwable throwable) {
        log(Log.INFO, tag, message, throwable);
    }

    /**
     * Logs a message at the {@link Log#WARN} level.
     *
     * @param tag     that identifies the source of the log.
     * @param message the message to log.
     */
    public static void w(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    /**
     * Logs a message at the {@link Log#WARN} level with a exception.
     *
     * @param tag       that identifies the source of the log.
     * @param message   the message to log.
     * @param throwable the exception to include in the log.
     */
    public static void w(String tag, String message, Throwable throwable) {
        log(Log.WARN, tag, message, throwable);
    }

    /**
     * Logs a message at the {@link Log#ERROR} level.
     *
     * @param tag     that identifies the source of the log.
     * @param message the message to log.
     */
    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    /**
     * Logs a message at the {@link Log#ERROR} level with a exception.
     *
     * @param tag       that identifies the source of the log.
     * @param message   the message to log.
     * @param throwable the exception to include in the log.
     */
    public static void e(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    /**
     * Builds the log message and logs it to the underlying log system.
     *
     * @param tag       that identifies the source of the log.
     * @param message   the message to log.
     * @param level     the logging level.
     * @param throwable the exception to include in the log.
     */
    private static void log(int level, String tag, String message, Throwable throwable) {
        // Null messages or tags are dropped silently: they are neither cached, printed nor passed
        // to handlers.
        if ((message == null) || (tag == null)) {
            return;
        }

        final LogMessage logMessage = new LogMessage(tag, message, level, throwable);

        // Logcat output happens outside the lock, so it never waits on handlers.
        if (logADB) {
            switch(logMessage.level) {
                case Log.VERBOSE:
                    Log.v(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
                case Log.DEBUG:
                    Log.d(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
                case Log.INFO:
                    Log.i(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
                case Log.WARN:
                    Log.w(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
                // Any level above WARN, including ASSERT or an unknown value, goes to logcat as an
                // error.
                default:
                    Log.e(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
            }
        }

        synchronized (SYNC) {
            // Write log in to memory

            // Buffer this one
            while (LOGS.size() >= maxLogs) {
                LOGS.poll();
            }

            LOGS.add(logMessage);

            // send off to all log handlers
            for (LogHandler handler : logHandlers) {
                // A failing handler must not stop the others or the caller; its exception is
                // swallowed and only reported when logADB is on.
                try {
                    // Handlers run while SYNC is held, so a handler that logs through this class
                    // re-enters the lock on the same thread, and a slow one blocks every logging
                    // thread.
                    handler.log(level, tag, message, throwable);
                } catch (Exception e) {
                    if (logADB) {
                        Log.e(TAG, "Error submitting log to " + handler.getClass().getSimpleName() + " " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Gets asList of all logs held in memory equal to or above the specified level.
     *
     * @param level threshold. A log will be returned only if it is equal to or more severe than this level
     *              ({@link Log#VERBOSE} &lt; {@link Log#DEBUG} &lt; {@link Log#INFO}&lt; ...)
     * @return list of all logs
     */
    public static List<String> getLogs(int level) {
        synchronized (SYNC) {
            // A fresh list is built under the lock, so callers get a snapshot that later logging
            // does not change.
            final List<String> logs = new ArrayList<>();

            for (LogMessage lm : LOGS) {
                // Relies on Android level constants rising with severity, from VERBOSE 2 to ASSERT
                // 7.
                if (lm.level >= level) {
                    logs.add(lm.toString());
                }

            }
            return logs;
        }
    }

    /**
     * Gets asList of all logs held in memory at Log.VERBOSE and above (Verbose, Info, ... , Assert).
     *
     * @return list of all logs
     */
    public static List<String> getLogs() {
        return getLogs(Log.VERBOSE);
    }

    /**
     * Sets the maximum number of logs that will be held in memory at a time
     *
     * @param maxLogEntries - maximum number
     */
    public static void setMaxLogs(int maxLogEntries) {
        // Zero or negative values are ignored and the previous limit stays.
        if (maxLogEntries > 0) {
            synchronized (SYNC) {
                maxLogs = maxLogEntries;
            }
        }
    }

    /**
     * Determines if logs are written to ADB.
     *
     * @return true if writing to ADB; otherwise false.
     */
    public static boolean logADB() {
        return logADB;
    }

    /**
     * Sets whether logs are written to ADB.
     *
     * @param writeToADB true to write all logs to ADB.
     */
    public static void setLogADB(boolean writeToADB) {
        logADB = writeToADB;
    }
}
