/*
 * Reads and writes the app's default shared preferences, storing int, long and float values as
 * strings and parsing them back on read. Each numeric getter returns the caller's default when the
 * key is missing or its text does not parse, and each setter commits at once. setDefaultValues
 * fills defaults from the two preference XML resources once per preference version, and records
 * that version through the same string-backed int setter. writeBundleKeysAndValues copies a Bundle
 * into preferences, choosing the setter from each value's runtime type.
 */
package com.meldetec.ecg.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meldetec.ecg.R;

import java.util.Set;

public class PreferencesHelper {
	private static final String SHARED_PREFERENCES_VERSION_KEY = "pref_key_shared_preferences_version";
	private static final int SHARED_PREFERENCES_VERSION = 1;

	public static void setDefaultValues(Context context) {
		int currentVersion = getIntPreference(context,
				SHARED_PREFERENCES_VERSION_KEY, 0);
		// On a fresh install the missing key reads as "none", which fails to parse, so
		// currentVersion is 0 and the defaults are applied. Once 1 is stored, later calls skip
		// this block until SHARED_PREFERENCES_VERSION changes.
		if (currentVersion != SHARED_PREFERENCES_VERSION) {
			// Upgrade all of the preferences.
			PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
			// readAgain is true so the defaults are read even if they were applied before;
			// PreferenceManager only fills keys that have no value yet, so user choices are kept.
			PreferenceManager.setDefaultValues(context,
					R.xml.debug_preferences, true);
			setIntPreference(context, SHARED_PREFERENCES_VERSION_KEY,
					SHARED_PREFERENCES_VERSION);
		}
	}

	public static float getFloatPreference(Context context, String key,
			float defaultValue) {
		// A missing key yields "none", which parseFloat rejects, so the caller's default comes
		// back unchanged; a stored "0.5" returns 0.5f.
		String pref = getSharedPreferences(context).getString(key, "none");
		try {
			defaultValue = Float.parseFloat(pref);
		} catch (NumberFormatException e) {
			// We suppress the exception since in this case it's just used as a
			// cleaner way to abort the
			// parsing when things fail.
		}
		return defaultValue;
	}

	public static void setFloatPreference(Context context, String key,
			float value) {
		SharedPreferences preferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		// Stored as text rather than with putFloat, so the value must be read back with
		// getFloatPreference, which parses the string.
		preferencesEditor.putString(key, String.valueOf(value));
		preferencesEditor.commit();
	}

	public static int getIntPreference(Context context, String key,
			int defaultValue) {
		String pref = getSharedPreferences(context).getString(key, "none");
		try {
			defaultValue = Integer.parseInt(pref);
		} catch (NumberFormatException e) {
			// We suppress the exception since in this case it's just used as a
			// cleaner way to abort the
			// parsing when things fail.
		}
		return defaultValue;
	}

	public static void setIntPreference(Context context, String key, int value) {
		SharedPreferences preferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString(key, String.valueOf(value));
		preferencesEditor.commit();
	}

	public static long getLongPreference(Context context, String key,
			long defaultValue) {
		String pref = getSharedPreferences(context).getString(key, "none");
		try {
			defaultValue = Long.parseLong(pref);
		} catch (NumberFormatException e) {
			// We suppress the exception since in this case it's just used as a
			// cleaner way to abort the
			// parsing when things fail.
		}
		return defaultValue;
	}

	public static void setLongPreference(Context context, String key, long value) {
		SharedPreferences preferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString(key, String.valueOf(value));
		preferencesEditor.commit();
	}

	public static String getStringPreference(Context context, String key,
			String defaultValue) {
		SharedPreferences preferences = getSharedPreferences(context);
		return preferences.getString(key, defaultValue);
	}

	public static void setStringPreference(Context context, String key,
			String value) {
		SharedPreferences preferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString(key, value);
		preferencesEditor.commit();
	}

	public static boolean getBooleanPreference(Context context, String key,
			boolean defaultValue) {
		SharedPreferences preferences = getSharedPreferences(context);
		return preferences.getBoolean(key, defaultValue);
	}

	public static void setBoolPreference(Context context, String key,
			boolean value) {
		SharedPreferences preferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(key, value);
		preferencesEditor.commit();
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static void writeBundleKeysAndValues(Context context,
			Bundle bundle) {
		// Long and Double values fall through to the string branch. Numbers are stored as text
		// anyway, so a Long 42 becomes "42" and getLongPreference still returns 42.
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			Object object = bundle.get(key);
			if (object instanceof Boolean) {
				PreferencesHelper.setBoolPreference(context, key,
						(Boolean) object);
			} else if (object instanceof Integer) {
				PreferencesHelper.setIntPreference(context, key,
						(Integer) object);
			} else if (object instanceof Float) {
				PreferencesHelper.setFloatPreference(context, key,
						(Float) object);
			} else {
				PreferencesHelper.setStringPreference(context, key,
						object.toString());
			}
			Log.d("Meldetec", String.format(
					"Setting preference key: %s to value: %s", key,
					object.toString()));
		}
	}
}
