/*
 * Opens the FFT-load debug screen, picks the one saved snapshot offered and checks what the graph
 * and FFT views hold. Both views read channel 0, with the FFT sharing the filtered waveform. The
 * second test redraws the FFT at two surface heights and compares the tallest bar's share of the
 * height above the 0 dB line.
 */
package com.meldetec.ecg.debugging;

import static com.meldetec.ecg.AcquireTestSupport.field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.views.FFTView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class LoadTimeAndFrequencyActivityTest {

	@Test
	public void fftLoadShowsChannelZeroOfTheDemoSnapshot() throws Exception {
		Activity a = DebugScreensTest.openDebugItem(R.id.menu_action_fft_load);
		assertTrue(a instanceof LoadTimeAndFrequencyActivity);
		// The snapshot picker shows as soon as the screen is set up.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picker.isShowing());
		assertEquals(1, picker.getListView().getAdapter().getCount());
		assertTrue(picker.getListView().getAdapter().getItem(0).toString().startsWith("Demo Patient (V1-V6)"));
		shadowOf(picker).clickOnItem(0);
		// Runs the loading work posted by the pick before the views are read.
		shadowOf(Looper.getMainLooper()).idle();

		Object graph = a.findViewById(R.id.display_test_graph);
		FFTView fft = a.findViewById(R.id.display_test_fft);
		// The unfiltered data sits in the graph's tertiary slot and the filtered data in its
		// primary slot.
		Waveform raw = (Waveform) field(graph, "tertiaryWaveform");
		Waveform filtered = (Waveform) field(graph, "primaryWaveform");
		assertEquals(8, raw.getNumChannels());
		// the FFT takes the last 1024 points
		assertEquals(2600, raw.getNumDataPoints(0));
		assertEquals(8, filtered.getNumChannels());
		// The FFT view must hold the very same filtered object, not a copy.
		assertSame(filtered, field(fft, "waveform"));
		assertEquals(0, (int) field(graph, "channel"));
		assertEquals(0, (int) field(fft, "channel"));
		// Bars are drawn once the snapshot is loaded.
		assertTrue(DebugScreensTest.bluePixels(fft) > 1000);
	}

	@Test
	public void fftBarsKeepToTheDbGridAtAnyHeight() throws Exception {
		Activity a = DebugScreensTest.openDebugItem(R.id.menu_action_fft_load);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		FFTView fft = a.findViewById(R.id.display_test_fft);
		float[] tallest = new float[2];
		int[] heights = {250, 500};
		for (int k = 0; k < 2; k++) {
			// Calls surfaceChanged directly with the same width, so only the height changes
			// between the two draws.
			fft.surfaceChanged(fft.getHolder(), 0, fft.getWidth(), heights[k]);
			Bitmap bitmap = Bitmap.createBitmap(fft.getWidth(), heights[k], Bitmap.Config.ARGB_8888);
			fft.draw(new Canvas(bitmap));
			// Rows are scanned from the bottom up, so the last match is the topmost blue pixel; if
			// none is found the entry stays 0.
			for (int y = heights[k] - 1; y >= 0; y--) {
				for (int x = 0; x < bitmap.getWidth(); x++) {
					int pixel = bitmap.getPixel(x, y);
					if ((pixel & 0xFF) > 180 && (pixel >> 16 & 0xFF) < 80) {
						// For example, at 500 high a bar topping out at y = 180 gives (400 − 180)
						// / 500 = 0.44, and at 250 high the same bar must top out near y = 90.
						tallest[k] = (heights[k] * 0.8f - y) / heights[k]; // 0 dB is a fifth up
					}
				}
			}
		}
		// the tallest bar, about 55 dB, reaches the same share of the 100 dB grid at both heights
		assertEquals(tallest[1], tallest[0], 0.01);
	}
}
