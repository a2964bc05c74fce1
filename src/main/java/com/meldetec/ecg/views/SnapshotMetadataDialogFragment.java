/*
 * Shows an alert dialog for entering a snapshot's patient first name, last name and birth date,
 * plus an optional note, prefilled from a serializable data object. newInstance fills that object
 * and stores the listener both as a field and as the target fragment; onSaveInstanceState and
 * onCreate carry the data, title text, negative button text and note visibility across recreation.
 * Tapping the birth date hides this dialog and opens a DatePickerFragment, and the chosen date
 * comes back through onDatePickerListenerDateSet. onStart reroutes the Save button through
 * onClick, so the dialog closes only when all three patient fields are non-empty. The setters
 * change fields that onCreateDialog reads, so they need to be called before the dialog is built.
 */
package com.meldetec.ecg.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldetec.ecg.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnapshotMetadataDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DatePickerFragment.DatePickerListener {

    /**
     * Serializable so it can be stored in the saved-state Bundle under "data". On Save, the names
     * and note are overwritten from the text fields; the birth date is set only by the date
     * picker.
     */
    public static class SnapshotMetadataDialogFragmentData implements Serializable {
        public long snapshotID;
        public long waveformID;
        public String patientFirstName;
        public String patientLastName;
        public Date patientBirthDate;
        public String note;
    }

    /**
     * Used both to display the birth date and, with the formatted date, as the "dateFormat"
     * argument handed to the date picker; for example, 3 July 1980 is shown as 07-03-1980.
     */
    private static String DATE_FORMAT = "MM-dd-yyyy";
    
    /**
     * If this flag is true, the dialog will include a field that shows the note tied to the
     * snapshot (if any).
     */
    private boolean editNoteFieldVisible = true;
    
    private TextView patientBirthDate;
    private EditText patientFirstName;
    private EditText patientLastName;
    private EditText note;
    /**
     * A null or empty value falls back to the R.string.edit_snapshot_title resource in
     * onCreateDialog.
     */
    private String dialogTitleText;
    /**
     * A null or empty value falls back to R.string.title_cancel in onCreateDialog.
     */
    private String negativeButtonText;
    /**
     * After recreation this is read back from getTargetFragment(), so it is only restored when the
     * listener is the fragment passed to newInstance.
     */
    private SnapshotMetadataDialogListener dialogListener;
    
    private SnapshotMetadataDialogFragmentData data;
    
    public static final String SNAPSHOT_METADATA_DIALOG_FRAGMENT_TAG = "snapshot_metadata_dialog_fragment";

    /**
     * A Cancel press calls onSnapshotMetadataDialogNegativeClick and then, through cancel,
     * onSnapshotMetadataDialogDismissed; a valid Save calls the positive callback and then the
     * dismissed one.
     */
    public static interface SnapshotMetadataDialogListener {
        void onSnapshotMetadataDialogNegativeClick(DialogFragment dialog);        
        void onSnapshotMetadataDialogDismissed(DialogFragment dialog);        
        void onSnapshotMetadataDialogPositiveClick(DialogFragment dialog, SnapshotMetadataDialogFragmentData data);
    }

    /**
     * A null date gives an empty string, which leaves the birth date text empty and makes
     * isUserInputValid fail. A new formatter is built on each call.
     */
    private String getDateStringFromDate(Date d) {
        String result = "";
        
        if (d == null) {
            result = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            result = sdf.format(d);
        }
        
        return result;
    }

    public static SnapshotMetadataDialogFragment newInstance(SnapshotMetadataDialogListener listener) {
        // Both IDs are 0 and every field is null, so the dialog opens empty with the default title
        // and button text.
        return newInstance(listener, 0, 0, null, null, null, null);
    }

    public static SnapshotMetadataDialogFragment newInstance(SnapshotMetadataDialogListener listener, 
                                                             long savedSnapshotID,
                                                             long savedWaveformID,
                                                             String initialPatientFirstName, 
                                                             String initialPatientLastName, 
                                                             Date initialPatientBirthDate, 
                                                             String initialNote) {

        SnapshotMetadataDialogFragmentData data = new SnapshotMetadataDialogFragmentData();
        data.snapshotID = savedSnapshotID;
        data.waveformID = savedWaveformID;
        data.patientFirstName = initialPatientFirstName;
        data.patientLastName = initialPatientLastName;
        data.patientBirthDate = initialPatientBirthDate;
        data.note = initialNote;
        
        SnapshotMetadataDialogFragment dialogFragment = new SnapshotMetadataDialogFragment();
        // The listener and data are also kept as the target fragment and in the saved state, so a
        // dialog the system recreates through the empty constructor gets them back in onCreate.
        dialogFragment.dialogListener = listener;
        dialogFragment.data = data;
        // The cast means a non-null listener must be a Fragment, or a ClassCastException is thrown
        // here.
        dialogFragment.setTargetFragment((Fragment) listener, 0);
        
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a fresh instance keeps what newInstance and
        // the setters assigned.
        if (savedInstanceState != null) {
            dialogListener = (SnapshotMetadataDialogListener) getTargetFragment();
            data = (SnapshotMetadataDialogFragmentData) savedInstanceState.getSerializable("data");
            dialogTitleText = savedInstanceState.getString("dialogTitleText");
            negativeButtonText = savedInstanceState.getString("negativeButtonText");
            editNoteFieldVisible = savedInstanceState.getBoolean("editNoteFieldVisible");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("data", data);
        outState.putString("dialogTitleText", dialogTitleText);
        outState.putString("negativeButtonText", negativeButtonText);
        outState.putBoolean("editNoteFieldVisible", editNoteFieldVisible);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with a null parent because the AlertDialog built below hosts the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_snapshot_metadata_dialog, null);

        patientFirstName = (EditText)view.findViewById(R.id.edit_snapshot_patient_first_name);
        patientLastName = (EditText)view.findViewById(R.id.edit_snapshot_patient_last_name);
        patientBirthDate = (TextView)view.findViewById(R.id.edit_snapshot_birth_date);
        note = (EditText)view.findViewById(R.id.edit_snapshot_note);
        
        if (!editNoteFieldVisible) {
            note.setVisibility(View.GONE); // we don't want the user being able to modify the note tied to the waveform here
        }
        
        // populate the controls according to the initialization data
        if ((data.patientFirstName != null) && !data.patientFirstName.isEmpty()) {
            patientFirstName.setText(data.patientFirstName);
        }
        if ((data.patientLastName != null) && !data.patientLastName.isEmpty()) {
            patientLastName.setText(data.patientLastName);
        }
        // Until a date is set here or by the picker, the birth date text stays empty and Save is
        // refused.
        if (data.patientBirthDate != null) {
            patientBirthDate.setText(getDateStringFromDate(data.patientBirthDate));
        }
        if ((data.note != null) && !data.note.isEmpty()) {
            note.setText(data.note);
        }

        patientBirthDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Looks up this dialog by its own tag. Because the transaction goes on the back
                // stack, popping it reverses the hide and shows this dialog again.
                Fragment prev = getFragmentManager().findFragmentByTag(getTag());
                
                if (prev != null) {
                    // hide this dialog while the date picker is shown
                    ft.hide(prev);
                }
                ft.addToBackStack(null);

                DialogFragment newFragment = new DatePickerFragment();
                // This fragment implements DatePickerFragment.DatePickerListener, and
                // onDatePickerListenerDateSet receives the chosen date.
                newFragment.setTargetFragment(SnapshotMetadataDialogFragment.this, 0);
                
                // Without arguments the picker gets no starting date; with them it gets the
                // current date string and the pattern it was formatted with.
                if (data.patientBirthDate != null) {
                    Bundle arg = new Bundle();
                    arg.putString("date", getDateStringFromDate(data.patientBirthDate));
                    arg.putString("dateFormat", DATE_FORMAT);
                    newFragment.setArguments(arg);
                }
                
                newFragment.show(ft, DatePickerFragment.DATE_PICKER_FRAGMENT_TAG);
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        
        if ((dialogTitleText == null) || dialogTitleText.isEmpty()) {
            dialogTitleText = getString(R.string.edit_snapshot_title);
        }
        builder.setTitle(dialogTitleText);
        // This listener is replaced for the positive button in onStart, so Save never reaches
        // onClick through the builder's default path, which would dismiss the dialog
        // unconditionally.
        builder.setPositiveButton(R.string.title_save, this);
        
        if ((negativeButtonText == null) || negativeButtonText.isEmpty()) {
            negativeButtonText = getString(R.string.title_cancel);
        }
        builder.setNegativeButton(negativeButtonText, this);

        return builder.create();
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // super.onStart() has shown the dialog by now, so its buttons exist. getDialog() is null
        // when the fragment is not showing a dialog.
        final AlertDialog d = (AlertDialog)getDialog();
        if (d != null) {
            // we want to override the positive button just so we can intercept it before it
            // can trigger dialog dismissal. this will allow us to check if the user input
            // is valid or not before we let the dialog be dismissed
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends Save through the same onClick path, which returns without dismissing
                    // when validation fails.
                    SnapshotMetadataDialogFragment.this.onClick(d, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        
        if (id == DialogInterface.BUTTON_POSITIVE) {
            
            // On invalid input only a toast appears and the dialog stays open with the entered
            // text.
            if (!isUserInputValid()) {
                Toast.makeText(getActivity(), R.string.edit_snapshot_user_input_invalid, Toast.LENGTH_SHORT).show();
            } else {
                // save all of the user input
                data.patientFirstName = patientFirstName.getText().toString();
                data.patientLastName = patientLastName.getText().toString();
                // The note is read even when its field is GONE, so a hidden note keeps the initial
                // text copied from data.
                data.note = note.getText().toString();
                
                if (dialogListener != null) {
                    // The listener gets the data before dismiss, while the fragment is still
                    // attached.
                    dialogListener.onSnapshotMetadataDialogPositiveClick(this, data);
                }
                dialog.dismiss();
            }
        } else if (id == DialogInterface.BUTTON_NEGATIVE) {
            if (dialogListener != null) {
                dialogListener.onSnapshotMetadataDialogNegativeClick(this);
            }
            // cancel() also dismisses the dialog, which triggers onDismiss and its dismissed
            // callback.
            dialog.cancel();
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
        // Runs on every dismissal, including Save, Cancel, the back key and a touch outside the
        // dialog.
        if (dialogListener != null) {
            dialogListener.onSnapshotMetadataDialogDismissed(this);
        }
    }
    
    /**
     * Only checks for non-empty text, so whitespace passes; the note is never required.
     */
    private boolean isUserInputValid() {
        return (!patientFirstName.getText().toString().isEmpty() &&
                !patientLastName.getText().toString().isEmpty() && 
                !patientBirthDate.getText().toString().isEmpty());
    }

    @Override
    public void onDatePickerListenerDateSet(DatePicker datePicker, Date date) {
        patientBirthDate.setText(getDateStringFromDate(date));
        patientBirthDate.invalidate();
        // Stored in data so that Save and a reopened picker both use the new date.
        data.patientBirthDate = date;
    }

    public void setNegativeButtonText(String text) {
        negativeButtonText = text;
    }
    
    public void setDialogTitleText(String text) {
        dialogTitleText = text;
    }

    public boolean isEditNoteFieldVisible() {
        return editNoteFieldVisible;
    }

    public void setEditNoteFieldVisible(boolean editNoteFieldVisible) {
        this.editNoteFieldVisible = editNoteFieldVisible;
    }
}
