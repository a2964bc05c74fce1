package com.meldetec.ecg.debugging;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.meldetec.ecg.views.FFTView;
import com.meldetec.ecg.views.SingleLeadLiveGraphView;
import com.meldetec.ecg.views.ViewUpdateThread;

/**
 * This is the fragment set that's used to capture real time data direct
 * from the serial port and view the data in the time domain and frequency
 * domain in real time.
 */
public class TimeAndFrequencyCaptureFragment extends Fragment {
	/**
	 * 500 ms gives two FFT redraws per second.
	 */
	private static final int FFT_UPDATE_INTERVAL_MS = 500;
	/**
	 * 25 ms gives about 40 graph redraws per second.
	 */
	private static final int WAVEFORM_UPDATE_INTERVAL_MS = 25;
	
	private SingleLeadLiveGraphView graphView;
	private FFTView fftView;
	private CompoundDspFilter primaryFilter, secondaryFilter;
	private Waveform rawChannels, 
			primaryFilteredRawChannels, secondaryFilteredRawChannels;
	private USBControllerHelper usbControllerHelper;
	
	private ViewUpdateThread graphUpdateThread, fftUpdateThread;
	
	private int channel;
	
	private void changeChannel(int channel) {
		graphView.setName("Channel " + channel);
		graphView.setChannel(channel);
		fftView.setChannel(channel);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		/* create a debugger that discards all output */
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		Debugger debugger = new NullDebugger();
		
		/* 
		 * set up the data source to read data from.
		 * either set up the fake data source to generate fake ECG
		 * signals for debugging the app, or the debug raw voltage sampled
		 * data source.
		 */
		WaveformDataSource waveformDataSource;
		// Read only when the view is created; toggling the preference takes effect after the view
		// is recreated.
		if (PreferencesHelper.getBooleanPreference(getActivity(),
				"pref_key_use_fake_datasource_for_display_test", false)) {
			/* use fake waveform data */
			waveformDataSource = new FakeWaveformDataSource(getActivity());
		} else {
			/* use raw voltage data from USB */
			waveformDataSource = new DebugRawVoltageWaveDecoder(getActivity());
		}
		
		/*
		 * Set up the USB controller to give us data
		 */
		usbControllerHelper = new USBControllerHelper(getActivity(),
				waveformDataSource, debugger, null);
		
		/* 
		 * Set up the DSP system but don't call updateOutput()
		 */
		WaveformFactory waveformFactory = new SimpleWaveformFactory();
		primaryFilter = PreferencesToDspFiltersHelper.getPrimaryDspFilters(
				getActivity(), waveformFactory);
		secondaryFilter = PreferencesToDspFiltersHelper.getSecondaryDspFilters(
				getActivity(), waveformFactory);

		/* all channels waveform */
		rawChannels = new SimpleWaveform(3);
		
		/* set up all the input plumbing for the DSP filters - connect up
		 * their input sources, don't worry about output destinations yet */
		primaryFilter.setInputWaveform(rawChannels);
		// The secondary filter's input is the primary's output, so the primary must be connected
		// first.
		primaryFilteredRawChannels = primaryFilter.getOutputWaveform();		
		// With no secondary filter configured, secondaryFilteredRawChannels stays null and the
		// graph gets null for it.
		if (secondaryFilter != null) {
			secondaryFilter.setInputWaveform(primaryFilteredRawChannels);
			secondaryFilteredRawChannels = secondaryFilter.getOutputWaveform();
		}

		View rootView = inflater.inflate(R.layout.fragment_display_test, container, false);
		
		/* Set up graph view */
		graphView = (SingleLeadLiveGraphView)rootView.findViewById(
				R.id.display_test_graph);
		graphView.setWaveforms(primaryFilteredRawChannels, 
				secondaryFilteredRawChannels, rawChannels);
		
		/* Set up FFT view */
		fftView = (FFTView)rootView.findViewById(R.id.display_test_fft);
		fftView.setWaveform(primaryFilteredRawChannels);
		
		channel = 0;
		changeChannel(channel);
		
		/*
		 * Start button (so user can start collecting data)
		 */		
		Button startButton = (Button)rootView.findViewById(R.id.display_test_start_rhythm_strip);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* start collecting data */
				usbControllerHelper.startUsbContinuousRead();
				// The same filter objects already wired to rawChannels are passed on, so decoded
				// data flows through the plumbing built above.
				usbControllerHelper.startDecoderThread(
						rawChannels,
						primaryFilter,
						secondaryFilter,
						null,
						25);
				
				// Each start method first asks any earlier thread to stop, so repeated Start
				// clicks do not leave two threads drawing one surface.
				startGraphUpdates();
				startFFTUpdates();
			}			
		});
		
		/*
		 * Stop button (so user can halt data collection)
		 */		
		Button stopButton = (Button)rootView.findViewById(R.id.display_test_stop_rhythm_strip);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* immediately stop collecting data */
				usbControllerHelper.stopUsbContinousRead();
				usbControllerHelper.stopDecoderThread();
				
				/* stop updating the views */
				stopGraphUpdates();
				stopFFTUpdates();
			}			
		});
		
		/*
		 * Next channel button
		 */
		Button nextChannelButton 
				= (Button)rootView.findViewById(R.id.display_test_next_channel);
		nextChannelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps past the last channel, e.g. with 3 channels, 2 goes to 0.
				channel = (channel + 1) % rawChannels.getNumChannels();
				changeChannel(channel);
			}		
		});
		
		/*
		 * Previous channel button
		 */
		Button prevChannelButton 
				= (Button)rootView.findViewById(R.id.display_test_prev_channel);
		prevChannelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding the channel count keeps the left operand non-negative; Java's % would
				// give -1 for channel 0. With 3 channels, 0 goes to 2.
				channel = (channel + rawChannels.getNumChannels() - 1)
						% rawChannels.getNumChannels();
				changeChannel(channel);
			}		
		});
				
		return rootView;
	}
	
	/*
	 * Make sure the threads get truly stopped whenever our fragment is
	 * destroyed, so we don't leak threads & waste the user's battery.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		usbControllerHelper.stopUsbContinousRead();
		usbControllerHelper.stopDecoderThread();
		// setRunning(false) only signals; the drawing threads end at their own next loop check.
		stopFFTUpdates();
		stopGraphUpdates();
	}
	
	/*
	 * Start a thread that does SurfaceHolder drawing for the graph view
	 */
	private void startGraphUpdates() {
		/* stop updating graphs if we're already running */
		stopGraphUpdates();
		
		/* start a new thread that starts updating the graph */
		graphUpdateThread = new ViewUpdateThread(
				new SingleLeadLiveGraphView[] { graphView },
				new SurfaceHolder[] { graphView.getHolder() },
				WAVEFORM_UPDATE_INTERVAL_MS);
		
		graphUpdateThread.setRunning(true);
		graphUpdateThread.start();		
	}
	
	/*
	 * Set command that tells our graph update thread to stop running
	 */
	private void stopGraphUpdates() {
		// Null until Start has been clicked once.
		if (graphUpdateThread != null) {
			graphUpdateThread.setRunning(false);
		}
	}
	
	/*
	 * Start a thread that does SurfaceHolder drawing for the FFT view
	 */
	private void startFFTUpdates() {

		/* stop updating the FFT if we're already running */
		stopFFTUpdates();
		
		/* start a new thread that starts updating the FFT */
		fftUpdateThread = new ViewUpdateThread(
				new View[] { fftView },
				new SurfaceHolder[] { fftView.getHolder() },
				FFT_UPDATE_INTERVAL_MS);
		
		fftUpdateThread.setRunning(true);
		fftUpdateThread.start();	
	}
	
	/*
	 * Set command that tells our FFT update thread to stop running
	 */
	private void stopFFTUpdates() {
		// Null until Start has been clicked once.
		if (fftUpdateThread != null) {
			fftUpdateThread.setRunning(false);
		}
	}
}
