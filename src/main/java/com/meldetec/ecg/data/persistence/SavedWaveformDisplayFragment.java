/*
 * Shows one saved ECG snapshot, chosen by the fragment arguments, in a static graph view, and
 * offers menu actions to edit patient data and note, rescale the trace and export it. onAttach
 * reads the arguments and binds the host activity. onCreateView picks a layout by channel count
 * and builds the database helper. onStart calls loadSnapshot, which reads metadata on the main
 * thread and then loads and prerenders the waveform in an AsyncTask; onPause cancels that task.
 * Export goes either through a cloud sync, then a short web-viewer link sent by email, SMS or
 * browser, or through an image shared by email or another app.
 */
package com.meldetec.ecg.data.persistence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meldetec.ecg.R;
import com.meldetec.ecg.SyncDisabledRequestOverrideFragment;
import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;
import com.meldetec.ecg.data.db.sync.ForceScreenToStayOnSyncListener;
import com.meldetec.ecg.data.db.sync.FreezeOrientationSyncListener;
import com.meldetec.ecg.data.db.sync.Synchronizer;
import com.meldetec.ecg.util.ScreenHelper;
import com.meldetec.ecg.views.AbstractStaticGraphView;
import com.meldetec.ecg.views.FiveLeadStaticGraphView;
import com.meldetec.ecg.views.SnapshotMetadataDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the metadata dialog listener so that the dialog opened from the note menu item
 * reports its save and cancel clicks back here.
 */
public class SavedWaveformDisplayFragment extends Fragment implements SnapshotMetadataDialogFragment.SnapshotMetadataDialogListener {
    /**
     * Argument keys read in onAttach; callers must at least put the snapshot ID under
     * KEY_EXTRA_SNAPSHOT_ID, or attaching fails.
     */
    public static String KEY_EXTRA_SNAPSHOT_ID = "KEY_EXTRA_SNAPSHOT_ID";
    public static String KEY_EXTRA_SNAPSHOT_NAME = "KEY_EXTRA_SNAPSHOT_NAME";
    public static String KEY_EXTRA_NUMBER_OF_CHANNELS = "KEY_EXTRA_NUMBER_OF_CHANNELS";

    /**
     * Default passed to getLong so a missing ID can be detected; the menu handlers separately
     * require snapshotID > 0.
     */
    private static final int SNAPSHOT_ID_NOT_SET = -1;

    private static final String SNAPSHOT_METADATA_DIALOG_FRAGMENT_TAG = "snapshot_metadata_dialog_fragment";

    private View rootView;
    private WaveformDBHelper waveformDBHelper;

    private EventLogger eventLogger;

    /**
     * Chooses the layout in onCreateView: any count above 7 selects the twelve-lead layout.
     */
    private int numDisplayableChannels;

    private long snapshotID;
    private String snapshotName;

    /**
     * Holds the latest load task so loadSnapshot can skip a second load while one runs, and
     * onPause can cancel it.
     */
    AsyncTask<Void, Void, Void> loadSnapshotTask;

    private AbstractStaticGraphView graphView;
    private TextView labelTitle;
    private TextView labelPatientNote;

    /**
     * The host activity, bound in onAttach; the load menu item forwards to it.
     */
    private OnRequestLoadSnapshotListener onRequestLoadSnapshotListener;

    public interface OnRequestLoadSnapshotListener {
        void onRequestLoadSnapshot();
    }

    /**
     * Only some layouts contain this view, so onPostExecute checks it for null before changing its
     * visibility.
     */
    private TextView labelPseudoLeadsSequentiallyRecordedWarning;

