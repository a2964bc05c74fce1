/*
 * Runs the app under Robolectric from its splash screen, steered by system properties. These set
 * the launch extras, an optional device stream and a list of views or menu items to click. Each
 * activity reached is drawn and saved as a PNG, and a started activity is built next until there
 * is nothing left to do. The static helpers for settling, device streams, USB attachment and
 * surface setup are shared with the acquisition tests. They all work on real time as well as the
 * paused main looper, so the app's background threads make progress.
 */
package com.meldetec.ecg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.ecg.util.AuthHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric (see README):
 * mvn -q test -Dtest=AppRunner -Dextras="key=value;key=true" [-Dstream=device-stream.bin] [-Dclick=id,menu_id,...]
 * Each activity reached is reported, and its screen is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class AppRunner {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a tablet has an ANDROID_ID, the app's tablet id; Robolectric gives none
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a6c21d07e5b84");
		// runs a debuggable build, the one that takes launch extras
		context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Intent intent = new Intent(context, SplashScreenActivity.class);
		// Pairs are split on ";" and then on the first "=" only, so "a=b=c" gives key a and value
		// "b=c". Entries with no "=" are skipped.
		for (String pair : System.getProperty("extras", "").split(";")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length < 2) {
				continue;
			}
			// Only the exact strings "true" and "false" become boolean extras; every other value
			// stays a string.
			if (keyValue[1].equals("true") || keyValue[1].equals("false")) {
				intent.putExtra(keyValue[0], Boolean.parseBoolean(keyValue[1]));
			} else {
				intent.putExtra(keyValue[0], keyValue[1]);
			}
		}
		String stream = System.getProperty("stream");
		if (stream != null) {
			attachDevice(context, stream, 0x2341, true);
		}
		// An empty property is handled separately, because splitting "" yields one empty name
		// instead of none.
		String[] clicks = System.getProperty("click", "").isEmpty() ? new String[0]
				: System.getProperty("click").split(",");
		Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		int step = 0;
		// At most 12 rounds are made; the loop ends early once activity is set to null.
		for (int n = 1; activity != null && n <= 12; n++) {
			showSurfaces(activity.getWindow().getDecorView());
			settle(activity, 1600);
			screenshot(activity, n + "-" + activity.getClass().getSimpleName());
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Clicks are used only when the screen has not moved on by itself, one click per
			// round.
			if (next == null && step < clicks.length) {
				click(activity, clicks[step++]);
				settle(activity, 1600);
				next = shadowOf(activity).getNextStartedActivity();
				if (next == null) {
					// A click that starts nothing still gets its own screenshot, and n is advanced
					// so the file numbers stay unique.
					screenshot(activity, ++n + "-" + activity.getClass().getSimpleName());
				}
			}
			if (next != null && next.getComponent() != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			} else if (step >= clicks.length) {
				activity = null;
			}
		}
		System.out.println("tablet " + AuthHelper.getTabletID(context) + ", auth token " + AuthHelper.getAuthToken(context));
	}

	/** Lets 1.6 s pass on the main looper and for the app's own threads. */
	public static void settle() throws InterruptedException {
		settle(null, 1600);
	}

	/** Lets ms of real time pass; the activity's screen, if given, is drawn every 30 ms as the device's display would. */
	public static void settle(Activity activity, int ms) throws InterruptedException {
		// A 1x1 minimum keeps Bitmap.createBitmap from failing on a view that has no size yet.
		View root = activity == null ? null : activity.getWindow().getDecorView();
		Bitmap bitmap = root == null ? null : Bitmap.createBitmap(Math.max(1, root.getWidth()),
				Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		// Steps in 30 ms slices, so 1600 ms gives 53 slices (1590 ms), and any ms below 30 does
		// nothing. Each slice sleeps for real, so worker threads run, and advances the main looper
		// clock by the same amount.
		for (int i = 0; i < ms / 30; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			if (root != null) {
				// Drawing each slice runs the views' draw code as a display refresh would.
				root.draw(new Canvas(bitmap));
			}
		}
	}

	/** Writes a device stream with stubs/tools/make_device_stream.py and the given options, played in real time. */
	public static File makeDeviceStream(String... options) throws Exception {
		File out = File.createTempFile("device", ".bin");
		out.deleteOnExit();
		// The script path is relative, so this needs the working directory to be the project root.
		List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/tools/make_device_stream.py", out.getPath()));
		command.addAll(Arrays.asList(options));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a full pipe cannot stall the script; stderr
		// is merged into the same stream.
		Matcher rate = Pattern.compile("bytesPerSecond=(\\d+)").matcher(new String(process.getInputStream().readAllBytes()));
		if (process.waitFor() != 0 || !rate.find()) {
			throw new IllegalStateException("make_device_stream.py failed");
		}
		// The rate parsed from the script's output is published as a system property for the code
		// that replays the stream.
		System.setProperty("ecg.device.bytesPerSecond", rate.group(1));
		return out;
	}

	/** Attaches a USB device; the serial driver stand-in reads the stream file. */
	public static void attachDevice(Context context, String stream, int vendorId, boolean permitted) throws Exception {
		// The stream path goes out as a system property, which lasts for the rest of the JVM until
		// it is cleared.
		System.setProperty("ecg.device.stream", stream);
		for (Constructor<?> constructor : UsbDevice.class.getDeclaredConstructors()) {
			// Only a constructor with 16 parameters is used; if none exists, no device is added
			// and no error is raised.
			if (constructor.getParameterCount() == 16) {
				constructor.setAccessible(true);
				// The parameter at index 10 is an interface type, filled with a proxy that returns
				// null for every call.
				UsbDevice device = (UsbDevice) constructor.newInstance("/dev/bus/usb/001/002", vendorId, 0x43, 2, 0, 0,
						null, null, "1.0", new UsbConfiguration[0], Proxy.newProxyInstance(UsbDevice.class.getClassLoader(),
								new Class<?>[] {constructor.getParameterTypes()[10]}, (proxy, method, args) -> null),
						false, false, false, false, false);
				// Registering the device with the shadow UsbManager makes it visible, with
				// permission already granted or withheld.
				shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
			}
		}
	}

	private static void click(Activity activity, String name) {
		// getIdentifier returns 0 for an unknown name, which then matches no view and goes to the
		// menu.
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		System.out.println("click: " + name);
		View view = activity.findViewById(id);
		// A view with this id is clicked directly; otherwise the id is tried as an options-menu
		// item.
		if (view != null) {
			view.performClick();
		} else {
			shadowOf(activity).clickMenuItem(id);
		}
	}

	/** Robolectric gives SurfaceViews no surface: hands each graph view its size as the host would. */
	public static void showSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			// Each callback gets surfaceCreated followed by surfaceChanged with the view's current
			// width and height, the order a real surface would use.
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// target/screens is created if it does not exist; an existing file with the same name is
		// overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("reached: " + activity.getClass().getName() + " -> " + file);
	}
}
