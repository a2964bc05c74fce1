/*
 * Drives the Troubleshooting debug screens against a simulated USB device stream. attachDevice
 * writes a stream, scales its play rate through a system property and attaches it. openDebugItem
 * turns on debug mode, clicks a menu item and builds whatever activity that click started. Each
 * test then starts and stops capture with AppRunner.settle in between. It reads private fields by
 * reflection, counts blue pixels in the FFT view, or parses the debug text view.
 */
package com.meldetec.ecg.debugging;

import static com.meldetec.ecg.AcquireTestSupport.field;
import static com.meldetec.ecg.AcquireTestSupport.max;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import com.meldetec.ecg.AppRunner;
import com.meldetec.ecg.R;
import com.meldetec.ecg.TroubleshootingWebActivity;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.serial.USBControllerHelper;
import com.meldetec.ecg.views.FFTView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Troubleshooting debug screens that read the device: raw channels, FFT capture, performance test, USB serial test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class DebugScreensTest {

	/** Writes a device stream (make_device_stream.py args), plays it at speed times real time and attaches the device. */
	public static void attachDevice(double speed, String... args) throws Exception {
		File out = AppRunner.makeDeviceStream(args);
		// Scales the existing rate, for example 5100 bytes per second at speed 3 becomes 15300;
		// the property must already be set, since Long.parseLong throws NumberFormatException on
		// null.
		System.setProperty("ecg.device.bytesPerSecond",
				"" + (long) (Long.parseLong(System.getProperty("ecg.device.bytesPerSecond")) * speed));
		AppRunner.attachDevice(RuntimeEnvironment.getApplication(), out.getPath(), 0x2341, true);
	}

	/** Turns debug mode on and opens a Troubleshooting debug menu item's screen. */
	public static Activity openDebugItem(int menuId) throws Exception {
		// Set before the Troubleshooting screen is built, so it is in place when that screen makes
		// its menu.
		PreferencesHelper.setBoolPreference(RuntimeEnvironment.getApplication(), "pref_key_debug", true);
		Activity troubleshooting = Robolectric.buildActivity(TroubleshootingWebActivity.class).setup().get();
		shadowOf(troubleshooting).clickMenuItem(menuId);
		Intent next = shadowOf(troubleshooting).getNextStartedActivity();
		// The started activity is built by reflection from the intent's component name, and the
		// intent is passed on so its extras reach the new screen.
		Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		AppRunner.showSurfaces(activity.getWindow().getDecorView());
		return activity;
	}

	private static String text(Activity activity) {
		// Runs posted main-looper work first, so the text view shows what background threads have
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.debug_textview)).getText().toString();
	}

	@Test
	public void rawChannelViewShowsChannelsZeroToTwoAtRailToRailScale() throws Exception {
		attachDevice(1);
		Activity activity = openDebugItem(R.id.menu_action_raw_voltage_view);
		activity.findViewById(R.id.button_start).performClick();
		AppRunner.settle();
		activity.findViewById(R.id.button_stop).performClick();
		DebugThreeChannelFragment fragment = (DebugThreeChannelFragment) activity.getFragmentManager()
				.findFragmentById(R.id.container);
		// field reads a private member by reflection, so renaming rawChannels breaks this test.
		Waveform raw = (Waveform) field(fragment, "rawChannels");
		assertEquals(20f, raw.getPointsPerMM(), 0);
		// R waves of 0.7 mV (I) and 1.5 mV (II) at 102.4 codes/mV, 30 mm over 1024 codes
		assertEquals(2.1f, max(raw, 0), 0.3f);
		// Worked numbers: 0.7 × 102.4 × 30 / 1024 ≈ 2.1 mm and 1.5 × 102.4 × 30 / 1024 = 4.5 mm,
		// each within 0.3 mm.
		assertEquals(4.5f, max(raw, 1), 0.3f);
		Object[] views = {fragment.channel0View, fragment.channel1View, fragment.channel2View};
		for (int i = 0; i < 3; i++) {
			// Each of the three views must draw the channel that matches its place: 0, 1 and 2.
			assertEquals(i, (int) field(views[i], "channel"));
		}
		activity.findViewById(R.id.button_clear).performClick();
		// Clear empties the same Waveform object the fragment keeps.
		assertEquals(0, raw.getNumDataPoints(0));
	}

	@Test
	public void fftCaptureDrawsSpectrumOfDeviceStream() throws Exception {
		attachDevice(3);
		Activity activity = openDebugItem(R.id.menu_action_fft_capture);
		FFTView fft = activity.findViewById(R.id.display_test_fft);
		// Before capture starts, the spectrum has no blue bars.
		assertEquals(0, bluePixels(fft));
		activity.findViewById(R.id.display_test_start_rhythm_strip).performClick();
		AppRunner.settle();
		activity.findViewById(R.id.display_test_stop_rhythm_strip).performClick();
		assertTrue(bluePixels(fft) > 1000);
	}

	@Test
	public void fftCaptureStopsReadingAndDecodingWhenItsViewGoes() throws Exception {
		attachDevice(1);
		Activity activity = openDebugItem(R.id.menu_action_fft_capture);
		activity.findViewById(R.id.display_test_start_rhythm_strip).performClick();
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
		// commitNow removes the fragment at once, running its teardown before the checks below.
		activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
		USBControllerHelper helper = field(fragment, "usbControllerHelper");
		assertFalse(helper.getUsbController().isConnected());
		Thread decoder = field(helper, "decoderThread");
		// Gives the decoder thread up to one second to end after teardown.
		decoder.join(1000);
		assertFalse(decoder.isAlive());
	}

	static int bluePixels(FFTView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				// In an ARGB int, blue is the low byte and red is bits 16 to 23; for example
				// 0xFF2040E0 counts (blue 224, red 32), while green is ignored.
				count += (pixel & 0xFF) > 180 && (pixel >> 16 & 0xFF) < 80 ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void performanceTestPrintsEachPacket() throws Exception {
		// The performance kind of stream feeds the timing test's packet printout.
		attachDevice(3, "--kind", "performance");
		Activity activity = openDebugItem(R.id.menu_action_usb_serial_timing_test);
		activity.findViewById(R.id.usb_connect_button).performClick();
		AppRunner.settle();
		AppRunner.settle();
		activity.findViewById(R.id.verify_button).performClick();
		String text = text(activity);
		// Packet #1 must be printed in full with a Packet #2 line right after it, and the text is
		// the failure message.
		assertTrue(text, text.contains("Packet #1: 3 channels, 40 frames, 251 bytes, 100us ADC time\nPacket #2: "));
		assertFalse(text, text.contains("CORRUPTION"));
	}

	@Test
	public void usbSerialTestDecodesPacketsForTwoSeconds() throws Exception {
		attachDevice(1);
		Activity activity = openDebugItem(R.id.menu_action_usb_serial_test);
		activity.findViewById(R.id.usb_reconnect_button).performClick();
		AppRunner.settle();
		AppRunner.settle();
		String text = text(activity);
		assertTrue(text, text.contains("| numChannels: 3\n") && text.contains("| Sequence #: 0\n"));
		// Counts occurrences as pieces minus one; for example "aXbXc" split on X gives three
		// pieces, so two occurrences.
		int packets = text.split("Processed a packet").length - 1;
		// A further settle must leave the count unchanged, which shows the reader has stopped.
		AppRunner.settle();
		// the reader stops after 2 s, which carry 25 packets of 255 bytes
		assertTrue(text, packets >= 20 && packets <= 26 && packets == text(activity).split("Processed a packet").length - 1);
	}
}
