/*
 * Stores track data in SQLite, packing eight 4-bit positions into each row's TRACK_DATA and keying
 * the row by slot number divided by eight. Rows go into tables named TrackTableName plus the slot
 * number divided by 14400. createTable makes such a table on first use and records it in TableLock
 * with its own lock object. addRecording and addEvent hold the shared lock only while finding or
 * creating a table, then hold that table's lock for the read-modify-write of one row.
 */
package acti.tool.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeviceSearchTrackDBHelper extends SQLiteOpenHelper {
	private static final int lastReadDbVersion = 2015 ;
	private static final String DatabaseName = "MobileClientDB.db";
	private static DeviceSearchTrackDBHelper instance = null;
	private final String TrackTableName = "TrackTableName";
	/**
	 * INDEX is quoted because it is an SQL keyword; KEY_ID becomes the integer primary key, and
	 * the other two are declared without a type.
	 */
	private final String[] Search_Track_Columns = new String[]{"KEY_ID", "\"INDEX\"", "TRACK_DATA"};
	private Object lock = new Object();
	private HashMap<String, Object> TableLock = new HashMap<String, Object>();

	private DeviceSearchTrackDBHelper(Context context) {
		super(context, DatabaseName, null, lastReadDbVersion);
	}

	public static DeviceSearchTrackDBHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DeviceSearchTrackDBHelper(context);
		}

		return instance;
	}

	/**
	 * The query uses IF NOT EXISTS, so calling this for an existing table only replaces its lock
	 * object in TableLock.
	 */
	public void createTable(String prefix) {
		String query = creatTableQuery(prefix, fieldString(Search_Track_Columns));
		getWritableDatabase().execSQL(query);
		TableLock.put(prefix, new Object());
	}

	public void truncateTable() {
		synchronized (lock) {
			Iterator item = TableLock.entrySet().iterator();
			while(item.hasNext()) {
				Map.Entry m = (Map.Entry)item.next();
				String query = "DROP TABLE IF EXISTS " + (String)m.getKey();
				getWritableDatabase().execSQL(query);
			}
			TableLock.clear();
		}
	}

	private String creatTableQuery(String prefix, String field) {
		return "CREATE TABLE IF NOT EXISTS " + prefix + " (" + Search_Track_Columns[0] + " INTEGER PRIMARY KEY, " + field + ");";
	}

	/**
	 * Starts at index 1 because creatTableQuery declares KEY_ID itself; for the three columns this
	 * yields "\"INDEX\", TRACK_DATA".
	 */
	private String fieldString(String[] fields) {
		StringBuilder sb = new StringBuilder();

		for(int i=1; i<fields.length; i++) {
			sb.append(fields[i]);

			if(i != fields.length - 1) {
				sb.append(", ");
			}
		}

		return sb.toString();
	}

	public void addRecording(long index, long capacity, byte[] value, int start, int end) {

		SQLiteDatabase db = getWritableDatabase();
		// Sync is off only for the batch; the finally block restores NORMAL after the transaction
		// ends, even when an insert or update throws.
		db.execSQL("PRAGMA synchronous=OFF");
		db.beginTransaction();
		try {

		for(int i=start; i<=end; i++) {
			long currentTime = index + i;
			if(currentTime >= capacity) {
				continue;
			}
			// each row packs 8 slots of 4 bits
			long seconds = currentTime / 8;
			// Example: slot 14403 maps to row 1800 (14403 / 8), shift 12 ((14403 % 8) * 4 = 3 *
			// 4), and table TrackTableName1 (14403 / 14400).
			int rightShift = (int)(currentTime % 8 * 4);

			String prefix = TrackTableName + String.valueOf(currentTime / (60 * 60 * 4));
			Object lock4table = null;
			synchronized (lock) {
				if(!TableLock.containsKey(prefix)) {
					createTable(prefix);
				}
				lock4table = TableLock.get(prefix);
			}

			synchronized (lock4table) {

			    String where = "\"INDEX\" = " + String.valueOf(seconds);
				Cursor cursor = db.query(prefix, new String[] {"TRACK_DATA"},
						where, null, null, null, null, "1");
				try {
				// A missing row is inserted with only this position set. Otherwise the stored long
				// is read and this value is ORed in, so other positions in the row are kept and no
				// bit is ever cleared.
				if(cursor.getCount() == 0) {
					long data = 0;
					data |= value[i] << rightShift;
					ContentValues values = new ContentValues();
					values.put(Search_Track_Columns[1], seconds);
					values.put(Search_Track_Columns[2], data);
					db.insert(prefix, null, values);
				} else {
					cursor.moveToFirst();
					long data = cursor.getLong(cursor.getColumnIndex("TRACK_DATA"));
					data |= value[i] << rightShift;
					ContentValues values = new ContentValues();
					values.put(Search_Track_Columns[1], seconds);
					values.put(Search_Track_Columns[2], data);
					db.update(prefix, values, "\"INDEX\" = " + String.valueOf(seconds), null);
				}
				} finally {
					cursor.close();
				}
			}
		}

		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}

	public void addEvent(long startCount, long lastCount, byte[] trackIndex, byte[] eventDetected, int start, int end) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("PRAGMA synchronous=OFF");
		db.beginTransaction();
		try {

		for(int i=start; i<=end; i++) {
			long currentTime = startCount + i;
			if(currentTime >= lastCount) {
				continue;
			}
			long seconds = currentTime / 8;
			int rightShift = (int)(currentTime % 8 * 4);

			String prefix = TrackTableName + String.valueOf(currentTime / (60 * 60 * 4));
			Object lock4table = null;
			synchronized (lock) {
				if(!TableLock.containsKey(prefix)) {
					createTable(prefix);
				}
				lock4table = TableLock.get(prefix);
			}

			synchronized (lock4table) {
			    String where = "\"INDEX\" = " + String.valueOf(seconds);
				Cursor cursor = db.query(prefix, new String[] {"TRACK_DATA"},
						where, null, null, null, null, "1");
		
				// Bit 3 is always set, with eventDetected at bit 1 and trackIndex at bit 2; for
				// example, 1 and 1 give 2 | 8 | 4 = 14.
				int currentValue = (eventDetected[i] << 1) | 8 | (trackIndex[i] << 2);
				long data;
				try {
				cursor.moveToFirst();
				data = cursor.getLong(cursor.getColumnIndex("TRACK_DATA"));
				} finally {
					cursor.close();
				}
				data = data | (currentValue << rightShift);
				ContentValues values = new ContentValues();
				values.put(Search_Track_Columns[1], seconds);
				values.put(Search_Track_Columns[2], data);
				db.update(prefix, values, "\"INDEX\" = " + String.valueOf(seconds), null);
			}

		}

		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}

	/**
	 * Tables are created on demand by createTable, so nothing needs to exist when the database
	 * file is first opened.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 不使用
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 不使用
	}
}
