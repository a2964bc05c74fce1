/*
 * Checks the database debug screen by reaching it the way a user would. The test turns on the
 * debug preference, opens the troubleshooting screen and clicks its database-debug menu item, then
 * starts the intent that click produced. It reads the dump text and checks that every synced table
 * is listed, that EventLogs is left out, and that the seeded rows are shown.
 */
package com.meldetec.ecg.data.db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meldetec.ecg.R;
import com.meldetec.ecg.TroubleshootingWebActivity;
import com.meldetec.ecg.preferences.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseDebugActivityTest {

	@Test
	public void debugMenuDumpsTheTables() {
		// This is set before the troubleshooting activity is built, so the preference is already
		// stored when setup() runs.
		PreferencesHelper.setBoolPreference(RuntimeEnvironment.getApplication(), "pref_key_debug", true);
		Activity troubleshooting = Robolectric.buildActivity(TroubleshootingWebActivity.class).setup().get();
		shadowOf(troubleshooting).clickMenuItem(R.id.menu_action_debug_database);
		Intent intent = shadowOf(troubleshooting).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(DatabaseDebugActivity.class, intent).setup().get();
		String dump = ((TextView) a.findViewById(R.id.db_debug_output)).getText().toString();
		for (String table : new String[] {"SYNC_METADATA", "Patients", "ECGWaveforms", "ECGWaveformFragments",
				"ECGSnapshots", "ECGAnnotations"}) {
			// A table passes in one of two ways. It can be the first line of the dump, as in
			// "SYNC_METADATA\n…", or it can stand on its own line with a column header starting
			// with "id \t" on the next line.
			assertTrue(table, dump.startsWith(table + "\n") || dump.contains("\n" + table + "\nid \t"));
		}
		assertFalse(dump.contains("EventLogs"));
		// Columns are joined by " \t", so these substrings match whole values of the seeded
		// snapshot row and patient row.
		assertTrue(dump.contains("8324990972669855522 \t6178203351246632877 \t2600 \tV1-V6 \tDemo ECG \t"));
		assertTrue(dump.contains("\t4521368127765493013 \tDemo \tPatient \t1970-01-01 00:00:00 \t"));
		// the fragment row shows the byte count of its blob: 8 channels x 200 points x 4 bytes
		assertTrue(dump.contains("\tLENGTH(waveform) \t") && dump.contains(" \t6400 \t"));
	}
}
