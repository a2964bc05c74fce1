/*
 * Saves a two-channel waveform with a point limit, reloads the one file written and checks that
 * each channel keeps its first points up to that limit.
 */
package com.meldetec.ecg.data.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldetec.ecg.data.SimpleWaveform;
import com.meldetec.ecg.data.Waveform;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaveformFileInterfaceTest {

	@Test
	public void saveKeepsOnlyTheRequestedPoints() {
		Context context = RuntimeEnvironment.getApplication();
		Waveform waveform = new SimpleWaveform(2);
		for (int i = 0; i < 5; i++) {
			waveform.addNewDataPoint(0, i);
			waveform.addNewDataPoint(1, -i);
		}
		assertTrue(WaveformFileInterface.saveWaveform(context, "Doe", waveform, 3));
		// The save writes into a directory named after the name argument, under the app's files
		// directory; this reads the first file listed there.
		File saved = new File(context.getFilesDir(), "Doe").listFiles()[0];
		Waveform loaded = WaveformFileInterface.loadFromFile(saved);
		assertEquals(3, loaded.getNumDataPoints(0));
		assertEquals(3, loaded.getNumDataPoints(1));
		// Channel 1 holds 0, -1, -2, -3, -4; -2 at index 2 shows the first three points were kept,
		// where the last three would give -4.
		assertEquals(-2f, loaded.getValue(1, 2), 0);
	}
}
