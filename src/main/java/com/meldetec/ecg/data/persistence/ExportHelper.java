/*
 * Renders an ECG snapshot into a PNG that has a patient header, wrapped note lines and a
 * right-aligned version line, then hands it to other apps; it can also build text-only messages
 * that carry a viewer link. shareAsPng and shareAsEmail follow the same steps: split the note with
 * splitStringToFit to size the footer, create a white bitmap of view height plus header plus
 * footer, let the ExportableView draw shifted down by the header, then paint text into the
 * reserved bands with drawHeader, drawNotes and drawBranding. The image is written to the external
 * storage root, and its file URI goes into either a send chooser or a mailto intent. The
 * web-viewer methods skip the image and only compose email or SMS text. Before starting anything,
 * webViewerShareAsSMS checks through canDeviceSendSMS that some activity resolves the same intent
 * that getSMSIntent builds.
 */
package com.meldetec.ecg.data.persistence;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.widget.Toast;

import com.meldetec.ecg.data.db.WaveformDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Helper class for sharing ECG snapshot image with notes, header, and branding
 */
public class ExportHelper {
    // Export options
    private static final int NOTE_FONT_SIZE_IN_PX = 25;
    /**
     * One note line takes NOTE_FONT_SIZE_IN_PX plus this gap, so lines sit 25 + 4 = 29 px apart,
     * both when sizing the footer and in drawNotes.
     */
    private static final int NOTE_FONT_SPACING_IN_PX = 4;
    private static final int TITLE_FONT_SIZE_IN_PX = 70;
    private static final int SUBTITLE_FONT_SIZE_IN_PX = 25;
    /**
     * drawHeader uses this gap, together with the subtitle font size, to place the title baseline
     * above the subtitle baseline.
     */
    private static final int TITLE_SUBTITLE_SPACING_IN_PX = 15;
    private static final int SUBTITLE_SPACING_IN_PX = 5;
    /**
     * Floor for the footer height; with the 20 px border, a note of up to 3 lines still gets 200
     * px, since 3 * 29 + 75 + 20 = 182.
     */
    private static final int MINIMUM_FOOTER_SIZE_IN_PX = 200;       // Minimum size of footer
    /**
     * Part of the footer height added below the note lines, leaving room for the branding line
     * drawn 20 px above the bottom edge.
     */
    private static final int BRANDING_FOOTER_SIZE_IN_PX = 75;       // Size from bottom above branding line
    private static final int BRANDING_FONT_SIZE_IN_PX = 16;
    /**
     * Blank band at the top of the bitmap; the view draws shifted down by this amount, and
     * drawHeader places its three text baselines inside it.
     */
    private static final int HEADER_SIZE_IN_PX = 180;
    /**
     * Shown in a toast when creating, opening, compressing or closing the file throws, after which
     * no intent is started.
     */
    private static final String EXPORT_WRITE_FAILED = "The ECG image could not be saved, so it was not shared.";
    // Interface for anything that wants to be exported: it should only redraw the ECG
    public interface ExportableView {
        /**
         * The implementation paints its waveform onto the export canvas offset down by
         * header_shift, which both image paths pass as HEADER_SIZE_IN_PX.
         */
        void drawForExport(Canvas canvas, int header_shift);
        /**
         * Height and width set the bitmap size before the header and footer bands are added; the
         * width also limits how wide a note line may be.
         */
        int getHeight();
        int getWidth();
    }

