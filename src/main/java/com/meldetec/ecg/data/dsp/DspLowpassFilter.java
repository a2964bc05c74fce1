package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

/**
 * Weighted moving window over the input, with weights summing to 1. Output point k combines input
 * points k through k+size-1, so the output lags the input by half a window.
 */
public class DspLowpassFilter implements DspFilter {

	private WaveformFactory waveformFactory;
	private Waveform inputWaveform;
	private Waveform outputWaveform;
	
	private int windowType, filterWindowSize, filterWindowSizeInMs;
	private double[] window;
	
	public DspLowpassFilter(WaveformFactory waveformFactory, int windowType, int filterWindowSizeInMs) {
		this.waveformFactory = waveformFactory;
		this.windowType = windowType;
		this.filterWindowSizeInMs = filterWindowSizeInMs;
		updateWindow(filterWindowSizeInMs); // Assign some initial window / default width
	}
	
	/**
	 * Updates the lowpass filter window.  Avoids recomputing it unless the size has changed.
	 * 
	 * @param filterWindowSize Size of the filter window, in data points, with the peak at the center.
	 */
	private void updateWindow(int filterWindowSize) {
		// Don't do these calculations if the desired size is the same as the last computed array size
		if(filterWindowSize != this.filterWindowSize) {
			this.filterWindowSize = filterWindowSize;
			window = DspWindowFunctions.generate(filterWindowSize, windowType);
			
			// Normalize the window
			float windowNormalizationFactor = 0;
			int i;
			for(i = 0 ; i < filterWindowSize ; i++) {
				windowNormalizationFactor += window[i];
			}
			// Dividing by the sum keeps a constant input at its own level. For example, a 20-point
			// rectangular window gets weights of 0.05.
			for(i = 0 ; i < filterWindowSize ; i++) {
				window[i] /= windowNormalizationFactor;
			}
		}
	}
	
	public void setInputWaveform(Waveform inputWaveform) {
		this.inputWaveform = inputWaveform;
		this.outputWaveform = waveformFactory.createWaveform(inputWaveform.getNumChannels());
		// The window size in points is the milliseconds times points per second (pointsPerMM *
		// 25), divided by 1000. For example, 80 ms at 10 points/mm gives 20 points.
		updateWindow((int) (filterWindowSizeInMs * inputWaveform.getPointsPerMM() * 25.0f / 1000.0f));
		// Each output point is centred half a window after its first input point, so the offset is
		// shifted to match.
		outputWaveform.setTimeOffset(inputWaveform.getTimeOffset() + (filterWindowSize/2));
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
			// Recomputed on every call so that a changed pointsPerMM resizes the window. Points
			// already output are not redone.
			updateWindow((int) (filterWindowSizeInMs * inputWaveform.getPointsPerMM() * 25.0f / 1000.0f));
			for(int channel = 0 ; channel < inputWaveform.getNumChannels() ; channel++) {
				// Resumes after the last output point, so each call only adds new points.
				int startIndex = outputWaveform.getNumDataPoints(channel);
				
				// Stops where the last full window still fits. Input shorter than one window
				// produces no output yet.
				int endIndex = inputWaveform.getNumDataPoints(channel)-filterWindowSize;
				
				if(endIndex > startIndex) {
					for(int index = startIndex ; index < endIndex ; index++) {
						float smoothedValue = 0;
						for(int j = 0 ; j < filterWindowSize ; j++) {
							smoothedValue += inputWaveform.getValue(channel, j + index) * window[j];
						}
						outputWaveform.addNewDataPoint(channel, smoothedValue);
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
