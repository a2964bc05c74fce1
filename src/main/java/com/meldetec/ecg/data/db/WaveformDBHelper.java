/*
 * Stores and reloads ECG waveform data in SQLite through one writable database handle: waveform
 * records, sample fragments, snapshots, V-position annotations and patients. Fragment samples are
 * serialized into a byte blob of 4-byte big-endian floats, grouped channel by channel, and the
 * same layout is read back when a snapshot is loaded. Each insert or update is followed by a
 * DBSyncUtils call that marks the touched row for sync. Snapshot queries join snapshots to
 * waveforms, patients and fragment 0 to build display labels. The fragment serializer reuses a
 * byte-array field, so saves on one instance must not run at the same time.
 */
package com.meldetec.ecg.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.meldetec.ecg.data.SimpleWaveform;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.db.sync.DBSyncUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WaveformDBHelper {

    // The DATE_FORMAT variable is used to format the date that we send to SQLite as a string, and to
    // parse it back to a Date object when loading it from SQLite.
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // The custom format in which we store our date may throw a ParseException when retrieved from the
    // SQLite database. In this case, log the exception and return null.
    private static final Date getDateFromSQLField(String dateField)
    {
        // Stays null for a null, empty or unparsable field, so callers such as getSnapshotMetadata
        // get a null Date rather than an exception.
        Date date = null;

        if (dateField != null && !dateField.isEmpty()) {
            // A new formatter is built on each call because SimpleDateFormat instances are not
            // thread safe and must not be shared.
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

            try {
                date = dateFormat.parse(dateField);
            } catch (ParseException e) {
                // The parse failure only goes to the stack trace; the method then returns null.
                e.printStackTrace();
            }

        }

        return date;
    }

    // Given a date object, returns a formatted String that can be entered in a SQL query or inserted
    // as a column.
    private static final String getDateSQLFieldFromDate(Date date)
    {
        String dateSQLField;

        // A null date is stored and matched as an empty string, so findOrAddPatient with no birth
        // date matches only patients whose birthDate column is empty.
        if (date == null) {
            dateSQLField = "";
        } else {
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            dateSQLField = dateFormat.format(date);
        }

        return dateSQLField;
    }

    private static final String getDeviceInfo()
    {
        // The text built here is stored with each fragment in the androidDeviceData column.
        StringBuffer deviceInfo = new StringBuffer();
        deviceInfo.append(" Device: ").append(Build.DEVICE);
        deviceInfo.append(" Model (and Product): ").append( Build.MODEL ).append(" (").append( Build.PRODUCT ).append(")");
        deviceInfo.append(" OS Version: ").append(System.getProperty("os.version")).append("(").append( Build.VERSION.INCREMENTAL ).append(")");

        return deviceInfo.toString();
    }


    private static void writeFloatToByteArray( float f, byte[] buffer, int offset )
    {
        // Raw bits keep the exact pattern of NaN values, so a value read back by
        // getFloatFromByteArray has the same bits it was written with.
        int intVal = Float.floatToRawIntBits( f );

        // Most significant byte first (big-endian): 1.0f has bits 0x3F800000 and is written as 3F
        // 80 00 00.
        buffer[ offset ] = (byte)(intVal >>> 0x18);
        buffer[ offset + 1 ] = (byte)(intVal >>> 0x10);
        buffer[ offset + 2 ] = (byte)(intVal >>> 0x08);
        buffer[ offset + 3 ] = (byte)(intVal);
    }

    private static float getFloatFromByteArray( byte[] buffer, int offset )
    {
        // Each byte is masked with 0xFF so a byte such as 0x80 (which is -128 as a signed byte)
        // does not sign-extend and overwrite the higher bytes.
        int intVal =
                (buffer[ offset ] & 0xFF) << 0x18 |
                (buffer[ offset + 1 ] & 0xFF) << 0x10 |
                (buffer[ offset + 2 ] & 0xFF) << 0x08 |
                (buffer[ offset + 3 ] & 0xFF);

        return Float.intBitsToFloat( intVal );
    }

    private static int addBytesToWaveform(byte[] waveformBytes, Waveform waveform,
                                          long numBytesToSkipAtHead, long numBytesToSkipAtTail)
    {
        // Negative skip counts are treated as 0.
        numBytesToSkipAtHead = Math.max(numBytesToSkipAtHead, 0);
        numBytesToSkipAtTail = Math.max(numBytesToSkipAtTail, 0);

        // The waveform must already have its channel count set, because the blob length is divided
        // by it.
        int numChannels = waveform.getNumChannels();
        // Samples per channel come from the blob length alone: 2 channels and a 4000-byte blob
        // give 4000 / 2 / 4 = 500 samples.
        int numSamples = waveformBytes.length / numChannels / 4;

        int index;
        float value;

        for (int i = 0; i < numChannels; i++) {
            // The skip counts act as sample indices within each channel: with 500 samples, a head
            // skip of 100 and a tail skip of 50, samples 100 to 449 are appended to every channel.
            for (int k = (int)numBytesToSkipAtHead; k < numSamples - numBytesToSkipAtTail; k++) {
                // Channel-major layout, matching bufferWaveformForWrite: channel i's block starts
                // at byte i * numSamples * 4.
                index = i * numSamples * 4 + k * 4;
                value = getFloatFromByteArray(waveformBytes, index);
                waveform.addNewDataPoint(i, value);
            }
        }

        // Returns the samples appended per channel, 500 - 50 - 100 = 350 in the example above; if
        // the skips add up to more than numSamples, nothing is appended and the result is
        // negative.
        return numSamples - (int)numBytesToSkipAtTail - (int)numBytesToSkipAtHead;
    }

    /*
        CONSTANTS.
     */

    public static final int STANDARD_ZOOM_IN_MM_S = 25;
    public static final int LOAD_FROM_DB_DIALOG_REQUEST_CODE = 1000;
    /**
     * loadSnapshotFromDB multiplies this by samplesPerSecond to decide how far before the snapshot
     * offset loading begins.
     */
    public static final int SNAPSHOT_LENGTH_IN_SECONDS = 18;

    /*
        DB reference.
     */

    private SQLiteDatabase db;

    /*
        Constructor.
     */
    public WaveformDBHelper(MMDDatabase database, Context context)
    {
        // Every method below shares this single handle.
        this.db = database.getWritableDatabase();
    }

    /*
        CREATE WAVEFORM RECORD
     */

    public long createWaveformRecord( long waveformID )
    {
        ContentValues values = new ContentValues();
        values.put( "waveformID", waveformID );

        // db.insert returns the new row ID, or -1 on failure. That row ID, not the waveformID
        // argument, is what gets marked for sync and returned.
        long newECGWaveform = db.insert("ECGWaveforms", null, values);

        DBSyncUtils.markNewRowForSync(db, "ECGWaveforms", newECGWaveform);

        return newECGWaveform;
    }

    /*
        SAVE WAVEFORM FRAGMENT TO DB
     */

    private byte[] waveformByteBuffer;

    public long saveWaveformFragment(long recordID, int fragmentID, int startOffset, Waveform waveform )
    {
        // -1 is also the value db.insert returns on failure, so callers can treat both cases
        // alike.
        long newFragmentID = -1;

        // A null or channel-less waveform is rejected before anything is written.
        if ( waveform == null || waveform.getNumChannels() == 0 ) {
            return newFragmentID;
        }

        ContentValues values = new ContentValues();
        values.put( "waveformID", recordID );
        values.put( "fragmentID", fragmentID );
        values.put( "fragmentStartOffset", startOffset );
        // The length is taken from channel 0 only; the serializer assumes every channel holds that
        // many points.
        values.put( "fragmentLength", waveform.getNumDataPoints( 0 ) );
        values.put( "androidDeviceData", getDeviceInfo() );
        // The rate is derived from the display scale at 25 mm/s: 10 points per mm gives 250
        // samples per second. loadSnapshotFromDB reverses this by dividing by 25.
        values.put( "samplesPerSecond", (int)(waveform.getPointsPerMM() * STANDARD_ZOOM_IN_MM_S));
        values.put( "numChannels", waveform.getNumChannels());
        values.put( "encodingType", waveform.getEncodingType());

        // Write waveform data to byte blob.
        bufferWaveformForWrite(waveform);

        // Must follow bufferWaveformForWrite, which fills waveformByteBuffer with this waveform's
        // samples.
        values.put( "waveform", waveformByteBuffer );

        newFragmentID = db.insert( "ECGWaveformFragments", null, values );

        DBSyncUtils.markNewRowForSync(db, "ECGWaveformFragments", newFragmentID);

        return newFragmentID;

    }

    private void bufferWaveformForWrite( Waveform waveform )
    {
        // Serialize waveform data into buffer so we can insert it into the DB.
        int numChannels = waveform.getNumChannels();
        // Every channel is written with channel 0's sample count, the same count stored as
        // fragmentLength.
        int numSamples = waveform.getNumDataPoints(0);
        int dataPointSizeInBytes = 4;

        // For example, 3 channels of 500 samples give 3 * 500 * 4 = 6000 bytes.
        int totalSizeOfWaveformInBytes = numChannels * numSamples * dataPointSizeInBytes;

        int arrayOffset = 0;
        float value = 0.0f;

        // Check if we should be reallocating memory for the array.
        if ( waveformByteBuffer == null || waveformByteBuffer.length != totalSizeOfWaveformInBytes ) {
            waveformByteBuffer = new byte[ totalSizeOfWaveformInBytes ];
        }

        for (int i = 0; i < numChannels; i++) {
            for (int k = 0; k < numSamples; k++) {
                // Same offset formula that addBytesToWaveform uses to read the blob back.
                arrayOffset = i * numSamples * dataPointSizeInBytes + k * dataPointSizeInBytes;
                value = waveform.getValue(i, k);
                writeFloatToByteArray(value, waveformByteBuffer, arrayOffset);
            }
        }
    }

    /*
        ASSOCIATE PATIENT WITH WAVEFORM
     */

    public void associatePatientWithWaveform( long waveformID, long patientID )
    {
        // A non-positive ID is only logged; the update below still runs.
        if ( patientID <= 0 ) {
            Log.e("EcgApp", "ERROR: Trying to associate a waveform with a patientID that's <= 0!");
        }

        ContentValues contentValues = new ContentValues();

        contentValues.put("patientID", patientID);

        // The numeric ID is concatenated into the WHERE clause, and every ECGWaveforms row with
        // that waveformID gets the patient.
        db.update("ECGWaveforms", contentValues, "waveformID=" + waveformID, null);

        DBSyncUtils.markExistingRowForSync(db, "ECGWaveforms", "waveformID=" + waveformID);
    }

    /*
        SAVE A SNAPSHOT TO DB
     */

    public long saveWaveformSnapshot( long waveformID, long startOffset, String region )
    {
        ContentValues values = new ContentValues();

        Random random = new Random();
        // The snapshot key is chosen here at random rather than taken from SQLite.
        long snapshotID = Math.abs( random.nextLong() );

        values.put("snapshotID", snapshotID);
        values.put("waveformID", waveformID);
        values.put("startOffset", startOffset);
        values.put("vPosition", region);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("ECGSnapshots", null, values);

        DBSyncUtils.markNewRowForSync(db, "ECGSnapshots", newRowId);

        // Returns the random snapshotID, not the row ID, because the lookup methods below select
        // by snapshotID.
        return snapshotID;
    }

    public void saveWaveformVPositionSelection( long waveformID, long startOffset, String vPosition )
    {
        ContentValues values = new ContentValues();

        Random random = new Random();

        // Each selection adds a new annotation row with its own random ID, so repeated selections
        // for one waveform accumulate rather than overwrite.
        values.put("annotationID", Math.abs( random.nextLong() ));
        values.put("waveformID", waveformID);
        values.put("startOffset", startOffset);
        values.put("annotationType", "vPosition");
        values.put("annotation", vPosition);

        // Insert the new row
        long newRowId = db.insert("ECGAnnotations", null, values);

        DBSyncUtils.markNewRowForSync(db, "ECGAnnotations", newRowId);
    }

    /*
        SNAPSHOT METADATA
     */
    public static class SnapshotMetadata
    {
        /**
         * Filled by getSnapshotMetadata from one joined row; patient fields stay null when no
         * patient is linked.
         */
        public long snapshotID;
        public long patientID;
        public String patientFirstName;
        public String patientLastName;
        public Date patientBirthDate;
        public String vPosition;
        public String note;
        public long waveformID;
        public Date snapshotTimestamp;
    }

    public SnapshotMetadata getSnapshotMetadata( long snapshotID )
    {
        // Stays null when no snapshot has this ID.
        SnapshotMetadata snapshot = null;

        // LEFT JOINs keep the snapshot row even without a linked waveform or patient.
        // datetime(..., 'localtime') converts the stored timestamp to local time in the same
        // yyyy-MM-dd HH:mm:ss shape that DATE_FORMAT parses.
        String sql = "SELECT Patients.patientID, " +
                "      Patients.firstName, " +
                "       Patients.lastName, " +
                "       Patients.birthDate, " +
                "       Snapshots.vPosition, " +
                "       Snapshots.note, " +
                "       Snapshots.waveformID, " +
                "      datetime(Snapshots.timestamp, 'localtime') " +
                "FROM ECGSnapshots Snapshots " +
                "LEFT JOIN ECGWaveforms Waveforms " +
                "ON Snapshots.waveformID = Waveforms.waveformID " +
                "LEFT JOIN Patients Patients " +
                "ON Waveforms.patientID = Patients.patientID WHERE " +
                "Snapshots.snapshotID = " + snapshotID;

        Cursor cursor = db.rawQuery(sql, null);

        if ( cursor.moveToFirst() ) {
            snapshot = new SnapshotMetadata();

            snapshot.snapshotID = snapshotID;
            snapshot.patientID = cursor.getLong( 0 );
            snapshot.patientFirstName = cursor.getString(1);
            snapshot.patientLastName = cursor.getString(2);
            // Birth dates are stored through getDateSQLFieldFromDate, so an empty stored value
            // comes back as null.
            snapshot.patientBirthDate = getDateFromSQLField(cursor.getString(3));
            snapshot.vPosition = cursor.getString( 4 );
            snapshot.note = cursor.getString( 5 );
            snapshot.waveformID = cursor.getLong( 6 );
            snapshot.snapshotTimestamp = getDateFromSQLField(cursor.getString( 7 ));
        }
        cursor.close();

        return snapshot;
    }

    /*
        FIND OR ADD PATIENT
     */
    public long findOrAddPatient(String firstName, String lastName, Date birthDate)
    {
        long patientID;

        String sql = "SELECT patientID FROM Patients WHERE firstName = ? AND " +
                "lastName = ? AND " +
                "birthDate = ?";

        // Names are trimmed both when matching and when inserting, so surrounding whitespace never
        // creates a second patient. Both names must be non-null because trim is called on them.
        Cursor sqlRows = db.rawQuery( sql, new String[] {firstName.trim(), lastName.trim(), getDateSQLFieldFromDate( birthDate )} );

        // If several rows match, the first one returned is used.
        boolean recordExists = sqlRows.moveToFirst();

        if ( recordExists ) {
            patientID = sqlRows.getLong( 0 );
        } else {
            Random random = new Random();
            // A new patient gets a random ID, as snapshots do, and that ID is returned to the
            // caller.
            patientID = Math.abs( random.nextLong() );

            ContentValues values = new ContentValues();
            values.put( "patientID", patientID );
            values.put( "firstName", firstName.trim() );
            values.put( "lastName", lastName.trim() );
            values.put( "birthDate", getDateSQLFieldFromDate( birthDate ) );
            long newRowId = db.insert( "Patients", null, values );
            DBSyncUtils.markNewRowForSync(db, "Patients", newRowId);
        }
        sqlRows.close();

        return patientID;
    }

    /*
        UPDATE SNAPSHOT METADATA
     */

    public void updateSnapshotMetadata( long snapshotID, long waveformID, String patientFirstName, String patientLastName, Date patientBirthDate, String notes )
    {
        // Save note first.
        ContentValues values = new ContentValues();
        // The note is saved first. The patient lookup or insert and the link to the waveform
        // follow.
        values.put( "note", notes );

        db.update( "ECGSnapshots", values, "snapshotID=" + snapshotID, null );

        DBSyncUtils.markExistingRowForSync(db, "ECGSnapshots", "snapshotID=" + snapshotID);

        // Save patient info.
        long patientID = findOrAddPatient(patientFirstName, patientLastName, patientBirthDate);

        // Finally, link patient to waveform
        values = new ContentValues();
        values.put( "patientID", patientID );
        // The waveform is re-pointed at this patient even if it was linked to a different one
        // before.
        db.update( "ECGWaveforms", values, "waveformID=" + waveformID, null );
        DBSyncUtils.markExistingRowForSync(db, "ECGWaveforms", "waveformID=" + waveformID);
    }

    /*
        GET SAVED SNAPSHOT LABEL
     */

    public String getSnapshotLabel( long snapshotID )
    {
        // The condition on Fragments.fragmentID in WHERE drops snapshots whose waveform has no
        // fragment 0, and for those the label stays empty.
        String sql = "SELECT Snapshots.snapshotID, " +
                "       datetime(Snapshots.timestamp, 'localtime'), " +
                "       Snapshots.vPosition, " +
                "       Snapshots.startOffset, " +
                "       Patients.firstName, " +
                "       Patients.lastName, " +
                "       Fragments.samplesPerSecond " +
                "FROM ECGSnapshots Snapshots " +
                "LEFT JOIN ECGWaveforms Waveforms " +
                "ON Snapshots.waveformID = Waveforms.waveformID " +
                "LEFT JOIN Patients Patients " +
                "ON Waveforms.patientID = Patients.patientID " +
                "LEFT JOIN ECGWaveformFragments Fragments " +
                "ON Snapshots.waveformID = Fragments.waveformID " +
                "WHERE Fragments.fragmentID = 0 " +
                "AND Snapshots.snapshotID = " + snapshotID;

        Cursor cursor = db.rawQuery( sql, null );

        String label = "";

        if ( cursor.moveToFirst() ) {
            String patientFirstName = cursor.getString( 4 );
            String patientLastName = cursor.getString( 5 );
            String vPosition = cursor.getString( 2 );
            String time = cursor.getString( 1 );
            long startOffset = cursor.getLong( 3 );
            // Integer division turns the sample offset into seconds: an offset of 7500 at 250
            // samples per second gives 30.
            label = getLabelFromColumns( patientFirstName, patientLastName, vPosition, time, startOffset/cursor.getLong( 6 ) );
        }
        cursor.close();

        return label;
    }

    /**
     * Builds labels of the form "First Last (vPosition) yyyy-MM-dd hh:mm AM".
     */
    private String getLabelFromColumns( String patientFirstName, String patientLastName, String vPosition, String rawTime, long timeOffsetInS )
    {
        String name = "UNKNOWN";

        // Both names must be present; with either one missing, the label uses UNKNOWN.
        if ( patientFirstName != null && !patientFirstName.isEmpty() && patientLastName != null && !patientLastName.isEmpty() ) {
            name = String.format( "%s %s", patientFirstName, patientLastName );
        }

        String time = "";
        Date timeDate = getDateFromSQLField(rawTime);
        if ( timeDate != null ) {
            // Re-formats the stored 24-hour time as a 12-hour clock with an AM/PM marker.
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd hh:mm a" );
            time = formatter.format( timeDate );
        }

        String vPositionAndTime = name;

        // A null vPosition is left out. The time is still appended, so an unparsable time leaves a
        // trailing space.
        if ( vPosition != null ) {
            vPositionAndTime += " (" + vPosition + ")";
        }

        vPositionAndTime += " " + time;

        return vPositionAndTime;
    }

    /*
        GET SAVED SNAPSHOTS
     */
    public Map<String, List> getSavedSnapshots()
    {
        // Labels are composed of patient first and last name (if entered),
        // V position and snapshot time.
        String sql = "SELECT Snapshots.snapshotID, " +
                "       datetime(Snapshots.timestamp, 'localtime'), " +
                "       Snapshots.vPosition, " +
                "       Snapshots.note, " +
                "       Snapshots.startOffset, " +
                "       Patients.firstName, " +
                "       Patients.lastName, " +
                "       Patients.birthDate, " +
                "       Fragments.samplesPerSecond, " +
                "       Fragments.numChannels " +
                "FROM ECGSnapshots Snapshots " +
                "LEFT JOIN ECGWaveforms Waveforms " +
                "ON Snapshots.waveformID = Waveforms.waveformID " +
                "LEFT JOIN Patients Patients " +
                "ON Waveforms.patientID = Patients.patientID " +
                "LEFT JOIN ECGWaveformFragments Fragments " +
                "ON Snapshots.waveformID = Fragments.waveformID " +
                "WHERE Fragments.fragmentID = 0 " +
                "ORDER BY Snapshots.timestamp DESC, " +
                "         Patients.firstName, " +
                "         Patients.lastName";
        // The three lists run in parallel: index n in each describes the same snapshot, newest
        // first, with ties ordered by first and last name.
        List<Long> snapshotIDs = new ArrayList<Long>();
        List<String> snapshotNames = new ArrayList<String>();
        List<Integer> snapshotNumberOfChannels = new ArrayList<Integer>();

        Cursor cursor = db.rawQuery( sql, null );

        if ( cursor.moveToFirst() ) {
            do {
                snapshotIDs.add( cursor.getLong( 0 ) );
                String patientFirstName = cursor.getString( 5 );
                String patientLastName = cursor.getString( 6 );
                String vPosition = cursor.getString( 2 );
                String time = cursor.getString( 1 );
                long startOffset = cursor.getLong( 4 );
                // Column 8 is fragment 0's samplesPerSecond and turns the sample offset into
                // seconds, as in getSnapshotLabel.
                snapshotNames.add( getLabelFromColumns( patientFirstName, patientLastName, vPosition, time, startOffset/cursor.getLong( 8 ) ) );
                snapshotNumberOfChannels.add( cursor.getInt( 9 ) );
            } while ( cursor.moveToNext() );
        }
        cursor.close();

        // Callers read the lists by these exact keys.
        Map<String, List> snapshots = new HashMap<String, List>();
        snapshots.put( "snapshotIDs", snapshotIDs );
        snapshots.put( "snapshotNames", snapshotNames );
        snapshots.put( "snapshotNumberOfChannels", snapshotNumberOfChannels );

        return snapshots;
    }

    /*
        Does snapshot exist?
     */
    public boolean snapshotExists( long snapshotID )
    {
        String sql = "SELECT Snapshots.snapshotID " +
                "FROM ECGSnapshots Snapshots " +
                "WHERE snapshotID = ?";

        // try-with-resources closes the cursor on every path, including the return.
        try ( Cursor sqlRows = db.rawQuery( sql, new String[] {String.valueOf(snapshotID)} ) ) {
            return ( sqlRows.getCount() >= 1 );
        }
    }

    /*
        LOAD SNAPSHOT FROM DB
     */
    public Waveform loadSnapshotFromDB(long snapshotID)
    {
        // Retrieve fragments with startOffset < snapshot startOffset.
        String sql = "SELECT Snapshots.snapshotID, " +
                "       Snapshots.waveformID, " +
                "       Snapshots.startOffset, " +
                "       Fragments.fragmentStartOffset, " +
                "       Fragments.fragmentLength, " +
                "       Fragments.samplesPerSecond, " +
                "       Fragments.numChannels, " +
                "       Fragments.waveform, " +
                "       Fragments.id, " +
                "       Fragments.encodingType " +
                "FROM ECGWaveformFragments Fragments " +
                "LEFT JOIN ECGSnapshots Snapshots " +
                "ON Snapshots.waveformID" +
                " = Fragments.waveformID " +
                "WHERE Snapshots.snapshotID = " + snapshotID + " " +
                "AND Fragments.fragmentStartOffset < Snapshots."
                + "startOffset " +
                "ORDER BY fragmentID";

        // Only fragments that start before the snapshot offset are fetched, in fragmentID order,
        // so samples are appended in recording order.
        Cursor sqlRows = db.rawQuery( sql, null );

        Waveform waveform = null;

        // With no matching fragment the method returns null, not an empty waveform.
        if (sqlRows.moveToFirst()) {
            int numChannels = sqlRows.getInt(6);
            // Channel count, scale and encoding come from the first row and apply to the whole
            // snapshot; 250 samples per second gives a zoom of 250 / 25 = 10.
            int zoom = sqlRows.getInt(5)/STANDARD_ZOOM_IN_MM_S;
            String encodingType = sqlRows.getString( 9 );

            long startOffset = sqlRows.getLong(2);
            long endOffset = startOffset;

            // Start 18 seconds worth of points before the snapshot's offset.
            startOffset -= ( sqlRows.getInt(5) * SNAPSHOT_LENGTH_IN_SECONDS );
            // The window starts SNAPSHOT_LENGTH_IN_SECONDS before the snapshot and is clamped at
            // 0: at offset 3000 and 250 samples per second, 3000 - 4500 becomes 0.
            startOffset = Math.max( startOffset, 0 );

            waveform = new SimpleWaveform( numChannels );
            waveform.setPointsPerMM( zoom );
            waveform.setEncodingType( encodingType );

            do {
                long fragmentStartOffset = sqlRows.getLong(3);
                long fragmentEndOffset = fragmentStartOffset + sqlRows.getLong(4);

                // Keeps only fragments that overlap the window between startOffset and endOffset
                // (the snapshot offset).
                if ( fragmentEndOffset >= startOffset && fragmentStartOffset <= endOffset ) {
                    // The head skip is startOffset - fragmentStartOffset and the tail skip is
                    // fragmentEndOffset - endOffset. A fragment covering 1000 to 1500 with a
                    // window of 1200 to 1400 skips 200 and 100, adding samples 200 to 399;
                    // negative skips for fragments inside the window become 0.
                    byte[] byteWaveform = sqlRows.getBlob( 7 );

                    // Add all points from the waveform byte array to the waveform object
                    addBytesToWaveform( byteWaveform, waveform, startOffset - fragmentStartOffset, fragmentEndOffset - endOffset );
                }

            } while ( sqlRows.moveToNext() );
        }
        sqlRows.close();

        return waveform;
    }
}
