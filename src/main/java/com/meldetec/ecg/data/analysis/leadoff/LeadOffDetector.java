package com.meldetec.ecg.data.analysis.leadoff;

/**
 * Implementations return output channel indexes, not input ones, and leave out every channel whose
 * source lead is off.
 */
public interface LeadOffDetector {

    /**
     * leadOffChannels is defined as such because it is possible for one lead channel to be used
     * in several different output channels. For example, lead II can be used to find Lead III.
     * Thus, if Lead II is out, Lead III should definitely be out too. Note that this
     * does *not* include the opposite direction. So, if lead III is out, it is possible that
     * Lead II is still on.
     *
     * @return an array of all the output channels whose leads are off
     */
    int[] leadOffChannels();
}
