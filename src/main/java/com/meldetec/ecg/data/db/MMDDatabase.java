/*
 * Creates and migrates the app's SQLite schema through the SQLiteOpenHelper lifecycle. A new
 * install gets all seven tables from onCreate, plus rows from an SQL asset. An existing database
 * goes through onUpgrade, which chains one private step per version until the current schema is
 * reached. removeSeedData treats rows with SYNC_STATUS 'DoNotSync' as seed data and deletes them
 * before later steps load the seed file again.
 */
package com.meldetec.ecg.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.util.FileHelper;

import java.io.InputStream;

/**
 * <p>This class manages the SQLLite database used for offline storage of data</p>
 */
public class MMDDatabase extends SQLiteOpenHelper {
    public static final String TABLE_NAME_SYNC_METADATA = "SYNC_METADATA";
    public static final String TABLE_NAME_WAVEFORMS = "ECGWaveforms";
    public static final String TABLE_NAME_WAVEFORM_FRAGMENTS = "ECGWaveformFragments";
    public static final String TABLE_NAME_WAVEFORM_SNAPSHOTS = "ECGSnapshots";
    public static final String TABLE_NAME_WAVEFORM_ANNOTATIONS = "ECGAnnotations";
    public static final String TABLE_NAME_PATIENTS = "Patients";
    public static final String TABLE_NAME_EVENT_LOGS = "EventLogs";

    private static final String DATABASE_NAME = "MeldetecECG";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so every
     * raise needs a matching case and step method in onUpgrade.
     */
    public static final int DATABASE_VERSION = 7;

    /**
     * Name of the asset whose SQL statements insertSeedData runs.
     */
    private static final String DATABASE_SEED_DATA_FILENAME = "database-seed-data.sql";

    /**
     * Held so insertSeedData can reach the app's assets during onCreate and onUpgrade.
     */
    private Context context;
    private EventLogger eventLogger;

    public MMDDatabase(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when no database file exists yet. The tables must end up with the same columns as
     * a fully upgraded older database, such as vPosition and encodingType, which older databases
     * get through ALTER TABLE.
     */
    @Override
    public void onCreate(SQLiteDatabase database){
        String sql = "CREATE TABLE "+TABLE_NAME_SYNC_METADATA
                +" (id INTEGER PRIMARY KEY AUTOINCREMENT, tableName TEXT, operation TEXT, startGeneration INTEGER, endGeneration INTEGER)";
        database.execSQL(sql);

        sql = "CREATE TABLE "+TABLE_NAME_WAVEFORMS
                +" (id INTEGER PRIMARY KEY AUTOINCREMENT, waveformID INTEGER, patientID INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, SYNC_UUID TEXT, SYNC_GENERATION INTEGER, SYNC_STATUS TEXT)";
        database.execSQL(sql);
        sql = "CREATE TABLE "+TABLE_NAME_WAVEFORM_FRAGMENTS
                +" (id INTEGER PRIMARY KEY AUTOINCREMENT, waveformID INTEGER, fragmentID INTEGER, fragmentStartOffset INTEGER, fragmentLength INTEGER, androidDeviceData TEXT, ecgDeviceID INTEGER, samplesPerSecond INTEGER, numChannels INTEGER, analogGain INTEGER, framesPerPacket INTEGER, encodingType TEXT, waveform BLOB, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, SYNC_UUID TEXT, SYNC_GENERATION INTEGER, SYNC_STATUS TEXT)";
        database.execSQL(sql);
        sql = "CREATE TABLE "+TABLE_NAME_WAVEFORM_SNAPSHOTS
                +" (id INTEGER PRIMARY KEY AUTOINCREMENT, snapshotID INTEGER, waveformID INTEGER, startOffset INTEGER, note TEXT, vPosition TEXT, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, SYNC_UUID TEXT, SYNC_GENERATION INTEGER, SYNC_STATUS TEXT)";
        database.execSQL(sql);

        // patientID is NOT NULL UNIQUE, so inserting a second row with the same patientID fails.
        sql = "CREATE TABLE "+TABLE_NAME_PATIENTS
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, patientID INTEGER NOT NULL UNIQUE, firstName TEXT, lastName TEXT, birthDate DATETIME, SYNC_UUID TEXT, SYNC_GENERATION INTEGER, SYNC_STATUS TEXT)";
        database.execSQL(sql);

        sql = "CREATE TABLE "+TABLE_NAME_EVENT_LOGS
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userTrackingID TEXT NOT NULL, eventName TEXT NOT NULL, payload TEXT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, SYNC_UUID TEXT, SYNC_GENERATION INTEGER, SYNC_STATUS TEXT)";
        database.execSQL(sql);

