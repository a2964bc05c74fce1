/*
 * Shows the user settings by placing a nested PreferenceFragment, which loads R.xml.preferences,
 * over the activity's whole content area.
 */
package com.meldetec.ecg.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.meldetec.ecg.R;

/**
 * Hosts the user settings (R.xml.preferences) as the whole content view.
 */
public class PreferencesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.actionbar_logo);

		// Using replace rather than add means a recreated activity swaps out the restored fragment
		// instead of stacking a second one.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PreferencesFragment())
				.commit();
	}

	public static class PreferencesFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
