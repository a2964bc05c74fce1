/*
 * Runs a guided capture that records a full twelve-lead ECG as six short five-lead sessions, one
 * for each chest position V1 to V6. A wizard dialog and the options menu move the user through the
 * positions and a patient dialog. Each capture builds a fresh chain from the raw channels through
 * the filters and lead computers to the live graph view. USB callbacks start the decoder and graph
 * threads once a device connects. The recordings are kept per step and, on save, a background task
 * turns them into one stored multi-lead waveform and opens the review activity.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.meldetec.ecg.data.ShortTermMemoryWaveform;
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
import com.meldetec.ecg.data.dsp.PreferencesToDspFiltersHelper;
import com.meldetec.ecg.data.persistence.SavedWaveformDisplayActivity;
import com.meldetec.ecg.debugging.Debugger;
import com.meldetec.ecg.debugging.FakeWaveformDataSource;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.serial.USBController;
import com.meldetec.ecg.serial.USBControllerHelper;
import com.meldetec.ecg.util.ScreenHelper;
import com.meldetec.ecg.util.UserPreferencesHelper;
import com.meldetec.ecg.views.AbstractLiveGraphView;
import com.meldetec.ecg.views.AcquirePseudoTwelveLeadWizardDialogFragment;
import com.meldetec.ecg.views.PseudoTwelveLeadLiveScrollingGraphView;
import com.meldetec.ecg.views.SnapshotMetadataDialogFragment;
import com.meldetec.ecg.views.ViewUpdateThread;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acquire twelve lead EKG by acquiring 5 lead EKGs six times from pseudo 5 lead waveforms.
 */
