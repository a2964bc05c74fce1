package com.meldetec.ecg.data.dsp;

import android.util.Log;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;

import java.util.ArrayList;

/**
 * This class allows a chain or sequence of DspFilters to be used as a single DspFilter
 *
 */
public class CompoundDspFilter implements DspFilter {

    /** The input waveform */
    private Waveform input;

    /** The output waveform */
    private Waveform output;

    /** The list of sequential filters */
    private ArrayList<DspFilter> filters = new ArrayList<DspFilter>();


    /**
     * Ctor
     */
    public CompoundDspFilter(WaveformFactory waveformFactory) {
        super();

        // The identity filter keeps the chain non-empty, so a new compound filter's output mirrors
        // its input until a real filter is added.
        DspIdentityFilter identityFilter = new DspIdentityFilter(waveformFactory);

        this.filters.add(identityFilter);
    }


    /**
     * Sets the input waveform for the DSP filter
     */
    @Override
    public void setInputWaveform(Waveform inputWaveform) {
        this.input = inputWaveform;

        Waveform nextInputWaveform = inputWaveform;
        synchronized( this.filters ) {
            // Each filter's output becomes the next one's input; filters added later are only
            // wired in when this method runs again.
            for( DspFilter filter : this.filters ) {
                filter.setInputWaveform(nextInputWaveform);
                nextInputWaveform = filter.getOutputWaveform();
            }

            this.output = nextInputWaveform;
        }
    }


    /**
     * Gets the input waveform for the DSP filter
     */
    @Override
    public Waveform getInputWaveform() {
        return input;
    }


    /**
     * Gets the output waveform for the DSP filter
     */
    @Override
    public Waveform getOutputWaveform() {
        return output;
    }


    /**
     * Updates the output waveform from the DSP filter by processing the input waveform
     */
    @Override
    public void updateOutput() {
        // Only logged; the filters still run.
        if( this.input == null ) {
            Log.e("Meldetec", "CompoundDspFilter.updateOutput input is null!  Has the input been set?");
        }

        synchronized( this.filters ) {
            // Runs in chain order so each filter sees the points its predecessor has just
            // appended.
            for( DspFilter filter : this.filters ) {
                filter.updateOutput();
            }
        }
    }


    /**
     * Clears the data in the output waveform
     */
    @Override
    public void clearOutputData() {
        synchronized( this.filters ) {
            for( DspFilter filter : this.filters ) {
                filter.clearOutputData();
            }
        }
    }


    public void addFilter(DspFilter filter) {
        synchronized( this.filters ) {
            DspFilter lastFilter = this.filters.get(this.filters.size() - 1);
            // Any trailing DspIdentityFilter is dropped, including one added explicitly.
            if( lastFilter instanceof DspIdentityFilter ) {
                this.filters.remove(this.filters.size() - 1);
            }

            this.filters.add(filter);
        }
    }
}
