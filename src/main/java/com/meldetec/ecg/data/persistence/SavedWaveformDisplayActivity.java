/*
 * Shows one saved waveform snapshot or a waveform comparison view in a single container, chosen
 * from the intent extras at first creation. If the extras are missing, or a view request lacks a
 * positive snapshot ID and channel count, a snapshot picker dialog opens instead. Picking a
 * snapshot replaces the container's content with the snapshot fragment. Cancelling the picker
 * closes the activity unless a snapshot fragment is visible. The snapshot fragment can reopen the
 * picker, and the one dialog field lets onDestroy dismiss whichever picker was opened last.
 */
package com.meldetec.ecg.data.persistence;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;
import com.meldetec.ecg.util.SavedWaveformHelper;

public class SavedWaveformDisplayActivity extends Activity
implements SavedWaveformHelper.SelectSnapshotToLoadDialogListener, SavedWaveformDisplayFragment.OnRequestLoadSnapshotListener{
	
	public static String KEY_EXTRA_DISPLAY_MODE = "KEY_EXTRA_DISPLAY_MODE";
	public static int DISPLAY_MODE_COMPARE_WAVEFORMS = 0;
	public static int DISPLAY_MODE_VIEW_WAVEFORM = 1;
	public static String KEY_EXTRA_SNAPSHOT_ID = "KEY_EXTRA_SNAPSHOT_ID";
	public static String KEY_EXTRA_NUMBER_OF_CHANNELS = "KEY_EXTRA_NUMBER_OF_CHANNELS";
	
	private static String SAVED_WAVEFORM_FRAGMENT_TAG = "VIEW_WAVEFORM_FRAGMENT";
	
	private AlertDialog selectSnapshotToLoadDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved_waveform_display);
		getActionBar().setIcon(R.drawable.actionbar_logo);
		
		// Only on first creation, because after recreation the FragmentManager restores the
		// displayed fragment itself and adding it again would stack a second copy; with none
		// restored, the picker is shown again.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			
			if (extras != null) {
				// A missing mode counts as view mode, so an intent carrying only the snapshot
				// extras still opens that snapshot.
				int displayMode = extras.getInt(KEY_EXTRA_DISPLAY_MODE, DISPLAY_MODE_VIEW_WAVEFORM);
				
				// Any mode other than these two values adds no fragment and opens no picker, so
				// the container stays empty.
				if (displayMode == DISPLAY_MODE_VIEW_WAVEFORM) {
					// Both extras default to zero, and the check below needs each to be positive,
					// so a missing extra leads to the picker rather than an empty snapshot.
					long snapshotID = extras.getLong(KEY_EXTRA_SNAPSHOT_ID, 0);
					int numberOfChannels = extras.getInt(KEY_EXTRA_NUMBER_OF_CHANNELS, 0);
					
					if (snapshotID > 0 && numberOfChannels > 0) {
						// The database is opened only to read the snapshot's label for the
						// fragment's arguments, and it is closed right after that lookup.
						MMDDatabase dbHelper = new MMDDatabase(this);
						WaveformDBHelper waveformDBHelper = new WaveformDBHelper(dbHelper, this);
						
						String snapshotName = waveformDBHelper.getSnapshotLabel(snapshotID);
						
						dbHelper.close();
						
						displaySavedWaveformDisplayFragment(snapshotID, snapshotName, numberOfChannels);
					} else {
						displaySelectSnapshotToLoadDialog();
					}
					
				} else if (displayMode == DISPLAY_MODE_COMPARE_WAVEFORMS) {
					displayCompareWaveformsFragment();
				}
				
			} else {
				displaySelectSnapshotToLoadDialog();
			}
		} else if (getFragmentManager().findFragmentById(R.id.container) == null) {
			displaySelectSnapshotToLoadDialog();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The dialog's window must not outlive this activity.
		if (selectSnapshotToLoadDialog != null) {
			selectSnapshotToLoadDialog.dismiss();
		}
		super.onDestroy();
	}
	
	private void displayCompareWaveformsFragment() {
		getActionBar().setTitle(R.string.title_compare_saved_waveforms);
		
		getFragmentManager().beginTransaction()
		.add(R.id.container, new CompareWaveformsFragment())
		.commit();
	}
	
	private void displaySelectSnapshotToLoadDialog() {
		// A new dialog is built only when none is showing, so repeated load requests do not stack
		// pickers; the field always refers to the dialog that was created most recently.
		if (selectSnapshotToLoadDialog == null || !selectSnapshotToLoadDialog.isShowing()) {
			selectSnapshotToLoadDialog = SavedWaveformHelper.createSelectSnapshotToLoadDialog(this, this);
			selectSnapshotToLoadDialog.show();
		}
	}
	
	private void displaySavedWaveformDisplayFragment(Long snapshotID, String snapshotName, int numberOfChannels) {
		// Display the chosen snapshot
		
		Bundle savedWaveformDisplayArguments = new Bundle();
		savedWaveformDisplayArguments.putLong(SavedWaveformDisplayFragment.KEY_EXTRA_SNAPSHOT_ID, snapshotID);
		savedWaveformDisplayArguments.putString(SavedWaveformDisplayFragment.KEY_EXTRA_SNAPSHOT_NAME, snapshotName);
		savedWaveformDisplayArguments.putInt(SavedWaveformDisplayFragment.KEY_EXTRA_NUMBER_OF_CHANNELS, numberOfChannels);
		
		SavedWaveformDisplayFragment savedWaveformDisplayFragment = new SavedWaveformDisplayFragment();
		savedWaveformDisplayFragment.setArguments(savedWaveformDisplayArguments);
		
		// replace is used rather than add, so loading another snapshot swaps out the current one.
		// The tag is what onSnapshotToLoadCanceled looks up.
		getFragmentManager().beginTransaction()
		.replace(R.id.container, savedWaveformDisplayFragment, SAVED_WAVEFORM_FRAGMENT_TAG)
		.commit();
	}

	@Override
	public void onSnapshotToLoadSelected(Long snapshotID,
			String snapshotName, Integer numberOfChannels) {
		// The Integer is unboxed into the int parameter here, so a null channel count would throw.
		displaySavedWaveformDisplayFragment(snapshotID, snapshotName, numberOfChannels);
	}

	@Override
	public void onSnapshotToLoadCanceled() {
		// If no snapshot is being displayed, finish() this activity
		// Otherwise, don't do anything
		SavedWaveformDisplayFragment fragment = (SavedWaveformDisplayFragment) getFragmentManager().findFragmentByTag(SAVED_WAVEFORM_FRAGMENT_TAG);
		
		// A snapshot fragment that was added but is not currently visible counts as no snapshot,
		// so the activity still closes.
		if (fragment == null || !fragment.isVisible()) {
			finish();
		}
	}

	@Override
	public void onRequestLoadSnapshot() {
		// The snapshot fragment asks for another snapshot. The picker opens over it, and it is
		// replaced only if the user picks a snapshot.
		displaySelectSnapshotToLoadDialog();
	}
}
