package com.meldetec.ecg.data.db.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

/**
 * Flags rows for upload by setting SYNC_GENERATION to -1 and SYNC_STATUS to "LocalOnly". Every
 * table passed here needs an "id" column and these SYNC_* columns.
 */
public class DBSyncUtils {
    /**
     * Marks a new row in the database to be synchronized for the first time
     * @param dbp The database to write to
     * @param tableName The name of the table (used by the database)
     * @param rowID The ID of the new row in the database
     */
    public static void markNewRowForSync(SQLiteDatabase dbp, String tableName, long rowID) {
        ContentValues values = new ContentValues();

        // Only new rows get a UUID here; the re-marking methods below keep the one already stored.
        values.put("SYNC_UUID", UUID.randomUUID().toString());
        values.put("SYNC_GENERATION", -1);
        values.put("SYNC_STATUS", "LocalOnly");

        String whereClause = "id=" + rowID;

        dbp.update(tableName, values, whereClause, null);
    }

    /**
     * Marks existing rows in the database to be synchronized again
     * @param dbp The database to write to
     * @param tableName The name of the table (used by the database)
     * @param whereClause The criteria selecting the rows to be marked
     */
    public static void markExistingRowForSync(SQLiteDatabase dbp, String tableName, String whereClause) {
        ContentValues values = new ContentValues();
        values.put("SYNC_GENERATION", -1);
        values.put("SYNC_STATUS", "LocalOnly");

        // A null whereClause marks every row in the table.
        dbp.update(tableName, values, whereClause, null);
    }

    /**
     * Marks all existing rows in all tables to be synchronized again
     * @param dbp The database to write to
     * @param tableNames The names of all tables in the database
     */
    public static void markAllExistingRowsForSync(SQLiteDatabase dbp, String[] tableNames) {
        ContentValues values = new ContentValues();
        values.put("SYNC_GENERATION", -1);
        values.put("SYNC_STATUS", "LocalOnly");

        // An empty array leaves the database unchanged.
        for( int i = 0; i < tableNames.length; i++ ) {
            dbp.update(tableNames[i], values, null, null);
        }
    }

}
