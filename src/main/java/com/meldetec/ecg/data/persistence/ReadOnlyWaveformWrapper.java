/*
 * Wraps a Waveform so that code holding the wrapper can read the data but not change it. Getters
 * forward to the wrapped instance, while each setter, addNewDataPoint, clear and clearChannel only
 * logs an error and returns without touching it.
 */
package com.meldetec.ecg.data.persistence;

import android.util.Log;

import com.meldetec.ecg.data.Waveform;

/**
 * Read-only Waveform wrapper: reads go to the wrapped Waveform, writes are logged and ignored
 */
public class ReadOnlyWaveformWrapper implements Waveform {
    /**
     * Only the reference is held, so changes made through other references to the same object show
     * up in every read here.
     */
    private Waveform realWaveform;

    public ReadOnlyWaveformWrapper(Waveform waveform) {
        this.realWaveform = waveform;
    }

    // Read-only access to Waveform states
    @Override
    public void setTimeOffset(int timeOffset) {
        Log.e("Meldetec", "ReadOnlyWaveformWrapper.setTimeOffset called!");
    }

    @Override
    public int getTimeOffset() { return this.realWaveform.getTimeOffset(); }

    @Override
    public int getNumChannels() { return this.realWaveform.getNumChannels(); }

    @Override
    public void addNewDataPoint(int channel, float signalPoint) {
        Log.e("Meldetec", "ReadOnlyWaveformWrapper.addNewDataPoint called!");
    }

    @Override
    public float getPointsPerMM() { return this.realWaveform.getPointsPerMM(); }

    @Override
    public void setPointsPerMM(float ppmm) {
        Log.e("Meldetec", "ReadOnlyWaveformWrapper.setPointsPerMM called!");
    }

    @Override
    public void setEncodingType(String encoding) {
        Log.e("Meldetec", "ReadOnlyWaveformWrapper.setEncodingType called!");
    }

    @Override
    public String getEncodingType() { return this.realWaveform.getEncodingType(); }

    @Override
    public void clear() {
        Log.e("Meldetec", "ReadOnlyWaveformWrapper.clear called!");
    }

    @Override
    public void clearChannel(int channel) {
        Log.e("Meldetec", "ReadOnlyWaveformWrapper.clearChannel called!");
    }

    @Override
    public int getNumDataPoints(int channel) { return this.realWaveform.getNumDataPoints(channel); }

    @Override
    public float getValue(int channel, int index) {
        // Channel and index ranges are whatever the wrapped waveform enforces; no checks are added
        // here.
        return this.realWaveform.getValue(channel, index);
    }
}
