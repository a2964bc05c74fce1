/*
 * Drives the saved-ECG review screen end to end: loading from the picker or from intent extras,
 * twelve-lead and five-lead graphs, scaling, scrolling, pinch zoom, metadata edits, comparison and
 * image export. AsyncTasks go to a paused executor. run() advances the main looper, gives the
 * graph views their surfaces, runs the queued tasks and advances the looper again so their results
 * are delivered. pick() selects a snapshot by matching its label in the picker. Graph state is
 * read through field() rather than from the screen.
 */
package com.meldetec.ecg.data.persistence;

import static com.meldetec.ecg.AcquireTestSupport.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldetec.ecg.AppRunner;
import com.meldetec.ecg.HomeActivity;
import com.meldetec.ecg.R;
import com.meldetec.ecg.data.DBBackedCompoundWaveform;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;
import com.meldetec.ecg.data.db.sync.SyncServer;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.views.AbstractStaticGraphView;
import com.meldetec.ecg.views.FiveLeadStaticGraphView;
import com.meldetec.ecg.views.TwelveLeadStaticGraphView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode makes the exported bitmaps real. The xlarge-land qualifier sets the screen
 * configuration that the layouts are inflated for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class SavedWaveformDisplayActivityTest {
	/**
	 * This is the snapshotID of the seeded demo snapshot. It is the only item the picker lists
	 * when the test has saved nothing itself.
	 */
	static final long DEMO = 8324990972669855522L;
	Context context = RuntimeEnvironment.getApplication();
	// AsyncTasks wait here until the test has given the graph views their surface
	PausedExecutorService tasks = new PausedExecutorService();

	@Before
	public void setUp() {
		PreferencesHelper.setStringPreference(context, "pref_key_ecg_hardware_selection", "1");
		PreferencesHelper.setBoolPreference(context, "pref_key_tutorial_has_been_shown", true);
		// From here on, AsyncTasks run only when the test calls tasks.runAll().
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/**
	 * The order matters. The first idle lets pending main-thread work run, showSurfaces gives the
	 * views their surfaces, runAll runs the tasks that were waiting for them, and the last idle
	 * delivers those tasks' results to the UI.
	 */
	void run(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		AppRunner.showSurfaces(a.getWindow().getDecorView());
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the picker row of the given snapshot and lets the load finish. */
	void pick(Activity a, long snapshotID) {
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		MMDDatabase db = new MMDDatabase(context);
		// The label comes from the same helper the activity uses, so the match does not depend on
		// the date format.
		String label = new WaveformDBHelper(db, context).getSnapshotLabel(snapshotID);
		ListAdapter items = picker.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// If no item matches, nothing is clicked, and run() then only advances the looper.
			if (items.getItem(i).equals(label)) {
				shadowOf(picker).clickOnItem(i);
			}
		}
		run(a);
	}

	Activity fromHome(int button) {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(button).performClick();
		// The activity is built from the intent that HomeActivity started, so these tests also
		// cover the extras that the home button sets.
		return Robolectric.buildActivity(SavedWaveformDisplayActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** Records a 3-channel ECG the way acquisition does (500 sps, mm at 10 mm/mV, one beat a second). */
	long saveFiveLeadSnapshot(int seconds) {
		WaveformDBHelper helper = new WaveformDBHelper(new MMDDatabase(context), context);
		DBBackedCompoundWaveform raw = new DBBackedCompoundWaveform(3, helper);
		raw.setPointsPerMM(20);
		raw.setEncodingType(Waveform.ENCODING_TYPE_RAW);
		for (int k = 0; k < seconds * 500; k++) {
			for (int ch = 0; ch < 3; ch++) {
				// The first 12 of every 500 samples form a pulse of height 10 + ch, and the rest
				// are 0. At 500 samples per second that is one beat a second, which is why the
				// five-lead test expects a heart rate of 60.
				raw.addNewDataPoint(ch, k % 500 < 12 ? 10 + ch : 0);
			}
		}
		raw.flush();
		// This runs whatever AsyncTask the flush queued, so the points are stored before the
		// snapshot refers to them.
		tasks.runAll();
		// The snapshot is placed at the last point. For 30 seconds that is 15000.
		return helper.saveWaveformSnapshot(raw.getWaveformID(), raw.getNumDataPoints(0), "V2");
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void loadEcgListsSnapshotsAndShowsTwelveLeadReview() throws Exception {
		Activity a = fromHome(R.id.load_wave_button);
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		// Only the seeded snapshot exists here, because the test saves nothing before opening the
		// picker.
		assertEquals(1, items.getCount());
		assertTrue(items.getItem(0).toString().startsWith("Demo Patient (V1-V6) 2014-01-01"));
		pick(a, DEMO);

		AbstractStaticGraphView graph = (AbstractStaticGraphView) a.findViewById(R.id.ecg_graph_A);
		assertTrue(graph instanceof TwelveLeadStaticGraphView);
		assertEquals(items.getItem(0), text(a, R.id.ecg_graph_A_name));
		assertEquals("Demo ECG", text(a, R.id.patient_note));
		Waveform leads = (Waveform) field(graph, "primaryWaveform");
		assertEquals(12, leads.getNumChannels());
		// enough for the four 2.5 s columns of leads
		assertTrue(leads.getNumDataPoints(0) >= 2500);
		// 75 beats per minute, within a tolerance of 3.
		assertEquals(75, (Float) field(graph, "heartRate"), 3);
		assertFalse(graph.staticWaveformCacheIsEmpty());
		assertTrue(ShadowToast.showedToast(a.getString(R.string.zoom_scroll_snapshot_two_lines)));

		// each step doubles or halves, held within 1-2 (mm/s) and 0.5-2 (mm/mV)
		for (int i = 0; i < 2; i++) {
			shadowOf(a).clickMenuItem(R.id.menu_saved_waveform_increase_mm_s);
			shadowOf(a).clickMenuItem(R.id.menu_saved_waveform_increase_mm_mv);
		}
		assertEquals(2f, (Float) field(graph, "horizontalScalingFactor"), 0);
		assertEquals(2f, graph.getVerticalScalingFactor(), 0);
		for (int i = 0; i < 3; i++) {
			shadowOf(a).clickMenuItem(R.id.menu_saved_waveform_decrease_mm_s);
			shadowOf(a).clickMenuItem(R.id.menu_saved_waveform_decrease_mm_mv);
		}
		assertEquals(1f, (Float) field(graph, "horizontalScalingFactor"), 0);
		assertEquals(0.5f, graph.getVerticalScalingFactor(), 0);
	}

	Activity openFiveLeadSnapshot(int seconds) {
		Intent intent = new Intent(context, SavedWaveformDisplayActivity.class)
				.putExtra(SavedWaveformDisplayActivity.KEY_EXTRA_SNAPSHOT_ID, saveFiveLeadSnapshot(seconds))
				.putExtra(SavedWaveformDisplayActivity.KEY_EXTRA_NUMBER_OF_CHANNELS, 3);
		Activity a = Robolectric.buildActivity(SavedWaveformDisplayActivity.class, intent).setup().get();
		run(a);
		return a;
	}

	@Test
	public void snapshotShorterThanTheViewStartsAtItsFirstPoint() throws Exception {
		// Four seconds is shorter than the view, so there is nothing to scroll.
		Activity a = openFiveLeadSnapshot(4);
		// zoomed and export drawing read this offset
		assertEquals(0, (int) field(a.findViewById(R.id.ecg_graph_A), "staticViewOffset"));
	}

	@Test
	public void fiveLeadSnapshotFromExtrasScrollsAndPinchZooms() throws Exception {
		Activity a = openFiveLeadSnapshot(30);
		AbstractStaticGraphView graph = (AbstractStaticGraphView) a.findViewById(R.id.ecg_graph_A);
		assertTrue(graph instanceof FiveLeadStaticGraphView);
		assertTrue(text(a, R.id.ecg_graph_A_name).startsWith("UNKNOWN (V2) "));
		assertEquals(a.getString(R.string.patient_note_does_not_exist), text(a, R.id.patient_note));
		// 18 s before the snapshot are loaded, as 7 leads
		Waveform leads = (Waveform) field(graph, "primaryWaveform");
		// The 3 recorded channels are shown as 7 leads. 18 s at 500 samples per second gives 9000
		// points per lead.
		assertEquals(7, leads.getNumChannels());
		assertEquals(9000, leads.getNumDataPoints(0), 2);
		assertEquals(60, (Float) field(graph, "heartRate"), 2);

		int offset = (Integer) field(graph, "staticViewOffset");
		float ppmm = (Float) field(graph, "pixelsPerMM");
		long t = SystemClock.uptimeMillis();
		graph.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
		// The finger moves left by exactly 10 mm of screen, so the drag scrolls by 10 mm × 20
		// points per mm = 200 points of waveform.
		graph.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500 - 10 * ppmm, 300, 0));
		graph.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 500 - 10 * ppmm, 300, 0));
		assertEquals(offset + 200, (int) (Integer) field(graph, "staticViewOffset"), 1);

		// The fingers spread from 100 to 300 px on each side of the centre, three times wider, so
		// zoomFactor is expected above 2.
		pinch(graph, t + 100, 100, 300);
		assertTrue((Float) field(graph, "zoomFactor") > 2);
		// zoomed in, a drag pans the zoomed image instead of scrolling the waveform
		offset = (Integer) field(graph, "staticViewOffset");
		int zoomX = (Integer) field(graph, "zoomXOffsetInPx");
		graph.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_DOWN, 500, 300, 0));
		// The 60 px drag leaves staticViewOffset unchanged and moves zoomXOffsetInPx instead.
		graph.onTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_MOVE, 440, 300, 0));
		assertEquals(offset, (int) field(graph, "staticViewOffset"));
		assertTrue((Integer) field(graph, "zoomXOffsetInPx") > zoomX);
	}

	/**
	 * Sends a two-finger spread or pinch centred at (500, 300). Radius r goes from `from` to `to`
	 * in 10 equal steps. For example, with 100→300 at step 5, r = 200, so the fingers are at x =
	 * 300 and x = 700.
	 */
	static void pinch(View v, long t, float from, float to) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		float cx = 500, cy = 300;
		for (int step = 0; step <= 10; step++) {
			float r = from + (to - from) * step / 10f;
			MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				pc[i] = new MotionEvent.PointerCoords();
				pc[i].x = cx + (i == 0 ? -r : r);
				pc[i].y = cy;
				pc[i].pressure = pc[i].size = 1;
			}
			// At step 0, pointer 1 is added with ACTION_POINTER_DOWN. Its index is shifted into
			// the action bits, as MotionEvent requires. Later steps move both fingers.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			if (step == 0) {
				// A gesture has to begin with ACTION_DOWN for the first finger alone, which is why
				// the pointer count is 1, before the second finger goes down.
				v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			// Event times are spaced 10 ms apart, starting 5 ms after t, so each event in the
			// gesture comes strictly after the previous one.
			v.onTouchEvent(MotionEvent.obtain(t, t + 10 * step + 5, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void pickerCancelFinishesOnlyWhenNoSnapshotIsShown() {
		Activity a = fromHome(R.id.load_wave_button);
		// Cancelling with no snapshot loaded finishes the activity, because there is nothing to
		// show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		a = fromHome(R.id.load_wave_button);
		pick(a, DEMO);
		shadowOf(a).clickMenuItem(R.id.menu_saved_waveform_load);
		// Once a snapshot is shown, cancelling a picker opened again from the menu keeps the
		// activity open.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
	}

	@Test
	public void pickerIsShownAgainWhenRotatedBeforeAPick() {
		ActivityController<SavedWaveformDisplayActivity> c = Robolectric.buildActivity(SavedWaveformDisplayActivity.class).setup();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog from before recreation must be dismissed, and a new picker must be shown.
		c.recreate();
		assertFalse(before.isShowing());
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void patientAndNoteEditUpdatesSnapshotAndRelinksWaveform() throws Exception {
		Activity a = fromHome(R.id.load_wave_button);
		pick(a, DEMO);
		// a new name adds a patient; the seeded name and birth date find the seeded one again
		String[][] edits = {{"Jane", " Roe ", "ST elevation", "Jane|Roe|2"}, {"Demo", "Patient", "", "Demo|Patient|2"}};
		for (String[] edit : edits) {
			shadowOf(a).clickMenuItem(R.id.menu_saved_waveform_note);
			shadowOf(Looper.getMainLooper()).idle();
			DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("snapshot_metadata_dialog_fragment");
			AlertDialog d = (AlertDialog) dialog.getDialog();
			((EditText) d.findViewById(R.id.edit_snapshot_patient_first_name)).setText(edit[0]);
			((EditText) d.findViewById(R.id.edit_snapshot_patient_last_name)).setText(edit[1]);
			((EditText) d.findViewById(R.id.edit_snapshot_note)).setText(edit[2]);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			Cursor c = new MMDDatabase(context).getReadableDatabase().rawQuery("SELECT s.note, s.SYNC_STATUS, "
					+ "w.SYNC_STATUS, p.birthDate, p.firstName, p.lastName, (SELECT COUNT(*) FROM Patients) FROM ECGSnapshots s "
					+ "JOIN ECGWaveforms w ON s.waveformID = w.waveformID JOIN Patients p ON w.patientID = p.patientID "
					+ "WHERE s.snapshotID = ?", new String[] {String.valueOf(DEMO)});
			assertTrue(c.moveToFirst());
			// Both the snapshot and its waveform become LocalOnly, so the edit and the new patient
			// link get synced. The seeded birth date is kept in both cases.
			assertEquals(edit[2] + "|LocalOnly|LocalOnly|1970-01-01 00:00:00|" + edit[3], c.getString(0) + "|" + c.getString(1)
					+ "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getInt(6));
			assertTrue(text(a, R.id.ecg_graph_A_name).startsWith(edit[0] + " " + edit[1].trim() + " (V1-V6) "));
		}
		// The last edit set an empty note, and an empty note is shown as the "does not exist"
		// text.
		assertEquals(a.getString(R.string.patient_note_does_not_exist), text(a, R.id.patient_note));
	}

	@Test
	public void compareLoadsTwoSnapshotsScrollsEachAndScalesBoth() throws Exception {
		long fiveLead = saveFiveLeadSnapshot(30);
		// The compare button opens the screen with two graphs, and each one is loaded through its
		// own button and picker.
		Activity a = fromHome(R.id.compare_waves_button);
		run(a);
		a.findViewById(R.id.display_load_waveform_A).performClick();
		pick(a, DEMO);
		a.findViewById(R.id.display_load_waveform_B).performClick();
		pick(a, fiveLead);
		AbstractStaticGraphView graphA = (AbstractStaticGraphView) a.findViewById(R.id.ecg_graph_A);
		AbstractStaticGraphView graphB = (AbstractStaticGraphView) a.findViewById(R.id.ecg_graph_B);
		assertTrue(text(a, R.id.ecg_graph_A_name).startsWith("Demo Patient (V1-V6)"));
		assertTrue(text(a, R.id.ecg_graph_B_name).startsWith("UNKNOWN (V2)"));
		assertEquals(12, ((Waveform) field(graphA, "primaryWaveform")).getNumChannels());
		assertEquals(7, ((Waveform) field(graphB, "primaryWaveform")).getNumChannels());

		// at 50 mm/s the 18 s of B no longer fit the view, so its buttons scroll it
		a.findViewById(R.id.button_increase_horizontal_scaling).performClick();
		a.findViewById(R.id.button_increase_vertical_scaling).performClick();
		for (AbstractStaticGraphView g : new AbstractStaticGraphView[] {graphA, graphB}) {
			assertEquals(2f, (Float) field(g, "horizontalScalingFactor"), 0);
			assertEquals(2f, g.getVerticalScalingFactor(), 0);
		}
		a.findViewById(R.id.ecg_graph_B_far_forward).performClick();
		// Offsets are counted in data points. From 500, one forward step adds 125, giving 625.
		// Going back and then far back returns to 0.
		assertEquals(500, (int) field(graphB, "staticViewOffset"));
		a.findViewById(R.id.ecg_graph_B_forward).performClick();
		assertEquals(625, (int) field(graphB, "staticViewOffset"));
		a.findViewById(R.id.ecg_graph_B_back).performClick();
		a.findViewById(R.id.ecg_graph_B_far_back).performClick();
		assertEquals(0, (int) field(graphB, "staticViewOffset"));
	}

	@Test
	public void exportImageByEmailAndOtherCarriesThePng() throws Exception {
		Activity a = fromHome(R.id.load_wave_button);
		pick(a, DEMO);
		View graph = a.findViewById(R.id.ecg_graph_A);
		for (int using = 0; using < 2; using++) {
			shadowOf(a).clickMenuItem(R.id.menu_saved_waveform_export);
			// The first choice picks the second item of the export dialog. The second choice picks
			// item 0 for e-mail or item 1 for any other app.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(using);
			Intent sent = shadowOf(a).getNextStartedActivity();
			if (using == 0) {
				assertEquals(Intent.ACTION_SENDTO, sent.getAction());
				assertEquals("mailto", sent.getData().getScheme());
				assertEquals("Meldetec ECG: Demo Patient", sent.getStringExtra(Intent.EXTRA_SUBJECT));
				assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Date of Birth: 1970-01-01"));
				assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Note: Demo ECG"));
			} else {
				assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
				sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, sent.getAction());
				assertEquals("image/png", sent.getType());
			}
			File png = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			assertEquals(Environment.getExternalStorageDirectory(), png.getParentFile());
			assertTrue(png.getName().startsWith("Meldetec ECG Demo Patient 2014-01-01"));
			byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
			Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			assertEquals(graph.getWidth(), image.getWidth());
			// The image is the graph's height plus a 180 px header and a 200 px footer, the
			// footer's minimum height.
			assertEquals(graph.getHeight() + 180 + 200, image.getHeight());
			// The file is deleted so that the second pass checks the file it just wrote and
			// nothing is left in storage.
			png.delete();
		}
	}

	@Test
	public void loadingASnapshotClosesItsCursor() {
		List<Cursor> cursors = new ArrayList<>();
		SQLiteDatabase db = SyncServer.db(context, cursors);
		// The helper reads through the recording connection, so every cursor that the load opens
		// ends up in cursors.
		WaveformDBHelper helper = new WaveformDBHelper(new MMDDatabase(context) {
			@Override
			public SQLiteDatabase getWritableDatabase() {
				return db;
			}
		}, context);
		// The demo snapshot loads as 8 channels, and the first cursor the load opened is closed by
		// the time it returns.
		assertEquals(8, helper.loadSnapshotFromDB(DEMO).getNumChannels());
		assertTrue(cursors.get(0).isClosed());
	}
}
