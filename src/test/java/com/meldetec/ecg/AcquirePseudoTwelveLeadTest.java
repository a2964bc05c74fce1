/*
 * Tests the pseudo-twelve-lead wizard of AcquireWaveActivity, which records one chest position per
 * step on a three-channel device. Each step of the wizard dialog fragment is answered with dialog
 * buttons and activity menu items. The current step is read from the fragment's private "step"
 * field, numbered 0 for the start page, 1 to 6 for V1 to V6 and 7 for saving. The first test
 * records V1 with a recapture, skips V2 to V5, records V6, then follows the save into the review
 * screen and decodes the stored eight-channel BLOB. The second test checks that starting over
 * clears the recorded steps and that cancelling the wizard finishes the activity.
 */
package com.meldetec.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;

import com.meldetec.ecg.data.persistence.SavedWaveformDisplayActivity;

import org.junit.Test;

public class AcquirePseudoTwelveLeadTest extends AcquireTestSupport {

	/**
	 * Reads the step reflectively from the wizard dialog found by its fragment tag; this fails if
	 * the wizard is not showing.
	 */
	private int wizardStep() throws Exception {
		return field(activity.getFragmentManager().findFragmentByTag("acquire_pseudo_twelve_lead_wizard_dialog_fragment_tag"), "step");
	}

	@Test
	public void wizardRecordsV1AndV6SkipsTheRestAndSavesEightChannelsForReview() throws Exception {
		// A three-channel stream with no channel held flat, and USB permission already granted.
		attachDevice(3, -1, true);
		open("2", 5, AcquireWaveActivity.ACQUIRE_MODE_PSEUDO_TWELVE_LEAD);
		press(DialogInterface.BUTTON_NEGATIVE); // patient: Skip
		assertEquals(0, wizardStep());
		press(DialogInterface.BUTTON_POSITIVE); // Start
		assertEquals(1, wizardStep());
		assertFalse(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown()); // V1 cannot be skipped
		press(DialogInterface.BUTTON_POSITIVE); // Acquire V1
		// Half a second of V1 is enough to show that stopping relabels Start as Recapture.
		run(500);
		menu(R.id.menu_acquire_ecg_stop);
		MenuItem start = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_acquire_ecg_start);
		assertEquals("Recapture", start.getTitle().toString());
		menu(R.id.menu_acquire_ecg_start);
		// The recapture runs 2.5 s and replaces the first take, which the length check further
		// down relies on.
		run(2500);
		menu(R.id.menu_acquire_ecg_stop);
		menu(R.id.menu_acquire_twelve_lead_ecg_next_step);
		// Steps 2 to 5 offer Skip on the neutral button, unlike V1; each press must advance the
		// step by one.
		for (int step = 2; step <= 5; step++) {
			assertEquals(step, wizardStep());
			press(DialogInterface.BUTTON_NEUTRAL); // Skip
		}
		assertEquals(6, wizardStep());
		press(DialogInterface.BUTTON_POSITIVE); // Acquire V6
		run(1000);
		menu(R.id.menu_acquire_ecg_stop);
		menu(R.id.menu_acquire_twelve_lead_ecg_next_step);
		assertEquals(7, wizardStep());
		press(DialogInterface.BUTTON_POSITIVE); // Save and review

		// Saving runs in the background, so this polls up to 50 times at 100 ms, about 5 s, for
		// the review activity to be started.
		Intent review = null;
		for (int i = 0; i < 50 && review == null; i++) {
			Thread.sleep(100);
			idle();
			review = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(SavedWaveformDisplayActivity.class.getName(), review.getComponent().getClassName());
		// The review shows twelve channels, although only eight are stored.
		assertEquals(12, review.getIntExtra(SavedWaveformDisplayActivity.KEY_EXTRA_NUMBER_OF_CHANNELS, 0));
		long snapshotID = review.getLongExtra(SavedWaveformDisplayActivity.KEY_EXTRA_SNAPSHOT_ID, 0);
		Cursor snapshot = row("SELECT vPosition, waveformID, startOffset FROM ECGSnapshots WHERE snapshotID = ?", snapshotID);
		assertEquals("V1-V6", snapshot.getString(0));
		Cursor saved = row("SELECT numChannels, encodingType, waveform FROM ECGWaveformFragments WHERE waveformID = ?",
				snapshot.getLong(1));
		assertEquals(8, saved.getInt(0));
		assertEquals("pre-computed-unsync-v", saved.getString(1));
		byte[] blob = saved.getBlob(2);
		// The BLOB holds 4-byte floats for 8 channels, so bytes / 32 is the per-channel length;
		// 2.5 s at 500 Hz gives about 1250 samples, or 40000 bytes.
		int length = blob.length / 4 / 8;
		// The snapshot's startOffset must equal the full per-channel length.
		assertEquals(snapshot.getLong(2), length);
		// I and II from V1's recording (the recapture, about 2.5 s at 500 Hz), each V against (I + II) / 3
		assertTrue(length > 1000);
		assertEquals(7, max(blob, 8, 0), 0.5);
		assertEquals(15, max(blob, 8, 1), 0.5);
		assertEquals(13, max(blob, 8, 2), 0.5);
		for (int channel = 3; channel <= 6; channel++) {
			// Channels 3 to 6 hold the skipped V2 to V5 and must be NaN even at the last sample.
			assertTrue(Float.isNaN(sample(blob, 8, channel, length - 1)));
		}
		// V6, shorter, is right-aligned behind NaN padding
		assertTrue(Float.isNaN(sample(blob, 8, 7, 0)));
		assertEquals(13, max(blob, 8, 7), 0.5);
	}

	@Test
	public void startOverDropsRecordedStepsAndCancellingTheWizardCloses() throws Exception {
		// No device stream is attached here; hardware "1" is selected instead.
		open("1", 5, AcquireWaveActivity.ACQUIRE_MODE_PSEUDO_TWELVE_LEAD);
		press(DialogInterface.BUTTON_NEGATIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		run(300);
		menu(R.id.menu_acquire_ecg_stop);
		menu(R.id.menu_acquire_twelve_lead_ecg_next_step);
		assertEquals(2, wizardStep());
		// pseudoFiveLeadWaveforms on the container fragment holds one slot per chest position; V1
		// fills slot 0.
		Object[] steps = field(activity.getFragmentManager().findFragmentById(R.id.container), "pseudoFiveLeadWaveforms");
		assertTrue(steps[0] != null);

		menu(R.id.menu_acquire_pseudo_twelve_lead_ecg_start_over);
		assertEquals(0, wizardStep());
		steps = field(activity.getFragmentManager().findFragmentById(R.id.container), "pseudoFiveLeadWaveforms");
		// Start over must reset all six slots to null and return the wizard to step 0.
		assertArrayEquals(new Object[6], steps);
		// Cancelling the wizard at step 0 must finish the activity.
		dialog().cancel();
		idle();
		assertTrue(activity.isFinishing());
	}
}
