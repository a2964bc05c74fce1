/*
 * Generates random samples for display testing without a device. While started, hasWaveformData
 * reports data on 19 of every 20 calls, and each getWaveformData call appends one random value per
 * channel, sets 40 points per mm and sleeps about 1 ms.
 */
package com.meldetec.ecg.debugging;

import android.content.Context;
import android.preference.PreferenceManager;

import com.meldetec.ecg.data.PrerecordedWaveformDataSource;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformDataSource;

import java.util.Random;

public class FakeWaveformDataSource implements WaveformDataSource, PrerecordedWaveformDataSource {
	private Random random;
	
	private static final int SAMPLES_PER_CYCLE = 20;
	private int cycleCount;
	private boolean running;
	/**
	 * Read from preferences. When set, values above 14.9 become NaN; because values span 5 to 35,
	 * that is about two thirds of the points.
	 */
	private boolean includeSimulatedMissingData;

	public FakeWaveformDataSource(Context context) {
		random = new Random(); 
		cycleCount = 0;
		running = false;
		includeSimulatedMissingData = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_fake_datasource_includes_missing_data", false);
	}

	@Override
	public void processBytesIfAvailable() {
		// Do nothing.  (Normally, this takes bytes from the USB interface and puts them into the packet buffer.)
	}

	@Override
	public void getWaveformData(Waveform waveform) {
		// Add some data points...
		int i;
		// The loop runs once, so each call adds a single point per channel.
		for (i=0; i<1; i++) {
			int channel;
			for (channel=0; channel<waveform.getNumChannels(); channel++) {
				float nextValue = (random.nextFloat()-0.5f)*30f + 20;
				if (includeSimulatedMissingData && nextValue > 14.9f) {
					waveform.addNewDataPoint(channel, Float.NaN);
				} else {
					waveform.addNewDataPoint(channel, nextValue);
				}
			}
		}

		// 1/0.025 gives 40 points per mm.
		waveform.setPointsPerMM(1f/0.025f);
		
		try {
			// Wait 1 ms
			Thread.sleep(1, 0);
		} catch (InterruptedException e) {}
	}

	@Override
	public boolean hasWaveformData() {
		if (!running) return false;

		// cycleCount runs 1 to 19 and then 0; the call that lands on 0 returns false, giving one
		// pause in every 20 calls.
		cycleCount = (cycleCount+1)%SAMPLES_PER_CYCLE;
		if (cycleCount == 0) return false;
		return true;
	}

	@Override
	public void start() {
		running = true;
	}

	@Override
	public void stop() {
		running = false;
	}

}
