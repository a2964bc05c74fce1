/*
 * Prepares a saved waveform for review in a static graph view. The raw channels pass through the
 * preference-selected primary filter chain, with DC offset removal appended, and then through an
 * optional secondary chain. A compound lead computer derives the display leads from the filtered
 * raw channels, and the view receives the primary and secondary lead sets. QRS detection runs on
 * the primary-filtered raw data to produce a heart rate. Each filter or computer is wired by
 * setting its input, taking its output reference, then calling an update method.
 */
package com.meldetec.ecg.data.persistence;

import android.app.Activity;
import android.util.Log;

import com.meldetec.ecg.data.ShortTermMemoryWaveformFactory;
import com.meldetec.ecg.data.SimpleWaveformFactory;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;
import com.meldetec.ecg.data.computedleads.AugmentedLimbLeadsComputer;
import com.meldetec.ecg.data.computedleads.CompoundLeadComputer;
import com.meldetec.ecg.data.computedleads.IdentityComputer;
import com.meldetec.ecg.data.computedleads.LeadThreeComputer;
import com.meldetec.ecg.data.computedleads.PrecordialLeadsComputer;
import com.meldetec.ecg.data.dsp.CompoundDspFilter;
import com.meldetec.ecg.data.dsp.DCOffsetRemovalFilter;
import com.meldetec.ecg.data.dsp.DspQRSDetector;
import com.meldetec.ecg.data.dsp.PreferencesToDspFiltersHelper;
import com.meldetec.ecg.views.AbstractStaticGraphView;

public class SavedWaveformDisplayHelper {
	/**
	 * Index into the primary-filtered raw waveform, before lead computation, that the QRS detector
	 * reads.
	 */
	private static final int QRS_DETECTOR_CHANNEL = 1;
	
	/**
	 * Works only when both the waveform and the view are non-null; otherwise it just logs. The
	 * filter outputs are fetched before updateOutput, so later steps hold the same objects that
	 * the update fills.
	 */
	static void prerenderWaveform(Activity parentActivity, Waveform waveform, AbstractStaticGraphView graphView) {
		if (waveform != null && graphView != null) {
			WaveformFactory waveformFactory = new SimpleWaveformFactory();
			waveformFactory.setEncodingType(waveform.getEncodingType());

			// Add DSP filters
			CompoundDspFilter primaryFilter = PreferencesToDspFiltersHelper.getPrimaryDspFilters(parentActivity, waveformFactory);
			// DC offset removal runs last in the primary chain, after whatever filters the
			// preferences added.
			primaryFilter.addFilter(new DCOffsetRemovalFilter(waveformFactory));
			CompoundDspFilter secondaryFilter = PreferencesToDspFiltersHelper.getSecondaryDspFilters(parentActivity, waveformFactory);

			primaryFilter.setInputWaveform(waveform);
			Waveform primaryFilteredRawWaveform = primaryFilter.getOutputWaveform();
			primaryFilter.updateOutput();

			Waveform secondaryFilteredRawWaveform = null;
			// With no secondary chain, both the secondary raw waveform and the secondary lead
			// waveform stay null and are passed on as null entries.
			if (secondaryFilter != null) {
				secondaryFilter.setInputWaveform(primaryFilteredRawWaveform);
				secondaryFilteredRawWaveform = secondaryFilter.getOutputWaveform();
				secondaryFilter.updateOutput();
			}

			// Allocate the output waveforms
			int numPostComputationChannels = waveform.getNumChannels() + 4;
			Waveform primaryFilteredLeadWaveforms = waveformFactory.createWaveform(numPostComputationChannels);
			Waveform secondaryFilteredLeadWaveforms = null;

			if (secondaryFilter != null) {
				secondaryFilteredLeadWaveforms = waveformFactory.createWaveform(numPostComputationChannels);
			}

			// Compute the lead information
			CompoundLeadComputer leadComputer = new CompoundLeadComputer();
			leadComputer.addLeadComputer(new IdentityComputer(0, 0));
			leadComputer.addLeadComputer(new IdentityComputer(1, 1));
			leadComputer.addLeadComputer(new LeadThreeComputer(0, 1, 2));
			leadComputer.addLeadComputer(new AugmentedLimbLeadsComputer(0, 1, 3, 4, 5));

			// Pre-computed recordings already hold finished precordial leads, so they are only
			// copied. Any other encoding, including a null one, recomputes them from channels 0
			// and 1. For example, with 8 raw channels, sources 2 to 7 map to outputs 6 to 11.
			if (waveform.getEncodingType() != null && waveform.getEncodingType().equals(Waveform.ENCODING_TYPE_PRE_COMPUTED_UNSYNCHRONIZED_V)) {
				// We just want a simple identity remapping for the precordial leads.
				int numOfPrecordialChannels = waveform.getNumChannels() - 2;
				for (int i = 0; i < numOfPrecordialChannels; i++) {
					int precordialSourceChannel = i + 2;
					int precordialOutputChannel = i + 6;
					leadComputer.addLeadComputer(new IdentityComputer(precordialSourceChannel, precordialOutputChannel));
				}
			} else {
				int[] precordialSourceChannels = new int[waveform.getNumChannels() - 2];
				int[] precordialOutputChannels = new int[waveform.getNumChannels() - 2];
				for (int i = 0; i < precordialSourceChannels.length; i++) {
					precordialSourceChannels[i] = i + 2;
					precordialOutputChannels[i] = i + 6;
				}
				leadComputer.addLeadComputer(new PrecordialLeadsComputer(0, 1,
						precordialSourceChannels,
						precordialOutputChannels));
			}

			// The input and output arrays pair up by index, primary with primary and secondary
			// with secondary.
			leadComputer.setInputWaveforms(new Waveform[] {primaryFilteredRawWaveform, secondaryFilteredRawWaveform});
			leadComputer.setOutputWaveforms(new Waveform[] {primaryFilteredLeadWaveforms, secondaryFilteredLeadWaveforms});
			leadComputer.updateOutputs();

			// Compute the QRS position information and update the UI
			graphView.setWaveforms(primaryFilteredLeadWaveforms, secondaryFilteredLeadWaveforms, null);
			// Detection uses the filtered raw channels, not the computed leads, so channel 1 here
			// is raw input channel 1.
			DspQRSDetector qrsDetector = new DspQRSDetector(new ShortTermMemoryWaveformFactory(), QRS_DETECTOR_CHANNEL);
			qrsDetector.setInputWaveform(primaryFilteredRawWaveform);
			qrsDetector.updateOutput();
			graphView.setHeartRate(qrsDetector.getHeartRate());

			// Finally, set up the view to show the right thing
			float offsetMiddle = (primaryFilteredLeadWaveforms.getNumDataPoints(0) 
					/ primaryFilteredLeadWaveforms.getPointsPerMM() / 2.5F);
			graphView.changeStaticViewOffset(offsetMiddle);
			// The cache is built after the offset is set, so it reflects the chosen position.
			graphView.initializeStaticWaveformCache();
		} else {
			Log.e("Norvex", "Trying to open a null waveform for review.");
		}
	}
}
