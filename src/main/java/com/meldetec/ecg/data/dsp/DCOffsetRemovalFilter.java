package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

/**
 * This class is a DSP filter that removes DC bias from a waveform in real time
 *
 */
public class DCOffsetRemovalFilter implements DspFilter {
    /** The waveform factory used to generate the output waveform */
    private WaveformFactory waveformFactory;

    /** The input waveform to the filter */
    private Waveform inputWaveform;

    /** The output waveform from the filter */
    private Waveform outputWaveform;

    /** The maximum number of non-NaN datapoints to be used to calculate the DC offset */
    private static final int MAX_NUM_DATAPOINTS_TO_EVALUATE = 3500;


    /**
     * Ctor
     * @param waveformFactory The waveform factory used to generate the output waveform
     */
    public DCOffsetRemovalFilter(WaveformFactory waveformFactory) {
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
        // The offset is recomputed on every call and subtracted only from newly appended points,
        // so earlier output keeps the offset in force when it was produced.
        int numChannels = this.inputWaveform.getNumChannels();
        float[] channelMaxValues = new float[numChannels];
        float[] channelMinValues = new float[numChannels];
        float[] channelMidpointValues = new float[numChannels];


        for( int channel = 0; channel < this.inputWaveform.getNumChannels(); channel++ ) {
            channelMaxValues[channel] = -Float.MAX_VALUE;
            channelMinValues[channel] = Float.MAX_VALUE;

            int numDatapointsUsed = 0;
            // Scans from the newest point backward, so the offset follows the latest 3500 valid
            // samples.
            for( int index = this.inputWaveform.getNumDataPoints(channel) - 1; index >= 0; index-- ) {
                float channelValue = this.inputWaveform.getValue(channel, index);

                if( !Float.isNaN(channelValue) ) {
                    channelMaxValues[channel] = Math.max(channelMaxValues[channel], channelValue);
                    channelMinValues[channel] = Math.min(channelMinValues[channel], channelValue);
                    numDatapointsUsed++;
                }

                // NaN points do not count toward the limit.
                if( numDatapointsUsed >= MAX_NUM_DATAPOINTS_TO_EVALUATE ) {
                    break;
                }
            }

            // Example: min -20 and max 60 give an offset of 20, which is then clamped to the range
            // -110 to 110. A channel with no valid points keeps -Float.MAX_VALUE and
            // Float.MAX_VALUE, which sum to 0, so nothing is subtracted.
            channelMidpointValues[channel] = (channelMaxValues[channel] + channelMinValues[channel]) / 2.0f;
            channelMidpointValues[channel] = Math.max(-110, channelMidpointValues[channel]);
            channelMidpointValues[channel] = Math.min(110, channelMidpointValues[channel]);
        }



        for( int channel = 0; channel < this.inputWaveform.getNumChannels(); channel++ ) {
            int firstNewDatapoint = this.outputWaveform.getNumDataPoints(channel);
            int numInputDataPoints = this.inputWaveform.getNumDataPoints(channel);

            for( int i = firstNewDatapoint; i < numInputDataPoints; i++ ) {
                // NaN input stays NaN in the output.
                this.outputWaveform.addNewDataPoint(channel, this.inputWaveform.getValue(channel, i) - channelMidpointValues[channel]);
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
