/*
 * Shows the screen for getting the device. The activity hosts a fragment with contact and website
 * buttons, and it can swap in a photo fragment that is kept on the back stack. Each user action is
 * sent to an event logger twice: once as its own event, and once as a generic BUY_DEVICE_ACTION
 * event whose data names the action. The actions are opening, closing with back, contacting,
 * visiting the website, and tapping either button while offline. Both buttons check connectivity
 * first, and when offline they show a toast and stay on this screen. The activity and its fragment
 * each create their own logger.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.EventTypeHelper;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.util.InternetHelper;
import com.meldetec.ecg.views.ContactUsActivity;

public class BuyDeviceActivity extends Activity {

    /**
     * Created in onCreate and used by onBackPressed, so it is null until onCreate has run.
     */
    EventLogger eventLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_device);
        getActionBar().setIcon(R.drawable.actionbar_logo);

        eventLogger = new MasterEventLogger(this);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and adding it again would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.activity_buy_device_container, new BuyDeviceFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Both close events fire on every back press, including one that only pops the photo
        // fragment off the back stack, because they are logged before super decides what back
        // does.
        eventLogger.trackEvent(EventType.BUY_DEVICE_CLOSE);
        eventLogger.trackEvent(EventType.BUY_DEVICE_ACTION,
                EventTypeHelper.buyDeviceActionEventData(EventTypeHelper.BUY_DEVICE_ACTION_CLOSE));
        // Pops the back stack if it holds an entry, such as the one added by showBuyDevicePhoto;
        // otherwise the activity finishes.
        super.onBackPressed();
    }

    /**
     * Replaces BuyDeviceFragment with the BuyDevicePhotoFragment and makes it so when the back button
     * is pressed on this photo fragment, it goes back to the BuyDeviceFragment.
     */
    public void showBuyDevicePhoto() {
        Fragment newFragment = new BuyDevicePhotoFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.activity_buy_device_container, newFragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Fragment offering ways to contact the vendor or visit its website.
     */
    public static class BuyDeviceFragment extends Fragment {

        public static final String MELDETEC_WEBSITE_URL = "http://www.device-vendor.example";

        /**
         * Created in onAttach so that it exists before the click listeners set up in onCreateView
         * and the logging in onStart use it.
         */
        private EventLogger eventLogger;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // After super.onAttach, getActivity() returns the activity being attached, so it is
            // not null here.
            eventLogger = new MasterEventLogger(getActivity());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {


            View rootView = inflater.inflate(R.layout.fragment_buy_device, container, false);


            // set up the contact button
            Button contactButton = (Button) rootView.findViewById(R.id.buy_device_contact_button);
            // The null checks mean a layout without this button simply offers no contact action,
            // instead of throwing.
            if (contactButton != null) {
                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On the offline path the code logs the no-internet event and the generic
                        // action, shows a toast, and returns without starting ContactUsActivity.
                        if (InternetHelper.isConnectedToInternet(getActivity()) == false) {
                            // device is not connected to the internet, so let the user know
                            eventLogger.trackEvent(EventType.BUY_DEVICE_CONTACT_NO_INTERNET);
                            eventLogger.trackEvent(EventType.BUY_DEVICE_ACTION,
                                    EventTypeHelper.buyDeviceActionEventData(EventTypeHelper.BUY_DEVICE_ACTION_CONTACT_NO_INTERNET));
                            Toast.makeText(getActivity(), R.string.message_no_internet,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Three events are logged for one tap: the contact screen opening, the
                        // contact tap itself, and the generic action with its CONTACT detail.
                        eventLogger.trackEvent(EventType.ACTIVITY_OPEN_CONTACT_US);
                        eventLogger.trackEvent(EventType.BUY_DEVICE_CONTACT);
                        eventLogger.trackEvent(EventType.BUY_DEVICE_ACTION,
                                EventTypeHelper.buyDeviceActionEventData(EventTypeHelper.BUY_DEVICE_ACTION_CONTACT));
                        Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                        startActivity(intent);
                    }
                });
            }


            // set up the view website button
            Button webSiteButton = (Button) rootView.findViewById(R.id.buy_device_website_button);
            if (webSiteButton != null) {
                webSiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This is the same offline handling as the contact button, but with the
                        // website-specific event and action detail.
                        if (InternetHelper.isConnectedToInternet(getActivity()) == false) {
                            // device is not connected to the internet, so let the user know
                            eventLogger.trackEvent(EventType.BUY_DEVICE_WEBSITE_NO_INTERNET);
                            eventLogger.trackEvent(EventType.BUY_DEVICE_ACTION,
                                    EventTypeHelper.buyDeviceActionEventData(EventTypeHelper.BUY_DEVICE_ACTION_WEBSITE_NO_INTERNET));
                            Toast.makeText(getActivity(), R.string.message_no_internet,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        eventLogger.trackEvent(EventType.BUY_DEVICE_WEBSITE);
                        eventLogger.trackEvent(EventType.BUY_DEVICE_ACTION,
                                EventTypeHelper.buyDeviceActionEventData(EventTypeHelper.BUY_DEVICE_ACTION_WEBSITE));
                        // ACTION_VIEW with an http URI lets the system choose an app that can show
                        // the page.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MELDETEC_WEBSITE_URL));
                        startActivity(intent);
                    }
                });
            }

            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();
            // onStart runs every time the fragment becomes visible, including when the user comes
            // back from ContactUsActivity or the browser. So the open events can be logged more
            // than once per visit.
            eventLogger.trackEvent(EventType.BUY_DEVICE_OPEN);
            eventLogger.trackEvent(EventType.BUY_DEVICE_ACTION,
                    EventTypeHelper.buyDeviceActionEventData(EventTypeHelper.BUY_DEVICE_ACTION_OPEN));
        }
    }

    /**
     * Fragment showing a photo of the device.
     */
    public static class BuyDevicePhotoFragment extends Fragment {

        /**
         * The empty public constructor is required so the framework can recreate the fragment
         * after a configuration change.
         */
        public BuyDevicePhotoFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            return inflater.inflate(R.layout.fragment_buy_device_photo, container, false);
        }
    }
}
