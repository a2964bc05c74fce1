/*
 * Keeps only the largest nonzero value within a range around each point and zeroes the others. It
 * reports every nonzero point to the PeakListener, flagged as kept or discarded. Like the sibling
 * filters, it processes input incrementally from the output's current length, after
 * setInputWaveform has created an output with the same channel count, offset and scale.
 */
package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

public class DspPeakFlattener implements DspFilter {
	private WaveformFactory waveformFactory;
	private Waveform inputWaveform;
	private Waveform outputWaveform;
	float flatteningRangeInMM;
	private PeakListener peakListener;

	public DspPeakFlattener(WaveformFactory waveformFactory, float flatteningRangeInMM) {
		this.waveformFactory = waveformFactory;
		this.flatteningRangeInMM = flatteningRangeInMM;
	}

	public void setPeakListener(PeakListener peakListener) {
		this.peakListener = peakListener;
	}
	
	public void setInputWaveform(Waveform inputWaveform) {
		this.inputWaveform = inputWaveform;
		this.outputWaveform = waveformFactory.createWaveform(inputWaveform.getNumChannels());
		outputWaveform.setTimeOffset(inputWaveform.getTimeOffset());
		outputWaveform.setPointsPerMM(inputWaveform.getPointsPerMM());
	}

	public Waveform getInputWaveform() {
		return inputWaveform;
	}

	public Waveform getOutputWaveform() {
		return outputWaveform;
	}

	public void updateOutput() {
		if(inputWaveform != null && outputWaveform != null) {
			// The range in points; for example, 5 mm at 10 points per mm gives 50.
			int flatteningRange  = (int) (flatteningRangeInMM * inputWaveform.getPointsPerMM());
			for(int channel = 0 ; channel < inputWaveform.getNumChannels() ; channel++) {
				int startIndex = outputWaveform.getNumDataPoints(channel);
				// Stops range+1 points short of the input end so the window [index-range,
				// index+range) reads only existing points; the held-back points are decided on a
				// later call.
				int endIndex = inputWaveform.getNumDataPoints(channel)-1-flatteningRange;
				if(endIndex > startIndex) {
					for(int index = startIndex ; index < endIndex ; index++) {
						float input = inputWaveform.getValue(channel, index);
						// Zero points are emitted as 0 without any listener call.
						if(input != 0) {
							// Check range [i-range, i+range)
							int candidateStartIndex = Math.max(0, index-flatteningRange);
							int candidateEndIndex = index+flatteningRange;
							
							// Determine if this point is the max (within the range)
							boolean inputIsTheMax = true;
							for(int candidateIndex = candidateStartIndex ; candidateIndex < candidateEndIndex ; candidateIndex++) {
								float candidate = inputWaveform.getValue(channel, candidateIndex);
								// The comparison is strict, so equal neighbours do not discard a
								// point and a flat-topped peak can be kept at several indexes.
								if(candidate > input) {
									inputIsTheMax = false;
									break;
								}
							}
							
							if(inputIsTheMax) {
								outputWaveform.addNewDataPoint(channel, input);
								peakListener.onPeakDetected(channel, index, input, false);
							} else {
								outputWaveform.addNewDataPoint(channel, 0);
								peakListener.onPeakDetected(channel, index, input, true);
							}
							
						} else {
							outputWaveform.addNewDataPoint(channel, 0);
						}
					}
				}
			}
			
			// Update the timebase, since it should be the same
			outputWaveform.setPointsPerMM(inputWaveform.getPointsPerMM());
		}
	}
	
	public  void clearOutputData(){
		outputWaveform.clear();
	}
	
	public interface PeakListener {
		/**
		 * peakIndex is the point's index in this filter's input; peakDiscarded is true when a
		 * larger value lies within the range.
		 */
		void onPeakDetected(int channel, int peakIndex, float value, boolean peakDiscarded);
	}
	
}
