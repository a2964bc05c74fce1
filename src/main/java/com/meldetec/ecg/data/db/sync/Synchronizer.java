/*
 * Keeps the local SQLite tables listed in TABLES_TO_SYNCHRONIZE in step with a remote API, and
 * wraps the tablet and user account calls to that same API. A sync runs on a background SyncTask
 * that, table by table, uploads LocalOnly rows in JSON batches, records the generation ranges
 * still to fetch as Download rows in SYNC_METADATA, then downloads and upserts those ranges until
 * none are left. State between runs lives in each row's SYNC_STATUS, SYNC_GENERATION and SYNC_UUID
 * columns and in the SYNC_METADATA rows. Every request except registration carries the fields from
 * attachCredentialsAndDBVersion, so the API entry points first call registerTablet when no auth
 * token is stored. Outcomes reach callers through the listener interfaces, from AsyncTask
 * callbacks or directly when a precondition fails.
 */
package com.meldetec.ecg.data.db.sync;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.meldetec.ecg.R;
import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.EventType;
import com.meldetec.ecg.analytics.EventTypeHelper;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.preferences.PreferencesHelper;
import com.meldetec.ecg.util.AuthHelper;
import com.meldetec.ecg.util.InternetHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Synchronizer {

    //
    // Interfaces
    //

    public interface SyncListener {
        /**
         * syncAllWithListeners calls onSyncStart on every non-null listener before any check, then
         * one of the other three once the outcome is known: error for a refused, offline,
         * overlapping or unregistered start, cancel after the task is cancelled, and completed or
         * error from the task's result.
         */
        void onSyncStart();
        void onSyncCancel();
        void onSyncError();
        void onSyncCompleted();
    }

    //
    // Const Data
    //

    private static final String apiVersion = "1.0";

    /**
     * Negative return codes of downloadServerGenerations, kept apart from row counts, which are
     * zero or more. RETRY_LATER leaves the SYNC_METADATA range in place for a later sync;
     * REMOVE_OPERATION deletes it.
     */
    private static final int DOWNLOAD_OPERATION_FAILED_RETRY_LATER = -1;
    private static final int DOWNLOAD_OPERATION_FAILED_REMOVE_OPERATION = -2;

    /**
     * Synced in this order, one table after another, by SyncTask.doInBackground; the same list
     * goes to DBSyncUtils in setLocalOnlyStatusToAllData. The queries below expect SYNC_STATUS,
     * SYNC_GENERATION and SYNC_UUID columns in each of these tables.
     */
    private static final String TABLES_TO_SYNCHRONIZE[] = {
            "Patients",
            "EventLogs",
            "ECGSnapshots",
            "ECGAnnotations",
                "ECGWaveforms",
            "ECGWaveformFragments"
    };


    //
    // Local data
    //

    private static SyncTask syncTask;
    /**
     * Created in syncAllWithListeners only when displayProgress is true; SyncTask shows, updates
     * and dismisses the dialog through this field.
     */
    private ProgressDialog syncProgressDialog;
    /**
     * Set on each generateWebViewerSnapshotShortURL call and dismissed by that call's callbacks or
     * its registration error; a second call overwrites it.
     */
    private ProgressDialog webViewerProgressDialog;

    private Context context;
    /**
     * Shared by every sync query; SyncTask reads and writes it from its background thread.
     */
    private SQLiteDatabase db;

    /**
     * Receives the SYNC_STARTED, SYNC_TABLE_* and SYNC_FINISHED events; built once from the
     * constructor's context.
     */
    private EventLogger eventLogger;

    //
    // Helper Methods
    //

    private String getWebViewerServerURL(Context context) {
        // Falls back to the bundled default string when the preference is unset; onPostExecute of
        // the snapshot task appends the short URL directly to this value.
        return PreferencesHelper.getStringPreference(context, context.getString(R.string.pref_key_web_viewer_server_url), context.getString(R.string.pref_value_web_viewer_server_url));
    }
    private String getAPIServerURL() {
        // Base of every API endpoint below; read on each call, so a changed preference applies to
        // the next request.
        return PreferencesHelper.getStringPreference(context, context.getString(R.string.pref_key_api_server_url), context.getString(R.string.pref_value_api_server_url));
    }

    /**
     * Each endpoint is the API base URL with a fixed path appended, and all of them are called
     * through HTTPTools.uploadCompressedJsonData.
     */
    private String getAPIServerUploadURL() {
        return getAPIServerURL() + "/upload";
    }

    private String getAPIServerDownloadURL() {
        return getAPIServerURL() + "/download";
    }

    private String getAPIServerGetSnapshotURL() {
        return getAPIServerURL() + "/create-short-url-for-snapshot";
    }

    private String getAPIServerRegisterTabletURL() {
        return getAPIServerURL() + "/register-tablet";
    }

    private String getAPIServerRegisterUserURL() {
        return getAPIServerURL() + "/register-user";
    }

    private String getAPIServerGetUsersURL() {
        return getAPIServerURL() + "/get-users";
    }

    /**
     * BigInteger reads the hex text as a non-negative number, so "1a" gives "26" and sixteen f
     * digits give "18446744073709551615" rather than the -1 a signed long would hold. Text that is
     * not hex throws NumberFormatException.
     */
    private static String convertTabletIDFromHexToUnsignedLong(String hexTabletID) {
        BigInteger tabletID = new BigInteger(hexTabletID, 16);
        return tabletID.toString();
    }


    //
    // Public Methods
    //

    public Synchronizer(SQLiteDatabase db, Context context) {
        // Only stores its arguments and builds the event logger; nothing touches the network or
        // database here.
        this.db = db;
        this.context = context;
        eventLogger = new MasterEventLogger(context);
    }


    /**
     * A null listener becomes a null list, which every notification loop in syncAllWithListeners
     * accepts.
     */
    public void syncAll(boolean forceSync, SyncListener listener, boolean displayStatusToasts, boolean displayProgress) {
        List<SyncListener> listeners = null;
        if (listener != null) {
            listeners = new ArrayList<>();
            listeners.add(listener);
        }
        syncAllWithListeners(forceSync, listeners, displayStatusToasts, displayProgress);
    }

    /**
     * Checks run in this order: the network-type preference, internet connectivity, then whether
     * the shared syncTask is still running. Only the connectivity and in-progress failures show a
     * toast, and only when displayStatusToasts is set.
     */
    public void syncAllWithListeners(boolean forceSync, final List<SyncListener> listeners, boolean displayStatusToasts, boolean displayProgress) {
        if (listeners != null) {
            for (SyncListener listener : listeners) {
                if (listener != null) {
                    listener.onSyncStart();
                }
            }
        }

        // forceSync bypasses only this network-type preference; the connectivity and in-progress
        // checks still apply.
        if (allowedToSync() == false && forceSync == false) {
            // Not allowed to sync via current internet connection
            if (listeners != null) {
                for (SyncListener listener : listeners) {
                    if (listener != null) {
                        listener.onSyncError();
                    }
                }
            }

        } else if (InternetHelper.isConnectedToInternet(context) == false) {
            // Not connected to the internet
            if (displayStatusToasts) {
                Toast.makeText(context, context.getString(R.string.cloud_sync_no_internet), Toast.LENGTH_SHORT).show();
            }
            if (listeners != null) {
                for (SyncListener listener : listeners) {
                    if (listener != null) {
                        listener.onSyncError();
                    }
                }
            }

        } else if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Already synchronizing the data
            if (displayStatusToasts) {
                Toast.makeText(context, context.getString(R.string.cloud_sync_already_in_progress), Toast.LENGTH_SHORT).show();
            }
            if (listeners != null) {
                for (SyncListener listener : listeners) {
                    if (listener != null) {
                        listener.onSyncError();
                    }
                }
            }

        } else {
            // Not already sync'ing the data, so start sync'ing it
            if (displayProgress) {
                // Back button and outside touches cannot close it, so the Cancel button is the
                // only way out; the bar runs from 0 to 100 as Progress.update reports it.
                syncProgressDialog = new ProgressDialog(context);
                syncProgressDialog.setTitle(context.getString(R.string.cloud_sync_progress_dialog_title));
                syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                syncProgressDialog.setProgress(0);
                syncProgressDialog.setMax(100);
                syncProgressDialog.setCancelable(false);

                DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.i("Meldetec", "User canceled cloud sync.");
                        // cancel(true) leads to SyncTask.onCancelled, which dismisses the dialog;
                        // when the task is not running the dialog is cancelled here directly.
                        if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
                            syncTask.cancel(true);
                        } else {
                            syncProgressDialog.cancel();
                        }
                    }
                };
                syncProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.title_cancel),
                        cancelOnClickListener);
            }

            // An AsyncTask can execute only once, so every sync builds a new one. syncTask is
            // static, so the in-progress check above covers all Synchronizer instances. A request
            // made while the tablet registers replaces syncTask, so registration runs its own task.
            final SyncTask task = new SyncTask(displayStatusToasts, displayProgress ? syncProgressDialog : null, listeners);
            syncTask = task;

            // With a stored auth token the task starts now; otherwise it starts only after
            // registration succeeds.
            if (isTabletRegistered()) {
                syncTask.execute(TABLES_TO_SYNCHRONIZE);
            } else {
                registerTablet(context, new RegisterTabletListener() {
                    @Override
                    public void onRegisterTabletComplete() {
                        task.execute(TABLES_TO_SYNCHRONIZE);
                    }

                    @Override
                    public void onRegisterTabletError() {
                        // The dialog was built but never shown, since only onPreExecute shows it,
                        // so there is nothing to dismiss here.
                        if (listeners != null) {
                            for (SyncListener listener : listeners) {
                                if (listener != null) {
                                    listener.onSyncError();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends LocalOnly rows in batches until none are left or a batch fails, and returns the
     * running row count. The loop moves forward only because setLocalStatusToSynchronized turns
     * each accepted batch Synchronized, which drops those rows out of the next LocalOnly query.
     * After each accepted batch it records the range from the starting local generation to the
     * server's generation as still needing download.
     */
    private int uploadFromTable(String tableName, SyncTask.Progress progress) {
        Log.i("Meldetec", "Uploading from table: " + tableName);
        int numRowsUploaded = 0;

        // Get the max generation we've already synchronized
        long lastSynchronizedGeneration = getMaxGenerationFromTable(tableName);

        // Upload the data from the table
        while (true) {
            // Get JSON Data from the table to upload
            String json = getLocalOnlyTableDataAsJsonString(tableName);
            // Null also comes back when the packet could not be encoded, which ends the loop just
            // like an empty table.
            if (json == null || json.isEmpty()) {
                // If there's no data then we've done uploading!
                break;
            }
            Log.i("Meldetec", "Uploading " + json.length() + " bytes from " + tableName + " to server.");

            // Upload the data to the server
            HttpResponse response = HTTPTools.uploadCompressedJsonData(context, getAPIServerUploadURL(), json);

            // Parse the response from the server
            JSONObject responseJson = HTTPTools.getJsonFromResponse(response);
            if (responseJson != null && HTTPTools.isASuccessfulResponse(responseJson)) {
                // Store server-side generation number
                long uploadedGeneration = HTTPTools.getGenerationNumber(responseJson);

                // Store which UUIDs were synchronized
                String[] uuidsUploaded = HTTPTools.getSynchronizedUuids(responseJson);

                // Get the number of rows uploaded
                try {
                    // The count is taken from the request packet just sent, not from the response;
                    // a parse failure only logs, and the batch is still marked synchronized below.
                    numRowsUploaded += HTTPTools.getNumSynchronizedRows(new JSONObject(json));
                } catch (JSONException e) {
                    Log.e("Meldetec", "JSONException while creating JSONObject for " + tableName, e);
                    String errorMessage = "JSONException while creating JSONObject for " + tableName + ". (" + e.toString() + ")";
                    eventLogger.trackEvent(EventType.SYNC_TABLE_ERROR, EventTypeHelper.syncTableErrorEventData(tableName, errorMessage));
                }

                // Store which generation data ranges needs to be downloaded from the server (if we have them on the server but
                // we haven't already downloaded them)
                markGenerationsRequiringDownload(tableName, lastSynchronizedGeneration, uploadedGeneration);

                // Modify local data to be synchronized
                setLocalStatusToSynchronized(tableName, uploadedGeneration, uuidsUploaded);

                // Update progress
                progress.setNumberOfSecondaryItemsSynced(numRowsUploaded);
                // Publishes the cumulative count for this table, so the bar grows inside this
                // table's share.
                progress.update();

            } else {
                // A failed batch ends this table's upload without throwing; its rows stay
                // LocalOnly for the next sync and doInBackground goes on to the download step.
                String errorMessage = "Upload of data from " + tableName + " failed.";
                Log.e("Meldetec", errorMessage);
                eventLogger.trackEvent(EventType.SYNC_TABLE_ERROR, EventTypeHelper.syncTableErrorEventData(tableName, errorMessage));
                break;
            }
        }

        return numRowsUploaded;
    }

    /**
     * Works through this table's Download rows in SYNC_METADATA one at a time and returns the rows
     * received. It stops when no row is left that has not already failed in this call. Failed ids
     * live only in the local list, so those rows stay in SYNC_METADATA and are tried again on the
     * next sync.
     */
    private int downloadServerData(String tableName, SyncTask.Progress progress) {
        int numRowsDownloaded = 0;
        Log.i("Meldetec", "Downloading data for table: " + tableName);

        // Download the missing generations from the server that have not already failed (those that failed are kept track of in this list)
        ArrayList<Integer> failedOperationIDs = new ArrayList<>();
        while (true) {
            // Builds a comma list such as "4, 9"; on the first pass it is empty, and SQLite treats
            // id NOT IN () as true for every row.
            StringBuilder failedOperationIDsString = new StringBuilder();
            for (int i = 0; i < failedOperationIDs.size(); i++) {
                int failedOperationID = failedOperationIDs.get(i);
                if (i > 0) {
                    failedOperationIDsString.append(", ");
                }
                failedOperationIDsString.append(failedOperationID);
            }

            // LIMIT 1 because handling a range may delete it and store a follow-on range, so the
            // table is queried afresh on each pass.
            String sql = String.format("SELECT id, startGeneration, endGeneration FROM %s " +
                            "WHERE tableName = '%s' AND operation = 'Download' AND id NOT IN (%s) LIMIT 1",
                    "SYNC_METADATA",
                    tableName,
                    failedOperationIDsString.toString());

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                long startGeneration = cursor.getLong(1);
                long endGeneration = cursor.getLong(2);
                // Closed before the network call so the cursor is not held open during the
                // download.
                cursor.close();

                int numNewRowsDownloaded = downloadServerGenerations(tableName, startGeneration, endGeneration);
                if (numNewRowsDownloaded == DOWNLOAD_OPERATION_FAILED_RETRY_LATER) {
                    Log.e("Meldetec", "Download operation for table=" + tableName +
                                    " failed and will be retried later. Generations (" + startGeneration + ", " + endGeneration);
                    // Excluded from the next query of this call only, which keeps the loop from
                    // picking the same range again.
                    failedOperationIDs.add(id);

                } else if (numNewRowsDownloaded == DOWNLOAD_OPERATION_FAILED_REMOVE_OPERATION) {
                    Log.e("Meldetec", "Download operation for table=" + tableName +
                                    " failed and removed. Generations (" + startGeneration + ", " + endGeneration + ")");
                    // A range whose request could not even be encoded is dropped rather than
                    // retried.
                    markGenerationsAsDownloaded(tableName, startGeneration, endGeneration);

                } else {
                    // A successful fetch deletes the range it was asked for;
                    // downloadServerGenerations has already stored the rest, starting at the last
                    // SYNC_GENERATION received, as a new range. Example: (30, -1) returning rows
                    // up to generation 55 is replaced by (55, -1). The loop ends when a range
                    // comes back empty or its follow-on range has the same start, since the upsert
                    // then rewrites the range itself and this delete removes it.
                    if (numNewRowsDownloaded > 0) {
                        markGenerationsAsDownloaded(tableName, startGeneration, endGeneration);
                        numRowsDownloaded += numNewRowsDownloaded;
                    } else if (numNewRowsDownloaded == 0) {
                        // Zero rows means the range has nothing left, so it is removed and not
                        // stored again.
                        markGenerationsAsDownloaded(tableName, startGeneration, endGeneration);
                    }
                }
            } else {
                cursor.close();
                break;
            }
        }
        return numRowsDownloaded;
    }

    /**
     * Returns null when encoding fails; downloadServerGenerations turns that into
     * DOWNLOAD_OPERATION_FAILED_REMOVE_OPERATION.
     */
    private JSONObject constructRequestForDownloadServerGenerations(String tableName, long startGeneration, long endGeneration) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("tableName", tableName);
            requestData.put("startGeneration", startGeneration);
            requestData.put("endGeneration", endGeneration);
            attachCredentialsAndDBVersion(requestData);

        } catch (JSONException e) {
            String errorMessage = "DOWNLOAD: Error encoding JSON for request on table: " + tableName + " with error: " + e.toString();
            Log.e("Meldetec", errorMessage);
            eventLogger.trackEvent(EventType.SYNC_TABLE_ERROR, EventTypeHelper.syncTableErrorEventData(tableName, errorMessage));

            requestData = null;
        }
        return requestData;
    }

    /**
     * Returns the number of rows in the response, or a negative code: RETRY_LATER for no response,
     * a mismatched tableName, a table without column info or a missing JSON field, and
     * REMOVE_OPERATION when the request could not be built. Each returned row is written as an
     * update on SYNC_UUID, followed by an insert when no row matched.
     */
    private int downloadServerGenerations(String tableName, long startGeneration, long endGeneration) {
        int numRowsDownloaded = 0;
        Log.i("Meldetec", "Downloading data for table: " + tableName + " Generations: (" + startGeneration + ")->(" + endGeneration + ")");

        JSONObject requestData = constructRequestForDownloadServerGenerations(tableName, startGeneration, endGeneration);
        if (requestData == null) {
            numRowsDownloaded = DOWNLOAD_OPERATION_FAILED_REMOVE_OPERATION; // Fall through and remove the operation
        } else {
            // Send the download request to the server
            HttpResponse response = HTTPTools.uploadCompressedJsonData(context, getAPIServerDownloadURL(), requestData.toString());

            // Parse the response from the server
            JSONObject responseJson = HTTPTools.getJsonFromResponse(response);
            if (responseJson == null) {
                String errorMessage = "DOWNLOAD: No server response for table: " + tableName + ". Will retry later.";
                Log.e("Meldetec", errorMessage);
                eventLogger.trackEvent(EventType.SYNC_TABLE_ERROR, EventTypeHelper.syncTableErrorEventData(tableName, errorMessage));
                numRowsDownloaded = DOWNLOAD_OPERATION_FAILED_RETRY_LATER;

            } else {
                try {
                    // Pull out the all of the data from the responseJson and insert as rows in the table
                    JSONArray rows;
                    long nextStartGeneration = startGeneration;
                    // Stops one table's rows from being written into another; get() throws only
                    // when the key is absent, which has() already rules out.
                    if (responseJson.has("tableName") && responseJson.get("tableName").equals(tableName)) {
                        // Get a list of all of the field names that exist in this table
                        HashMap<String, String> tableColumns = new HashMap<>();
                        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            String errorMessage = "DOWNLOAD: No meta data found for table: " + tableName;
                            Log.e("Meldetec", errorMessage);
                            eventLogger.trackEvent(EventType.SYNC_TABLE_ERROR, EventTypeHelper.syncTableErrorEventData(tableName, errorMessage));
                            // Returns before any row is written, so the range stays for the next
                            // sync.
                            return DOWNLOAD_OPERATION_FAILED_RETRY_LATER;
                        }

                        int nameColumnIndex = cursor.getColumnIndex("name");
                        int typeColumnIndex = cursor.getColumnIndex("type");
                        do {
                            String name = cursor.getString(nameColumnIndex);
                            String type = cursor.getString(typeColumnIndex);
                            tableColumns.put(name, type);
                        } while (cursor.moveToNext());
                        cursor.close();

                        rows = responseJson.getJSONArray("rows");
                        // Counted before the writes run; a JSONException part-way through returns
                        // RETRY_LATER even though the earlier rows of this batch are already in
                        // the table.
                        numRowsDownloaded += rows.length();
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            ContentValues sqlValues = new ContentValues();
                            Iterator<String> keys = row.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // getString also returns the text form of numbers, so every
                                // non-BLOB value is bound as text and left to the column's SQLite
                                // type affinity.
                                String value = row.getString(key);

                                if (!tableColumns.containsKey(key)) {
                                    // This column does not exist in the local table
                                    String errorMessage = "Trying to insert non-existant column " + key + " into " + tableName;
                                    Log.e("Meldetec", errorMessage);
                                    eventLogger.trackEvent(EventType.SYNC_TABLE_ERROR, EventTypeHelper.syncTableErrorEventData(tableName, errorMessage));
                                    continue;

                                } else if (tableColumns.get(key).equals("BLOB")) {
                                    // Decode the Base64 string back into the original byte array
                                    byte[] valueBlob = Base64.decode(value, Base64.DEFAULT);
                                    sqlValues.put(key, valueBlob);

                                } else {
                                    sqlValues.put(key, value);
                                }

                                // Keeps the SYNC_GENERATION of the last such row in the response,
                                // which becomes the start of the follow-on range. A non-numeric
                                // value throws NumberFormatException, which is not a JSONException
                                // and reaches the catch in doInBackground.
                                if (key.equals("SYNC_GENERATION")) {
                                    nextStartGeneration = Long.valueOf(value);
                                }
                            }
                            // Downloaded rows are stored as Synchronized, so they are never picked
                            // up by the LocalOnly upload query.
                            sqlValues.put("SYNC_STATUS", "Synchronized");
                            // row.getString throws JSONException when the row has no SYNC_UUID,
                            // ending the batch with RETRY_LATER.
                            int rowsUpdated = db.update(tableName, sqlValues, "SYNC_UUID=?", new String[]{row.getString("SYNC_UUID")});
                            if (rowsUpdated == 0) {
                                db.insert(tableName, null, sqlValues);
                            }
                        }
                    } else {
                        String errorMessage = "DOWNLOAD: tableName is messed up!  Does not match: " + tableName;
                        Log.e("Meldetec", errorMessage);
                        eventLogger.trackEvent(EventType.SYNC_TABLE_ERROR, EventTypeHelper.syncTableErrorEventData(tableName, errorMessage));
                        return DOWNLOAD_OPERATION_FAILED_RETRY_LATER;
                    }

                    // Record the remaining generation range, starting from the last generation received
                    if (numRowsDownloaded != 0) {
                        // Upsert keyed on nextStartGeneration; if no row carried SYNC_GENERATION
                        // it still equals startGeneration, so this rewrites the current range,
                        // which the caller then deletes.
                        markGenerationsRequiringDownload(tableName, nextStartGeneration, endGeneration);
                    }

                } catch (JSONException e) {
                    String errorMessage = "DOWNLOAD: Couldn't find the necessary fields in the JSON. " + e.toString();
                    Log.e("Meldetec", errorMessage);
                    eventLogger.trackEvent(EventType.SYNC_TABLE_ERROR, EventTypeHelper.syncTableErrorEventData(tableName, errorMessage));
                    return DOWNLOAD_OPERATION_FAILED_RETRY_LATER; // Try again in a bit
                }

                Log.i("Meldetec", "Completed downloading data for table: " + tableName +
                        " Generations: (" + startGeneration + ")->(" + endGeneration + ")" +
                        " Number Of Rows Download: " + numRowsDownloaded);
            }
        }

        return numRowsDownloaded;
    }

    /**
     * Upsert keyed on table, operation and start only, so a second call with the same start
     * replaces the pending range's endGeneration instead of adding a row; otherwise a new Download
     * row is inserted.
     */
    private void markGenerationsRequiringDownload(String tableName, long startGeneration, long endGeneration) {
        ContentValues values = new ContentValues();
        values.put("tableName", tableName);
        values.put("operation", "Download");
        values.put("startGeneration", startGeneration);
        values.put("endGeneration", endGeneration);

        int rowsAffected = db.update("SYNC_METADATA", values,
                "tableName=? AND operation=? AND startGeneration=?",
                new String[] {tableName, "Download", Long.toString(startGeneration)});
        if (rowsAffected == 0) {
            db.insert("SYNC_METADATA", null, values);
        }
    }

    /**
     * Both ends must match, so the follow-on range that downloadServerGenerations stores with a
     * new start is left alone.
     */
    private void markGenerationsAsDownloaded(String tableName, long startGeneration, long endGeneration) {
        db.delete("SYNC_METADATA",
                "tableName=? AND operation=? AND startGeneration=? AND endGeneration=?",
                new String[] {tableName, "Download", Long.toString(startGeneration), Long.toString(endGeneration)});
    }

    /**
     * getLocalOnlyTableDataAsJsonString turns true into LIMIT 1 and false into LIMIT 100.
     */
    private boolean hasBigRows(String tableName) {
        // ECGWaveformFragments rows are big, so only one of them is sent per upload.
        if (tableName.equals("ECGWaveformFragments")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sizes this table's share of the progress bar; an empty result gives 0.
     */
    private int getLocalOnlyTableRowCount(String tableName) {
        String sql = "SELECT * FROM " + tableName + " WHERE SYNC_STATUS = 'LocalOnly'";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (!cursor.moveToFirst()) {
                return 0;
            } else {
                return cursor.getCount();
            }
        }
    }

    /**
     * Serialises one batch of LocalOnly rows into the upload packet: tableName, rows, and the
     * fields from attachCredentialsAndDBVersion. Returns null when no row is LocalOnly or encoding
     * fails.
     */
    private String getLocalOnlyTableDataAsJsonString(String tableName) {
        String result = null;

        String sql = "SELECT * FROM " + tableName + " WHERE SYNC_STATUS = 'LocalOnly'";
        if (hasBigRows(tableName)) {
            sql += " LIMIT 1";
        } else {
            sql += " LIMIT 100";
        }
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            try {
                JSONArray rows = new JSONArray();
                do {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        if (!columnName.equals("SYNC_STATUS") && !columnName.equals("id")) { // skip the local sync status and the local row id
                            // Each value is encoded by the type SQLite stored it as, not by the
                            // column's declared type.
                            if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                                row.put(columnName, cursor.getLong(i));

                            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                                row.put(columnName, cursor.getDouble(i));

                            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {
                                // With Android's org.json, putting null removes the key, so NULL
                                // columns are left out of the row object.
                                row.put(columnName, null);

                            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                // BLOBs travel as Base64 text, which the download path decodes
                                // again for columns declared BLOB.
                                String blob64 = android.util.Base64.encodeToString(cursor.getBlob(i), android.util.Base64.DEFAULT);
                                row.put(columnName, blob64);

                            } else {
                                row.put(columnName, cursor.getString(i));
                            }
                        }
                    }
                    rows.put(row);
                } while (cursor.moveToNext());


                // Convert the data to a JSON string
                JSONObject packet = new JSONObject();
                packet.put("tableName", tableName);
                packet.put("rows", rows);
                attachCredentialsAndDBVersion(packet);
                result = packet.toString();

            } catch (JSONException e) {
                // result stays null, so uploadFromTable treats this like an empty table and stops.
                Log.e("Meldetec", "Encoder error", e);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Adds the tablet ID as decimal text, the stored auth token, the database version and the API
     * version. JSONException comes from put; a tablet ID that is not hex throws
     * NumberFormatException instead.
     */
    private void attachCredentialsAndDBVersion(JSONObject request) throws JSONException {
        // Get credentials for the server and append these
        String tabletIDAsUnsignedLong = convertTabletIDFromHexToUnsignedLong(AuthHelper.getTabletID(context));
        request.put("tabletId", tabletIDAsUnsignedLong);
        request.put("authToken", AuthHelper.getAuthToken(context));

        // Append the current database version
        request.put("dbVersion", MMDDatabase.DATABASE_VERSION);

        // Append the API Version
        request.put("apiVersion", apiVersion);
    }

    /**
     * Builds one ? placeholder per UUID, so three UUIDs give IN (?, ?, ?), and stamps every
     * matched row with the server's generation. An empty array gives IN (), which matches no row.
     */
    private void setLocalStatusToSynchronized(String tableName, long generation, String[] uuids) {
        StringBuffer uuidsString = new StringBuffer();
        for (int i = 0; i < uuids.length; i++) {
            if (i > 0) {
                uuidsString.append(", ");
            }
            uuidsString.append('?');
            Log.i("Meldetec", "   " + tableName + " synchronized row " + uuids[i]);
        }

        String sql = "UPDATE " + tableName + " SET SYNC_STATUS = 'Synchronized', SYNC_GENERATION = " + generation +
                " WHERE SYNC_UUID IN (" + uuidsString.toString() + ")";

        // The UUIDs come from the server, so they are bound rather than inlined
        db.execSQL(sql, uuids);
    }

    /**
     * Hands the synced table list and this Synchronizer's database to
     * DBSyncUtils.markAllExistingRowsForSync.
     */
    public void setLocalOnlyStatusToAllData() {
        DBSyncUtils.markAllExistingRowsForSync(db, TABLES_TO_SYNCHRONIZE);
    }

    /**
     * Highest SYNC_GENERATION among Synchronized rows. uploadFromTable reads it before uploading,
     * and doInBackground reads it again afterwards as the start of the open download range.
     */
    private long getMaxGenerationFromTable(String tableName) {
        String sql = "SELECT MAX(SYNC_GENERATION) FROM " + tableName + " WHERE SYNC_STATUS = 'Synchronized'";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (!cursor.moveToFirst()) {
                return 0;
            } else {
                return cursor.getLong(0);
            }
        }
    }

    /**
     * Returns false only when the active network is mobile and the stored sync-access preference
     * equals the Wi-Fi-only value. With no active network it returns true, and the connectivity
     * check in syncAllWithListeners reports the failure.
     */
    public boolean allowedToSync() {
        boolean allowedToSync = true;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            boolean currentlyUsingMobileNetwork = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

            String userPrefersSyncInternetAccess = PreferencesHelper.getStringPreference(
                    context,
                    context.getString(R.string.pref_key_sync_internet_access),
                    context.getString(R.string.pref_default_value_sync_internet_access));

            String wifiOnlySyncInternetAccess = context.getString(R.string.pref_sync_internet_access_wifi_value);
            if (userPrefersSyncInternetAccess.equals(wifiOnlySyncInternetAccess) && currentlyUsingMobileNetwork) {
                allowedToSync = false;
            }
        }

        return allowedToSync;
    }

    /**
     * Shows a wait dialog, registers the tablet first when needed, then sends the snapshot id and
     * gives the listener the web viewer URL with the returned short URL appended. A failed request
     * arrives as onCompleted(null); a registration failure or a cancelled task arrives as onError.
     */
    public void generateWebViewerSnapshotShortURL(final Context context, final long snapshotID, final GenerateWebViewerSnapshotShortURLListener listener) {
        final AsyncTask<Long, Void, String> asyncTask = new AsyncTask<Long, Void, String>() {
            @Override
            protected String doInBackground(Long... params) {
                String shortURL = null;

                JSONObject requestData = new JSONObject();
                try {
                    requestData.put("snapshotId", snapshotID);
                    attachCredentialsAndDBVersion(requestData);
                } catch (JSONException e) {
                    // Encoding failure returns null, which onPostExecute passes on as a null URL
                    // rather than through onError.
                    return shortURL;
                }
                HttpResponse response = HTTPTools.uploadCompressedJsonData(context, getAPIServerGetSnapshotURL(), requestData.toString());

                JSONObject responseJson = HTTPTools.getJsonFromResponse(response);
                if (responseJson == null) {
                    Log.e("Meldetec", "No response.");
                } else if (HTTPTools.isASuccessfulResponse(responseJson) == false) {
                    String statusMessage = String.format("Response not successful. %s", responseJson);
                    Log.e("Meldetec", statusMessage);
                } else {
                    try {
                        shortURL = responseJson.getString("shortURL");
                    } catch (JSONException e) {
                        Log.e("Meldetec", "Server did not return shortURL");
                    }
                }
                return shortURL;
            }

            @Override
            protected void onPostExecute(String snapshotShortURL) {
                super.onPostExecute(snapshotShortURL);

                String webViewerSnapShotURL = null;
                // A null or empty short URL leaves the result null, so onCompleted can receive
                // null.
                if (snapshotShortURL != null && !snapshotShortURL.isEmpty()) {
                    webViewerSnapShotURL = getWebViewerServerURL(context) + snapshotShortURL;
                }

                if (listener != null) {
                    listener.onCompleted(webViewerSnapShotURL);
                }

                webViewerProgressDialog.dismiss();
            }

            @Override
            protected void onCancelled() {
                if (listener != null) {
                    listener.onError();
                }

                webViewerProgressDialog.dismiss();
            }
        };

        // Shown before registration or the request starts, so it covers both; the user cannot
        // cancel it.
        webViewerProgressDialog = ProgressDialog.show(
                context,
                context.getString(R.string.export_to_web_viewer_get_snapshot_url),
                context.getString(R.string.message_please_wait),
                true,
                false);
        webViewerProgressDialog.show();

        if (isTabletRegistered()) {
            asyncTask.execute(snapshotID);

        } else {
            registerTablet(context, new RegisterTabletListener() {
                @Override
                public void onRegisterTabletComplete() {
                    asyncTask.execute(snapshotID);
                }

                @Override
                public void onRegisterTabletError() {
                    if (listener != null) {
                        listener.onError();
                    }

                    webViewerProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Gate for the API entry points: when it returns false they call registerTablet before their
     * own request.
     */
    public boolean isTabletRegistered() {
        String authToken = AuthHelper.getAuthToken(context);
        return authToken != AuthHelper.AUTH_TOKEN_NOT_SET;
    }

    /**
     * Fails at once, without a request, when the tablet ID is "-1" or there is no internet.
     * Otherwise it sends the tablet ID in decimal with AuthHelper's secret key and stores the
     * returned authToken. A failed, missing or empty token calls onRegisterTabletError.
     */
    public void registerTablet(final Context context, final RegisterTabletListener listener) {
        final String tabletID = AuthHelper.getTabletID(context);
        if (tabletID.equals("-1")) {
            if (listener != null) {
                listener.onRegisterTabletError();
            }

        } else if (InternetHelper.isConnectedToInternet(context) == false) {
            if (listener != null) {
                listener.onRegisterTabletError();
            }

        } else {
            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String authToken = null;

                    JSONObject requestData = new JSONObject();
                    try {
                        // A tablet ID that is not hex throws NumberFormatException here, which
                        // this catch does not cover.
                        String tabletIDAsUnsignedLong = convertTabletIDFromHexToUnsignedLong(tabletID);
                        requestData.put("tabletId", tabletIDAsUnsignedLong);
                        requestData.put("secretKey", AuthHelper.getSecretKey());
                    } catch (JSONException e) {
                        return authToken;
                    }
                    HttpResponse response = HTTPTools.uploadCompressedJsonData(context, getAPIServerRegisterTabletURL(), requestData.toString());

                    JSONObject responseJson = HTTPTools.getJsonFromResponse(response);
                    if (responseJson == null) {
                        Log.e("Meldetec", "Register Tablet - No response.");
                    } else if (HTTPTools.isASuccessfulResponse(responseJson) == false) {
                        String statusMessage = String.format("Register Tablet - Response not successful. %s", responseJson);
                        Log.e("Meldetec", statusMessage);
                    } else {
                        try {
                            authToken = responseJson.getString("authToken");
                        } catch (JSONException e) {
                            Log.e("Meldetec", "Register Tablet - Server did not return authToken");
                        }
                    }
                    return authToken;
                }

                @Override
                protected void onPostExecute(String authToken) {
                    super.onPostExecute(authToken);

                    if (authToken == null || authToken.isEmpty()) {
                        Log.e("Meldetec", "Register Tablet - Error");

                        if (listener != null) {
                            listener.onRegisterTabletError();
                        }

                    } else {
                        // We got an authToken, so save it
                        AuthHelper.setAuthToken(context, authToken);

                        // The token is stored before the listener runs, so a request built in
                        // onRegisterTabletComplete already carries it through
                        // attachCredentialsAndDBVersion.
                        if (listener != null) {
                            listener.onRegisterTabletComplete();
                        }
                    }
                }

                @Override
                protected void onCancelled(String s) {
                    super.onCancelled(s);

                    // A cancelled registration is reported as an error, so callers waiting on it
                    // still get a callback.
                    if (listener != null) {
                        listener.onRegisterTabletError();
                    }
                }
            };

            asyncTask.execute();
        }
    }

    /**
     * Registers the tablet first when needed, then sends name, email and password along with the
     * credentials. The background step returns a map holding a Boolean under "success" and, on
     * failure, the server's "message" when it gave one.
     */
    public void registerUser(final Context context, final String name, final String email, final String password, final RegisterUserListener listener) {
        if (InternetHelper.isConnectedToInternet(context) == false) {
            if (listener != null) {
                listener.onRegisterUserError(context.getString(R.string.message_no_internet));
            }

        } else {
            final AsyncTask<String, Void, Map> asyncTask = new AsyncTask<String, Void, Map>() {
                @Override
                protected Map doInBackground(String... params) {
                    // Always returned non-null, so onPostExecute finds at least the "success" key.
                    HashMap results = new HashMap();

                    JSONObject requestData = new JSONObject();
                    try {
                        attachCredentialsAndDBVersion(requestData);
                        requestData.put("name", params[0]);
                        requestData.put("email", params[1]);
                        requestData.put("password", params[2]);
                    } catch (JSONException e) {
                        results.put("success", Boolean.FALSE);
                        return results;
                    }
                    HttpResponse response = HTTPTools.uploadCompressedJsonData(context, getAPIServerRegisterUserURL(), requestData.toString());

                    JSONObject responseJson = HTTPTools.getJsonFromResponse(response);
                    if (responseJson == null) {
                        Log.e("Meldetec", "Register User - No response.");
                        results.put("success", Boolean.FALSE);

                    } else if (HTTPTools.isASuccessfulResponse(responseJson) == false) {
                        Log.e("Meldetec", String.format("Register User - Response not successful. %s", responseJson));
                        results.put("success", Boolean.FALSE);
                        try {
                            results.put("message", responseJson.getString("message"));
                        } catch (JSONException e) {
                            // Ignore
                        }

                    } else {
                        // A response that passes isASuccessfulResponse can still carry
                        // success=false; a missing flag counts as false.
                        Boolean success = false;
                        try {
                            success = responseJson.getBoolean("success");
                        } catch (JSONException e) {
                            Log.e("Meldetec", "Register User - Server did not return success indicator");
                        }
                        results.put("success", success);

                        if (success == false) {
                            try {
                                results.put("message", responseJson.getString("message"));
                            } catch (JSONException e) {
                                // Ignore
                            }
                        }
                    }
                    return results;
                }

                @Override
                protected void onPostExecute(Map results) {
                    super.onPostExecute(results);

                    boolean success = false;
                    if (results == null) {
                        success = false;
                    } else if (results.containsKey("success")) {
                        success = (Boolean) results.get("success");
                    }

                    if (success == false) {
                        String message = null;
                        // Without a server message the listener gets the generic localized error
                        // string.
                        if (results.containsKey("message")) {
                            message = (String) results.get("message");
                        } else {
                            message = context.getString(R.string.cloud_manager_add_user_error_generic);
                        }
                        Log.e("Meldetec", String.format("Register User - Error -  %s", message));

                        if (listener != null) {
                            listener.onRegisterUserError(message);
                        }

                    } else {
                        if (listener != null) {
                            listener.onRegisterUserComplete();
                        }
                    }
                }

                @Override
                protected void onCancelled(Map results) {
                    super.onCancelled(results);

                    if (listener != null) {
                        listener.onRegisterUserError(context.getString(R.string.cloud_manager_add_user_error_generic));
                    }
                }
            };

            if (isTabletRegistered()) {
                asyncTask.execute(name, email, password);

            } else {
                registerTablet(context, new RegisterTabletListener() {
                    @Override
                    public void onRegisterTabletComplete() {
                        asyncTask.execute(name, email, password);
                    }

                    @Override
                    public void onRegisterTabletError() {
                        if (listener != null) {
                            listener.onRegisterUserError(context.getString(R.string.cloud_manager_add_user_error_generic));
                        }
                    }
                });
            }
        }
    }

    /**
     * Registers the tablet first when needed, then returns the users as maps with "name" and
     * "email" keys. Any failure, including one malformed entry in the users array, yields null and
     * onGetUsersError.
     */
    public void getUsers(final Context context, final GetUsersListener listener) {
        if (InternetHelper.isConnectedToInternet(context) == false) {
            if (listener != null) {
                listener.onGetUsersError();
            }

        } else {
            final AsyncTask<Void, Void, ArrayList<Map>> asyncTask = new AsyncTask<Void, Void, ArrayList<Map>>() {
                @Override
                protected ArrayList<Map> doInBackground(Void... params) {
                    ArrayList<Map> results = null;

                    JSONObject requestData = new JSONObject();
                    try {
                        attachCredentialsAndDBVersion(requestData);
                    } catch (JSONException e) {
                        return results;
                    }
                    HttpResponse response = HTTPTools.uploadCompressedJsonData(context, getAPIServerGetUsersURL(), requestData.toString());

                    JSONObject responseJson = HTTPTools.getJsonFromResponse(response);
                    if (responseJson == null) {
                        Log.e("Meldetec", "Get Users - No response.");
                        results = null;

                    } else if (HTTPTools.isASuccessfulResponse(responseJson) == false) {
                        Log.e("Meldetec", String.format("Get Users - Response not successful. %s", responseJson));
                        results = null;

                    } else {
                        Boolean success = false;
                        try {
                            success = responseJson.getBoolean("success");
                        } catch (JSONException e) {
                            Log.e("Meldetec", "Register Get Users - Server did not return success indicator");
                        }

                        // Both the response check and this success flag must pass before the users
                        // array is read.
                        if (success == false) {
                            results = null;

                        } else {
                            results = new ArrayList<>();
                            try {
                                JSONArray jsonArray = responseJson.getJSONArray("users");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    HashMap result = new HashMap();
                                    result.put("name", jsonObject.getString("name"));
                                    result.put("email", jsonObject.getString("email"));
                                    results.add(result);
                                }
                            } catch (JSONException e) {
                                results = null;
                            }
                        }
                    }
                    return results;
                }

                @Override
                protected void onPostExecute(ArrayList<Map> results) {
                    super.onPostExecute(results);

                    if (results == null) {
                        Log.e("Meldetec", "Get Users - Error - Null");
                        if (listener != null) {
                            listener.onGetUsersError();
                        }

                    } else if (listener != null) {
                        // The list can be empty when the server sends no users.
                        listener.onGetUsersComplete(results);
                    }
                }

                @Override
                protected void onCancelled(ArrayList<Map> results) {
                    super.onCancelled(results);

                    if (listener != null) {
                        listener.onGetUsersError();
                    }
                }
            };

            if (isTabletRegistered()) {
                asyncTask.execute();

            } else {
                registerTablet(context, new RegisterTabletListener() {
                    @Override
                    public void onRegisterTabletComplete() {
                        asyncTask.execute();
                    }

                    @Override
                    public void onRegisterTabletError() {
                        if (listener != null) {
                            listener.onGetUsersError();
                        }
                    }
                });
            }
        }
    }

    /**
     * Listener for generateWebViewerSnapshotShortURL; onCompleted receives the full web viewer URL
     * or null.
     */
    public interface GenerateWebViewerSnapshotShortURLListener {
        void onCompleted(String webViewerShortURL);
        void onError();
        void onCancel();
    }

    /**
     * Callback of registerTablet; complete fires only after the new auth token has been stored.
     */
    public interface RegisterTabletListener {
        void onRegisterTabletComplete();
        void onRegisterTabletError();
    }

    /**
     * onRegisterUserError receives the server's message or a generic localized string.
     */
    public interface RegisterUserListener {
        void onRegisterUserComplete();
        void onRegisterUserError(String message);
    }

    /**
     * Each map holds the user's name and email strings.
     */
    public interface GetUsersListener {
        void onGetUsersComplete(ArrayList<Map> users);
        void onGetUsersError();
    }


    /**
     * Runs one sync over the table names passed to execute, off the UI thread. As a non-static
     * inner class it uses its Synchronizer's db, context, eventLogger and syncProgressDialog. Its
     * results go to the listeners list given at construction.
     */
    public class SyncTask extends AsyncTask<String, Integer, Boolean> {

        protected boolean displayStatusToasts;
        /**
         * Only tested for null; the dialog shown and updated is the outer syncProgressDialog,
         * which syncAllWithListeners passed in as this same object.
         */
        protected ProgressDialog progressDialog;
        protected List<SyncListener> listeners;
        private Progress progress;

        protected SyncTask(boolean displayStatusToasts, ProgressDialog progressDialog, List<SyncListener> listeners) {
            this.displayStatusToasts = displayStatusToasts;
            this.progressDialog = progressDialog;
            this.listeners = listeners;
            // Progress keeps a reference back to this task so that its update can call
            // publishProgress.
            this.progress = new Progress(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (displayStatusToasts) {
                Toast.makeText(context, context.getString(R.string.cloud_sync_started), Toast.LENGTH_SHORT).show();
            }
            if (progressDialog != null) {
                syncProgressDialog.show();
            }
        }

        /**
         * Returns true when every table was processed or the loop stopped because of cancel, and
         * false as soon as any table throws; tables after a failing one are not attempted.
         * Cancellation is checked only between tables. After cancel, AsyncTask calls onCancelled
         * instead of onPostExecute.
         */
        @Override
        protected Boolean doInBackground(String... tablesToSync) {
            Log.i("Meldetec", "Synchronizing with the server.");

            eventLogger.trackEvent(EventType.SYNC_STARTED);

            int numTablesSynced = 0;
            int totalNumRowsUploaded = 0;
            int totalNumRowsDownloaded = 0;
            // Each table is one primary item; this also resets the synced and row counters.
            progress.setTotalNumberOfPrimaryItemsToSync(tablesToSync.length);

            // Upload/download data to/from each table
            for (int i = 0; i < tablesToSync.length; i++) {
                int numRowsUploaded = 0;
                int numRowsDownloaded = 0;

                if (isCancelled()) {
                    break;
                }

                // Upload/download data from/to this table
                String tableName = tablesToSync[i];
                Log.i("Meldetec", "Syncing table: " + tableName);
                eventLogger.trackEvent(EventType.SYNC_TABLE_STARTED, EventTypeHelper.syncTableStartedEventData(tableName));

                try {
                    // Upload
                    int numRowsToUpload = getLocalOnlyTableRowCount(tableName);
                    // The download size is not known in advance, so only the upload count sizes
                    // this table's share of the bar.
                    int numRowsToDownload = 0;
                    progress.setTotalNumberOfSecondaryItemsToSync(numRowsToUpload + numRowsToDownload);
                    // Upload runs first because it raises the local max generation that the open
                    // download range recorded next starts from.
                    numRowsUploaded += uploadFromTable(tableName, progress);

                    // Mark all generations after the last synchronized one as needing downloading
                    markGenerationsRequiringDownload(tableName, getMaxGenerationFromTable(tableName), -1);

                    // Download
                    numRowsDownloaded += downloadServerData(tableName, progress);

                } catch (Exception e) {
                    String errorMessage = String.format("Sync failed - %s", e.toString());
                    Log.e("Meldetec", errorMessage);
                    eventLogger.trackEvent(EventType.SYNC_TABLE_ERROR, EventTypeHelper.syncTableErrorEventData(tableName, errorMessage));
                    // Returning false skips the remaining tables, and SYNC_FINISHED is not logged
                    // for this run.
                    return false;
                }

                // Update progress and totals
                numTablesSynced++;
                // Also zeroes this table's row counters, so the next update reflects whole tables
                // only.
                progress.setNumberOfPrimaryItemsSynced(numTablesSynced);
                progress.update();
                totalNumRowsUploaded += numRowsUploaded;
                totalNumRowsDownloaded += numRowsDownloaded;

                eventLogger.trackEvent(EventType.SYNC_TABLE_FINISHED, EventTypeHelper.syncTableFinishedEventData(tableName, numRowsUploaded, numRowsDownloaded));
            }

            eventLogger.trackEvent(EventType.SYNC_FINISHED, EventTypeHelper.syncFinishedEventData(numTablesSynced, totalNumRowsUploaded, totalNumRowsDownloaded));

            Log.i("Meldetec", String.format("Synchronizing with the server complete! Uploaded Rows=%d Downloaded Row=%s",
                    totalNumRowsUploaded, totalNumRowsDownloaded));
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (progressDialog != null) {
                // values[0] is the 0 to 100 total computed by Progress.update.
                syncProgressDialog.setProgress(values[0]);
            }
        }

        /**
         * Listeners get onSyncCancel and the dialog is closed; no completed or failed toast is
         * shown on this path.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (displayStatusToasts) {
                Toast.makeText(context, context.getString(R.string.cloud_sync_canceled), Toast.LENGTH_SHORT).show();
            }

            if (progressDialog != null) {
                syncProgressDialog.dismiss();
            }

            if (listeners != null) {
                for (SyncListener listener : listeners) {
                    if (listener != null) {
                        listener.onSyncCancel();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (displayStatusToasts) {
                Toast.makeText(context, context.getString(success ? R.string.cloud_sync_completed : R.string.cloud_sync_failed), Toast.LENGTH_SHORT).show();
            }

            if (progressDialog != null) {
                syncProgressDialog.dismiss();
            }

            if (listeners != null) {
                for (SyncListener listener : listeners) {
                    if (listener != null) {
                        if (success) {
                            listener.onSyncCompleted();
                        } else {
                            listener.onSyncError();
                        }
                    }
                }
            }
        }

        /**
         * Turns table and row counts into one percentage: each of N tables is worth 100/N points,
         * and the rows of the current table fill that table's slice. Setting a higher level resets
         * the levels below it, so new table totals start from zero rows.
         */
        public class Progress {
            private SyncTask task;
            private int totalNumberOfPrimaryItemsToSync;
            private int numberOfPrimaryItemsSynced;
            private int totalNumberOfSecondaryItemsToSync;
            private int numberOfSecondaryItemsSynced;

            public Progress(SyncTask parentTask) {
                this.task = parentTask;
                totalNumberOfPrimaryItemsToSync = 0;
                numberOfPrimaryItemsSynced = 0;
                totalNumberOfSecondaryItemsToSync = 0;
                numberOfSecondaryItemsSynced = 0;
            }

            public void setTotalNumberOfPrimaryItemsToSync(int totalNumberOfPrimaryItemsToSync) {
                this.totalNumberOfPrimaryItemsToSync = totalNumberOfPrimaryItemsToSync;
                setNumberOfPrimaryItemsSynced(0);
            }

            public void setNumberOfPrimaryItemsSynced(int numberOfPrimaryItemsSynced) {
                this.numberOfPrimaryItemsSynced = numberOfPrimaryItemsSynced;
                setNumberOfSecondaryItemsSynced(0);
                setTotalNumberOfSecondaryItemsToSync(0);
            }

            public void setTotalNumberOfSecondaryItemsToSync(int totalNumberOfSecondaryItemsToSync) {
                this.totalNumberOfSecondaryItemsToSync = totalNumberOfSecondaryItemsToSync;
                setNumberOfSecondaryItemsSynced(0);
            }

            public void setNumberOfSecondaryItemsSynced(int numberOfSecondaryItemsSynced) {
                this.numberOfSecondaryItemsSynced = numberOfSecondaryItemsSynced;
            }

            /**
             * Example: with 6 tables, 2 done and 100 of 150 rows uploaded in the third, primary =
             * 2/6 * 100 = 33 and secondary = 100/150 * 1/6 * 100 = 11, so 44 is published. A zero
             * total gives 0 for that part instead of dividing by zero, and both parts truncate to
             * int.
             */
            public void update() {
                int primaryProgress = 0;
                if (totalNumberOfPrimaryItemsToSync != 0) {
                    primaryProgress = (int) (((float) numberOfPrimaryItemsSynced / (float) totalNumberOfPrimaryItemsToSync) * 100.0f);
                }

                int secondaryProgress = 0;
                if (totalNumberOfSecondaryItemsToSync != 0) {
                    secondaryProgress = (int) ((float) numberOfSecondaryItemsSynced / (float) totalNumberOfSecondaryItemsToSync * (1.0 / totalNumberOfPrimaryItemsToSync) * 100.0);
                }
                int totalProgress = primaryProgress + secondaryProgress;

                // Reachable because Progress is nested in SyncTask; AsyncTask delivers the value
                // to onProgressUpdate on the UI thread.
                task.publishProgress(totalProgress);
            }
        }
    }
}
