/*
 * Copies one chosen input channel into channel 0 of a one-channel output. Each updateOutput
 * appends only the input points beyond the output's current length. setInputWaveform must come
 * first, since it creates the output and copies the input's time offset and scale.
 */
package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

public class DspSingleChannelSelectFilter implements DspFilter {

	private WaveformFactory waveformFactory;
	private Waveform inputWaveform;
	private Waveform outputWaveform;
	/**
	 * The channel is read from the input as given; DspQRSDetector range-checks it before
	 * constructing this filter.
	 */
	int channel;
	
	public DspSingleChannelSelectFilter(WaveformFactory waveformFactory, int channel) {
		this.waveformFactory = waveformFactory;
		this.channel = channel;
	}
	
	public void setInputWaveform(Waveform inputWaveform) {
		this.inputWaveform = inputWaveform;
		this.outputWaveform = waveformFactory.createWaveform(1);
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
			int startIndex = outputWaveform.getNumDataPoints(0);
			int endIndex = inputWaveform.getNumDataPoints(channel);
			// When there are no new points, nothing is copied and pointsPerMM is left unchanged.
			if(endIndex > startIndex) {
				for(int index = startIndex ; index < endIndex ; index++) {
					outputWaveform.addNewDataPoint(0, inputWaveform.getValue(channel, index));
				}
				
				// Update the timebase, since it should be the same
				outputWaveform.setPointsPerMM(inputWaveform.getPointsPerMM());
			}
		}
	}

	public  void clearOutputData(){
		outputWaveform.clear();
	}
	
}
