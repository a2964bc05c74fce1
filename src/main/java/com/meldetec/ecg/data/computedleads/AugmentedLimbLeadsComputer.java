package com.meldetec.ecg.data.computedleads;

import com.meldetec.ecg.data.Waveform;

/**
 * Computes the augmented limb leads for one waveform at a time, appending only the points
 * that have not been computed yet.
 */
public class AugmentedLimbLeadsComputer extends AbstractMultiWaveformLeadComputer {

    /**
     * Creates an augmented limb leads computer, which computes aVL, aVR, and aVF. It takes leads
     * I and II as inputs.
     *  @param inputIChannel lead I's /input/ channel
     * @param inputIIChannel lead II's /input/ channel
     * @param outputAVRChannel aVR's resulting /output/ channel
     * @param outputAVLChannel aVL's resulting /output/ channel
     * @param outputAVFChannel aVF's resulting /output/ channel
     */
    public AugmentedLimbLeadsComputer(int inputIChannel, int inputIIChannel,
                                      int outputAVRChannel, int outputAVLChannel, int outputAVFChannel) {

        this.inputIChannel = inputIChannel;
        this.inputIIChannel = inputIIChannel;

        this.outputAVRChannel = outputAVRChannel;
        this.outputAVLChannel = outputAVLChannel;
        this.outputAVFChannel = outputAVFChannel;
    }

    @Override
    protected void clearSingleWaveformOutput(Waveform wfOutput) {
        wfOutput.clearChannel(outputAVRChannel);
        wfOutput.clearChannel(outputAVLChannel);
        wfOutput.clearChannel(outputAVFChannel);
    }

    @Override
    protected void updateSingleWaveformOutput(Waveform wfInput, Waveform wfOutput) {
        int num_data_points =  Math.min(
                wfInput.getNumDataPoints(inputIChannel), wfInput.getNumDataPoints(inputIIChannel));

        // Index of the first data point whose output hasn't been computed yet.
        int first_new_index = wfOutput.getNumDataPoints(outputAVRChannel);

        // The aVR length is the resume point for all three outputs. They stay equal because they
        // are appended and cleared together.
        for (int i = first_new_index; i < num_data_points; ++i) {
            float i_val = wfInput.getValue(inputIChannel, i);
            float ii_val = wfInput.getValue(inputIIChannel, i);
            // With the multiplier 0.5, I = 1 and II = 3 give aVR -2, aVL -0.5 and aVF 2.5.
            float avr = SCALING_MULTIPLIER * (-i_val - ii_val);
            float avl = SCALING_MULTIPLIER * (2*i_val - ii_val);
            float avf = SCALING_MULTIPLIER * (-i_val + 2 * ii_val);

            wfOutput.addNewDataPoint(outputAVRChannel, avr);
            wfOutput.addNewDataPoint(outputAVLChannel, avl);
            wfOutput.addNewDataPoint(outputAVFChannel, avf);
        }
    }

    // Each computed lead has its own set of channels to get data for (iChannel and iiChannel)
    // and its own set of channels to output data to (its own lead's channel)
    private final int inputIChannel;
    private final int inputIIChannel;
    private final int outputAVRChannel;
    private final int outputAVLChannel;
    private final int outputAVFChannel;

    final static private float SCALING_MULTIPLIER = .5f;
}
