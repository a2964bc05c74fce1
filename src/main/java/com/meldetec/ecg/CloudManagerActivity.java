/*
 * Shows the cloud manager screen. Its fragment lists the users signed in to the cloud and offers a
 * sync button and an add-user button. Each sync tap builds a Synchronizer over a writable
 * database. If syncing is not allowed, the tap shows an override dialog with orientation-freeze
 * and keep-screen-on listeners attached; otherwise it syncs directly with the same two listeners.
 * updateUsers runs on every onStart and again after the add-user dialog reports success. It asks
 * the Synchronizer for the users asynchronously and writes them into a text view as "name (email)"
 * entries joined by commas.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.sync.ForceScreenToStayOnSyncListener;
import com.meldetec.ecg.data.db.sync.FreezeOrientationSyncListener;
import com.meldetec.ecg.data.db.sync.Synchronizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudManagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_manager);
        getActionBar().setIcon(R.drawable.actionbar_logo);

        // The fragment is added only when there is no saved state, because after recreation the
        // fragment manager restores the one already in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Fragment for syncing with the cloud and managing its users.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Built from the application context in onAttach, so it exists before onCreateView's
         * listeners and onStart use it.
         */
        EventLogger eventLogger;

        /**
         * Kept as a field so that the asynchronous user-list callback in updateUsers can write to
         * it after onCreateView has assigned it.
         */
        TextView usersTextView;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            eventLogger = new MasterEventLogger(activity.getApplicationContext());
        }

        /**
         * The empty public constructor is required so the framework can recreate this fragment.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_cloud_manager, container, false);

            // Set up which Users are logged in to the Cloud, if any
            usersTextView = (TextView) rootView.findViewById(R.id.cloud_manager_users);

            // This lookup has no null check, so the layout must contain this button; otherwise
            // setOnClickListener throws a NullPointerException. The same holds for the add-user
            // button.
            Button cloudSyncButton = (Button) rootView.findViewById(R.id.cloud_manager_sync_button);
            cloudSyncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    eventLogger.trackEvent(EventType.SYNC_TRIGGERED_BY_USER);

                    // A new database helper and a new Synchronizer are created on every tap.
                    SQLiteDatabase db = new MMDDatabase(v.getContext()).getWritableDatabase();
                    Synchronizer synchronizer = new Synchronizer(db, getActivity());

                    // When syncing is disallowed, nothing syncs here. The listeners are handed to
                    // the override dialog instead, and they match the ones passed to the direct
                    // sync in the else branch.
                    if (synchronizer.allowedToSync() == false) {

                        // Allow the user to override the inability to sync
                        SyncDisabledRequestOverrideFragment dialogFragment =
                                new SyncDisabledRequestOverrideFragment();
                        dialogFragment.show(getFragmentManager(), "SyncNotAllowedDialogFragment");

                        dialogFragment.addSyncListener(
                                new FreezeOrientationSyncListener(getActivity()));
                        dialogFragment.addSyncListener(
                                new ForceScreenToStayOnSyncListener(getActivity().getWindow()));

                    } else {

                        // FreezeOrientationSyncListener receives the activity and
                        // ForceScreenToStayOnSyncListener receives its window; both are passed to
                        // the sync call below.
                        List<Synchronizer.SyncListener> syncListenerList =
                                new ArrayList<Synchronizer.SyncListener>();
                        syncListenerList.add(
                                new FreezeOrientationSyncListener(getActivity()));
                        syncListenerList.add(
                                new ForceScreenToStayOnSyncListener(getActivity().getWindow()));

                        // Start data synchronization
                        synchronizer.syncAllWithListeners(
                                false,
                                syncListenerList,
                                true,
                                true);
                    }
                }
            });

            Button addUserButton = (Button) rootView.findViewById(R.id.cloud_manager_add_user_button);
            addUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show the CloudManagerAddUserDialogFragment
                    eventLogger.trackEvent(EventType.CLOUD_MANAGER_ADD_USER_OPEN);
                    // Removing any existing "dialog" fragment in the same transaction that shows
                    // the new one means repeated taps replace the dialog instead of stacking
                    // copies. Adding the transaction to the back stack lets back undo it.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    CloudManagerAddUserDialogFragment
                            .newInstance(
                                new CloudManagerAddUserDialogFragment.CloudManagerAddUserDialogFragmentListener() {
                                    @Override
                                    public void onUserAdded(DialogFragment dialog) {
                                        // Refreshes the user list once the dialog reports that a
                                        // user was registered.
                                        updateUsers();
                                    }
                                }
                            )
                            .show(ft, "dialog");
                }
            });

            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();
            eventLogger.trackEvent(EventType.CLOUD_MANAGER_OPEN);

            // Runs on every start, so the list is reloaded each time the screen becomes visible.
            updateUsers();
        }

        private void updateUsers() {

            // Set up which Users are logged in to the Cloud, if any
            SQLiteDatabase db = new MMDDatabase(getActivity()).getWritableDatabase();
            Synchronizer synchronizer = new Synchronizer(db, getActivity());
            // The result comes back through the listener, not as a return value, so the text view
            // is updated later from the callback.
            synchronizer.getUsers(
                getActivity(),
                new Synchronizer.GetUsersListener() {
                    @Override
                    public void onGetUsersComplete(ArrayList<Map> users) {
                        // A null or empty result returns without touching the text view, so the
                        // text it already showed stays in place.
                        if (users == null || users.isEmpty() == true) {
                            return;
                        }

                        StringBuilder usersString = new StringBuilder();
                        for (Map userMap : users) {

                            // A separator is placed before every entry except the first. For
                            // example, two users give "n1 (e1), n2 (e2)".
                            if (usersString.toString().isEmpty() == false) {
                                usersString.append(", ");
                            }
                            // A missing key gives a null value, which StringBuilder appends as
                            // "null". A value that is not a String makes the cast throw a
                            // ClassCastException.
                            String name = (String) userMap.get("name");
                            String email = (String) userMap.get("email");
                            usersString.append(name).append(" (").append(email).append(')');
                        }

                        // This guards against findViewById having returned null for the users
                        // view.
                        if (usersTextView != null) {
                            usersTextView.setText(usersString.toString());
                        }
                    }

                    @Override
                    public void onGetUsersError() {
                        // On error the failure is only logged, and the text view keeps its current
                        // content.
                        Log.e("EcgMonitor", "Failed to load users");
                    }
                });
        }

    }
}
