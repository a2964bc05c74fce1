/*
 * Tests single-lead acquisition opened from the debug menu, using the device and screen helpers of
 * DebugScreensTest. The record helper starts and stops a recording and lets the app settle after
 * each click. It then reads back the one single-channel fragment that was written to the database
 * and decodes its samples. The tests cover a device stream and its scaling buttons, and removing
 * the fragment mid-recording, which must end the decoder thread. They also cover the fake data
 * source, which records at 1000 Hz without any device.
 */
package com.meldetec.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.debugging.DebugScreensTest;
import com.meldetec.ecg.preferences.PreferencesHelper;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Single-lead acquisition from the Troubleshooting debug menu, on a device and on the fake data source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class AcquireSingleLeadFragmentTest {

	/** Start, wait, Stop; returns the channel-0 samples of the one fragment Stop flushed to the DB, checking its rate. */
	private static float[] record(Activity activity, int samplesPerSecond) throws Exception {
		// Each click is followed by a settle, so the decoder thread can produce samples and Stop
		// can write the fragment.
		activity.findViewById(R.id.button_start).performClick();
		AppRunner.settle();
		activity.findViewById(R.id.button_stop).performClick();
		AppRunner.settle();
		Context context = RuntimeEnvironment.getApplication();
		// The query matches only numChannels = 1, and exactly one row is required, so a second
		// flushed fragment fails the test.
		Cursor cursor = new MMDDatabase(context).getReadableDatabase().rawQuery("SELECT samplesPerSecond, waveform, "
				+ "fragmentLength FROM ECGWaveformFragments WHERE numChannels = 1", null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(samplesPerSecond, cursor.getInt(0));
		// fragmentLength gives the float count; ByteBuffer reads big-endian by default, which
		// matches the stored BLOB.
		float[] samples = new float[cursor.getInt(2)];
		ByteBuffer.wrap(cursor.getBlob(1)).asFloatBuffer().get(samples);
		cursor.close();
		// More than 200 samples shows that the stream was actually flowing during the settle.
		assertTrue(samples.length > 200);
		return samples;
	}

	@Test
	public void singleLeadRecordsDeviceStreamAndScales() throws Exception {
		DebugScreensTest.attachDevice(1);
		Activity activity = DebugScreensTest.openDebugItem(R.id.menu_action_single_lead_ecg);
		// The search starts from -Float.MAX_VALUE, so any real sample, including a negative one,
		// replaces it.
		float max = -Float.MAX_VALUE;
		for (float sample : record(activity, 500)) {
			max = Math.max(max, sample);
		}
		// lead I R wave 0.7 mV at 10 mm/mV
		assertEquals(7f, max, 0.7f);
		AcquireSingleLeadFragment fragment = (AcquireSingleLeadFragment) activity.getFragmentManager()
				.findFragmentById(R.id.container);
		// After one click of each button, the horizontal factor must read 2 and the vertical
		// factor 0.5.
		activity.findViewById(R.id.button_increase_horizontal_scaling).performClick();
		activity.findViewById(R.id.button_decrease_vertical_scaling).performClick();
		// horizontalScalingFactor has no getter here, so it is read reflectively through the
		// support helper.
		assertEquals(2f, (float) AcquireTestSupport.field(fragment.graphView, "horizontalScalingFactor"), 0);
		assertEquals(0.5f, fragment.graphView.getVerticalScalingFactor(), 0);
	}

	@Test
	public void leavingTheScreenWhileRecordingStopsTheDecoder() throws Exception {
		DebugScreensTest.attachDevice(1);
		Activity activity = DebugScreensTest.openDebugItem(R.id.menu_action_single_lead_ecg);
		activity.findViewById(R.id.button_start).performClick();
		AppRunner.settle();
		AcquireSingleLeadFragment fragment = (AcquireSingleLeadFragment) activity.getFragmentManager()
				.findFragmentById(R.id.container);
		// The decoder thread is captured before removal, because the fragment's helper may drop
		// its reference on teardown.
		Thread decoder = AcquireTestSupport.field(AcquireTestSupport.field(fragment, "usbControllerHelper"), "decoderThread");
		// commitNow removes the fragment synchronously, so its teardown has run before the join.
		activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
		// The test waits up to 2 s for the thread to exit on its own after the screen is gone.
		decoder.join(2000);
		assertFalse(decoder.isAlive());
	}

	@Test
	public void fakeDataSourceNeedsNoDevice() throws Exception {
		// System properties last for the whole JVM, so a stream set by an earlier test is cleared
		// to force the fake source.
		System.clearProperty("ecg.device.stream");
		PreferencesHelper.setBoolPreference(RuntimeEnvironment.getApplication(),
				"pref_key_use_fake_datasource_for_display_test", true);
		Activity activity = DebugScreensTest.openDebugItem(R.id.menu_action_single_lead_ecg);
		for (float sample : record(activity, 1000)) {
			// Every fake sample must fall in [5, 35); an all-zero or NaN output fails.
			assertTrue(sample >= 5 && sample < 35);
		}
	}
}
