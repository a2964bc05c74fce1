package com.meldetec.ecg.data;

import android.os.AsyncTask;

import com.meldetec.ecg.data.db.WaveformDBHelper;

import java.util.Random;

public class DBBackedCompoundWaveform implements Waveform
{
    /*
        The in-memory representation of an ECG waveform consists of two buffered waveforms.
        While one waveform is "inactive", it is written to the database on a
        background thread. The active and inactive waveforms are swapped once enough
        data points have been written, but only if every channel has received the same
        number of data points since the last swap. flush() attempts a swap early.

        For detailed info about how the data is stored see WaveformDBHelper.java
     */

    private static final int NUM_DATA_POINTS_BEFORE_SWITCHING = 30 * 2000;
    private static final Random RANDOM = new Random(); // For creating waveformID

    private SimpleWaveform activeWaveform;

    private SimpleWaveform inactiveWaveform;

    private long waveformID;

    private final WaveformDBHelper dbHelper;
    // How many data points have been recorded since the last time we swapped the active and
    // inactive waveforms
    private int[] numDataPointsWrittenSinceLastSwitch;

    private int activeWaveformStartIndex;

    private int inactiveWaveformStartIndex;

    private int savedWaveformFragmentIndex;

    public DBBackedCompoundWaveform(int numChannels, WaveformDBHelper dbHelper)
    {
        activeWaveform = new SimpleWaveform(numChannels);
        inactiveWaveform = new SimpleWaveform(numChannels);

        numDataPointsWrittenSinceLastSwitch = new int[numChannels];

        waveformID = Math.abs(RANDOM.nextLong());
        this.dbHelper = dbHelper;
        dbHelper.createWaveformRecord(waveformID);

        activeWaveformStartIndex = inactiveWaveformStartIndex = savedWaveformFragmentIndex = 0;
    }

    //-------------------------------------------------------------------------------------
    // PUBLIC METHODS
    //-------------------------------------------------------------------------------------
    public long getWaveformID()
    {
        return waveformID;
    }

    public void setTimeOffset(int timeOffset)
    {
        activeWaveform.setTimeOffset(timeOffset);
        inactiveWaveform.setTimeOffset(timeOffset);
    }

    public int getTimeOffset()
    {
        return activeWaveform.getTimeOffset();
    }


    public int getNumChannels()
    {
        return activeWaveform.getNumChannels();
    }

    private void swapWaveforms()
    {
        SimpleWaveform temp = inactiveWaveform;
        inactiveWaveform = activeWaveform;
        activeWaveform = temp;
    }

    // Note that waveform is necessarily the inactive waveform because this is the only way
    // you could write to the DB in a thread-safe manner
    private void asynchronouslyWriteWaveformToDB(
            final SimpleWaveform waveform,
            final int waveformStartIndex
    )
    {
        // The id and index are taken now, so a clear() before the task runs does not change them
        final long fragmentWaveformID = waveformID;
        final int fragmentIndex = savedWaveformFragmentIndex++;
        AsyncTask<Void, Void, Void> asyncDBTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                dbHelper.saveWaveformFragment(fragmentWaveformID, fragmentIndex, waveformStartIndex, waveform);
                return null;
            }
        };

        asyncDBTask.execute();
    }

    public void flush()
    {
        switchWaveformsIfSafe();
    }

    private void switchWaveformsIfSafe()
    {
        int datapointsWritten = numDataPointsWrittenSinceLastSwitch[0];

        if(datapointsWritten == 0)
        {
            return;
        }

        for(int channel = 1; channel < numDataPointsWrittenSinceLastSwitch.length; ++channel)
        {
            if(datapointsWritten != numDataPointsWrittenSinceLastSwitch[channel])
            {
                return;
            }
        }

        swapWaveforms();

        activeWaveform.clear();

        inactiveWaveformStartIndex = activeWaveformStartIndex;
        activeWaveformStartIndex += datapointsWritten;

        for(int channel = 0; channel < numDataPointsWrittenSinceLastSwitch.length; ++channel)
        {
            numDataPointsWrittenSinceLastSwitch[channel] = 0;
        }

        asynchronouslyWriteWaveformToDB(inactiveWaveform, inactiveWaveformStartIndex);
    }


    // This MUST BE CALLED FROM THE SAME THREAD THAT WE PULL DATA OFF THE WIRELESS CHANNEL
    // SO NO THREAD SYNCHRONISATION IS NECESSARY, because it may call switchWaveformsIfSafe.
    public void addNewDataPoint(int channel, float signalPoint)
    {
        activeWaveform.addNewDataPoint(channel, signalPoint);

        ++numDataPointsWrittenSinceLastSwitch[channel];

        if(numDataPointsWrittenSinceLastSwitch[channel] >= NUM_DATA_POINTS_BEFORE_SWITCHING)
        {
            switchWaveformsIfSafe();
        }
    }



    public float getPointsPerMM()
    {
        return activeWaveform.getPointsPerMM();
    }

    public void setPointsPerMM(float pointsPerMM)
    {
        activeWaveform.setPointsPerMM(pointsPerMM);
        inactiveWaveform.setPointsPerMM(pointsPerMM);
    }

    public String getEncodingType()
    {
        return activeWaveform.getEncodingType();
    }

    public void setEncodingType(String encodingType)
    {
        activeWaveform.setEncodingType(encodingType);
        inactiveWaveform.setEncodingType(encodingType);
    }

    public void clear()
    {
        if(activeWaveform.getNumChannels() == 0 || getNumDataPoints(0) == 0)
        {
            return;
        }

        activeWaveform.clear();
        // A fragment save still pending holds the inactive waveform, so it is replaced, not emptied
        inactiveWaveform = new SimpleWaveform(getNumChannels());
        setTimeOffset(getTimeOffset());
        setPointsPerMM(getPointsPerMM());
        setEncodingType(getEncodingType());
        waveformID = Math.abs(RANDOM.nextLong());
        dbHelper.createWaveformRecord(waveformID);

        activeWaveformStartIndex = inactiveWaveformStartIndex = savedWaveformFragmentIndex = 0;

        for(int channel = 0; channel < numDataPointsWrittenSinceLastSwitch.length; ++channel)
        {
            numDataPointsWrittenSinceLastSwitch[channel] = 0;
        }
    }

    public void clearChannel(int channel)
    {
        activeWaveform.clearChannel(channel);
        inactiveWaveform.clearChannel(channel);
    }

    public int getNumDataPoints(int channel)
    {
        return activeWaveformStartIndex + activeWaveform.getNumDataPoints(channel);
    }

    public float getValue(int channel, int index)
    {
        return  (index < inactiveWaveformStartIndex) ? Float.NaN :
                ((index < activeWaveformStartIndex) ?
                    inactiveWaveform.getValue(channel, index - inactiveWaveformStartIndex) :
                        activeWaveform.getValue(channel, index - activeWaveformStartIndex));
    }
}
