package com.meldetec.ecg.util;

import android.content.Context;
import android.provider.Settings;

import com.meldetec.ecg.R;
import com.meldetec.ecg.preferences.PreferencesHelper;

/**
 * Tablet identity and sync credentials. The tablet ID is the device's hex ANDROID_ID, or "-1"
 * when the device has none; the auth token is what register-tablet returned.
 */
public class AuthHelper {
	/**
	 * Returned by reference while no token is stored; Synchronizer compares it with !=.
	 */
	public static final String AUTH_TOKEN_NOT_SET = "AUTH_TOKEN_NOT_SET";

	private static final String TABLET_ID_NOT_AVAILABLE = "-1";

	// Shared secret sent with register-tablet; the sync server holds the same value.
	private static final String SECRET_KEY = "meldetec-ecg-tablet-secret";

	public static void initDefaults(Context context) {
		getTabletID(context);
	}

	/**
	 * Reads the stored ID on every call, since launch preferences may overwrite it. A missing ID
	 * is taken from ANDROID_ID and stored.
	 */
	public static String getTabletID(Context context) {
		String key = context.getString(R.string.pref_key_tablet_id);
		String tabletID = PreferencesHelper.getStringPreference(context, key, null);
		if (tabletID == null || tabletID.isEmpty() || tabletID.equals(TABLET_ID_NOT_AVAILABLE)) {
			tabletID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (tabletID == null || tabletID.isEmpty()) {
				return TABLET_ID_NOT_AVAILABLE;
			}
			PreferencesHelper.setStringPreference(context, key, tabletID);
		}
		return tabletID;
	}

	public static String getAuthToken(Context context) {
		String authToken = PreferencesHelper.getStringPreference(context,
				context.getString(R.string.pref_key_auth_token), null);
		if (authToken == null || authToken.isEmpty() || authToken.equals(AUTH_TOKEN_NOT_SET)) {
			return AUTH_TOKEN_NOT_SET;
		}
		return authToken;
	}

	public static void setAuthToken(Context context, String authToken) {
		PreferencesHelper.setStringPreference(context,
				context.getString(R.string.pref_key_auth_token), authToken);
	}

	public static String getSecretKey() {
		return SECRET_KEY;
	}
}
