/*
 * Builds chains of DSP filters for the waveform from boolean switches stored in the app's default
 * SharedPreferences. getPrimaryDspFilters always returns a CompoundDspFilter, which may be empty,
 * holding Blackman and flat-top lowpass filters and IIR notch filters. getSecondaryDspFilters
 * returns a chain of Blackman lowpass and QRS stages only when at least one of its own keys is on,
 * and null otherwise. Both methods read the preferences at call time, so a changed setting only
 * shows up on the next call. Each enabled key adds a fresh filter instance built with the caller's
 * WaveformFactory, in the order the checks appear.
 */
package com.meldetec.ecg.data.dsp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meldetec.ecg.data.WaveformFactory;

public class PreferencesToDspFiltersHelper {

	/**
	 * Private so the class cannot be instantiated; it only offers static factory methods.
	 */
	private PreferencesToDspFiltersHelper() {
	}

	/**
	 * Checks every primary key one by one and adds a filter for each key that is true; nothing
	 * stops several keys from being enabled together, so the chain can mix window types and
	 * notches.
	 */
	public static CompoundDspFilter getPrimaryDspFilters(Context context, WaveformFactory waveformFactory) {
    	// Preferences are read fresh on every call, so no filter configuration is cached between
    	// calls.
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	// Created before any check, so when every key reads false the caller still gets a non-null
    	// CompoundDspFilter, just one with no filters added.
    	CompoundDspFilter originalWaveformFilters = new CompoundDspFilter(waveformFactory);
    	
    	// Window type 4: Blackman lowpass filters
    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_101", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 101));

    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_51", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 51));

    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_33", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 33));

    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_25", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 25));

    	// The _a, _b and _c variants build filters with identical parameters; enabling two of them
    	// adds two separate instances with the same window and length.
    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_13_a", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 13));

    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_13_b", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 13));

    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_13_c", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 13));

    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_11_a", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 11));

    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_11_b", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 11));

    	// Lengths used for Blackman run from 101 down to 7, and every length passed here is odd.
    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_7_a", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 7));

    	if (pref.getBoolean("pref_key_dsp_lowpass_blackman_7_b", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 7));


    	// Window type 5: flat top lowpass filters
    	if (pref.getBoolean("pref_key_dsp_lowpass_flattop_13_a", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.FLATTOP, 13));

    	if (pref.getBoolean("pref_key_dsp_lowpass_flattop_13_b", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.FLATTOP, 13));

    	if (pref.getBoolean("pref_key_dsp_lowpass_flattop_11_a", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.FLATTOP, 11));

    	if (pref.getBoolean("pref_key_dsp_lowpass_flattop_11_b", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.FLATTOP, 11));

    	if (pref.getBoolean("pref_key_dsp_lowpass_flattop_9_a", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.FLATTOP, 9));

    	if (pref.getBoolean("pref_key_dsp_lowpass_flattop_9_b", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.FLATTOP, 9));

    	if (pref.getBoolean("pref_key_dsp_lowpass_flattop_7_a", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.FLATTOP, 7));

    	if (pref.getBoolean("pref_key_dsp_lowpass_flattop_7_b", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.FLATTOP, 7));

    	if (pref.getBoolean("pref_key_dsp_lowpass_flattop_25", false))
    		originalWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.FLATTOP, 25));

    	
    	// Each notch centre equals the number in its key times 0.9765625. For example, key 29
    	// gives 29 × 0.9765625 = 28.3203125, key 50 gives 48.828125, and key 128 gives 125. New
    	// notch keys must keep this mapping to stay consistent. The second argument is 3 for every
    	// notch.
    	if (pref.getBoolean("pref_key_dsp_notch_29", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 28.3203125, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_30", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 29.296875, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_31", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 30.2734375, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_49", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 47.8515625, 3));
    	
    	if (pref.getBoolean("pref_key_dsp_notch_50", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 48.828125, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_51", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 49.8046875, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_57", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 55.6640625, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_58", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 56.640625, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_59", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 57.6171875, 3));

    	// Unlike every other key in this file, this one defaults to true. With no stored value, as
    	// on a first run, this notch at 58.59375 is the one filter in the primary chain.
    	if (pref.getBoolean("pref_key_dsp_notch_60_a", true))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 58.59375, 3));

    	// Same centre frequency as notch_60_a. Turning on several of the 60 variants adds one
    	// identical notch instance per enabled key.
    	if (pref.getBoolean("pref_key_dsp_notch_60_b", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 58.59375, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_60_c", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 58.59375, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_61", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 59.5703125, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_62", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 60.546875, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_63", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 61.5234375, 3));

    	// Key 64 maps to exactly 62.5, since 64 × 0.9765625 has no fractional remainder beyond the
    	// half.
    	if (pref.getBoolean("pref_key_dsp_notch_64", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 62.5, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_65", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 63.4765625, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_66", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 64.453125, 3));

    	
    	if (pref.getBoolean("pref_key_dsp_notch_85", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 83.0078125, 3));

    	
    	if (pref.getBoolean("pref_key_dsp_notch_125", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 122.0703125, 3));
    	
    	if (pref.getBoolean("pref_key_dsp_notch_128", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 125, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_129", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 125.9765625, 3));

    	if (pref.getBoolean("pref_key_dsp_notch_130", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 126.953125, 3));

    	
    	// Highest notch in the list; key 261 maps to 261 × 0.9765625 = 254.8828125.
    	if (pref.getBoolean("pref_key_dsp_notch_261", false))
    		originalWaveformFilters.addFilter(new DspIIRNotchFilter(waveformFactory, 254.8828125, 3));

    	// The returned chain is owned by the caller; this helper keeps no reference to it.
    	return originalWaveformFilters;
	}
	
	// Returns null when no secondary filter is enabled
	public static CompoundDspFilter getSecondaryDspFilters(Context context, WaveformFactory waveformFactory) {
    	// Uses the same default preferences as the primary chain, but only keys with the secondary
    	// prefix. Toggling a primary lowpass key therefore never changes this chain.
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

    	// Stays null unless the check below finds at least one enabled flag.
    	CompoundDspFilter derivedWaveformFilters = null;
    	
    	// All seven flags are read up front so that one combined test can decide whether a chain
    	// is allocated at all.
    	boolean lowpass101 = pref.getBoolean("pref_key_dsp_secondary_lowpass_101", false);
    	boolean lowpass51 = pref.getBoolean("pref_key_dsp_secondary_lowpass_51", false);
    	boolean lowpass33 = pref.getBoolean("pref_key_dsp_secondary_lowpass_33", false);
    	boolean lowpass25 = pref.getBoolean("pref_key_dsp_secondary_lowpass_25", false);
    	boolean lowpass13 = pref.getBoolean("pref_key_dsp_secondary_lowpass_13", false);
    	
    	boolean qrsPrefilter = pref.getBoolean("pref_key_dsp_secondary_qrs_prefilter", false);
    	boolean qrsFilter = pref.getBoolean("pref_key_dsp_secondary_qrs_filter", false);
    	
    	
    	// Any single true flag among the seven is enough to create the chain. If all are false,
    	// nothing is allocated and null is returned.
    	if (lowpass101 || lowpass51 || lowpass33 || lowpass25 || lowpass13 || qrsPrefilter || qrsFilter) {
        	derivedWaveformFilters = new CompoundDspFilter(waveformFactory);

        	// Only the Blackman window is offered for secondary lowpass filters, with lengths 101,
        	// 51, 33, 25 and 13. Each length has a single key, unlike the paired keys in the
        	// primary chain.
        	if (lowpass101)
	        	derivedWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 101));

        	if (lowpass51)
	        	derivedWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 51));

        	if (lowpass33)
	        	derivedWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 33));

        	if (lowpass25)
	        	derivedWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 25));

        	if (lowpass13)
	        	derivedWaveformFilters.addFilter(new DspLowpassFilter(waveformFactory, DspWindowFunctions.BLACKMAN, 13));
        	

        	// The QRS stages are added after all lowpass filters, with the prefilter ahead of the
        	// detector. Changing the order of these blocks changes the order in which filters
        	// enter the compound.
        	if (qrsPrefilter)
        		derivedWaveformFilters.addFilter(new DspQRSPrefilter(waveformFactory));
        	
        	if (qrsFilter)
        		derivedWaveformFilters.addFilter(new DspQRSDetector(waveformFactory, -1));
        

    	}
    	
    	// May be null, so every caller must check the result before using it. The primary method,
    	// in contrast, never returns null.
    	return derivedWaveformFilters;
	}
	 
}
