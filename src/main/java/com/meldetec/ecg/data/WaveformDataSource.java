package com.meldetec.ecg.data;

/**
 * A WaveformDataSource is a class that can generate Waveform objects
 * (e.g., objects implementing the Waveform interface) from an external
 * data source that may be at least partially asynchronous (e.g., an external
 * process writes data into a stream or data is loaded asynchronously from
 * a video, from a Bluetooth source, etc.) but where the the format of the
 * Waveform data is synchronized (e.g., using an absolute time or data sequence
 * number).
 */
public interface WaveformDataSource {
    /**
     * processBytesIfAvailable allows WaveformDataSources to convert raw bytes
     * into packets.
     */
    public void processBytesIfAvailable();

    /**
     * hasWaveformData returns true if the WaveformDataSource has data that
     * has been successfully decoded into a Waveform object.
     * This method is used for control flow/signalling purposes.
     *
     * @return true if the WaveformDataSource has data; false otherwise.
     */
    public boolean hasWaveformData();

    /**
     * getWaveformData retrieves a new Waveform store its data in the Waveform
     * object provided in the output parameter.
     *
     * @param outputWaveform The Waveform object to write the data from the
     *                       decoded signal.
     */
    public void getWaveformData(Waveform outputWaveform);
}
