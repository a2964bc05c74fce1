/*
 * Writes one analytics event as a row of the event log table, registers that row with the sync
 * bookkeeping through DBSyncUtils.markNewRowForSync, and returns the new row id.
 */
package com.meldetec.ecg.data.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.meldetec.ecg.data.db.sync.DBSyncUtils;

public class EventLogDBHelper {

    private SQLiteDatabase db;

    public EventLogDBHelper(MMDDatabase db) {
        this.db = db.getWritableDatabase();
    }

    public long saveEvent(String userTrackingID, String eventName, String properties) {
        ContentValues values = new ContentValues();
        values.put("userTrackingID", userTrackingID);
        values.put("eventName", eventName);
        values.put("payload", properties);
        // The row id that insert returns is what markNewRowForSync is given to locate the row.
        long id = db.insert(MMDDatabase.TABLE_NAME_EVENT_LOGS, null, values);

        //Setup the SYNC columns
        DBSyncUtils.markNewRowForSync(db, MMDDatabase.TABLE_NAME_EVENT_LOGS, id);

        return id;
    }
}
