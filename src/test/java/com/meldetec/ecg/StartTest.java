/*
 * Robolectric tests of app start-up and the first screens. They cover the splash screen's timing
 * and first-run setup, launch extras that become preferences only in a debuggable build,
 * registration with an unreachable server, the hardware-choice buttons, home's buttons for each
 * choice, and the tutorial and alarm that home triggers. The choice stored in
 * pref_key_ecg_hardware_selection decides where the splash goes and which buttons home shows.
 */
package com.meldetec.ecg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.util.AuthHelper;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts a debuggable build, the one that takes launch extras. */
	private Activity splash(Intent intent) throws Exception {
		// The debuggable flag is set on the shared application info before the splash is built. A
		// build without it ignores launch extras, as the release part of the extras test shows.
		context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		AppRunner.settle();
		return activity;
	}

	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstStartSetsDefaultsSeedsDbAndOpensHardwareSelection() throws Exception {
		Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Nothing is started after 1400 ms of main-looper time, and hardware selection is started
		// after 100 ms more, so the hand-off falls between 1400 and 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(HardwareSelectionActivity.class.getName(), next(activity));
		assertTrue(activity.isFinishing());

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals("0", preferences.getString("pref_key_ecg_hardware_selection", null));
		assertTrue(preferences.getBoolean("pref_key_dsp_notch_60_a", false));
		SQLiteDatabase db = new MMDDatabase(context).getReadableDatabase();
		// The first run seeds a snapshot with this ID and logs an App Started event.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "ECGSnapshots", "snapshotID = ?", new String[] {"8324990972669855522"}));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "EventLogs", "eventName = ?", new String[] {"App Started"}));
		// assertSame requires the sentinel object itself, not merely an equal string.
		assertSame(AuthHelper.AUTH_TOKEN_NOT_SET, AuthHelper.getAuthToken(context));
	}

	@Test
	public void launchExtrasBecomePreferencesAndOpenHome() throws Exception {
		// One extra of each preference type: string, boolean, int, float and long. 1L << 40 is
		// outside the int range, so it only survives if it is stored as a long.
		Intent intent = new Intent(context, SplashScreenActivity.class)
				.putExtra("pref_key_ecg_hardware_selection", "3").putExtra("pref_key_debug", true)
				.putExtra("pref_key_adc_steps", 65536).putExtra("pref_key_voltage_range", 3.3f)
				.putExtra("pref_key_some_long", 1L << 40);
		// a release build ignores them: the launcher is open to other apps
		Activity release = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		AppRunner.settle();
		// Without the debuggable flag, the first run still opens hardware selection and the debug
		// extra is not applied.
		assertEquals(HardwareSelectionActivity.class.getName(), next(release));
		assertFalse(PreferencesHelper.getBooleanPreference(context, "pref_key_debug", false));
		// With the flag set, the extras are applied, and the stored hardware choice "3" sends the
		// splash straight to home.
		assertEquals(HomeActivity.class.getName(), next(splash(intent)));
		assertEquals("3", PreferencesHelper.getStringPreference(context, "pref_key_ecg_hardware_selection", null));
		assertTrue(PreferencesHelper.getBooleanPreference(context, "pref_key_debug", false));
		assertEquals(65536, PreferencesHelper.getIntPreference(context, "pref_key_adc_steps", 0));
		assertEquals(3.3f, PreferencesHelper.getFloatPreference(context, "pref_key_voltage_range", 0), 0);
		assertEquals(1L << 40, PreferencesHelper.getLongPreference(context, "pref_key_some_long", 0));
	}

	@Test
	public void registrationWithServerDownLeavesTokenUnsetAndStartGoesOn() throws Exception {
		int port;
		// Binds a free ephemeral port and closes it at once, leaving a port with nothing
		// listening, so the registration request cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Intent intent = new Intent(context, SplashScreenActivity.class).putExtra("pref_key_tablet_id", "9f3a")
				.putExtra("pref_key_api_server_url", "http://127.0.0.1:" + port);
		// The failed registration does not stop start-up: hardware selection still opens and the
		// token stays the not-set sentinel.
		assertEquals(HardwareSelectionActivity.class.getName(), next(splash(intent)));
		assertSame(AuthHelper.AUTH_TOKEN_NOT_SET, AuthHelper.getAuthToken(context));
	}

	@Test
	public void hardwareButtonsStoreChoiceAndOpenHome() {
		int[] buttons = {R.id.hardware_selection_no_hardware, R.id.hardware_selection_five_lead,
				R.id.hardware_selection_twelve_lead};
		for (int i = 0; i < buttons.length; i++) {
			Activity activity = Robolectric.buildActivity(HardwareSelectionActivity.class).setup().get();
			activity.findViewById(buttons[i]).performClick();
			// The buttons are in order, so button i stores i + 1: no hardware "1", five-lead "2",
			// twelve-lead "3".
			assertEquals(String.valueOf(i + 1),
					PreferencesHelper.getStringPreference(context, "pref_key_ecg_hardware_selection", null));
			Intent home = shadowOf(activity).getNextStartedActivity();
			assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
			// Home is opened with CLEAR_TOP, and the selection screen finishes.
			assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void homeShowsButtonsOfEachHardwareChoice() {
		int[] buttons = {R.id.acquire_five_lead_ecg_button, R.id.acquire_pseudo_twelve_lead_ecg_button,
				R.id.acquire_twelve_lead_ecg_button, R.id.buy_device_button, R.id.troubleshooting_button};
		// One character per button, in the order of the buttons array, where 1 means visible. For
		// example, hardware 2 gives "11001": five-lead, pseudo twelve-lead and troubleshooting are
		// shown.
		String[] shown = {"11110", "11001", "00101"};
		for (int hardware = 1; hardware <= 3; hardware++) {
			PreferencesHelper.setStringPreference(context, "pref_key_ecg_hardware_selection", "" + hardware);
			Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			StringBuilder visible = new StringBuilder();
			for (int id : buttons) {
				visible.append(home.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
			}
			assertEquals("hardware " + hardware, shown[hardware - 1], visible.toString());
		}
	}

	@Test
	public void homeOpensTutorialOnceAndSetsNightlyAlarm() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The first home start opens the tutorial, and a second start opens nothing, so the
		// tutorial is shown once. A scheduled alarm must exist afterwards.
		assertEquals(TutorialActivity.class.getName(), next(home));
		assertNull(shadowOf(Robolectric.buildActivity(HomeActivity.class).setup().get()).getNextStartedActivity());

		assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}
}
