/*
 * Hosts one acquisition fragment chosen from the launching intent's lead count and acquire mode.
 * It finishes without showing any fragment when the combination is not single lead, five-lead
 * simultaneous, five-lead pseudo twelve-lead or twelve-lead.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

public class AcquireWaveActivity extends Activity {

	public static final int ACQUIRE_MODE_REAL_SIMULTANEOUS_CAPTURE = 0;
	public static final int ACQUIRE_MODE_PSEUDO_TWELVE_LEAD = 1;

	public static final String KEY_NUM_LEADS_TO_DISPLAY = "__KEY_NUM_LEADS_TO_DISPLAY__";
	public static final String KEY_ACQUIRE_MODE = "__KEY_ACQUIRE_MODE__";

	public static final int NUM_LEADS_TO_DISPLAY_NOT_SET = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_acquire_wave);
		getActionBar().setIcon(R.drawable.actionbar_logo);

		// This runs only on first creation, because after recreation the fragment manager restores
		// the fragment already added to the container, and adding another would stack a duplicate.
		if (savedInstanceState == null) {
			// A missing lead count becomes NUM_LEADS_TO_DISPLAY_NOT_SET and finishes the activity.
			// A missing mode counts as real simultaneous capture, and the mode is only consulted
			// for five leads.
			int numLeadsToDisplay = getIntent().getIntExtra(KEY_NUM_LEADS_TO_DISPLAY, NUM_LEADS_TO_DISPLAY_NOT_SET);
			int acquireMode = getIntent().getIntExtra(KEY_ACQUIRE_MODE, ACQUIRE_MODE_REAL_SIMULTANEOUS_CAPTURE);

			if (numLeadsToDisplay == 1) {
				displayAcquireSingleLeadFragment();
			} else if (numLeadsToDisplay == 5) {
				if (acquireMode == ACQUIRE_MODE_REAL_SIMULTANEOUS_CAPTURE) {
					displayAcquireFiveLeadFragment();
				} else if (acquireMode == ACQUIRE_MODE_PSEUDO_TWELVE_LEAD) {
					displayAcquirePseudoTwelveLeadFragment();
				} else {
					finish();
				}
			} else if (numLeadsToDisplay == 12) {
				displayAcquireTwelveLeadFragment();
			} else {
				Log.e("Meldetec", "Acquire ECG - Invalid num lead to display");
				finish();
			}
		}

	}

	private void displayAcquireSingleLeadFragment() {
		displayAcquireFragment(new AcquireSingleLeadFragment());
	}

	private void displayAcquireFiveLeadFragment() {
		displayAcquireFragment(new AcquireFiveLeadFragment());
	}

	private void displayAcquireTwelveLeadFragment() {
		displayAcquireFragment(new AcquireTwelveLeadFragment());
	}

	private void displayAcquirePseudoTwelveLeadFragment() {
		displayAcquireFragment(new AcquirePseudoTwelveLeadFragment());
	}

	private void displayAcquireFragment(Fragment fragment) {
		getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
	}
}
