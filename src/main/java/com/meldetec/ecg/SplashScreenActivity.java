/*
 * Startup screen that prepares preferences, registration and crash reporting, logs the app start,
 * and after 1.5 seconds routes to either the hardware selection screen or the home screen. Order
 * matters here. Defaults are written first so launch extras can overwrite them, and both happen
 * before the delayed check reads the hardware selection.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.analytics.MixpanelPeople;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.sync.Synchronizer;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.util.AuthHelper;
import com.crashlytics.android.Crashlytics;

public class SplashScreenActivity extends Activity {

    /**
     * Delay in milliseconds before leaving the splash screen.
     */
    private static final int SPLASH_TIME_OUT = 1500;

    private EventLogger eventLogger;
    private MixpanelPeople mixpanelPeople;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferencesHelper.setDefaultValues(SplashScreenActivity.this);
        AuthHelper.initDefaults(getApplicationContext());

        // Runs after setDefaultValues so extras supplied at launch override the defaults rather
        // than being replaced by them.
        applyLaunchPreferences();

        SQLiteDatabase db = new MMDDatabase(getApplicationContext()).getWritableDatabase();
        final Synchronizer synchronizer = new Synchronizer(db, SplashScreenActivity.this);
        // Registration is attempted only while the synchronizer reports this tablet as
        // unregistered, so later launches skip it.
        if (!synchronizer.isTabletRegistered()) {

            synchronizer.registerTablet(SplashScreenActivity.this, null);
        }

        // Crash reporting is started before the user identifier is set on it.
        Crashlytics.start(this);

        // The identifier is the tablet ID rendered as a string.
        String userIdentifier = String.format("%s", AuthHelper.getTabletID(getApplicationContext()));
        Crashlytics.getInstance();
        Crashlytics.setUserIdentifier(userIdentifier);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);

        eventLogger = new MasterEventLogger(getApplicationContext());
        eventLogger.trackEvent(EventType.APP_STARTED);

        mixpanelPeople = new MixpanelPeople(getApplicationContext());
        mixpanelPeople.init();

        // The Handler is created on the main thread, so the runnable runs there once
        // SPLASH_TIME_OUT has passed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                /*
                 * Exit splash screen and open the appropriate Activity with the given delay time.
                 */
                final Intent intent;

                String ecgHardwareSelection = PreferencesHelper.getStringPreference(
                        SplashScreenActivity.this,
                        getString(R.string.pref_key_ecg_hardware_selection),
                        getString(R.string.pref_default_value_ecg_hardware_selection));

                // Only the explicit not-set value routes to hardware selection. When the
                // preference is absent, the default from resources takes its place and decides the
                // route.
                if (ecgHardwareSelection.equals(getString(R.string.pref_ecg_hardware_selection_not_set_value))) {
                    eventLogger.trackEvent(EventType.ACTIVITY_HARDWARE_SELECTION);
                    intent = new Intent(SplashScreenActivity.this, HardwareSelectionActivity.class);

                } else {
                    eventLogger.trackEvent(EventType.ACTIVITY_OPEN_HOME);
                    intent = new Intent(SplashScreenActivity.this, HomeActivity.class);
                }
                startActivity(intent);
                // Finishing removes the splash from the back stack.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventLogger.flush();
    }

    private void applyLaunchPreferences() {
        Bundle launchPreferences = getIntent().getExtras();
        // The launcher activity is open to other apps, so only a debuggable build takes launch extras.
        if (launchPreferences != null && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Every key in the extras bundle is written to preferences along with its value.
            PreferencesHelper.writeBundleKeysAndValues(getApplicationContext(), launchPreferences);
        }
    }
}
