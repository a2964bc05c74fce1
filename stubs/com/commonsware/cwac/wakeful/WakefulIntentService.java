// Stand-in for com.commonsware.cwac.wakeful.WakefulIntentService: an IntentService that holds a partial wake lock while it works.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
	private static PowerManager.WakeLock wakeLock;

	public WakefulIntentService(String name) {
		super(name);
	}

	abstract protected void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}

	/** Takes the wake lock before starting the service; onHandleIntent releases it when the work is done. */
	public static void sendWakefulWork(Context context, Class<?> clsService) {
		getWakeLock(context).acquire();
		context.startService(new Intent(context, clsService));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getWakeLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
