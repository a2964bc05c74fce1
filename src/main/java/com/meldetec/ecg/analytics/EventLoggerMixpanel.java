package com.meldetec.ecg.analytics;

import android.content.Context;

import com.meldetec.ecg.R;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

/**
 * The purpose of this class is to log events via the Mixpanel API.
 */
public class EventLoggerMixpanel implements EventLogger {

    private Context context;
    private MixpanelAPI mixpanel;

    /**
     * Create an instance of EventLoggerMixpanel using the token stored in preferences.
     *
     * @param context
     * @param globalEventPayload - registered as super properties
     */
    public EventLoggerMixpanel(Context context, JSONObject globalEventPayload) {
        // This must be set before the next line, because getToken() reads preferences through
        // context.
        this.context = context;

        // The token comes from preferences, falling back to the pref_value_mixpanel_token
        // resource.
        this.mixpanel = MixpanelAPI.getInstance(context,getToken());
        // Mixpanel attaches super properties to every later track call, so trackEvent does not
        // merge the global payload itself.
        this.mixpanel.registerSuperProperties(globalEventPayload);
    }

    /**
     * Log event using Mixpanel, just eventType.
     * @param eventType
     */
    @Override
    public void trackEvent(String eventType) {
        this.trackEvent(eventType,null);
    }

    /**
     * Log event using Mixpanel, both eventType and eventPayload.
     *
     * @param eventType
     * @param eventPayload - JSONObject
     */
    @Override
    public void trackEvent(String eventType, JSONObject eventPayload) {
        // Null or empty event names are dropped without any log.
        if (eventType != null && !eventType.isEmpty()) {
            this.mixpanel.track(eventType, eventPayload);
        }
    }

    /**
     * Flush queued events to Mixpanel.
     */
    @Override
    public void flush() {
        this.mixpanel.flush();
    }

    public String getDistinctId() {
        return this.mixpanel.getDistinctId();
    }

    private String getToken(){
        return PreferencesHelper.getStringPreference(context,context.getString(R.string.pref_key_mixpanel_token),
                context.getString(R.string.pref_value_mixpanel_token));
    }
}
