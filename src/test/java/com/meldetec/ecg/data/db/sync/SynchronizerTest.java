/*
 * Runs the app's Synchronizer against a local sync server and checks which rows reach the server
 * and which stay local. startSync attaches a listener that records how the sync ended. sync()
 * waits for the first recorded ending through SyncServer.waitFor, which also drains the main
 * looper so that listener callbacks get delivered. Every test must assign server, because
 * stopServer closes it after each test. Local state is read by counting rows whose SYNC_STATUS is
 * still LocalOnly.
 */
package com.meldetec.ecg.data.db.sync;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.util.AuthHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SynchronizerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is set by each test, because the server's command-line options differ from test to
	 * test.
	 */
	private SyncServer server;

	@After
	public void stopServer() {
		server.close();
	}

	/** Starts a silent sync on db, as the nightly service does; how it ends is added to ended. */
	private void startSync(SQLiteDatabase db, List<String> ended) {
		// Each call creates a new Synchronizer on the given connection, so tests can pass a
		// connection that records its cursors, or start two syncs on separate connections.
		new Synchronizer(db, app).syncAll(false, new Synchronizer.SyncListener() {
			public void onSyncStart() {
			}

			public void onSyncCancel() {
				ended.add("cancel");
			}

			public void onSyncError() {
				ended.add("error");
			}

			public void onSyncCompleted() {
				ended.add("completed");
			}
		}, false, false);
	}

	/** Runs a silent sync and returns how it ended. */
	private String sync(SQLiteDatabase db) throws Exception {
		List<String> ended = new ArrayList<>();
		startSync(db, ended);
		// This blocks until any one of the three outcome callbacks has fired. If none fires within
		// waitFor's 1000 tries, the test fails with "timed out".
		SyncServer.waitFor(() -> !ended.isEmpty());
		return ended.get(0);
	}

	private String sync() throws Exception {
		return sync(SyncServer.db(app));
	}

	/**
	 * This counts rows not yet accepted by the server. For example, it is 1 for ECGSnapshots after
	 * one recording is saved and before any sync.
	 */
	private long localOnly(String table) {
		return SyncServer.count(app, "SELECT COUNT(*) FROM " + table + " WHERE SYNC_STATUS=?", "LocalOnly");
	}

	@Test
	public void refusedCallsKeepRowsAndRangesForTheNextSync() throws Exception {
		server = new SyncServer(app);
		SyncServer.saveRecording(app);
		// The first sync registers the tablet and stores a valid auth token, which is saved next
		// so it can be put back later.
		assertEquals("completed", sync());
		String token = AuthHelper.getAuthToken(app);
		PreferencesHelper.setStringPreference(app, "pref_key_auth_token", "stale");
		SyncServer.saveRecording(app);
		// The outcome is not checked. Only the state left behind by a refused sync matters here.
		sync();
		assertEquals(1, localOnly("ECGSnapshots"));
		assertEquals(1, localOnly("ECGWaveformFragments"));
		// Pending sync ranges must survive the refused sync so that the next sync can pick them
		// up.
		assertTrue(SyncServer.count(app, "SELECT COUNT(*) FROM SYNC_METADATA") > 0);
		// This must be restored before server.rows, because post() sends whatever token is stored
		// in preferences.
		PreferencesHelper.setStringPreference(app, "pref_key_auth_token", token);
		assertEquals(1, server.rows("ECGSnapshots").size());

		assertEquals("completed", sync());
		assertEquals(0, localOnly("ECGSnapshots") + localOnly("ECGWaveformFragments"));
		assertEquals(2, server.rows("ECGSnapshots").size());
		// After a complete sync, the SYNC_METADATA table is empty again.
		assertEquals(0, SyncServer.count(app, "SELECT COUNT(*) FROM SYNC_METADATA"));
		// The stale token did not lead to a second registration. The one register-tablet request
		// is the one from the first sync.
		assertEquals(1, server.log.stream().filter(l -> l.contains("/register-tablet")).count());
	}

	@Test
	public void editedSnapshotIsSentAgainUnderItsOwnUuid() throws Exception {
		server = new SyncServer(app);
		long snapshotID = SyncServer.saveRecording(app);
		sync();
		WaveformDBHelper helper = new WaveformDBHelper(new MMDDatabase(app), app);
		WaveformDBHelper.SnapshotMetadata metadata = helper.getSnapshotMetadata(snapshotID);
		// Editing metadata marks the already-synced snapshot row as LocalOnly again.
		helper.updateSnapshotMetadata(snapshotID, metadata.waveformID, "Ada", "Lovelace", new java.util.Date(0), "edited");
		assertEquals(1, localOnly("ECGSnapshots"));
		assertEquals("completed", sync());
		// The server still holds a single snapshot row, so the edit replaced the row instead of
		// adding a new one.
		assertEquals(1, server.rows("ECGSnapshots").size());
		assertEquals("edited", server.rows("ECGSnapshots").get(0).getString("note"));
		assertEquals(0, localOnly("ECGSnapshots") + localOnly("ECGWaveforms"));
	}

	@Test
	public void refusedRegistrationEndsTheSyncInErrorAndSendsNoRows() throws Exception {
		// The server runs with a different secret key, so the tablet's registration is refused.
		server = new SyncServer(app, "--secret-key", "another-secret");
		SyncServer.saveRecording(app);
		assertEquals("error", sync());
		// assertSame checks that the token is still the not-set marker instance itself, not merely
		// an equal string.
		assertSame(AuthHelper.AUTH_TOKEN_NOT_SET, AuthHelper.getAuthToken(app));
		assertEquals(1, localOnly("ECGSnapshots"));
		assertTrue(server.log.stream().noneMatch(l -> l.contains("/upload")));
	}

	@Test
	public void syncRequestedTwiceWhileRegisteringRunsBoth() throws Exception {
		server = new SyncServer(app);
		SyncServer.saveRecording(app);
		List<String> ended = new ArrayList<>();
		// The second sync starts before the first one has registered the tablet. Each sync uses
		// its own connection.
		startSync(SyncServer.db(app), ended);
		startSync(SyncServer.db(app), ended);
		SyncServer.waitFor(() -> ended.size() == 2);
		assertEquals(List.of("completed", "completed"), ended);
		assertEquals(0, localOnly("ECGSnapshots"));
	}

	@Test
	public void syncClosesEveryCursorItOpens() throws Exception {
		server = new SyncServer(app);
		SyncServer.saveRecording(app);
		List<Cursor> cursors = Collections.synchronizedList(new ArrayList<>());
		assertEquals("completed", sync(SyncServer.db(app, cursors)));
		// This guards the next check. If the cursor factory were never used, allMatch would pass
		// on an empty list.
		assertFalse(cursors.isEmpty());
		assertTrue(cursors.stream().allMatch(Cursor::isClosed));
	}

	@Test
	public void realValueIsUploadedAtFullPrecision() throws Exception {
		server = new SyncServer(app);
		SQLiteDatabase db = SyncServer.db(app);
		ContentValues values = new ContentValues();
		values.put("annotationType", "note");
		// a date as SQLite's Julian day number, which it stores as REAL
		values.put("timestamp", 2457083.5849537);
		// The row is inserted directly and then marked for sync, instead of being saved through
		// WaveformDBHelper.
		DBSyncUtils.markNewRowForSync(db, "ECGAnnotations", db.insert("ECGAnnotations", null, values));
		assertEquals("completed", sync());
		// A delta of 0 requires the value to survive the round trip as an exact double. Text
		// rounded to fewer digits, such as 2457083.58495, would fail.
		assertEquals(2457083.5849537, server.rows("ECGAnnotations").get(0).getDouble("timestamp"), 0);
	}
}
