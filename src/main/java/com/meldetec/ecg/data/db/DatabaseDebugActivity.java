/*
 * Renders selected columns of the app's database tables as tab-separated text in a single
 * TextView. onCreate opens a readable database and finds the view. Each onResume then walks
 * TABLES_TO_DISPLAY and has appendTableToStringBuffer query and format one table per entry into a
 * shared buffer, so returning to the screen shows the current rows.
 */
package com.meldetec.ecg.data.db;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.meldetec.ecg.R;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>This activity can be launched to output the contents of the database to screen</p>
 */
public class DatabaseDebugActivity extends Activity {

    /**
     * Maps each table name to the column expressions that are both printed as the header and
     * passed to the query as its projection.
     */
    private static final Map<String, String[]> TABLES_TO_DISPLAY;
    static {
        // Entries come back in HashMap iteration order, so tables are not shown in the order they
        // are put here.
        TABLES_TO_DISPLAY = new HashMap<String, String[]>()
        {{
                put(MMDDatabase.TABLE_NAME_SYNC_METADATA, new String[]{"id", "tableName", "operation", "startGeneration", "endGeneration"});
                put(MMDDatabase.TABLE_NAME_PATIENTS, new String[]{"id", "patientID", "firstName", "lastName", "birthDate", "SYNC_UUID", "SYNC_GENERATION", "SYNC_STATUS"});
                put(MMDDatabase.TABLE_NAME_WAVEFORMS, new String[]{"id", "waveformID", "patientID", "timestamp", "SYNC_UUID", "SYNC_GENERATION", "SYNC_STATUS"});
                // LENGTH(waveform) is a SQL expression in the projection, so the row shows the
                // BLOB's size rather than asking getString for the blob itself.
                put(MMDDatabase.TABLE_NAME_WAVEFORM_FRAGMENTS, new String[]{"id", "waveformID", "fragmentID", "encodingType", "numChannels", "fragmentStartOffset", "fragmentLength", "LENGTH(waveform)", "androidDeviceData", "timestamp", "SYNC_UUID", "SYNC_GENERATION", "SYNC_STATUS"});
                put(MMDDatabase.TABLE_NAME_WAVEFORM_SNAPSHOTS, new String[]{"id", "snapshotID", "waveformID", "startOffset", "vPosition", "note", "timestamp", "SYNC_UUID", "SYNC_GENERATION", "SYNC_STATUS"});
                put(MMDDatabase.TABLE_NAME_WAVEFORM_ANNOTATIONS, new String[]{"id", "annotationID", "waveformID", "startOffset", "annotationType", "annotation", "SYNC_UUID", "SYNC_GENERATION", "SYNC_STATUS"});
            }};
    }

    private TextView outputView;
    private SQLiteDatabase readonlyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_debug);
        getActionBar().setIcon(R.drawable.actionbar_logo);

        MMDDatabase database = new MMDDatabase(this);
        readonlyDB = database.getReadableDatabase();
        outputView = (TextView) findViewById(R.id.db_debug_output);
    }

    private void appendTableToStringBuffer(String tableName, String[] columns, StringBuffer output) {
        output.append(tableName).append("\n");
        for (String column : columns) {
            output.append(column).append(" \t");
        }
        output.append("\n");

        // No selection, grouping or ordering is passed, so every row of the table is read in
        // SQLite's default order.
        Cursor cursor = readonlyDB.query(tableName, columns, null, null, null, null, null);
        // moveToFirst returns false for an empty table, which leaves only the name and header
        // lines.
        if(cursor.moveToFirst()){
            do {
                for (int i=0; i<columns.length; i++) {
                    // Column index i lines up with columns[i] because the projection is the same
                    // array; a NULL value is appended as the text "null".
                    output.append(cursor.getString(i)).append(" \t");
                }
                output.append("\n");
            } while (cursor.moveToNext());
        }
        cursor.close();
        output.append("\n\n");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh buffer on each resume keeps earlier output from being repeated.
        StringBuffer output = new StringBuffer();
        for (Map.Entry<String, String[]> tableData : TABLES_TO_DISPLAY.entrySet()) {
            appendTableToStringBuffer(tableData.getKey(), tableData.getValue(), output);
        }
        outputView.setText(output);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.database_debug, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
