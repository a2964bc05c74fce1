package com.meldetec.ecg.data;

/**
 * A factory for creating Waveform objects.
 */
public interface WaveformFactory {
    /**
     * createWaveform allocates a new Waveform objects using the specified
     * number of channels.
     *
     * @param numChannels The number of channels for the created object.
     *
     * @return A Waveform object
     */
    public Waveform createWaveform(int numChannels);

    /**
     * setEncodingType allows external code to specify the encoding type to use
     * for generated Waveforms.
     *
     * @param encodingType The name of the encoding type to use for Waveforms.
     */
    public void setEncodingType(String encodingType);
}