    /**
     * Arguments are read here rather than in onCreateView because attach runs first, and
     * onCreateView and loadSnapshot depend on these fields.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must be a SavedWaveformDisplayActivity, which implements
            // OnRequestLoadSnapshotListener; a failed cast surfaces as a ClassCastException
            // naming the activity.
            onRequestLoadSnapshotListener = (SavedWaveformDisplayActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRequestLoadSnapshotListener");
        }

        eventLogger = new MasterEventLogger(getActivity().getApplicationContext());
        // The fragment must have been created with an arguments bundle; an absent ID falls back to
        // the sentinel and is rejected just below.
        snapshotID = getArguments().getLong(KEY_EXTRA_SNAPSHOT_ID, SNAPSHOT_ID_NOT_SET);
        if (snapshotID == SNAPSHOT_ID_NOT_SET) {
            throw new NullPointerException("SnapshotID must be set!");
        }
        snapshotName = getArguments().getString(KEY_EXTRA_SNAPSHOT_NAME);
        // Example: with no channel extra the count is 7, which is not above 7, so the standard
        // fragment_load_waveform layout is used.
        numDisplayableChannels = getArguments().getInt(KEY_EXTRA_NUMBER_OF_CHANNELS, 7);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logged each time the view is created, so a view recreation counts as a fresh open.
        eventLogger.trackEvent(EventType.VIEW_ECG_OPEN);

        // Example: 12 channels gives the twelve-lead layout; 5 or 7 give the standard one.
        if (numDisplayableChannels > 7) {
            rootView = inflater.inflate(R.layout.fragment_load_twelve_lead_waveform, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_load_waveform, container, false);
        }

        // The helper is created here, so loadSnapshot, which runs later from onStart, can rely on
        // it being set.
        MMDDatabase db = new MMDDatabase(getActivity());
        waveformDBHelper = new WaveformDBHelper(db,getActivity());

        // Both layouts must hold an AbstractStaticGraphView under ecg_graph_A, or this cast fails.
        graphView = (AbstractStaticGraphView) rootView.findViewById(R.id.ecg_graph_A);
        graphView.analyticsEventZoomPinch = EventType.VIEW_ECG_ZOOM_PINCH;

        // Clears the V position label until the load finishes; onPostExecute then sets it from the
        // snapshot metadata.
        if (graphView instanceof FiveLeadStaticGraphView) {
            ((FiveLeadStaticGraphView)graphView).setVPositionLabel(null);
        }

        labelTitle = (TextView) rootView.findViewById(R.id.ecg_graph_A_name);

        labelPatientNote = (TextView) rootView.findViewById(R.id.patient_note);
        labelPseudoLeadsSequentiallyRecordedWarning = (TextView) rootView.findViewById(R.id.pseudo_twelve_lead_v_leads_sequentially_recorded_warning);

        return rootView;
    }


    private void enableSnapshotDependentMenuItems(boolean enable) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so a load that onPause cancelled is
        // started again here.
        loadSnapshot();
    }

    private void loadSnapshot() {
        // Title and note are set at once on the main thread, so they are visible while the
        // waveform is still loading.
        labelTitle.setText(snapshotName);

        // Read synchronously and captured as final so that onPostExecute can use its vPosition
        // later.
        final WaveformDBHelper.SnapshotMetadata snapshotMetadata = waveformDBHelper.getSnapshotMetadata(snapshotID);
        updateLabelPatientNote(snapshotMetadata.note);

        // Only a task in RUNNING state blocks a new load; a finished or cancelled task is replaced
        // by a new one.
        if (loadSnapshotTask != null && loadSnapshotTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.d("Meldetec", "Attempting to load a snapshot while one is already being loaded");
            return;
        }

        loadSnapshotTask = new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progress;
            private Waveform waveform;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Orientation stays frozen for the whole load; onPostExecute and onCancelled both
                // unfreeze it, so each path restores rotation.
                ScreenHelper.freezeOrientation(getActivity());

                progress = new ProgressDialog(getActivity());
                progress.setMessage("Loading ECG for " + snapshotName);
                progress.setCancelable(false); // Don't allow cancel operations on progress dialog, cancel is triggered only from onPause
                progress.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on the background thread, keeping the database read off the UI thread.
                waveform = waveformDBHelper.loadSnapshotFromDB(snapshotID);

                // Prerendering is skipped when the task was cancelled or the graph already has a
                // cached waveform, for example when onStart reloads after a pause that came once
                // rendering had finished.
                if (!isCancelled() && graphView.staticWaveformCacheIsEmpty()) {
                    SavedWaveformDisplayHelper.prerenderWaveform(getActivity(), waveform, graphView);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Set the event payload used for any view ecg events
                graphView.eventPayload = getEventPayload();

                // Now that the load has finished, the label set to null in onCreateView is
                // replaced with the metadata's V position.
                if (graphView instanceof FiveLeadStaticGraphView) {
                    ((FiveLeadStaticGraphView)graphView).setVPositionLabel(snapshotMetadata.vPosition);
                }

                // Forces a redraw so the prerendered waveform appears.
                graphView.invalidate();

                // The warning's visibility changes only when the waveform, its encoding type and
                // the label all exist; otherwise it keeps whatever state the layout gave it.
                if (waveform != null && waveform.getEncodingType() != null && labelPseudoLeadsSequentiallyRecordedWarning != null) {
                    // Only the pre-computed unsynchronized V encoding shows the warning; any other
                    // encoding hides it.
                    if (waveform.getEncodingType().equals(Waveform.ENCODING_TYPE_PRE_COMPUTED_UNSYNCHRONIZED_V)) {
                        labelPseudoLeadsSequentiallyRecordedWarning.setVisibility(View.VISIBLE);
                    } else {
                        labelPseudoLeadsSequentiallyRecordedWarning.setVisibility(View.INVISIBLE);
                    }
                }

                enableSnapshotDependentMenuItems(true);
                // The zoom and scroll hint is shown after every completed load, including reloads
                // from onStart.
                Toast.makeText(getActivity().getApplicationContext(), R.string.zoom_scroll_snapshot_two_lines, Toast.LENGTH_LONG).show();

                // dismiss the progress dialog
                progress.dismiss();

                // Matches the freeze in onPreExecute.
                ScreenHelper.unfreezeOrientation(getActivity());
            }

            // Called in place of onPostExecute once cancel() has been requested, so the progress
            // dialog, which cannot be cancelled by the user, is still dismissed and rotation
            // restored.
            @Override
            protected void onCancelled(Void aVoid) {
                // dismiss the progress dialog
                progress.dismiss();

                ScreenHelper.unfreezeOrientation(getActivity());
            }
        };

        // doInBackground ignores its parameters, so a null array is passed.
        loadSnapshotTask.execute((Void[]) null);
    }

    @Override
    public void onSnapshotMetadataDialogPositiveClick(DialogFragment dialog, SnapshotMetadataDialogFragment.SnapshotMetadataDialogFragmentData data) {
        eventLogger.trackEvent(EventType.VIEW_ECG_SAVE_PATIENT_AND_NOTE, getEventPayload());
        this.waveformDBHelper.updateSnapshotMetadata(data.snapshotID, data.waveformID, data.patientFirstName, data.patientLastName, data.patientBirthDate, data.note);
        labelTitle.setText(this.waveformDBHelper.getSnapshotLabel(data.snapshotID));
        labelTitle.invalidate();
        updateLabelPatientNote(data.note);
    }

    @Override
    public void onSnapshotMetadataDialogNegativeClick(DialogFragment dialog) {
        // Cancelling the dialog only records an event; nothing is written.
        eventLogger.trackEvent(EventType.VIEW_ECG_CANCEL_PATIENT_AND_NOTE, getEventPayload());
    }

    @Override
    public void onSnapshotMetadataDialogDismissed(DialogFragment dialog) {
        // No-op
    }

    /**
     * Builds a new payload from the database on every call. If the metadata is missing or a put
     * fails, an empty or partial object is returned instead of throwing, so callers can always add
     * their own keys.
     */
    private JSONObject getEventPayload() {
        JSONObject eventPayload = new JSONObject();

        WaveformDBHelper.SnapshotMetadata snapshotMetadata = waveformDBHelper.getSnapshotMetadata(snapshotID);

        if (snapshotMetadata != null) {
            try {
                eventPayload.put("waveformID", snapshotMetadata.waveformID);
                eventPayload.put("snapshotID", snapshotID);
                eventPayload.put("patientID", snapshotMetadata.patientID);
            } catch (JSONException jsonException) {
                Log.e("Meldetec", String.format("Failed to create eventPayload - %s", jsonException.toString()));
            }
        } else {
            Log.e("Meldetec", String.format("Unable to lookup snapshot metadata for snapshotID = %s", snapshotID));
        }

        return eventPayload;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Items from this menu are dispatched in onOptionsItemSelected by their IDs.
        menuInflater.inflate(R.menu.activity_saved_waveform_display, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.menu_saved_waveform_load) {
            onRequestLoadSnapshotListener.onRequestLoadSnapshot();
            handled = true;
        } else if (item.getItemId() == R.id.menu_saved_waveform_note) {
            // Editing needs a positive ID and existing metadata; if either is missing nothing
            // opens, but the item still counts as handled.
            if (snapshotID > 0) {
                WaveformDBHelper.SnapshotMetadata snapshotMetadata = waveformDBHelper.getSnapshotMetadata(snapshotID);
                if (snapshotMetadata != null) {
                    eventLogger.trackEvent(EventType.VIEW_ECG_EDIT_PATIENT_AND_NOTE, getEventPayload());
                    // This fragment is passed in as listener, so the dialog's positive and
                    // negative clicks arrive in the callbacks above.
                    SnapshotMetadataDialogFragment dialog = SnapshotMetadataDialogFragment.newInstance(SavedWaveformDisplayFragment.this,
                            snapshotID, snapshotMetadata.waveformID, snapshotMetadata.patientFirstName, snapshotMetadata.patientLastName, snapshotMetadata.patientBirthDate, snapshotMetadata.note);
                    dialog.show(getFragmentManager(), SNAPSHOT_METADATA_DIALOG_FRAGMENT_TAG);
                }
            }
            handled = true;
        } else if (item.getItemId() == R.id.menu_saved_waveform_export) {
            // Export uses the same ID check as editing, but shows an error toast instead of doing
            // nothing.
            if (snapshotID > 0) {
                showExportOptions();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.export_error_no_snapshot_loaded), Toast.LENGTH_SHORT).show();
            }
            handled = true;
        } else if (item.getItemId() == R.id.menu_saved_waveform_increase_mm_s) {
            // Each scaling item logs its event, changes one factor on the graph, then invalidates
            // it so the new scale is drawn.
            eventLogger.trackEvent(EventType.VIEW_ECG_INCREASE_SCALE_MM_S, getEventPayload());
            graphView.increaseHorizontalScalingFactor();
            graphView.invalidate();
            handled = true;
        } else if (item.getItemId() == R.id.menu_saved_waveform_decrease_mm_s) {
            eventLogger.trackEvent(EventType.VIEW_ECG_DECREASE_SCALE_MM_S, getEventPayload());
            graphView.decreaseHorizontalScalingFactor();
            graphView.invalidate();
            handled = true;
        } else if (item.getItemId() == R.id.menu_saved_waveform_increase_mm_mv) {
            eventLogger.trackEvent(EventType.VIEW_ECG_INCREASE_SCALE_MM_MV, getEventPayload());
            graphView.increaseVerticalScalingFactor();
            graphView.invalidate();
            handled = true;
        } else if (item.getItemId() == R.id.menu_saved_waveform_decrease_mm_mv) {
            eventLogger.trackEvent(EventType.VIEW_ECG_DECREASE_SCALE_MM_MV, getEventPayload());
            graphView.decreaseVerticalScalingFactor();
            graphView.invalidate();
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showExportOptions() {
        // The export event is logged when the chooser opens, before the user picks a target.
        eventLogger.trackEvent(EventType.VIEW_ECG_EXPORT, getEventPayload());

        // Present the export options
        AlertDialog.Builder exportDialogBuilder = new AlertDialog.Builder(getActivity());
        exportDialogBuilder.setTitle(R.string.menu_export);
        exportDialogBuilder.setItems(R.array.export_to_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The index follows the order of export_to_options: 0 starts the sync and
                // web-viewer path, 1 the image path. Reordering that array changes which action
                // runs.
                if (item == 0) {
                    syncSnapshotData();
                } else if (item == 1) {
                    showExportToImageOptions();
                }
                dialog.dismiss();
            }
        });
        exportDialogBuilder.setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        exportDialogBuilder.show();
    }

    /**
     * Opens a writable database for the Synchronizer. If syncing is not allowed, the override
     * dialog gets the same listeners, so an accepted override still leads to link generation.
     */
    private void syncSnapshotData() {
        SQLiteDatabase db = new MMDDatabase(getActivity().getApplicationContext()).getWritableDatabase();

        // Sync directly if allowed, otherwise ask the user to override the disabled sync first
        Synchronizer synchronizer = new Synchronizer(db, getActivity());
        if (!synchronizer.allowedToSync()) {
            SyncDisabledRequestOverrideFragment syncDisabledRequestOverrideDialog = new SyncDisabledRequestOverrideFragment();
            syncDisabledRequestOverrideDialog.show(getFragmentManager(), "SyncNotAllowedDialogFragment");
            syncDisabledRequestOverrideDialog.addSyncListeners(getSyncListeners());
        } else {
            // The flags are passed through unchanged to syncAllWithListeners.
            synchronizer.syncAllWithListeners(false, getSyncListeners(), false, true);
        }
    }

    /**
     * Builds a new list on each call with three listeners: orientation freeze, screen kept on, and
     * one that turns a completed sync into link generation or shows a toast on cancel or error.
     */
    private List<Synchronizer.SyncListener> getSyncListeners() {
        List<Synchronizer.SyncListener> syncListeners = new ArrayList<Synchronizer.SyncListener>();
        // Add screen freeze/de-freeze listeners
        syncListeners.add(new FreezeOrientationSyncListener(getActivity()));
        // Add screen on listener
        syncListeners.add(new ForceScreenToStayOnSyncListener(getActivity().getWindow()));
        // Add listener to create the web viewer snapshot short url on completed sync operation
        Synchronizer.SyncListener generateWebViewerSnapshotShortURLSyncListener = new Synchronizer.SyncListener() {
            @Override
            public void onSyncStart() {

            }

            @Override
            public void onSyncCompleted() {
                // Only a completed sync goes on to request the web-viewer link; cancel and error
                // stop the export with a toast.
                generateWebViewerSnapshotURL();
            }

            @Override
            public void onSyncCancel() {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.export_aborted_because_cloud_sync_canceled), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSyncError() {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.cloud_sync_failed), Toast.LENGTH_LONG).show();
            }
        };

        syncListeners.add(generateWebViewerSnapshotShortURLSyncListener);

        return syncListeners;
    }

    private void generateWebViewerSnapshotURL() {
        // Orientation stays frozen while the link is generated; each of the three callbacks below
        // unfreezes it.
        ScreenHelper.freezeOrientation(getActivity());

        SQLiteDatabase db = new MMDDatabase(getActivity().getApplicationContext()).getWritableDatabase();

        Synchronizer synchronizer = new Synchronizer(db, getActivity().getApplicationContext());
        synchronizer.generateWebViewerSnapshotShortURL(getActivity(), snapshotID, new Synchronizer.GenerateWebViewerSnapshotShortURLListener() {
            @Override
            public void onCompleted(String snapshotShortURL) {
                ScreenHelper.unfreezeOrientation(getActivity());

                processWebViewerSnapshotURL(snapshotShortURL);
            }

            @Override
            public void onError() {
                ScreenHelper.unfreezeOrientation(getActivity());

                // An error is passed on as null, which processWebViewerSnapshotURL reports as a
                // failure toast.
                processWebViewerSnapshotURL(null);
            }

            @Override
            public void onCancel() {
                // Cancelling only restores rotation; no dialog or toast follows.
                ScreenHelper.unfreezeOrientation(getActivity());
                // nothing to do
            }
        });
    }

    /**
     * A null URL means link generation failed; any other value opens the send options.
     */
    private void processWebViewerSnapshotURL(String snapshotURL) {
        if (snapshotURL == null) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.export_error_failed_to_create_link_to_web_viewer), Toast.LENGTH_LONG).show();
        } else {
            showExportToWebViewerOptions(snapshotURL);
        }
    }

    private void showExportToWebViewerOptions(final String snapshotURL) {
        // Present the export options
        AlertDialog.Builder exportToWebViewerDialogBuilder = new AlertDialog.Builder(getActivity());
        exportToWebViewerDialogBuilder.setTitle(R.string.export_to_web_viewer_title);
        exportToWebViewerDialogBuilder.setItems(R.array.export_to_web_viewer_send_using_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The index follows the order of export_to_web_viewer_send_using_options: 0 email,
                // 1 SMS, 2 web browser.
                if (item == 0) {
                    exportToWebViewerUsingEmail(snapshotURL);
                } else if (item == 1) {
                    exportToWebViewerUsingSMS(snapshotURL);
                } else if (item == 2) {
                    exportToWebViewerUsingWebBrowser(snapshotURL);
                }
                dialog.dismiss();
            }
        });
        exportToWebViewerDialogBuilder.setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        exportToWebViewerDialogBuilder.show();
    }

    private void exportToWebViewerUsingEmail(String snapshotURL) {
        // The base payload gets the target, the channel and the URL added; a JSON error is
        // ignored, so the event is still tracked and the email still sent.
        JSONObject eventPayload = getEventPayload();
        try {
            eventPayload.put("to", EventType.EXPORT_TO_WEB_VIEWER);
            eventPayload.put("using", EventType.EXPORT_USING_EMAIL);
            eventPayload.put("snapshotURL", snapshotURL);
        } catch (JSONException jsonException) {
        }
        eventLogger.trackEvent(EventType.VIEW_ECG_EXPORT_COMPLETE, eventPayload);
        WaveformDBHelper.SnapshotMetadata metadata = waveformDBHelper.getSnapshotMetadata(snapshotID);
        ExportHelper.webViewerShareAsEmail(getActivity(), metadata, snapshotURL);
    }

    private void exportToWebViewerUsingSMS(String snapshotURL) {
        // SMS support is checked first; when it is missing only a toast is shown and no export
        // event is logged.
        if (!ExportHelper.canDeviceSendSMS(getActivity())) {
            Toast.makeText(getActivity(), R.string.export_error_device_has_no_sms_support, Toast.LENGTH_LONG).show();
        } else {
            JSONObject eventPayload = getEventPayload();
            try {
                eventPayload.put("to", EventType.EXPORT_TO_WEB_VIEWER);
                eventPayload.put("using", EventType.EXPORT_USING_SMS);
                eventPayload.put("snapshotURL", snapshotURL);
            } catch (JSONException jsonException) {
            }
            eventLogger.trackEvent(EventType.VIEW_ECG_EXPORT_COMPLETE, eventPayload);
            // Metadata is looked up again here so the SMS gets the snapshot's current patient
            // data.
            WaveformDBHelper.SnapshotMetadata metadata = waveformDBHelper.getSnapshotMetadata(snapshotID);
            ExportHelper.webViewerShareAsSMS(getActivity(), metadata, snapshotURL);
        }
    }

    private void exportToWebViewerUsingWebBrowser(String snapshotURL) {
        JSONObject eventPayload = getEventPayload();
        try {
            eventPayload.put("to", EventType.EXPORT_TO_WEB_VIEWER);
            eventPayload.put("using", EventType.EXPORT_USING_WEB_BROWSER);
            eventPayload.put("snapshotURL", snapshotURL);
        } catch (JSONException jsonException) {
        }
        eventLogger.trackEvent(EventType.VIEW_ECG_EXPORT_COMPLETE, eventPayload);
        // ACTION_VIEW with the parsed URL lets the system choose an app to open the link.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshotURL));
        startActivity(browserIntent);
    }

    private void showExportToImageOptions() {
        // Present the export options
        AlertDialog.Builder exportToImageDialogBuilder = new AlertDialog.Builder(getActivity());
        exportToImageDialogBuilder.setTitle(R.string.export_to_image_title);
        exportToImageDialogBuilder.setItems(R.array.export_to_image_send_using_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The index follows the order of export_to_image_send_using_options: 0 email, 1
                // another app.
                if (item == 0) {
                    exportToImageUsingEmail();
                } else if (item == 1) {
                    exportToImageUsingOther();
                }
                dialog.dismiss();
            }
        });
        exportToImageDialogBuilder.setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        exportToImageDialogBuilder.show();
    }

    private void exportToImageUsingEmail() {
        JSONObject eventPayload = getEventPayload();
        try {
            eventPayload.put("to", EventType.EXPORT_TO_IMAGE);
            eventPayload.put("using", EventType.EXPORT_USING_EMAIL);
        } catch (JSONException jsonException) {
        }
        eventLogger.trackEvent(EventType.VIEW_ECG_EXPORT_COMPLETE, eventPayload);
        WaveformDBHelper.SnapshotMetadata metadata = waveformDBHelper.getSnapshotMetadata(snapshotID);
        // The graph view is passed along with the metadata, so the image comes from the view as
        // currently shown.
        ExportHelper.shareAsEmail(getActivity(), graphView, metadata);
    }

    private void exportToImageUsingOther() {
        JSONObject eventPayload = getEventPayload();
        try {
            eventPayload.put("to", EventType.EXPORT_TO_IMAGE);
            eventPayload.put("using", EventType.EXPORT_USING_OTHER);
        } catch (JSONException jsonException) {
        }
        eventLogger.trackEvent(EventType.VIEW_ECG_EXPORT_COMPLETE, eventPayload);
        WaveformDBHelper.SnapshotMetadata metadata = waveformDBHelper.getSnapshotMetadata(snapshotID);
        // Same as the email path, but hands the graph and metadata to shareAsPng for a generic
        // share.
        ExportHelper.shareAsPng(getActivity(), graphView, metadata);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("Meldetec", "onPause");

        // cancel(true) makes the task finish through onCancelled, which dismisses the progress
        // dialog and unfreezes rotation; onStart then starts a new load.
        if (loadSnapshotTask != null) {
            loadSnapshotTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending analytics events are flushed when the fragment is destroyed.
        eventLogger.flush();
    }

    /**
     * A null or empty note shows the placeholder string instead; in both cases the label is
     * visible.
     */
    private void updateLabelPatientNote(String patientNote) {
        if (patientNote == null || patientNote.isEmpty()) {
            labelPatientNote.setVisibility(View.VISIBLE);
            labelPatientNote.setText(R.string.patient_note_does_not_exist);
        } else {
            labelPatientNote.setVisibility(View.VISIBLE);
            labelPatientNote.setText(patientNote);
        }
        labelPatientNote.invalidate();
    }
}
