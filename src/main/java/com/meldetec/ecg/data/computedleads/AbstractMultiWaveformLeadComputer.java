package com.meldetec.ecg.data.computedleads;

import com.meldetec.ecg.data.Waveform;

/** Utility class which simplifies the process of implementing methods for compute leads:
 * Many computed leads take as input two other leads and don't need to "remember" outputs
 * that were outputted before. This class encapsulates the general boilerplate that needs
 * to be repeated for each implementation. Furthermore, it simplifies the process of
 * updating several different waveforms: Some computed leads need to be output to several
 * different waveforms.  */
    public abstract class AbstractMultiWaveformLeadComputer implements LeadComputer {


    /**
     * The array is kept as given, so later changes to its entries are seen by updateOutputs.
     */
    @Override
    public void setOutputWaveforms(Waveform[] outputWaveforms) {
        this.outputWaveforms = outputWaveforms;
    }

    @Override
    public void setInputWaveforms(Waveform[] inputWaveforms) {
        this.inputWaveforms = inputWaveforms;
    }

    @Override
    public void updateOutputs() {
        // Does nothing until both arrays have been set.
        if (inputWaveforms == null || outputWaveforms == null) {
            return;
        }

        // Pairs input i with output i, so the output array must be at least as long as the input
        // array. Extra outputs are not updated but are still cleared.
        for (int i = 0; i < inputWaveforms.length; i++) {
            Waveform wfInput = inputWaveforms[i];
            Waveform wfOutput = outputWaveforms[i];

            // A null on either side skips only that pair.
            if (wfInput == null || wfOutput == null) {
                continue;
            }
            updateSingleWaveformOutput(wfInput, wfOutput);
        }
    }

    @Override
    public void clearOutputs() {
        if (outputWaveforms == null) {
            return;
        }

        for (Waveform wfOutput : outputWaveforms) {
            if (wfOutput == null) {
                continue;
            }
            clearSingleWaveformOutput(wfOutput);
        }
    }

    /** A helper method for concrete subclasses, allows them to focus on computing the lead
     * assuming they are only updating a singular waveform per iteration
     * @param wfInput The waveform this computer should use to compute the desired lead
     * @param wfOutput The waveform that results from applying this computer's algorithm to
     *                 wfInput.
     */
    abstract protected void updateSingleWaveformOutput(Waveform wfInput, Waveform wfOutput);

    /**
     * Clears the lead(s) that this computer output to.
     * @param wfOutput The waveform whose computed channels are cleared
     */
    abstract protected void clearSingleWaveformOutput(Waveform wfOutput);

    private Waveform[] inputWaveforms;
    private Waveform[] outputWaveforms;
}
