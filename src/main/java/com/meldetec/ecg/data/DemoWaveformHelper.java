package com.meldetec.ecg.data;

import android.content.Context;

import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;

import java.util.Random;

/**
 * A class for handling demo waveforms in the database
 */
public class DemoWaveformHelper
{
	// snapshot IDs of the demo waveforms
	private static Long demoSnapshotIDs[] = {8324990972669855522L};

	/**
	 * Loads a random demo snapshot from the database
	 *
	 * @param context
	 * @return a new {@link com.meldetec.ecg.data.Waveform} instance, with data from the snapshot
	 */
	public static Waveform loadRandomDemoWaveform(Context context)
	{
		MMDDatabase dbHelper = new MMDDatabase(context);

		WaveformDBHelper waveformDBHelper = new WaveformDBHelper(dbHelper, context);

		int randomIndex = (new Random()).nextInt(demoSnapshotIDs.length);
		long randomSnapshotID = demoSnapshotIDs[randomIndex];

		return waveformDBHelper.loadSnapshotFromDB(randomSnapshotID);
	}

	/**
	 * Checks if at least one of the demo waveforms is in the database.
	 *
	 * @param context
	 * @return true if a demo snapshot exists
	 */
	public static boolean confirmDemoWaveformsAreAvailable(Context context)
	{
		boolean demoWaveformsAreAvailable = false;

		MMDDatabase dbHelper = new MMDDatabase(context);
		WaveformDBHelper waveHelper = new WaveformDBHelper(dbHelper, context);

		for(long snapshotID : demoSnapshotIDs)
		{
			if(waveHelper.snapshotExists(snapshotID))
			{
				demoWaveformsAreAvailable = true;
				break;
			}
		}

		return demoWaveformsAreAvailable;
	}
}
