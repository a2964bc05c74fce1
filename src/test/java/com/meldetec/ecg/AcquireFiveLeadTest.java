/*
 * Robolectric tests of the five-lead acquisition fragment. Each test opens the fragment with a
 * hardware choice, where "1" runs demo data and "2" uses an attached device. It then drives the
 * fragment through dialog buttons, menu items and simulated time, and checks stored database rows,
 * toasts, menu states and private fields read reflectively. Recordings are keyed by waveform ID,
 * which ties the fragment's live state to the ECGWaveformFragments, ECGAnnotations and
 * ECGSnapshots rows the checks query.
 */
package com.meldetec.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.database.Cursor;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;

import com.meldetec.ecg.data.DBBackedCompoundWaveform;
import com.meldetec.ecg.data.DemoWaveformHelper;
import com.meldetec.ecg.data.ShortTermMemoryWaveform;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.analysis.leadoff.LeadOffDetector;
import com.meldetec.ecg.views.ChannelBitmapMaxMins;
import com.meldetec.ecg.views.FiveLeadGraphViewHelper;
import com.meldetec.ecg.views.FiveLeadLiveScrollingGraphView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class AcquireFiveLeadTest extends AcquireTestSupport {

	/**
	 * Presses the negative button of the patient dialog shown on open (labelled Skip, as the
	 * rotation test checks), so recording starts with no patient.
	 */
	private AcquireFiveLeadFragment startSkippingPatient(String hardware) {
		AcquireFiveLeadFragment fragment = open(hardware, 5, AcquireWaveActivity.ACQUIRE_MODE_REAL_SIMULTANEOUS_CAPTURE);
		press(DialogInterface.BUTTON_NEGATIVE);
		menu(R.id.menu_acquire_ecg_start);
		return fragment;
	}

	@Test
	public void recordsDeviceStreamIntoWaveformFragmentsOnStop() throws Exception {
		// The second argument picks a channel to leave flat, -1 for none, as the leads-off test
		// shows by passing 0.
		attachDevice(3, -1, true);
		AcquireFiveLeadFragment fragment = startSkippingPatient("2");
		run(3000);
		// After 3 s of device data the detected rate must lie within 3 of 72, and no channel may
		// be reported off.
		assertEquals(72, fragment.qrsDetector.getHeartRate(), 3);
		assertArrayEquals(new int[0], ((LeadOffDetector) field(fragment, "leadOffDetector")).leadOffChannels());
		long waveformID = waveformID(fragment);
		menu(R.id.menu_acquire_ecg_stop);

		Cursor stored = row("SELECT numChannels, samplesPerSecond, encodingType, fragmentLength, waveform"
				+ " FROM ECGWaveformFragments WHERE waveformID = ?", waveformID);
		assertEquals(3, stored.getInt(0));
		assertEquals(500, stored.getInt(1));
		assertEquals("raw", stored.getString(2));
		// 3 s at 500 samples per second is about 1500 points, so more than 1000 shows the stream
		// was stored, not just its start.
		assertTrue(stored.getInt(3) > 1000);
		// lead II's R wave is 1.5 mV, stored at 10 mm/mV
		assertEquals(15, max(stored.getBlob(4), 3, 1), 0.5);
		// The patient was skipped, so the recording keeps patientID 0.
		assertEquals(0, row("SELECT patientID FROM ECGWaveforms WHERE waveformID = ?", waveformID).getLong(0));
		menu(R.id.menu_acquire_ecg_start);
		// Starting again must open a new recording rather than append to the stopped one.
		assertNotEquals(waveformID, waveformID(fragment));
	}

	@Test
	public void startingAgainBeforeTheStopSaveRunsLeavesItsFragmentWithTheStoppedRecording() throws Exception {
		List<Runnable> saves = new ArrayList<>();
		// Background tasks are collected instead of run. This lets the new start happen while the
		// stop's save is still pending.
		ShadowPausedAsyncTask.overrideExecutor(saves::add);
		AcquireFiveLeadFragment fragment = startSkippingPatient("1");
		run(500);
		menu(R.id.menu_acquire_ecg_stop);
		long stopped = waveformID(fragment);
		menu(R.id.menu_acquire_ecg_start);
		saves.forEach(Runnable::run);
		// 500 ms of demo data at 250 samples per second is about 125 points. Over 100 proves the
		// late save wrote the stopped recording's data, not the fresh one.
		assertTrue(row("SELECT fragmentLength FROM ECGWaveformFragments WHERE waveformID = ?", stopped).getInt(0) > 100);
	}

	@Test
	public void flatTopLowpassKeepsTheRWaveHeight() throws Exception {
		// Turns on the flat-top lowpass option, which must not flatten the 15 mm R wave by more
		// than 0.5.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_dsp_lowpass_flattop_7_a", true).commit();
		attachDevice(3, -1, true);
		AcquireFiveLeadFragment fragment = startSkippingPatient("2");
		run(1500);
		// 7 ms at 500 Hz is a 3-point window
		assertEquals(15, max((Waveform) field(fragment, "primaryFilteredRawChannels"), 1), 0.5);
	}

	@Test
	public void heartRateOfARecordingStartedAgainCountsOnlyItsOwnBeats() throws Exception {
		attachDevice(3, -1, true);
		AcquireFiveLeadFragment fragment = startSkippingPatient("2");
		run(3000);
		menu(R.id.menu_acquire_ecg_stop);
		menu(R.id.menu_acquire_ecg_start);
		run(300);
		// Only 300 ms into the new recording, no rate may carry over from the 3 s of beats before
		// the stop.
		assertEquals(0, fragment.qrsDetector.getHeartRate(), 0);
		run(3000);
		// After 3 s of its own beats, a rate appears again.
		assertTrue(fragment.qrsDetector.getHeartRate() > 0);
	}

	@Test
	public void flatElectrodeChannelIsReportedAsLeadsOff() throws Exception {
		// Channel 0 is flat, so every derived lead that uses it must be listed as off.
		attachDevice(3, 0, true);
		AcquireFiveLeadFragment fragment = startSkippingPatient("2");
		run(1500);
		// channel 0 feeds I, III, aVR, aVL, aVF and V
		assertArrayEquals(new int[] {0, 2, 3, 4, 5, 6}, ((LeadOffDetector) field(fragment, "leadOffDetector")).leadOffChannels());
	}

	@Test
	public void demoModeRecordsTheSeededSnapshotReplayedInALoop() throws Exception {
		AcquireFiveLeadFragment fragment = startSkippingPatient("1");
		run(2000);
		// Demo mode must set the view's warning flag and report a rate within 3 of 75.
		assertTrue((Boolean) field(fragment.fiveLeadGraphView, "showDemoModeWarning"));
		assertEquals(75, fragment.qrsDetector.getHeartRate(), 3);
		Waveform demo = DemoWaveformHelper.loadRandomDemoWaveform(context);
		int demoLength = demo.getNumDataPoints(0);
		DBBackedCompoundWaveform raw = field(fragment, "rawChannels");
		// Advances in 100 ms steps, at most 50 times (5 s), until more points are recorded than
		// one demo pass holds, so the stored data must have wrapped.
		for (int i = 0; i < 50 && raw.getNumDataPoints(0) <= demoLength; i++) {
			run(100);
		}
		menu(R.id.menu_acquire_ecg_stop);

		Cursor stored = row("SELECT numChannels, samplesPerSecond, waveform FROM ECGWaveformFragments WHERE waveformID = ?",
				raw.getWaveformID());
		assertEquals(250, stored.getInt(1));
		byte[] blob = stored.getBlob(2);
		// With three channels stored 12 bytes per time step, blob.length / 12 counts samples per
		// channel. It must exceed one demo pass.
		assertTrue(blob.length / 12 > demoLength);
		for (int channel = 0; channel < 3; channel++) {
			for (int n = 0; n < blob.length / 12; n++) {
				// Stored sample n equals demo sample n modulo the demo length. For a length of L,
				// stored sample L + 3 must equal demo sample 3.
				assertEquals(demo.getValue(channel, n % demoLength), sample(blob, 3, channel, n), 0);
			}
		}
	}

	@Test
	public void patientDialogRefusesEmptyFieldsThenFindsOrAddsThePatientForTheRecording() throws Exception {
		AcquireFiveLeadFragment fragment = open("1", 5, AcquireWaveActivity.ACQUIRE_MODE_REAL_SIMULTANEOUS_CAPTURE);
		AlertDialog patient = dialog();
		((EditText) patient.findViewById(R.id.edit_snapshot_patient_first_name)).setText(" Ada ");
		((EditText) patient.findViewById(R.id.edit_snapshot_patient_last_name)).setText("Lovelace");
		// Both names are filled but the birth date is not, so the positive button is refused with
		// a toast and the dialog stays open.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.edit_snapshot_user_input_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(patient.isShowing());
		patient.findViewById(R.id.edit_snapshot_birth_date).performClick();
		idle();
		// Accepts the date picker's default, 01-01-1980, which the Patients row must then hold as
		// "1980-01-01 00:00:00".
		press(DialogInterface.BUTTON_POSITIVE); // date picker, on its default 01-01-1980
		patient.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(patient.isShowing());
		// The query uses the first name without its surrounding spaces, so finding the row shows
		// the input was trimmed.
		Cursor added = row("SELECT patientID, birthDate FROM Patients WHERE firstName = ? AND lastName = ?", "Ada", "Lovelace");
		assertEquals("1980-01-01 00:00:00", added.getString(1));

		menu(R.id.menu_acquire_ecg_patient);
		// Confirming the same patient again must find the existing row, so the count stays at 1.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, count("SELECT * FROM Patients WHERE firstName = ?", "Ada"));
		nextPatientLeavesTheFinishedRecordingAlone(fragment, "Ada");
	}

	@Test
	public void patientDialogShownWhileTheScreenRotatesStillSetsThePatient() throws Exception {
		open("1", 5, AcquireWaveActivity.ACQUIRE_MODE_REAL_SIMULTANEOUS_CAPTURE);
		// Recreates the activity while the patient dialog is showing. The restored dialog must
		// still offer Skip and still add the patient.
		controller.recreate();
		activity = controller.get();
		idle();
		assertEquals(context.getString(R.string.title_skip), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		enterPatient("Grace", "Hopper");
		assertEquals(1, count("SELECT * FROM Patients WHERE firstName = ?", "Grace"));
	}

	@Test
	public void vPositionSelectionAndSnapshotAreStoredAtTheCurrentSample() throws Exception {
		AcquireFiveLeadFragment fragment = startSkippingPatient("1");
		run(500);
		Spinner spinner = (Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_v_position_selector).getActionView();
		// Index 2 of the spinner is V3. The seventh lead name, index 6, must switch to it, and a
		// toast confirms the choice.
		spinner.setSelection(2);
		idle();
		assertEquals("V3 selected", ShadowToast.getTextOfLatestToast());
		assertEquals("V3", ((FiveLeadGraphViewHelper) field(fragment.fiveLeadGraphView, "graphViewHelper")).getLeadNames()[6]);
		long waveformID = waveformID(fragment);
		// The newest vPosition annotation records V3 at a sample after the start, since 500 ms had
		// already been recorded.
		Cursor annotation = row("SELECT annotation, startOffset FROM ECGAnnotations WHERE waveformID = ?"
				+ " AND annotationType = ? ORDER BY id DESC", waveformID, "vPosition");
		assertEquals("V3", annotation.getString(0));
		assertTrue(annotation.getLong(1) > 0);
		menu(R.id.menu_acquire_ecg_snapshot);
		assertEquals("Saved printout (V3)", ShadowToast.getTextOfLatestToast());
		Cursor snapshot = row("SELECT vPosition, startOffset FROM ECGSnapshots WHERE waveformID = ?", waveformID);
		assertEquals("V3", snapshot.getString(0));
		// The snapshot is taken after the selection, so its offset cannot precede the
		// annotation's.
		assertTrue(snapshot.getLong(1) >= annotation.getLong(1));
	}

	@Test
	public void scalingMenuChangesMmPerSecondAndMmPerMillivolt() throws Exception {
		AcquireFiveLeadFragment fragment = startSkippingPatient("1");
		// One step each: horizontal 1 to 2 (25 to 50 mm/s, its maximum) and vertical 1 to 0.5 (10
		// to 5 mm/mV, its minimum).
		menu(R.id.menu_acquire_ecg_increase_mm_s);
		menu(R.id.menu_acquire_ecg_decrease_mm_mv);
		run(500);
		assertEquals(2f, (Float) field(fragment.fiveLeadGraphView, "horizontalScalingFactor"), 0);
		assertEquals(0.5f, fragment.fiveLeadGraphView.getVerticalScalingFactor(), 0);
	}

	@Test
	public void atFiftyMmPerSecondTheLeftColumnShowsTheStretchJustBeforeTheRightOne() throws Exception {
		AcquireFiveLeadFragment fragment = open("1", 5, AcquireWaveActivity.ACQUIRE_MODE_REAL_SIMULTANEOUS_CAPTURE);
		press(DialogInterface.BUTTON_NEGATIVE);
		menu(R.id.menu_acquire_ecg_increase_mm_s);
		FiveLeadLiveScrollingGraphView view = fragment.fiveLeadGraphView;
		// 2 columns of c points; the newest 50 are held back, so lead I's column shows points 2c..3c
		int c = (int) (view.getFullSignalWidthInMM() * 20 / 2f) / 2;
		ShortTermMemoryWaveform waveform = new ShortTermMemoryWaveform(7);
		waveform.setPointsPerMM(20);
		for (int i = 0; i < 4 * c + 50; i++) {
			for (int channel = 0; channel < 7; channel++) {
				// A single spike of 10 on channel 0 halfway through the third block of c points,
				// at index 2c + c/2, which the existing comment places in lead I's column.
				waveform.addNewDataPoint(channel, channel == 0 && i == 2 * c + c / 2 ? 10 : 0);
			}
		}
		view.setWaveforms(waveform, null, null);
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		float mm = field(view, "pixelsPerMM");
		// Traces start 5 mm into the grid, so scanning from 6 mm stays inside lead I's drawn area.
		int left = (int) field(view, "gridXOffsetInPx") + (int) (6 * mm);
		int axis = ((FiveLeadGraphViewHelper) field(view, "graphViewHelper")).getXAxisVerticalPositions()[0];
		int spike = 0;
		// At 20 points per mm, c points span c/20 mm at 25 mm/s and twice that, c/10 mm, at 50
		// mm/s. Times pixelsPerMM that gives the column width in pixels.
		for (int x = left; x < left + c * mm / 10; x++) {
			// Looks only above lead I's axis by more than 4 mm, where just the positive spike can
			// reach.
			for (int y = 0; y < axis - 4 * mm; y++) {
				int pixel = screen.getPixel(x, y);
				// In an ARGB int, bits 8-15 are green and bits 16-23 red, so this counts strongly
				// green, weakly red pixels.
				spike += (pixel >> 8 & 0xFF) > 150 && (pixel >> 16 & 0xFF) < 150 ? 1 : 0; // lead I's green trace
			}
		}
		assertTrue(spike > 0);
	}

	@Test
	public void eachLeadIsRecentredOnItsNewestSweepOnly() {
		// two leads drawn in turn, as the scrolling view does; the centre averages one 8 px bucket
		ChannelBitmapMaxMins maxMins = new ChannelBitmapMaxMins(2, 16, 1000, 0.2f);
		// The third sweep revisits x 0 at height 100. Both leads must report 100, so the 900s from
		// the earlier sweeps must not count.
		int[][] sweeps = {{0, 900}, {8, 900}, {0, 100}};
		for (int[] pixel : sweeps) {
			for (int lead = 0; lead < 2; lead++) {
				maxMins.addPixelDrawn(lead, pixel[0], pixel[1]);
			}
		}
		assertEquals(100, maxMins.getMostRecentVerticalCenter(0, 0));
		assertEquals(100, maxMins.getMostRecentVerticalCenter(1, 0));
	}

	@Test
	public void startWithoutDeviceOrPermissionReturnsToReady() throws Exception {
		// With hardware "2" and no device, starting fails with a toast, and the menu returns to
		// Start enabled and Stop disabled.
		startSkippingPatient("2");
		assertEquals(context.getString(R.string.usb_error_unable_to_connect), ShadowToast.getTextOfLatestToast());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_acquire_ecg_start).isEnabled());
		assertFalse(menu.findItem(R.id.menu_acquire_ecg_stop).isEnabled());

		attachDevice(3, -1, false);
		menu(R.id.menu_acquire_ecg_start);
		// With a device present, Start moves to the running state, enabling Stop while permission
		// is still pending.
		assertTrue(menu.findItem(R.id.menu_acquire_ecg_stop).isEnabled());
		// A denied permission broadcast on the app's USB action must show the denial toast and
		// return the menu to Start enabled.
		context.sendBroadcast(new Intent("com.meldetec.USB").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		idle();
		assertEquals(context.getString(R.string.usb_error_permission_denied), ShadowToast.getTextOfLatestToast());
		assertTrue(menu.findItem(R.id.menu_acquire_ecg_start).isEnabled());
	}
}
