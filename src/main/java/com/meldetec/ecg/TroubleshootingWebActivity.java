/*
 * Shows the troubleshooting screen. The activity hosts a fragment that loads a bundled HTML page
 * and shows the app version. Its options menu opens the tutorial and, while the debug preference
 * is set, a group of diagnostic screens and database actions. Tapping the version text ten times
 * flips the debug preference and restarts the activity, so onCreateOptionsMenu runs again with the
 * new value. The fragment creates its event logger in onAttach, logs the help-open event when its
 * view is built and flushes the logger in onDestroy.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.data.db.DatabaseDebugActivity;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.sync.ForceScreenToStayOnSyncListener;
import com.meldetec.ecg.data.db.sync.FreezeOrientationSyncListener;
import com.meldetec.ecg.data.db.sync.Synchronizer;
import com.meldetec.ecg.debugging.DebugRawChannelsActivity;
import com.meldetec.ecg.debugging.DevicePerformanceTestActivity;
import com.meldetec.ecg.debugging.LoadTimeAndFrequencyActivity;
import com.meldetec.ecg.debugging.TimeAndFrequencyCaptureActivity;
import com.meldetec.ecg.debugging.UsbTestActivity;
import com.meldetec.ecg.preferences.DebugPreferencesActivity;
import com.meldetec.ecg.preferences.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is responsible for displaying the troubleshooting page
 * which presents information for users on how to handle certain issues
 * as well as other useful information.
 */
