package com.meldetec.ecg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;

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
		Intent intent = new Intent(context, SplashScreenActivity.class);
		for (String pair : System.getProperty("extras", "").split(";")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length < 2) {
				continue;
			}
			if (keyValue[1].equals("true") || keyValue[1].equals("false")) {
				intent.putExtra(keyValue[0], Boolean.parseBoolean(keyValue[1]));
			} else {
				intent.putExtra(keyValue[0], keyValue[1]);
			}
		}
		String stream = System.getProperty("stream");
		if (stream != null) {
			attachDevice(context, stream, 0x2341);
		}
		String[] clicks = System.getProperty("click", "").isEmpty() ? new String[0]
				: System.getProperty("click").split(",");
		Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		int step = 0;
		for (int n = 1; activity != null && n <= 12; n++) {
			showSurfaces(activity.getWindow().getDecorView());
			settle();
			screenshot(activity, n);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null && step < clicks.length) {
				click(activity, clicks[step++]);
				settle();
				next = shadowOf(activity).getNextStartedActivity();
				if (next == null) {
					screenshot(activity, ++n);
				}
			}
			if (next != null && next.getComponent() != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			} else if (step >= clicks.length) {
				activity = null;
			}
		}
	}

	/** Lets 1.6 s pass on the main looper and for the app's own threads. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 16; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Attaches a USB device with permission granted; the serial driver stand-in reads the stream file. */
	public static void attachDevice(Context context, String stream, int vendorId) throws Exception {
		System.setProperty("ecg.device.stream", stream);
		Constructor<?> constructor = UsbDevice.class.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		UsbDevice device = (UsbDevice) constructor.newInstance("/dev/bus/usb/001/002", vendorId, 0x43, 2, 0, 0,
				null, null, "1.0", new android.hardware.usb.UsbConfiguration[0], java.lang.reflect.Proxy.newProxyInstance(
						UsbDevice.class.getClassLoader(), new Class<?>[] {constructor.getParameterTypes()[10]},
						(proxy, method, args) -> null), false, false, false, false, false);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	private static void click(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		System.out.println("click: " + name);
		View view = activity.findViewById(id);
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

	private static void screenshot(Activity activity, int n) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("reached: " + activity.getClass().getName() + " -> " + file);
	}
}
