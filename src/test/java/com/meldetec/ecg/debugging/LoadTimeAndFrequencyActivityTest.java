package com.meldetec.ecg.debugging;

import static com.meldetec.ecg.AcquireTestSupport.field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picker.isShowing());
		assertEquals(1, picker.getListView().getAdapter().getCount());
		assertTrue(picker.getListView().getAdapter().getItem(0).toString().startsWith("Demo Patient (V1-V6)"));
		shadowOf(picker).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		Object graph = a.findViewById(R.id.display_test_graph);
		FFTView fft = a.findViewById(R.id.display_test_fft);
		Waveform raw = (Waveform) field(graph, "tertiaryWaveform");
		Waveform filtered = (Waveform) field(graph, "primaryWaveform");
		assertEquals(8, raw.getNumChannels());
		// the FFT takes the last 1024 points
		assertEquals(2600, raw.getNumDataPoints(0));
		assertEquals(8, filtered.getNumChannels());
		assertSame(filtered, field(fft, "waveform"));
		assertEquals(0, (int) field(graph, "channel"));
		assertEquals(0, (int) field(fft, "channel"));
		assertTrue(DebugScreensTest.bluePixels(fft) > 1000);
	}
}
