package com.meldetec.ecg.debugging;

import android.app.Activity;
import android.os.Bundle;

import com.meldetec.ecg.R;

/**
 * Load a snapshot and view the graph and FFT.  Uses the same layout as the
 * display test.
 */
public class LoadTimeAndFrequencyActivity extends Activity {
	/**
	 * Only assigned on a fresh start; after the activity is recreated this stays null while the
	 * restored fragment lives on.
	 */
	LoadTimeAndFrequencyFragment timeAndFrequencyFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_test);
		getActionBar().setIcon(R.drawable.actionbar_logo);
				
		// After recreation the FragmentManager restores the fragment itself, so adding it again
		// here would stack a second copy in the container.
		if (savedInstanceState == null) {
			timeAndFrequencyFragment = new LoadTimeAndFrequencyFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.container, timeAndFrequencyFragment)
					.commit();
		}
	}
}
