/*
 * Fills the inherited coefficient arrays with a two-pole bandpass response that
 * AbstractDspIIRFilter.updateOutput applies to each channel; updateOutput calls
 * recalculateConstants only when the sampling rate changes, after storing the new rate in
 * samplingFrequency.
 */
package com.meldetec.ecg.data.dsp;

import com.meldetec.ecg.data.WaveformFactory;

public class DspIIRBandpassFilter extends AbstractDspIIRFilter {

    public DspIIRBandpassFilter(WaveformFactory waveformFactory, double centerFrequency, double bandwidth) {
        super(waveformFactory, centerFrequency, bandwidth);
    }

    @Override
    protected void recalculateConstants(float pointsPerMM) {
        double f = this.centerFrequency / this.samplingFrequency;
        double BW = this.bandwidth / this.samplingFrequency;

        double cos2pif = Math.cos(2 * Math.PI * f);

        // Poles sit at radius R, so a wider band pulls them inward; e.g. 1 Hz bandwidth at 250 Hz
        // sampling gives BW 0.004 and R 0.988.
        double R = 1 - (3 * BW);

        double K = (1 - (2 * R * cos2pif) + (R*R)) / (2 - (2 * cos2pif));

        this.feedForwardCoefficients[0] = 1.0f - (float)K;
        this.feedForwardCoefficients[1] = (float)(2 * (K-R) * cos2pif);
        this.feedForwardCoefficients[2] = (float)((R*R) - K);
        this.feedbackCoefficients[0] = Float.NaN;
        this.feedbackCoefficients[1] = (float)(2 * R * cos2pif);
        this.feedbackCoefficients[2] = (float)(-R*R);
    }
}
