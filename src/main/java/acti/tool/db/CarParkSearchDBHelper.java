package acti.tool.db;

import acti.data.struct.Event;
import acti.data.struct.ParkEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Car park search results go into the before table, and snapshots into the port snapshot table.
 */
public class CarParkSearchDBHelper extends BeforeTableSearchDBHelper {

	public CarParkSearchDBHelper(Context context) {
		super(context);
		// toValues and fromCursor address these columns by index; index 0 is the primary key.
		Search_Event_Columns = new String[] {"KEY_ID", "DEVICE_ID", "ITEM_ID", "TIME", "TIME_IN_UTC", "CODE", "TYPE",
				"STATION", "NUMBER", "DESCRIPTION"};
		SnapShot_Colums = new String[] {"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
	}

	@Override
	protected void putValues(Event eve, ContentValues cv) {
		ParkEvent event = (ParkEvent) eve;
		cv.put(Search_Event_Columns[5], event.code);
		cv.put(Search_Event_Columns[6], event.type);
		cv.put(Search_Event_Columns[7], event.station);
		cv.put(Search_Event_Columns[8], event.number);
		cv.put(Search_Event_Columns[9], event.description);
	}

	@Override
	protected Event newEvent() {
		return new ParkEvent();
	}

	@Override
	protected void readValues(Cursor cursor, Event eve) {
		ParkEvent event = (ParkEvent) eve;
		event.code = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[5]));
		event.type = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[6]));
		event.station = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[7]));
		event.number = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[8]));
		event.description = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[9]));
	}
}
