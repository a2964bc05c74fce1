package com.meldetec.ecg.data.db.sync;

import android.view.Window;

import com.meldetec.ecg.util.ScreenHelper;

/**
 * This class is a listener that forces the screen of an Activity to stay on during database
 * synchronization.
 *
 */
public class ForceScreenToStayOnSyncListener implements Synchronizer.SyncListener {
    /**
     * All four callbacks act on this same window for the listener's lifetime.
     */
    private Window window;


    /**
     * Ctor
     * @param window The window of the Activity whose screen is to be kept on
     */
    public ForceScreenToStayOnSyncListener(Window window) {
        this.window = window;
    }

    /**
     * Called when synchronization starts
     */
    @Override
    public void onSyncStart() {
        // Each end callback below turns the flag off again, so every onSyncStart should be
        // followed by exactly one of completed, cancel or error.
        ScreenHelper.forceScreenToStayOn(this.window);
    }


    /**
     * Called when synchronization is complete
     */
    @Override
    public void onSyncCompleted() {
        ScreenHelper.allowScreenToTurnOff(this.window);
    }


    /**
     * Called when synchronization is cancelled
     */
    @Override
    public void onSyncCancel() {
        ScreenHelper.allowScreenToTurnOff(this.window);
    }


    /**
     * Called when an error occurs during synchronization
     */
    @Override
    public void onSyncError() {
        ScreenHelper.allowScreenToTurnOff(this.window);
    }
}
