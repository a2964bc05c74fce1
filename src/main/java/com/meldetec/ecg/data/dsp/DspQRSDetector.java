/*
 * Estimates heart rate from a filter chain: an optional single-channel selector, the QRS
 * prefilter, the peak detector and the peak flattener, joined in a CompoundDspFilter. The
 * flattener calls back into onPeakDetected, which records the indexes of kept peaks. getHeartRate
 * turns the most recent intervals between those peaks into beats per minute. setInputWaveform must
 * be called before the DspFilter methods, because it builds the chain they delegate to.
 */
package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

import java.util.ArrayList;

public class DspQRSDetector implements DspFilter,DspPeakFlattener.PeakListener {
	
	private WaveformFactory waveformFactory;
	
	private CompoundDspFilter filters;
	private int qrsDetectionChannel;
	
	/**
	 * Indexes of kept peaks in the order the flattener reports them; cleared whenever the chain is
	 * rebuilt or output data is cleared.
	 */
	private ArrayList<Integer> peakIndexes;
	
	public DspQRSDetector(WaveformFactory waveformFactory, int qrsDetectionChannel) {
		this.waveformFactory = waveformFactory;
		this.qrsDetectionChannel = qrsDetectionChannel;
		peakIndexes = new ArrayList<Integer>();
	}
	
	public void onPeakDetected(int channel, int peakIndex, float value, boolean peakDiscarded) {
		// Several output channels occur when no selector was added; in that case only peaks on
		// channel 1 are recorded.
		if(filters.getOutputWaveform().getNumChannels() > 1) {
			// If there is more than one channel in the output, only check channel 1 indexes for peaks
			if(channel == 1) {
				if(!peakDiscarded) {
					peakIndexes.add(peakIndex);
				}
			}
		} else {
			if(!peakDiscarded) {
				peakIndexes.add(peakIndex);
			}
		}

	}
	
	public float getHeartRate() {
		float bpm = 0;
		if(filters != null && filters.getOutputWaveform() != null && peakIndexes != null && !peakIndexes.isEmpty()) {
			Waveform outputWaveform = filters.getOutputWaveform();
			int numPeaks = peakIndexes.size();
			int finalPeakIndex = peakIndexes.get(numPeaks-1);
			// Peaks more than 15 s before the last one are ignored. pointsPerMM times 25 is used
			// as points per second, so at 10 points per mm the cutoff lies 3750 points back.
			int earlyCutoffIndex = finalPeakIndex - (int) (15.0f * outputWaveform.getPointsPerMM() * 25.0f);
			int firstPeak = Math.max(0, numPeaks-9); // Use up to 9 peaks for computation.  The last 8 R-R intervals.
			
			// Calculate the average R-R interval
			int totalOfRRIntervalsInDatapoints = 0;
			int numPeaksCounted = 0;
			// An interval counts only if its starting peak is at or after the cutoff.
			for(int i = firstPeak ; i < numPeaks-1 ; i++) {
				if(peakIndexes.get(i) >= earlyCutoffIndex) {
					totalOfRRIntervalsInDatapoints += peakIndexes.get(i+1) - peakIndexes.get(i);
					numPeaksCounted++;
				}
			}
			if(numPeaksCounted == 0) {
				bpm = 0;
			} else {
				// For example, intervals averaging 200 points at 10 points per mm give 200/10/25 =
				// 0.8 s, and 60/0.8 = 75 bpm.
				float averageRRInterval = totalOfRRIntervalsInDatapoints / (float) numPeaksCounted; // in DP
				averageRRInterval /= outputWaveform.getPointsPerMM();
				averageRRInterval /= 25.0f; // now in seconds
				bpm = 60 / averageRRInterval;
			}
		}
		return bpm;
	}
	
	public void setInputWaveform(Waveform inputWaveform) {
		// Each call builds a new chain and drops any previous filter output and peaks.
		filters = new CompoundDspFilter(waveformFactory);
		peakIndexes.clear();
		// An out-of-range channel adds no selector, so all input channels flow into the prefilter.
		if(qrsDetectionChannel >= 0 && qrsDetectionChannel < inputWaveform.getNumChannels()) {
			filters.addFilter(new DspSingleChannelSelectFilter(waveformFactory, qrsDetectionChannel));
		}
		filters.addFilter(new DspQRSPrefilter(waveformFactory));
		filters.addFilter(new DspPeakDetector(waveformFactory));
		DspPeakFlattener peakFlattener = new DspPeakFlattener(waveformFactory, 5);
		peakFlattener.setPeakListener(this);
		filters.addFilter(peakFlattener);
		filters.setInputWaveform(inputWaveform);
	}

	public Waveform getInputWaveform() {
		return filters.getInputWaveform();
	}

	public Waveform getOutputWaveform() {
		return filters.getOutputWaveform();
	}

	public void updateOutput() {
		filters.updateOutput();
	}
	
	public  void clearOutputData(){
		filters.clearOutputData();
		peakIndexes.clear();
	}

}
