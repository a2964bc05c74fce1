/*
 * Robolectric tests of event logging into the local EventLogs table. One drives a real home-button
 * tap and reads back the stored row's tracking ID, JSON payload and sync status. The other calls
 * MasterEventLogger directly with events that have no name and checks that the row count does not
 * change.
 */
package com.meldetec.ecg.analytics;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.meldetec.ecg.HomeActivity;
import com.meldetec.ecg.R;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MasterEventLoggerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void homeButtonEventLandsAsEventLogsRowForSync() throws Exception {
		// With hardware choice "2" the five-lead button is visible, and marking the tutorial as
		// shown keeps home from opening it first.
		PreferencesHelper.setStringPreference(context, "pref_key_ecg_hardware_selection", "2");
		PreferencesHelper.setBoolPreference(context, "pref_key_tutorial_has_been_shown", true);
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.acquire_five_lead_ecg_button).performClick();

		SQLiteDatabase db = new MMDDatabase(context).getReadableDatabase();
		try (Cursor row = db.rawQuery("SELECT userTrackingID, payload, SYNC_STATUS FROM EventLogs WHERE eventName = ?",
				new String[] {EventType.ACTIVITY_OPEN_ACQUIRE_ECG})) {
			assertTrue(row.moveToFirst());
			// The stored tracking ID must equal the distinct ID of the Mixpanel instance for this
			// token.
			assertEquals(MixpanelAPI.getInstance(context, "local-analytics-token").getDistinctId(), row.getString(0));
			assertEquals("5-Lead", new JSONObject(row.getString(1)).getString("captureType"));
			// New event rows start as LocalOnly, which lets a later sync pick them up.
			assertEquals("LocalOnly", row.getString(2));
		}
	}

	@Test
	public void eventWithoutNameIsNotLogged() throws Exception {
		SQLiteDatabase db = new MMDDatabase(context).getReadableDatabase();
		// Counts before and after: an empty name, and a null name even with properties, must both
		// add no row.
		long before = DatabaseUtils.queryNumEntries(db, "EventLogs");
		MasterEventLogger logger = new MasterEventLogger(context);
		logger.trackEvent("");
		logger.trackEvent(null, new JSONObject().put("a", 1));
		assertEquals(before, DatabaseUtils.queryNumEntries(db, "EventLogs"));
	}
}
