package com.meldetec.ecg.data;

/**
 * An implementation of the Waveform interface that allocates a finite-sized
 * buffer for each signal channel.  Buffers that are full will discard older
 * data points before allocating buffer space for new data points.
 */
public class ShortTermMemoryWaveform implements Waveform {
    /**
     * Each channel allocates its full ring of 67000 floats at construction. Indices passed to
     * getValue are absolute counts since the last clear, not ring positions.
     */
    private static final int BUFFER_SIZE = 67000;
    /**
     * The 1000 slots just ahead of the write position are treated as gone even though they are
     * still stored, so about 66000 of the most recent points are readable.
     */
    private static final int BUFFER_INVALIDATION_WINDOW = 1000;
    private float[][] signals;
    private int timeOffset;
    private int[] nextWriteBufferIndex;
    private int[] bufferHeadIndex;
    private float pointsPerMM;
    private String encodingType;

    /**
     * Constructs a Waveform that stores float-valued signal points
     * as raw data.
     */
    public ShortTermMemoryWaveform(int numberOfChannels) {
        // Zero channels is allowed; a negative count throws NegativeArraySizeException.
        signals = new float[numberOfChannels][];
        nextWriteBufferIndex = new int[numberOfChannels];
        bufferHeadIndex = new int[numberOfChannels];
        for (int i = 0; i < numberOfChannels; ++i) {
            signals[i] = new float[BUFFER_SIZE];
            nextWriteBufferIndex[i] = 0;
            bufferHeadIndex[i] = 0;
        }
        this.encodingType = Waveform.ENCODING_TYPE_RAW;
    }

    /**
     * addNewDataPoint allows external code to add signal data points to
     * the Waveform object.
     *
     * @param channel     The signal channel [0..getNumChannels()) to write the
     *                    new data point into.
     * @param signalPoint The new data point to store in the channel at the
     *                    current time point + 1.
     */
    public void addNewDataPoint(int channel, float signalPoint) {
        // The channel is not checked; an out-of-range one throws ArrayIndexOutOfBoundsException.
        signals[channel][nextWriteBufferIndex[channel]] = signalPoint;
        nextWriteBufferIndex[channel]++;
        // On wrap, bufferHeadIndex advances by one ring length, so an absolute index always equals
        // bufferHeadIndex plus the ring slot. It is an int and goes negative after about 2.1
        // billion points.
        if (nextWriteBufferIndex[channel] >= BUFFER_SIZE) {
            nextWriteBufferIndex[channel] -= BUFFER_SIZE;
            bufferHeadIndex[channel] += BUFFER_SIZE;
        }
    }

    /**
     * getValue retrieves a signal value from a specific channel and data point
     * index.
     *
     * @param channel The signal channel [0..getNumChannels()) to retrieve the
     *                value from.
     * @param index   The index of the data point in the channel to retrieve.
     * @return The data point value at the specified index in the specified
     * channel.
     */
    public float getValue(int channel, int index) {
        if (index < 0) {
            return Float.NaN;
        }

        int bufferHead = this.bufferHeadIndex[channel];
        int bufferNextWritePos = this.nextWriteBufferIndex[channel];
        // Current lap. Example: with head 67000 and next 3000, indices 67000..69999 read slots
        // 0..2999.
        if (index >= bufferHead && index < bufferHead + bufferNextWritePos) {
            return signals[channel][index - bufferHead];
        } else if (index < bufferHead) {
            // Previous lap. With head 67000 and next 3000, the bound is 67000 + 3000 + 1000 -
            // 67000 = 4000, so index 4001 reads slot 4001 and index 4000 returns NaN.
            if (index > bufferHead + bufferNextWritePos + BUFFER_INVALIDATION_WINDOW - BUFFER_SIZE) {
                return signals[channel][index - bufferHead + BUFFER_SIZE];
            } else {
                return Float.NaN;
            }
        } else {
            // Indices not yet written return NaN.
            return Float.NaN;
        }
    }

    /**
     * getPointsPerMM returns the length of one millimeter in this channel
     * measured in number of data points.
     *
     * @return The length of one millimeter in this channel, measured in
     * number of data points.
     */
    public float getPointsPerMM() {
        return pointsPerMM;
    }

    /**
     * setPointsPerMM allows this Waveform to store the length of one
     * millimeter in this channel measured in number of data points.
     *
     * @param pointsPerMM The length of one millimeter in this channel,
     *                    measured in number of data points.
     */
    public void setPointsPerMM(float pointsPerMM) {
        this.pointsPerMM = pointsPerMM;
    }

    /**
     * clear deletes all of the signal data stored in this Waveform.
     */
    public void clear() {
        // Only the counters are reset, so every index reads NaN until it is rewritten. Time
        // offset, points per mm and encoding type are kept.
        int numChannels = signals.length;
        for (int channel = 0; channel < numChannels; channel++) {
            nextWriteBufferIndex[channel] = 0;
            bufferHeadIndex[channel] = 0;
        }
    }

    /**
     * clearChannel deletes all signal data for the specified channel stored
     * in this Waveform.
     *
     * @param channel The channel (in the range [0, getNumChannels()) to
     *                delete the data from.
     */
    public void clearChannel(int channel) {
        nextWriteBufferIndex[channel] = 0;
        bufferHeadIndex[channel] = 0;
    }

    /**
     * getNumDataPoints returns the total number of data points stored at the
     * specified index in each channel.
     *
     * @param channel The channel to get the number of data points for.
     * @return The number of data points in this channel.
     */
    public int getNumDataPoints(int channel) {
        // Counts every point written since the last clear, including overwritten ones, so it can
        // exceed 67000 while the oldest indices return NaN.
        return (bufferHeadIndex[channel] + nextWriteBufferIndex[channel]);
    }

    /**
     * setTimeOffset allows the external caller to store the unix time
     * timestamp (in seconds) for this Waveform's index 0.
     *
     * @param timeOffset The unix timestamp (in seconds) of Element 0 of
     *                   this Waveform.
     */
    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * getTimeOffset returns the unix time offset (in seconds) for this
     * waveform's index 0.
     *
     * @return the unix timestamp (in seconds) of element 0 of this waveform.
     */
    public int getTimeOffset() {
        return timeOffset;
    }

    /**
     * getNumChannels returns the number of channels allocated for this
     * Waveform.
     *
     * @return the number of channels allocated for this Waveform.
     */
    public int getNumChannels() {
        return signals.length;
    }

    /**
     * getEncodingType returns the encoding used for this segment's data. Some
     * types of leads do not store raw data but instead store computed values
     * that do not have a direct relationship to raw signal values. This
     * function allows clients of this class to understand which kind of raw
     * or processed data is stored in this segment's channels.
     *
     * @return The encoding type for all channels in this segment.
     * Raw signals use the encoding type "raw". Computed channels use
     * other encoding types, which are defined in the collection of
     * ENCODING_TYPE_* constants in the Waveform interface.
     */
    public String getEncodingType() {
        return this.encodingType;
    }

    /**
     * setEncodingType allows client code to store the name of the encoding
     * format used for this waveform.
     *
     * @param encodingType The encoding type to use to store
     *                     this Waveform's signal data. Raw data always has
     *                     encoding type "raw", and computed signals use other
     *                     encoding types defined in one of the ENCODING_TYPE*
     *                     constants in the Waveform interface.
     */
    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }
}
