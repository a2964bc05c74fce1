// Stand-in for com.mixpanel.android.mpmetrics.MixpanelAPI (remote analytics): events are only logged, nothing is sent.
package com.mixpanel.android.mpmetrics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {
	private static final String TAG = "MixpanelAPI";
	private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

	private final SharedPreferences preferences;
	/**
	 * Super properties live only in memory here, whereas Mixpanel keeps them in SharedPreferences
	 * across runs.
	 */
	private final JSONObject superProperties = new JSONObject();
	private final People people = new People();

	private MixpanelAPI(Context context, String token) {
		preferences = context.getApplicationContext().getSharedPreferences("mixpanel_" + token, Context.MODE_PRIVATE);
	}

	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI instance = instances.get(token);
		if (instance == null) {
			instance = new MixpanelAPI(context, token);
			instances.put(token, instance);
		}
		return instance;
	}

	public synchronized void registerSuperProperties(JSONObject properties) {
		copy(properties, superProperties);
	}

	public synchronized void track(String eventName, JSONObject properties) {
		// The event gets no automatic properties such as time or distinct_id, which Mixpanel adds
		// to each tracked event.
		JSONObject event = new JSONObject();
		copy(superProperties, event);
		copy(properties, event);
		Log.d(TAG, eventName + " " + event);
	}

	public void flush() {
		// Nothing is queued: track only logs.
	}

	/** A random id made on first use and kept in SharedPreferences, so it stays the same across runs. */
	public synchronized String getDistinctId() {
		String id = preferences.getString("distinct_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("distinct_id", id).commit();
		}
		return id;
	}

	public People getPeople() {
		return people;
	}

	private static void copy(JSONObject from, JSONObject to) {
		if (from == null) {
			return;
		}
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				to.put(key, from.get(key));
			} catch (JSONException e) {
				Log.e(TAG, "Cannot copy property " + key, e);
			}
		}
	}

	public class People {
		private String distinctId;
		private final JSONObject properties = new JSONObject();

		public synchronized void identify(String distinctId) {
			this.distinctId = distinctId;
		}

		public synchronized void set(String property, Object value) {
			try {
				properties.put(property, value);
			} catch (JSONException e) {
				Log.e(TAG, "Cannot set " + property, e);
			}
			// Logs even before identify, with a null id, where Mixpanel holds people updates until
			// identify.
			Log.d(TAG, "People " + distinctId + " " + properties);
		}

		public void showSurveyIfAvailable(Activity activity) {
			// No surveys without the service.
		}

		public void showNotificationIfAvailable(Activity activity) {
			// No notifications without the service.
		}
	}
}
