package com.meldetec.ecg.analytics;

import android.util.Log;

import org.json.JSONObject;

/**
 * The purpose of this class is to debug events via the console.
 *
 * Note - no-op for flush as no need to flush since no event caching.
 */
public class EventLoggerConsole implements EventLogger {

    /**
     * Log to console a name (eventType)
     */
    @Override
    public void trackEvent(String eventType) {
        // Events are written at debug level only, under the "Meldetec" tag.
        Log.d("Meldetec",String.format("Event Logger - Track Event [%s]",eventType));
    }

    /**
     * Log to console a name (eventType) and payload (eventPayload)
     */
    @Override
    public void trackEvent(String eventType, JSONObject eventPayload) {
        // A null payload prints as "null". flush has nothing to send because nothing is held back.
        Log.d("Meldetec", String.format("Event Logger - Track Event [%s] - Payload [%s]", eventType, eventPayload));
    }

    /**
     * No-op...
     */
    @Override
    public void flush() {}
}
