/*
 * Collects a name, an email and a password in a dialog and registers them as a new cloud user
 * through a Synchronizer. Callers create the dialog with newInstance, passing a listener that is
 * told about a successful registration. onStart replaces the positive button's handler so that
 * invalid input keeps the dialog open. Both that replacement and the negative button route through
 * onClick. When registration succeeds, the dialog shows a toast, logs the name and email, notifies
 * the listener and dismisses. When it fails, the dialog shows the error message, logs it and
 * dismisses.
 */
package com.meldetec.ecg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.sync.Synchronizer;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManagerAddUserDialogFragment
        extends DialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * This callback is invoked only after a successful registration, before the dialog dismisses
     * itself.
     */
    public interface CloudManagerAddUserDialogFragmentListener {

        public void onUserAdded(DialogFragment dialog);
    }

    /**
     * These fields are bound in onCreateDialog and read by isUserInputValid and onClick. They are
     * null before the dialog has been created.
     */
    private EditText name;
    private EditText email;
    private EditText password;

    /**
     * Set only by newInstance and not saved in the fragment's arguments, so it is null after the
     * framework recreates the dialog. The success path in addUser checks for null before calling
     * it.
     */
    protected CloudManagerAddUserDialogFragmentListener dialogListener;
    protected EventLogger eventLogger;

    static CloudManagerAddUserDialogFragment newInstance(
            CloudManagerAddUserDialogFragmentListener dialogListener) {
        CloudManagerAddUserDialogFragment instance =
                new CloudManagerAddUserDialogFragment();
        instance.dialogListener = dialogListener;
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The logger is built from the application context so that it does not hold on to the
        // activity.
        eventLogger = new MasterEventLogger(activity.getApplicationContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view =
                inflater.inflate(R.layout.dialog_cloud_manager_add_user, null);
        // The fields are bound here so that they are set before any button can be clicked.
        name = (EditText) view.findViewById(R.id.cloud_manager_add_user_name);
        email = (EditText) view.findViewById(R.id.cloud_manager_add_user_email);
        password = (EditText) view.findViewById(R.id.cloud_manager_add_user_password);

        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons use this fragment as their listener. The positive button's default
        // behaviour, which closes the dialog, is replaced in onStart.
        builder.setView(view)
                .setTitle(R.string.cloud_manager_add_user_title)
                .setPositiveButton(R.string.cloud_manager_add_user_add_button, this)
                .setNegativeButton(R.string.cloud_manager_add_user_cancel_button, this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog alertDialog = (AlertDialog) getDialog();

        // Replace the positive button's handler so the dialog stays open on invalid input
        if (alertDialog != null) {
            // AlertDialog creates its buttons only when the dialog is shown, and DialogFragment
            // shows its dialog during onStart. So the lookup has to come after super.onStart
            // rather than in onCreateDialog.
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calling onClick directly bypasses the automatic dismiss, so the dialog
                    // closes only through addUser's callbacks or the negative button.
                    CloudManagerAddUserDialogFragment.this.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {

            // Name and email are trimmed before they are sent, but the password is passed as
            // typed, so leading and trailing spaces in it are kept.
            if (isUserInputValid() == true) {
                addUser(
                        name.getText().toString().trim(),
                        email.getText().toString().trim(),
                        password.getText().toString());
            }

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {

            eventLogger.trackEvent(EventType.CLOUD_MANAGER_ADD_USER_CANCEL);
            // cancel closes the dialog after the cancel event has been logged.
            dialog.cancel();
        }
    }

    private boolean isUserInputValid() {
        // Name and email count as empty when they contain only whitespace, but the password is
        // empty only at length zero. For example, a password of "   " passes this check.
        if (name.getText().toString().trim().isEmpty() == true ||
                email.getText().toString().trim().isEmpty() == true ||
                password.getText().toString().isEmpty() == true) {
            Toast.makeText(getActivity(),
                    R.string.cloud_manager_add_user_input_invalid_empty_field,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()
                == false) {
            Toast.makeText(getActivity(),
                    R.string.cloud_manager_add_user_input_invalid_email,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void addUser(final String name, final String email, String password) {
        // A new database helper and Synchronizer are built from the application context, while
        // registerUser itself receives the activity.
        SQLiteDatabase db = new MMDDatabase(getActivity().getApplicationContext()).getWritableDatabase();
        Synchronizer synchronizer = new Synchronizer(db, getActivity().getApplicationContext());
        synchronizer.registerUser(
                getActivity(),
                name,
                email,
                password,
                new Synchronizer.RegisterUserListener() {
                    @Override
                    public void onRegisterUserComplete() {
                        Log.e("EcgMonitor", "onRegisterUserComplete");
                        // In order, the success path shows a toast, logs the event, notifies the
                        // listener, and then dismisses.
                        Toast.makeText(getActivity(),
                                R.string.cloud_manager_add_user_success,
                                Toast.LENGTH_SHORT).show();

                        JSONObject eventPayload = new JSONObject();
                        // If put throws, trackEvent is skipped, but notifying the listener and
                        // dismissing still run because the exception is caught here.
                        try {
                            eventPayload.put("name", name);
                            eventPayload.put("email", email);
                            eventLogger.trackEvent(
                                    EventType.CLOUD_MANAGER_ADD_USER,
                                    eventPayload);
                        } catch (JSONException e) { }

                        if (dialogListener != null) {
                            dialogListener.onUserAdded(CloudManagerAddUserDialogFragment.this);
                        }

                        CloudManagerAddUserDialogFragment.this.dismiss();
                    }

                    @Override
                    public void onRegisterUserError(String message) {
                        Log.e("EcgMonitor", "onRegisterUserError");
                        Toast.makeText(getActivity(),
                                message,
                                Toast.LENGTH_SHORT).show();

                        // The error message from the Synchronizer is both shown to the user and
                        // sent in the event payload.
                        JSONObject eventPayload = new JSONObject();
                        try {
                            eventPayload.put("error", message);
                            eventLogger.trackEvent(
                                    EventType.CLOUD_MANAGER_ADD_USER_ERROR,
                                    eventPayload);
                        } catch (JSONException e) { }

                        // A failed registration also closes the dialog, so the user has to reopen
                        // it and enter the values again to retry.
                        CloudManagerAddUserDialogFragment.this.dismiss();
                    }
                });
    }
}