    /**
     * Builds the footer text from the installed versionName. It stays "N/A" if there is no
     * PackageManager or if looking up this app's package throws; String.format writes "null" if
     * versionName itself is null.
     */
    private static String getBrandingString(Context context) {
        String version_str = "N/A";
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                version_str = pi.versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                // This exception's not going to happen since we're getting app info
            }
        }

        return String.format("Meldetec 5-Lead Portable ECG v%s (http://ecg-maker.example)", version_str);
    }

    /**
     * Joins first and last name with one space, using UNKNOWN for either part that is null or
     * empty, so a missing last name gives "<first> UNKNOWN". Used as the image title and in the
     * email subject.
     */
    private static String getPatientNameString(WaveformDBHelper.SnapshotMetadata snapshot_metadata) {
        StringBuffer patient_name_buf = new StringBuffer();
        if (snapshot_metadata.patientFirstName != null && !snapshot_metadata.patientFirstName.isEmpty()) {
            patient_name_buf.append(snapshot_metadata.patientFirstName);
        } else {
            patient_name_buf.append("UNKNOWN");
        }
        patient_name_buf.append(" ");
        if (snapshot_metadata.patientLastName != null && !snapshot_metadata.patientLastName.isEmpty()) {
            patient_name_buf.append(snapshot_metadata.patientLastName);
        } else {
            patient_name_buf.append("UNKNOWN");
        }

        return patient_name_buf.toString();
    }

    /**
     * Builds the header subtitle as labelled first-name, last-name and birth-date fields separated
     * by six spaces, each falling back to UNKNOWN; the date is formatted as yyyy-MM-dd.
     */
    private static String getPatientInfoString(WaveformDBHelper.SnapshotMetadata snapshot_metadata) {
        SimpleDateFormat birthdate_format = new SimpleDateFormat("yyyy-MM-dd");
        StringBuffer subtitle_buf = new StringBuffer(" First Name: ");
        if (snapshot_metadata.patientFirstName != null && !snapshot_metadata.patientFirstName.isEmpty()) {
            subtitle_buf.append(snapshot_metadata.patientFirstName);
        } else {
            subtitle_buf.append("UNKNOWN");
        }
        subtitle_buf.append("      Last Name: ");
        if (snapshot_metadata.patientLastName != null && !snapshot_metadata.patientLastName.isEmpty()) {
            subtitle_buf.append(snapshot_metadata.patientLastName);
        } else {
            subtitle_buf.append("UNKNOWN");
        }
        subtitle_buf.append("      DOB: ");
        if (snapshot_metadata.patientBirthDate != null) {
            subtitle_buf.append(birthdate_format.format(snapshot_metadata.patientBirthDate));
        } else {
            subtitle_buf.append("UNKNOWN");
        }

        return subtitle_buf.toString();
    }

    private static String getEmailSubjectString(WaveformDBHelper.SnapshotMetadata snapshot_metadata) {
        return String.format("Meldetec ECG: %s", getPatientNameString(snapshot_metadata));
    }

    /**
     * Lists only the fields that are set, each on its own line, after a title line and one blank
     * line. The procedure time uses a 12-hour clock with an AM/PM marker in the device's default
     * time zone.
     */
    private static String getEmailBodyString(WaveformDBHelper.SnapshotMetadata snapshot_metadata) {
        StringBuffer email_body_buf = new StringBuffer();
        email_body_buf.append("Meldetec ECG");
        email_body_buf.append(System.getProperty("line.separator"));
        if (snapshot_metadata.patientFirstName != null && !snapshot_metadata.patientFirstName.isEmpty()) {
            email_body_buf.append(System.getProperty("line.separator"));
            email_body_buf.append(String.format("First Name: %s", snapshot_metadata.patientFirstName));
        }
        if (snapshot_metadata.patientLastName != null && !snapshot_metadata.patientLastName.isEmpty()) {
            email_body_buf.append(System.getProperty("line.separator"));
            email_body_buf.append(String.format("Last Name: %s", snapshot_metadata.patientLastName));
        }
        if (snapshot_metadata.patientBirthDate != null) {
            email_body_buf.append(System.getProperty("line.separator"));
            SimpleDateFormat birthdate_format = new SimpleDateFormat("yyyy-MM-dd");
            email_body_buf.append(String.format("Date of Birth: %s", birthdate_format.format(snapshot_metadata.patientBirthDate)));
        }
        if (snapshot_metadata.snapshotTimestamp != null) {
            SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            timestamp_format.setTimeZone(Calendar.getInstance().getTimeZone());
            email_body_buf.append(System.getProperty("line.separator"));
            email_body_buf.append(String.format("Date of Procedure: %s", timestamp_format.format(snapshot_metadata.snapshotTimestamp)));
        }
        if (snapshot_metadata.note != null && !snapshot_metadata.note.isEmpty()) {
            email_body_buf.append(System.getProperty("line.separator"));
            email_body_buf.append(String.format("Note: %s", snapshot_metadata.note));
        }

        return email_body_buf.toString();
    }

    /**
     * Text for the link-only email: an intro, then the procedure time when known, then patient
     * initials, then the URL after a blank line. Full names and the note are left out.
     */
    private static String getWebViewerEmailBodyString(WaveformDBHelper.SnapshotMetadata snapshot_metadata, String snapshotURL) {
        StringBuffer email_body_buf = new StringBuffer();
        email_body_buf.append("An Meldetec ECG has been shared with you.");
        email_body_buf.append(" Click on the link below to see it on the secure Meldetec Web Viewer.");
        email_body_buf.append(System.getProperty("line.separator"));
        if (snapshot_metadata.snapshotTimestamp != null) {
            email_body_buf.append(System.getProperty("line.separator"));
            email_body_buf.append("Date of procedure: ");
            SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            timestamp_format.setTimeZone(Calendar.getInstance().getTimeZone());
            email_body_buf.append(timestamp_format.format(snapshot_metadata.snapshotTimestamp));
        }
        // Initials need both names non-empty so that charAt(0) has a character to read; names
        // beginning with "m" and "k" yield "M. K.".
        if (snapshot_metadata.patientFirstName != null && !snapshot_metadata.patientFirstName.isEmpty() &&
                snapshot_metadata.patientLastName != null && !snapshot_metadata.patientLastName.isEmpty()) {
            email_body_buf.append(System.getProperty("line.separator"));
            email_body_buf.append("Patient initials: ");
            email_body_buf.append(String.format("%s. %s.", snapshot_metadata.patientFirstName.toUpperCase().charAt(0),
                                                           snapshot_metadata.patientLastName.toUpperCase().charAt(0)));
        }
        email_body_buf.append(System.getProperty("line.separator"));
        email_body_buf.append(System.getProperty("line.separator"));
        email_body_buf.append(snapshotURL);

        return email_body_buf.toString();
    }

    /**
     * SMS text stays on one line: the intro, an optional "It was taken on <time>." sentence, then
     * the link.
     */
    private static String getWebViewerSMSBodyString(WaveformDBHelper.SnapshotMetadata snapshot_metadata, String snapshotURL) {
        StringBuffer sms_body_buf = new StringBuffer();
        sms_body_buf.append("An Meldetec ECG has been shared with you.");
        if (snapshot_metadata.snapshotTimestamp != null) {
            sms_body_buf.append(" It was taken on ");
            SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            timestamp_format.setTimeZone(Calendar.getInstance().getTimeZone());
            sms_body_buf.append(String.format("%s.", timestamp_format.format(snapshot_metadata.snapshotTimestamp)));
        }
        sms_body_buf.append(" Link: ");
        sms_body_buf.append(snapshotURL);

        return sms_body_buf.toString();
    }

    /**
     * Starts with a fixed prefix, appends each non-empty name part and the 12-hour procedure time
     * with single spaces, and ends in .png. The time part contains spaces and colons. The same
     * metadata always gives the same name, so a later export overwrites the earlier file.
     */
    private static String getExportImageFilenameString(WaveformDBHelper.SnapshotMetadata snapshot_metadata) {
        StringBuffer filename_buf = new StringBuffer();
        filename_buf.append("Meldetec ECG");
        if (snapshot_metadata.patientFirstName != null && !snapshot_metadata.patientFirstName.isEmpty()) {
            filename_buf.append(String.format(" %s", snapshot_metadata.patientFirstName));
        }
        if (snapshot_metadata.patientLastName != null && !snapshot_metadata.patientLastName.isEmpty()) {
            filename_buf.append(String.format(" %s", snapshot_metadata.patientLastName));
        }
        if (snapshot_metadata.snapshotTimestamp != null) {
            SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            timestamp_format.setTimeZone(Calendar.getInstance().getTimeZone());
            filename_buf.append(String.format(" %s", timestamp_format.format(snapshot_metadata.snapshotTimestamp)));
        }
        filename_buf.append(".png");

        return filename_buf.toString();
    }

    /**
     * Renders the snapshot and offers it, through a chooser titled "Export ECG Image", to any app
     * that accepts image/png.
     */
    public static void shareAsPng(Context context, ExportableView drawWrapper, WaveformDBHelper.SnapshotMetadata snapshot_metadata) {
        // Initialize basic text formats so that we could calculate length of text
        final int leftborder = 20;  // In pixels
        Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        notePaint.setTextSize(NOTE_FONT_SIZE_IN_PX);
        notePaint.setColor(Color.BLACK);
        // Usable text width is the view width minus a 20 px border on each side, so on an 800 px
        // wide view a note line may be 760 px wide.
        List<String> notelist = splitStringToFit(snapshot_metadata.note, notePaint, (drawWrapper.getWidth() - (leftborder * 2)));
        // Footer grows with the number of note lines: 5 lines need 5 * 29 + 75 + 20 = 240 px,
        // while 0 to 3 lines fall back to the 200 px minimum.
        int footerSizeInPx = Math.max(((notelist.size() * (NOTE_FONT_SIZE_IN_PX + NOTE_FONT_SPACING_IN_PX)) +
                BRANDING_FOOTER_SIZE_IN_PX + leftborder), MINIMUM_FOOTER_SIZE_IN_PX);

        // Create simple bitmap
        final Bitmap exportBitmap = Bitmap.createBitmap(drawWrapper.getWidth(), drawWrapper.getHeight() + HEADER_SIZE_IN_PX + footerSizeInPx, Bitmap.Config.RGB_565);
        // RGB_565 has no alpha channel, so the bitmap is filled white first and everything
        // afterwards is drawn over that background.
        exportBitmap.eraseColor(Color.WHITE);

        // Have signal view draw itself onto the canvas
        Canvas offscreenCanvas = new Canvas(exportBitmap);
        // The waveform is drawn first and pushed down by the header height, which leaves the top
        // band and the footer free for the text drawn next.
        drawWrapper.drawForExport(offscreenCanvas, HEADER_SIZE_IN_PX);

        // Patient name, Header text and Procedure Timestamp
        SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        timestamp_format.setTimeZone(Calendar.getInstance().getTimeZone());
        String patientName = getPatientNameString(snapshot_metadata);
        String subTitle = getPatientInfoString(snapshot_metadata);
        // Unlike the text builders, this path formats snapshotTimestamp with no null test, so it
        // expects the timestamp to be set.
        String timestamp_str = " Date of Procedure: " + timestamp_format.format(snapshot_metadata.snapshotTimestamp);
        // Title is the patient name. After the header, notes begin at view height + 180 + 20, and
        // branding is placed from the canvas's bottom-right corner.
        drawHeader(offscreenCanvas, leftborder, patientName, subTitle, timestamp_str);

        // Draw notes
        drawNotes(offscreenCanvas, leftborder, (drawWrapper.getHeight() + HEADER_SIZE_IN_PX + leftborder), notelist, notePaint);

        // Draw branding
        drawBranding(offscreenCanvas, leftborder, context);

        // Save image to local filesystem
        String dir_name = Environment.getExternalStorageDirectory().toString();
        // The file goes in the external storage root, under the name from
        // getExportImageFilenameString.
        String filename = getExportImageFilenameString(snapshot_metadata);
        File f = new File(dir_name, filename);
        try {
            // Its boolean result is ignored; an existing file with the same name is then truncated
            // by FileOutputStream.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            // compress returns false when the bitmap could not be encoded. That case is turned
            // into an IOException so it takes the same toast-and-return path as I/O errors. The
            // quality value has no effect on lossless PNG.
            boolean written = exportBitmap.compress(Bitmap.CompressFormat.PNG, 95, fo);
            fo.close();
            if (!written) {
                throw new IOException("PNG not written");
            }
        } catch (IOException e) {
            // Error occurred attempting to write file: nothing is shared
            Toast.makeText(context, EXPORT_WRITE_FAILED, Toast.LENGTH_LONG).show();
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");

        Uri uri = Uri.fromFile(f);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        context.startActivity(Intent.createChooser(share, "Export ECG Image"));
    }

    /**
     * Same rendering and saving as shareAsPng, but the PNG is sent as an attachment through a
     * mailto intent, with subject and body prefilled from the metadata.
     */
    public static void shareAsEmail(Context context, ExportableView drawWrapper, WaveformDBHelper.SnapshotMetadata snapshot_metadata) {
        // Initialize basic text formats so that we could calculate length of text
        final int leftborder = 20;  // In pixels
        Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        notePaint.setTextSize(NOTE_FONT_SIZE_IN_PX);
        notePaint.setColor(Color.BLACK);
        List<String> notelist = splitStringToFit(snapshot_metadata.note, notePaint, (drawWrapper.getWidth() - (leftborder * 2)));
        int footerSizeInPx = Math.max(((notelist.size() * (NOTE_FONT_SIZE_IN_PX + NOTE_FONT_SPACING_IN_PX)) +
                BRANDING_FOOTER_SIZE_IN_PX + leftborder), MINIMUM_FOOTER_SIZE_IN_PX);

        // Create simple bitmap
        final Bitmap exportBitmap = Bitmap.createBitmap(drawWrapper.getWidth(), drawWrapper.getHeight() + HEADER_SIZE_IN_PX + footerSizeInPx, Bitmap.Config.RGB_565);
        exportBitmap.eraseColor(Color.WHITE);

        // Have signal view draw itself onto the canvas
        Canvas offscreenCanvas = new Canvas(exportBitmap);
        drawWrapper.drawForExport(offscreenCanvas, HEADER_SIZE_IN_PX);

        // Patient name, Header text and Procedure Timestamp
        SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        timestamp_format.setTimeZone(Calendar.getInstance().getTimeZone());
        String patientName = getPatientNameString(snapshot_metadata);
        String subTitle = getPatientInfoString(snapshot_metadata);
        String timestamp_str = " Date of Procedure: " + timestamp_format.format(snapshot_metadata.snapshotTimestamp);
        drawHeader(offscreenCanvas, leftborder, patientName, subTitle, timestamp_str);

        // Draw notes
        drawNotes(offscreenCanvas, leftborder, (drawWrapper.getHeight() + HEADER_SIZE_IN_PX + leftborder), notelist, notePaint);

        // Draw branding
        drawBranding(offscreenCanvas, leftborder, context);

        // Save image to local filesystem
        String dir_name = Environment.getExternalStorageDirectory().toString();
        String filename = getExportImageFilenameString(snapshot_metadata);
        File f = new File(dir_name, filename);
        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            boolean written = exportBitmap.compress(Bitmap.CompressFormat.PNG, 95, fo);
            fo.close();
            if (!written) {
                throw new IOException("PNG not written");
            }
        } catch (IOException e) {
            // Error occurred attempting to write file: nothing is sent
            Toast.makeText(context, EXPORT_WRITE_FAILED, Toast.LENGTH_LONG).show();
            return;
        }

        String mailto = "mailto";
        // ACTION_SENDTO with a mailto URI and an empty address limits the choice to email apps and
        // leaves the recipient for the user to fill in.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(mailto, "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubjectString(snapshot_metadata));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBodyString(snapshot_metadata));
        Uri uri = Uri.fromFile(f);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        context.startActivity(emailIntent);
    }

    /**
     * Sends only text with the viewer link; no image is rendered or saved, so no ExportableView is
     * needed.
     */
    public static void webViewerShareAsEmail(Context context, WaveformDBHelper.SnapshotMetadata snapshot_metadata, String snapshotURL) {
        String mailto = "mailto";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(mailto, "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Meldetec ECG");
        emailIntent.putExtra(Intent.EXTRA_TEXT, getWebViewerEmailBodyString(snapshot_metadata, snapshotURL));

        context.startActivity(emailIntent);
    }

    public static void webViewerShareAsSMS(final Context context, WaveformDBHelper.SnapshotMetadata snapshot_metadata, String snapshotURL) {
        // When no activity handles the SMS intent, nothing is started and the user sees no
        // message.
        if (canDeviceSendSMS(context)) {
            final String smsBody = getWebViewerSMSBodyString(snapshot_metadata, snapshotURL);
            Intent intent = getSMSIntent(context, smsBody);
            context.startActivity(intent);
        }
    }

    /**
     * On KitKat and later, builds a plain-text ACTION_SEND aimed at the default SMS app when one
     * is set; on older releases, builds ACTION_VIEW on an "sms:" URI with the "sms_body" extra. A
     * null body adds no extra, which is how canDeviceSendSMS gets a bare intent for its lookup.
     */
    private static Intent getSMSIntent(Context context, String smsBody) {
        // Different intent process depending on if we're on >=KitKat or <KitKat
        Intent intent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            if (smsBody != null) {
                intent.putExtra(Intent.EXTRA_TEXT, smsBody);
            }

            // Without a default SMS package the intent is not restricted, so any app accepting
            // text/plain can match it.
            if (defaultSmsPackageName != null) {
                intent.setPackage(defaultSmsPackageName);
            }
        }
        else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:"));

            if (smsBody != null) {
                intent.putExtra("sms_body", smsBody);
            }
        }

        return intent;
    }

    /**
     * Returns true when at least one activity matches the getSMSIntent intent under
     * MATCH_DEFAULT_ONLY. On KitKat and later with no default SMS app, that includes any app that
     * accepts text/plain.
     */
    public static boolean canDeviceSendSMS(Context context) {
        Intent intent = getSMSIntent(context, null);
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activitiesThatSupportSMS = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return activitiesThatSupportSMS.size() > 0;
    }

    /**
     * Places the three baselines upward from the bottom of the header band. With the 20 px border,
     * the timestamp sits at 160, the subtitle at 160 - 25 - 5 = 130 and the title at 130 - 25 - 15
     * = 90. drawText treats y as the baseline, so the 70 px title rises toward the top edge.
     */
    private static void drawHeader(Canvas canvas, int leftborder, String title, String subTitle, String timestamp) {
        Paint titleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titleTextPaint.setTextSize(TITLE_FONT_SIZE_IN_PX);
        titleTextPaint.setColor(Color.BLACK);

        Paint subTitleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subTitleTextPaint.setTextSize(SUBTITLE_FONT_SIZE_IN_PX);
        subTitleTextPaint.setColor(Color.BLACK);

        int timestampPosition = HEADER_SIZE_IN_PX - leftborder;
        int subTitlePosition = timestampPosition - SUBTITLE_FONT_SIZE_IN_PX - SUBTITLE_SPACING_IN_PX;
        int titlePosition = subTitlePosition - SUBTITLE_FONT_SIZE_IN_PX - TITLE_SUBTITLE_SPACING_IN_PX;

        // Draw title
        canvas.drawText(title, leftborder, titlePosition, titleTextPaint);

        // Draw sub-title
        canvas.drawText(subTitle, leftborder, subTitlePosition, subTitleTextPaint);

        // Draw Timestamp
        canvas.drawText(timestamp, leftborder, timestampPosition, subTitleTextPaint);
    }

    private static void drawNotes(Canvas canvas, int leftborder, int footerPositionInPx, List<String> notelist, Paint notePaint) {
        for (int i = 0; i < notelist.size(); i++) {
            // Line i has its baseline at footerPositionInPx + (i + 1) * 29, so even the first
            // line's text sits below the start position rather than above it.
            canvas.drawText(notelist.get(i), leftborder, footerPositionInPx + ((i + 1) * (NOTE_FONT_SIZE_IN_PX + NOTE_FONT_SPACING_IN_PX)), notePaint);
        }
    }

    /**
     * Right-aligns the version text so it ends 20 px from the right edge, with its baseline 20 px
     * above the bottom of the whole bitmap.
     */
    private static void drawBranding(Canvas canvas, int leftborder, Context context) {
        Paint brandingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brandingPaint.setTextSize(BRANDING_FONT_SIZE_IN_PX);
        brandingPaint.setColor(Color.BLACK);
        brandingPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(getBrandingString(context), (canvas.getWidth() - leftborder), (canvas.getHeight() - leftborder), brandingPaint);
    }

    /**
     * Splits text into lines that each fit maxWidthInPx when drawn with textPaint. A line breaks
     * at a newline in the part that fits, else at the last space that fits. Every piece is
     * trimmed. A null or empty input gives an empty list, so no note lines are drawn and the
     * footer keeps its minimum size.
     */
    private static List<String> splitStringToFit(String strToSplit, Paint textPaint, int maxWidthInPx) {
        List<String> stringPieces = new ArrayList<String>();

        while (strToSplit != null && !strToSplit.isEmpty()) {
            // breakText counts how many leading characters, measured forward, fit within
            // maxWidthInPx.
            int numCharsInPiece = textPaint.breakText(strToSplit, true, maxWidthInPx, null);

            // If breakText says the whole rest fits and it holds no newline, it becomes the last
            // piece. If not even one character fits (zero), the rest is also emitted as one piece;
            // this guarantees the loop ends.
            if ((numCharsInPiece == strToSplit.length() && strToSplit.indexOf('\n') < 0) || numCharsInPiece == 0) {
                stringPieces.add(strToSplit.trim());
                strToSplit = null;
                break;
            }

            // A newline up to the break index ends the line there. Otherwise lastIndexOf searches
            // backward from the break index itself, so a space right at the break point counts. A
            // space at index 0, or no space at all, cuts mid-word after breakText's count.
            int numCharsToSpace = strToSplit.lastIndexOf(' ', numCharsInPiece);
            int numCharsToNewLine = strToSplit.indexOf('\n');
            if (numCharsToNewLine >= 0 && numCharsToNewLine <= numCharsInPiece) {
                numCharsInPiece = numCharsToNewLine;
            } else if (numCharsToSpace > 0) {
                numCharsInPiece = numCharsToSpace;
            } else {
                numCharsInPiece--;
            }

            // The piece includes the break character (newline or space), which trim then removes.
            // For example, "ab cd ef" with 5 characters fitting and a space at index 5 gives "ab
            // cd" and leaves "ef". In the mid-word case, the decrement makes the piece exactly
            // breakText's count long.
            String piece = strToSplit.substring(0, (numCharsInPiece + 1));
            strToSplit = strToSplit.substring(numCharsInPiece + 1);
            stringPieces.add(piece.trim());
        }

        return stringPieces;
    }
}
