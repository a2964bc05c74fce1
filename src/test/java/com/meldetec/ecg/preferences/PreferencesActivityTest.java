/*
 * Checks the settings screens. Choosing a hardware option in Settings must change what a newly
 * built Home screen shows. The debug settings screen must hold the checkbox and keys that the code
 * reads, and a checkbox change must reach the stored preferences.
 */
package com.meldetec.ecg.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import com.meldetec.ecg.HomeActivity;
import com.meldetec.ecg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds the activity and casts the fragment in its content area, which throws
	 * ClassCastException if it is not a PreferenceFragment.
	 */
	private static PreferenceFragment shownPreferences(Class<? extends Activity> type) {
		Activity activity = Robolectric.buildActivity(type).setup().get();
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void hardwareChangedInSettingsIsReadByHome() {
		// A known starting value, so the later pick is a real change.
		PreferencesHelper.setStringPreference(context, "pref_key_ecg_hardware_selection", "2");
		PreferencesHelper.setBoolPreference(context, "pref_key_tutorial_has_been_shown", true);
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The click only records the intent, so the next lines check its target and then build the
		// settings screen themselves.
		home.findViewById(R.id.settings_button).performClick();
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		PreferenceFragment settings = shownPreferences(PreferencesActivity.class);
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		// The first row opens the hardware list dialog.
		shadowOf(list).performItemClick(0);
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 is the option that makes the twelve-lead button visible below.
		shadowOf(choices).clickOnItem(3);
		choices.dismiss(); // ListPreference posts this on the dialog's window, which Robolectric never attaches
		shadowOf(Looper.getMainLooper()).idle();

		// A new Home instance rereads the stored choice on setup; the old one would not show the
		// change.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.acquire_twelve_lead_ecg_button).getVisibility());
	}

	@Test
	public void debugPreferencesShowTheSettingsTheCodeReads() {
		PreferenceFragment debug = shownPreferences(DebugPreferencesActivity.class);
		assertTrue(debug instanceof DebugPreferencesFragment);
		CheckBoxPreference fake = (CheckBoxPreference) debug.findPreference("pref_key_use_fake_datasource_for_display_test");
		assertFalse(fake.isChecked());
		// setChecked writes through to the stored preferences, which the helper reads back.
		fake.setChecked(true);
		assertTrue(PreferencesHelper.getBooleanPreference(context, "pref_key_use_fake_datasource_for_display_test", false));
		for (String key : new String[] {"pref_key_voltage_range", "pref_key_adc_steps", "pref_key_dsp_notch_60_a",
				"pref_key_dsp_secondary_qrs_filter", "pref_key_fake_datasource_includes_missing_data"}) {
			// The key is the failure message, so a missing preference is named.
			assertNotNull(key, debug.findPreference(key));
		}
	}
}
