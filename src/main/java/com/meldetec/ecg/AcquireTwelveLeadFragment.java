/*
 * Runs a live twelve-lead ECG capture screen. onCreateView wires eight database-backed raw
 * channels through a primary filter and an optional secondary filter into a lead computer that
 * fills twelve lead waveforms, which the scrolling graph view draws with lead-off and QRS
 * overlays. Starting a recording creates a USB controller helper and begins reading, but the
 * decoder thread and graph redraw thread start only when the helper reports a connection. Stopping
 * ends both threads, links the patient to the waveform and flushes the raw channels. Patient
 * details come from a metadata dialog, and user actions are logged with a JSON payload.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.data.DBBackedCompoundWaveform;
import com.meldetec.ecg.data.DemoWaveformHelper;
import com.meldetec.ecg.data.HighEfficiencyWaveformByteStreamDecoder;
import com.meldetec.ecg.data.SavedWaveformDataSource;
import com.meldetec.ecg.data.ShortTermMemoryWaveformFactory;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformDataSource;
import com.meldetec.ecg.data.WaveformFactory;
import com.meldetec.ecg.data.analysis.leadoff.LeadOffDetector;
import com.meldetec.ecg.data.analysis.leadoff.MultiChannelLeadOffDetector;
import com.meldetec.ecg.data.computedleads.AugmentedLimbLeadsComputer;
import com.meldetec.ecg.data.computedleads.CompoundLeadComputer;
import com.meldetec.ecg.data.computedleads.IdentityComputer;
import com.meldetec.ecg.data.computedleads.LeadThreeComputer;
import com.meldetec.ecg.data.computedleads.PrecordialLeadsComputer;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;
import com.meldetec.ecg.data.dsp.CompoundDspFilter;
import com.meldetec.ecg.data.dsp.DspQRSDetector;
import com.meldetec.ecg.data.dsp.PreferencesToDspFiltersHelper;
import com.meldetec.ecg.debugging.Debugger;
import com.meldetec.ecg.debugging.FakeWaveformDataSource;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.serial.USBController;
import com.meldetec.ecg.serial.USBControllerHelper;
import com.meldetec.ecg.util.ScreenHelper;
import com.meldetec.ecg.util.UserPreferencesHelper;
import com.meldetec.ecg.views.AbstractLiveGraphView;
import com.meldetec.ecg.views.SnapshotMetadataDialogFragment;
import com.meldetec.ecg.views.TwelveLeadLiveScrollingGraphView;
import com.meldetec.ecg.views.ViewUpdateThread;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AcquireTwelveLeadFragment extends Fragment implements SnapshotMetadataDialogFragment.SnapshotMetadataDialogListener,
		AbstractLiveGraphView.CursorAtEdgeOfScreenListener, USBController.ConnectionListener {

	/**
	 * These are patient ID sentinels. NOT_SET makes onStart show the patient dialog, and SKIPPED
	 * marks an explicit skip. startAcquireECG links only IDs above SKIPPED, so neither sentinel is
	 * stored when a recording starts.
	 */
	private static final long PATIENT_ID_NOT_SET = -1;
	private static final long PATIENT_ID_SKIPPED = 0;

	/**
	 * These intervals go to the decoder thread and the view update thread respectively.
	 */
	private static final int WAVEFORM_UPDATE_INTERVAL_MS = 30;
	private static final int GRAPHVIEW_UPDATE_INTERVAL_MS = 30;

	TwelveLeadLiveScrollingGraphView twelveLeadLiveGraphView;

	private WaveformDBHelper waveformDBHelper;

	/**
	 * Eight-channel raw input backed by the database; its waveform ID keys patient links,
	 * snapshots and event payloads.
	 */
	private DBBackedCompoundWaveform rawChannels;

	private Waveform primaryFilteredRawChannels;
	private Waveform primaryFilteredLeadWaveforms;
	private CompoundDspFilter primaryFilter;

	/**
	 * These stay null when no secondary filters are configured, and the nulls are passed on as
	 * they are to the lead computer and the graph view.
	 */
	private Waveform secondaryFilteredRawChannels;
	private Waveform secondaryFilteredLeadWaveforms;
	private CompoundDspFilter secondaryFilter;

	CompoundLeadComputer leadComputer;
	DspQRSDetector qrsDetector;

	private ViewUpdateThread graphUpdateThread;

	private LeadOffDetector leadOffDetector;
	private USBControllerHelper usbControllerHelper;

	private MenuItem startMenuItem;
	private MenuItem stopMenuItem;
	private MenuItem patientInfoMenuItem;

	/**
	 * Drives which menu items are enabled, through updateMenuItemsToReflectRecordingState.
	 */
	private RecordingState recordingState;
	private Date patientBirthDate;
	private String patientFirstName;
	private String patientLastName;
	private long patientID = PATIENT_ID_NOT_SET;
	/**
	 * Set when the user asks to stop while the stop-at-edge preference is on; cursorAtScreenEdge
	 * then performs the stop and clears the flag.
	 */
	private boolean stopCursorAtScreenEdgeRequested;

	private EventLogger eventLogger;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created here because onCreateView logs an event before doing anything else.
		eventLogger = new MasterEventLogger(activity.getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	private enum RecordingState {
		READY_TO_RECORD,
		RECORDING
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		eventLogger.trackEvent(EventType.ACQUIRE_ECG_OPEN);
		
		recordingState = RecordingState.READY_TO_RECORD;

		Context context = this.getActivity();

		MMDDatabase mmdDatabase = new MMDDatabase(context);
		waveformDBHelper = new WaveformDBHelper(mmdDatabase, context);

		// Eight raw input channels: per the lead computers below, indices 0 and 1 feed every limb
		// lead, and 2 to 7 each feed one precordial lead.
		rawChannels = new DBBackedCompoundWaveform(8, waveformDBHelper);

		WaveformFactory waveformFactory = new ShortTermMemoryWaveformFactory();

		primaryFilter = PreferencesToDspFiltersHelper.getPrimaryDspFilters(getActivity(), waveformFactory);
		secondaryFilter = PreferencesToDspFiltersHelper.getSecondaryDspFilters(getActivity(), waveformFactory);

		// The filters run in series: the primary reads the raw channels and the secondary reads
		// the primary output, so the secondary result carries both filter stages.
		primaryFilter.setInputWaveform(rawChannels);
		primaryFilteredRawChannels = primaryFilter.getOutputWaveform();

		if (secondaryFilter != null) {
			secondaryFilter.setInputWaveform(primaryFilteredRawChannels);
			secondaryFilteredRawChannels = secondaryFilter.getOutputWaveform();
		}

		primaryFilteredLeadWaveforms = waveformFactory.createWaveform(12);

		if (secondaryFilter != null) {
			Log.i("Meldetec", "Secondary filters are on.");
			secondaryFilteredLeadWaveforms = waveformFactory.createWaveform(12);
		}

		leadComputer = new CompoundLeadComputer();

		// Output indices: 0 and 1 copy channels 0 and 1, and 2 is computed from both. Indices 3 to
		// 5 are the augmented leads, and 6 to 11 take precordial channels 2 to 7 in order, each
		// also using channels 0 and 1.
		leadComputer.addLeadComputer(new IdentityComputer(0, 0)); // Lead 1
		leadComputer.addLeadComputer(new IdentityComputer(1, 1)); // Lead 2
		leadComputer.addLeadComputer(new LeadThreeComputer(0, 1, 2)); // Lead 3
		leadComputer.addLeadComputer(new AugmentedLimbLeadsComputer(0, 1, 3, 4, 5)); // aVR, aVL, aVF
		leadComputer.addLeadComputer(new PrecordialLeadsComputer(0, 1, new int[] { 2, 3, 4, 5, 6, 7 }, new int[] { 6, 7, 8, 9, 10, 11 })); // V1-V6

		// Array slot 0 is the primary path and slot 1 the secondary one, so the lead computer
		// fills both twelve-lead outputs; slot 1 is null in both arrays when secondary filtering
		// is off.
		leadComputer.setInputWaveforms(new Waveform[] { primaryFilteredRawChannels, secondaryFilteredRawChannels });
		leadComputer.setOutputWaveforms(new Waveform[] { primaryFilteredLeadWaveforms, secondaryFilteredLeadWaveforms });

		// TODO: Make this configurable
		leadOffDetector = new MultiChannelLeadOffDetector(8, 12, new int[][] {
				{ 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },
				{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },
				{ 6 },
				{ 7 },
				{ 8 },
				{ 9 },
				{ 10 },
				{ 11 },
		}, primaryFilteredRawChannels);

		View rootView = inflater.inflate(R.layout.fragment_acquire_twelve_leads, container, false);

		twelveLeadLiveGraphView = (TwelveLeadLiveScrollingGraphView) rootView.findViewById(R.id.twelve_lead_graph_view);
		twelveLeadLiveGraphView.setListener(this);

		twelveLeadLiveGraphView.setWaveforms(primaryFilteredLeadWaveforms, secondaryFilteredLeadWaveforms, null);
		// The detector watches the primary filtered raw channels. Its eight rows line up with the
		// eight raw channels and list lead indices: row 0 lists every lead except 1, just as every
		// lead computer except the lead-1 identity reads channel 0. Row 2 lists only lead 6, the
		// output fed by channel 2.
		twelveLeadLiveGraphView.setLeadOffDetector(leadOffDetector);

		// TODO: Configurable source of QRS Detect
		qrsDetector = new DspQRSDetector(waveformFactory, 1);
		// QRS detection reads the primary filtered raw channels, not the computed leads.
		qrsDetector.setInputWaveform(primaryFilteredRawChannels);
		twelveLeadLiveGraphView.setQrsDetector(qrsDetector);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// This check runs on every start, so the dialog keeps returning until a patient is set or
		// skipped. A positive click with any field blank leaves the ID at NOT_SET, and the dialog
		// appears again on the next start.
		if (patientID == PATIENT_ID_NOT_SET) {
			showPatientDialog();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaving the view ends any running recording, stopping the reader and decoder threads.
		stopReaderDecoderThreadsAndFlushRawChannels();
	}

	/**
	 * Chooses the data source: the fake display-test source when that preference is on; a random
	 * demo recording when no ECG hardware is selected, falling back to the byte stream decoder if
	 * none loads; otherwise the byte stream decoder. Every branch passes this fragment as the
	 * connection listener, so the USB callbacks below drive the rest of a start.
	 */
	private USBControllerHelper createUSBControllerHelper() {
		USBControllerHelper usbControllerHelper;
		Debugger debugger = null;

		if (PreferencesHelper.getBooleanPreference(getActivity(), "pref_key_use_fake_datasource_for_display_test", false)) {
			WaveformDataSource waveformDataSource = new FakeWaveformDataSource(getActivity());
			usbControllerHelper = new USBControllerHelper(getActivity(), waveformDataSource, debugger, this);
		} else if (UserPreferencesHelper.noECGHardwareSelected(getActivity())) {
			Waveform prerecordedWaveform = DemoWaveformHelper.loadRandomDemoWaveform(getActivity());
			if (prerecordedWaveform != null) {
				WaveformDataSource waveformDataSource = new SavedWaveformDataSource(prerecordedWaveform);
				usbControllerHelper = new USBControllerHelper(getActivity(), waveformDataSource, debugger, this);
				return usbControllerHelper;
			}
			WaveformDataSource waveformDataSource = new HighEfficiencyWaveformByteStreamDecoder(this.getActivity(), debugger);
			usbControllerHelper = new USBControllerHelper(getActivity(), waveformDataSource, debugger, this);
		} else {
			WaveformDataSource waveformDataSource = new HighEfficiencyWaveformByteStreamDecoder(this.getActivity(), debugger);
			usbControllerHelper = new USBControllerHelper(getActivity(), waveformDataSource, debugger, this);
		}

		return usbControllerHelper;
	}

	/**
	 * Works whether or not a recording is running. The USB teardown and the patient link happen
	 * only while a helper exists, but graph updates always stop and the raw channels always flush.
	 */
	private void stopReaderDecoderThreadsAndFlushRawChannels() {

		if (usbControllerHelper != null) {
			usbControllerHelper.stopUsbContinousRead();
			usbControllerHelper.stopDecoderThread();
			usbControllerHelper = null;
			// Links whatever patientID is current, including the not-set and skipped values, only
			// while a recording runs, so a finished recording keeps its patient.
			waveformDBHelper.associatePatientWithWaveform(rawChannels.getWaveformID(), patientID);
		}

		stopGraphUpdates();

		rawChannels.flush();
	}

	private void stopGraphUpdates() {

		// This is null before the first start; a stopped thread object is kept until the next
		// start replaces it.
		if (graphUpdateThread != null) {
			graphUpdateThread.setRunning(false);
		}

		// Releases the keep-screen-on flag set by startGraphUpdates.
		ScreenHelper.allowScreenToTurnOff(getActivity().getWindow());
	}

	private void startGraphUpdates() {
		// An earlier redraw thread is told to stop before a new one begins drawing to the same
		// surface.
		stopGraphUpdates();

		graphUpdateThread = new ViewUpdateThread(
				new View[] { twelveLeadLiveGraphView }, new SurfaceHolder[] { twelveLeadLiveGraphView.getHolder() },
						GRAPHVIEW_UPDATE_INTERVAL_MS);
		graphUpdateThread.setRunning(true);
		graphUpdateThread.start();

		ScreenHelper.forceScreenToStayOn(getActivity().getWindow());
	}

	private void showPatientDialog() {
		// The tag lookup keeps a second dialog from stacking when one is already showing, for
		// example when both onStart and the patient menu item ask for it.
		SnapshotMetadataDialogFragment patientDialog = (SnapshotMetadataDialogFragment) getFragmentManager()
				.findFragmentByTag("snapshot_metadata_dialog_fragment");
		if (patientDialog == null) {
			// The last entered names and birth date are pre-filled. The note field is hidden, and
			// the negative button becomes Skip.
			patientDialog = SnapshotMetadataDialogFragment
					.newInstance(this, PATIENT_ID_SKIPPED, rawChannels.getWaveformID(), patientFirstName, patientLastName, patientBirthDate, null);
			patientDialog.setDialogTitleText(getString(R.string.set_patient));
			patientDialog.setNegativeButtonText(getString(R.string.title_skip));
			patientDialog.setEditNoteFieldVisible(false);
			patientDialog.show(getFragmentManager(), "snapshot_metadata_dialog_fragment");
		}
	}

	/**
	 * Earlier threads stop and flush first; then rawChannels is cleared and every downstream
	 * output is reset, so no old samples reach the new trace. Reading starts last, and processing
	 * waits for onConnectedToUSBDevice.
	 */
	private void startAcquireECG() {
		recordingState = RecordingState.RECORDING;
		updateMenuItemsToReflectRecordingState();

		if (UserPreferencesHelper.noECGHardwareSelected(getActivity())) {
			twelveLeadLiveGraphView.setShowDemoModeWarning(true);
		}

		stopReaderDecoderThreadsAndFlushRawChannels();

		stopCursorAtScreenEdgeRequested = false;

		rawChannels.clear();

		// The patient is linked after the clear, using whatever waveform ID rawChannels reports
		// for the new recording; sentinel IDs are not linked here.
		if (patientID > PATIENT_ID_SKIPPED) {
			waveformDBHelper.associatePatientWithWaveform(rawChannels.getWaveformID(), patientID);
		}

		primaryFilter.clearOutputData();
		if (secondaryFilter != null) {
			secondaryFilter.clearOutputData();
		}
		leadComputer.clearOutputs();
		qrsDetector.clearOutputData();

		twelveLeadLiveGraphView.reset();
		twelveLeadLiveGraphView.invalidate();

		usbControllerHelper = createUSBControllerHelper();
		usbControllerHelper.startUsbContinuousRead();

		eventLogger.trackEvent(EventType.ACQUIRE_ECG_START, getEventPayload());
	}


	/**
	 * Called from onConnectedToUSBDevice; the decoder thread is handed the raw channels, both
	 * filters and the lead computer.
	 */
	private void startProcessingUSBDeviceData() {
		usbControllerHelper.startDecoderThread(rawChannels, primaryFilter, secondaryFilter, leadComputer, WAVEFORM_UPDATE_INTERVAL_MS);
		startGraphUpdates();
	}
	
	/**
	 * Reached from the stop menu item, from cursorAtScreenEdge for a deferred stop, and from a
	 * failed connection or denied permission.
	 */
	private void stopAcquireECG() {
		eventLogger.trackEvent(EventType.ACQUIRE_ECG_STOP, getEventPayload());
		
		stopReaderDecoderThreadsAndFlushRawChannels();

		recordingState = RecordingState.READY_TO_RECORD;
		updateMenuItemsToReflectRecordingState();
	}

	private void takeSnapshot() {

		String vPosition = "V1-V6";
		// The snapshot length is the sample count of channel 0, and the V position is always V1-V6
		// here.
		long snapshotID = waveformDBHelper.saveWaveformSnapshot(rawChannels.getWaveformID(), rawChannels.getNumDataPoints(0), vPosition);

		Toast.makeText(getActivity().getApplicationContext(), "Saved printout", Toast.LENGTH_SHORT).show();

		JSONObject eventPayload = getEventPayload();

		// If adding a field fails, the snapshot event is not logged, although the snapshot has
		// already been saved.
		try {
			eventPayload.put("snapshotID", snapshotID);
			eventPayload.put("vPosition", vPosition);
			eventLogger.trackEvent(EventType.ACQUIRE_ECG_TAKE_SNAPSHOT, eventPayload);
		}
		catch(JSONException e) {
			Log.e("Meldetec", String.format("Failed to create eventPayload - %s", e.toString()));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.activity_acquire_ecg, menu);

		MenuItem vPositionSelector = menu.findItem(R.id.menu_v_position_selector);
		// The menu items are cached so that updateMenuItemsToReflectRecordingState can toggle
		// them; the call at the end syncs a menu built after the state has changed.
		startMenuItem = menu.findItem(R.id.menu_acquire_ecg_start);
		stopMenuItem = menu.findItem(R.id.menu_acquire_ecg_stop);
		patientInfoMenuItem = menu.findItem(R.id.menu_acquire_ecg_patient);

		vPositionSelector.setVisible(false);

		updateMenuItemsToReflectRecordingState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isMenuItemTaken = true;
		int id = item.getItemId();

		if (id == R.id.menu_acquire_ecg_start) {
			startAcquireECG();
		}
		else if (id == R.id.menu_acquire_ecg_stop) {
			// With the stop-at-edge preference on, stopping is deferred: the flag is set, and
			// cursorAtScreenEdge stops the recording once the sweep reaches the screen edge.
			boolean stopCursorAtScreenEdge = PreferencesHelper.getBooleanPreference(getActivity(),
					getString(R.string.pref_key_acquire_stop_cursor_at_screen_edge), false);
			if (stopCursorAtScreenEdge) {
				stopCursorAtScreenEdgeRequested = true;
				Toast.makeText(getActivity(), "Preparing to stop please wait.", Toast.LENGTH_SHORT).show();
			} else {
				stopAcquireECG();
			}
		}
		else if (id == R.id.menu_acquire_ecg_snapshot) {
			takeSnapshot();
		}
		else if (id == R.id.menu_acquire_ecg_patient) {
			showPatientDialog();
		}
		else if (id == R.id.menu_acquire_ecg_increase_mm_s) {
			eventLogger.trackEvent(EventType.ACQUIRE_ECG_INCREASE_SCALE_MM_S, getEventPayload());
			// Invalidate requests a redraw so the new scale shows at once.
			twelveLeadLiveGraphView.increaseHorizontalScalingFactor();
			twelveLeadLiveGraphView.invalidate();
		}
		else if (id == R.id.menu_acquire_ecg_decrease_mm_s) {
			eventLogger.trackEvent(EventType.ACQUIRE_ECG_DECREASE_SCALE_MM_S, getEventPayload());
			twelveLeadLiveGraphView.decreaseHorizontalScalingFactor();
			twelveLeadLiveGraphView.invalidate();
		}
		else if (id == R.id.menu_acquire_ecg_increase_mm_mv) {
			eventLogger.trackEvent(EventType.ACQUIRE_ECG_INCREASE_SCALE_MM_MV, getEventPayload());
			twelveLeadLiveGraphView.increaseVerticalScalingFactor();
			twelveLeadLiveGraphView.invalidate();
		}
		else if (id == R.id.menu_acquire_ecg_decrease_mm_mv) {
			eventLogger.trackEvent(EventType.ACQUIRE_ECG_DECREASE_SCALE_MM_MV, getEventPayload());
			twelveLeadLiveGraphView.decreaseVerticalScalingFactor();
			twelveLeadLiveGraphView.invalidate();
		}
		else {
			// Returning false for unhandled items lets other handlers in the activity process
			// them.
			isMenuItemTaken = false;
		}

		return isMenuItemTaken;
	}

	@Override
	public void onSnapshotMetadataDialogPositiveClick(DialogFragment dialog, SnapshotMetadataDialogFragment.SnapshotMetadataDialogFragmentData data) {

		long oldPatientID = patientID;
		patientFirstName = data.patientFirstName;
		patientLastName = data.patientLastName;
		patientBirthDate = data.patientBirthDate;

		// A patient record is found or added only when first name, last name and birth date are
		// all present. Otherwise the entered values are kept but patientID is left unchanged.
		if (patientFirstName != null && !patientFirstName.isEmpty() &&
			patientLastName != null && !patientLastName.isEmpty() &&
			patientBirthDate != null) {
			patientID = waveformDBHelper.findOrAddPatient(patientFirstName, patientLastName, patientBirthDate);
		}

		try {
			JSONObject eventPayload = getEventPayload();
			eventPayload.put("oldPatientID", oldPatientID);
			eventLogger.trackEvent(EventType.ACQUIRE_ECG_SAVE_PATIENT, eventPayload);
		}
		catch(JSONException e) {
			Log.e("Meldetec", String.format("Failed to create eventPayload - %s", e.toString()));
		}
	}

	@Override
	public void onSnapshotMetadataDialogNegativeClick(DialogFragment dialog) {
		// Skip clears the stored details and sets SKIPPED, which stops onStart from reopening the
		// dialog.
		patientID = PATIENT_ID_SKIPPED;
		patientFirstName = null;
		patientLastName = null;
		patientBirthDate = null;
		eventLogger.trackEvent(EventType.ACQUIRE_ECG_SKIP_PATIENT, getEventPayload());
	}

	@Override
	public void onSnapshotMetadataDialogDismissed(DialogFragment dialog) {
		// Do Nothing
	}

	/**
	 * Builds a new object on each call, so callers may add their own fields. On a JSON error it
	 * returns whatever fields were already put.
	 */
	private JSONObject getEventPayload() {

		JSONObject eventPayload = new JSONObject();

		try {
			eventPayload.put("captureType", "12-Lead Simultaneous");
			eventPayload.put("waveformID", rawChannels.getWaveformID());
			eventPayload.put("patientID", patientID);
			eventPayload.put("ecgHardware", UserPreferencesHelper.getECGHardwareSelection(getActivity()));
		}
		catch(JSONException e) {
			Log.e("Meldetec", String.format("Failed to create eventPayload - %s", e.toString()));
		}
		return eventPayload;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Flushes the logged events once the fragment is destroyed.
		eventLogger.flush();
	}

	@Override
	public void cursorAtScreenEdge() {
		// The graph view calls this when the cursor reaches the screen edge. It acts only while a
		// deferred stop is pending, and it clears the flag before stopping.
		if (stopCursorAtScreenEdgeRequested) {
			stopCursorAtScreenEdgeRequested = false;
			stopAcquireECG();
		}
	}

	@Override
	public void onAttemptingToConnectToUSBDevice() {
		Toast.makeText(getActivity(), R.string.usb_connecting, Toast.LENGTH_SHORT).show();
		eventLogger.trackEvent(EventType.USB_CONNECTING);
	}

	@Override
	public void onConnectedToUSBDevice() {
		Toast.makeText(getActivity(), R.string.usb_connected, Toast.LENGTH_SHORT).show();
		eventLogger.trackEvent(EventType.USB_CONNECTED);
		// Decoding and drawing start here, once a connection exists, rather than in
		// startAcquireECG.
		startProcessingUSBDeviceData();
	}

	@Override
	public void onFailedToConnectToUSBDevice() {
		eventLogger.trackEvent(EventType.USB_FAILED_TO_CONNECT);
		// Resets the recording state and the menu, because startAcquireECG had already switched
		// them to recording.
		stopAcquireECG();
		Toast.makeText(getActivity(), getActivity().getString(R.string.usb_error_unable_to_connect), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onUserDeniedAccessToUSBDevice() {
		eventLogger.trackEvent(EventType.USB_ACCESSED_DENIED_BY_USER);
		Toast.makeText(getActivity(), getActivity().getString(R.string.usb_error_permission_denied), Toast.LENGTH_LONG).show();
		stopAcquireECG();
	}


	/**
	 * Each menu item may be null before onCreateOptionsMenu runs, so each is checked. Start and
	 * patient are enabled only when ready to record, and stop only while recording.
	 */
	public void updateMenuItemsToReflectRecordingState() {
		if (recordingState == RecordingState.READY_TO_RECORD) {
			if (startMenuItem != null) {
				startMenuItem.setEnabled(true);
			}

			if (stopMenuItem != null) {
				stopMenuItem.setEnabled(false);
			}

			if (patientInfoMenuItem != null) {
				patientInfoMenuItem.setEnabled(true);
			}

		} else if (recordingState == RecordingState.RECORDING) {
			if (startMenuItem != null) {
				startMenuItem.setEnabled(false);
			}

			if (stopMenuItem != null) {
				stopMenuItem.setEnabled(true);
			}

			if (patientInfoMenuItem != null) {
				patientInfoMenuItem.setEnabled(false);
			}
		}
	}

}
