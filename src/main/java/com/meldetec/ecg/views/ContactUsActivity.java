/*
 * Shows a contact form in a fragment hosted by this activity, collects a name, email, phone and
 * four pick-list answers, and emails them through EmailHelper. The activity only attaches the
 * fragment and logs a cancel when back is pressed. The fragment loads the option arrays in
 * onAttach, builds one reusable single-choice dialog per picker button in onCreateView,
 * pre-selects the country from the device locale, and checks every field before it sends. Both the
 * success and the error callback log analytics, show a toast and restart the task at HomeActivity.
 * The selected indices are fragment fields shared by the dialog callbacks and the locale default.
 */
package com.meldetec.ecg.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldetec.ecg.HomeActivity;
import com.meldetec.ecg.R;
import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.EventTypeHelper;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.util.EmailHelper;

import java.util.Locale;

public class ContactUsActivity extends Activity {

	/**
	 * Created in onCreate, and onBackPressed relies on it, so it must be set before any back press
	 * can be handled.
	 */
	EventLogger eventLogger;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_contact_us);
		getActionBar().setIcon(R.drawable.actionbar_logo);

		eventLogger = new MasterEventLogger(this);

		// On recreation the framework restores the fragment from the saved state, so adding it
		// only when there is no saved state avoids two stacked copies in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new ContactUsFragment()).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// Each back press records two events: the dedicated cancel event and the generic
		// contact-us action tagged "cancel" with no detail. This is the same pairing used for
		// open, missing fields and both send outcomes.
		eventLogger.trackEvent(EventType.CONTACT_US_CANCEL);
		eventLogger.trackEvent(EventType.CONTACT_US_ACTION, EventTypeHelper.contactUsActionEventData("cancel", null));
		super.onBackPressed();
	}

	public static class ContactUsFragment extends Fragment {
		
		private EditText name;
		private EditText email;
		private EditText phone;
		private Button country;
		private String[] countryOptions;
		/**
		 * Index into countryOptions of the current choice, or -1 while nothing is chosen. It is
		 * passed as the checked item when the dialog is built and is used to scroll the list
		 * before each show.
		 */
		private Integer countrySelectedIndex;
		private Button usage;
		private String[] usageOptions;
		private Integer usageSelectedIndex;
		private Button specialization;
		private String[] specializationOptions;
		private Integer specializationSelectedIndex;
		private Button practiceSize;
		private String[] practiceSizeOptions;
		private Integer practiceSizeSelectedIndex;
		private Button send;
		EventLogger eventLogger;
		
		@Override
		public void onAttach (Activity activity) {
			super.onAttach(activity);
			// Options and indices are loaded here because onAttach runs before onCreateView, so
			// the arrays already exist when the dialogs and adapters are built from them.
			eventLogger = new MasterEventLogger (getActivity()); 
			countryOptions = getResources().getStringArray(R.array.country_names);
			// -1 means no choice yet, so the single-choice list opens with no row checked.
			countrySelectedIndex = -1;
			usageOptions = getResources().getStringArray(R.array.contact_us_usage);
			usageSelectedIndex = -1;
			specializationOptions = getResources().getStringArray(R.array.contact_us_specializations);
			specializationSelectedIndex = -1;
			practiceSizeOptions = getResources().getStringArray(R.array.contact_us_practice_sizes);
			practiceSizeSelectedIndex = -1;
		}

		public ContactUsFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View rootView = inflater.inflate(
					R.layout.fragment_contact_us, container, false);
			
			name = (EditText) rootView.findViewById(R.id.contact_us_name);
			email = (EditText) rootView.findViewById(R.id.contact_us_email);
			phone = (EditText) rootView.findViewById(R.id.contact_us_phone);
			country = (Button) rootView.findViewById(R.id.contact_us_country);
			usage = (Button) rootView.findViewById(R.id.contact_us_usage);
			specialization = (Button) rootView.findViewById(R.id.contact_us_specialization);
			practiceSize = (Button) rootView.findViewById(R.id.contact_us_practice_size);
			send = (Button) rootView.findViewById(R.id.contact_us_send_button);
			
			// A picker is wired only if its button exists in the inflated layout. Its dialog is
			// built once here and reused for every tap on the button.
			if (country != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setSingleChoiceItems(createButtonAlertDialogArrayAdapater(countryOptions), countrySelectedIndex, new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int which) {
        	        	// which is the tapped row, so it indexes the same array the adapter was
        	        	// built from. Storing the index and copying the text onto the button is
        	        	// what validation and the email body later read.
        	        	countrySelectedIndex = which;
    	        		country.setText(countryOptions[which]);
    	        		dialog.dismiss();
        	        }
		        });
		        builder.setTitle(this.getActivity().getString(R.string.contact_us_country_title));
		        final AlertDialog alertDialog = builder.create();

		        country.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		// Scrolls the list to the stored choice before showing, so a long country
		        		// list opens near the current selection.
		        		alertDialog.getListView().setSelection(countrySelectedIndex);
		        		alertDialog.show();
	        		}
		        });
			}

			// Same pattern as the country picker, applied to the usage options.
			if (usage != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setSingleChoiceItems(createButtonAlertDialogArrayAdapater(usageOptions), usageSelectedIndex, new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int which) {
        	        	usageSelectedIndex = which;
        	    		usage.setText(usageOptions[which]);
        	    		dialog.dismiss();
        	        }
		        });
		        builder.setTitle(this.getActivity().getString(R.string.contact_us_usage_title));
		        final AlertDialog alertDialog = builder.create();

		        usage.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		alertDialog.getListView().setSelection(usageSelectedIndex);
		        		alertDialog.show();
	        		}
		        });
			}
			
			// Same pattern again, applied to the specialization options.
			if (specialization != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setSingleChoiceItems(createButtonAlertDialogArrayAdapater(specializationOptions), specializationSelectedIndex, new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int which) {
        	        	specializationSelectedIndex = which;
    	        		specialization.setText(specializationOptions[which]);
    	        		dialog.dismiss();
        	        }
		        });
		        builder.setTitle(this.getActivity().getString(R.string.contact_us_specialization_title));
		        final AlertDialog alertDialog = builder.create();

		        specialization.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		alertDialog.getListView().setSelection(specializationSelectedIndex);
		        		alertDialog.show();
	        		}
		        });
			}
			
			// Same pattern again, applied to the practice size options.
			if (practiceSize != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setSingleChoiceItems(createButtonAlertDialogArrayAdapater(practiceSizeOptions), practiceSizeSelectedIndex, new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int which) {
        	        	practiceSizeSelectedIndex = which;
    	        		practiceSize.setText(practiceSizeOptions[which]);
    	        		dialog.dismiss();
        	        }
		        });
		        builder.setTitle(this.getActivity().getString(R.string.contact_us_pratice_size_title));
		        final AlertDialog alertDialog = builder.create();

		        practiceSize.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		alertDialog.getListView().setSelection(practiceSizeSelectedIndex);
		        		alertDialog.show();
	        		}
		        });
			}
			
			// Must run after the country button is looked up and after onAttach has filled
			// countryOptions, because it may overwrite the button text with a locale match.
			setDefaultCountryUsingDeviceLocale();
			
			if (send != null) {
				send.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isUserInputValid() == false) {
							// Invalid input logs the missing-fields event and the matching action,
							// shows a short toast and leaves the form as it is so the user can
							// correct it.
							eventLogger.trackEvent(EventType.CONTACT_US_MISSING_FIELDS);
							eventLogger.trackEvent(EventType.CONTACT_US_ACTION, EventTypeHelper.contactUsActionEventData("missing fields", null));
							Toast toast = Toast.makeText (getActivity(), "Please fill in all the fields.", Toast.LENGTH_SHORT);
							toast.show();
						}
						else {
							// Disabled before sending so repeated taps cannot start more emails.
							// It is not re-enabled, because both callbacks leave the screen.
							send.setEnabled(false);
							sendContactEmail();
						}
					}
				});
			}
			
			return rootView;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			// Logged on every start, so coming back to this screen from the background counts as
			// another open.
			eventLogger.trackEvent(EventType.CONTACT_US_OPEN);
			eventLogger.trackEvent(EventType.CONTACT_US_ACTION, EventTypeHelper.contactUsActionEventData("open", null));
		}
		
		private ArrayAdapter<String> createButtonAlertDialogArrayAdapater (String[] data) {
			// One dropdown-style row per string, and the row position equals the array index
			// stored by the click handlers.
			return new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, data);
		}
		
		private void setDefaultCountryUsingDeviceLocale () {
			// Example: for a device locale of Canadian French, getDisplayCountry(Locale.US) gives
			// "Canada". That name is compared, ignoring case, to each entry of country_names. The
			// first hit sets the index and the button text; with no hit the button keeps its
			// layout text.
			String deviceCountryName = getResources().getConfiguration().locale.getDisplayCountry (Locale.US);
			for (int index = 0; index < countryOptions.length; index++) {
				String countryName = countryOptions[index];
				if (countryName.equalsIgnoreCase(deviceCountryName)) {
					countrySelectedIndex = index;
					country.setText(countryName);
					break;
				}
			}
		}
		
		private boolean isUserInputValid () {
			boolean isValid =
				!name.getText().toString().isEmpty() &&
				!email.getText().toString().isEmpty() &&
				!phone.getText().toString().isEmpty() &&
				!country.getText().toString().isEmpty() &&
				!usage.getText().toString().isEmpty() &&
				!specialization.getText().toString().isEmpty() &&
				!practiceSize.getText().toString().isEmpty() &&
				Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches();
	
				return isValid;
		}
		
		private void sendContactEmail () {
			// The body is a header line, then one "Label: value" line per field, each followed by
			// a blank line built from the platform line separator.
			String newLine = System.getProperty("line.separator");
			StringBuilder emailText = new StringBuilder();
			emailText.append("Andorid  ECG App - Buy Device").append(newLine).append(newLine);
			emailText.append("Name: ").append(name.getText()).append(newLine).append(newLine);
			emailText.append("Email: ").append(email.getText()).append(newLine).append(newLine);
			emailText.append("Phone: ").append(phone.getText()).append(newLine).append(newLine);
			emailText.append("Country: ").append(country.getText()).append(newLine).append(newLine);
			emailText.append("Usage: ").append(usage.getText()).append(newLine).append(newLine);
			emailText.append("Specialization: ").append(specialization.getText()).append(newLine).append(newLine);
			emailText.append("Practice Size: ").append(practiceSize.getText()).append(newLine).append(newLine);
			// Whatever the outcome, the user is returned home. On success the full field values
			// are logged with the send event; on error the helper's message is attached to the
			// action event, and the longer toast gives more time to read it.
			EmailHelper.EmailHelperListener emailHelperListener = new EmailHelper.EmailHelperListener() {
				@Override
				public void onSuccess() {
					eventLogger.trackEvent(EventType.CONTACT_US_SEND, 
							EventTypeHelper.contactUsSendEventData(name.getText().toString(), email.getText().toString(), phone.getText().toString(), 
									country.getText().toString(), usage.getText().toString(), specialization.getText().toString(), practiceSize.getText().toString()));
					eventLogger.trackEvent(EventType.CONTACT_US_ACTION, EventTypeHelper.contactUsActionEventData("send", null));
					Toast toast = Toast.makeText (getActivity(), getActivity().getString(R.string.contact_us_send_success), Toast.LENGTH_SHORT);
					toast.show();
					launchHomeActivityAndClose();
				}

				@Override
				public void onError(String errorMessage) {
					eventLogger.trackEvent(EventType.CONTACT_US_SEND_ERROR);
					eventLogger.trackEvent(EventType.CONTACT_US_ACTION, EventTypeHelper.contactUsActionEventData("send error", errorMessage));
					Toast toast = Toast.makeText (getActivity(), getActivity().getString(R.string.contact_us_send_error), Toast.LENGTH_LONG);
					toast.show();
					launchHomeActivityAndClose();
				}
			};
			// The outcome comes back only through emailHelperListener, which is the sole path that
			// leaves this screen after a valid send.
			EmailHelper.sendEmail("info@vendor.example", "Cardiona ECG App - Buy Device", emailText.toString(), emailHelperListener);
		}
		
		private void launchHomeActivityAndClose () {
			Intent intent = new Intent (getActivity(), HomeActivity.class);
			// NEW_TASK with CLEAR_TASK empties the current back stack, so HomeActivity becomes its
			// only activity and back cannot return to the form.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			// Finishes the hosting activity as well, in case it is not already removed by the
			// cleared task.
			getActivity().finish();
		}
		
	}

}
