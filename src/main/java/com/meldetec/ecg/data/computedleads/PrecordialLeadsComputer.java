package com.meldetec.ecg.data.computedleads;

import com.meldetec.ecg.data.Waveform;

/**
 * Computes the precordial leads relative to a central terminal derived from leads I and II.
 */
public class PrecordialLeadsComputer extends AbstractMultiWaveformLeadComputer {

    /**
     * @param inputIChannel                   The index of input lead I
     * @param inputIIChannel                  The index of input lead II
     * @param inputPrecordialLeadsChannels    An array of the indices of the precordial leads inputs.
     *                                        There should be one index for each precordial lead.
     * @param outputPrecordialLeadsChannels   An array of the corresponding indices to output the precordial leads
     *                                        outputs. There should be one index for each precordial lead.
     */
    public PrecordialLeadsComputer(int inputIChannel, int inputIIChannel,
                                   int[] inputPrecordialLeadsChannels, int[] outputPrecordialLeadsChannels) {
        this.inputIChannel = inputIChannel;
        this.inputIIChannel = inputIIChannel;
        this.inputPrecordialLeadsChannels = inputPrecordialLeadsChannels;
        this.outputPrecordialLeadsChannels = outputPrecordialLeadsChannels;
        // Entries beyond the shorter array's length are ignored.
        this.numPrecordialLeads = Math.min(
                inputPrecordialLeadsChannels.length, outputPrecordialLeadsChannels.length);
    }

    @Override
    protected void clearSingleWaveformOutput(Waveform wfOutput) {
        for (int i = 0 ; i < numPrecordialLeads; ++i) {
            wfOutput.clearChannel(outputPrecordialLeadsChannels[i]);
        }
    }

    @Override
    protected void updateSingleWaveformOutput(Waveform wfInput, Waveform wfOutput) {
        // Nothing to compute without any precordial leads
        if (numPrecordialLeads == 0) {
            return;
        }

        // Only compute up to the point where I, II and all precordial leads have data
        int num_data_points = Math.min(
                wfInput.getNumDataPoints(inputIChannel), wfInput.getNumDataPoints(inputIIChannel));
        for (int i = 0; i < numPrecordialLeads; ++i) {
            // Any precordial input with fewer points shortens the range for all leads.
            int precordialLeadDataPoints = wfInput.getNumDataPoints(inputPrecordialLeadsChannels[i]);
            if (precordialLeadDataPoints < num_data_points) {
                num_data_points = precordialLeadDataPoints;
            }
        }
        // The central terminal voltage is (I + II) / 3; each precordial lead is measured against it.
        int first_new_index = wfOutput.getNumDataPoints(outputPrecordialLeadsChannels[0]);
        // Progress is read from the first output only. Every index appends one point to each
        // output, so they stay the same length.
        for (int i = first_new_index; i < num_data_points; i++) {
            // With I = 3 and II = 6 the terminal is 3, so a precordial input of 5 is output as 2.
            float wct_voltage = (wfInput.getValue(inputIChannel, i) + wfInput.getValue(inputIIChannel, i)) / 3;
            for (int j = 0; j < numPrecordialLeads; ++j) {
                wfOutput.addNewDataPoint(outputPrecordialLeadsChannels[j], (wfInput.getValue(inputPrecordialLeadsChannels[j], i) - wct_voltage));
            }
        }
    }

    final private int inputIChannel;
    final private int inputIIChannel;

    /**
     * The input channel of each precordial lead, one entry per lead.
     */
    final private int[] inputPrecordialLeadsChannels;

    /**
     * The channel each precordial lead will be output to, one entry per lead.
     */
    final private int[] outputPrecordialLeadsChannels;

    /**
     * Zero when either array is empty, and update then does nothing.
     */
    final private int numPrecordialLeads;

}
