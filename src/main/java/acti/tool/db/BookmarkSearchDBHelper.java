package acti.tool.db;

import acti.data.struct.Bookmark;
import acti.data.struct.Event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Bookmark search results go into the before table, and their snapshots into the port snapshot
 * table.
 */
public class BookmarkSearchDBHelper extends BeforeTableSearchDBHelper {

	public BookmarkSearchDBHelper(Context context) {
		super(context);
		// toValues and fromCursor address these columns by index; index 0 is the primary key.
		Search_Event_Columns = new String[] {"KEY_ID", "DEVICE_ID", "ITEM_ID", "TIME", "TIME_IN_UTC", "NAME", "CREATOR",
				"CREATOR_SRC", "DESCRIPTION", "BOOKMARK_START_TIME", "BOOKMARK_END_TIME"};
		SnapShot_Colums = new String[] {"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
	}

	@Override
	protected void putValues(Event eve, ContentValues cv) {
		Bookmark bookmark = (Bookmark) eve;
		cv.put(Search_Event_Columns[5], bookmark.name);
		cv.put(Search_Event_Columns[6], bookmark.creator);
		cv.put(Search_Event_Columns[7], bookmark.creator_src);
		cv.put(Search_Event_Columns[8], bookmark.description);
		cv.put(Search_Event_Columns[9], bookmark.bookmarkstarttime);
		cv.put(Search_Event_Columns[10], bookmark.bookmarkendtime);
	}

	@Override
	protected Event newEvent() {
		return new Bookmark();
	}

	@Override
	protected void readValues(Cursor cursor, Event eve) {
		Bookmark bookmark = (Bookmark) eve;
		bookmark.name = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[5]));
		bookmark.creator = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[6]));
		bookmark.creator_src = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[7]));
		bookmark.description = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[8]));
		bookmark.bookmarkstarttime = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[9]));
		bookmark.bookmarkendtime = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[10]));
	}
}
