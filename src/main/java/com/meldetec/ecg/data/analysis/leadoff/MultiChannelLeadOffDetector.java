/*
 * Decides which output channels have their leads off by checking, for each input channel, whether
 * its recent signal ever swings clearly away from its mean. leadOffChannels calls computeLeadOff,
 * which smooths the last 50 mm of each input with 20-point moving sums and measures their spread.
 * For a flat input it marks every output mapped to that input as invalid. Recomputation waits for
 * 25 mm of new data, so calls in between return the previous result.
 */
package com.meldetec.ecg.data.analysis.leadoff;

import android.util.Log;

import com.meldetec.ecg.data.Waveform;

public class MultiChannelLeadOffDetector implements LeadOffDetector {

    public MultiChannelLeadOffDetector(int numInputChannels, int numOutputChannels,
                                       int[][] inputOutputMappings, Waveform inputWaveforms) {
        this.inputOutputMappings = inputOutputMappings;
        this.inputWaveforms = inputWaveforms;
        this.numInputChannels = numInputChannels;
        this.numOutputChannels = numOutputChannels;

        // A mismatch is only logged, and construction carries on with the given count.
        if (numInputChannels != inputWaveforms.getNumChannels()) {
            Log.e("Meldetec", "MultiChannelLeadOffDetector initialized incorrectly: "
                    + numInputChannels + " channels specified, but "
                    + inputWaveforms.getNumChannels() + " provided!");
        }

        inputBuffers = new float[numInputChannels][];
        for (int i = 0; i < numInputChannels; i++) {
            inputBuffers[i] = new float[2500];
        }

        inputsValid = new boolean[numInputChannels];
        outputsValid = new boolean[numOutputChannels];
        for (int i = 0; i < numOutputChannels; i++) {
            // All outputs start valid, so calls made before the first computation report no
            // channels off.
            outputsValid[i] = true;
        }
    }

    @Override
    public int[] leadOffChannels() {
        computeLeadOff();

        int count = 0;
        for (boolean b : outputsValid) {
            if (!b) {
                count++;
            }
        }

        // Indices come out in ascending order, and an empty array means every output is on.
        int[] arr = new int[count];
        int idx = 0;
        for (int i = 0; i < outputsValid.length; i++) {
            if (!outputsValid[i]) {
                arr[idx] = i;
                idx++;
        }
        }
        return arr;
    }

    private float getWaveformValueIgnoreNaN(Waveform waveform, int channel, int index) {
        // NaN values are treated as zero here
        float v = waveform.getValue(channel, index);
        // Replacing NaN stops one missing sample from turning every later running sum in the
        // buffer into NaN.
        return (Float.isNaN(v)) ? 0.0f : v;
    }

    private void computeLeadOff() {
        // Look at the most recent detection window, plus the extra points needed for smoothing.
        // Note that end is exclusive
        int numDataPoints = inputWaveforms.getNumDataPoints(0);
        windowSizeInDataPoints = (int)(inputWaveforms.getPointsPerMM() * WINDOW_SIZE_FOR_DETECTION_IN_MM);

        // Example at 10 points per mm: the window is 500 points, so with 1000 points begin is 480
        // and there are 500 sums; with 100 points begin is 0 and the window shrinks to 80.
        int begin = Math.max(0, numDataPoints - windowSizeInDataPoints - INPUT_SMOOTHING_WINDOW_SIZE);
        int end = numDataPoints;
        windowSizeInDataPoints = end - begin - INPUT_SMOOTHING_WINDOW_SIZE;

        // Fewer than 21 points give no full sum. With lastIndexUpdated at -1 and 10 points per mm,
        // the first pass waits for 249 points, and after a pass at 1000 the next waits for 1250.
        if (windowSizeInDataPoints < 1) {
            return;
        }
        else if (lastIndexUpdated > numDataPoints - CHECK_EVERY_X_MM * inputWaveforms.getPointsPerMM()) {
            // It is not worth updating again so soon, just return.
            return;
        }

        // Reset all outputs to valid before recomputing
        for (int i = 0; i < numOutputChannels; i++) {
            // The reset means only channels found flat in this pass are reported, so earlier
            // results do not linger.
            outputsValid[i] = true;
        }

        // Ensure enough buffer is allocated in the input buffers
        if (windowSizeInDataPoints > inputBuffers[0].length) {
            for (int i = 0; i < inputBuffers.length; i++) {
                inputBuffers[i] = new float[windowSizeInDataPoints];
            }
        }

        for (int ii = 0; ii < numInputChannels; ++ii) {
            inputsValid[ii] = false;
            inputBuffers[ii][0] = 0;
            // Smooth the input with a sliding window sum
            for (int i = 0; i < INPUT_SMOOTHING_WINDOW_SIZE; ++i) {
                inputBuffers[ii][0] += getWaveformValueIgnoreNaN(inputWaveforms, ii, begin + i);
            }
            // Each following entry adds the next point entering the window and removes the one leaving it
            for (int i = 1; i < windowSizeInDataPoints; ++i) {
                // Entry i holds the sum of the 20 points starting at begin + i, so the last entry
                // ends at end - 1; buffers only ever grow.
                inputBuffers[ii][i] = inputBuffers[ii][i - 1]
                        + getWaveformValueIgnoreNaN(inputWaveforms, ii, begin + INPUT_SMOOTHING_WINDOW_SIZE + i - 1)
                        - getWaveformValueIgnoreNaN(inputWaveforms, ii, begin + i - 1);
            }

            float ssq = 0.0f;
            float mean = 0.0f;
            for (int i = 0; i < windowSizeInDataPoints; ++i) {
                mean += inputBuffers[ii][i];
            }
            mean /= windowSizeInDataPoints;
            // When calculating the SSQ (i.e., sum squared) let's remove the mean first.
            for (int i = 0; i < windowSizeInDataPoints; ++i) {
                float diff = inputBuffers[ii][i] - mean;
                ssq += diff * diff;
            }
            ssq /= windowSizeInDataPoints;
            // Calculate the sqrt to get standard-deviation, with a cutoff so we can handle quiet signals
            float deviation = (float)Math.sqrt(ssq);
            // The cutoff applies to 20-point sums, so the floor of 20 is an average offset of 1
            // unit per point; a flat input gives deviation 0 and is marked off.
            float cutoff = Math.max(2 * deviation, WAVEFORM_MAX_MIN_THRESHOLD);
            for (int i = 0; i < windowSizeInDataPoints; i++) {
                if (Math.abs(inputBuffers[ii][i] - mean) > cutoff) {
                    inputsValid[ii] = true;
                    break;
                }
            }

            if (!inputsValid[ii]) {
                for (int x : inputOutputMappings[ii]) {
                    outputsValid[x] = false;
                }
            }
        }

        // This is set only after a full pass, because the early returns leave it unchanged.
        lastIndexUpdated = numDataPoints;


    }
    private final static float WINDOW_SIZE_FOR_DETECTION_IN_MM = 50.0f;
    private final static int INPUT_SMOOTHING_WINDOW_SIZE = 20;
    private final static float CHECK_EVERY_X_MM = 25;
    private final static float WAVEFORM_MAX_MIN_THRESHOLD = 20.0f;
    private Waveform inputWaveforms;
    float[][] inputBuffers;

    private int numInputChannels;
    private int numOutputChannels;

    private int[][] inputOutputMappings;
    private int lastIndexUpdated = -1;
    private int windowSizeInDataPoints;
    private boolean[] inputsValid;
    private boolean[] outputsValid;
}
