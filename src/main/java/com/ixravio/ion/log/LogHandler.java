package com.ixravio.ion.log;

/**
 * Receives every log written through {@link Logger}, once registered with
 * {@link Logger#registerLogHandler(LogHandler)}.
 */
public interface LogHandler {

    /**
     * @param level     the {@link android.util.Log} priority, such as {@link android.util.Log#DEBUG}.
     * @param tag       that identifies the source of the log.
     * @param message   the message logged.
     * @param throwable the exception logged with the message, or null.
     */
    void log(int level, String tag, String message, Throwable throwable);
}
