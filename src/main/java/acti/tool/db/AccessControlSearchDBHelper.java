package acti.tool.db;

import acti.data.struct.AccessEvent;
import acti.data.struct.Event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Access control search results go into the before table, and snapshots into the port snapshot
 * table.
 */
public class AccessControlSearchDBHelper extends BeforeTableSearchDBHelper {

	public AccessControlSearchDBHelper(Context context) {
		super(context);
		// toValues and fromCursor address these columns by index; index 0 is the primary key.
		Search_Event_Columns = new String[] {"KEY_ID", "DEVICE_ID", "ITEM_ID", "TIME", "TIME_IN_UTC", "CODE", "TYPE",
				"SITE", "INTERFACE", "CREATE_DATE_TIME", "ID_NUMBER", "MEMBER_NUM", "MEMBER_NAME", "CARD_NUMBER",
				"ADDRESS", "DESCRIPTION"};
		SnapShot_Colums = new String[] {"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
	}

	@Override
	protected void putValues(Event eve, ContentValues cv) {
		AccessEvent event = (AccessEvent) eve;
		cv.put(Search_Event_Columns[5], event.code);
		cv.put(Search_Event_Columns[6], event.type);
		cv.put(Search_Event_Columns[7], event.site);
		cv.put(Search_Event_Columns[8], event.access_interface);
		cv.put(Search_Event_Columns[9], event.createdatetime);
		cv.put(Search_Event_Columns[10], event.IDNumber);
		cv.put(Search_Event_Columns[11], event.memberNum);
		cv.put(Search_Event_Columns[12], event.memberName);
		cv.put(Search_Event_Columns[13], event.CardNumber);
		cv.put(Search_Event_Columns[14], event.address);
		cv.put(Search_Event_Columns[15], event.description);
	}

	@Override
	protected Event newEvent() {
		return new AccessEvent();
	}

	@Override
	protected void readValues(Cursor cursor, Event eve) {
		AccessEvent event = (AccessEvent) eve;
		event.code = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[5]));
		event.type = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[6]));
		event.site = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[7]));
		event.access_interface = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[8]));
		event.createdatetime = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[9]));
		event.IDNumber = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[10]));
		event.memberNum = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[11]));
		event.memberName = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[12]));
		event.CardNumber = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[13]));
		event.address = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[14]));
		event.description = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[15]));
	}
}
