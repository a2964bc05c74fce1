/*
 * Shows one step of an eight-step lead-acquisition wizard as a cancelable alert dialog and reports
 * the user's choice to a listener. newInstance checks the step and stores it with the listener.
 * onCreateDialog then fills the title, instruction image and text by looking up resources whose
 * names embed the step number. The step's place in the sequence also decides which buttons appear
 * and which callback each one makes. Cancelling reports onWizardCancel.
 */
package com.meldetec.ecg.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.ecg.R;

import java.util.Locale;

public class AcquirePseudoTwelveLeadWizardDialogFragment extends DialogFragment
{
    public static final String __TAG_ACQUIRE_PSEUDO_TWELVE_LEAD_WIZARD_DIALOG_FRAGMENT__ = "acquire_pseudo_twelve_lead_wizard_dialog_fragment_tag";

    private AcquirePseudoTwelveLeadWizardDialogFragmentListener listener;
    private int step;
    private View view;
    private ImageView instructionsImageView;
    private TextView instructionsTextView;

    /**
     * Valid steps run from FIRST_STEP to LAST_STEP inclusive, eight in all.
     */
    public static final int FIRST_STEP = 0;
    public static final int LAST_STEP = 7;

    public static AcquirePseudoTwelveLeadWizardDialogFragment newInstance(AcquirePseudoTwelveLeadWizardDialogFragmentListener listener, int step)
    {
        // Rejects steps outside 0 to 7 with IllegalArgumentException before the fragment is
        // created.
        if (step < AcquirePseudoTwelveLeadWizardDialogFragment.FIRST_STEP || step > AcquirePseudoTwelveLeadWizardDialogFragment.LAST_STEP)
        {
            throw new IllegalArgumentException("Invalid step. Step must be between FIRST_STEP & LAST_STEP");
        }

        AcquirePseudoTwelveLeadWizardDialogFragment dialogFragment = new AcquirePseudoTwelveLeadWizardDialogFragment();
        // The listener may be null; every callback below checks for it and then does nothing.
        dialogFragment.listener = listener;
        dialogFragment.step = step;
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflate view from xml layout file
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_acquire_pseudo_twelve_lead_wizard, null);

        // Get views instructions
        instructionsImageView = (ImageView)view.findViewById(R.id.acquire_pseudo_twelve_lead_wizard_image);
        instructionsTextView = (TextView)view.findViewById(R.id.acquire_pseudo_twelve_lead_wizard_instructions);

        // Get instructions & set in views
        int instructionsImageResourceID = getInstructionsImageResourceId();
        // getIdentifier returns 0 when no resource has the built name, so a step without its own
        // image keeps whatever the layout shows.
        if (instructionsImageResourceID != 0)
        {
            instructionsImageView.setImageResource(instructionsImageResourceID);
        }

        int instructionsTextResourceId = getInstructionsTextResourceId();
        // Same zero check for the text; a step with no instructions string leaves the layout's
        // text in place.
        if (instructionsTextResourceId != 0)
        {
            instructionsTextView.setText(instructionsTextResourceId);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Make dialog cancelable
        setCancelable(true);

        // Set title
        int titleTextResourceId = getTitleTextResourceId();
        if (titleTextResourceId != 0)
        {
            builder.setTitle(titleTextResourceId);
        }

        // Add 'skip' button for intermediate steps
        if (step != FIRST_STEP && step != FIRST_STEP + 1 && step != LAST_STEP)
        {
            // Only steps 2 through 6 get a skip button; steps 0, 1 and the last step cannot be
            // skipped.
            builder.setNeutralButton(getSkipButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (listener != null) {
                        listener.onWizardSkipStep();
                    }
                }
            });
        }

        // Add 'next'/'start' button
        builder.setPositiveButton(getCaptureButtonText(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                if (listener != null)
                {
                    // Step 0 reports start, step 7 save-and-review, and steps 1 to 6 ask for data
                    // collection, matching the caption picked in getCaptureButtonText.
                    if (step == FIRST_STEP)
                    {
                        listener.onWizardStart();
                    }
                    else if (step == LAST_STEP)
                    {
                        listener.onWizardSaveAndReview();
                    }
                    else
                    {
                        listener.onWizardCollectDataForStep();
                    }
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Because the dialog is cancelable, a back press or an outside touch ends here; super runs
        // before the listener is told.
        super.onCancel(dialog);

        if (listener != null)
        {
            listener.onWizardCancel();
        }
    }

    private int getTitleTextResourceId()
    {
        // Locale.US keeps the step number in ASCII digits so the name can match a resource under
        // any device locale; step 3 builds acquire_pseudo_twelve_lead_wizard_step_3_title.
        String titleStringResourceFilename = String.format(Locale.US, "acquire_pseudo_twelve_lead_wizard_step_%d_title", step);
        return getActivity().getResources().getIdentifier(titleStringResourceFilename, "string", getActivity().getPackageName());
    }

    private int getInstructionsImageResourceId()
    {
        // The cable type is fixed, so step 3 looks up the drawable
        // pseudo_12_lead_instructions_aha_step_3.
        String ecgCableType = "aha";

        String imageResourceFilename = String.format(Locale.US, "pseudo_12_lead_instructions_%s_step_%d", ecgCableType, step);
        return getActivity().getResources().getIdentifier(imageResourceFilename, "drawable", getActivity().getPackageName());
    }

    private int getInstructionsTextResourceId()
    {
        String textStringResourceFilename = String.format(Locale.US, "acquire_pseudo_twelve_lead_wizard_step_%d_instructions", step);
        return getActivity().getResources().getIdentifier(textStringResourceFilename, "string", getActivity().getPackageName());
    }

    private String getSkipButtonText()
    {
        return getActivity().getString(R.string.acquire_pseudo_twelve_lead_wizard_skip_button_title);
    }

    private String getCaptureButtonText()
    {
        // Start on the first step, done on the last, acquire on every step between.
        return step == FIRST_STEP ? getActivity().getString(R.string.acquire_pseudo_twelve_lead_wizard_start_button_title) :
                (step == LAST_STEP ? getActivity().getString(R.string.acquire_pseudo_twelve_lead_wizard_done_button_title) : getActivity().getString(R.string.acquire_pseudo_twelve_lead_wizard_acquire_button_title));
    }

    /**
     * Gets at most one callback per button press or cancel: start on step 0, skip on steps 2 to 6,
     * collect data on steps 1 to 6, save and review on step 7, or cancel on any step.
     */
    public interface AcquirePseudoTwelveLeadWizardDialogFragmentListener
    {
        void onWizardCancel();
        void onWizardStart();
        void onWizardSkipStep();
        void onWizardCollectDataForStep();
        void onWizardSaveAndReview();
    }
}
