package com.meldetec.ecg.data.persistence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldetec.ecg.R;
import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;
import com.meldetec.ecg.util.SavedWaveformHelper;
import com.meldetec.ecg.views.AbstractStaticGraphView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implement the compare view - this is two graph views with loading of data that reuses
 * the code of SavedWaveformHelper
 */
public class CompareWaveformsFragment extends Fragment implements SavedWaveformHelper.SelectSnapshotToLoadDialogListener {
    private View rootView;
    private TextView labelA;
    private TextView labelB;

    private AbstractStaticGraphView graphViewA;
    private AbstractStaticGraphView graphViewB;

    private WaveformDBHelper waveformDBHelper;
    private long snapshotIDTop;
    private long snapshotIDBottom;

    private EventLogger eventLogger;

    // One dialog for the top view and one for the bottom view;
    // only the one currently shown is non-null
    AlertDialog selectSnapshotToLoadDialogTop;
    AlertDialog selectSnapshotToLoadDialogBottom;

    /**
     * When a snapshot is selected for loading, note the new snapshot ID,
     * prerender the data, and force redraw. It's all a little klugey, because
     * we need to handle the top and bottom views together.
     *
     */
    @Override
    public void onSnapshotToLoadSelected(Long snapshotID,
                                         String sampleName,
                                         Integer numberOfChannels) {
        // Cheese it a little, assuming only one selection will be made, but either
        // the top or bottom. We figure out which one we have by determining which dialog variable is set,
        // and then set both to null.
        boolean topViewSelection = false;
        // The load buttons clear the other view's dialog field before creating their own, so at
        // most one field is non-null. That field tells which view the selection belongs to. If
        // neither is set, the selection goes to the bottom view.
        if (selectSnapshotToLoadDialogTop != null) {
            topViewSelection = true;
        }
        // Both fields are cleared, so each selection has to come through a load button again,
        // which sets exactly one of them.
        selectSnapshotToLoadDialogTop = null;
        selectSnapshotToLoadDialogBottom = null;

        // Depending on which view had a selection, apply the event defined (either top or bottom)
        TextView label;
        AbstractStaticGraphView graphView;
        if (topViewSelection) {
            label = labelA;
            graphView = graphViewA;
            // The stored ID is the source of the payload for later scroll and scale events on this
            // view.
            snapshotIDTop = snapshotID;

        } else {
            label = labelB;
            graphView = graphViewB;
            snapshotIDBottom = snapshotID;
        }

        // Set the title of the display, so we know what we're seeing
        label.setText(sampleName);

        // TODO hook up to a progress dialog, as this might take a while on larger data
        Waveform waveform = waveformDBHelper.loadSnapshotFromDB(snapshotID);
        // Prerender the data into the graphElements
        SavedWaveformDisplayHelper.prerenderWaveform(
                getActivity(),
                waveform,
                graphView);

        // Keep an event payload on the graph view for the events it generates
        // in the context of the currently selected snapshot ID
        graphView.eventPayload = getEventPayload(snapshotID);

        // Force the view to redraw
        graphView.invalidate();

        // Uses the stored ID, which was assigned above, so the payload matches the snapshot just
        // loaded.
        if (topViewSelection) {
            eventLogger.trackEvent(EventType.COMPARE_ECG_TOP_LOAD, getEventPayload(snapshotIDTop));
        } else {
            eventLogger.trackEvent(EventType.COMPARE_ECG_BOTTOM_LOAD, getEventPayload(snapshotIDBottom));
        }
    }

    /**
     * Cancelling changes neither view nor stored ID. The dialog field stays set until a load
     * button reassigns it.
     */
    @Override
    public void onSnapshotToLoadCanceled() {
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The logger is created here because onCreateView uses it right away. It is flushed in
        // onDestroy.
        eventLogger = new MasterEventLogger(getActivity().getApplicationContext());
    }

