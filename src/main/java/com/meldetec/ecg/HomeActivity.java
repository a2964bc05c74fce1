/*
 * Builds the app's main menu as a fragment whose buttons each log an analytics event and start
 * another screen. The acquisition buttons pass lead-count and mode extras to the acquisition
 * screen. The activity adapts its window chrome to tablet or phone, adds the fragment on first
 * creation and sends a broadcast straight to the boot receiver. Each time the fragment starts,
 * adjustUIBasedOnHardware reads the stored hardware selection and hides buttons that don't fit it,
 * so a selection changed elsewhere shows on return. The tutorial opens once, guarded by a stored
 * flag.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.analytics.MixpanelPeople;
import com.meldetec.ecg.data.persistence.SavedWaveformDisplayActivity;
import com.meldetec.ecg.preferences.PreferencesActivity;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.receiver.OnBootReceiver;
import com.meldetec.ecg.util.InternetHelper;
import com.meldetec.ecg.util.ScreenHelper;
import com.meldetec.ecg.util.UserPreferencesHelper;

import org.json.JSONObject;

public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets drop the title bar entirely, while phones keep the action bar and only swap its
        // icon. requestWindowFeature must come before setContentView.
        if (ScreenHelper.isTablet(getApplicationContext())) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            getActionBar().setIcon(R.drawable.actionbar_logo_white);
        }

        setContentView(R.layout.activity_home);
        // The fragment is added only on first creation; after recreation the restored fragment is
        // already in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // The explicit intent goes straight to OnBootReceiver, so its onReceive runs every time
        // this activity is created, not only at boot.
        sendBroadcast(new Intent(HomeActivity.this, OnBootReceiver.class));
    }


    public static class PlaceholderFragment extends Fragment {

        /**
         * These buttons are kept as fields, unlike the others, because adjustUIBasedOnHardware
         * changes their visibility later in onStart.
         */
        Button acquireFiveLeadECGButton;
        Button acquirePseudoTwelveLeadECGButton;
        Button acquireTwelveLeadECGButton;
        Button buyDeviceButton;
        Button troubleshootingButton;

        EventLogger eventLogger;
        MixpanelPeople mixpanelPeople;

        @Override
        public void onAttach(Activity activity) {

            super.onAttach(activity);
            // onAttach precedes onCreateView and onResume, so both objects exist before HOME_OPEN
            // is tracked and before surveys are checked.
            eventLogger = new MasterEventLogger(activity.getApplicationContext());
            mixpanelPeople = new MixpanelPeople(activity.getApplicationContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            eventLogger.trackEvent(EventType.HOME_OPEN);

            View rootView = inflater.inflate(R.layout.fragment_home, container, false);

            // This final local shadows the field of the same name. Every click handler below logs
            // through it, while onDestroy flushes the field.
            final EventLogger eventLogger = new MasterEventLogger(getActivity().getApplicationContext());

            // electrode placement
            Button electrodePlacementButton = (Button) rootView.findViewById(R.id.electrode_placement_button);
            // There is no null check here, unlike the acquisition buttons, so the layout must
            // contain this button. The same holds for the load, compare, cloud manager and
            // troubleshooting buttons.
            electrodePlacementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    eventLogger.trackEvent(EventType.ACTIVITY_OPEN_ELECTRODE_PLACEMENT);
                    Intent intent = new Intent(v.getContext(), ElectrodePlacementActivity.class);
                    startActivity(intent);
                }
            });

            // acquire five lead wave
            acquireFiveLeadECGButton = (Button) rootView.findViewById(R.id.acquire_five_lead_ecg_button);
            if (acquireFiveLeadECGButton != null) {
                acquireFiveLeadECGButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        JSONObject eventData = new JSONObject();
                        // put declares a checked JSONException, hence the wrapper. If it failed,
                        // the event would still be tracked, with empty data.
                        try {
                            eventData.put("captureType", "5-Lead");
                        } catch (Exception e) {
                            // do nothing
                        }
                        eventLogger.trackEvent(EventType.ACTIVITY_OPEN_ACQUIRE_ECG, eventData);

                        Intent intent = new Intent(v.getContext(), AcquireWaveActivity.class);
                        // The acquisition screen reads the number of leads to display through this
                        // key; here it is 5.
                        intent.putExtra(AcquireWaveActivity.KEY_NUM_LEADS_TO_DISPLAY, 5);
                        startActivity(intent);
                    }
                });
            }

            // acquire pseudo twelve lead wave
            acquirePseudoTwelveLeadECGButton = (Button) rootView.findViewById(R.id.acquire_pseudo_twelve_lead_ecg_button);
            if (acquirePseudoTwelveLeadECGButton != null) {
                acquirePseudoTwelveLeadECGButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        JSONObject eventData = new JSONObject();
                        try {
                            eventData.put("captureType", "12-Lead Pseudo");
                        } catch (Exception e) {
                            // do nothing
                        }
                        eventLogger.trackEvent(EventType.ACTIVITY_OPEN_ACQUIRE_ECG, eventData);

                        Intent intent = new Intent(v.getContext(), AcquireWaveActivity.class);
                        // Pseudo twelve-lead also displays five leads. It differs from the plain
                        // five-lead button only by the acquire-mode extra, which that button
                        // leaves unset.
                        intent.putExtra(AcquireWaveActivity.KEY_NUM_LEADS_TO_DISPLAY, 5);
                        intent.putExtra(AcquireWaveActivity.KEY_ACQUIRE_MODE, AcquireWaveActivity.ACQUIRE_MODE_PSEUDO_TWELVE_LEAD);
                        startActivity(intent);
                    }
                });
            }

            // acquire twelve lead wave
            acquireTwelveLeadECGButton = (Button) rootView.findViewById(R.id.acquire_twelve_lead_ecg_button);
            if (acquireTwelveLeadECGButton != null) {
                acquireTwelveLeadECGButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        JSONObject eventData = new JSONObject();
                        try {
                            eventData.put("captureType", "12-Lead");
                        } catch (Exception e) {
                            // do nothing
                        }
                        eventLogger.trackEvent(EventType.ACTIVITY_OPEN_ACQUIRE_ECG, eventData);

                        Intent intent = new Intent(v.getContext(), AcquireWaveActivity.class);
                        // The twelve-lead path displays 12 leads and sets no acquire mode.
                        intent.putExtra(AcquireWaveActivity.KEY_NUM_LEADS_TO_DISPLAY, 12);
                        startActivity(intent);
                    }
                });
            }

            // view a saved wave
            Button loadWaveButton = (Button) rootView.findViewById(R.id.load_wave_button);
            loadWaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    eventLogger.trackEvent(EventType.ACTIVITY_OPEN_VIEW_ECG);
                    Intent intent = new Intent(v.getContext(), SavedWaveformDisplayActivity.class);
                    startActivity(intent);
                }
            });

            // compare saved waves
            Button compareWavesButton = (Button) rootView.findViewById(R.id.compare_waves_button);
            compareWavesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    eventLogger.trackEvent(EventType.ACTIVITY_OPEN_COMPARE_ECG);
                    Intent intent = new Intent(v.getContext(), SavedWaveformDisplayActivity.class);
                    // Compare opens the same saved-waveform screen as load and is told apart only
                    // by this display-mode extra.
                    intent.putExtra(SavedWaveformDisplayActivity.KEY_EXTRA_DISPLAY_MODE,
                            SavedWaveformDisplayActivity.DISPLAY_MODE_COMPARE_WAVEFORMS);
                    startActivity(intent);
                }
            });

            // cloud manager
            Button cloudManagerButton = (Button) rootView.findViewById(R.id.cloud_manager_button);
            cloudManagerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Without a connection the user gets a short toast, and neither the event nor
                    // the cloud screen follows.
                    if (!InternetHelper.isConnectedToInternet(getActivity())) {
                        Toast.makeText(getActivity(), R.string.message_no_internet, Toast.LENGTH_SHORT).show();
                    } else {
                        eventLogger.trackEvent(EventType.ACTIVITY_OPEN_CLOUD_MANAGER);
                        Intent intent = new Intent(v.getContext(), CloudManagerActivity.class);
                        startActivity(intent);
                    }
                }
            });

            // change preferences
            Button settingsButton = (Button) rootView.findViewById(R.id.settings_button);
            if (settingsButton != null) {
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        eventLogger.trackEvent(EventType.ACTIVITY_OPEN_SETTINGS);
                        Intent intent = new Intent(v.getContext(), PreferencesActivity.class);
                        startActivity(intent);
                    }
                });
            }

            // troubleshooting guide
            troubleshootingButton = (Button) rootView.findViewById(R.id.troubleshooting_button);
            troubleshootingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    eventLogger.trackEvent(EventType.ACTIVITY_OPEN_HELP);
                    Intent intent = new Intent(v.getContext(), TroubleshootingWebActivity.class);
                    startActivity(intent);
                }
            });

            // buy device
            buyDeviceButton = (Button) rootView.findViewById(R.id.buy_device_button);
            if (buyDeviceButton != null) {
                buyDeviceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        eventLogger.trackEvent(EventType.ACTIVITY_OPEN_BUY_DEVICE);
                        Intent intent = new Intent(v.getContext(), BuyDeviceActivity.class);
                        startActivity(intent);
                    }
                });
            }

            // label non-production builds
            String productFlavor = null;
            if ("production".equals("development")) {

                productFlavor = "Dev";

            } else if ("production".equals("staging")) {

                productFlavor = "Staging";
            }

            // The label is set only if one of the checks above assigned a name; otherwise the view
            // keeps whatever the layout gives it.
            if (productFlavor != null) {
                TextView productFlavorTextView = (TextView) rootView.findViewById(R.id.product_flavor);
                if (productFlavorTextView != null) {
                    productFlavorTextView.setText(productFlavor);
                }
            }

            PackageManager packageManager = getActivity().getPackageManager();
            if (packageManager != null) {
                String versionString = "";
                try {
                    // The text shown is "v" plus versionName, e.g. "v2.1" for versionName "2.1".
                    // If the lookup throws, the view is set to an empty string.
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                            getActivity().getPackageName(), 0);
                    versionString = String.format("v%s",
                            packageInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    // do nothing
                }

                TextView versionNameTextView = (TextView) rootView.findViewById(R.id.app_version);
                if (versionNameTextView != null) {
                    versionNameTextView.setText(versionString);
                }
            }

            // Posting defers the tutorial check until the current UI work has run, so the tutorial
            // opens over an already built home screen.
            rootView.post(new Runnable() {
                @Override
                public void run() {

                    boolean tutorial_has_been_shown = PreferencesHelper.getBooleanPreference(getActivity().getApplicationContext(),
                            getString(R.string.pref_key_tutorial_has_been_shown),
                            false);
                    if (!tutorial_has_been_shown) {

                        // The flag is stored before the tutorial starts, so the tutorial opens at
                        // most once even if the user leaves it early.
                        PreferencesHelper.setBoolPreference(getActivity().getApplicationContext(),
                                getString(R.string.pref_key_tutorial_has_been_shown),
                                true);

                        Intent intent = new Intent(getActivity(), TutorialActivity.class);
                        getActivity().startActivity(intent);
                    }
                }
            });
            return rootView;
        }

        @Override
        public void onStart() {

            super.onStart();
            // Running this in onStart rather than onCreateView means visibility is recomputed each
            // time the fragment becomes visible again, e.g. after settings change the hardware
            // selection.
            adjustUIBasedOnHardware();
        }

        @Override
        public void onResume() {

            super.onResume();
            // Placed in onResume so that surveys and notifications are checked each time this
            // screen returns to the foreground.
            mixpanelPeople.showSurveyIfAvailable(getActivity());
            mixpanelPeople.showNotificationIfAvailable(getActivity());
        }

        @Override
        public void onDestroy() {

            super.onDestroy();
            // Sends any queued events from the field logger before the fragment goes away.
            eventLogger.flush();
        }

        // shows only the buttons that fit the selected ECG hardware
        private void adjustUIBasedOnHardware() {

            // Traced cases: a selection of 1 shows both five-lead buttons, the twelve-lead button
            // and the buy button. A selection of 2 shows only the two five-lead buttons, and 3
            // shows only the twelve-lead button. Any other value hides all four.
            int ecgHardware = UserPreferencesHelper.getECGHardwareSelection(getActivity());

            if (acquireFiveLeadECGButton != null) {
                Boolean buttonVisible =
                        (ecgHardware == 2) ||
                                (ecgHardware == 1);
                int visibility = buttonVisible ? View.VISIBLE : View.GONE;
                acquireFiveLeadECGButton.setVisibility(visibility);
                // The pseudo twelve-lead button always shares the five-lead button's visibility.
                acquirePseudoTwelveLeadECGButton.setVisibility(visibility);
            }

            if (acquireTwelveLeadECGButton != null) {
                Boolean buttonVisible =
                        (ecgHardware == 3) ||
                                (ecgHardware == 1);
                int visibility = buttonVisible ? View.VISIBLE : View.GONE;
                acquireTwelveLeadECGButton.setVisibility(visibility);
            }

            if (buyDeviceButton != null) {
                Boolean buttonVisible = (ecgHardware == 1);
                int visibility = buttonVisible ? View.VISIBLE : View.GONE;
                buyDeviceButton.setVisibility(visibility);
            }

            if (troubleshootingButton != null) {
                // Troubleshooting is the only button decided by noECGHardwareSelected instead of
                // the numeric selection.
                Boolean buttonVisible = !UserPreferencesHelper.noECGHardwareSelected(getActivity());
                int visibility = buttonVisible ? View.VISIBLE : View.GONE;
                troubleshootingButton.setVisibility(visibility);
            }
        }
    }

}
