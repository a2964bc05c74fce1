package com.meldetec.ecg.data.computedleads;

import com.meldetec.ecg.data.Waveform;

/**
 * Computes lead synthesis for Lead III directly (it has a closed form conversion from leads I and II).
 */
public class LeadThreeComputer extends AbstractMultiWaveformLeadComputer {

    /**
     * Creates a Lead III computer to compute III
     *
     * @param lead1Channel  The input channel where Lead I will be drawn from
     * @param lead2Channel  The input channel where Lead II will be drawn from
     * @param outputChannel The output channel Lead III will be outputted to
     */
    public LeadThreeComputer(int lead1Channel, int lead2Channel, int outputChannel) {
        this.lead1Channel = lead1Channel;
        this.lead2Channel = lead2Channel;
        this.lead3Channel = outputChannel;
    }

    @Override
    protected void clearSingleWaveformOutput(Waveform wfOutput) {
        wfOutput.clearChannel(lead3Channel);
    }

    /**
     * Converts lead I's point at index i and lead II's point at index i to the third lead by subtracting
     * lead I from lead II.
     *
     * @param leadI  Lead I's point at the index to be used
     * @param leadII Lead II's point at the index to be used (same number as leadI--
     *               we assume that they always have the same granularity of points).
     * @return The computed third lead's value
     */
    private float computeLead3(float leadI, float leadII) {
        // III = II - I, so I = 1 and II = 3 give 2.
        return -leadI + leadII;
    }

    @Override
    protected void updateSingleWaveformOutput(Waveform wfInput, Waveform wfOutput) {
        // The output length is the resume point, so clearing the output makes the next update
        // recompute from index 0.
        int first_new_index = wfOutput.getNumDataPoints(lead3Channel);
        int num_data_points = Math.min(
                wfInput.getNumDataPoints(lead1Channel), wfInput.getNumDataPoints(lead2Channel));

        for (int i = first_new_index; i < num_data_points; ++i) {
            float result = computeLead3(wfInput.getValue(lead1Channel, i), wfInput.getValue(lead2Channel, i));
            wfOutput.addNewDataPoint(lead3Channel, result);
        }
    }

    private final int lead1Channel;
    private final int lead2Channel;
    private final int lead3Channel;
}
