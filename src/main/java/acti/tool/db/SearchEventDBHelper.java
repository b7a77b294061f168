/*
 * Stores general camera search events in the before table and keeps their snapshots in the port
 * snapshot table. addDataToTable inserts a batch in one transaction; for each event, setData
 * writes a CameraEvent row and updates the inherited date-grouped totalList and nearest-event
 * position. getDataFromBeforeTable maps one row back into a CameraEvent by its key.
 * addSnapshotToPortTable and getSnapshotFromPortTable store and look up image bytes by device id
 * and event time, and createTable must have run first so the tables and totalList exist.
 */
package acti.tool.db;

import acti.data.struct.CameraEvent;
import acti.data.struct.Event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SearchEventDBHelper extends SearchDBHelper {

	public SearchEventDBHelper(Context context) {
		super(context);
		// This column order differs from the plate helper (TIME_IN_UTC is index 4 here), and
		// setData and getDataFromBeforeTable address columns by index, so all three must change
		// together.
		Search_Event_Columns = new String[] {"KEY_ID", "ID", "DEVICE_ID", "TIME", "TIME_IN_UTC", "BIAS", 
							"DAY_LOGHT_BIAS", "STREAM_ID", "CODE", "LICENSEPLATENUMBER", "CONFIDENCE", "IDENTIFICATION",
							"TEMPERATURE", "UNIT", "SENDER", "PORT"};
		SnapShot_Colums = new String[]{"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
		}

	@Override
	public void addDataToTable(ArrayList<Event> eventList, boolean reverse) {
		
		synchronized (beforeTableLock) {
			
			SQLiteDatabase db = getWritableDatabase();
			
			// Sync waits are off for the length of the batch so the inserts run faster, and set
			// back to NORMAL after the transaction ends.
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			
			// Reverse mode walks the batch from its end because each row is placed at the front of
			// its date group, which leaves the index in the batch's own order.
			if(reverse)
			{
				for(int i=eventList.size()-1;i>=0;i--)
				{
					setData(eventList.get(i),db,reverse);
				}
			}
			else
			{
				for(int i=0;i<eventList.size();i++)
				{
					setData(eventList.get(i),db,reverse);
				}
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}

	/**
	 * Every event passed in must be a CameraEvent, or the casts below throw.
	 */
	private void setData(Event eve, SQLiteDatabase db, boolean reverse) {

		ContentValues cv = new ContentValues();
		
		cv.put(Search_Event_Columns[1], ((CameraEvent)eve).id);
		cv.put(Search_Event_Columns[2], eve.deviceId);
		cv.put(Search_Event_Columns[3], eve.Time);
		cv.put(Search_Event_Columns[4], eve.TimeInUTC);
		cv.put(Search_Event_Columns[5], ((CameraEvent)eve).Bias);
		cv.put(Search_Event_Columns[6], ((CameraEvent)eve).DaylightBias);
		cv.put(Search_Event_Columns[7], ((CameraEvent)eve).streamId);
		cv.put(Search_Event_Columns[8], ((CameraEvent)eve).code);
		cv.put(Search_Event_Columns[9], ((CameraEvent)eve).licensePlateNumber);
		cv.put(Search_Event_Columns[10], ((CameraEvent)eve).confidence);
		cv.put(Search_Event_Columns[11], ((CameraEvent)eve).Identification_SN);
		cv.put(Search_Event_Columns[12], ((CameraEvent)eve).temperature);
		cv.put(Search_Event_Columns[13], ((CameraEvent)eve).unit);
		cv.put(Search_Event_Columns[14], ((CameraEvent)eve).sender);
		cv.put(Search_Event_Columns[15], ((CameraEvent)eve).port);

		// insert returns the new rowid, which the INTEGER PRIMARY KEY column KEY_ID aliases, or -1
		// on failure; the same id goes into the index entry.
		beforeTableCount = db.insert(BeforeTableName, null, cv);
		
		// totalList holds a date header followed by "date,rowId" entries for that date
		String date = sdf.format(Long.valueOf(eve.TimeInUTC));
		// Reverse example with isNewSearch false: starting from [D2, "D2,7"] and nearestEventIndex
		// 1, a D2 row 8 gives [D2, "D2,8", "D2,7"] and index 2, then a D1 row 9 gives [D1, "D1,9",
		// D2, "D2,8", "D2,7"] and index 4, still pointing at row 7.
		if(totalList.size() <= 0)
		{
			totalList.add(0, date);
			totalList.add(1, date + "," + String.valueOf(beforeTableCount));
		}
		else{
			
			String edgeDate = "";
			if(reverse)
			{
				if(totalList.get(0).indexOf(",") != -1)
					edgeDate = totalList.get(0).substring(0,totalList.indexOf(","));
				else
					edgeDate = totalList.get(0);
			}
			else
			{
				if(totalList.get(totalList.size()-1).indexOf(",") != -1)
					edgeDate = totalList.get(totalList.size()-1).substring(0,totalList.get(totalList.size()-1).indexOf(","));
				else
					edgeDate = totalList.get(totalList.size()-1);
				
			}

			if(edgeDate.equals(date))
			{
				if(reverse)
				{
					totalList.add(1, date + "," + String.valueOf(beforeTableCount));
					nearestEventIndex++;
				}
				else
				{
					totalList.add(totalList.size(), date + "," + String.valueOf(beforeTableCount));
				}
			}
			else
			{
				if(reverse)
				{
					totalList.add(0, date);
					totalList.add(1, date + "," + String.valueOf(beforeTableCount));
					nearestEventIndex+=2;
				}
				else
				{
					totalList.add(totalList.size(), date);
					totalList.add(totalList.size(), date + "," + String.valueOf(beforeTableCount));
				}
			}
		}
		
		if(isNewSearch)
		{
			// A nearestEventTime of 0 means nothing has been picked yet. A later row replaces the
			// pick only when it is strictly closer to searchTime, and its index (1 when prepended,
			// the last slot when appended) replaces the shift made above.
			if((nearestEventTime == 0) || (Math.abs(searchTime - eve.TimeInUTC)) < (Math.abs(searchTime - nearestEventTime)))
			{
				if(reverse)
				{
					nearestEventIndex = 1;
					nearestEventTime = eve.TimeInUTC;
				}
				else
				{
					nearestEventIndex = totalList.size() - 1;
					nearestEventTime = eve.TimeInUTC;
				}
			}
		}
	}



	@Override
	public Event getDataFromBeforeTable(String rowKey) {
		synchronized (beforeTableLock) {

			SQLiteDatabase d = this.getWritableDatabase();
			Cursor cursor = d.query(
					BeforeTableName, 
					Search_Event_Columns, 
					"KEY_ID = ?", 
					new String[]{rowKey}, 
					null, 
					null, 
					"KEY_ID", 
					null);
		
			int[] columnIndex = new int[Search_Event_Columns.length];
			
			for(int i=0;i<Search_Event_Columns.length;i++)
			{
				columnIndex[i] = cursor.getColumnIndex(Search_Event_Columns[i]);
			}

			
			
			CameraEvent event = new CameraEvent();
			
			// When no row has the key, the method returns a CameraEvent with its fields unset
			// rather than null.
			if(cursor.getCount() > 0)
			{
				cursor.moveToPosition(0);
				event.rowIndex = Integer.valueOf(cursor.getString(columnIndex[0]));
				event.id = cursor.getString(columnIndex[1]);
				event.deviceId = cursor.getString(columnIndex[2]);
				event.Time = cursor.getString(columnIndex[3]);
				event.TimeInUTC = cursor.getLong(columnIndex[4]);
				event.Bias = cursor.getString(columnIndex[5]);
				event.DaylightBias = cursor.getString(columnIndex[6]);
				event.streamId = cursor.getString(columnIndex[7]);
				event.code = cursor.getString(columnIndex[8]);
				event.licensePlateNumber = cursor.getString(columnIndex[9]);
				event.confidence = cursor.getString(columnIndex[10]);
				event.Identification_SN = cursor.getString(columnIndex[11]);
				event.temperature = cursor.getString(columnIndex[12]);
				event.unit = cursor.getString(columnIndex[13]);
				event.sender = cursor.getString(columnIndex[14]);
				event.port = cursor.getString(columnIndex[15]);
			}
			cursor.close();
	        return event;
		}
	}

	/**
	 * Each call adds a new row without checking for an existing row with the same device and time;
	 * the lookup below returns the one with the lowest KEY_ID.
	 */
	@Override
	public void addSnapshotToPortTable(String camDeviceId, long time, byte[] snapshotData) {
		synchronized (portSnapshotLock) {
			
			SQLiteDatabase db = getWritableDatabase();
			
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			
			ContentValues cv = new ContentValues();
			cv.put(SnapShot_Colums[1], camDeviceId);
			cv.put(SnapShot_Colums[2], time);
			cv.put(SnapShot_Colums[3], snapshotData);

			db.insert(PortSnapshotTableName, null, cv);
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}

	@Override
	public byte[] getSnapshotFromPortTable(String camDeviceId, long time) {
		synchronized (portSnapshotLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// The time is written into the selection as a number while the device id is bound as
			// an argument, and ordering by KEY_ID makes the first match the earliest stored.
			Cursor cursor = db.query(PortSnapshotTableName, 
					SnapShot_Colums, 
					"EVENT_TIME="+String.valueOf(time)+" AND DEVICE_ID=?", 
					new String[]{String.valueOf(camDeviceId)}, 
					null, 
					null, 
					"KEY_ID", 
					null);

			int[] columnIndex = new int[SnapShot_Colums.length];
			
			for(int i=0;i<SnapShot_Colums.length;i++)
				columnIndex[i] = cursor.getColumnIndex(SnapShot_Colums[i]);
			
			// Returns an empty array when a row exists but its blob is null, and null when no row
			// matches, so callers can tell a row stored without data from no row at all.
			if(cursor.getCount() > 0)
			{
				cursor.moveToPosition(0);
				byte[] snapshotData = cursor.getBlob(columnIndex[3]);
				cursor.close();
				if(snapshotData == null)
					return new byte[0];
				else
					return snapshotData;
			}
			else{
				cursor.close();
				return null;
			}
		}
	}

}
