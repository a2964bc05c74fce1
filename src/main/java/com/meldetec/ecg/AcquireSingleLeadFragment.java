/*
 * Runs a live single-lead ECG acquisition screen. A preference picks the sample source, and that
 * source feeds a USB helper. Decoded samples go into a database-backed raw waveform, which is
 * chained into a primary DSP filter and, when one is configured, a secondary filter. All three
 * waveforms are handed to one graph view. Start and Stop drive the USB reader, the decoder thread
 * and a separate redraw thread together, and the keep-screen-on flag is set only while redrawing
 * runs.
 */
package com.meldetec.ecg;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.meldetec.ecg.data.DBBackedCompoundWaveform;
import com.meldetec.ecg.data.HighEfficiencyWaveformByteStreamDecoder;
import com.meldetec.ecg.data.ShortTermMemoryWaveformFactory;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformDataSource;
import com.meldetec.ecg.data.WaveformFactory;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;
import com.meldetec.ecg.data.dsp.CompoundDspFilter;
import com.meldetec.ecg.data.dsp.PreferencesToDspFiltersHelper;
import com.meldetec.ecg.debugging.Debugger;
import com.meldetec.ecg.debugging.FakeWaveformDataSource;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.serial.USBControllerHelper;
import com.meldetec.ecg.views.SingleLeadLiveGraphView;
import com.meldetec.ecg.views.ViewUpdateThread;

public class AcquireSingleLeadFragment extends Fragment {
	/**
	 * Redraw period for the graph thread, kept separate from the decoder's waveform update period
	 * below even though both are 30 ms.
	 */
	private static final int GRAPHVIEW_UPDATE_INTERVAL_MS = 30;
	private static final int WAVEFORM_UPDATE_INTERVAL_MS = 30;
	private WaveformDBHelper waveformDBHelper;
	private USBControllerHelper usbControllerHelper;
	private DBBackedCompoundWaveform rawChannels;
	private CompoundDspFilter primaryFilter;
	private CompoundDspFilter secondaryFilter;
	private Waveform primaryFilteredRawChannels;
	private Waveform secondaryFilteredRawChannels;
	SingleLeadLiveGraphView graphView;
	private ViewUpdateThread graphUpdateThread;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// No Debugger is attached here; the null is passed on to both the decoder and the USB
		// helper.
		Debugger debugger = null;
		WaveformDataSource waveformDataSource;
		if(PreferencesHelper.getBooleanPreference(getActivity(), "pref_key_use_fake_datasource_for_display_test", false)) {
			waveformDataSource = new FakeWaveformDataSource(getActivity());
		} else {
			waveformDataSource = new HighEfficiencyWaveformByteStreamDecoder(getActivity(), debugger);
		}
		usbControllerHelper = new USBControllerHelper(getActivity(), waveformDataSource, debugger, null);


        Context context = getActivity();
        MMDDatabase dbHelper = new MMDDatabase(context);
        waveformDBHelper = new WaveformDBHelper(dbHelper, context);

        // Head of the filter chain and the buffer the decoder fills; every buffer reset and flush
        // below goes through it.
        rawChannels = new DBBackedCompoundWaveform(1, waveformDBHelper);

        WaveformFactory waveformFactory = new ShortTermMemoryWaveformFactory();
        primaryFilter = PreferencesToDspFiltersHelper.getPrimaryDspFilters(getActivity(), waveformFactory);
        secondaryFilter = PreferencesToDspFiltersHelper.getSecondaryDspFilters(getActivity(), waveformFactory);

        // Wiring order matters: the primary filter reads the raw waveform, and its output becomes
        // the secondary filter's input.
        primaryFilter.setInputWaveform(rawChannels);
        primaryFilteredRawChannels = primaryFilter.getOutputWaveform();

        // With no secondary filter configured, secondaryFilteredRawChannels stays null and is
        // handed to the graph view as null.
        if(secondaryFilter != null) {
            secondaryFilter.setInputWaveform(primaryFilteredRawChannels);
            secondaryFilteredRawChannels = secondaryFilter.getOutputWaveform();
        }

