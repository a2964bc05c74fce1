/*
 * Marks local extrema in each channel, working incrementally. For every input point that has a
 * neighbour on both sides, it appends the point's value when the slope changes sign there and 0
 * otherwise, so output and input stay index-aligned. setInputWaveform must run first so the output
 * exists.
 */
package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

public class DspPeakDetector implements DspFilter {

	private WaveformFactory waveformFactory;
	private Waveform inputWaveform;
	private Waveform outputWaveform;
	
	public DspPeakDetector(WaveformFactory waveformFactory) {
		this.waveformFactory = waveformFactory;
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
			for(int channel = 0 ; channel < inputWaveform.getNumChannels() ; channel++) {
				// Resumes where the previous call stopped, so repeated calls only process newly
				// arrived input points.
				int startIndex = outputWaveform.getNumDataPoints(channel);
				// The last input point has no right neighbour yet, so the output lags the input by
				// one point until more data arrives.
				int endIndex = inputWaveform.getNumDataPoints(channel)-1;
				if(endIndex > startIndex) {
					for(int index = startIndex ; index < endIndex ; index++) {
						if(index > 0) {
							float inputZ = inputWaveform.getValue(channel, index);
							float inputZM1 = inputWaveform.getValue(channel, index-1);
							float inputZP1 = inputWaveform.getValue(channel, index+1);
							// Both maxima and minima pass. For 1, 3, 2 the product is (3-1)*(2-3)
							// = -2, so 3 is emitted. A flat step makes the product 0 and emits 0.
							if((inputZ-inputZM1) * (inputZP1-inputZ) < 0) {  // slope changes sign
								outputWaveform.addNewDataPoint(channel, inputZ);
							} else {
								outputWaveform.addNewDataPoint(channel, 0);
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
	
}
