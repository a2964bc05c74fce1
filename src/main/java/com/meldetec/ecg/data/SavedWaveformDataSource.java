package com.meldetec.ecg.data;

import android.util.Log;

/**
 * This class is used to provide a WaveformDataSource that cycles through
 * saved waveform data in an endless loop.
 */

public class SavedWaveformDataSource implements WaveformDataSource, PrerecordedWaveformDataSource {
    /**
     * 200 / 10 = 20. While running, hasWaveformData reports data 19 times and then false once, so
     * each drain loop in the caller ends after at most 19 points.
     */
    private static final int SAMPLES_PER_CYCLE = 200 / 10;
    private static final int TIME_BETWEEN_CYCLES_IN_MS = 1;
    private Waveform inputWaveform;
    private int inputWaveformIndex;
    private int cycleCount;
    private boolean running;

    /**
     * SavedWaveformDataSource represents a WaveformDataSource that replays
     * the data points of a saved Waveform.
     *
     * @param waveform Waveform object containing the waveform to replay.
     */
    public SavedWaveformDataSource(Waveform waveform) {
        if (waveform == null) {
            throw new NullPointerException("Waveform must be set");
        }

        inputWaveform = waveform;
        running = false;
        reset();
    }

    /**
     * processBytesIfAvailable allows WaveformDataSources to convert raw bytes
     * into packets.
     */
    public void processBytesIfAvailable() {

    }

    /**
     * hasWaveformData returns true if the WaveformDataSource has data that
     * has been successfully decoded into a Waveform object.
     * This method is used for control flow/signalling purposes.
     *
     * @return true if the WaveformDataSource has data; false otherwise.
     */
    public boolean hasWaveformData() {
        // Always false when stopped, so callers that check it first replay nothing.
        if (this.running) {
            // report no data once every SAMPLES_PER_CYCLE calls so that a cycle ends
            cycleCount = (cycleCount + 1) % SAMPLES_PER_CYCLE;
            return (cycleCount != 0);
        }
        return false;
    }

    /**
     * getWaveformData retrieves a new Waveform store its data in the Waveform
     * object provided in the output parameter.
     *
     * @param outputWaveform The Waveform object to write the data from the
     *                       decoded signal.
     */
    public void getWaveformData(Waveform outputWaveform) {
        if (outputWaveform == null) {
            Log.e("Meldetec", "Cannot write waveform data because output waveform " +
                    "is null");
            return;
        }

        for (int c = 0; c < outputWaveform.getNumChannels(); ++c) {
            Float newDatapoint = Float.NaN;
            if (c < this.inputWaveform.getNumChannels()) {
                newDatapoint = this.inputWaveform.getValue(c, this.inputWaveformIndex);
            }
            outputWaveform.addNewDataPoint(c, newDatapoint);
        }
        outputWaveform.setPointsPerMM(this.inputWaveform.getPointsPerMM());

        // Wraps to 0 after the last point, and the length of channel 0 sets the loop length for
        // every channel. If channel 0 is empty, this throws ArithmeticException.
        inputWaveformIndex = (inputWaveformIndex + 1) % this.inputWaveform.getNumDataPoints(0);

        try {
            // Pauses 1 ms per point, which paces the replay.
            Thread.sleep(TIME_BETWEEN_CYCLES_IN_MS, 0);
        } catch (InterruptedException e) {
            // Do nothing if sleep gets interrupted
        }
    }

    /**
     * start starts playing the saved waveform from the beginning, looping
     * in an endless cycle.
     */
    public void start() {
        // Every start replays from the first point, not from where stop left off.
        reset();
        this.running = true;
    }

    /**
     * stop stops the playback of the waveform.
     */
    public void stop() {
        this.running = false;
    }

    private void reset() {
        inputWaveformIndex = 0;
        cycleCount = 0;
    }
}