		View rootView = inflater.inflate(R.layout.fragment_acquire_single_lead, container, false);
		graphView = (SingleLeadLiveGraphView) rootView.findViewById(R.id.graph_lead1);
		graphView.setWaveforms(primaryFilteredRawChannels, secondaryFilteredRawChannels, rawChannels);
		Button buttonStart = (Button) rootView.findViewById(R.id.button_start);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Everything is stopped first so a repeated Start never leaves an earlier reader,
				// decoder or redraw thread running alongside the new ones.
				usbControllerHelper.stopUsbContinousRead();
				usbControllerHelper.stopDecoderThread();
				stopGraphUpdates();
				// Raw data is flushed before it is cleared, as Stop does. Both filter outputs and
				// the graph are then reset so the new run starts from empty buffers.
				rawChannels.flush();
				rawChannels.clear();
				primaryFilter.clearOutputData();
				if(secondaryFilter != null) {
					secondaryFilter.clearOutputData();
				}
				graphView.reset();
				graphView.invalidate();
				// Restarts in order: USB reading, then the decoder with the raw waveform and both
				// filters, then redrawing.
				usbControllerHelper.startUsbContinuousRead();
				usbControllerHelper.startDecoderThread(rawChannels, primaryFilter, secondaryFilter, null, WAVEFORM_UPDATE_INTERVAL_MS);
				startGraphUpdates();
			}
		});
		Button buttonStop = (Button) rootView.findViewById(R.id.button_stop);
		buttonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop does not clear any buffer, so data from the finished run stays until the
				// next Start empties it.
				stopGraphUpdates();
				usbControllerHelper.stopUsbContinousRead();
				usbControllerHelper.stopDecoderThread();
				rawChannels.flush();
			}
		});

		Button buttonSnapshot = (Button) rootView.findViewById(R.id.button_snapshot);
		buttonSnapshot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		Button buttonIncHSf = (Button) rootView.findViewById(R.id.button_increase_horizontal_scaling);
		buttonIncHSf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// invalidate forces a redraw at the new scale even when no update thread is
				// running, for example after Stop.
				graphView.increaseHorizontalScalingFactor();
				graphView.invalidate();
			}
		});

		Button buttonDecHSf = (Button) rootView.findViewById(R.id.button_decrease_horizontal_scaling);
		buttonDecHSf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				graphView.decreaseHorizontalScalingFactor();
				graphView.invalidate();
			}
		});

		Button buttonIncVSf = (Button) rootView.findViewById(R.id.button_increase_vertical_scaling);
		buttonIncVSf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				graphView.increaseVerticalScalingFactor();
				graphView.invalidate();
			}
		});

		Button buttonDecVSf = (Button) rootView.findViewById(R.id.button_decrease_vertical_scaling);
		buttonDecVSf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				graphView.decreaseVerticalScalingFactor();
				graphView.invalidate();
			}
		});
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopGraphUpdates();
		// As Stop does, so that no reader or decoder runs on after the view is gone.
		usbControllerHelper.stopUsbContinousRead();
		usbControllerHelper.stopDecoderThread();
		rawChannels.flush();
	}
	
	/**
	 * setRunning(false) only signals the thread and does not wait for it to end. The call is
	 * harmless when no thread was ever started.
	 */
	private void stopGraphUpdates() {
		if(graphUpdateThread != null) {
			graphUpdateThread.setRunning(false);
		}
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void startGraphUpdates() {
		// A fresh thread is built on every start because a Java Thread cannot be started twice.
		// Stopping first ensures only one thread redraws the view.
		stopGraphUpdates();
		graphUpdateThread = new ViewUpdateThread(new SingleLeadLiveGraphView[] {graphView}, new SurfaceHolder[]{graphView.getHolder()}, GRAPHVIEW_UPDATE_INTERVAL_MS);
		graphUpdateThread.setRunning(true);
		graphUpdateThread.start();
		// The screen stays on only between this call and the next stopGraphUpdates.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
