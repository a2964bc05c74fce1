/*
 * Robolectric tests that drive the cloud manager screen and check the result in two places: the
 * local database, through SyncServer.count, and the server's side, through server.rows, server.log
 * and server.post. Sync tests first store a recording with SyncServer.saveRecording, tap the sync
 * button and wait for a toast, since the outcome shows up after the click returns. The add-user
 * tests fill the add-user dialog and check the toast, whether the dialog is still open, and the
 * user list. network() is package-visible so that DebugMenuSyncTest can set the same connectivity
 * states.
 */
package com.meldetec.ecg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.meldetec.ecg.data.db.sync.SyncServer;
import com.meldetec.ecg.preferences.PreferencesActivity;
import com.meldetec.ecg.preferences.PreferencesHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudManagerActivityTest {
	/**
	 * The six synced tables. The first test requires each of them to receive rows and exactly one
	 * upload. DebugMenuSyncTest reuses this array.
	 */
	static final String[] TABLES = {"Patients", "EventLogs", "ECGSnapshots", "ECGAnnotations", "ECGWaveforms", "ECGWaveformFragments"};
	/**
	 * Instance fields are initialised in the order they are written, so app must come before the
	 * rule that is built from it; otherwise the rule would get null.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	@Rule
	public final SyncServer server = new SyncServer(app);
	private CloudManagerActivity activity;

	/** Sets the active network's type (-1: no network). */
	static void network(Context context, int type) {
		// A negative type yields a null NetworkInfo, which the shadow ConnectivityManager reports
		// as having no active network. Any other type yields a connected, available network of
		// that type.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	private void clickSync() throws Exception {
		// A new activity is built on each call, so the field always points to the latest one; the
		// wifi-only test reads its next started activity.
		activity = Robolectric.buildActivity(CloudManagerActivity.class).setup().get();
		activity.findViewById(R.id.cloud_manager_sync_button).performClick();
		SyncServer.waitFor(() -> true);
	}

	private static void press(int button) throws Exception {
		// Clicks a DialogInterface.BUTTON_* button on whichever AlertDialog was shown most
		// recently.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		SyncServer.waitFor(() -> true);
	}

	private void awaitToast(int resId) throws Exception {
		// Only the latest toast is compared, so this waits until the given message is the most
		// recent one shown.
		SyncServer.waitFor(() -> app.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void syncButtonUploadsEveryTableGzippedAndMarksRowsSynchronized() throws Exception {
		// The returned snapshot ID is checked below against the ECGSnapshots row held by the
		// server.
		long snapshotID = SyncServer.saveRecording(app);
		clickSync();
		awaitToast(R.string.cloud_sync_completed);

		// For every table, the server must hold at least one row, and each held row must match
		// exactly one local row with the same UUID and generation that is now marked Synchronized.
		for (String table : TABLES) {
			List<JSONObject> held = server.rows(table);
			assertFalse(table, held.isEmpty());
			for (JSONObject row : held) {
				assertEquals(table, 1, SyncServer.count(app, "SELECT COUNT(*) FROM " + table + " WHERE SYNC_UUID=? AND SYNC_STATUS=? AND SYNC_GENERATION=?",
						row.getString("SYNC_UUID"), "Synchronized", row.getString("SYNC_GENERATION")));
			}
		}
		assertEquals(snapshotID, server.rows("ECGSnapshots").get(0).getLong("snapshotID"));
		assertEquals("Lovelace", server.rows("Patients").get(0).getString("lastName"));
		JSONObject fragment = server.rows("ECGWaveformFragments").get(0);
		// The decoded Base64 waveform of the first fragment must be exactly 12000 bytes, written
		// as the product 3 × 1000 × 4.
		assertEquals(3 * 1000 * 4, Base64.decode(fragment.getString("waveform"), Base64.DEFAULT).length);
		assertEquals(250, fragment.getInt("samplesPerSecond"));
		// Counts the server log lines that contain /upload. There must be one per table, and each
		// of them must also end with gzip.
		long uploads = server.log.stream().filter(l -> l.contains("/upload")).count();
		assertEquals(TABLES.length, uploads);
		assertEquals(uploads, server.log.stream().filter(l -> l.contains("/upload") && l.endsWith("gzip")).count());
	}

	@Test
	public void wifiOnlyOnMobileAsksFirstAndEachButtonDoesItsPart() throws Exception {
		SyncServer.saveRecording(app);
		PreferencesHelper.setStringPreference(app, app.getString(R.string.pref_key_sync_internet_access), app.getString(R.string.pref_sync_internet_access_wifi_value));
		network(app, ConnectivityManager.TYPE_MOBILE);

		clickSync();
		// Neither this answer nor the neutral one below may upload anything; the log check after
		// both of them covers the two cases.
		press(DialogInterface.BUTTON_POSITIVE);
		clickSync();
		press(DialogInterface.BUTTON_NEUTRAL);
		// The neutral button leads to the preferences screen.
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.log.stream().noneMatch(l -> l.contains("/upload")));

		clickSync();
		// Only the negative answer carries on with the sync despite the mobile network: afterwards
		// no snapshot is LocalOnly and the server holds exactly one.
		press(DialogInterface.BUTTON_NEGATIVE);
		awaitToast(R.string.cloud_sync_completed);
		assertEquals(0, SyncServer.count(app, "SELECT COUNT(*) FROM ECGSnapshots WHERE SYNC_STATUS=?", "LocalOnly"));
		assertEquals(1, server.rows("ECGSnapshots").size());
	}

	@Test
	public void syncWithoutInternetSaysSoAndSendsNothing() throws Exception {
		network(app, -1);
		clickSync();
		awaitToast(R.string.cloud_sync_no_internet);
		// An empty log means no request of any kind was sent, not just no upload.
		assertTrue(server.log.isEmpty());
	}

	/**
	 * Uses the current activity, so callers must build one first. It returns the dialog so the
	 * caller can check whether validation kept it open.
	 */
	private AlertDialog openAddUser(String name, String email, String password) throws Exception {
		activity.findViewById(R.id.cloud_manager_add_user_button).performClick();
		SyncServer.waitFor(() -> true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.cloud_manager_add_user_name)).setText(name);
		((EditText) dialog.findViewById(R.id.cloud_manager_add_user_email)).setText(email);
		((EditText) dialog.findViewById(R.id.cloud_manager_add_user_password)).setText(password);
		// This click does not always close the dialog: after invalid input the tests expect it to
		// still be showing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void addedUserIsStoredAndListed() throws Exception {
		activity = Robolectric.buildActivity(CloudManagerActivity.class).setup().get();
		TextView users = activity.findViewById(R.id.cloud_manager_users);
		// Waits until the initial get-users request has reached the server, so the placeholder
		// text read next is the loaded state rather than an earlier one.
		SyncServer.waitFor(() -> server.log.stream().anyMatch(l -> l.contains("/get-users")));
		assertEquals(app.getString(R.string.cloud_manager_no_providers_have_been_added), users.getText().toString());

		// The name is passed with spaces on both sides; the list text and the server record
		// checked below both expect it without them.
		openAddUser(" Grace Hopper ", "grace@example.com", "cobol");
		awaitToast(R.string.cloud_manager_add_user_success);
		SyncServer.waitFor(() -> users.getText().toString().equals("Grace Hopper (grace@example.com)"));
		// Queries the server directly, independent of what the activity displays.
		JSONObject listed = server.post("get-users", new JSONObject()).getJSONArray("users").getJSONObject(0);
		assertEquals("Grace Hopper", listed.getString("name"));
	}

	@Test
	public void addUserRefusesEmptyFieldsBadEmailsAndDuplicates() throws Exception {
		activity = Robolectric.buildActivity(CloudManagerActivity.class).setup().get();
		// No wait before these assertions: empty fields and a malformed email must be rejected
		// with a toast right away, leaving the dialog open for correction.
		AlertDialog dialog = openAddUser("Alan", "", "pw");
		assertEquals(app.getString(R.string.cloud_manager_add_user_input_invalid_empty_field), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog = openAddUser("Alan", "alan@", "pw");
		assertEquals(app.getString(R.string.cloud_manager_add_user_input_invalid_email), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		openAddUser("Alan", "alan@example.com", "pw");
		awaitToast(R.string.cloud_manager_add_user_success);
		// A second user with the same email is refused after a wait, the dialog closes, and the
		// server still lists one user.
		dialog = openAddUser("Alan T", "alan@example.com", "pw2");
		SyncServer.waitFor(() -> "A user with the email alan@example.com already exists".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		assertEquals(1, server.post("get-users", new JSONObject()).getJSONArray("users").length());
	}
}
