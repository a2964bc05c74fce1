// Stand-in for com.crashlytics.android.Crashlytics (remote crash reporting): nothing is reported anywhere.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * start only makes the instance getInstance returns, and setUserIdentifier only logs, while
 * Crashlytics reports crashes.
 */
public class Crashlytics {
	private static Crashlytics instance;

	public static synchronized void start(Context context) {
		if (instance == null) {
			instance = new Crashlytics();
		}
	}

	public static synchronized Crashlytics getInstance() {
		return instance;
	}

	public static void setUserIdentifier(String identifier) {
		Log.d("Crashlytics", "User identifier: " + identifier);
	}
}
