/*
 * Locks an Activity's screen orientation through ScreenHelper while a database synchronization
 * runs, and releases it when the sync completes, is cancelled or fails, so each way a sync can end
 * undoes the freeze made in onSyncStart.
 */
package com.meldetec.ecg.data.db.sync;

import android.app.Activity;

import com.meldetec.ecg.util.ScreenHelper;

public class FreezeOrientationSyncListener implements Synchronizer.SyncListener {
    private Activity activity = null;

    public FreezeOrientationSyncListener(Activity activity) {
        super();
        
        this.activity = activity;
    }

    @Override
    public void onSyncStart() {
        ScreenHelper.freezeOrientation(this.activity);
    }

    @Override
    public void onSyncCompleted() {
        ScreenHelper.unfreezeOrientation(this.activity);
    }

    @Override
    public void onSyncCancel() {
        ScreenHelper.unfreezeOrientation(this.activity);
    }

    @Override
    public void onSyncError() {
        ScreenHelper.unfreezeOrientation(this.activity);
    }

}
