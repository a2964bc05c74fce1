/*
 * Runs a live five-lead ECG capture screen. Decoded samples go into a three-channel
 * database-backed waveform. From there they pass through a primary and an optional secondary DSP
 * filter chain, and a compound lead computer derives seven leads that the scrolling graph view
 * draws, along with lead-off and QRS indications. Starting a recording resets every stage, builds
 * a USB helper and asks it to connect. The decoder and graph-drawing threads start only when the
 * connection callback arrives. Stopping halts reading, decoding and drawing, flushes the raw
 * channels and links the waveform to the patient chosen in the dialog.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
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
import com.meldetec.ecg.views.FiveLeadLiveScrollingGraphView;
import com.meldetec.ecg.views.SnapshotMetadataDialogFragment;
import com.meldetec.ecg.views.ViewUpdateThread;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three listener roles drive the flow: the patient dialog sets patientID, the graph view reports
 * when its cursor reaches the screen edge for a deferred stop, and the USB callbacks start or
 * abort processing.
 */
public class AcquireFiveLeadFragment extends
        Fragment implements
            SnapshotMetadataDialogFragment.SnapshotMetadataDialogListener,
            AbstractLiveGraphView.CursorAtEdgeOfScreenListener,
            USBController.ConnectionListener {

    /**
     * Bound in onCreateView and redrawn on a ViewUpdateThread once the USB device connects.
     */
    FiveLeadLiveScrollingGraphView fiveLeadGraphView;


    /**
     * Sentinel meaning the patient dialog has not been answered, so onStart keeps showing it.
     */
    private static final long PATIENT_ID_NOT_SET = -1;
    /**
     * Set when the user skips the dialog. startAcquireECG links only IDs above this value, so
     * neither sentinel is stored at start.
     */
    private static final long PATIENT_ID_SKIPPED = 0;
    /**
     * Passed to the decoder thread in startProcessingUSBDeviceData.
     */
    private static final int WAVEFORM_UPDATE_INTERVAL_MS = 30;
    /**
     * Passed to the ViewUpdateThread that redraws the graph.
     */
    private static final int GRAPHVIEW_UPDATE_INTERVAL_MS = 30;

    DspQRSDetector qrsDetector;

    /**
     * Starts as NOT_SET. It changes only through the dialog callbacks.
     */
    private long patientID = PATIENT_ID_NOT_SET;
    private String patientFirstName;
    private String patientLastName;
    private Date patientBirthDate;

    private MenuItem startMenuItem;
    private MenuItem stopMenuItem;
    private MenuItem patientInfoMenuItem;

    private Spinner vPositionSpinner;
    /**
     * Holds null until the spinner reports a selection. It is used for the graph label, database
     * rows, toasts and event payloads.
     */
    private String vPosition;

    /**
     * Non-null only from startAcquireECG until the next teardown. Its null state is what makes
     * repeated teardown calls skip the USB and patient steps.
     */
    private USBControllerHelper usbControllerHelper;
    private ViewUpdateThread graphUpdateThread;

    private WaveformDBHelper waveformDBHelper;
    /**
     * Sink for decoded samples and head of the filter chain. Its waveform ID keys every database
     * row and event written here.
     */
    private DBBackedCompoundWaveform rawChannels;
    private Waveform primaryFilteredRawChannels;
    /**
     * Stays null when no secondary filter is configured, as does secondaryFilteredLeadWaveforms
     * below. The arrays given to the lead computer and graph view then carry null in their second
     * slot.
     */
    private Waveform secondaryFilteredRawChannels;

    private Waveform primaryFilteredLeadWaveforms;
    private Waveform secondaryFilteredLeadWaveforms;

    private LeadOffDetector leadOffDetector;

    CompoundLeadComputer leadComputer;

    private CompoundDspFilter primaryFilter;
    private CompoundDspFilter secondaryFilter;

    /**
     * Set by the Stop menu item when the stop-at-edge preference is on, and consumed by
     * cursorAtScreenEdge.
     */
    private boolean stopCursorAtScreenEdgeRequested;

    /**
     * Decides which menu items are enabled, in updateMenuItemsToReflectRecordingState.
     */
    private enum RecordingState {
        READY_TO_RECORD,
        RECORDING,
    }

    private RecordingState recordingState;

    private EventLogger eventLogger;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here because onCreateView logs through it before anything else runs.
        eventLogger = new MasterEventLogger(activity.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Log usage
        eventLogger.trackEvent(EventType.ACQUIRE_ECG_OPEN);

        // A fresh view always starts idle, whatever state a previous view left.
        recordingState = RecordingState.READY_TO_RECORD;

        Context context = getActivity();
        MMDDatabase mmdDB = new MMDDatabase(context);
        waveformDBHelper = new WaveformDBHelper(mmdDB, context);
        rawChannels = new DBBackedCompoundWaveform(3, waveformDBHelper);

        WaveformFactory waveformFactory = new ShortTermMemoryWaveformFactory();

        // The secondary getter may return null, and every later secondary step checks for that.
        primaryFilter = PreferencesToDspFiltersHelper.getPrimaryDspFilters(getActivity(), waveformFactory);
        secondaryFilter = PreferencesToDspFiltersHelper.getSecondaryDspFilters(getActivity(), waveformFactory);

        // The input must be set before the output is read, because the output waveform is what the
        // secondary filter, lead computer and detectors all consume.
        primaryFilter.setInputWaveform(rawChannels);
        primaryFilteredRawChannels = primaryFilter.getOutputWaveform();

        if (secondaryFilter != null) {
            secondaryFilter.setInputWaveform(primaryFilteredRawChannels);
            secondaryFilteredRawChannels = secondaryFilter.getOutputWaveform();
        }

        // Seven channels, one per derived lead.
        primaryFilteredLeadWaveforms = waveformFactory.createWaveform(7);

        if (secondaryFilter != null) {
            Log.i("Meldetec", "Secondary filters are on.");
            secondaryFilteredLeadWaveforms = waveformFactory.createWaveform(7);
        }

        leadComputer = new CompoundLeadComputer();
        // Lead I
        leadComputer.addLeadComputer(new IdentityComputer(0, 0));
        // Lead II
        leadComputer.addLeadComputer(new IdentityComputer(1, 1));
        // Lead III
        leadComputer.addLeadComputer(new LeadThreeComputer(0, 1, 2));

        // Leads aVR, aVL, aVF
        leadComputer.addLeadComputer(new AugmentedLimbLeadsComputer(0, 1, 3, 4, 5));

        // V lead
        leadComputer.addLeadComputer(new PrecordialLeadsComputer(0, 1, new int[]{2}, new int[]{6}));

        // WARNING: Pay attention to the order in which the lead computers
        // are added to the CompoundLeadComputer to ensure the output
        // indices are correct.
        //
        // I            - 0
        // II           - 1
        // III          - 2
        // aVR          - 3
        // aVL          - 4
        // aVF          - 5
        // V            - 6

        // Connect output of the filters to the inputs of the LeadComputers.
        leadComputer.setInputWaveforms(new Waveform[]{primaryFilteredRawChannels,  secondaryFilteredRawChannels});

        // Store the output of the LeadComputer in the primary and secondary
        // filtered lead waveforms.
        leadComputer.setOutputWaveforms(new Waveform[]{primaryFilteredLeadWaveforms, secondaryFilteredLeadWaveforms});

        // Setup Lead Off Detectors
        int numLeadOffChannels = 3;
        // Watches the primary filtered raw channels, not the derived leads. There is one index
        // array per lead-off channel, each listing output lead indices in the order above. For
        // example, the third array, {6}, names only V, while the first two each name six leads.
        leadOffDetector = new MultiChannelLeadOffDetector(numLeadOffChannels,
                                7,
                                new int[][]{{0, 2, 3, 4, 5, 6}, {1, 2, 3, 4, 5, 6}, {6}},
                                primaryFilteredRawChannels);

        View rootView = inflater.inflate(R.layout.fragment_acquire_five_leads,
                container, false);

        fiveLeadGraphView = (FiveLeadLiveScrollingGraphView) rootView.findViewById(R.id.five_lead_graph_view);
        fiveLeadGraphView.setListener(this);
        // The third waveform slot is left null.
        fiveLeadGraphView.setWaveforms(primaryFilteredLeadWaveforms, secondaryFilteredLeadWaveforms, null);
        fiveLeadGraphView.setLeadOffDetector(leadOffDetector);

        // Reads the same primary filtered raw channels as the lead-off detector.
        qrsDetector = new DspQRSDetector(waveformFactory, 1);
        qrsDetector.setInputWaveform(primaryFilteredRawChannels);
        fiveLeadGraphView.setQrsDetector(qrsDetector);

        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start while no patient is set. A positive click with a missing name or
        // birth date leaves patientID NOT_SET, so the dialog returns on the next start.
        if (patientID == PATIENT_ID_NOT_SET) {
            showPatientDialog();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ensures a capture still running when the view goes away is stopped and its data flushed.
        stopReaderDecoderThreadsAndFlushRawChannels();
    }

    /**
     * Picks the data source in this order. The fake-source preference comes first. When no ECG
     * hardware is selected, a random demo waveform is used. If that demo load returns null, it
     * falls through to the byte-stream decoder, which is also the default. The debugger passed
     * along is always null here.
     */
    private USBControllerHelper createUSBControllerHelper() {
        Debugger debugger = null;
        if (PreferencesHelper.getBooleanPreference(getActivity(),
                "pref_key_use_fake_datasource_for_display_test",
                false)) {
            WaveformDataSource waveformDataSource = new FakeWaveformDataSource(getActivity());
            return new USBControllerHelper(getActivity(), waveformDataSource, debugger, this);
        }
        else {

            if (UserPreferencesHelper.noECGHardwareSelected(getActivity())) {
                Waveform demoWaveform = DemoWaveformHelper.loadRandomDemoWaveform(getActivity());
                if (demoWaveform != null) {
                    WaveformDataSource waveformDataSource = new SavedWaveformDataSource(demoWaveform);
                    return new USBControllerHelper(getActivity(), waveformDataSource, debugger, this);
                }
            }

            WaveformDataSource waveformDataSource = new HighEfficiencyWaveformByteStreamDecoder(getActivity(), debugger);
            return new USBControllerHelper(getActivity(), waveformDataSource, debugger, this);

        }
    }

    /**
     * Reading stops before decoding so the decoder is not fed mid-teardown. Nulling the helper
     * makes a second call skip the USB part and the patient association, so a finished recording
     * keeps its patient; the flush still runs on every call. The association runs whatever
     * patientID holds, including the not-set and skipped values.
     */
    private void stopReaderDecoderThreadsAndFlushRawChannels() {
        if (usbControllerHelper != null) {
            usbControllerHelper.stopUsbContinousRead();
            usbControllerHelper.stopDecoderThread();
            usbControllerHelper = null;
            waveformDBHelper.associatePatientWithWaveform(rawChannels.getWaveformID(), patientID);
        }
        stopGraphUpdates();
        rawChannels.flush();
    }

    private void stopGraphUpdates() {
        // Only signals the thread to end. The reference stays, and startGraphUpdates replaces it.
        if (graphUpdateThread != null) {
            graphUpdateThread.setRunning(false);
        }
        // Uses getActivity(), so this needs the fragment to still be attached.
        ScreenHelper.allowScreenToTurnOff(getActivity().getWindow());
    }

    private void startGraphUpdates() {
        //Stops previous thread if there is one still running.
        stopGraphUpdates();
        // A new thread is built each time, because a Java Thread cannot be started twice.
        graphUpdateThread = new ViewUpdateThread(new View[]{fiveLeadGraphView},
                new SurfaceHolder[] {fiveLeadGraphView.getHolder()}, GRAPHVIEW_UPDATE_INTERVAL_MS);
        graphUpdateThread.setRunning(true);
        graphUpdateThread.start();
        ScreenHelper.forceScreenToStayOn(getActivity().getWindow());
    }

    private void showPatientDialog() {
        // Looking the dialog up by tag keeps a dialog that is already showing, for example after
        // the activity is recreated, from being shown twice.
        SnapshotMetadataDialogFragment snapshotMetadataDialogFragment =
            (SnapshotMetadataDialogFragment)getFragmentManager()
                .findFragmentByTag("snapshot_metadata_dialog_fragment");
        if (snapshotMetadataDialogFragment == null) {
            // Prefills the last names and birth date entered, so reopening the dialog shows the
            // current patient. The snapshot ID is 0 and the notes field is hidden.
            snapshotMetadataDialogFragment = SnapshotMetadataDialogFragment.newInstance(
                this, /* snapshotID= */0, rawChannels.getWaveformID(),
                patientFirstName, patientLastName, patientBirthDate, /* notes= */null);
            snapshotMetadataDialogFragment.setDialogTitleText(getString(R.string.set_patient));
            snapshotMetadataDialogFragment.setNegativeButtonText(getString(R.string.title_skip));
            snapshotMetadataDialogFragment.setEditNoteFieldVisible(false);
            snapshotMetadataDialogFragment.show(getFragmentManager(),
                "snapshot_metadata_dialog_fragment");
        }
    }
    /**
     * The order matters. Any previous capture is torn down first, and its patient link uses the
     * old data. Then the raw channels are cleared, patient and V position are recorded, and every
     * downstream output and the view are reset. Only then is a new USB helper asked to connect.
     * Decoding does not start here; onConnectedToUSBDevice starts it.
     */
    private void startAcquireECG() {
        recordingState = RecordingState.RECORDING;
        updateMenuItemsToReflectRecordingState();
        if (UserPreferencesHelper.noECGHardwareSelected(getActivity())) {
            // Only turned on here; nothing in this class turns it off.
            fiveLeadGraphView.setShowDemoModeWarning(true);
        }
        stopReaderDecoderThreadsAndFlushRawChannels();
        stopCursorAtScreenEdgeRequested = false;
        rawChannels.clear();
        // A value greater than zero excludes both NOT_SET (-1) and SKIPPED (0).
        if (patientID > PATIENT_ID_SKIPPED) {
            waveformDBHelper.associatePatientWithWaveform(rawChannels.getWaveformID(), patientID);
        }
        // Records the current V position against channel 0's point count at this moment.
        waveformDBHelper.saveWaveformVPositionSelection(rawChannels.getWaveformID(), rawChannels.getNumDataPoints(0), vPosition);
        fiveLeadGraphView.setVPositionLabel(vPosition);
        primaryFilter.clearOutputData();
        if (secondaryFilter != null) {
            secondaryFilter.clearOutputData();
        }
        leadComputer.clearOutputs();
        qrsDetector.clearOutputData();
        fiveLeadGraphView.reset();
        fiveLeadGraphView.invalidate();

        //Creates a new USB controller without connecting to it yet.
        usbControllerHelper = createUSBControllerHelper();

        //Attempts to connect to the USB device.
        usbControllerHelper.startUsbContinuousRead();
        eventLogger.trackEvent(EventType.ACQUIRE_ECG_START, getEventPayload());
    }

    /**
     * Reached only from onConnectedToUSBDevice, after startAcquireECG has set usbControllerHelper.
     * The decoder pushes data through rawChannels, both filters and the lead computer, and the
     * graph thread then draws it.
     */
    private void startProcessingUSBDeviceData() {
        usbControllerHelper.startDecoderThread(
                rawChannels,
                primaryFilter,
                secondaryFilter,
                leadComputer,
                WAVEFORM_UPDATE_INTERVAL_MS
        );
        startGraphUpdates();
    }

    /**
     * Used by the Stop menu, the deferred edge stop and both USB failure callbacks. A repeated
     * call finds the helper already null and skips the USB teardown, then resets the menu to idle.
     */
    private void stopAcquireECG() {
        eventLogger.trackEvent(EventType.ACQUIRE_ECG_STOP, getEventPayload());
        stopReaderDecoderThreadsAndFlushRawChannels();
        recordingState = RecordingState.READY_TO_RECORD;
        updateMenuItemsToReflectRecordingState();
    }

    private void takeSnapshot() {
        // The snapshot references the raw waveform by ID, up to channel 0's current point count,
        // tagged with the current V position.
        long snapshotID = waveformDBHelper.saveWaveformSnapshot(rawChannels.getWaveformID(),
            rawChannels.getNumDataPoints(0), vPosition);
        Toast.makeText(getActivity().getApplicationContext(), "Saved printout (" + vPosition + ")",
            Toast.LENGTH_SHORT).show();
        JSONObject eventPayload = getEventPayload();
        try {
            eventPayload.put("snapshotID", snapshotID);
            eventPayload.put("vPosition", vPosition);
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_TAKE_SNAPSHOT, eventPayload);
        } catch (JSONException e) {
            Log.e("Meldetec",
                    String.format("Failed to create eventPayload - %s", e.toString()));
        }
    }

    private void setupVPositionSpinner(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_v_position_selector);
        View view = item.getActionView();
        // The spinner is set up only if the action view really is a Spinner. Otherwise vPosition
        // stays null.
        if (view instanceof Spinner) {
            vPositionSpinner = (Spinner) view;
            SpinnerAdapter adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.v_position_names, android.R.layout.simple_spinner_dropdown_item);
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                // Read from the same array resource as the adapter, so a list position maps
                // directly to its name.
                String[] vPositions = getResources().getStringArray(R.array.v_position_names);
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    vPosition = vPositions[position];
                    // Each change is saved against channel 0's current point count, so a
                    // mid-recording change is tied to where it happened in the data.
                    waveformDBHelper.saveWaveformVPositionSelection(rawChannels.getWaveformID(),
                            rawChannels.getNumDataPoints(0), vPosition);
                    fiveLeadGraphView.setVPositionLabel(vPosition);
                    fiveLeadGraphView.invalidate();
                    Toast.makeText(getActivity().getApplicationContext(), vPosition + " selected",
                            Toast.LENGTH_SHORT).show();
                    JSONObject eventPayload = getEventPayload();
                    try {
                        eventPayload.put("vPosition", vPosition);
                        eventLogger.trackEvent(EventType.ACQUIRE_ECG_CHANGE_V_POSITION,
                            eventPayload);
                    } catch (JSONException e) {
                        Log.e("Meldetec", String.format("Failed to create eventPayload - %s",
                            e.toString()));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            vPositionSpinner.setAdapter(adapter);
            vPositionSpinner.setOnItemSelectedListener(listener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_acquire_ecg, menu);

        // The items are cached so state changes can enable and disable them later. They stay null
        // until this method runs.
        startMenuItem = menu.findItem(R.id.menu_acquire_ecg_start);
        stopMenuItem = menu.findItem(R.id.menu_acquire_ecg_stop);
        patientInfoMenuItem = menu.findItem(R.id.menu_acquire_ecg_patient);

        // The menu can be created after recording has already started, so the current state is
        // applied immediately.
        updateMenuItemsToReflectRecordingState();
        setupVPositionSpinner(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean eventHandled = true;

        if (id == R.id.menu_acquire_ecg_start) {
            startAcquireECG();
        } else if (id == R.id.menu_acquire_ecg_stop) {
            // With the preference on, stopping is deferred until the graph cursor reaches the
            // screen edge; cursorAtScreenEdge then performs the stop.
            boolean stopAtEdge = PreferencesHelper.getBooleanPreference(getActivity(),
                    getString(R.string.pref_key_acquire_stop_cursor_at_screen_edge), false);
            if (stopAtEdge) {
                stopCursorAtScreenEdgeRequested = true;
                Toast.makeText(getActivity(), "Preparing to stop please wait.", Toast.LENGTH_SHORT).show();
            } else {
                stopAcquireECG();
            }
        } else if (id == R.id.menu_acquire_ecg_snapshot) {
            takeSnapshot();
        } else if (id == R.id.menu_acquire_ecg_patient) {
            showPatientDialog();
        } else if (id == R.id.menu_acquire_ecg_increase_mm_s) {
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_INCREASE_SCALE_MM_S, getEventPayload());
            fiveLeadGraphView.increaseHorizontalScalingFactor();
            fiveLeadGraphView.invalidate();
        } else if (id == R.id.menu_acquire_ecg_decrease_mm_s) {
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_DECREASE_SCALE_MM_S, getEventPayload());
            fiveLeadGraphView.decreaseHorizontalScalingFactor();
            fiveLeadGraphView.invalidate();
        } else if (id == R.id.menu_acquire_ecg_increase_mm_mv) {
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_INCREASE_SCALE_MM_MV, getEventPayload());
            fiveLeadGraphView.increaseVerticalScalingFactor();
            fiveLeadGraphView.invalidate();
        } else if (id == R.id.menu_acquire_ecg_decrease_mm_mv) {
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_DECREASE_SCALE_MM_MV, getEventPayload());
            fiveLeadGraphView.decreaseVerticalScalingFactor();
            fiveLeadGraphView.invalidate();
        } else {
            eventHandled = false;
        }
        // Returning false lets other handlers see items this fragment does not own.
        return eventHandled;
    }

    @Override
    public void onSnapshotMetadataDialogPositiveClick(DialogFragment dialog,
            SnapshotMetadataDialogFragment.SnapshotMetadataDialogFragmentData data) {
        // Kept so the event records both the previous ID and, through the payload, the new one.
        long oldPatientID = patientID;
        patientFirstName = data.patientFirstName;
        patientLastName = data.patientLastName;
        patientBirthDate = data.patientBirthDate;
        // A patient is looked up or added only when both names are non-empty and a birth date is
        // present. Otherwise patientID keeps its previous value, though the entered fields are
        // still stored for the next dialog.
        if (patientFirstName != null && !patientFirstName.isEmpty() && patientLastName != null
            && !patientLastName.isEmpty() && patientBirthDate != null) {
            patientID = waveformDBHelper.findOrAddPatient(patientFirstName, patientLastName,
                patientBirthDate);
        }
        try {
            JSONObject eventPayload = getEventPayload();
            eventPayload.put("oldPatientID", oldPatientID);
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_SAVE_PATIENT, eventPayload);
        } catch (JSONException e) {
            Log.e("Meldetec", String.format("Failed to create eventPayload - %s",
                    e.toString()));
        }
    }

    @Override
    public void onSnapshotMetadataDialogNegativeClick(DialogFragment dialog) {
        // Clears the names as well, so a reopened dialog starts empty.
        patientID = PATIENT_ID_SKIPPED;
        patientFirstName = null;
        patientLastName = null;
        patientBirthDate = null;
        eventLogger.trackEvent(EventType.ACQUIRE_ECG_SKIP_PATIENT, getEventPayload());
    }

    @Override
    public void onSnapshotMetadataDialogDismissed(DialogFragment dialog) {
    }

    /**
     * Builds the common fields every event carries. If a put fails, the error is logged and the
     * partly filled object is still returned, so callers never get null.
     */
    private JSONObject getEventPayload() {
        JSONObject eventPayload = new JSONObject();
        try {
            eventPayload.put("captureType", "5-Lead Simultaneous");
            eventPayload.put("waveformID", rawChannels.getWaveformID());
            eventPayload.put("patientID", patientID);
            eventPayload.put("ecgHardware", UserPreferencesHelper.getECGHardwareSelection(getActivity()));
        } catch (JSONException e) {
            Log.e("Meldetec", String.format("Failed to create eventPayload - %s",
                    e.toString()));
        }
        return eventPayload;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends any logged events that are still pending before the fragment is gone.
        eventLogger.flush();
    }

    @Override
    public void cursorAtScreenEdge() {
        if (stopCursorAtScreenEdgeRequested) {
            // The flag is cleared before stopping, so later edge crossings do nothing until Stop
            // is requested again.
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
        // Only a successful connection starts decoding and drawing; the start action alone does
        // not.
        startProcessingUSBDeviceData();
    }

    @Override
    public void onFailedToConnectToUSBDevice() {
        eventLogger.trackEvent(EventType.USB_FAILED_TO_CONNECT);
        // Tears down the helper created for the failed attempt and returns the menu to idle.
        stopAcquireECG();
        Toast.makeText(getActivity(), getActivity().getString(R.string.usb_error_unable_to_connect),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUserDeniedAccessToUSBDevice() {
        eventLogger.trackEvent(EventType.USB_ACCESSED_DENIED_BY_USER);
        Toast.makeText(getActivity(), getActivity().getString(R.string.usb_error_permission_denied),
                Toast.LENGTH_LONG).show();
        // The same teardown is used when the user refuses USB permission.
        stopAcquireECG();
    }

    /**
     * Stop is enabled only while recording. Start and patient editing are enabled only when idle,
     * so the patient cannot change mid-recording. The null checks cover calls made before the
     * options menu exists.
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
        }
        else if (recordingState == RecordingState.RECORDING) {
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
