package com.ixravio.ion.reporting;

/**
 * A Factory to set and retrieve your implementation of {@link OrionEventReporter}. Defaults to the {@link OrionADBEventReporter} implementation
 * which logs events and exceptions as debug logs to ADB.
 */
public final class OrionEventReporterFactory
{
    /**
     * Starts as the debug-log reporter, so getInstance never returns null unless setInstance was
     * given null.
     */
    private static OrionEventReporter instance = new OrionADBEventReporter();

    private OrionEventReporterFactory()
    {

    }

    public static synchronized OrionEventReporter getInstance()
    {
        return instance;
    }

    /**
     * Synchronized with getInstance so a reporter swapped on one thread is seen by callers on
     * others.
     */
    public static synchronized void setInstance(OrionEventReporter newInstance)
    {
        instance = newInstance;
    }
}
