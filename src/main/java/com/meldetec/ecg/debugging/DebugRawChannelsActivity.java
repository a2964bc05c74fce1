/*
 * Shows the three-channel debug waveform screen by placing a DebugThreeChannelFragment into the
 * activity's container view.
 */
package com.meldetec.ecg.debugging;

import android.app.Activity;
import android.os.Bundle;

import com.meldetec.ecg.R;

public class DebugRawChannelsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acquire_wave);
		getActionBar().setIcon(R.drawable.actionbar_logo);
		
		// The fragment is added only on first creation, because on recreation the framework
		// restores the existing fragment and adding it again would duplicate it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new DebugThreeChannelFragment())
					.commit();
		}
	}

}
