package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

/**
 * This Dsp Filter passes the input directly to the output unchanged
 *
 */
public class DspIdentityFilter implements DspFilter {

    /** The waveform factory used to generate the output waveform */
    private WaveformFactory waveformFactory;

    /** The input waveform to the filter */
    private Waveform inputWaveform;

    /** The output waveform from the filter */
    private Waveform outputWaveform;

    /**
     * Ctor
     * @param waveformFactory The waveform factory used to generate the output waveform
     */
    public DspIdentityFilter(WaveformFactory waveformFactory) {
        super();

        this.waveformFactory = waveformFactory;
    }


    /**
     * Sets the input waveform of the DSP filter to inputWaveform
     * @param inputWaveform The input waveform for the filter
     */
    @Override
    public void setInputWaveform(Waveform inputWaveform) {
        this.inputWaveform = inputWaveform;

        // The output is a separate waveform filled by copying, so clearOutputData empties only
        // this copy, not the input.
        this.outputWaveform = this.waveformFactory.createWaveform(inputWaveform.getNumChannels());
        this.outputWaveform.setPointsPerMM(inputWaveform.getPointsPerMM());
        this.outputWaveform.setTimeOffset(inputWaveform.getTimeOffset());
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
        for( int channel = 0; channel < this.inputWaveform.getNumChannels(); channel++ ) {
            // Copying resumes after the last copied point; after clearOutputData the whole input
            // is copied again on the next call.
            int firstNewDatapoint = this.outputWaveform.getNumDataPoints(channel);
            int numDatapointsUsable = this.inputWaveform.getNumDataPoints(channel);

            for( int i = firstNewDatapoint; i < numDatapointsUsable; i++ ) {
                // NaN points are copied unchanged and every input point is used, so the output
                // matches the input length after each update.
                this.outputWaveform.addNewDataPoint(channel, this.inputWaveform.getValue(channel, i));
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
