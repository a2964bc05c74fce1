package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

/**
 * This class is an DspFilter that is used to apply zero-order hold on a digitized waveform,
 * replacing each window of samples with its average value so that the output looks like
 * a waveform sampled at a lower rate
 *
 */
public class DspDigitizingFilter implements DspFilter {
    /** The waveform factory used to generate the output waveform */
    private WaveformFactory waveformFactory;

    /** The input waveform to the filter */
    private Waveform inputWaveform;

    /** The output waveform from the filter */
    private Waveform outputWaveform;

    /** The window used to generate the output waveform */
    private int windowSize;


    /**
     * Ctor
     * @param waveformFactory The waveform factory used to generate the output waveform
     * @param windowSize The number of samples averaged into each held value
     */
    public DspDigitizingFilter(WaveformFactory waveformFactory, int windowSize) {
        super();

        this.waveformFactory = waveformFactory;
        // windowSize must be at least 1; with 0 the loop index never advances.
        this.windowSize = windowSize;
    }


    /**
     * Sets the input waveform of the DSP filter to inputWaveform
     * @param inputWaveform The input waveform for the filter
     */
    @Override
    public void setInputWaveform(Waveform inputWaveform) {
        this.inputWaveform = inputWaveform;

        this.outputWaveform = this.waveformFactory.createWaveform(inputWaveform.getNumChannels());
        this.outputWaveform.setPointsPerMM(this.inputWaveform.getPointsPerMM());
        this.outputWaveform.setTimeOffset(this.inputWaveform.getTimeOffset());
    }


    /**
     * Gets the input waveform of the DSP filter
     * @return The input waveform for the filter
     */
    @Override
    public Waveform getInputWaveform() {
        return this.inputWaveform;
    }


    /**
     * Gets the output waveform of the DSP filter
     * @return The output waveform for the filter
     */
    @Override
    public Waveform getOutputWaveform() {
        return this.outputWaveform;
    }


    /**
     * Updates the values in the output waveform, generating any new data points if necessary
     */
    @Override
    public void updateOutput() {

        int numChannels = this.inputWaveform.getNumChannels();

        for( int channel = 0; channel < numChannels; channel++ ) {
            int firstNewDatapoint = this.outputWaveform.getNumDataPoints(channel);
            // A window is processed only when at least one point follows it. Example: windowSize 4
            // and 10 inputs give 8 outputs; with exactly 8 inputs only 4 are produced until a
            // ninth arrives.
            int lastUsableDatapoint = this.inputWaveform.getNumDataPoints(channel) - this.windowSize;

            for( int i = firstNewDatapoint; i < lastUsableDatapoint; i += windowSize ) {
                float averageValue = 0;

                for( int j = 0; j < windowSize; j++ ) {
                    // A NaN anywhere in the window makes the whole window NaN.
                    averageValue += this.inputWaveform.getValue(channel, i + j);
                }

                averageValue /= windowSize;

                // Writing one copy per input keeps the output length a multiple of windowSize and
                // aligned with the input, so the next call resumes on a window boundary.
                for( int j = 0; j < windowSize; j++ ) {
                    this.outputWaveform.addNewDataPoint(channel, averageValue);
                }
            }
        }

        this.outputWaveform.setPointsPerMM(this.inputWaveform.getPointsPerMM());
    }


    /**
     * Clears the data from the output waveform
     */
    @Override
    public void clearOutputData() {
        this.outputWaveform.clear();
    }

}
