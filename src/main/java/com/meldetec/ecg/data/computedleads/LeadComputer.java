package com.meldetec.ecg.data.computedleads;

import com.meldetec.ecg.data.Waveform;

/**
 * LeadComputers compute leads from other leads (for instance, aVR from leads I and II),
 * reading from input waveforms and writing to output waveforms.
 * A LeadComputer can also be asked to clear the leads it outputs.
 */
public interface LeadComputer {
    void setOutputWaveforms(Waveform[] outputWaveforms);

    void setInputWaveforms(Waveform[] inputWaveforms);

    /**
     * Updates the outputs with the input points that arrived since the previous update.
     */
    void updateOutputs();

    /**
     * Clears only the channels this computer writes to. Other channels of the output waveforms are
     * left alone.
     */
    void clearOutputs();
}
