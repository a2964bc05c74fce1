package com.meldetec.ecg.data.analysis;

import android.content.Context;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.preferences.PreferencesHelper;

/**
 * Utility class for judging the incoming signal quality from how long it has gone without clipping.
 */
public class WaveformUsabilityDetector {

    /**
     * Both index arrays start at 0, so until a clipping sample is found every sample counts as
     * usable.
     */
    public WaveformUsabilityDetector(Context context, Waveform waveform) {
        upperClippingThresholdInMM = PreferencesHelper.getFloatPreference(context, "pref_key_upper_clipping_threshold_in_mm", 15.0F);
        lowerClippingThresholdInMM = PreferencesHelper.getFloatPreference(context, "pref_key_lower_clipping_threshold_in_mm", -25.0F);

        this.waveform = waveform;
        this.lastInvalidIndexes = new int[waveform.getNumChannels()];
        this.lastScannedIndexes = new int[waveform.getNumChannels()];
    }

    /**
     * Returns how many samples lie from the most recent clipping sample to the end, that sample
     * included; a channel at or past the channel count gives 0. With 10 samples and the last clip
     * at index 7 this returns 3.
     */
    public synchronized int getNumUsableSamples(int channel) {
        if (channel >= waveform.getNumChannels()) return 0;

        int numSamples = waveform.getNumDataPoints(channel);
        if (lastScannedIndexes[channel] < numSamples)
            scan(channel, numSamples);
        // lastInvalidIndexes is always below the scanned end, so this is non-negative
        return numSamples - lastInvalidIndexes[channel];
    }

    /**
     * Each call starts its own polling thread, and the handler is called at most once, on that
     * thread rather than the caller's. Interrupting the returned thread stops the polling.
     */
    public Thread notifyOnGoodNews(int channel, int numGoodSamplesRequired, WaveformLooksGoodHandler handler, int testIntervalMs) {
        WaveformUsabilityDetector.WaveformUsabilityCheckThread usabilityThread = new WaveformUsabilityCheckThread(this,
                channel, testIntervalMs, handler, numGoodSamplesRequired);
        usabilityThread.start();
        return usabilityThread;
    }

    // endIndex is exclusive; scans backwards for the most recent clipping sample
    private void scan(int channel, int endIndex) {
        int startIndex = lastScannedIndexes[channel];
        if (startIndex >= endIndex) return;

        // The range is marked scanned before searching, so it is not searched again even when no
        // clip is found in it.
        lastScannedIndexes[channel] = endIndex;

        // Going backwards, the first clip found is the latest one, so older samples need not be
        // checked. If none is found, the previous clip index stays.
        for (int i = endIndex - 1; i >= startIndex; i--) {
            float value = waveform.getValue(channel, i);
            if (value > upperClippingThresholdInMM || value < lowerClippingThresholdInMM) {
                lastInvalidIndexes[channel] = i;
                return;
            }
        }
    }

    public interface WaveformLooksGoodHandler {
        void onWaveformLooksGood();
    }

    /**
     * Polls the detector every testInterval ms until enough usable samples have arrived, running
     * is cleared or the thread is interrupted.
     */
    private class WaveformUsabilityCheckThread extends Thread {
        private WaveformUsabilityDetector detector;
        private final int channel;
        private final int testInterval;
        private WaveformUsabilityDetector.WaveformLooksGoodHandler handler;
        private final int numGoodSamplesRequired;
        private boolean running = true;

        public WaveformUsabilityCheckThread(WaveformUsabilityDetector detector, int channel,
                                            int testInterval, WaveformUsabilityDetector.WaveformLooksGoodHandler handler,
                                            int numGoodSamplesRequired) {
            super();

            this.detector = detector;
            this.channel = channel;
            this.testInterval = testInterval;
            this.handler = handler;
            this.numGoodSamplesRequired = numGoodSamplesRequired;
        }

        public void stopRunning() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                if (detector.getNumUsableSamples(channel) >= numGoodSamplesRequired) {
                    handler.onWaveformLooksGood();
                    break;
                }
                try {
                    // An interrupt is logged and ends the polling.
                    Thread.sleep(testInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    private final float upperClippingThresholdInMM;
    private final float lowerClippingThresholdInMM;

    private Waveform waveform;
    /**
     * Per channel, the index of the latest clipping sample found so far.
     */
    private int[] lastInvalidIndexes;
    /**
     * Per channel, the exclusive end of the range already scanned.
     */
    private int[] lastScannedIndexes;

}
