package com.meldetec.ecg.debugging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.SimpleWaveformFactory;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformFactory;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;
import com.meldetec.ecg.data.dsp.CompoundDspFilter;
import com.meldetec.ecg.data.dsp.PreferencesToDspFiltersHelper;
import com.meldetec.ecg.util.SavedWaveformHelper;
import com.meldetec.ecg.views.FFTView;
import com.meldetec.ecg.views.SingleLeadLiveGraphView;

/**
 * This fragment lets you load a saved snapshot and display it with the
 * graph and FFT view.
 */
public class LoadTimeAndFrequencyFragment extends Fragment 
		implements SavedWaveformHelper.SelectSnapshotToLoadDialogListener {
	
	private SingleLeadLiveGraphView graphView;
	private FFTView fftView;
	private CompoundDspFilter primaryFilter, secondaryFilter;
	private Waveform rawChannels, 
			primaryFilteredRawChannels, secondaryFilteredRawChannels;
	
	private int channel;
	
	private WaveformDBHelper waveformDBHelper;
	
	private AlertDialog loadSnapshotDialog;
	
	/**
	 * Graph and FFT always get the same channel index, so both views show the same lead.
	 */
	private void changeChannel(int channel) {
		graphView.setName("Channel " + channel);
		graphView.setChannel(channel);
		fftView.setChannel(channel);
	}
	
	/**
	 * Order matters: load raw data, wire the primary filter, then chain the secondary off the
	 * primary output, and only then hand waveforms to the views.
	 */
	private void loadSnapshot(long snapshotId, String snapshotName) {
		/* TODO: display more metadata to the user, for now we just get it,
		 * though we don't do anything with it */
		waveformDBHelper.getSnapshotMetadata(snapshotId);
		
		/* load the snapshot */
		rawChannels = waveformDBHelper.loadSnapshotFromDB(snapshotId);
		
		/* 
		 * Set up the DSP system and update it all
		 */
		primaryFilter.setInputWaveform(rawChannels);
		// The secondary filter reads this waveform, so the primary filter must be updated before
		// the secondary one.
		primaryFilteredRawChannels = primaryFilter.getOutputWaveform();
		primaryFilter.updateOutput();
		
		// With no secondary filter, secondaryFilteredRawChannels keeps its earlier value, which is
		// null until a secondary filter has run.
		if (secondaryFilter != null) {
			secondaryFilter.setInputWaveform(primaryFilteredRawChannels);
			secondaryFilteredRawChannels = secondaryFilter.getOutputWaveform();
			secondaryFilter.updateOutput();
		}
		
		/* hand the newly loaded waveforms to the views */
		graphView.setWaveforms(primaryFilteredRawChannels, 
				secondaryFilteredRawChannels, rawChannels);
		// The FFT shows only the primary filtered data, never the raw or secondary waveform.
		fftView.setWaveform(primaryFilteredRawChannels);
		
		/* force redraw of FFT and graph to show the new loaded data */
		graphView.invalidate();
		fftView.invalidate();
	}
	
	/*
	 * Allow user to load snapshots.
	 */
	@Override
	public void onSnapshotToLoadSelected(Long snapshotId, String snapshotName, Integer channels) {
		// The name and channel count are not used here; the views keep whichever channel was last
		// selected.
		loadSnapshot(snapshotId, snapshotName);
	}

	/**
	 * Cancelling leaves any previously loaded snapshot on screen.
	 */
	@Override
	public void onSnapshotToLoadCanceled() {
		/* nothing */
	}

	/**
	 * Runs on every start, so the snapshot list appears again each time the fragment comes back to
	 * the foreground.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		/* Give user a list of snapshots to load... */
		SavedWaveformHelper.createSelectSnapshotToLoadDialog(getActivity(), 
				this).show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Activity parentActivity = getActivity();
		
		/* Set up DSP filters we're going to use */
		WaveformFactory waveformFactory = new SimpleWaveformFactory();
		// Filters are built from preferences once per view creation; settings changed later apply
		// only when the view is created again.
		primaryFilter = PreferencesToDspFiltersHelper.getPrimaryDspFilters(
				getActivity(), waveformFactory);
		secondaryFilter = PreferencesToDspFiltersHelper.getSecondaryDspFilters(
				getActivity(), waveformFactory);

		MMDDatabase dbHelper = new MMDDatabase(parentActivity);
		waveformDBHelper = new WaveformDBHelper(dbHelper, parentActivity);

		View rootView = inflater.inflate(R.layout.fragment_display_test, container, false);
		
		/* Set up graph view */
		graphView = (SingleLeadLiveGraphView)rootView.findViewById(
				R.id.display_test_graph);
		// No snapshot has been loaded yet, so these fields are still null here; loadSnapshot
		// passes the real waveforms later.
		graphView.setWaveforms(primaryFilteredRawChannels, 
				secondaryFilteredRawChannels, rawChannels);
		
		/* Set up FFT view */
		fftView = (FFTView)rootView.findViewById(R.id.display_test_fft);
		fftView.setWaveform(primaryFilteredRawChannels);
		
		channel = 0;
		changeChannel(channel);
		
		return rootView;
	}
}
