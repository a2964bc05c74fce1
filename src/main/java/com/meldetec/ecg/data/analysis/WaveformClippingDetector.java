/*
 * Finds the longest run of samples on one channel that stay within the upper and lower limits read
 * from preferences. It then returns a new waveform holding just that index range. The static entry
 * point builds a detector and asks it for the run's start and end indexes. It then copies those
 * points into a fresh SimpleWaveform that carries the source's points-per-mm and time offset.
 */
package com.meldetec.ecg.data.analysis;

import android.content.Context;

import com.meldetec.ecg.data.SimpleWaveform;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.preferences.PreferencesHelper;

/**
 * Utility class & functions for detecting where in a waveform the signal is clipping, either going
 * above the upper threshold or below the lower threshold.
 */
public class WaveformClippingDetector {
    private final float upperClippingThresholdInMM;
    private final float lowerClippingThresholdInMM;

    public static Waveform getLargestNonClippingSegment(Context context, Waveform originalWaveform,
                                                        int channel) {
        Waveform segment = new SimpleWaveform(originalWaveform.getNumChannels());
        segment.setPointsPerMM(originalWaveform.getPointsPerMM());
        segment.setTimeOffset(originalWaveform.getTimeOffset());

        WaveformClippingDetector clippingDetector = new WaveformClippingDetector(context);
        // If no sample is within the limits, the indexes stay 0 and 0, so the result has the
        // channels but no points.
        SegmentIndexes indexes = clippingDetector.getLargestNonClippingSegment(originalWaveform, channel);

        int numChannels = originalWaveform.getNumChannels();
        for (int i = 0; i < numChannels; i++) {
            // The range found on one channel is applied to every channel, which keeps all channels
            // aligned sample for sample.
            for (int j = indexes.startIndex; j < indexes.endIndex; j++) {
                segment.addNewDataPoint(i, originalWaveform.getValue(i,j));
            }
        }
        return segment;
    }

    private WaveformClippingDetector(Context context) {
        upperClippingThresholdInMM = PreferencesHelper.getFloatPreference(context, "pref_key_upper_clipping_threshold_in_mm", 50.0F);
        lowerClippingThresholdInMM = PreferencesHelper.getFloatPreference(context, "pref_key_lower_clipping_threshold_in_mm", -50.0F);
    }

    private SegmentIndexes getLargestNonClippingSegment(Waveform waveform, int channel) {
        SegmentIndexes longestSegment = new SegmentIndexes();
        int segmentStart = 0, segmentEnd;
        boolean prevIsClipping = true;

        int numDataPoints = waveform.getNumDataPoints(channel);
        // Runs one step past the last sample and treats that step as clipping, so a run that
        // reaches the end is still closed and measured.
        for (int i = 0; i <= numDataPoints; i++) {
            boolean currentIsClipping = true;
            if (i < numDataPoints)
                currentIsClipping = isClipping(waveform.getValue(channel, i));

            // For example, with limits 50 and -50 and values 60, 10, 20, 70, 5, the runs [1,3) and
            // [4,5) are found and the first is kept; the strict comparison keeps the earliest of
            // equally long runs.
            if (prevIsClipping && !currentIsClipping) {
                // Starting a new segment
                segmentStart = i;
            }
            else if (!prevIsClipping && currentIsClipping) {
                // Ending the segment
                segmentEnd = i;

                // Check if this segment is the new longest one
                if (segmentEnd - segmentStart > longestSegment.length()) {
                    longestSegment.startIndex = segmentStart;
                    longestSegment.endIndex = segmentEnd;
                }
            }
            prevIsClipping = currentIsClipping;
        }

        return longestSegment;
    }

    private boolean isClipping(float value) {
        // A value equal to a limit counts as inside, and NaN compares false both ways, so it never
        // counts as clipping.
        return value > upperClippingThresholdInMM || value < lowerClippingThresholdInMM;
    }

    private static class SegmentIndexes {
        public int startIndex; // Inclusive
        public int endIndex; // Exclusive

        public int length() {
            return endIndex - startIndex;
        }
    }
}
