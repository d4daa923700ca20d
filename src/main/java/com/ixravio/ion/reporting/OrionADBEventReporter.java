/*
 * Implements the event reporter interface by passing each event's type and name, or each
 * exception's message, to Logger.d under the class's simple name as tag; the attribute maps are
 * never read.
 */
package com.ixravio.ion.reporting;

import com.ixravio.ion.log.Logger;

import java.util.Map;

public class OrionADBEventReporter implements OrionEventReporter
{
    private static final String TAG = OrionADBEventReporter.class.getSimpleName();

    @Override
    public void reportEvent(String eventName, String eventType, Map<String, Object> eventAttributes)
    {
        Logger.d(TAG, "Event: " + eventType + " " + eventName);
    }

    @Override
    public void reportException(Exception exception, Map<String, Object> eventAttributes)
    {
        Logger.d(TAG, "Exception: " + exception.getMessage());
    }

    @Override
    public void reportException(Throwable throwable, Map<String, Object> eventAttributes)
    {
        Logger.d(TAG, "Exception: " + throwable.getMessage());
    }
}