        sql = "CREATE TABLE "+TABLE_NAME_WAVEFORM_ANNOTATIONS +" (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "annotationID INTEGER, waveformID INTEGER, startOffset INTEGER, annotationType TEXT, annotation TEXT, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, SYNC_UUID TEXT, SYNC_GENERATION INTEGER, SYNC_STATUS TEXT)";
        database.execSQL(sql);

        // Seed statements run only after all seven tables exist.
        this.insertSeedData(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each step falls through to the next so older databases are upgraded in sequence
        switch (oldVersion) {
        // Example: a stored version of 4 enters at case 4 and runs the 4-to-5, 5-to-6 and 6-to-7
        // steps in turn; a stored version with no case runs nothing.
        case 1:
            upgradeFromVersion1To2(database);
        case 2:
            upgradeFromVersion2To3(database);
        case 3:
            upgradeFromVersion3To4(database);
        case 4:
            upgradeFromVersion4To5(database);
        case 5:
            upgradeFromVersion5To6(database);
        case 6:
            upgradeFromVersion6To7(database);
        }
    }

    private void upgradeFromVersion1To2(SQLiteDatabase database) {
        String sql = "ALTER TABLE "+TABLE_NAME_WAVEFORM_SNAPSHOTS+" ADD COLUMN vPosition TEXT;";
        database.execSQL(sql);
        // Rows that existed before the column was added get 'V1', so none are left with a NULL
        // position.
        sql = "UPDATE "+TABLE_NAME_WAVEFORM_SNAPSHOTS+" SET vPosition = 'V1';";
        database.execSQL(sql);

        // Version 1 had no annotations table, and this definition must stay identical to the one
        // in onCreate.
        sql = "CREATE TABLE "+TABLE_NAME_WAVEFORM_ANNOTATIONS +" (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "annotationID INTEGER, waveformID INTEGER, startOffset INTEGER, annotationType TEXT, annotation TEXT, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, SYNC_UUID TEXT, SYNC_GENERATION INTEGER, SYNC_STATUS TEXT)";
        database.execSQL(sql);
    }

    /**
     * Rebuild the EventLogs table by copying its rows into a new table
     */
    private void upgradeFromVersion2To3(SQLiteDatabase database) {
        String sql = "CREATE TABLE "+TABLE_NAME_EVENT_LOGS+"New"
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userTrackingID TEXT NOT NULL, eventName TEXT NOT NULL, payload TEXT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, SYNC_UUID TEXT, SYNC_GENERATION INTEGER, SYNC_STATUS TEXT)";
        database.execSQL(sql);

        // The INSERT names no target columns, so the SELECT list must follow the new table's
        // column order; copying id keeps the existing row ids.
        sql = "INSERT INTO " + TABLE_NAME_EVENT_LOGS + "New SELECT id, userTrackingID, eventName, payload, timestamp, SYNC_UUID, SYNC_GENERATION, SYNC_STATUS FROM " + TABLE_NAME_EVENT_LOGS;
        database.execSQL(sql);

        sql = "DROP TABLE " + TABLE_NAME_EVENT_LOGS;
        database.execSQL(sql);

        // Renaming only after the old table is dropped lets the copy take over the original name.
        sql = "ALTER TABLE " + TABLE_NAME_EVENT_LOGS + "New RENAME TO " + TABLE_NAME_EVENT_LOGS;
        database.execSQL(sql);
    }

    /**
     * Set SYNC_STATUS 'DoNotSync' on the Waveform and Fragment rows with waveformID 8091810703303798066,
     * the Snapshot row with snapshotID 1915158972904896644 and the Patient row with patientID 1338272242050337464
     */
    private void upgradeFromVersion3To4(SQLiteDatabase database) {
        // These rows are marked so that removeSeedData, which deletes by SYNC_STATUS 'DoNotSync',
        // removes them in the 5-to-6 step that follows.
        String sql = "UPDATE " + TABLE_NAME_WAVEFORMS + " SET SYNC_STATUS = 'DoNotSync' WHERE waveformID = 8091810703303798066;";
        database.execSQL(sql);
        sql = "UPDATE " + TABLE_NAME_WAVEFORM_FRAGMENTS + " SET SYNC_STATUS = 'DoNotSync' WHERE waveformID = 8091810703303798066;";
        database.execSQL(sql);
        sql = "UPDATE " + TABLE_NAME_WAVEFORM_SNAPSHOTS + " SET SYNC_STATUS = 'DoNotSync' WHERE snapshotID = 1915158972904896644;";
        database.execSQL(sql);
        sql = "UPDATE " + TABLE_NAME_PATIENTS + " SET SYNC_STATUS = 'DoNotSync' WHERE patientID = 1338272242050337464;";
        database.execSQL(sql);
    }

    /**
     * Adds encodingType column to waveform fragments table
     * updates any existing rows to use raw encoding type
     */
    private void upgradeFromVersion4To5(SQLiteDatabase database) {
        String sql = "ALTER TABLE "+TABLE_NAME_WAVEFORM_FRAGMENTS+" ADD COLUMN encodingType TEXT;";
        database.execSQL(sql);
        // Only fragments stored before this step are set; the column was added without a default,
        // so later fragments get whatever value their writer supplies.
        sql = "UPDATE "+TABLE_NAME_WAVEFORM_FRAGMENTS+" SET encodingType = 'raw';";
        database.execSQL(sql);
    }

    /**
     * Replace the default (example) data with the current seed data
     */
    private void upgradeFromVersion5To6(SQLiteDatabase database) {
        // Removal comes first so that the seed rows loaded next replace the earlier DoNotSync rows
        // instead of joining them.
        removeSeedData(database);
        insertSeedData(database);
    }

    /**
     * Replace the default (example) data with the current seed data
     */
    private void upgradeFromVersion6To7(SQLiteDatabase database) {
        // Repeats the 5-to-6 step so that a database already at version 6 also gets the seed
        // file's current rows.
        removeSeedData(database); //remove any existing seed data
        insertSeedData(database); //re-add the seed data
    }

    /**
     * Insert the default (example) data into the database
     */
    private void insertSeedData(SQLiteDatabase database) {
        try {
            InputStream in = context.getResources().getAssets().open(DATABASE_SEED_DATA_FILENAME);
            // FileHelper.parseSqlFile turns the asset into separate statements because execSQL
            // runs one statement per call.
            String[] sqlStatements = FileHelper.parseSqlFile(in);

            for (String sqlStatement : sqlStatements) {
                // Statements run in file order. An exception from one skips the rest, the
                // statements already run stay in place, and the catch below lets creation or
                // upgrade carry on.
                database.execSQL(sqlStatement);
            }
        }
        catch (Exception e) {
            //ignore - failing to load the seed data is not treated as an error
        }
    }

    /**
     * Remove any default (example) data from the database
     */
    private void removeSeedData(SQLiteDatabase database) {
        // Only rows marked DoNotSync are deleted, and only from these four tables; annotations and
        // event logs keep all their rows.
        String sql = "DELETE FROM "+TABLE_NAME_WAVEFORMS+" WHERE SYNC_STATUS = 'DoNotSync';";
        database.execSQL(sql);
        sql = "DELETE FROM "+TABLE_NAME_WAVEFORM_FRAGMENTS+" WHERE SYNC_STATUS = 'DoNotSync';";
        database.execSQL(sql);
        sql = "DELETE FROM "+TABLE_NAME_WAVEFORM_SNAPSHOTS+" WHERE SYNC_STATUS = 'DoNotSync';";
        database.execSQL(sql);
        sql = "DELETE FROM "+TABLE_NAME_PATIENTS+" WHERE SYNC_STATUS = 'DoNotSync';";
        database.execSQL(sql);
    }
}
