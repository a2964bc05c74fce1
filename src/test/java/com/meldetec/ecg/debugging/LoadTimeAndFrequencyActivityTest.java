package com.meldetec.ecg.debugging;

import static com.meldetec.ecg.data.persistence.SavedWaveformDisplayActivityTest.field;
import static com.meldetec.ecg.data.persistence.SavedWaveformDisplayActivityTest.saveFiveLeadSnapshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.meldetec.ecg.AppRunner;
import com.meldetec.ecg.R;
import com.meldetec.ecg.TroubleshootingWebActivity;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.preferences.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class LoadTimeAndFrequencyActivityTest {

	@Test
	public void fftLoadShowsChannelZeroOfTheChosenSnapshot() throws Exception {
		PreferencesHelper.setBoolPreference(RuntimeEnvironment.getApplication(), "pref_key_debug", true);
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// the FFT takes the last 1024 points, more than the 4 s demo holds
		saveFiveLeadSnapshot(RuntimeEnvironment.getApplication(), tasks);
		Activity troubleshooting = Robolectric.buildActivity(TroubleshootingWebActivity.class).setup().get();
		shadowOf(troubleshooting).clickMenuItem(R.id.menu_action_fft_load);
		Activity a = Robolectric.buildActivity(LoadTimeAndFrequencyActivity.class,
				shadowOf(troubleshooting).getNextStartedActivity()).setup().get();
		AppRunner.showSurfaces(a.getWindow().getDecorView());
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picker.isShowing());
		assertEquals(2, picker.getListView().getAdapter().getCount());
		assertTrue(picker.getListView().getAdapter().getItem(0).toString().startsWith("UNKNOWN (V2)"));
		shadowOf(picker).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		Object graph = a.findViewById(R.id.display_test_graph);
		View fft = a.findViewById(R.id.display_test_fft);
		Waveform raw = (Waveform) field(graph, "tertiaryWaveform");
		Waveform filtered = (Waveform) field(graph, "primaryWaveform");
		assertEquals(3, raw.getNumChannels());
		assertEquals(9000, raw.getNumDataPoints(0));
		assertEquals(3, filtered.getNumChannels());
		assertSame(filtered, field(fft, "waveform"));
		assertEquals(0, field(graph, "channel"));
		assertEquals(0, field(fft, "channel"));
		Bitmap spectrum = Bitmap.createBitmap(fft.getWidth(), fft.getHeight(), Bitmap.Config.ARGB_8888);
		fft.draw(new Canvas(spectrum));
		int bars = 0;
		for (int x = 0; x < spectrum.getWidth(); x++) {
			bars += spectrum.getPixel(x, fft.getHeight() * 7 / 10) == Color.BLUE ? 1 : 0;
		}
		assertTrue(bars > spectrum.getWidth() / 4);
	}
}
