/*
 * Tests simultaneous twelve-lead capture on an eight-channel device stream through
 * AcquireWaveActivity, using the AcquireTestSupport helpers. The first test records for 3 s and
 * reads the fragment's QRS detector, its lead-off detector and its filtered leads through
 * reflection. It then takes a snapshot and, after Stop, checks the stored eight-channel fragment
 * at 500 Hz and the snapshot's V position. The second test reuses the shared check that choosing a
 * new patient leaves the earlier recording's patient unchanged.
 */
package com.meldetec.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;

import com.meldetec.ecg.data.DBBackedCompoundWaveform;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.analysis.leadoff.LeadOffDetector;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AcquireTwelveLeadTest extends AcquireTestSupport {

	@Test
	public void recordsEightChannelStreamAsTwelveLeadsAndSnapshotsV1ToV6() throws Exception {
		attachDevice(8, -1, true);
		AcquireTwelveLeadFragment fragment = open("3", 12, AcquireWaveActivity.ACQUIRE_MODE_REAL_SIMULTANEOUS_CAPTURE);
		press(DialogInterface.BUTTON_NEGATIVE);
		// In simultaneous capture all six chest leads are recorded at once, so the V-position
		// selector must stay hidden.
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_v_position_selector).isVisible());
		menu(R.id.menu_acquire_ecg_start);
		// Three seconds at the stream's rate allows several beats for the heart-rate estimate of
		// 72 ± 3.
		run(3000);
		assertEquals(72, fragment.qrsDetector.getHeartRate(), 3);
		// An empty array means no channel is reported off, since no channel was held flat.
		assertArrayEquals(new int[0], ((LeadOffDetector) field(fragment, "leadOffDetector")).leadOffChannels());
		Waveform leads = field(fragment, "primaryFilteredLeadWaveforms");
		// R waves of the stream: I 0.7 mV, II 1.5 mV, V1..V6 0.3 to 1.5 mV against the Wilson terminal
		float[] rWaves = {7, 15, 8, 1.5f, 0.5f, 11.5f, 3, 6, 10, 15, 13, 10};
		// Each of the twelve derived leads must peak within 0.6 of its expected R wave.
		for (int lead = 0; lead < 12; lead++) {
			assertEquals(rWaves[lead], max(leads, lead), 0.6);
		}
		// rawChannels is read before Stop, so its waveform id can be matched in the database
		// afterwards.
		DBBackedCompoundWaveform raw = field(fragment, "rawChannels");
		menu(R.id.menu_acquire_ecg_snapshot);
		assertEquals("Saved printout", ShadowToast.getTextOfLatestToast());
		menu(R.id.menu_acquire_ecg_stop);

		// The eight stored channels at 500 Hz show that the raw stream is saved, not the twelve
		// derived leads.
		Cursor fragmentRow = row("SELECT numChannels, samplesPerSecond FROM ECGWaveformFragments WHERE waveformID = ?",
				raw.getWaveformID());
		assertEquals(8, fragmentRow.getInt(0));
		assertEquals(500, fragmentRow.getInt(1));
		assertEquals("V1-V6", row("SELECT vPosition FROM ECGSnapshots WHERE waveformID = ?", raw.getWaveformID()).getString(0));
	}

	@Test
	public void nextPatientLeavesTheFinishedRecordingAlone() throws Exception {
		// The patient dialog shown on opening is filled in rather than skipped, so the first
		// recording has a patient.
		AcquireTwelveLeadFragment fragment = open("1", 12, AcquireWaveActivity.ACQUIRE_MODE_REAL_SIMULTANEOUS_CAPTURE);
		enterPatient("Grace", "Hopper");
		nextPatientLeavesTheFinishedRecordingAlone(fragment, "Grace");
	}
}
