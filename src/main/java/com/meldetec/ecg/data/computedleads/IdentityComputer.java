/*
 * Copies one input channel into one output channel, appending only the samples beyond the output's
 * current length, then copies the input's points-per-mm and time offset onto the output.
 */
package com.meldetec.ecg.data.computedleads;

import com.meldetec.ecg.data.Waveform;

public class IdentityComputer extends AbstractMultiWaveformLeadComputer {
    public IdentityComputer(int inputChannel, int outputChannel) {
        this.inputChannel = inputChannel;
        this.outputChannel = outputChannel;
    }

    @Override
    protected void updateSingleWaveformOutput(Waveform wfInput, Waveform wfOutput) {
        int numPrevOutputs =  wfOutput.getNumDataPoints(outputChannel);
        int numTotalInputs =  wfInput.getNumDataPoints(inputChannel);

        for (int i = numPrevOutputs; i < numTotalInputs; i++) {
            wfOutput.addNewDataPoint(outputChannel, wfInput.getValue(inputChannel, i));
        }
        wfOutput.setPointsPerMM(wfInput.getPointsPerMM());
        wfOutput.setTimeOffset(wfInput.getTimeOffset());
    }

    @Override
    protected void clearSingleWaveformOutput(Waveform wfOutput) {
        // After clearing, the next update recopies every input sample because the output count is
        // back to zero.
        wfOutput.clearChannel(outputChannel);
    }

    private final int inputChannel;
    private final int outputChannel;
}
