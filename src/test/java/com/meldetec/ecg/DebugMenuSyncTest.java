/*
 * Robolectric tests of the troubleshooting screen's debug menu items that act on synced data: sync
 * database, mark data local-only, and wipe local database. Each test enables the debug preference
 * before building the activity, uses the SyncServer rule as the server, and waits for the
 * sync-completed toast after each sync. The checks compare local rows, counted by SQL, with the
 * rows the server holds.
 */
package com.meldetec.ecg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;

import com.meldetec.ecg.data.db.sync.SyncServer;
import com.meldetec.ecg.preferences.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Troubleshooting screen's debug items that work on the synced data. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuSyncTest {
	/**
	 * Must be declared before the rule below, because instance fields are initialised in the order
	 * they are written.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	@Rule
	public final SyncServer server = new SyncServer(app);
	private TroubleshootingWebActivity activity;

	@Before
	public void start() {
		// Set before the activity is built so that its options menu contains the debug items;
		// ScreensTest shows the debug item hidden when the preference is off.
		PreferencesHelper.setBoolPreference(app, app.getString(R.string.pref_key_debug), true);
		activity = Robolectric.buildActivity(TroubleshootingWebActivity.class).setup().get();
	}

	private void menu(int id) {
		// Clears earlier toasts so that a sync-completed toast from a previous sync cannot satisfy
		// the next wait.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(id);
	}

	private void syncDatabase() throws Exception {
		menu(R.id.menu_action_debug_sync_database);
		SyncServer.waitFor(() -> app.getString(R.string.cloud_sync_completed).equals(ShadowToast.getTextOfLatestToast()));
	}

	private long count(String sql, String... args) {
		return SyncServer.count(app, sql, args);
	}

	@Test
	public void syncDatabaseIsForcedPastTheWifiOnlySetting() throws Exception {
		long snapshotID = SyncServer.saveRecording(app);
		PreferencesHelper.setStringPreference(app, app.getString(R.string.pref_key_sync_internet_access), app.getString(R.string.pref_sync_internet_access_wifi_value));
		CloudManagerActivityTest.network(app, ConnectivityManager.TYPE_MOBILE);
		syncDatabase();
		assertEquals(snapshotID, server.rows("ECGSnapshots").get(0).getLong("snapshotID"));
		assertEquals(0, count("SELECT COUNT(*) FROM ECGWaveformFragments WHERE SYNC_STATUS = ?", "LocalOnly"));
	}

	@Test
	public void markDataLocalOnlyMakesEverySyncedTableUploadAgain() throws Exception {
		SyncServer.saveRecording(app);
		syncDatabase();
		JSONObject before = server.rows("ECGSnapshots").get(0);

		menu(R.id.menu_action_debug_mark_data_localonly);
		for (String table : CloudManagerActivityTest.TABLES) {
			// IS NOT also treats NULL as a mismatch, so every row of every synced table must be
			// exactly LocalOnly with generation -1.
			assertEquals(table, 0, count("SELECT COUNT(*) FROM " + table + " WHERE SYNC_STATUS IS NOT ? OR SYNC_GENERATION IS NOT ?", "LocalOnly", "-1"));
		}
		syncDatabase();
		// Finds the re-uploaded copy of the same snapshot by its UUID. Its generation must be
		// higher than the first upload's.
		JSONObject after = server.rows("ECGSnapshots").stream()
				.filter(r -> r.optString("SYNC_UUID").equals(before.optString("SYNC_UUID"))).findFirst().get();
		assertTrue(after.getLong("SYNC_GENERATION") > before.getLong("SYNC_GENERATION"));
		assertEquals(0, count("SELECT COUNT(*) FROM ECGSnapshots WHERE SYNC_STATUS = ?", "LocalOnly"));
	}

	@Test
	public void wipedTabletGetsItsRowsBackByDownload() throws Exception {
		long first = SyncServer.saveRecording(app), second = SyncServer.saveRecording(app);
		// Joins the hex of every non-DoNotSync fragment waveform, ordered by UUID, into one
		// string, so one comparison checks every blob and their order.
		String blobs = "SELECT group_concat(hex(waveform)) FROM (SELECT waveform FROM ECGWaveformFragments WHERE SYNC_STATUS IS NOT ? ORDER BY SYNC_UUID)";
		String saved = DatabaseUtils.stringForQuery(SyncServer.db(app), blobs, new String[] {"DoNotSync"});
		syncDatabase();
		// The uploaded fragments must carry exactly two distinct SYNC_GENERATION values.
		assertEquals(2, server.rows("ECGWaveformFragments").stream().map(r -> r.optLong("SYNC_GENERATION")).distinct().count());

		menu(R.id.menu_action_debug_wipe_local_database);
		// After the wipe, these four tables hold only DoNotSync rows and SYNC_METADATA is empty,
		// but ECGAnnotations keeps its two rows.
		for (String table : new String[] {"Patients", "ECGWaveforms", "ECGWaveformFragments", "ECGSnapshots"}) {
			assertEquals(table, 0, count("SELECT COUNT(*) FROM " + table + " WHERE SYNC_STATUS IS NOT ?", "DoNotSync"));
		}
		assertEquals(0, count("SELECT COUNT(*) FROM SYNC_METADATA"));
		assertEquals(2, count("SELECT COUNT(*) FROM ECGAnnotations"));

		syncDatabase();
		// The next sync downloads everything: both snapshots are back as Synchronized, along with
		// the patients, three waveforms that have a patient, and byte-identical fragment blobs.
		assertEquals(2, count("SELECT COUNT(*) FROM ECGSnapshots WHERE snapshotID IN (?, ?) AND SYNC_STATUS = ?", "" + first, "" + second, "Synchronized"));
		assertEquals(2, count("SELECT COUNT(*) FROM Patients WHERE firstName IN (?, ?)", "Demo", "Ada"));
		assertEquals(3, count("SELECT COUNT(*) FROM ECGWaveforms WHERE patientID IS NOT NULL"));
		assertEquals(saved, DatabaseUtils.stringForQuery(SyncServer.db(app), blobs, new String[] {"DoNotSync"}));
		assertEquals(0, count("SELECT COUNT(*) FROM SYNC_METADATA"));
	}
}
