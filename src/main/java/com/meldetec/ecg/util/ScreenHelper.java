package com.meldetec.ecg.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen helpers. Callers pass getActivity() from AsyncTask callbacks, so a null Activity or
 * Window is ignored.
 */
public class ScreenHelper {

	public static boolean isTablet(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void forceScreenToStayOn(Window window) {
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public static void allowScreenToTurnOff(Window window) {
		if (window != null) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Locks the current orientation, so a running task survives a rotation. An orientation the
	 * activity already fixes is left alone.
	 */
	public static void freezeOrientation(Activity activity) {
		if (activity != null && activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
	}

	public static void unfreezeOrientation(Activity activity) {
		if (activity != null && activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
