/*
 * Stores license-plate search results in the shared before-event table and keeps the inherited
 * date-grouped index of the stored rows up to date. addDataToTable writes a batch inside one
 * transaction. For each event, setData inserts the row and then updates the inherited totalList,
 * nearestEventIndex and nearestEventTime, so createTable must have run first to create the table
 * and allocate totalList. getDataFromBeforeTable reads one row back by its key. Snapshot storage
 * is left empty for this event kind.
 */
package acti.tool.db;

import acti.data.struct.Event;
import acti.data.struct.PlateEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PlateSearchDBHelper extends SearchDBHelper {
	
	public PlateSearchDBHelper(Context context) {
		super(context);
		// The first entry of each array must be KEY_ID, because the base class makes it the
		// primary key and the insert and read code here address columns by index, skipping or
		// reading index 0 as the key.
		Search_Event_Columns = new String[] {"KEY_ID","ITEMID","TIMEINUTC","TIME","CODE","DEVICEID","SRCTYPE","CONFIDENCE","LICENSEPLATENUMBER"};
		SnapShot_Colums = new String[]{"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
	}

	@Override
	public void addDataToTable(ArrayList<Event> eventList, boolean reverse) {
		synchronized (beforeTableLock) {
			SQLiteDatabase db = getWritableDatabase();
			
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			
			// In reverse mode the batch is walked from its end because each row is placed at the
			// front of its date group, so the finished index keeps the batch's own order.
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

	private void setData(Event ev, SQLiteDatabase db, boolean reverse) {
		ContentValues cv = new ContentValues();
		PlateEvent event = (PlateEvent)ev;
		
		cv.put(Search_Event_Columns[1], event.itemId);
		cv.put(Search_Event_Columns[2], event.TimeInUTC);
		cv.put(Search_Event_Columns[3], event.Time);
		cv.put(Search_Event_Columns[4], event.code);
		cv.put(Search_Event_Columns[5], event.deviceId);
		cv.put(Search_Event_Columns[6], event.type);
		cv.put(Search_Event_Columns[7], event.confidence);
		cv.put(Search_Event_Columns[8], event.licensePlateNumber);

		// insert returns the new rowid, which KEY_ID aliases as an INTEGER PRIMARY KEY column, or
		// -1 on failure; that id is both kept as beforeTableCount and written into the index
		// entry.
		beforeTableCount = db.insert(BeforeTableName, null, cv);
		
		// totalList holds a date header followed by "date,rowId" entries for that date
		String date = sdf.format(Long.valueOf(ev.TimeInUTC));
		// Forward example: rows 1 and 2 on day D1, then row 3 on day D2, give [D1, "D1,1", "D1,2",
		// D2, "D2,3"]; a new header is added only when the event's date differs from the edge
		// entry's date.
		if(totalList.size() <= 0)
		{
			totalList.add(0, date);
			totalList.add(1, date + "," + String.valueOf(beforeTableCount));
		}
		else{
			
			String edgeDate = "";
			// The edge date is taken from the front of the list in reverse mode and from the back
			// otherwise, and a "date,rowId" entry is cut at its comma.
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
					// Inserting at index 1 shifts every later entry down by one, so
					// nearestEventIndex is bumped to keep pointing at the same row; the
					// header-plus-entry case below shifts by two.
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
			// A nearestEventTime of 0 means no row has been picked yet; otherwise a row wins only
			// if it is strictly closer to searchTime, so on a tie the row processed first is kept.
			// The winner's index is 1 when it was just prepended, or the last slot when it was
			// appended, replacing the shift made above.
			if((nearestEventTime == 0) || (Math.abs(searchTime - ev.TimeInUTC)) < (Math.abs(searchTime - nearestEventTime)))
			{
				if(reverse)
				{
					nearestEventIndex = 1;
					nearestEventTime = ev.TimeInUTC;
				}
				else
				{
					nearestEventIndex = totalList.size() - 1;
					nearestEventTime = ev.TimeInUTC;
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
				columnIndex[i] = cursor.getColumnIndex(Search_Event_Columns[i]);

			PlateEvent event = new PlateEvent();			
			// When no row has the key, the method still returns a PlateEvent with its fields
			// unset, not null.
			if(cursor.getCount() > 0)
			{
				cursor.moveToPosition(0);
				event.rowIndex = Integer.valueOf(cursor.getString(columnIndex[0]));
				event.itemId = cursor.getString(columnIndex[1]);
				event.TimeInUTC = cursor.getLong(columnIndex[2]);
				event.Time = cursor.getString(columnIndex[3]);
				event.code = cursor.getString(columnIndex[4]);
				event.deviceId = cursor.getString(columnIndex[5]);
				event.type = cursor.getString(columnIndex[6]);
				event.confidence = cursor.getString(columnIndex[7]);
				event.licensePlateNumber = cursor.getString(columnIndex[8]);
			}
			cursor.close();
	        return event;
		}
	}

	@Override
	public void addSnapshotToPortTable(String camDeviceId, long eventTime, byte[] snapshot) {
		//Snapshots are not stored for plate events
	}

	/**
	 * Returns null, the same value SearchEventDBHelper gives when no snapshot row matches.
	 */
	@Override
	public byte[] getSnapshotFromPortTable(String camDeviceId, long eventTime) {
		//Snapshots are not stored for plate events
		return null;
	}

	

}
