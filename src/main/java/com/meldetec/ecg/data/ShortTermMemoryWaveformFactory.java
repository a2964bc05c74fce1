package com.meldetec.ecg.data;

/**
 * A factory for Waveform objects that create ShortTermMemoryWaveform instances.
 */
public class ShortTermMemoryWaveformFactory implements WaveformFactory {
    /**
     * Null until setEncodingType is called; while null, created waveforms keep their own default
     * of raw.
     */
    private String encodingType;

    /**
     * createWaveform allocates a new ShortTermMemoryWaveform objects using the
     * specified number of channels.
     *
     * @param numChannels The number of channels for the created object.
     *
     * @return A Waveform object (a ShortTermMemoryWaveform instance).
     */
    public Waveform createWaveform(int numChannels) {
        ShortTermMemoryWaveform newWaveform = new ShortTermMemoryWaveform(numChannels);
        // Applies only to waveforms created after the setter call; ones already created keep their
        // type.
        if (encodingType != null) {
            newWaveform.setEncodingType(this.encodingType);
        }
        return newWaveform;
    }

    /**
     * setEncodingType allows external code to specify the encoding type to use
     * for generated Waveforms.
     *
     * @param encodingType The name of the encoding type to use for Waveforms.
     */
    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }
}
