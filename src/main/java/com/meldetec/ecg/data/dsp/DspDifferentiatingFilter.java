package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

/**
 * This class is a DSP filter that produces derivative values of data
 *
 */
public class DspDifferentiatingFilter implements DspFilter {
    /** The waveform factory used to generate the output waveform */
    private WaveformFactory waveformFactory;

    /** The input waveform to the filter */
    private Waveform inputWaveform;

    /** The output waveform from the filter */
    private Waveform outputWaveform;

    /** The value to multiply the input waveform data by to calculate the output value */
    private float scalingConstant;

    /** Whether or not the data should be rectified */
    private boolean rectify;

    /**
     * Ctor
     * @param waveformFactory The waveform factory used to generate the output waveform
     * @param scalingConstant The scaling constant used to put the output values into a useful range
     * @param rectify Whether or not the values should be rectified
     */
    public DspDifferentiatingFilter(WaveformFactory waveformFactory, float scalingConstant, boolean rectify) {
        super();

        this.waveformFactory = waveformFactory;

        this.scalingConstant = scalingConstant;
        this.rectify = rectify;
    }


    /**
     * Sets the input waveform of the DSP filter to inputWaveform
     * @param inputWaveform The input waveform for the filter
     */
    @Override
    public void setInputWaveform(Waveform inputWaveform) {
        this.inputWaveform = inputWaveform;

        this.outputWaveform = this.waveformFactory.createWaveform(inputWaveform.getNumChannels());
        this.outputWaveform.setTimeOffset(inputWaveform.getTimeOffset());
        this.outputWaveform.setPointsPerMM(inputWaveform.getPointsPerMM());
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
        // Does nothing until setInputWaveform has been called.
        if( this.inputWaveform != null && this.outputWaveform != null ) {
            for( int channel = 0; channel < this.inputWaveform.getNumChannels(); channel++ ) {
                int firstUnusedDataPoint = this.outputWaveform.getNumDataPoints(channel);
                int numberOfInputDataPoints = this.inputWaveform.getNumDataPoints(channel);
                // The newest input point has no successor yet, so it is held back; the output
                // stays one point shorter than the input.
                int lastUsefulInputDatapoint = numberOfInputDataPoints - 1;


                if( lastUsefulInputDatapoint > firstUnusedDataPoint ) {
                    for( int i = firstUnusedDataPoint; i < lastUsefulInputDatapoint; i++ ) {
                        // Forward difference: inputs 3 then 5 with a scaling constant of 2 give 4;
                        // inputs 5 then 3 give -4, or 4 when rectified. A NaN in either point
                        // gives NaN.
                        float nextValue = this.inputWaveform.getValue(channel, i+1);
                        float thisValue = this.inputWaveform.getValue(channel, i);
                        float scaledValue = nextValue - thisValue;
                        scaledValue *= this.scalingConstant;

                        if( this.rectify ) {
                            scaledValue = Math.abs(scaledValue);
                        }

                        this.outputWaveform.addNewDataPoint(channel, scaledValue);
                    }
                }
            }

            // pointsPerMM is copied after every update so a scale change on the input reaches the
            // output.
            this.outputWaveform.setPointsPerMM(this.inputWaveform.getPointsPerMM());
        }
    }


    /**
     * Clears the data from the output waveform
     */
    @Override
    public void clearOutputData() {
        this.outputWaveform.clear();
    }

}