    /**
     * Create the UI, wire up the buttons with event handlers, and return the view result
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_compare_waveforms, container, false);

        // Track an event to generate a metric
        eventLogger.trackEvent(EventType.COMPARE_ECG_OPEN);

        // Create the helper to manage getting/saving data from the DB
        final Activity parentActivity = getActivity();
        // A new database and helper are created each time the view is created. getEventPayload and
        // loading depend on the helper.
        MMDDatabase db = new MMDDatabase(parentActivity);
        waveformDBHelper = new WaveformDBHelper(db, parentActivity);

        // Find both graph views and set the analytics event for zoom/pinch
        graphViewA = (AbstractStaticGraphView) rootView.findViewById(R.id.ecg_graph_A);
        // Both views report zoom and pinch under the same event type. Each view's payload tells
        // them apart.
        graphViewA.analyticsEventZoomPinch = EventType.COMPARE_ECG_ZOOM_PINCH;
        graphViewB = (AbstractStaticGraphView) rootView.findViewById(R.id.ecg_graph_B);
        graphViewB.analyticsEventZoomPinch = EventType.COMPARE_ECG_ZOOM_PINCH;

        // Two text labels to indicate the name of the load data for the two views
        labelA = (TextView) rootView.findViewById(R.id.ecg_graph_A_name);
        labelB = (TextView) rootView.findViewById(R.id.ecg_graph_B_name);

        // 1. LOADING
        // Load button for top view
        Button loadAButton = (Button) rootView.findViewById(R.id.display_load_waveform_A);
        loadAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch a popup/modal with the user load operation.
                // Note that we have only one fragment
                // listening for the eventing that happens after the load is successful.
                // While we are allowing the loading of one sample in both views, we simply
                // note which dialog is active when we display it. Depending on which one was
                // complete, we push into UI fields (top or bottom)
                selectSnapshotToLoadDialogBottom = null;
                selectSnapshotToLoadDialogTop = SavedWaveformHelper.createSelectSnapshotToLoadDialog(
                        getActivity(),
                        CompareWaveformsFragment.this);
                selectSnapshotToLoadDialogTop.show();
            }
        });

        // 2. SCROLLING TOP VIEW
        Button graphAFarBack = (Button) rootView.findViewById(R.id.ecg_graph_A_far_back);
        graphAFarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_TOP_SCROLL_LEFT_LARGE, getEventPayload(snapshotIDTop));
                // Large steps move by 50 and small steps by 12.5, so one large step equals four
                // small ones. Negative values scroll back.
                graphViewA.changeStaticViewOffset(-50);
                graphViewA.invalidate();
            }
        });

        // TODO tool tips would be nice on all these, especially mouse over!
        Button graphABack = (Button) rootView.findViewById(R.id.ecg_graph_A_back);
        graphABack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_TOP_SCROLL_LEFT_SMALL, getEventPayload(snapshotIDTop));
                graphViewA.changeStaticViewOffset(-12.5f);
                graphViewA.invalidate();
            }
        });

        Button graphAForward = (Button) rootView.findViewById(R.id.ecg_graph_A_forward);
        graphAForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_TOP_SCROLL_RIGHT_SMALL, getEventPayload(snapshotIDTop));
                graphViewA.changeStaticViewOffset(12.5f);
                graphViewA.invalidate();
            }
        });

        Button graphAFarForward = (Button) rootView.findViewById(R.id.ecg_graph_A_far_forward);
        graphAFarForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_TOP_SCROLL_RIGHT_LARGE, getEventPayload(snapshotIDTop));
                graphViewA.changeStaticViewOffset(50f);
                graphViewA.invalidate();
            }
        });

        // 3. LOADING BOTTOM VIEW
        Button loadBButton = (Button) rootView.findViewById(R.id.display_load_waveform_B);
        loadBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged when the dialog opens, with the payload of the snapshot currently in the
                // bottom view (empty if none).
                eventLogger.trackEvent(EventType.COMPARE_ECG_BOTTOM_LOAD, getEventPayload(snapshotIDBottom));

                // Launch a popup/modal with the user load operation.
                selectSnapshotToLoadDialogTop = null;
                selectSnapshotToLoadDialogBottom = SavedWaveformHelper.createSelectSnapshotToLoadDialog(
                        getActivity(),
                        CompareWaveformsFragment.this);
                selectSnapshotToLoadDialogBottom.show();
            }
        });


        // 4. SCROLLING BOTTOM VIEW
        Button graphBFarBack = (Button) rootView.findViewById(R.id.ecg_graph_B_far_back);
        graphBFarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_BOTTOM_SCROLL_LEFT_LARGE, getEventPayload(snapshotIDBottom));
                graphViewB.changeStaticViewOffset(-50);
                graphViewB.invalidate();
            }
        });

        Button graphBBack = (Button) rootView.findViewById(R.id.ecg_graph_B_back);
        graphBBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_BOTTOM_SCROLL_LEFT_SMALL, getEventPayload(snapshotIDBottom));
                graphViewB.changeStaticViewOffset(-12.5f);
                graphViewB.invalidate();
            }
        });

        Button graphBForward = (Button) rootView.findViewById(R.id.ecg_graph_B_forward);
        graphBForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_BOTTOM_SCROLL_RIGHT_SMALL, getEventPayload(snapshotIDBottom));
                graphViewB.changeStaticViewOffset(12.5f);
                graphViewB.invalidate();
            }
        });

        Button graphBFarForward = (Button) rootView.findViewById(R.id.ecg_graph_B_far_forward);
        graphBFarForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_BOTTOM_SCROLL_RIGHT_LARGE, getEventPayload(snapshotIDBottom));
                graphViewB.changeStaticViewOffset(50f);
                graphViewB.invalidate();
            }
        });


        // 5. Scaling, applied to both views
        Button increaseHorizontalScalingButton = (Button) rootView.findViewById(R.id.button_increase_horizontal_scaling);
        increaseHorizontalScalingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scaling changes both views together so the two waveforms stay at the same scale.
                // The event carries only the top snapshot's payload.
                eventLogger.trackEvent(EventType.COMPARE_ECG_INCREASE_SCALE_MM_S, getEventPayload(snapshotIDTop));
                graphViewA.increaseHorizontalScalingFactor();
                graphViewB.increaseHorizontalScalingFactor();
                graphViewA.invalidate();
                graphViewB.invalidate();

            }
        });

        Button decreaseHorizontalScalingButton = (Button) rootView.findViewById(R.id.button_decrease_horizontal_scaling);
        decreaseHorizontalScalingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_DECREASE_SCALE_MM_S, getEventPayload(snapshotIDTop));
                graphViewA.decreaseHorizontalScalingFactor();
                graphViewB.decreaseHorizontalScalingFactor();
                graphViewA.invalidate();
                graphViewB.invalidate();
            }
        });

        Button increaseVerticalScalingButton = (Button) rootView.findViewById(R.id.button_increase_vertical_scaling);
        increaseVerticalScalingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_INCREASE_SCALE_MM_MV, getEventPayload(snapshotIDTop));
                graphViewA.increaseVerticalScalingFactor();
                graphViewB.increaseVerticalScalingFactor();
                graphViewA.invalidate();
                graphViewB.invalidate();
            }
        });

        Button decreaseVerticalScalingButton = (Button) rootView.findViewById(R.id.button_decrease_vertical_scaling);
        decreaseVerticalScalingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.trackEvent(EventType.COMPARE_ECG_DECREASE_SCALE_MM_MV, getEventPayload(snapshotIDTop));

                graphViewA.decreaseVerticalScalingFactor();
                graphViewB.decreaseVerticalScalingFactor();
                graphViewA.invalidate();
                graphViewB.invalidate();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The logger is flushed after the superclass call, so buffered events are sent when the
        // fragment is destroyed.
        super.onDestroy();

        // Dump our event log
        eventLogger.flush();
    }


    /**
     * Always returns a non-null object. If no metadata is found (for example, snapshot ID 0 before
     * anything is loaded), the error is logged and the payload is empty. If a put throws, only the
     * fields already added are kept. Each call does a database lookup.
     */
    private JSONObject getEventPayload(long snapshotID) {

        JSONObject eventPayload = new JSONObject();
        WaveformDBHelper.SnapshotMetadata snapshotMetadata = waveformDBHelper.getSnapshotMetadata(snapshotID);

        if (snapshotMetadata != null) {
            try {
                eventPayload.put("waveformID", snapshotMetadata.waveformID);
                eventPayload.put("snapshotID", snapshotID);
                eventPayload.put("patientID", snapshotMetadata.patientID);
            } catch (JSONException jsonEx) {
                Log.e("Meldetec", String.format("Failed to create eventPayload - %s", jsonEx.toString()));
            }
        } else {
            Log.e("Meldetec", String.format("Unable to lookup snapshot metadata for snapshotID = %s", snapshotID));
        }

        return eventPayload;
    }

}
