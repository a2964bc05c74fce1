/*
 * Dialog shown when cloud sync is disabled for the current connection type. It lets the user
 * dismiss it, open settings or sync anyway. Registered sync listeners get onSyncStart when the
 * dialog is built. They get onSyncCancel on every way out except "Sync Anyway", which instead
 * passes the same listeners to a new Synchronizer. Listeners must be added before the dialog is
 * created to receive onSyncStart.
 */
package com.meldetec.ecg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.sync.Synchronizer;
import com.meldetec.ecg.preferences.PreferencesActivity;

import java.util.ArrayList;
import java.util.List;

public class SyncDisabledRequestOverrideFragment extends DialogFragment {

    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    private List<Synchronizer.SyncListener> syncListeners = new ArrayList<>();
    public void addSyncListener(Synchronizer.SyncListener syncListener) {
        syncListeners.add(syncListener);
    }
    public void addSyncListeners(List<Synchronizer.SyncListener> syncListeners){
        this.syncListeners.addAll(syncListeners);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (syncListeners != null) {
            for (Synchronizer.SyncListener syncListener : syncListeners) {
                // Listeners learn that a sync started as soon as the dialog exists. Each exit path
                // below then either cancels them or hands them to the synchronizer.
                syncListener.onSyncStart();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Cloud Sync is disabled for your current internet connection type!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (syncListeners != null) {
                    for (Synchronizer.SyncListener syncListener : syncListeners) {
                        syncListener.onSyncCancel();
                    }
                }
                dismiss();
            }
        });
        builder.setNeutralButton("Change", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (syncListeners != null) {
                    for (Synchronizer.SyncListener syncListener : syncListeners) {
                        syncListener.onSyncCancel();
                    }
                }
                // The AlertDialog dismisses itself after this click, so the settings screen opens
                // with the dialog closed.
                Intent intent = new Intent(getActivity(), PreferencesActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Sync Anyway", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A fresh database handle and synchronizer are built on each tap. The listeners
                // get no cancel here; they go to the sync call instead.
                SQLiteDatabase db = new MMDDatabase(getActivity().getApplicationContext()).getWritableDatabase();
                Synchronizer synchronizer = new Synchronizer(db, getActivity());

                synchronizer.syncAllWithListeners(
                        true,
                        syncListeners,
                        true,
                        true);
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back key or a tap outside the dialog cancels like "Ok".
        if (syncListeners != null) {
            for (Synchronizer.SyncListener syncListener : syncListeners) {
                syncListener.onSyncCancel();
            }
        }
    }
}
