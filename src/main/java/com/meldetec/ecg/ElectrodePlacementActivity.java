/*
 * Shows the electrode placement diagram. The activity hosts a fragment that inflates the diagram
 * layout with a TouchImageView. The fragment also adds an action-bar spinner that chooses between
 * two placement standards: position 0 shows the AHA diagram and any other position shows the IEC
 * diagram. A logger created on attach records the open event when the view is built and is flushed
 * when the fragment is destroyed. A hint toast appears on every start.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.ext.TouchImageView;

public class ElectrodePlacementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electrode_placement);
        getActionBar().setIcon(R.drawable.actionbar_logo);

        // The fragment is added only on a fresh start, because after recreation the restored
        // fragment is already in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Fragment showing the electrode placement diagram.
     */
    public static class PlaceholderFragment extends Fragment {

        EventLogger eventLogger;

        private TouchImageView imageView;
        /**
         * Assigned only if the menu's action view turns out to be a Spinner; otherwise it stays
         * null.
         */
        private Spinner ahaIecSelector;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // After super.onAttach, getActivity() returns the attaching activity, so it is not
            // null here.
            eventLogger = new MasterEventLogger(getActivity().getApplicationContext());
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this call the framework never calls onCreateOptionsMenu, and the standard
            // selector would not appear.
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            // Logged each time the view is built, so recreating the view, for example on rotation,
            // logs the open event again.
            eventLogger.trackEvent(EventType.ELECTRODE_PLACEMENT_OPEN);

            View rootView = inflater.inflate(R.layout.fragment_5lead_electrode_placement, container, false);

            // Kept as a field so that the spinner listener can swap the diagram image.
            imageView = (TouchImageView) rootView.findViewById(R.id.electrode_placement_image);

            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            eventLogger.flush();
        }

        @Override
        public void onStart() {
            super.onStart();

            // Text Hint
            Toast.makeText(getActivity(), R.string.electrode_placement_howto, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
            super.onCreateOptionsMenu(menu, menuInflater);

            // Inflate the menu; this adds items to the action bar if it is present.
            menuInflater.inflate(R.menu.activity_place_electrodes, menu);
            MenuItem ahaIecMenuItem = menu.findItem(R.id.menu_aha_iec_selector);
            View view = ahaIecMenuItem.getActionView();
            // If the menu item has no action view, or it is not a Spinner, no selector is set up
            // and the diagram keeps the layout's default image.
            if (view instanceof Spinner) {
                ahaIecSelector = (Spinner) view;

                SpinnerAdapter standardSpinnerAdapter = ArrayAdapter.createFromResource(
                        getActivity(),
                        R.array.electrode_placement_standard_selection_list,
                        android.R.layout.simple_spinner_dropdown_item);
                AdapterView.OnItemSelectedListener standardListener = new AdapterView.OnItemSelectedListener() {
                    // The array is read from the same resource that fills the adapter, so spinner
                    // positions line up with its entries.
                    String[] standardsList = getResources().getStringArray(R.array.electrode_placement_standard_selection_list);
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        String selectedStandard = standardsList[position];
                        // Position 0 maps to AHA and every other position maps to IEC, so the
                        // resource array must keep AHA first.
                        if (position == 0) {
                            imageView.setImageResource(R.drawable.diagram_electrode_placement_aha);
                        } else {
                            imageView.setImageResource(R.drawable.diagram_electrode_placement_iec);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                };
                // The adapter is set before the listener, so the selector's items are in place
                // when the listener is attached.
                ahaIecSelector.setAdapter(standardSpinnerAdapter);
                ahaIecSelector.setOnItemSelectedListener(standardListener);
            }
        }

    }
}
