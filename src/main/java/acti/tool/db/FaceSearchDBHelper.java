/*
 * Writes FaceEvent rows into the inherited before-table and keeps the inherited totalList in step
 * with each insert. In totalList, each formatted event time is a header entry followed by
 * "time,rowId" entries. addDataToTable runs a whole batch in one transaction under
 * beforeTableLock, and calls setData for each event to prepend it (earlier events) or append it.
 * During a new search, setData also tracks which list entry belongs to the event closest to
 * searchTime. getDataFromBeforeTable reads one row back by KEY_ID.
 */
package acti.tool.db;

import acti.data.struct.Event;
import acti.data.struct.FaceEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FaceSearchDBHelper extends SearchDBHelper {
    public FaceSearchDBHelper(Context context) {
        super(context);
        // These are assigned after super(context) returns, so they replace the superclass's column
        // lists; setData and getDataFromBeforeTable depend on these exact positions.
        Search_Event_Columns = new String[]{"KEY_ID", "ITEMID", "TIMEINUTC", "TIME", "CODE", "DEVICEID", "SRCTYPE", "SUBJECTNUMBER", "SUBJECTNAME", "CONFIDENCE"};
        SnapShot_Colums = new String[]{"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
    }

    @Override
    public void addDataToTable(ArrayList<Event> addList, boolean isEarlier) {
        synchronized (this.beforeTableLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("PRAGMA synchronous=OFF");
            db.beginTransaction();
            // Walking the batch backwards while each event is prepended leaves the events in
            // totalList in the same relative order as in addList.
            if (isEarlier) {
                for (int index = addList.size() - 1; index >= 0; index--) {
                    setData(addList.get(index), db, isEarlier);
                }
            } else {
                for (int index = 0; index < addList.size(); index++) {
                    setData(addList.get(index), db, isEarlier);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.execSQL("PRAGMA synchronous=NORMAL");
        }
    }

    private void setData(Event event, SQLiteDatabase db, boolean isPastEvent) {
        ContentValues values = new ContentValues();
        FaceEvent faceEvent = (FaceEvent) event;
        values.put(Search_Event_Columns[1], faceEvent.itemId);
        values.put(Search_Event_Columns[2], faceEvent.TimeInUTC);
        values.put(Search_Event_Columns[3], faceEvent.Time);
        values.put(Search_Event_Columns[4], faceEvent.code);
        values.put(Search_Event_Columns[5], faceEvent.deviceId);
        values.put(Search_Event_Columns[6], faceEvent.type);
        values.put(Search_Event_Columns[7], faceEvent.SubjectNumber);
        values.put(Search_Event_Columns[8], faceEvent.SubjectName);
        values.put(Search_Event_Columns[9], faceEvent.Confidence);
        beforeTableCount = db.insert(BeforeTableName, null, values);

        String timeInUtc = sdf.format(event.TimeInUTC);
        // For example, two events with the same formatted second and row ids 5 and 6 give [t,
        // "t,5", "t,6"].
        if (this.totalList.size() <= 0) {
            totalList.add(0, timeInUtc);
            totalList.add(1, timeInUtc + "," + String.valueOf(beforeTableCount));
        } else {
            // The time to match is taken from the end being joined: the first entry for past
            // events, which setData always leaves as a header, or otherwise the part of the last
            // entry before its comma.
            String lastEvent = (isPastEvent) ?
                    ((totalList.get(0).indexOf(",") != -1) ? totalList.get(0).substring(0, totalList.indexOf(",")) : totalList.get(0)) :
                    ((totalList.get(totalList.size() - 1).indexOf(",") != -1) ? totalList.get(totalList.size() - 1).substring(0, totalList.get(totalList.size() - 1).indexOf(",")) : totalList.get(totalList.size() - 1));
            if (lastEvent.equals(timeInUtc)) {
                // A new row for the first header goes at index 1, so nearestEventIndex moves up by
                // one and still points at the same entry.
                if (isPastEvent) {
                    totalList.add(1, timeInUtc + "," + String.valueOf(beforeTableCount));
                    nearestEventIndex++;
                } else {
                    totalList.add(totalList.size(), timeInUtc + "," + String.valueOf(beforeTableCount));
                }
            } else {
                // A new time at the front adds both a header and a row, which shifts every
                // existing entry, and nearestEventIndex, by two.
                if (isPastEvent) {
                    totalList.add(0, timeInUtc);
                    totalList.add(1, timeInUtc + "," + String.valueOf(beforeTableCount));
                    nearestEventIndex += 2;
                } else {
                    totalList.add(totalList.size(), timeInUtc);
                    totalList.add(totalList.size(), timeInUtc + "," + String.valueOf(beforeTableCount));
                }
            }
        }
        if (isNewSearch) {
            // A nearestEventTime of 0 means none has been chosen yet. Example: with searchTime
            // 1000 and the nearest so far at 900, an event at 1050 is 50 away against 100, so it
            // becomes nearest and its row entry index is stored.
            if (nearestEventTime == 0 || ((Math.abs(searchTime - event.TimeInUTC) < Math.abs(searchTime - nearestEventTime)))) {
                if (isPastEvent) nearestEventIndex = 1;
                else nearestEventIndex = totalList.size() - 1;
                nearestEventTime = event.TimeInUTC;
            }
        }
    }

    @Override
    public Event getDataFromBeforeTable(String _id) {
        synchronized (beforeTableLock) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(BeforeTableName, Search_Event_Columns,
                    "KEY_ID = ?",
                    new String[]{_id}, null, null, "KEY_ID", null);
            int[] index_Search_Event_Columns = new int[Search_Event_Columns.length];
            for (int i = 0; i < Search_Event_Columns.length; i++) {
                index_Search_Event_Columns[i] = cursor.getColumnIndex(Search_Event_Columns[i]);
            }
            FaceEvent fe = new FaceEvent();
            // If no row matches, the result is a FaceEvent with constructor defaults rather than
            // null.
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                fe.rowIndex = Integer.valueOf(cursor.getString(index_Search_Event_Columns[0]));
                fe.itemId = cursor.getString(index_Search_Event_Columns[1]);
                fe.TimeInUTC = cursor.getLong(index_Search_Event_Columns[2]);
                fe.Time = cursor.getString(index_Search_Event_Columns[3]);
                fe.code = cursor.getString(index_Search_Event_Columns[4]);
                fe.deviceId = cursor.getString(index_Search_Event_Columns[5]);
                fe.type = cursor.getString(index_Search_Event_Columns[6]);
                fe.SubjectNumber = cursor.getString(index_Search_Event_Columns[7]);
                fe.SubjectName = cursor.getString(index_Search_Event_Columns[8]);
                fe.Confidence = cursor.getString(index_Search_Event_Columns[9]);
            }
            cursor.close();
            return fe;
        }
    }

    /**
     * Snapshots are not kept for these events, and the getter below always returns null.
     */
    @Override
    public void addSnapshotToPortTable(String _id, long time, byte[] snapshot) {
    }

    @Override
    public byte[] getSnapshotFromPortTable(String _id, long time) {
        return null;
    }
}
