/*
 * Drives the Export menu of the saved-waveform screen against a local SyncServer rule. The helpers
 * open a snapshot, pick the web-viewer export and then a send option. One test expects the
 * snapshot to be synced first and a short link from the server to be sent by email or opened in a
 * browser. The other expects a snapshot that is never synced to end in a failure toast with no
 * server rows.
 */
package com.meldetec.ecg.data.persistence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.db.sync.SyncServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewerExportTest {
	/**
	 * Taken once per test instance, so the rule and the helpers share the same application.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * A new server rule is made for each test, so server rows never carry over from one test to
	 * the next.
	 */
	@Rule
	public final SyncServer server = new SyncServer(app);

	/** Opens the review of a snapshot and picks Export, then "Web viewer". */
	private Activity exportToWebViewer(long snapshotID, int channels) throws Exception {
		// The extras tell the display screen which snapshot to load and how many channels it has.
		Intent intent = new Intent(app, SavedWaveformDisplayActivity.class)
				.putExtra(SavedWaveformDisplayActivity.KEY_EXTRA_SNAPSHOT_ID, snapshotID)
				.putExtra(SavedWaveformDisplayActivity.KEY_EXTRA_NUMBER_OF_CHANNELS, channels);
		Activity activity = Robolectric.buildActivity(SavedWaveformDisplayActivity.class, intent).setup().get();
		SyncServer.waitFor(() -> true);
		shadowOf(activity).clickMenuItem(R.id.menu_saved_waveform_export);
		// Item 0 of the export dialog is the web-viewer choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return activity;
	}

	private void sendUsing(int option) throws Exception {
		String title = app.getString(R.string.export_to_web_viewer_title);
		// Waits for the web-viewer dialog to replace the export picker, so the click does not land
		// on the older dialog.
		SyncServer.waitFor(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	@Test
	public void exportSyncsThenSharesTheServersShortLink() throws Exception {
		long snapshotID = SyncServer.saveRecording(app);
		Activity activity = exportToWebViewer(snapshotID, 3);
		// Option 0 sends the link by email; option 2 opens it in a browser.
		sendUsing(0);
		assertTrue(server.rows("ECGSnapshots").stream().anyMatch(r -> r.optLong("snapshotID") == snapshotID));
		// Builds the expected link by asking the server for the same snapshot's short URL, so it
		// matches only if the server hands back the same short URL each time.
		String link = server.url + "/v/" + server.post("create-short-url-for-snapshot", new JSONObject().put("snapshotId", snapshotID)).getString("shortURL");
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("Meldetec ECG", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Patient initials: A. L."));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

		// A fresh screen is opened because the first one has already started the email intent.
		activity = exportToWebViewer(snapshotID, 3);
		sendUsing(2);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
	}

	@Test
	public void demoSnapshotNeverSyncedGetsNoLink() throws Exception {
		// The screen is opened with 8 channels for this fixed snapshot ID.
		exportToWebViewer(8324990972669855522L, 8);
		String failed = app.getString(R.string.export_error_failed_to_create_link_to_web_viewer);
		// Waits for the toast, because the link request fails off the main thread.
		SyncServer.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// No snapshot row reached the server.
		assertTrue(server.rows("ECGSnapshots").isEmpty());
	}
}