public class AcquirePseudoTwelveLeadFragment extends Fragment implements
        SnapshotMetadataDialogFragment.SnapshotMetadataDialogListener,
        AbstractLiveGraphView.CursorAtEdgeOfScreenListener,
        AcquirePseudoTwelveLeadWizardDialogFragment.AcquirePseudoTwelveLeadWizardDialogFragmentListener,
        USBController.ConnectionListener {

    private static final String TAG = "Meldetec";
    /**
     * Both refresh periods are in milliseconds: the first paces the graph redraw thread, the
     * second is handed to the decoder thread.
     */
    private static final int GRAPHVIEW_UPDATE_INTERVAL_MS = 30;
    private static final int WAVEFORM_UPDATE_INTERVAL_MS = 30;
    /**
     * Six steps, one per chest position V1 to V6; it sizes the per-step recording array and bounds
     * the accepted position numbers.
     */
    private static final int NUMBER_OF_PSEUDO_STEPS = 6;
    /**
     * Patient ID sentinels: -1 means the patient dialog has not been answered yet, so onStart asks
     * again. 0 means the user skipped it. Only IDs above 0 are linked to the saved waveform.
     */
    private static final long PATIENT_ID_NOT_SET = -1;
    private static final long PATIENT_ID_SKIPPED = 0;
    /**
     * Cap on the points kept per lead in the saved output; longer leads lose their oldest points
     * during alignment.
     */
    private static final int MAXIMUM_DATAPOINTS_IN_FINAL_TWELVE_LEAD_OUTPUT = 60000;

    /**
     * Parallel arrays loaded from resources in onAttach, indexed by step number minus one.
     */
    String[] vPositionNames;
    int[] vPositions;

    PseudoTwelveLeadLiveScrollingGraphView pseudoTwelveLeadLiveGraphView;

    /**
     * Starts at the not-set sentinel so the patient dialog is shown on the first onStart.
     */
    private long patientID = PATIENT_ID_NOT_SET;
    private String patientFirstName;
    private String patientLastName;
    private Date patientBirthDate;
    /**
     * Holds the entry read from the v_positions resource, but moveToNextStep and
     * savePseudoTwelveLeadWaveform treat it as the step number 1..6 and subtract 1 for the array
     * index.
     */
    private int vPosition;
    private String vPositionName;
    /**
     * Zero means no step chosen yet; the wizard is then shown at its opening step.
     */
    private int V_POSITION_NOT_SET = 0;
    /**
     * Set when the user stops while the stop-at-screen-edge preference is on; cursorAtScreenEdge
     * then finishes the stop and clears it.
     */
    private boolean stopCursorAtScreenEdgeRequested;

    /**
     * READY_TO_RECORD becomes RECORDING in startAcquireECG. A completed stop leads to
     * RECORDING_COMPLETE. A USB failure or denial sends it back to READY_TO_RECORD. The menu items
     * are enabled from this value.
     */
    private enum RecordingState {
        READY_TO_RECORD,
        RECORDING,
        RECORDING_COMPLETE
    }
    private RecordingState recordingState;

    /**
     * Eight raw device channels for the current step; once the step is complete this same object
     * is stored as that step's recording.
     */
    private ShortTermMemoryWaveform rawChannels;
    private CompoundDspFilter primaryFilter;
    private CompoundDspFilter secondaryFilter;
    CompoundLeadComputer leadComputer;
    private LeadOffDetector leadOffDetector;
    private Waveform primaryFilteredRawChannels;
    private Waveform secondaryFilteredRawChannels;
    private Waveform primaryFilteredLeadWaveforms;
    private Waveform secondaryFilteredLeadWaveforms;

    /**
     * One raw recording per step, at index step minus one; an entry stays null if its step was
     * skipped or never finished.
     */
    ShortTermMemoryWaveform[] pseudoFiveLeadWaveforms;

    private MenuItem startMenuItem;
    private MenuItem stopMenuItem;
    private MenuItem nextStepMenuItem;
    private MenuItem startOverMenuItem;
    private MenuItem patientInfoMenuItem;

    private EventLogger eventLogger;
    private ViewUpdateThread graphUpdateThread;
    private USBControllerHelper usbControllerHelper;

    MMDDatabase dbHelper;
    private WaveformDBHelper waveformDBHelper;

    /**
     * Builds the logger and database helpers and loads the position resources before any view
     * exists, because onCreateView and later calls use them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        eventLogger = new MasterEventLogger(activity.getApplicationContext());
        dbHelper = new MMDDatabase(activity);
        waveformDBHelper = new WaveformDBHelper(dbHelper,getActivity());
        vPositionNames = getResources().getStringArray(R.array.v_position_names);
        vPositions = getResources().getIntArray(R.array.v_positions);
        pseudoFiveLeadWaveforms = new ShortTermMemoryWaveform[NUMBER_OF_PSEUDO_STEPS];
    }

    /**
     * Each new fragment instance starts ready to record, with its own options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        recordingState = RecordingState.READY_TO_RECORD;
    }

    /**
     * Inflates the graph, registers this fragment for cursor-edge callbacks and clears the chest
     * position, so the first wizard step has no position selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        eventLogger.trackEvent(EventType.ACQUIRE_ECG_OPEN);

        View rootView = inflater.inflate(R.layout.fragment_acquire_pseudo_twelve_lead_fragment, container, false);
        pseudoTwelveLeadLiveGraphView = (PseudoTwelveLeadLiveScrollingGraphView)
                rootView.findViewById(R.id.pseudo_twelve_lead_graph_view);
        pseudoTwelveLeadLiveGraphView.setListener(this);
        changeVPositionTo(V_POSITION_NOT_SET);
        return rootView;
    }

    /**
     * Display compound waveform on GraphView. The waveform maps the raw input channels
     * from the device to 7 lead channels: I, II, III, aVR, aVL, aVF and the current V lead
     */
    private void createAndConfigureNewWaveform() {
        // Eight input channels, matching the width of the stored per-step recordings.
        rawChannels = new ShortTermMemoryWaveform(8);
        WaveformFactory waveformFactory = new ShortTermMemoryWaveformFactory();

        // Primary and Secondary Filters
        primaryFilter = PreferencesToDspFiltersHelper.getPrimaryDspFilters(getActivity(), waveformFactory);
        secondaryFilter = PreferencesToDspFiltersHelper.getSecondaryDspFilters(getActivity(), waveformFactory);

        // The primary filter reads the raw channels. The secondary filter, when the preferences
        // give one, reads the primary output, so the two stages run in series.
        primaryFilter.setInputWaveform(rawChannels);
        primaryFilteredRawChannels = primaryFilter.getOutputWaveform();
        // Secondary Filters
        if(secondaryFilter != null){
            secondaryFilter.setInputWaveform(primaryFilteredRawChannels);
            secondaryFilteredRawChannels = secondaryFilter.getOutputWaveform();
        }

        // Lead Waveform Channels
        primaryFilteredLeadWaveforms = waveformFactory.createWaveform(7);
        // The secondary lead waveform exists only with a secondary filter; otherwise it stays null
        // and is passed as null to the lead computer and the graph view.
        if(secondaryFilter != null){
            Log.i(TAG, "Secondary filters are on.");
            secondaryFilteredLeadWaveforms = waveformFactory.createWaveform(7);
        }

        // Create everything needed to compute leads.
        // Note this is different from what gets saved to the database because what gets saved to
        // the database is pre-compute. Here we need the raw waveforms from the device as input,
        // and 6 channels to display on the screen where the first 3 channels are LEAD I, II, III,
        // followed by the 3 augmented channels -- a VR, a VL, and a VF. The 7th waveform channel is
        // set to record the V1-V6 data values while collecting data at each of the six positions.

        leadComputer = new CompoundLeadComputer();
        leadComputer.addLeadComputer(new IdentityComputer(0,0));
        leadComputer.addLeadComputer(new IdentityComputer(1,1));
        leadComputer.addLeadComputer(new LeadThreeComputer(0,1,2));
        leadComputer.addLeadComputer(new AugmentedLimbLeadsComputer(0,1,3,4,5));
        leadComputer.addLeadComputer(new PrecordialLeadsComputer(0,1,new int[] {2},new int[] {6}));
        // Input and output arrays line up by position: primary in to primary out, secondary in to
        // secondary out.
        leadComputer.setInputWaveforms(
                new Waveform[] { primaryFilteredRawChannels, secondaryFilteredRawChannels });
        leadComputer.setOutputWaveforms(
                new Waveform[] { primaryFilteredLeadWaveforms, secondaryFilteredLeadWaveforms });
        //detection for precordial lead as well during acqusition
        leadOffDetector = new MultiChannelLeadOffDetector(3,7,
                new int[][] {{0,2,3,4,5,6},{1,2,3,4,5,6},{6}},primaryFilteredRawChannels);

        // The lead-off detector is built on the primary-filtered raw channels, and its last group,
        // channel 6 alone, checks the chest electrode during capture. The view draws the lead
        // waveforms and consults the detector.
        pseudoTwelveLeadLiveGraphView.setWaveforms(
                primaryFilteredLeadWaveforms, secondaryFilteredLeadWaveforms, null);
        pseudoTwelveLeadLiveGraphView.setLeadOffDetector(leadOffDetector);
    }

    /**
     * Drops the per-capture chain so a new one can be built by createAndConfigureNewWaveform; the
     * graph is detached first so it stops drawing the old data.
     */
    private void resetWaveform() {
        pseudoTwelveLeadLiveGraphView.setWaveforms(null, null, null);
        leadOffDetector = null;
        leadComputer = null;
        secondaryFilteredLeadWaveforms = null;
        primaryFilteredLeadWaveforms = null;
        secondaryFilter = null;
        primaryFilter = null;
        rawChannels = null;
    }

    /**
     * The patient dialog returns while no answer has been recorded. A positive click with an
     * incomplete name or birth date leaves the ID at -1, so the next onStart asks again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(patientID == PATIENT_ID_NOT_SET)
            showPatientDialog();
    }

    /**
     * Stops the USB reader, decoder and redraw thread along with the view, since they hold the
     * graph view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopReaderDecoderThreadsAndFlushRawChannels();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Picks the data source. The fake-source debug preference comes first. With no ECG hardware
     * selected, a randomly loaded demo waveform is replayed. In all other cases, including a demo
     * load that returns null, the byte-stream decoder reads the device. Each path passes this
     * fragment as the connection listener.
     */
    private USBControllerHelper createUSBControllerHelper(){

        //initialize data source
        WaveformDataSource waveformDataSource = null;
        Debugger debugger = null;

        USBControllerHelper usbControllerHelper;

        if ( PreferencesHelper.getBooleanPreference(
                getActivity(), "pref_key_use_fake_datasource_for_display_test", false)) {
            waveformDataSource = new FakeWaveformDataSource(getActivity());
            usbControllerHelper = new USBControllerHelper(getActivity(), waveformDataSource, debugger, this);
        }
        else {
            if (UserPreferencesHelper.noECGHardwareSelected(getActivity())) {
                Waveform preFilteredWaveform = DemoWaveformHelper.loadRandomDemoWaveform(getActivity());
                if (preFilteredWaveform != null) {
                    waveformDataSource = new SavedWaveformDataSource(preFilteredWaveform);
                    usbControllerHelper = new USBControllerHelper(getActivity(), waveformDataSource,
                            debugger, this);
                    return usbControllerHelper;
                }
            }
            waveformDataSource = new HighEfficiencyWaveformByteStreamDecoder(getActivity(),debugger);
            usbControllerHelper = new USBControllerHelper(getActivity(), waveformDataSource, debugger, this);
        }

        return usbControllerHelper;
    }

    /**
     * Stops the continuous read and the decoder, then drops the helper so the next capture makes a
     * new one. The null check makes repeat calls harmless.
     */
    private void stopReaderDecoderThreadsAndFlushRawChannels() {
        if ( usbControllerHelper != null ) {
            usbControllerHelper.stopUsbContinousRead();
            usbControllerHelper.stopDecoderThread();
            usbControllerHelper = null;
        }
        stopGraphUpdates();
        pseudoTwelveLeadLiveGraphView.setGraphDataUpdating(false);
    }

    /**
     * The thread is only told to stop here; the field still points to it until startGraphUpdates
     * replaces it.
     */
    private void stopGraphUpdates(){
        if ( graphUpdateThread != null ) {
            graphUpdateThread.setRunning(false);
        }
        ScreenHelper.allowScreenToTurnOff(getActivity().getWindow());
    }

    /**
     * Stopping first means at most one redraw thread is started by this fragment at a time. The
     * screen is kept on while the graph updates.
     */
    private void startGraphUpdates(){
        stopGraphUpdates();
        graphUpdateThread = new ViewUpdateThread(new View[]{pseudoTwelveLeadLiveGraphView},
                new SurfaceHolder[]{pseudoTwelveLeadLiveGraphView.getHolder()},
                GRAPHVIEW_UPDATE_INTERVAL_MS);
        graphUpdateThread.setRunning(true);
        graphUpdateThread.start();
        pseudoTwelveLeadLiveGraphView.setGraphDataUpdating(true);
        ScreenHelper.forceScreenToStayOn(getActivity().getWindow());
    }

    /**
     * The tag lookup stops a second patient dialog from stacking on one already shown. The current
     * name and birth date prefill it, and its negative button becomes Skip.
     */
    private void showPatientDialog() {
        SnapshotMetadataDialogFragment dialogFragment =
            (SnapshotMetadataDialogFragment)getFragmentManager().findFragmentByTag(
                "snapshot_metadata_dialog_fragment");
        if ( dialogFragment == null ) {
            dialogFragment = SnapshotMetadataDialogFragment.newInstance(
                    this, 0L, 0L, patientFirstName, patientLastName, patientBirthDate, null);
            dialogFragment.setDialogTitleText(getString(R.string.set_patient));
            dialogFragment.setNegativeButtonText(getString(R.string.title_skip));
            dialogFragment.setEditNoteFieldVisible(false);
            dialogFragment.show(
                    getFragmentManager(), "snapshot_metadata_dialog_fragment");
        }
    }

    /**
     * Valid steps are 0 to 7. Step 0 is shown with no position set, steps 1 to 6 match the
     * positions, and step 7 follows the sixth position.
     */
    private void showWizardDialog(int step) {
        if (step > 7 || step < 0) {
            Log.e(TAG, "Unable to show the wizard dialog because the step=" + step + " is out of range");
            return;
        }

        // An earlier wizard dialog is removed in the same transaction that shows the new one, so
        // only one step is on screen.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(
                "acquire_pseudo_twelve_lead_wizard_dialog_fragment_tag");
        if (prev != null) {
            ft.remove(prev);
        }

        DialogFragment newFragment =
                AcquirePseudoTwelveLeadWizardDialogFragment.newInstance(this, step);
        newFragment.show(ft, "acquire_pseudo_twelve_lead_wizard_dialog_fragment_tag");
    }

    /**
     * Wizard buttons map onto the same actions as the menu: advance, record this step, or save and
     * open review. Cancel closes the whole activity.
     */
    @Override
    public void onWizardStart() {
        moveToNextStep();
    }

    @Override
    public void onWizardCollectDataForStep() {
        startAcquireECG();
    }

    @Override
    public void onWizardSkipStep() {
        moveToNextStep();
    }

    @Override
    public void onWizardSaveAndReview() {
        saveAndReview();
    }

    @Override
    public void onWizardCancel() {
        getActivity().finish();
    }

    /**
     * Starting or recapturing is allowed from ready or complete; a call while already recording is
     * logged and ignored.
     */
    private void startAcquireECG() {
        if ( recordingState != RecordingState.READY_TO_RECORD && recordingState != RecordingState.RECORDING_COMPLETE ) {
            Log.e(TAG, "Start acquire ECG failed due to invalid recording state");
            return;
        }

        // With no hardware selected, the graph warns that it shows demo data.
        if (UserPreferencesHelper.noECGHardwareSelected(getActivity())) {
            pseudoTwelveLeadLiveGraphView.setShowDemoModeWarning(true);
        }

        // Dump state from previous collection if necessary
        createAndConfigureNewWaveform();

        // Setting RECORDING before the menus update disables Start and enables Stop straight away.
        recordingState = RecordingState.RECORDING;
        updateMenuItemsToReflectState();

        // Any reader or decoder from an earlier capture is stopped before the fresh chain starts
        // receiving data; the pending-stop flag is cleared too.
        stopReaderDecoderThreadsAndFlushRawChannels();
        stopCursorAtScreenEdgeRequested = false;

        // Clears every stage of the chain so the step begins with no leftover samples.
        rawChannels.clear();
        primaryFilter.clearOutputData();
        if(secondaryFilter != null) secondaryFilter.clearOutputData();
        leadComputer.clearOutputs();

        // The cached trace is reset for the current chest position so earlier step data is not
        // drawn again.
        pseudoTwelveLeadLiveGraphView.resetCacheBasedOnVPosition();
        pseudoTwelveLeadLiveGraphView.invalidate();

        // Only the read starts here. Decoding and drawing wait for onConnectedToUSBDevice, and a
        // failed or denied connection resets the state instead.
        usbControllerHelper = createUSBControllerHelper();
        usbControllerHelper.startUsbContinuousRead();
        eventLogger.trackEvent(EventType.ACQUIRE_ECG_START, getEventPayload());
    }

    /**
     * Hands the whole chain to the decoder thread, which fills rawChannels and pushes data through
     * the filters and lead computer, then starts redrawing.
     */
    private void startProcessingUSBDeviceData(){
        usbControllerHelper.startDecoderThread(
                rawChannels,primaryFilter,secondaryFilter,leadComputer, WAVEFORM_UPDATE_INTERVAL_MS);
        startGraphUpdates();
    }

    /**
     * A normal stop marks the step complete, so it can be saved or recaptured. A failed connection
     * passes false and returns to ready without a recording.
     */
    private void stopAcquireECG(boolean requestComplete) {
        eventLogger.trackEvent(EventType.ACQUIRE_ECG_STOP, getEventPayload());
        stopReaderDecoderThreadsAndFlushRawChannels();
        if (requestComplete) {
            recordingState = RecordingState.RECORDING_COMPLETE;
        } else {
            recordingState = RecordingState.READY_TO_RECORD;
        }
        updateMenuItemsToReflectState();
    }

    /**
     * Zero clears the name and position fields and then leaves through the range check, so the
     * graph view, menus and event log are left alone.
     */
    private void changeVPositionTo(int vPositionToSetTo) {
        if (vPositionToSetTo == V_POSITION_NOT_SET) {
            vPositionName = null;
            vPosition = V_POSITION_NOT_SET;
        }
        // Only positions 1 to NUMBER_OF_PSEUDO_STEPS are applied.
        if (vPositionToSetTo < 1 || vPositionToSetTo > NUMBER_OF_PSEUDO_STEPS) {
            Log.e(TAG, "Unable to change to vPosition " + vPositionToSetTo + " - out of range");
            return;
        }

        // array is zero indexed, so subtract 1. e.g V1 position is index 0, V2 is index 1,...,V6 is index 5

        int index = vPositionToSetTo - 1;
        vPositionName = vPositionNames[index];
        vPosition = vPositions[index];
        // The graph view is told the new position, the menus are refreshed, and the change is
        // logged with the position name.
        pseudoTwelveLeadLiveGraphView.setVPosition(vPosition);

        updateMenuItemsToReflectState();

        JSONObject eventPayload = getEventPayload();
        try {
            eventPayload.put("vPositionName", vPositionName);

            eventLogger.trackEvent(EventType.ACQUIRE_ECG_CHANGE_V_POSITION, eventPayload);
        } catch (JSONException e) {
            Log.e(TAG, String.format("Failed to create eventPayload - %s", e.toString()));
        }
    }

    /**
     * A key of 3 stores at index 2. Saving the same step again replaces the earlier recording for
     * it.
     */
    private void savePseudoTwelveLeadWaveform(ShortTermMemoryWaveform recordedPseudoStep, int vPositionKey) {
        // array is zero indexed, but vPositionKey is indexed at 1, so subtract
        int pseudoStepArrayIndex = vPositionKey - 1;

        pseudoFiveLeadWaveforms[pseudoStepArrayIndex] = recordedPseudoStep;
    }

    /**
     * Builds the saved waveform from the stored steps on a background thread behind a
     * non-cancelable progress dialog, then opens review on success or starts over on failure.
     */
    private void convertPseudoFiveLeadWaveformsToTwelveLeadWaveformAndLaunchReviewActivity() {
        AsyncTask<Void,Void,Long> loadTask = new AsyncTask<Void, Void, Long>() {

            private ProgressDialog progress;

            // Orientation is frozen and the screen kept on while saving, so the activity stays in
            // place until onPostExecute restores both.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ScreenHelper.freezeOrientation(getActivity());
                ScreenHelper.forceScreenToStayOn(getActivity().getWindow());
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Saving Twelve Lead Printout");
                progress.setCancelable(false);
                progress.show();
            }

            @Override
            protected Long doInBackground(Void... params) {

                ShortTermMemoryWaveform[] singleLeadWaveforms = new ShortTermMemoryWaveform[8];
                for (int i = 0; i < pseudoFiveLeadWaveforms.length; ++i) {
                    Waveform fiveLeadWaveform = pseudoFiveLeadWaveforms[i];
                    if (i == 0) {
                        if (fiveLeadWaveform == null) {
                            Log.e(TAG, "Failed to save waveform because no waveform data was saved for step 1");
                            return null;
                        }

                        //Take LEAD I and LEAD II from the first step
                        for (int j = 0; j < 2; ++j) {
                            //copy the values from the fiveLeadWaveform Object:
                            ShortTermMemoryWaveform singleLeadWaveform =
                                    new ShortTermMemoryWaveform(1);
                            singleLeadWaveform.setPointsPerMM(fiveLeadWaveform.getPointsPerMM());
                            for (int point = 0; point < fiveLeadWaveform.getNumDataPoints(j); point++) {
                                singleLeadWaveform.addNewDataPoint(0, fiveLeadWaveform.getValue(j, point));
                            }
                            singleLeadWaveforms[j] = singleLeadWaveform;
                        }
                    }

                    // Every step gets an output lead, even a skipped one, so the padding loop
                    // below can read each entry; a skipped step stays empty.
                    ShortTermMemoryWaveform singleLeadWaveform =
                            new ShortTermMemoryWaveform(1);
                    singleLeadWaveforms[2 + i] = singleLeadWaveform;

                    if (fiveLeadWaveform != null) {

                        singleLeadWaveform.setPointsPerMM(fiveLeadWaveform.getPointsPerMM());

                        // Raw channels 0 and 1 with channel 2 give the chest lead for that step,
                        // written to channel 0 of its single-lead waveform in one pass.
                        CompoundLeadComputer compoundLeadComputer = new CompoundLeadComputer();
                        compoundLeadComputer.addLeadComputer(
                                new PrecordialLeadsComputer(
                                        0,
                                        1,
                                        new int[] { 2 },
                                        new int[] { 0 } ));
                        compoundLeadComputer.setInputWaveforms(new Waveform[] {fiveLeadWaveform});
                        compoundLeadComputer.setOutputWaveforms(new Waveform[] {singleLeadWaveform});
                        compoundLeadComputer.updateOutputs();
                    }
                }

                // Longest lead length, capped. Example: leads of 5,000, 7,000 and 70,000 points
                // give min(70,000, 60,000) = 60,000.
                int maxNumberOfDataPoints = 0;
                for(int i = 0 ; i < singleLeadWaveforms.length; i++){
                    maxNumberOfDataPoints = Math.min(Math.max(maxNumberOfDataPoints,
                            singleLeadWaveforms[i].getNumDataPoints(0)),MAXIMUM_DATAPOINTS_IN_FINAL_TWELVE_LEAD_OUTPUT);
                }

                // map singleLeadWaveforms[] onto twelveLeadWaveform
                DBBackedCompoundWaveform twelveLeadWaveform =
                    new DBBackedCompoundWaveform(8,waveformDBHelper);
                // The eight stored channels are pre-computed leads, and the chest leads come from
                // separate sessions, so they are not time-aligned with one another.
                twelveLeadWaveform.setEncodingType(Waveform.ENCODING_TYPE_PRE_COMPUTED_UNSYNCHRONIZED_V);

                // Takes into account time align all waveforms to the right by filling in empty data values on left, padding
                // Also, if the total data points (of any lead) is greater then MAXIMUM_DATAPOINTS_IN_FINAL_TWELVE_LEAD_OUTPUT, crop
                // waveform data consumed by V-position lead recordings

                for(int leadIndex = 0; leadIndex < singleLeadWaveforms.length; leadIndex++) {
                    Waveform lead = singleLeadWaveforms[leadIndex];
                    // The output scale comes from the first lead seen while the output still reads
                    // 0.
                    if (twelveLeadWaveform.getPointsPerMM() == 0f) {
                        twelveLeadWaveform.setPointsPerMM(lead.getPointsPerMM());
                    }

                    // Leads at index 3 and 4, the V2 and V3 steps, get one column's width of NaN
                    // appended. Example: 250 mm across 4 columns at 2 points per mm adds 62.5 × 2
                    // = 125 points. This runs after the maximum was found, so it can push these
                    // leads past it.
                    if(leadIndex == 3 || leadIndex == 4) {
                        //Append one column's worth of empty data points to this lead:
                        int numberOfDataPointsToAddOfEachSideForLead =
                                (int)((pseudoTwelveLeadLiveGraphView.getFullSignalWidthInMM() /
                                        pseudoTwelveLeadLiveGraphView.getGraphViewHelper().getNumColumns()) *
                                        lead.getPointsPerMM());
                        for (int i = 0; i < numberOfDataPointsToAddOfEachSideForLead; i++) {
                            lead.addNewDataPoint(0, Float.NaN);
                        }
                    }


                    //Computing amount of left:pad neccessary
                    int numOfDataPointsToLeftPad = maxNumberOfDataPoints - lead.getNumDataPoints(0);

                    //LeftPad with NaN amount of data points:
                    for (int i = 0; i < numOfDataPointsToLeftPad; i++) {
                        // Leads shorter than the maximum are padded with NaN on the left so all
                        // end together. Example: 5,000 points against 60,000 adds 55,000 NaN
                        // first. For a longer lead the count is negative and nothing is added.
                        twelveLeadWaveform.addNewDataPoint(leadIndex,Float.NaN);
                    }

                    //Add data points to right side of the wavefor
                    int startIndex = Math.max(0, lead.getNumDataPoints(0) - maxNumberOfDataPoints);

                    // startIndex drops the oldest points of an over-long lead. Example: 61,250
                    // points against 60,000 starts at 1,250 and keeps the last 60,000.
                    for (int i = startIndex; i < lead.getNumDataPoints(0); i++) {
                        twelveLeadWaveform.addNewDataPoint(leadIndex, lead.getValue(0, i));
                    }
                }

                // Only a real patient ID is linked; both the skipped and the not-set sentinels are
                // left out.
                if ( patientID > PATIENT_ID_SKIPPED )
                    waveformDBHelper.associatePatientWithWaveform(twelveLeadWaveform.getWaveformID(),patientID);

                // The waveform is flushed before the snapshot record is written; the snapshot
                // length comes from channel 0 and is labelled V1-V6.
                twelveLeadWaveform.flush();

                Long snapshotID = waveformDBHelper.saveWaveformSnapshot(
                        twelveLeadWaveform.getWaveformID(), twelveLeadWaveform.getNumDataPoints(0), "V1-V6");
                return snapshotID;
            }

            @Override
            protected void onPostExecute(Long snapshotID) {
                super.onPostExecute(snapshotID);

                ScreenHelper.unfreezeOrientation(getActivity());
                ScreenHelper.allowScreenToTurnOff(getActivity().getWindow());

                progress.dismiss();

                // On success the review activity is told to show 12 channels, and this activity
                // closes. A null ID, from missing step 1 data, reports failure and restarts at
                // step one.
                if (snapshotID != null) {
                    Intent i = new Intent(getActivity(), SavedWaveformDisplayActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra(SavedWaveformDisplayActivity.KEY_EXTRA_SNAPSHOT_ID,snapshotID);
                    i.putExtra(SavedWaveformDisplayActivity.KEY_EXTRA_NUMBER_OF_CHANNELS,12);
                    startActivity(i);
                    getActivity().finish();
                }
                else {
                    Toast.makeText(getActivity(), "Failed to save recording.", Toast.LENGTH_SHORT).show();
                    resetBackToStepOne();
                }
            }

            // Restores orientation and screen timeout if the task is cancelled; the progress
            // dialog is not dismissed on this path.
            @Override
            protected void onCancelled(Long snapshotID) {
                ScreenHelper.unfreezeOrientation(getActivity());
                ScreenHelper.allowScreenToTurnOff(getActivity().getWindow());
            }
        };
        loadTask.execute();
    }

    /**
     * The menu can be built after the state has already changed, so it is synced with the current
     * state as soon as the items are found.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.activity_acquire_pseudo_twelve_lead_ecg, menu);

        startMenuItem = menu.findItem(R.id.menu_acquire_ecg_start);
        stopMenuItem = menu.findItem(R.id.menu_acquire_ecg_stop);
        nextStepMenuItem = menu.findItem(R.id.menu_acquire_twelve_lead_ecg_next_step);
        patientInfoMenuItem = menu.findItem(R.id.menu_acquire_ecg_patient);
        startOverMenuItem = menu.findItem(R.id.menu_acquire_pseudo_twelve_lead_ecg_start_over);

        updateMenuItemsToReflectState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        if (id == R.id.menu_acquire_ecg_start) {
            startAcquireECG();
        } else if (id == R.id.menu_acquire_ecg_stop) {
            // With the screen-edge preference on, Stop only sets a flag and cursorAtScreenEdge
            // ends the capture later. Otherwise the capture is stopped and marked complete at
            // once.
            boolean stopAtScreenEdge = PreferencesHelper.getBooleanPreference(
                    getActivity(), getString(R.string.pref_key_acquire_stop_cursor_at_screen_edge), false);
            if ( stopAtScreenEdge ) {
                stopCursorAtScreenEdgeRequested = true;
                Toast.makeText(getActivity(),"Preparing to stop please wait.",Toast.LENGTH_SHORT).show();
            }
            else
                stopAcquireECG(true);
        } else if (id == R.id.menu_acquire_twelve_lead_ecg_next_step) {
            moveToNextStep();
        } else if (id == R.id.menu_acquire_pseudo_twelve_lead_ecg_start_over) {
            resetBackToStepOne();
        } else if (id == R.id.menu_acquire_ecg_patient) {
            showPatientDialog();
        } else if (id == R.id.menu_acquire_ecg_increase_mm_s) {
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_INCREASE_SCALE_MM_S, getEventPayload());
            pseudoTwelveLeadLiveGraphView.increaseHorizontalScalingFactor();
            pseudoTwelveLeadLiveGraphView.invalidate();
        } else if (id == R.id.menu_acquire_ecg_decrease_mm_s) {
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_DECREASE_SCALE_MM_S, getEventPayload());
            pseudoTwelveLeadLiveGraphView.decreaseHorizontalScalingFactor();
            pseudoTwelveLeadLiveGraphView.invalidate();
        } else if (id == R.id.menu_acquire_ecg_increase_mm_mv) {
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_INCREASE_SCALE_MM_MV, getEventPayload());
            pseudoTwelveLeadLiveGraphView.increaseVerticalScalingFactor();
            pseudoTwelveLeadLiveGraphView.invalidate();
        } else if (id == R.id.menu_acquire_ecg_decrease_mm_mv) {
            eventLogger.trackEvent(EventType.ACQUIRE_ECG_DECREASE_SCALE_MM_MV, getEventPayload());
            pseudoTwelveLeadLiveGraphView.decreaseVerticalScalingFactor();
            pseudoTwelveLeadLiveGraphView.invalidate();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * A completed current step is stored before conversion. rawChannels is dropped so the stored
     * object is not cleared by a later capture.
     */
    private void saveAndReview() {
        if (recordingState == RecordingState.RECORDING_COMPLETE) {
            savePseudoTwelveLeadWaveform(rawChannels, vPosition);
            rawChannels = null;
        }

        convertPseudoFiveLeadWaveformsToTwelveLeadWaveformAndLaunchReviewActivity();
    }

    /**
     * A finished recording is stored under the current position before moving on. A recording that
     * was never completed is not kept.
     */
    private void moveToNextStep() {
        if (recordingState == RecordingState.RECORDING_COMPLETE) {
            savePseudoTwelveLeadWaveform(rawChannels, vPosition);
        }

        recordingState = RecordingState.READY_TO_RECORD;

        // From no position the flow goes to step 1. After the sixth position it shows step 7 and
        // keeps the position. Otherwise it moves one position on.
        if (vPosition == V_POSITION_NOT_SET) {
            changeVPositionTo(1);
            showWizardDialog(1);
        } else if (vPosition == NUMBER_OF_PSEUDO_STEPS) {
            showWizardDialog(7);
        } else {
            int step = vPosition + 1;
            changeVPositionTo(step);
            showWizardDialog(step);
        }
    }

    /**
     * Discards every stored step and the live chain, clears the position and reopens the wizard at
     * step 0.
     */
    private void resetBackToStepOne() {
        resetWaveform();
        pseudoFiveLeadWaveforms = new ShortTermMemoryWaveform[NUMBER_OF_PSEUDO_STEPS];
        pseudoTwelveLeadLiveGraphView.reset();
        pseudoTwelveLeadLiveGraphView.invalidate();
        recordingState = RecordingState.READY_TO_RECORD;
        changeVPositionTo(V_POSITION_NOT_SET);

        showWizardDialog(0);
    }

    /**
     * The patient is found or added only when first name, last name and birth date are all
     * present. Otherwise the names are kept but the ID is unchanged. The event records the
     * previous ID.
     */
    @Override
    public void onSnapshotMetadataDialogPositiveClick(
            DialogFragment dialogFragment, SnapshotMetadataDialogFragment.SnapshotMetadataDialogFragmentData data)
    {
        long oldPatientID = this.patientID;
        this.patientFirstName = data.patientFirstName;
        this.patientLastName = data.patientLastName;
        this.patientBirthDate = data.patientBirthDate;

        if ( this.patientFirstName != null && !this.patientFirstName.isEmpty() &&
                this.patientLastName != null && !this.patientLastName.isEmpty()&&
                this.patientBirthDate != null )
        {
            this.patientID = waveformDBHelper.findOrAddPatient(
                    this.patientFirstName, this.patientLastName, this.patientBirthDate);
        }

        try {
            JSONObject eventPayload = getEventPayload();
            eventPayload.put("oldPatientID", oldPatientID);

            eventLogger.trackEvent(EventType.ACQUIRE_ECG_SAVE_PATIENT, eventPayload);
        } catch (JSONException e) {
            Log.e(TAG, String.format("Failed to create eventPayload - %s", e.toString()));
        }
    }

    /**
     * Skipping stores the skipped sentinel, so onStart stops asking and nothing is linked to the
     * saved waveform.
     */
    @Override
    public void onSnapshotMetadataDialogNegativeClick(DialogFragment dialogFragment) {
        this.patientID = PATIENT_ID_SKIPPED;
        this.patientFirstName = null;
        this.patientLastName = null;
        this.patientBirthDate = null;

        eventLogger.trackEvent(EventType.ACQUIRE_ECG_SKIP_PATIENT, getEventPayload());
    }

    /**
     * Closing the patient dialog before any position is chosen opens the wizard at step 0, because
     * vPosition is zero then.
     */
    @Override
    public void onSnapshotMetadataDialogDismissed(DialogFragment dialogFrag) {
        if (vPosition == V_POSITION_NOT_SET) {
            showWizardDialog(vPosition);
        }
    }

    /**
     * Every logged event shares these three fields. If a put fails, the object is returned with
     * the fields added so far.
     */
    private JSONObject getEventPayload() {
        JSONObject eventPayload = new JSONObject();

        try {
            eventPayload.put("captureType", "12-Lead Pseudo");
            eventPayload.put("patientID", this.patientID);
            eventPayload.put("ecgHardware", UserPreferencesHelper.getECGHardwareSelection(getActivity()));
        } catch (JSONException e) {
            Log.e(TAG, String.format("Failed to create eventPayload - %s", e.toString()));
        }

        return eventPayload;
    }

    /**
     * Sends any buffered analytics when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        eventLogger.flush();
    }

    /**
     * Called by the graph view when the cursor reaches the edge. It only acts while a deferred
     * stop is pending, and clears the flag first so a stop happens once.
     */
    @Override
    public void cursorAtScreenEdge() {
        if ( stopCursorAtScreenEdgeRequested ) {
            stopCursorAtScreenEdgeRequested = false;
            stopAcquireECG(true);
        }
    }

    @Override
    public void onAttemptingToConnectToUSBDevice() {
        Toast.makeText(getActivity(), R.string.usb_connecting, Toast.LENGTH_SHORT).show();
        eventLogger.trackEvent(EventType.USB_CONNECTING);
    }

    /**
     * Decoding and drawing start only here, after the connection succeeds.
     */
    @Override
    public void onConnectedToUSBDevice() {
        Toast.makeText(getActivity(), R.string.usb_connected, Toast.LENGTH_SHORT).show();
        eventLogger.trackEvent(EventType.USB_CONNECTED);
        startProcessingUSBDeviceData();
    }

    /**
     * A failed connection or a denied permission returns the state to ready with nothing recorded,
     * so Start is enabled again.
     */
    @Override
    public void onFailedToConnectToUSBDevice() {
        eventLogger.trackEvent(EventType.USB_FAILED_TO_CONNECT);
        stopAcquireECG(false);
        Toast.makeText(
                getActivity(),
                getActivity().getString(R.string.usb_error_unable_to_connect),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUserDeniedAccessToUSBDevice() {
        eventLogger.trackEvent(EventType.USB_ACCESSED_DENIED_BY_USER);
        Toast.makeText(
                getActivity(),
                getActivity().getString(R.string.usb_error_permission_denied),
                Toast.LENGTH_LONG).show();
        stopAcquireECG(false);
    }

    /**
     * Each item may still be null before the menu is built. Start stays enabled after a completed
     * step, with its title switched to recapture. Next step needs a completed recording. Patient
     * and start over are blocked while recording.
     */
    private void updateMenuItemsToReflectState() {
        boolean readyToRecordOrRecordingComplete =
                recordingState == RecordingState.READY_TO_RECORD ||
                        recordingState == RecordingState.RECORDING_COMPLETE;

        if ( startMenuItem != null ) {
            startMenuItem.setEnabled(readyToRecordOrRecordingComplete);
            if (recordingState == RecordingState.READY_TO_RECORD)
                startMenuItem.setTitle(R.string.menu_acquire_pseudo_twelve_lead_ecg_acquire);
            else
                startMenuItem.setTitle(R.string.menu_acquire_pseudo_twelve_lead_ecg_recapture);
        }
        if (stopMenuItem != null ) {
            stopMenuItem.setEnabled(recordingState == RecordingState.RECORDING);
        }
        if (nextStepMenuItem != null ) {
            nextStepMenuItem.setEnabled(recordingState == RecordingState.RECORDING_COMPLETE);
        }
        if ( patientInfoMenuItem != null )
            patientInfoMenuItem.setEnabled(readyToRecordOrRecordingComplete);

        if ( startOverMenuItem != null )
            startOverMenuItem.setEnabled(readyToRecordOrRecordingComplete);
    }
}
