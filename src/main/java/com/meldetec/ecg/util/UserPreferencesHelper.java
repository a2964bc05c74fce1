/*
 * Maps the stored ECG hardware preference string to a small number by comparing it with resource
 * values. It falls back to the resource default when nothing is stored.
 */
package com.meldetec.ecg.util;

import android.content.Context;

import com.meldetec.ecg.R;
import com.meldetec.ecg.preferences.PreferencesHelper;

/**
 * The ECG hardware choice as a number: 1 no hardware (demo mode), 2 five-lead, 3 twelve-lead,
 * 0 not set or unknown.
 */
public class UserPreferencesHelper {

	public static int getECGHardwareSelection(Context context) {
		String selection = PreferencesHelper.getStringPreference(context,
				context.getString(R.string.pref_key_ecg_hardware_selection),
				context.getString(R.string.pref_default_value_ecg_hardware_selection));
		// Matching is exact string equality, so a stored value equal to none of the three resource
		// strings yields 0.
		if (selection.equals(context.getString(R.string.pref_ecg_hardware_selection_no_hardware_value))) {
			return 1;
		} else if (selection.equals(context.getString(R.string.pref_ecg_hardware_selection_five_lead_value))) {
			return 2;
		} else if (selection.equals(context.getString(R.string.pref_ecg_hardware_selection_twelve_lead_value))) {
			return 3;
		}
		return 0;
	}

	/**
	 * Only selection 1 counts. An unset or unknown selection (0) is not treated as "no hardware".
	 */
	public static boolean noECGHardwareSelected(Context context) {
		return getECGHardwareSelection(context) == 1;
	}
}
