package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

/**
 * This abstract class provides the basis of a DspFilter that can be used to produce the
 * output of an IIR filter based on the DspFilter interface
 *
 */
public abstract class AbstractDspIIRFilter implements DspFilter {

    /** The coefficients of the feed forward part of the filter */
    protected final float[] feedForwardCoefficients = new float[3];

    /** The coefficients of the feed backward part of the filter */
    protected final float[] feedbackCoefficients = new float[3];

    /** The waveform factory used to generate the output waveform */
    private WaveformFactory waveformFactory;

    /** The input waveform to the filter */
    private Waveform input;

    /** The output waveform from the filter */
    private Waveform output;

    /** A stored history of the values of the input waveform for each channel */
    private float[][] inputHistory;

    /** A stored history of the values of the output waveform for each channel */
    private float[][] outputHistory;

    /** The Center Frequency of this IIR Filter, in Hz */
    protected double centerFrequency;

    /** The Bandwidth of this IIR Filter, in Hz */
    protected double bandwidth;

    /**
     * The current sampling frequency, in Hz.  Used to determine whether the filter
     * needs to be recalculated
     */
    protected double samplingFrequency;


    /**
     * Ctor
     */
    public AbstractDspIIRFilter(WaveformFactory waveformFactory, double centerFrequency, double bandwidth) {
        super();

        this.waveformFactory = waveformFactory;

        this.centerFrequency = centerFrequency;
        this.bandwidth = bandwidth;
    }

    /**
     * Sets the input waveform to the filter
     * @param inputWaveform The input waveform to the filter
     */
    @Override
    public void setInputWaveform(Waveform inputWaveform) {

        input = inputWaveform;

        output = this.waveformFactory.createWaveform(inputWaveform.getNumChannels());

        int numChannels = input.getNumChannels();

        // History is reset to zeros for every channel each time the input changes, so the first
        // outputs start from a quiet filter state.
        inputHistory = new float[numChannels][];
        outputHistory = new float[numChannels][];

        for( int i = 0; i < numChannels; i++ ) {
            inputHistory[i] = new float[3];
            outputHistory[i] = new float[3];
        }

        output.setTimeOffset(inputWaveform.getTimeOffset() - 7);
        output.setPointsPerMM(this.input.getPointsPerMM());
    }


    /**
     * Gets the input waveform to the filter
     */
    @Override
    public Waveform getInputWaveform() {
        return input;
    }


    /**
     * Gets the output waveform from the filter
     */
    @Override
    public Waveform getOutputWaveform() {
        return output;
    }


    /**
     * Runs the DSP filter to set the value of the output waveform
     */
    @Override
    public void updateOutput() {
        int numChannels = input.getNumChannels();

        // Example: 10 points per mm gives 250 Hz. samplingFrequency starts at 0, so the first
        // update with a non-zero scale always computes the coefficients; until then they are all
        // zero.
        double newSamplingFrequency = 25.0 * input.getPointsPerMM();
        if( newSamplingFrequency != samplingFrequency ) {
            samplingFrequency = newSamplingFrequency;
            recalculateConstants(input.getPointsPerMM());
        }

        for( int channel = 0; channel < numChannels; channel++ ) {
            // The output holds one point per processed input index, NaN included, so its length
            // tells where the previous call stopped.
            int firstNewDatapoint = output.getNumDataPoints(channel);
            // The newest two input points are held back for later calls; with fewer than three
            // input points nothing is produced.
            int firstUnusableDatapoint = input.getNumDataPoints(channel) - 2;

            for( int i = firstNewDatapoint; i < firstUnusableDatapoint; i++ ) {
                // NaN samples pass through as NaN without touching the history, so the filter
                // continues across the gap from the last real samples.
                if( Float.isNaN(input.getValue(channel, i)) ) {
                    output.addNewDataPoint(channel, Float.NaN);
                } else {
                    inputHistory[channel][2] = inputHistory[channel][1];
                    outputHistory[channel][2] = outputHistory[channel][1];

                    inputHistory[channel][1] = inputHistory[channel][0];
                    outputHistory[channel][1] = outputHistory[channel][0];

                    inputHistory[channel][0] = input.getValue(channel, i);

                    // y[n] = b0 x[n] + b1 x[n-1] + b2 x[n-2] + a1 y[n-1] + a2 y[n-2]. Feedback
                    // terms are added, so subclasses supply them with their sign already applied;
                    // feedbackCoefficients[0] is never read.
                    outputHistory[channel][0] = feedForwardCoefficients[0] * inputHistory[channel][0] +
                                                feedForwardCoefficients[1] * inputHistory[channel][1] +
                                                feedForwardCoefficients[2] * inputHistory[channel][2] +
                                                feedbackCoefficients[1] * outputHistory[channel][1] +
                                                feedbackCoefficients[2] * outputHistory[channel][2];

                    output.addNewDataPoint(channel, outputHistory[channel][0]);
                }

            }
        }

        output.setPointsPerMM(input.getPointsPerMM());
    }


    /**
     * Clears the output data generated by the DSP filter
     */
    @Override
    public void clearOutputData() {
        // History is not reset here, so reprocessing from index 0 continues from the current
        // filter state.
        this.output.clear();
    }


    /**
     * Recalculates the constants used to filter the data from the Center Frequency, Bandwidth
     * and sampling frequency.  Called by updateOutput whenever the sampling frequency changes.
     *
     * @param pointsPerMM The current value of the scale factor (in digitized points per mm) of the
     *                    Scaled Waveform object
     */
    protected abstract void recalculateConstants(float pointsPerMM);

}
