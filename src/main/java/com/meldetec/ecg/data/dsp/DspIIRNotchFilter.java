/*
 * Fills the inherited coefficient arrays with a notch response that
 * AbstractDspIIRFilter.updateOutput applies, recomputed from both frequencies normalized by
 * samplingFrequency whenever that rate changes.
 */
package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.WaveformFactory;

public class DspIIRNotchFilter extends AbstractDspIIRFilter {

    public DspIIRNotchFilter(WaveformFactory waveformFactory, double centerFrequency, double bandwidth) {
        super(waveformFactory, centerFrequency, bandwidth);
    }

    @Override
    protected void recalculateConstants(float pointsPerMM) {
        double f = this.centerFrequency / this.samplingFrequency;
        double BW = this.bandwidth / this.samplingFrequency;

        double cos2pif = Math.cos(2 * Math.PI * f);

        double R = 1 - (3 * BW);

        // K scales the numerator so the gain at zero frequency is exactly one, while its zeros at
        // angle 2πf on the unit circle null the center frequency.
        double K = (1 - (2 * R * cos2pif) + (R*R)) / (2 - (2 * cos2pif));

        this.feedForwardCoefficients[0] = (float)K;
        this.feedForwardCoefficients[1] = (float)(-2 * K * cos2pif);
        this.feedForwardCoefficients[2] = (float)K;
        this.feedbackCoefficients[0] = Float.NaN;
        this.feedbackCoefficients[1] = (float)(2 * R * cos2pif);
        this.feedbackCoefficients[2] = (float)(-R*R);
    }

}
