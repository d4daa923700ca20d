package com.ixravio.ion.reporting;

import java.util.Map;

/**
 * An implementation of this interface should be provided which can integrate with
 * a customer's tool of choice if they are not implementing New Relic.
 *
 * @see OrionEventReporterFactory you can inject your own implementation using this Factory
 */
public interface OrionEventReporter {

    /**
     * Values meant for the eventType argument of reportEvent.
     */
    String GENERAL_EVENT = "GENERAL";
    String NETWORKING_EVENT = "NETWORKING";
    String SECURITY_EVENT = "SECURITY";
    String WEBKIT_EVENT = "WEBKIT";

    void reportEvent(String eventName, String eventType, Map<String, Object> eventAttributes);

    void reportException(Exception exception, Map<String, Object> eventAttributes);

    void reportException(Throwable throwable, Map<String, Object> eventAttributes);
}
