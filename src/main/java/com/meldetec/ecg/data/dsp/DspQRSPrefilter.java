/*
 * Conditions a signal for peak detection by chaining an IIR bandpass, a differentiating filter and
 * an 80 ms rectangular moving average, and exposes the chain as one DspFilter. The chain is
 * rebuilt on each setInputWaveform, which must precede the other methods.
 */
package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

public class DspQRSPrefilter implements DspFilter {

	private CompoundDspFilter prefilters;
	private WaveformFactory waveformFactory;
	
	public DspQRSPrefilter(WaveformFactory waveformFactory) {
		this.waveformFactory = waveformFactory;
	}
	
	public void setInputWaveform(Waveform inputWaveform) {
		prefilters = new CompoundDspFilter(waveformFactory);
		prefilters.addFilter(new DspIIRBandpassFilter(waveformFactory, 11.71875, 8.0));
		prefilters.addFilter(new DspDifferentiatingFilter(waveformFactory, 28, true));
		prefilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.RECTANGULAR, 80));
		prefilters.setInputWaveform(inputWaveform);
		// Runs after setInputWaveform so the shift of 20 adjusts the offset the chain has already
		// computed.
		prefilters.getOutputWaveform().setTimeOffset(prefilters.getOutputWaveform().getTimeOffset()-20);
		
	}
	
	public Waveform getInputWaveform() {
		return prefilters.getInputWaveform();
	}

	public Waveform getOutputWaveform() {
		return prefilters.getOutputWaveform();
	}

	public void updateOutput() {
		prefilters.updateOutput();
	}
	
	public  void clearOutputData(){
		prefilters.clearOutputData();
	}

}
