package com.meldetec.ecg.service;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.sync.Synchronizer;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the nightly sync that OnAlarmReceiver hands over. The work waits for the sync to end, so
 * the wake lock is held for the whole sync.
 */
public class SynchronizeDbService extends WakefulIntentService {

	public SynchronizeDbService() {
		super("SynchronizeDbService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		final CountDownLatch syncEnded = new CountDownLatch(1);
		Synchronizer.SyncListener listener = new Synchronizer.SyncListener() {
			@Override
			public void onSyncStart() {
			}

			@Override
			public void onSyncCancel() {
				syncEnded.countDown();
			}

			@Override
			public void onSyncError() {
				syncEnded.countDown();
			}

			@Override
			public void onSyncCompleted() {
				syncEnded.countDown();
			}
		};

		SQLiteDatabase db = new MMDDatabase(getApplicationContext()).getWritableDatabase();
		// Not forced, so the Wi-Fi-only setting applies; no toasts or progress from a service.
		new Synchronizer(db, getApplicationContext()).syncAll(false, listener, false, false);
		try {
			syncEnded.await();
		} catch (InterruptedException e) {
			Log.e("Meldetec", "Interrupted while waiting for the sync to end.", e);
		}
	}
}
