/*
 * Handles the repeating alarm broadcast. When the result code matches the synchronize request
 * code, it reads whether alarm-triggered syncing is enabled (on when unset) and logs that flag as
 * a SYNC_TRIGGERED_BY_ALARM analytics event. Only when the flag is on does it hand the work to
 * SynchronizeDbService through WakefulIntentService.
 */
package com.meldetec.ecg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldetec.ecg.R;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.service.SynchronizeDbService;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class OnAlarmReceiver extends BroadcastReceiver {

	public static final int RECEIVER_REQUEST_CODE_SYNCHRONIZE_DB = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (getResultCode() == RECEIVER_REQUEST_CODE_SYNCHRONIZE_DB) {
			MasterEventLogger eventLogger = new MasterEventLogger(context);

			boolean sync_triggered_by_alarm = PreferencesHelper
					.getBooleanPreference(context,
							context.getString(R.string.pref_key_sync_triggered_by_alarm),
							true); // sync triggered by alarm defaults to on

			// now log the sync triggered by alarm or not
			JSONObject eventData = new JSONObject();
			// If putting the flag fails, the error is logged and the event is still tracked, with
			// an empty data object.
			try {
				eventData.put("active", sync_triggered_by_alarm);
			} catch (JSONException e) {
				Log.e("Meldetec", "JSONException while setting 'active'."
						+ eventData.toString(), e);
			}

			eventLogger.trackEvent(EventType.SYNC_TRIGGERED_BY_ALARM, eventData);

			if (sync_triggered_by_alarm == true) {
				// Keeps phone awake in case it's sleeping when this is called.
				WakefulIntentService.sendWakefulWork(context,
						SynchronizeDbService.class);
			}
		}
	}
}
