package com.meldetec.ecg.debugging;

import android.app.Activity;
import android.os.Bundle;

import com.meldetec.ecg.R;

/**
 * Capture from the device and view the graph and FFT. Uses the same layout as the display test.
 */
public class TimeAndFrequencyCaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_test);
		getActionBar().setIcon(R.drawable.actionbar_logo);

		// After recreation the FragmentManager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new TimeAndFrequencyCaptureFragment())
					.commit();
		}
	}
}
