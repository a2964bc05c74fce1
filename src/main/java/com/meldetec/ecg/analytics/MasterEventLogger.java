/*
 * Fans each analytics event out to three loggers in a fixed order: Mixpanel, a local database
 * logger and the console. The constructor builds them in that order because the Mixpanel logger's
 * distinct id becomes userTrackingID, which the database logger receives. trackEvent drops null or
 * empty event names before any logger sees them, and flush forwards to every logger.
 */
package com.meldetec.ecg.analytics;

import android.content.Context;
import android.util.Log;

import com.meldetec.ecg.util.AuthHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterEventLogger implements EventLogger
{
	private Context context;
	private List<EventLogger> eventLoggers;
	private boolean debug;
	/**
	 * Set once in the constructor from Mixpanel's distinct id, and public so callers can read the
	 * same id the database logger was given.
	 */
	public String userTrackingID;


	public MasterEventLogger(Context context)
	{
		this.context = context;

		eventLoggers = new ArrayList<>();

		EventLoggerMixpanel loggerMixpanel = new EventLoggerMixpanel(context, getMixpanelGlobalEventPayload());
		eventLoggers.add(loggerMixpanel);

		userTrackingID = loggerMixpanel.getDistinctId();

		EventLoggerLocalDatabase loggerLocalDatabase =  new EventLoggerLocalDatabase(context, userTrackingID, getLocalDatabaseGlobalEventPayload());
		eventLoggers.add(loggerLocalDatabase);

		eventLoggers.add(new EventLoggerConsole());
	}

	private JSONObject getMixpanelGlobalEventPayload()
	{
		JSONObject payload = new JSONObject();
		try
		{
			payload.put("tabletID", AuthHelper.getTabletID(context));
		}
		catch(JSONException e)
		{
			// On failure the error is logged and the payload comes back without tabletID, so
			// construction still succeeds.
			Log.e("Meldetec", String.format("Failed to create payload - %s", e.toString()));
		}

		return payload;
	}

	private JSONObject getLocalDatabaseGlobalEventPayload()
	{
		// The local database logger gets no extra global fields.
		return new JSONObject();
	}

	@Override
	public void trackEvent(String eventName)
	{
		if(eventName == null || eventName.isEmpty())
		{
			return;
		}

		for(EventLogger logger: eventLoggers)
		{
			logger.trackEvent(eventName);
		}
	}

	@Override
	public void trackEvent(String eventName, JSONObject eventPayload)
	{
		if(eventName == null || eventName.isEmpty())
		{
			return;
		}

		for(EventLogger logger: eventLoggers)
		{
			logger.trackEvent(eventName, eventPayload);
		}
	}

	@Override
	public void flush()
	{
		for(EventLogger logger: eventLoggers)
		{
			logger.flush();
		}
	}
}
