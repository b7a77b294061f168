/*
 * Does the same bookkeeping as the face helper, but for NetworkDIOEvent rows with device, time,
 * IO, port, code and item columns. addDataToTable inserts a batch in one transaction while holding
 * beforeTableLock. For each row, setData records a header entry per formatted time and a
 * "time,rowId" entry in totalList, and updates nearestEventIndex during a new search.
 * getDataFromBeforeTable rebuilds one event from its KEY_ID, and snapshot storage does nothing
 * here.
 */
package acti.tool.db;

import acti.data.struct.Event;
import acti.data.struct.NetworkDIOEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class NetworkDIOSearchDBHelper extends SearchDBHelper {
    public NetworkDIOSearchDBHelper(Context context) {
        super(context);
        // DEVICEID is column 1 and ITEMID is last here, which is a different order from the face
        // helper; both index-based methods below rely on this order.
        Search_Event_Columns = new String[]{"KEY_ID", "DEVICEID", "TIMEINUTC", "TIME", "IO", "PORT", "CODE", "ITEMID"};
        SnapShot_Colums = new String[]{"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
    }

    @Override
    public void addDataToTable(ArrayList<Event> addList, boolean isEarlier) {
        synchronized (this.beforeTableLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("PRAGMA synchronous=OFF");
            db.beginTransaction();

            // Prepending from the last event back to the first keeps totalList in the same order
            // as addList.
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
        // Any non-NetworkDIOEvent in the batch makes this cast throw ClassCastException.
        NetworkDIOEvent networkDIOEvent = (NetworkDIOEvent) event;
        values.put(Search_Event_Columns[1], networkDIOEvent.deviceId);
        values.put(Search_Event_Columns[2], networkDIOEvent.TimeInUTC);
        values.put(Search_Event_Columns[3], networkDIOEvent.Time);
        values.put(Search_Event_Columns[4], networkDIOEvent.io);
        values.put(Search_Event_Columns[5], networkDIOEvent.port);
        values.put(Search_Event_Columns[6], networkDIOEvent.code);
        values.put(Search_Event_Columns[7], networkDIOEvent.itemId);
        // insert returns the new row id, or -1 if the row could not be written, and this value is
        // what goes into the "time,rowId" entry.
        beforeTableCount = db.insert(BeforeTableName, null, values);

        String timeInUtc = sdf.format(event.TimeInUTC);
        if (this.totalList.size() <= 0) {
            totalList.add(0, timeInUtc);
            totalList.add(1, timeInUtc + "," + String.valueOf(beforeTableCount));
        } else {
            // Index 0 is always a header after setData runs, so past events compare against it
            // directly; appended events compare against the time part of the last entry.
            String lastEvent = (isPastEvent) ?
                    ((totalList.get(0).indexOf(",") != -1) ? totalList.get(0).substring(0, totalList.indexOf(",")) : totalList.get(0)) :
                    ((totalList.get(totalList.size() - 1).indexOf(",") != -1) ? totalList.get(totalList.size() - 1).substring(0, totalList.get(totalList.size() - 1).indexOf(",")) : totalList.get(totalList.size() - 1));
            if (lastEvent.equals(timeInUtc)) {
                if (isPastEvent) {
                    totalList.add(1, timeInUtc + "," + String.valueOf(beforeTableCount));
                    // Inserting at index 1 pushes every later entry back one, so the remembered
                    // nearest index is bumped to keep pointing at it.
                    nearestEventIndex++;
                } else {
                    totalList.add(totalList.size(), timeInUtc + "," + String.valueOf(beforeTableCount));
                }
            } else {
                if (isPastEvent) {
                    totalList.add(0, timeInUtc);
                    totalList.add(1, timeInUtc + "," + String.valueOf(beforeTableCount));
                    // The header and row added at the front move all older entries back by two.
                    nearestEventIndex += 2;
                } else {
                    totalList.add(totalList.size(), timeInUtc);
                    totalList.add(totalList.size(), timeInUtc + "," + String.valueOf(beforeTableCount));
                }
            }
        }

        if (isNewSearch) {
            // An event replaces the current nearest only when it is strictly closer to searchTime,
            // so on a tie the earlier-processed event is kept.
            if (nearestEventTime == 0 || ((Math.abs(searchTime - event.TimeInUTC) < Math.abs(searchTime - nearestEventTime)))) {
                // The row just added is at index 1 when prepended and at the last index when
                // appended.
                if (isPastEvent) nearestEventIndex = 1;
                else nearestEventIndex = totalList.size() - 1;
                nearestEventTime = event.TimeInUTC;
            }
        }
    }

    @Override
    public Event getDataFromBeforeTable(String _id) {
        synchronized (this.beforeTableLock) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(BeforeTableName, Search_Event_Columns,
                    "KEY_ID = ?",
                    new String[]{_id}, null, null, "KEY_ID", null);
            int[] index_Search_Event_Columns = new int[Search_Event_Columns.length];
            for (int i = 0; i < Search_Event_Columns.length; i++) {
                index_Search_Event_Columns[i] = cursor.getColumnIndex(Search_Event_Columns[i]);
            }
            NetworkDIOEvent networkDIOEvent = new NetworkDIOEvent();
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                // table is set to 2 only when a matching row is found; an unmatched id returns an
                // event with default fields.
                networkDIOEvent.table = 2;
                networkDIOEvent.rowIndex = Integer.valueOf(cursor.getString(index_Search_Event_Columns[0]));
                networkDIOEvent.deviceId = cursor.getString(index_Search_Event_Columns[1]);
                networkDIOEvent.TimeInUTC = cursor.getLong(index_Search_Event_Columns[2]);
                networkDIOEvent.Time = cursor.getString(index_Search_Event_Columns[3]);
                networkDIOEvent.io = cursor.getString(index_Search_Event_Columns[4]);
                networkDIOEvent.port = cursor.getString(index_Search_Event_Columns[5]);
                networkDIOEvent.code = cursor.getString(index_Search_Event_Columns[6]);
                networkDIOEvent.itemId = cursor.getString(index_Search_Event_Columns[7]);
            }
            cursor.close();
            return networkDIOEvent;
        }
    }

    /**
     * This helper keeps no port snapshots; the getter below always returns null.
     */
    @Override
    public void addSnapshotToPortTable(String _id, long time, byte[] snapshot) {
    }

    @Override
    public byte[] getSnapshotFromPortTable(String _id, long time) {
        return null;
    }
}