public class TroubleshootingWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshooting);
        getActionBar().setIcon(R.drawable.actionbar_logo);
        getActionBar().setHomeButtonEnabled(true);

        // On recreation the FragmentManager restores the fragment from the saved state, so adding
        // it again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_troubleshooting, menu);

        // If debug mode is enabled, make sure that we show debug menu items
        Context context = getApplicationContext();
        // The fallback comes from a string resource parsed by Boolean.valueOf, so any text other
        // than "true" (ignoring case) gives false.
        boolean debug = PreferencesHelper.getBooleanPreference(context,
                context.getString(R.string.pref_key_debug),
                Boolean.valueOf(context.getString(R.string.pref_value_debug)));
        // This method only ever turns the debug group on; when debug is off, the group keeps
        // whatever visibility the inflated menu gives it.
        if (debug) {
            menu.setGroupVisible(R.id.menu_troubleshooting_debug_items, true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Only the first three branches return true. Every later match still starts its screen,
        // then falls through to the final line and returns the result of
        // super.onOptionsItemSelected.
        if (id == R.id.menu_troubleshooting_tutorial) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
            return true;

        } else if (id == R.id.menu_action_debug_preferences) {
            Intent intent = new Intent(this, DebugPreferencesActivity.class);
            startActivity(intent);
            return true;

        } else if (id == R.id.menu_action_usb_serial_test) {
            Intent intent = new Intent(this, UsbTestActivity.class);
            startActivity(intent);
        }

        if (id == R.id.menu_action_usb_serial_timing_test) {
            Intent intent = new Intent(this, DevicePerformanceTestActivity.class);
            startActivity(intent);
        }
        if (id == R.id.menu_action_fft_capture){
            Intent intent = new Intent(this, TimeAndFrequencyCaptureActivity.class);
            startActivity(intent);
        }
        if (id == R.id.menu_action_fft_load){
            Intent intent = new Intent(this, LoadTimeAndFrequencyActivity.class);
            startActivity(intent);
        }

        if (id == R.id.menu_action_raw_voltage_view) {
            Intent intent = new Intent(this, DebugRawChannelsActivity.class);
            startActivity(intent);
        }

        // The extra tells AcquireWaveActivity how many leads to draw: 1 here and 12 in the next
        // branch, both on the same activity class.
        if (id == R.id.menu_action_single_lead_ecg) {
            Intent intent = new Intent(this, AcquireWaveActivity.class);
            // Pass in the number of leads to display
            intent.putExtra(AcquireWaveActivity.KEY_NUM_LEADS_TO_DISPLAY, 1);
            startActivity(intent);
        }

        if (id == R.id.menu_action_twelve_lead_ecg) {
            Intent intent = new Intent(this, AcquireWaveActivity.class);
            // Pass in the number of leads to display
            intent.putExtra(AcquireWaveActivity.KEY_NUM_LEADS_TO_DISPLAY, 12);
            startActivity(intent);
        }

        if (id == R.id.menu_action_debug_database) {
            Intent intent = new Intent(this, DatabaseDebugActivity.class);
            startActivity(intent);
        }

        // The sync runs with two listeners: one freezes the screen orientation and one keeps the
        // window's screen on.
        if (id == R.id.menu_action_debug_sync_database) {
            // Kick off sync
            SQLiteDatabase database = new MMDDatabase(this).getWritableDatabase();
            Synchronizer synchronizer = new Synchronizer(database, this);

            List<Synchronizer.SyncListener> syncListenerList = new ArrayList<Synchronizer.SyncListener>();
            syncListenerList.add(new FreezeOrientationSyncListener(this));
            syncListenerList.add(new ForceScreenToStayOnSyncListener(this.getWindow()));

            synchronizer.syncAllWithListeners(true,syncListenerList,true, true);
        }

        // The database handle is opened only for this update and is closed right after
        // setLocalOnlyStatusToAllData returns.
        if (id == R.id.menu_action_debug_mark_data_localonly) {
            SQLiteDatabase database = new MMDDatabase(this).getWritableDatabase();
            Synchronizer synchronizer = new Synchronizer(database, this);
            synchronizer.setLocalOnlyStatusToAllData();
            database.close();
        }

        if (id == R.id.menu_action_debug_wipe_local_database) {
            TroubleshootingWebActivity.wipeLocalDatabase(this);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes all data from the local database except rows marked as
     * not to be synced, and clears the sync metadata.
     */
    public static void wipeLocalDatabase(Context context) {
        // Opens its own writable handle from the given Context and closes it at the end, so a
        // caller does not need an open database.
        SQLiteDatabase database = new MMDDatabase(context).getWritableDatabase();

        // Delete all rows except those that are never synced
        String[] tableNamesToDelete = {"Patients", "ECGWaveforms", "ECGWaveformFragments", "ECGSnapshots"};

        for (String tableName : tableNamesToDelete) {
            // Keeps only rows whose SYNC_STATUS is 'DoNotSync'. Under SQL rules a NULL SYNC_STATUS
            // makes the comparison unknown, so those rows are kept too. The table names are fixed
            // literals, so nothing outside this array is joined into the SQL.
            database.execSQL("DELETE FROM " + tableName + " WHERE SYNC_STATUS != 'DoNotSync'");
        }

        // Delete all sync metadata
        database.execSQL("DELETE FROM SYNC_METADATA");
        database.close();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The version label must be tapped exactly this many times before the debug preference
         * flips.
         */
        private static final int NUMBER_OF_TAPS_TO_TOGGLE_DEBUG_MODE = 10;

        private EventLogger eventLogger;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // The logger is built here because onCreateView uses it straight away to log HELP_OPEN
            // and onDestroy flushes it, and both run only after attach.
            eventLogger = new MasterEventLogger(activity.getApplicationContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            eventLogger.trackEvent(EventType.HELP_OPEN);

            View rootView = inflater.inflate(R.layout.fragment_troubleshooting, container, false);

            // Load troubleshooting WebView
            WebView troubleshootingWebView = (WebView) rootView.findViewById(R.id.troubleshooting_webview);
            // The page ships inside the APK under assets/www, so it loads without a network
            // connection.
            troubleshootingWebView.loadUrl("file:///android_asset/www/troubleshooting.html");

            // Display Version Text
            // Add on tap for number of taps to enable debug mode
            TextView versionNameTextView = (TextView) rootView.findViewById(R.id.troubleshooting_version);
            // With no version label in the layout, both the version text and the tap-to-debug
            // listener are skipped.
            if (versionNameTextView != null) {
                String versionName = "";
                PackageManager packageManager = getActivity().getPackageManager();
                if (packageManager != null) {
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                        // For a versionName of "1.2" the label reads "v1.2". If the package lookup
                        // fails, the label stays an empty string.
                        versionName = String.format("v%s", packageInfo.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Default to empty version
                    }
                }
                versionNameTextView.setText(versionName);

                versionNameTextView.setOnClickListener(new View.OnClickListener() {

                    // Track the number of onClick events fired. This is used to determine
                    // when to toggle debug mode.
                    int tapCounter = 0;

                    @Override
                    public void onClick(View view) {
                        // Toggle debug mode after the required number of taps.
                        tapCounter++;
                        // The test is for equality, so one listener toggles only on its tenth tap,
                        // when tapCounter goes from 9 to 10. Taps after that do nothing, but the
                        // restart below builds a new view and listener whose count starts again at
                        // 0.
                        if (tapCounter == NUMBER_OF_TAPS_TO_TOGGLE_DEBUG_MODE) {
                            Context context = getActivity().getApplicationContext();

                            // Toggle debug mode
                            String pref_key_debug = PlaceholderFragment.this.getString(R.string.pref_key_debug);
                            boolean alreadyDebug = PreferencesHelper.getBooleanPreference(context,  pref_key_debug, false);
                            boolean debugMode = !alreadyDebug;
                            PreferencesHelper.setBoolPreference(context, pref_key_debug, debugMode);

                            // Restart activity so the menu reflects the new debug mode.
                            Toast.makeText(context, debugMode ? R.string.troubleshooting_debug_mode_enabled : R.string.troubleshooting_debug_mode_disabled, Toast.LENGTH_SHORT).show();

                            // Finishing and then restarting with the same Intent rebuilds the
                            // activity, so the options menu is inflated again and reads the new
                            // debug value.
                            getActivity().finish();
                            startActivity(getActivity().getIntent());
                        }
                    }
                });
            }

            return rootView;
        }

        /**
         * flush sends or saves any events the logger is holding before the fragment goes away.
         * What flush does depends on which EventLogger implementation is in use.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            // Ensure events are saved
            eventLogger.flush();
        }
    }
}
