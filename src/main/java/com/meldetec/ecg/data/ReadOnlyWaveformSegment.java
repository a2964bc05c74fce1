package com.meldetec.ecg.data;

/**
 * This is a read-only segment of a Waveform (i.e., it only includes data
 * points starting at startIndex and ending with but not including endIndex).
 * It does not permit data to be added because we do not actually store any
 * data in this object--all data is stored in the realWaveform object.
 */
public class ReadOnlyWaveformSegment implements Waveform {
    /**
     * Holds a reference to the source, not a copy, so points added to the source later are visible
     * through this segment.
     */
    private Waveform realWaveform;
    private int startIndex;
    private int endIndex;

    /**
     * Constructs a ReadOnly segment of a Waveform that has data points from
     * startIndex up to (but not including) endIndex.
     *
     * @param input The source Waveform to extract data from.
     * @param startIndex The index of the first data point.
     * @param endIndex The index that is one beyond the last data point in this
     *                 segment.
     */
    public ReadOnlyWaveformSegment(Waveform input, int startIndex, int endIndex) {
        // Neither index is checked against the source; an endIndex below startIndex makes
        // getNumDataPoints negative.
        realWaveform = input;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * setTimeOffset is not implemented because this class is read-only.
     */
    public void setTimeOffset(int timeOffset) {

    }

    /**
     * getTimeOffset returns the unix time offset (in seconds) for this
     * segment's index 0.
     *
     * @return the unix timestamp (in seconds) of element 0 of this segment.
     */
    public int getTimeOffset() {
        // Passed through unchanged: this is the source's offset for its own index 0, not shifted
        // by startIndex.
        return realWaveform.getTimeOffset();
    }

    /**
     * getNumChannels returns the number of channels allocated for this segment.
     *
     * @return the number of channels allocated for this segment.
     */
    public int getNumChannels() {
        return realWaveform.getNumChannels();
    }

    /**
     * addNewDataPoint is not implemented because this class is read-only.
     */
    public void addNewDataPoint(int channel, float signalPoint) {

    }

    /**
     * getPointsPerMM returns the length of one millimeter in this channel
     * measured in number of data points.
     *
     * @return The length of one millimeter in this channel, measured in number
     *         of data points.
     */
    public float getPointsPerMM() {
        return realWaveform.getPointsPerMM();
    }

    /**
     * setPointsPerMM is not implemented because this class is read-only.
     */
    public void setPointsPerMM(float pointsPerMM) {

    }

    /**
     * getEncodingType returns the encoding used for this segment's data. Some
     * types of leads do not store raw data but instead store computed values
     * that do not have a direct relationship to raw signal values. This
     * function allows clients of this class to understand which kind of raw
     * or processed data is stored in this segment's channels.
     *
     * @return The encoding type for all channels in this segment.
     *         Raw signals use the encoding type "raw". Computed channels use
     *         other encoding types, which are defined in the collection of
     *         ENCODING_TYPE_* constants in the Waveform interface.
     */
    public String getEncodingType() {
        return realWaveform.getEncodingType();
    }

    /**
     * setEncodingType is not implemented because this class is read-only.
     */
    public void setEncodingType(String encodingType) {

    }

    /**
     * clear is not implemented because this class is read-only.
     */
    public void clear() {

    }

    /**
     * clearChannel is not implemented because this class is read-only.
     */
    public void clearChannel(int channel){

    }

    /**
     * getNumDataPoints returns the number of data points that fall within
     * this segment's index range.
     *
     * @param channel The channel to get the number of data points for.
     *
     * @return The number of data points in this channel.
     */
    public int getNumDataPoints(int channel) {
        // The channel argument is ignored, so every channel reports the same length. Example:
        // startIndex 100 and endIndex 250 give 150 points.
        return this.endIndex - this.startIndex;
    }

    /**
     * getValue retrieves a signal value from a specific channel and data point
     * index.
     *
     * @param channel The signal channel to retrieve the value from.
     * @param index The index of the data point in the channel to retrieve.
     *              Note that this method uses the index number assuming that
     *              this segment starts with index 0, and this class internally
     *              handles the correct offset to put this value in the
     *              correct part of the wrapped waveform.
     *
     * @return The data point value at the specified index in the specified
     *         channel.
     */
    public float getValue(int channel, int index) {
        // Segment index 0 maps to source index startIndex, so with startIndex 100, index 5 reads
        // source point 105. The index is not limited to the segment, so indices past the end read
        // from the source.
        return this.realWaveform.getValue(channel, startIndex + index);
    }
}
