package acti.tool.db;

import acti.data.struct.Event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * A search helper that keeps the search results in the before table, one row an event, and
 * snapshots in the port snapshot table. Subclasses map their event type to and from a row.
 */
public abstract class BeforeTableSearchDBHelper extends SearchDBHelper {

	protected BeforeTableSearchDBHelper(Context context) {
		super(context);
	}

	/**
	 * Puts the columns of the event's own type, from index 5 on.
	 */
	protected abstract void putValues(Event eve, ContentValues cv);

	/**
	 * An event of the helper's type with only default fields.
	 */
	protected abstract Event newEvent();

	/**
	 * Reads the columns of the event's own type, from index 5 on, from the cursor's row.
	 */
	protected abstract void readValues(Cursor cursor, Event eve);

	/**
	 * The row of an event, without its key.
	 */
	private ContentValues toValues(Event eve) {
		ContentValues cv = new ContentValues();
		cv.put(Search_Event_Columns[1], eve.deviceId);
		cv.put(Search_Event_Columns[2], eve.itemId);
		cv.put(Search_Event_Columns[3], eve.Time);
		cv.put(Search_Event_Columns[4], eve.TimeInUTC);
		putValues(eve, cv);
		return cv;
	}

	/**
	 * The event of the cursor's first row; an event with only default fields when no row matched.
	 */
	private Event fromCursor(Cursor cursor) {
		Event event = newEvent();
		if (cursor.moveToFirst()) {
			event.rowIndex = cursor.getInt(cursor.getColumnIndex(Search_Event_Columns[0]));
			event.deviceId = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[1]));
			event.itemId = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[2]));
			event.Time = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[3]));
			event.TimeInUTC = cursor.getLong(cursor.getColumnIndex(Search_Event_Columns[4]));
			readValues(cursor, event);
		}
		return event;
	}

	@Override
	public void addDataToTable(ArrayList<Event> eventList, boolean reverse) {
		synchronized (beforeTableLock) {
			SQLiteDatabase db = getWritableDatabase();
			// Durable syncing is off only for this batch; all rows are committed in one
			// transaction before NORMAL is restored.
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			// Prepending in reverse while walking from the end keeps totalList in eventList order.
			if (reverse) {
				for (int i = eventList.size() - 1; i >= 0; i--) {
					setData(eventList.get(i), db, reverse);
				}
			} else {
				for (int i = 0; i < eventList.size(); i++) {
					setData(eventList.get(i), db, reverse);
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}

	/**
	 * Inserts one row, then records it in totalList: a date header followed by "date,rowId"
	 * entries for that date. Later events go to the tail, earlier ones right after the head
	 * header.
	 */
	private void setData(Event eve, SQLiteDatabase db, boolean reverse) {
		beforeTableCount = db.insert(BeforeTableName, null, toValues(eve));

		String date = sdf.format(Long.valueOf(eve.TimeInUTC));
		if (totalList.size() <= 0) {
			totalList.add(0, date);
			totalList.add(1, date + "," + String.valueOf(beforeTableCount));
		} else {
			String edge = reverse ? totalList.get(0) : totalList.get(totalList.size() - 1);
			if (edge.indexOf(",") != -1) {
				edge = edge.substring(0, edge.indexOf(","));
			}
			if (edge.equals(date)) {
				if (reverse) {
					totalList.add(1, date + "," + String.valueOf(beforeTableCount));
					nearestEventIndex++;
				} else {
					totalList.add(totalList.size(), date + "," + String.valueOf(beforeTableCount));
				}
			} else {
				if (reverse) {
					totalList.add(0, date);
					totalList.add(1, date + "," + String.valueOf(beforeTableCount));
					nearestEventIndex += 2;
				} else {
					totalList.add(totalList.size(), date);
					totalList.add(totalList.size(), date + "," + String.valueOf(beforeTableCount));
				}
			}
		}

		if (isNewSearch) {
			// Only a strictly closer event replaces the nearest one; 0 means none yet.
			if (nearestEventTime == 0 || Math.abs(searchTime - eve.TimeInUTC) < Math.abs(searchTime - nearestEventTime)) {
				nearestEventIndex = reverse ? 1 : totalList.size() - 1;
				nearestEventTime = eve.TimeInUTC;
			}
		}
	}

	@Override
	public Event getDataFromBeforeTable(String rowKey) {
		synchronized (beforeTableLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query(BeforeTableName, Search_Event_Columns, "KEY_ID = ?", new String[]{rowKey}, null, null, "KEY_ID", null);
			Event event = fromCursor(cursor);
			cursor.close();
			return event;
		}
	}

	@Override
	public void addSnapshotToPortTable(String camDeviceId, long time, byte[] snapshotData) {
		synchronized (portSnapshotLock) {
			ContentValues cv = new ContentValues();
			cv.put(SnapShot_Colums[1], camDeviceId);
			cv.put(SnapShot_Colums[2], time);
			cv.put(SnapShot_Colums[3], snapshotData);
			getWritableDatabase().insert(PortSnapshotTableName, null, cv);
		}
	}

	/**
	 * Returns null when no snapshot is stored, an empty array when the stored blob is null, and
	 * the bytes otherwise. The earliest stored snapshot wins.
	 */
	@Override
	public byte[] getSnapshotFromPortTable(String camDeviceId, long time) {
		synchronized (portSnapshotLock) {
			Cursor cursor = getWritableDatabase().query(PortSnapshotTableName, SnapShot_Colums,
					"EVENT_TIME = CAST(? AS INTEGER) AND DEVICE_ID = ?", new String[]{String.valueOf(time), String.valueOf(camDeviceId)},
					null, null, "KEY_ID", null);
			byte[] snapshotData = null;
			if (cursor.moveToFirst()) {
				snapshotData = cursor.getBlob(cursor.getColumnIndex(SnapShot_Colums[3]));
				if (snapshotData == null) {
					snapshotData = new byte[0];
				}
			}
			cursor.close();
			return snapshotData;
		}
	}
}
