/*
 * Debug helpers that summarize one channel of a Waveform.
 */
package com.meldetec.ecg.debugging;

import com.meldetec.ecg.data.Waveform;

public class DebugWaveformUtils {
	/**
	 * Counts points whose magnitude is above 0.0001; NaN points fail the comparison and are not
	 * counted.
	 */
	public static int getNonZeroCount(Waveform waveform, int channel) {
		int nonZeros = 0;

		int i;
		for (i = 0; i<waveform.getNumDataPoints(channel); i++) {
			float value = waveform.getValue(channel, i);
			if (Math.abs(value) > 0.0001f) nonZeros++;
		}
		return nonZeros;
	}
	
	/**
	 * A single NaN point makes the whole sum NaN.
	 */
	public static float getWaveformSum(Waveform waveform, int channel) {
		float sum = 0;
		int numDataPoints = waveform.getNumDataPoints(channel);
		for (int i=0; i<numDataPoints; i++) {
			sum += waveform.getValue(channel, i);
		}
		
		return sum;
	}
}
