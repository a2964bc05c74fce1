/*
 * Prompts for a patient name in a dialog. On OK with non-empty text, it saves the waveform through
 * WaveformFileInterface under a directory derived from that name and reports the target directory
 * and the outcome in toasts. Cancel closes the dialog without saving.
 */
package com.meldetec.ecg.data.persistence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.meldetec.ecg.data.Waveform;

/**
 * File utilities
 */
public class FileUtils {
    // Asks the user for a patient name, then saves the file with the passed in Waveform given that patient name
    public static void saveWithPatientDialog(final Context context, final Waveform waveform) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Save Waveform? Please enter patient name:");

        final EditText patientNameInput = new EditText(context);
        patientNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.setView(patientNameInput);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String patientName = patientNameInput.getText().toString();
                // A blank field only produces a toast; a name made only of spaces is not empty and
                // is accepted.
                if (patientName != null && !patientName.isEmpty()) {
                    // The directory is shown once before saving is tried, then again together with
                    // the result.
                    Toast.makeText(context, "Full directory: " + WaveformFileInterface.getFullDirectoryName(context, patientName), Toast.LENGTH_SHORT).show();

                    // Number of points saved is taken from channel 0
                    if (WaveformFileInterface.saveWaveform(context, patientName, waveform, waveform.getNumDataPoints(0))) {
                        Toast.makeText(context, "Saved to: " + WaveformFileInterface.getFullDirectoryName(context, patientName), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(context, "Failed to save to: " + WaveformFileInterface.getFullDirectoryName(context, patientName), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "Filename is empty!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        dialog.show();
    }
}
