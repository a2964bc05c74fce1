package com.meldetec.ecg.data;

/**
 * A factory for Waveform objects that create SimpleWaveform instances.
 */
public class SimpleWaveformFactory implements WaveformFactory {
    /**
     * While null, created waveforms keep their constructor default of raw.
     */
    private String encodingType;

    /**
     * createWaveform allocates a new SimpleWaveform objects using the specified
     * number of channels.
     *
     * @param numChannels The number of channels for the created object.
     *
     * @return A Waveform object (a SimpleWaveform instance).
     */
    public Waveform createWaveform(int numChannels) {
        SimpleWaveform newWaveform = new SimpleWaveform(numChannels);
        // Only waveforms created after setEncodingType get the new type; earlier ones keep theirs.
        if (encodingType != null) {
            newWaveform.setEncodingType(encodingType);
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
