/*
 * Lets the user choose which ECG hardware is in use, stores that choice as a string preference and
 * then moves on to the home screen. The activity only hosts one fragment. The fragment logs an
 * open event when its view is built. Each of its three buttons logs two analytics events, writes
 * its own preference value through selectHardware and then calls launchHomeActivity. The
 * preference is written before the home screen starts because that screen reads the selection to
 * decide which buttons to show.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.EventTypeHelper;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.preferences.PreferencesHelper;

public class HardwareSelectionActivity extends Activity {


    EventLogger eventLogger;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hardware_selection);

        eventLogger = new MasterEventLogger(this);

        // On recreation the FragmentManager restores the fragment from saved state, so adding it
        // again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.activity_hardware_selection_container, new HardwareSelectionFragment())
                    .commit();
        }
    }



    public static class HardwareSelectionFragment extends Fragment {

        private EventLogger eventLogger;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // onAttach runs before onCreateView, so the logger exists by the time the open event
            // is tracked below.
            eventLogger = new MasterEventLogger(getActivity());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            eventLogger.trackEvent(EventType.HARDWARE_SELECTION_OPEN);

            View rootView = inflater.inflate(R.layout.fragment_hardware_selection, container, false);

            Button twelveLeadHardwareButton = (Button) rootView.findViewById(R.id.hardware_selection_twelve_lead);
            // If the layout lacks this button, the listener is skipped rather than failing. The
            // same holds for the other two buttons.
            if (twelveLeadHardwareButton != null) {
                twelveLeadHardwareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each choice logs an event of its own plus a shared action event whose
                        // data names the choice, so both totals and per-choice counts can be read.
                        eventLogger.trackEvent(EventType.HARDWARE_SELECTION_TWELVE_LEAD);
                        eventLogger.trackEvent(
                                EventType.HARDWARE_SELECTION_ACTION,
                                EventTypeHelper.hardwareSelectionActionEventData(EventTypeHelper.HARDWARE_SELECTION_ACTION_TWELVE_LEAD));
                        selectHardware(getString(R.string.pref_ecg_hardware_selection_twelve_lead_value));
                        launchHomeActivity();
                    }
                });
            }

            Button fiveLeadHardwareButton = (Button) rootView.findViewById(R.id.hardware_selection_five_lead);
            if (fiveLeadHardwareButton != null) {
                fiveLeadHardwareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        eventLogger.trackEvent(EventType.HARDWARE_SELECTION_FIVE_LEAD);
                        eventLogger.trackEvent(
                                EventType.HARDWARE_SELECTION_ACTION,
                                EventTypeHelper.hardwareSelectionActionEventData(EventTypeHelper.HARDWARE_SELECTION_ACTION_FIVE_LEAD));
                        selectHardware(getString(R.string.pref_ecg_hardware_selection_five_lead_value));
                        launchHomeActivity();
                    }
                });
            }

            Button noHardwareButton = (Button) rootView.findViewById(R.id.hardware_selection_no_hardware);
            if (noHardwareButton != null) {
                noHardwareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        eventLogger.trackEvent(EventType.HARDWARE_SELECTION_NO_HARDWARE);
                        eventLogger.trackEvent(
                                EventType.HARDWARE_SELECTION_ACTION,
                                EventTypeHelper.hardwareSelectionActionEventData(EventTypeHelper.HARDWARE_SELECTION_ACTION_NO_HARDWARE));
                        selectHardware(getString(R.string.pref_ecg_hardware_selection_no_hardware_value));
                        launchHomeActivity();
                    }
                });
            }

            return rootView;
        }

        private void selectHardware(String ecgHardwarePrefKeyValue) {

            // The value stored under the hardware-selection key is one of the three string
            // resources passed in by the button handlers.
            PreferencesHelper.setStringPreference(getActivity(),
                    getString(R.string.pref_key_ecg_hardware_selection),
                    ecgHardwarePrefKeyValue);
        }

        private void launchHomeActivity() {

            Intent intent = new Intent(getActivity(), HomeActivity.class);
            // If a HomeActivity is already on the task stack, CLEAR_TOP removes the activities
            // above it and delivers this intent to that instance instead of stacking another home
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing here keeps the back button from returning to the selection screen.
            getActivity().finish();
        }
    }
}
