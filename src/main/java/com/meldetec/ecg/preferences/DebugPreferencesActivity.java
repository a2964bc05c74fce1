package com.meldetec.ecg.preferences;

import android.app.Activity;
import android.os.Bundle;

import com.meldetec.ecg.R;

/**
 * Hosts DebugPreferencesFragment as the whole content view; the actual preferences live in that
 * fragment.
 */
public class DebugPreferencesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.actionbar_logo);
		// Note that none of the preferences are actually defined here.

		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new DebugPreferencesFragment())
				.commit();
	}
}
