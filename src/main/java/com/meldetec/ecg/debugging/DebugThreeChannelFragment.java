/*
 * Builds a three-channel debug screen. A data source, either a random generator or the raw voltage
 * decoder depending on a preference, is handed to a USB helper, and decoded samples fill a raw
 * waveform that feeds a primary filter and, if one is configured, a secondary filter. Three live
 * graph views draw all three stages. Start begins USB reading, the decoder thread and the graph
 * refresh thread; Stop halts them; Clear halts input and empties the data. onDestroyView stops
 * everything so nothing keeps running against views that are gone.
 */
package com.meldetec.ecg.debugging;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.SimpleWaveform;
import com.meldetec.ecg.data.SimpleWaveformFactory;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformDataSource;
import com.meldetec.ecg.data.WaveformFactory;
import com.meldetec.ecg.data.dsp.CompoundDspFilter;
import com.meldetec.ecg.data.dsp.PreferencesToDspFiltersHelper;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.serial.USBControllerHelper;
import com.meldetec.ecg.views.SingleLeadLiveGraphView;
import com.meldetec.ecg.views.ViewUpdateThread;

public class DebugThreeChannelFragment extends Fragment {
	/**
	 * The same period is used by both the decoder thread and the graph refresh thread.
	 */
	private static final int UPDATE_INTERVAL_MS = 30;
	
	private ViewUpdateThread graphUpdateThread;
	
	private USBControllerHelper usbControllerHelper;
	private Waveform rawChannels;
	private Waveform primaryFilteredRawChannels;
	private CompoundDspFilter primaryFilter;
	private Waveform secondaryFilteredRawChannels;
	private CompoundDspFilter secondaryFilter;
	
	SingleLeadLiveGraphView channel0View, channel1View, channel2View;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WaveformDataSource waveformDataSource;
		boolean doDisplayTest = PreferencesHelper.getBooleanPreference(getActivity(), "pref_key_use_fake_datasource_for_display_test", false);
		if (doDisplayTest) waveformDataSource = new FakeWaveformDataSource(getActivity()); 
		else waveformDataSource = new DebugRawVoltageWaveDecoder(getActivity());
		
		usbControllerHelper = new USBControllerHelper(getActivity(), waveformDataSource, null, null);
		
		WaveformFactory waveformFactory = new SimpleWaveformFactory();
		primaryFilter = PreferencesToDspFiltersHelper.getPrimaryDspFilters(getActivity(), waveformFactory);
		secondaryFilter = PreferencesToDspFiltersHelper.getSecondaryDspFilters(getActivity(), waveformFactory);
		// The raw waveform holds three channels, and the decoder keeps only as many packet
		// channels as the waveform has.
		rawChannels = new SimpleWaveform(3);
		primaryFilter.setInputWaveform(rawChannels);
		primaryFilteredRawChannels = primaryFilter.getOutputWaveform();
		
		// With no secondary filter configured, secondaryFilteredRawChannels stays null, and null
		// is passed to each view and to the decoder thread.
		if (secondaryFilter != null) {
			secondaryFilter.setInputWaveform(primaryFilteredRawChannels);
			secondaryFilteredRawChannels = secondaryFilter.getOutputWaveform();
		}
		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_debug_three_channels, container, false);

		// Get the views
		channel0View = (SingleLeadLiveGraphView) rootView.findViewById(R.id.graph_channel0);
		channel0View.setWaveforms(primaryFilteredRawChannels, secondaryFilteredRawChannels, rawChannels);
		
		channel1View = (SingleLeadLiveGraphView) rootView.findViewById(R.id.graph_channel1);
		channel1View.setWaveforms(primaryFilteredRawChannels, secondaryFilteredRawChannels, rawChannels);
		
		channel2View = (SingleLeadLiveGraphView) rootView.findViewById(R.id.graph_channel2);
		channel2View.setWaveforms(primaryFilteredRawChannels, secondaryFilteredRawChannels, rawChannels);

		Button startButton = (Button) rootView.findViewById(R.id.button_start);
		// Starts USB reading, then the decoder thread that fills rawChannels and runs both filters
		// every UPDATE_INTERVAL_MS, then the redraw thread.
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				usbControllerHelper.startUsbContinuousRead();
				usbControllerHelper.startDecoderThread(rawChannels, primaryFilter, secondaryFilter, null, UPDATE_INTERVAL_MS);
				startGraphUpdates();
			}
		});
		
		Button stopButton = (Button) rootView.findViewById(R.id.button_stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				usbControllerHelper.stopUsbContinousRead();
				usbControllerHelper.stopDecoderThread();
				stopGraphUpdates();
			}
		});
		
		Button clearButton = (Button) rootView.findViewById(R.id.button_clear);
		// Input is stopped before the waveforms are emptied so no new samples arrive during
		// clearing; graph updates keep running, and the views are invalidated to redraw empty.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				usbControllerHelper.stopUsbContinousRead();
				usbControllerHelper.stopDecoderThread();
				rawChannels.clear();
				primaryFilter.clearOutputData();
				if (secondaryFilter != null) secondaryFilter.clearOutputData();
				channel0View.invalidate();
				channel1View.invalidate();
				channel2View.invalidate();
			}
		});


	    return rootView;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		usbControllerHelper.stopUsbContinousRead();
		usbControllerHelper.stopDecoderThread();
		stopGraphUpdates();
	}
	
	/**
	 * This only marks the thread as not running; it does not wait for the thread to finish.
	 */
	private void stopGraphUpdates() {
		if (graphUpdateThread != null) graphUpdateThread.setRunning(false);
	}
	
	/**
	 * Any earlier refresh thread is marked stopped before a new one is started over the three
	 * views and their surface holders, so repeated Start presses leave a single thread marked
	 * running.
	 */
	private void startGraphUpdates() {
		stopGraphUpdates();	// Just in case
		graphUpdateThread = new ViewUpdateThread(
				new SingleLeadLiveGraphView[]{channel0View, channel1View, channel2View},
				new SurfaceHolder[]{channel0View.getHolder(), channel1View.getHolder(), channel2View.getHolder()},
				UPDATE_INTERVAL_MS );
		graphUpdateThread.setRunning(true);
		graphUpdateThread.start();
	}

}
