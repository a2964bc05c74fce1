/*
 * Boots the app, fires the alarm the boot scheduled and checks the result. One test expects a
 * daily wake-up alarm for tomorrow between 1:00 and 1:30 that starts the sync service. The service
 * must upload every local-only row and log an alarm event with active true, also sent to the
 * server. With alarm sync switched off, firing the alarm must start no service and only log the
 * event with active false.
 */
package com.meldetec.ecg.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.meldetec.ecg.R;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.data.db.sync.SyncServer;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.service.SynchronizeDbService;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class OnAlarmReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final SyncServer server = new SyncServer(app);

	/** Boots the tablet and fires the alarm that the boot scheduled. */
	private ShadowAlarmManager.ScheduledAlarm bootAndFireAlarm() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Delivers the boot broadcast, whose receiver schedules the alarm.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		alarms.fireAlarm(alarm);
		// Runs the receiver that the fired alarm triggers.
		shadowOf(Looper.getMainLooper()).idle();
		return alarm;
	}

	private long alarmEvents(String active) {
		// Counts local event rows whose payload text holds "active":true or "active":false, as the
		// LIKE pattern %"active":true% does.
		return SyncServer.count(app, "SELECT COUNT(*) FROM EventLogs WHERE eventName=? AND payload LIKE ?",
				EventType.SYNC_TRIGGERED_BY_ALARM, "%\"active\":" + active + "%");
	}

	@Test
	public void nightlyAlarmRunsTheSyncServiceThatUploadsLocalRows() throws Exception {
		long snapshotID = SyncServer.saveRecording(app);
		ShadowAlarmManager.ScheduledAlarm alarm = bootAndFireAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Compares only the day of the year, not the year.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(at.get(Calendar.MINUTE) <= 30);

		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(SynchronizeDbService.class.getName(), work.getComponent().getClassName());
		// Robolectric records started services without running them, so the test builds the
		// service and calls onStartCommand itself.
		SynchronizeDbService service = Robolectric.buildService(SynchronizeDbService.class, work).create().get();
		service.onStartCommand(work, 0, 1);
		// The service stops itself once its sync work is done.
		SyncServer.waitFor(() -> shadowOf(service).isStoppedBySelf());
		// No waveform fragment is left marked LocalOnly after the sync.
		assertEquals(0, SyncServer.count(app, "SELECT COUNT(*) FROM ECGWaveformFragments WHERE SYNC_STATUS=?", "LocalOnly"));

		assertEquals(snapshotID, server.rows("ECGSnapshots").get(0).getLong("snapshotID"));
		assertEquals(1, alarmEvents("true"));
		// The alarm event is uploaded as well as logged locally.
		assertTrue(server.rows("EventLogs").stream().anyMatch(r -> EventType.SYNC_TRIGGERED_BY_ALARM.equals(r.optString("eventName"))));
	}

	@Test
	public void alarmWithAlarmSyncSwitchedOffOnlyLogsIt() throws Exception {
		// The setting is changed before the boot, so it is in place when the alarm fires.
		PreferencesHelper.setBoolPreference(app, app.getString(R.string.pref_key_sync_triggered_by_alarm), false);
		bootAndFireAlarm();
		// With the switch off, no sync service is started.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, alarmEvents("false"));
	}
}
