package com.meldetec.ecg.data;

/**
 * The Waveform interface represents configurable N-channel signal
 * (e.g., waveform) data, along with associated parameters such as
 * the number of channels used to store the signal data, the number of
 * points per millimeter in that waveform, etc.
 */
public interface Waveform {

    /**
     * Both shown implementations start with this encoding. Indices count from 0 since the last
     * clear. An out-of-range index reads NaN in ShortTermMemoryWaveform but 0.0f in
     * SimpleWaveform. NaN is also written for packets lost by WaveformByteStreamDecoder and for
     * channels missing from a replayed waveform.
     */
    public static final String ENCODING_TYPE_RAW = "raw";
    /**
     * Implementations store whatever string is set, without checking it against these constants.
     */
    public static final String ENCODING_TYPE_PRE_COMPUTED_UNSYNCHRONIZED_V = "pre-computed-unsync-v";

    /**
     * setTimeOffset allows the external caller to store the unix time
     * timestamp (in seconds) for this Waveform's index 0.
     *
     * @param timeOffset The unix timestamp (in seconds) of element 0 of
     *                   this Waveform.
     */
    void setTimeOffset(int timeOffset);

    /**
     * getTimeOffset returns the unix time offset (in seconds) for this
     * Waveform's index 0.
     *
     * @return the unix timestamp (in seconds) of element 0 of this Waveform.
     */
    int getTimeOffset();

    /**
     * getNumChannels returns the number of channels allocated for this Waveform.
     *
     * @return the number of channels allocated for this Waveform.
     */
    int getNumChannels();

    /**
     * addNewDataPoint allows external code to add signal data points to
     * this Waveform object.
     *
     * @param channel     The signal channel [0..getNumChannels()) to write the
     *                    new data point into.
     * @param signalPoint The new data point to store in the channel at the
     *                    current time point + 1.
     */
    void addNewDataPoint(int channel, float signalPoint);

    /**
     * getPointsPerMM returns the length of one millimeter in this channel
     * measured in number of data points.
     *
     * @return The length of one millimeter in this channel, measured in number
     * of data points.
     */
    float getPointsPerMM();

    /**
     * setPointsPerMM allows this Waveform to store the length of one
     * millimeter in this channel measured in number of data points.
     *
     * @param pointsPerMM The length of one millimeter in this channel,
     *                    measured in number of data points.
     */
    void setPointsPerMM(float pointsPerMM);

    /**
     * getEncodingType returns the encoding used for this Waveform's data. Some
     * types of Waveforms do not store raw data but instead store computed
     * values that do not have a direct relationship to raw signal values.
     * This function allows clients of this class to understand which kind of
     * raw or processed data is stored in this Waveform's signal channels.
     *
     * @return The encoding type for all channels in this Waveform.
     * Raw signals use the encoding type "raw". Computed channels use
     * other encoding types, which are defined in the collection of
     * ENCODING_TYPE_* constants in this interface.
     */
    String getEncodingType();

    /**
     * setEncodingType allows client code to store the name of the encoding
     * format used for this Waveform.
     *
     * @param encodingType The encoding type to use to store
     *                     this Waveform's signal data. Raw data always has
     *                     encoding type "raw", and computed signals use other
     *                     encoding types defined in one of the ENCODING_TYPE*
     *                     constants in this interface.
     */
    void setEncodingType(String encodingType);

    /**
     * clear deletes all of the signal data stored in this Waveform.
     */
    void clear();

    /**
     * clearChannel deletes all signal data for the specified channel stored
     * in this Waveform.
     *
     * @param channel The channel (in the range [0, getNumChannels()) to
     *                delete the data from.
     */
    void clearChannel(int channel);

    /**
     * getNumDataPoints returns the total number of data points stored in
     * a specific channel.
     *
     * @param channel The channel to get the number of data points for.
     * @return The number of data points in this channel.
     */
    int getNumDataPoints(int channel);

    /**
     * getValue retrieves a signal value from a specific channel and data
     * point index.
     *
     * @param channel The signal channel [0..getNumChannels()) to retrieve
     *                the value from.
     * @param index   The index of the data point in the channel to retrieve.
     * @return The data point value at the specified index in the specified
     * channel.
     */
    float getValue(int channel, int index);
}
