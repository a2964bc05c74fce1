package com.meldetec.ecg.analytics;

import org.json.JSONObject;

/**
 * The purpose of this interface is to provide a method of tracking
 * events throughout the application through a common interface.
 *
 * This avoids coupling the business logic of the application to
 * one implementation of an event tracking service.
 */
public interface EventLogger {

    /**
     * Log an event to the log with just a name (eventType)
     */
    public void trackEvent(String eventType);

    /**
     * Log an event to the log with a name (eventType) and payload (eventPayload)
     */
    public void trackEvent(String eventType,JSONObject eventPayload);

    /**
     * Flush events to ensure they are logged. This behavior is dependent
     * on the implementation of the EventLogger.
     */
    public void flush();
}
