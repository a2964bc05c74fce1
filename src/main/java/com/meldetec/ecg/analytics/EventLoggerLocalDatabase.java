package com.meldetec.ecg.analytics;

import android.content.Context;
import android.util.Log;

import com.meldetec.ecg.data.db.EventLogDBHelper;
import com.meldetec.ecg.data.db.MMDDatabase;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this class is to log events to the local database.
 *
 * Use of interface is to avoid coupling business logic of the application
 * to the way in which the local database is accessed. This class will write
 * events to the local database at the time of the request.
 */
public class EventLoggerLocalDatabase implements EventLogger {

    /**
     * Context used to open an instance of the MMDDatabase
     */
    private Context context;

    /**
     * The userTrackingID identifies the user the events are recorded for.
     */
    private String userTrackingID;

    /**
     * The globalEventPayload is a JSONObject that represents the global
     * properties and values that are saved with every event.
     */
    private JSONObject globalEventPayload;

    /**
     * EventLogDBHelper provides methods to read and write records to the Event Log table
     * for the local database.
     */
    private EventLogDBHelper eventLogDBHelper;

    /**
     * Create an instance of EventLoggerLocalDatabase using a userTrackingID and a globalEventPayload.
     *
     * If an event payload is not null it will be merged with the globalEventPayload when
     * passed in the trackEvent(String eventType, JSONObject eventPayload) method.
     *
     * @param context
     * @param userTrackingID
     * @param globalEventPayload - JSONObject that always gets sent
     */
    public EventLoggerLocalDatabase(Context context, String userTrackingID, JSONObject globalEventPayload) {
        // Set the context
        this.context = context;

        // Set the userTrackingID
        this.userTrackingID = userTrackingID;

        // Set the JSONObject representing the global event payload
        this.globalEventPayload = globalEventPayload;

        // Initialize the EventLogDBHelper
        MMDDatabase mmdDatabase = new MMDDatabase(context);
        // Each logger instance wraps its own MMDDatabase.
        this.eventLogDBHelper = new EventLogDBHelper(mmdDatabase);
    }

    /**
     * Log an event with just an eventType. This method will utilize
     * the globalEventPayload for any properties and values.
     *
     * @param eventType
     */
    @Override
    public void trackEvent(String eventType) {
        // globalEventPayload must be non-null. Its JSON text is saved alongside the user id and
        // event type.
        this.eventLogDBHelper.saveEvent(userTrackingID,eventType,globalEventPayload.toString());
    }

    /**
     * Log an event with a eventType and eventPayload. This method will
     * merge the globalEventPayload with the eventPayload to provide
     * a combined payload comprised of both.
     *
     * @param eventType
     * @param eventPayload
     */
    @Override
    public void trackEvent(String eventType, JSONObject eventPayload) {
        // A null eventPayload falls back to the global payload alone.
        JSONObject combinedEventPayload = getCombinedEventPayloadAndGlobalEventPayload(eventPayload);
        this.eventLogDBHelper.saveEvent(userTrackingID,eventType,combinedEventPayload.toString());
    }

    /**
     * flush does nothing in this implementation of the EventLogger interface
     * since events are written to the database in real time.
     */
    @Override
    public void flush() {
        // no-op
    }

    /**
     * Global keys are copied first, then event keys, so an event value wins on a shared key.
     * Example: global {"a":1,"b":2} plus event {"b":3} gives {"a":1,"b":3}. A null eventPayload
     * returns the global object itself, not a copy.
     */
    private JSONObject getCombinedEventPayloadAndGlobalEventPayload(JSONObject eventPayload) {
        JSONObject combinedEventPayload;
        if (eventPayload == null) {
            combinedEventPayload = this.globalEventPayload;
        } else {
            combinedEventPayload = new JSONObject();

            Iterator<String> globalEventPayloadIterator = this.globalEventPayload.keys();
            while(globalEventPayloadIterator.hasNext()){
                // A key that fails is logged and skipped, and the remaining keys are still copied.
                try {
                    String key = globalEventPayloadIterator.next();
                    combinedEventPayload.put(key, this.globalEventPayload.get(key));
                } catch (JSONException e) {
                    Log.e("Meldetec",String.format("Failed to create combinedEventPayload - %s",e.toString()));
                }
            }

            Iterator<String> eventPayloadIterator = eventPayload.keys();
            while(eventPayloadIterator.hasNext()){
                try {
                    String key = eventPayloadIterator.next();
                    combinedEventPayload.put(key,eventPayload.get(key));
                } catch (JSONException e) {
                    Log.e("Meldetec",String.format("Failed to create combinedEventPayload - %s",e.toString()));
                }
            }
        }
        return combinedEventPayload;
    }
}
