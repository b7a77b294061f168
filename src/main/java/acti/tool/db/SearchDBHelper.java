/*
 * Base for the search-result helpers. It opens one SQLite database and builds and drops the before
 * and after event tables and two snapshot tables, using column arrays that subclasses fill in
 * their constructors. It also holds the index state that subclasses update while inserting. The
 * expected order is: construct, optionally setIsLinkDevice, createTable, reSetTotalListData for
 * each new search, then the subclass insert and lookup calls. Getters expose the latest row id,
 * the index list and the nearest-event position, and each table's statements run under that
 * table's own lock object.
 */
package acti.tool.db;

import acti.data.struct.Event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public abstract class SearchDBHelper extends SQLiteOpenHelper {

	protected  final static String DatabaseName = "MobileClientDB.db";
	protected final static int lastReadDbVersion = 2016;

	protected String BeforeTableName = "BeforeSearchEvent";
	protected String AfterTableName = "AfterSearchEvent";
	protected String PortSnapshotTableName = "PortSnapshotTableName";
	protected String LandSnapshotTableName = "LandSnapshotTableName";
	protected String[] Search_Event_Columns;
	protected String[] SnapShot_Colums;
	
	/**
	 * Day-level pattern used as the grouping key of totalList entries; it formats in the default
	 * time zone.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * beforeTableCount holds the row id returned by the latest insert rather than a counted total.
	 */
	protected long beforeTableCount,afterTableCount ;
	/**
	 * Flat index in display order: each date header string is followed by "date,rowId" entries for
	 * that date.
	 */
	protected ArrayList<String> totalList;
	/**
	 * Position in totalList of the entry whose time is closest to searchTime.
	 */
	protected int nearestEventIndex;
	
	protected Object beforeTableLock = new Object();
	protected Object afterTableLock = new Object();
	protected Object landSnapshotLock = new Object();
	protected Object portSnapshotLock = new Object();
	
	protected long searchTime,nearestEventTime;
	protected boolean isNewSearch;
	
	/**
	 * Passes null for the platform's default cursor factory; because onCreate and onUpgrade do
	 * nothing, tables exist only after createTable.
	 */
	protected SearchDBHelper(Context context) {
		super(context, DatabaseName, null, lastReadDbVersion);
	}

	/**
	 * Renames the before, after and land-snapshot tables with an "_isLink" suffix; it must be
	 * called before createTable, truncateTable or any insert for those calls to use the new names.
	 */
	public void setIsLinkDevice()
    {
		BeforeTableName += "_isLink";
		BeforeTableName += "_isLink";
		AfterTableName = BeforeTableName+"_isLink";
		LandSnapshotTableName += "_isLink";
    }
	
	/**
	 * Resets the row id and allocates a fresh totalList, then issues CREATE TABLE IF NOT EXISTS
	 * for all four tables. A second call keeps existing rows but discards the index. Subclass
	 * column arrays must already be set.
	 */
	public void createTable() 
	{
		afterTableCount = 0;
		beforeTableCount = 0;
		totalList = new ArrayList<String>();
		String beforeTableQuery = creatTableQuery(BeforeTableName, fieldString(Search_Event_Columns));
        String afterTableQuery = creatTableQuery(AfterTableName, fieldString(Search_Event_Columns));
        
        String portSnapshotTableQuery = creatTableQuery(PortSnapshotTableName, fieldString(SnapShot_Colums));
        String landSnapshotTableQuery = creatTableQuery(LandSnapshotTableName, fieldString(SnapShot_Colums));
        
        synchronized (beforeTableLock) {
            this.getWritableDatabase().execSQL(beforeTableQuery);//create before table
		}
        synchronized (afterTableLock) {
            this.getWritableDatabase().execSQL(afterTableQuery);//create after table
		}
        synchronized (landSnapshotLock) {
            this.getWritableDatabase().execSQL(landSnapshotTableQuery);//create landSnapshot table
		}
        synchronized (portSnapshotLock) {
            this.getWritableDatabase().execSQL(portSnapshotTableQuery);//create portSnapshot table
		}
        
	}
	
	/**
	 * Drops all four tables; createTable must run again before the next insert or lookup.
	 */
	public void truncateTable()
	{
        synchronized (beforeTableLock) {
	        this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + BeforeTableName);
		}
        synchronized (afterTableLock) {
	        this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + AfterTableName);
		}
        synchronized (landSnapshotLock) {
	        this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + LandSnapshotTableName);
		}
        synchronized (portSnapshotLock) {
	        this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + PortSnapshotTableName);
		}
        
	}
	
	/**
	 * Every table uses Search_Event_Columns[0] as its key, which works for the snapshot tables
	 * because both arrays start with KEY_ID. Example: the snapshot columns give "CREATE TABLE IF
	 * NOT EXISTS PortSnapshotTableName (KEY_ID INTEGER PRIMARY KEY, DEVICE_ID, EVENT_TIME,
	 * SNAPSHOT_DATA);", with the other columns left untyped.
	 */
	private String creatTableQuery(String tableName, String fields) 
	{
		return "CREATE TABLE IF NOT EXISTS "+ tableName + " (" 
				+ Search_Event_Columns[0] + " INTEGER PRIMARY KEY, "
				+ fields + ");";
	}

	//comma separated column names, skipping the KEY_ID column
	private String fieldString(String[] Columns) 
	{
		StringBuilder sb = new StringBuilder();
		for(int i=1;i<Columns.length;i++)
		{
			sb.append(Columns[i]);
			if(i!=Columns.length-1)
				sb.append(", ");
		}
		return sb.toString();
	}
	
	@Override
	public void onCreate(SQLiteDatabase argDatabase) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase argDatabase, int argOldVersion,
			int argNewVersion) {
	}

	public abstract void addDataToTable(ArrayList<Event> eventList, boolean reverse);

	public abstract Event getDataFromBeforeTable(String rowKey);

	public abstract void addSnapshotToPortTable(String camDeviceId, long time, byte[] snapshot);

	public abstract byte[] getSnapshotFromPortTable(String camDeviceId, long time);
	
	public long getAfterTableCount()
	{
		return afterTableCount;
	}
	
	public long getBeforeTableCount()
	{
		return beforeTableCount;
	}
	
	public ArrayList<String> getTotalListData()
	{
		return totalList;
	}
	
	/**
	 * Starts a new search. It empties the index in place, so a list obtained earlier from
	 * getTotalListData empties too, and it clears the nearest-event tracking that setData refills
	 * while isNewSearch is true.
	 */
	public void reSetTotalListData(long searchTime)
	{
		totalList.clear();
		
		this.searchTime = searchTime;
		nearestEventIndex = 0;
		this.nearestEventTime = 0;
		
		isNewSearch = true;
	}
	
	/**
	 * Passing false stops setData from choosing a new nearest event, while the reverse-mode index
	 * shifts still apply.
	 */
	public void setIsNewSearch(boolean isNewSearch)
	{
		this.isNewSearch = isNewSearch;
	}
	
	public int getNearestEventIndex()
	{
		return nearestEventIndex;
	}
}
