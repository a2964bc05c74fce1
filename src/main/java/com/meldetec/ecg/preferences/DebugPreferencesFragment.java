/*
 * Shows the preference screen defined in R.xml.debug_preferences through a framework
 * PreferenceFragment.
 */
package com.meldetec.ecg.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.meldetec.ecg.R;

public class DebugPreferencesFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.debug_preferences);
	}
}
