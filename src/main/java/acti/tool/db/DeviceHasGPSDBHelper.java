package acti.tool.db;

import acti.data.struct.Element;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds one row per element shown on the map after a login: its map key (struct type and id, e.g.
 * "Device 3"), id, type, name and GPS setting. The table is made by createTable, not onCreate, and
 * lives in the shared database file.
 */
public class DeviceHasGPSDBHelper extends SQLiteOpenHelper {

	private final static String DatabaseName = "MobileClientDB.db";
	private final static int lastReadDbVersion = 2016;

	private final static String TableName = "DeviceHasGPSTable";
	/**
	 * Index 0 is the primary key; addDataToTable addresses the others by index.
	 */
	private final static String[] Columns = {"KEY_ID", "MAP_KEY", "ELEMENT_ID", "STRUCT_TYPE", "NAME", "GPS_ENABLE", "LATITUDE", "LONGITUDE"};

	private final Object tableLock = new Object();

	public DeviceHasGPSDBHelper(Context context) {
		super(context, DatabaseName, null, lastReadDbVersion);
	}

	/**
	 * IF NOT EXISTS leaves an existing table and its rows in place.
	 */
	public void createTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(TableName).append(" (").append(Columns[0]).append(" INTEGER PRIMARY KEY");
		for (int i = 1; i < Columns.length; i++) {
			sb.append(", ").append(Columns[i]);
		}
		sb.append(");");
		synchronized (tableLock) {
			getWritableDatabase().execSQL(sb.toString());
		}
	}

	public void truncateTable() {
		synchronized (tableLock) {
			getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TableName);
		}
	}

	/**
	 * Stores one element under its map key. createTable must have run first.
	 */
	public void addDataToTable(Element element, String key) {
		ContentValues cv = new ContentValues();
		cv.put(Columns[1], key);
		cv.put(Columns[2], element.getId());
		cv.put(Columns[3], element.getStructType() == null ? null : element.getStructType().toString());
		cv.put(Columns[4], element.getName());
		cv.put(Columns[5], element.getGPSEnable() ? 1 : 0);
		cv.put(Columns[6], element.getLatitude());
		cv.put(Columns[7], element.getLongitude());
		synchronized (tableLock) {
			getWritableDatabase().insert(TableName, null, cv);
		}
	}

	/**
	 * The table is made in createTable, so there is nothing to do here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
