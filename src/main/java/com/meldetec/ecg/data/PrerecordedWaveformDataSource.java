package com.meldetec.ecg.data;

/**
 * This class represents a WaveformDataSource for prerecorded data (e.g., from
 * a local file or data that has been saved to a database).
 */
public interface PrerecordedWaveformDataSource {
    /**
     * Begins playback; the shown implementation restarts from the first point on every call.
     */
    void start();
    void stop();
}
