package com.meldetec.ecg.data;

import android.util.Log;

import java.util.ArrayList;

/**
 * An implementation of the Waveform interface that allocates a signal array
 * buffer per channel and grows the buffer as needed to store new data points.
 */
public class SimpleWaveform implements Waveform {
    /**
     * Capacity reserved per channel at construction. The lists grow past it on demand and never
     * drop old points.
     */
    private static final int INITIAL_ARRAY_SIZE = 61000;
    /**
     * Every point is stored as a boxed Float.
     */
    private ArrayList<Float>[] signals;
    private int timeOffset;
    private float pointsPerMM;
    private String encodingType;

    /**
     * Constructs a Waveform that stores float-valued signal points
     * as raw data.
     *
     * @param numberOfChannels The number of channels this Waveform should
     *                         use to store data.
     */
    public SimpleWaveform(int numberOfChannels) {
        initializeSignals(numberOfChannels);
        // Factories replace this after construction when they have been given a type.
        this.encodingType = ENCODING_TYPE_RAW;
    }

    /**
     * initializeSignals sets up the internal data structure to store signal
     * data.  It is meant to allocate the top-level data structure to make it
     * possible to store data in the correct number of channels.
     *
     * @param numberOfChannels The number of channels to allocate for this
     *                         Waveform.
     */
    private void initializeSignals(int numberOfChannels) {
        // Java cannot create an array of a generic type, so a raw array is created here as an
        // unchecked assignment.
        signals = new ArrayList[numberOfChannels];
        for (int c = 0; c < numberOfChannels; ++c) {
            // Sets capacity only; each list starts with size 0.
            signals[c] = new ArrayList<>(INITIAL_ARRAY_SIZE);
        }
    }

    /**
     * setTimeOffset allows the external caller to store the unix time
     * timestamp (in seconds) for this Waveform's index 0.
     *
     * @param timeOffset The unix timestamp (in seconds) of element 0 of
     *                   this Waveform.
     */
    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * getTimeOffset returns the unix time offset (in seconds) for this
     * Waveform.
     *
     * @return the unix timestamp (in seconds) of element 0 of this Waveform.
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
     * addNewDataPoint allows external code to add signal data points to
     * the Waveform object.
     *
     * @param channel     The signal channel [0..getNumChannels()) to
     *                    write the new data point into.
     * @param signalPoint The new data point to store in the channel at the
     *                    current time point + 1.
     */
    public void addNewDataPoint(int channel, float signalPoint) {
        // The channel is not checked; an invalid one throws ArrayIndexOutOfBoundsException, unlike
        // clearChannel, which logs.
        signals[channel].add(signalPoint);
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
     * millimeter in the signal channels, measured by the number of data
     * points.
     *
     * @param pointsPerMM The length of one millimeter in this channel,
     *                    measured in number of data points.
     */
    public void setPointsPerMM(float pointsPerMM) {
        this.pointsPerMM = pointsPerMM;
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
     * format used for this Waveform.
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

    /**
     * clear deletes all of the signal data stored in this Waveform.
     */
    public void clear() {
        // Empties every channel but keeps the channel count, time offset, points per mm and
        // encoding type.
        for (int i = 0; i < signals.length; ++i) {
            signals[i].clear();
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
        // An invalid channel is logged and ignored rather than thrown.
        if (channel >= 0 && channel < signals.length) {
            signals[channel].clear();
        } else {
            Log.e("Meldetec", "Cannot clear channel " + channel + ": it does not exist.");
        }
    }

    /**
     * getNumDataPoints returns the total number of data points stored in
     * a specific channel.
     *
     * @param channel The channel to get the number of data points for.
     * @return The number of data points in this channel.
     */
    public int getNumDataPoints(int channel) {
        // An invalid channel throws ArrayIndexOutOfBoundsException.
        return signals[channel].size();
    }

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
    public float getValue(int channel, int index) {
        float retVal;
        // An index outside 0..size-1, including a negative one, yields 0.0f, whereas
        // ShortTermMemoryWaveform yields NaN for the same case. An invalid channel still throws.
        if (index >= 0 && index < signals[channel].size()) {
            Float realVal = signals[channel].get(index);
            if (realVal != null) {
                retVal = realVal.floatValue();
            } else {
                Log.e("Meldetec", "For some reason, SimpleWaveform.getValue is " +
                        "returning a null object.");
                retVal = Float.NaN;
            }
        } else {
            retVal = 0.0f;
        }
        return retVal;
    }
}
