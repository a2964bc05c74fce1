/*
 * Builds a dialog that lists the saved waveform snapshots from the database. The chosen snapshot's
 * ID, name and channel count go to a caller-supplied listener. All data is read once, when the
 * dialog is built. The three lists it uses are parallel, indexed by the row the user taps.
 */
package com.meldetec.ecg.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;

import java.util.List;
import java.util.Map;

public class SavedWaveformHelper {

	public interface SelectSnapshotToLoadDialogListener {
		void onSnapshotToLoadSelected(Long snapshotID, String snapshotName, Integer numberOfChannels);
		void onSnapshotToLoadCanceled();
	}

	/**
	 * Lists the saved snapshots, newest first. The dialog is returned unshown; picking an item
	 * or cancelling (Cancel button or back) reports once to the listener.
	 */
	public static AlertDialog createSelectSnapshotToLoadDialog(Activity activity,
			final SelectSnapshotToLoadDialogListener listener) {
		MMDDatabase dbHelper = new MMDDatabase(activity);
		Map<String, List> snapshots = new WaveformDBHelper(dbHelper, activity).getSavedSnapshots();
		// The snapshots are fully read before the dialog exists. So the database helper can be
		// closed at once, and the dialog works only from the in-memory lists.
		dbHelper.close();

		// Parallel lists from one query: index which of the names matches the same index in IDs
		// and channel counts. Tapping the third row passes 2 to all three gets, so the lists must
		// keep equal length and order.
		final List<Long> snapshotIDs = snapshots.get("snapshotIDs");
		final List<String> snapshotNames = snapshots.get("snapshotNames");
		final List<Integer> snapshotNumberOfChannels = snapshots.get("snapshotNumberOfChannels");

		return new AlertDialog.Builder(activity)
				.setTitle(R.string.title_load_saved_waveform)
				.setItems(snapshotNames.toArray(new String[snapshotNames.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choosing an item dismisses the dialog, so no cancel callback follows
						// this call.
						listener.onSnapshotToLoadSelected(snapshotIDs.get(which),
								snapshotNames.get(which), snapshotNumberOfChannels.get(which));
					}
				})
				.setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onSnapshotToLoadCanceled();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onSnapshotToLoadCanceled();
					}
				})
				.create();
	}
}
