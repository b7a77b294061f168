package acti.tool.db;

import acti.data.struct.NotificationMessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Stores received push notifications, one row per message, in the shared database file. The
 * "Read" column holds "true" or "false" and "SNAPSHOT_DATA" the event snapshot bytes; callers
 * update both by name.
 */
public class NotificationMsgDBHelper extends SQLiteOpenHelper {

	private final static String DatabaseName = "MobileClientDB.db";
	private final static int lastReadDbVersion = 2016;

	private static final String NotificationMsgTable = "NotificationMsgTable";

	/**
	 * Index 0 is the primary key, whose value is the message's notifyDBIndex.
	 */
	private static final String[] Columns = {"NOTIFY_ID", "Read", "IS_SSL", "SOURCE_ID", "SOURCE_NAME", "ID",
			"SOURCE_KEY", "NOTIFICATION_ID", "TITLE", "MSG_FROM_SERVER", "SITE_ID", "SITE_NAME", "SENDER", "SITE_IP",
			"SITE_PORT", "SITE_ACCOUNT", "SITE_PASSWORD", "SITE_SERVER_TYPE", "LATITUDE", "LONGITUDE", "ITEM_ID",
			"REACTION", "CODE", "ACTIVE", "CHANNEL_NAME", "CHANNEL_LINK", "CHANNEL_TYPE", "ITEM_NAME", "ITEM_LINK",
			"DESCRIPTION", "SNAPSHOT_DATA", "EVENT_TIME", "SUBJECT_NUMBER", "SUBJECT_NAME", "STATION_ID", "CASHIER_ID",
			"INVOICE_NUMBER", "LICENSE_PLATE_NUMBER", "CONFIDENCE", "CHANNEL", "PORT", "IDENTIFY_INFO", "IO",
			"SOURCE_ARN"};

	private static NotificationMsgDBHelper instance;

	private final Object tableLock = new Object();

	private final Context appContext;

	private NotificationMsgDBHelper(Context appContext) {
		super(appContext, DatabaseName, null, lastReadDbVersion);
		this.appContext = appContext;
	}

	/**
	 * One helper per application; a new application (as in a restarted process) gets a new one.
	 */
	public static synchronized NotificationMsgDBHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.appContext != appContext) {
			instance = new NotificationMsgDBHelper(appContext);
		}
		return instance;
	}

	/**
	 * Also called directly on start, because the shared database file usually exists already and
	 * SQLiteOpenHelper then never calls it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(NotificationMsgTable).append(" (").append(Columns[0]).append(" INTEGER PRIMARY KEY");
		for (int i = 1; i < Columns.length; i++) {
			sb.append(", ").append(Columns[i]);
		}
		sb.append(");");
		db.execSQL(sb.toString());
	}

	/**
	 * The message table first appears after version 2014; upgrading from there creates it in the
	 * given database, inside the caller's transaction.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion && oldVersion <= 2014) {
			onCreate(db);
		}
	}

	/**
	 * Stores a message with its read flag and returns its row index as text.
	 */
	public String insertTable(NotificationMessage msg) {
		ContentValues cv = new ContentValues();
		cv.put(Columns[1], String.valueOf(msg.isRead));
		cv.put(Columns[2], String.valueOf(msg.isSSL));
		cv.put(Columns[3], msg.sourceId);
		cv.put(Columns[4], msg.sourceName);
		cv.put(Columns[5], msg.id);
		cv.put(Columns[6], msg.sourceKey);
		cv.put(Columns[7], msg.notificationID);
		cv.put(Columns[8], msg.title);
		cv.put(Columns[9], String.valueOf(msg.msgIsFromServer));
		cv.put(Columns[10], msg.siteID);
		cv.put(Columns[11], msg.siteName);
		cv.put(Columns[12], msg.sender);
		cv.put(Columns[13], msg.siteIP);
		cv.put(Columns[14], msg.sitePort);
		cv.put(Columns[15], msg.siteAccount);
		cv.put(Columns[16], msg.sitePassword);
		cv.put(Columns[17], msg.siteServerType);
		cv.put(Columns[18], msg.latitude);
		cv.put(Columns[19], msg.longitude);
		cv.put(Columns[20], msg.ItemID);
		cv.put(Columns[21], msg.reaction);
		cv.put(Columns[22], msg.code);
		cv.put(Columns[23], msg.active);
		cv.put(Columns[24], msg.channelName);
		cv.put(Columns[25], msg.channelLink);
		cv.put(Columns[26], msg.channelType);
		cv.put(Columns[27], msg.ItemName);
		cv.put(Columns[28], msg.ItemLink);
		cv.put(Columns[29], msg.description);
		cv.put(Columns[30], msg.snapshot);
		cv.put(Columns[31], msg.eventTime);
		cv.put(Columns[32], msg.SubjectNumber);
		cv.put(Columns[33], msg.SubjectName);
		cv.put(Columns[34], msg.stationId);
		cv.put(Columns[35], msg.cashierID);
		cv.put(Columns[36], msg.invoiceNumber);
		cv.put(Columns[37], msg.licensePlateNumber);
		cv.put(Columns[38], msg.confidence);
		cv.put(Columns[39], msg.channel);
		cv.put(Columns[40], msg.port);
		cv.put(Columns[41], msg.identifyInfo);
		cv.put(Columns[42], msg.io);
		cv.put(Columns[43], msg.sourceArn);
		synchronized (tableLock) {
			SQLiteDatabase db = getWritableDatabase();
			onCreate(db);
			long rowId = db.insert(NotificationMsgTable, null, cv);
			return String.valueOf(rowId);
		}
	}

	/**
	 * Returns the stored message, or null when no row has this index.
	 */
	public NotificationMessage selectNotifiMsg(String notifyDBIndex) {
		synchronized (tableLock) {
			SQLiteDatabase db = getWritableDatabase();
			onCreate(db);
			Cursor cursor = db.query(NotificationMsgTable, Columns, Columns[0] + " = ?", new String[]{notifyDBIndex}, null, null, null, null);
			NotificationMessage msg = null;
			if (cursor.moveToFirst()) {
				msg = read(cursor);
			}
			cursor.close();
			return msg;
		}
	}

	/**
	 * Writes the given columns, e.g. "Read" or "SNAPSHOT_DATA", to one message row.
	 */
	public void updateData(String notifyDBIndex, ContentValues values) {
		synchronized (tableLock) {
			SQLiteDatabase db = getWritableDatabase();
			onCreate(db);
			db.update(NotificationMsgTable, values, Columns[0] + " = ?", new String[]{notifyDBIndex});
		}
	}

	/**
	 * All unread messages, the newest event first.
	 */
	public ArrayList<NotificationMessage> getLastUnReadData() {
		ArrayList<NotificationMessage> list = new ArrayList<NotificationMessage>();
		synchronized (tableLock) {
			SQLiteDatabase db = getWritableDatabase();
			onCreate(db);
			Cursor cursor = db.query(NotificationMsgTable, Columns, Columns[1] + " = ?", new String[]{String.valueOf(false)}, null, null,
					Columns[31] + " DESC, " + Columns[0] + " DESC", null);
			while (cursor.moveToNext()) {
				list.add(read(cursor));
			}
			cursor.close();
		}
		return list;
	}

	private NotificationMessage read(Cursor c) {
		NotificationMessage msg = new NotificationMessage();
		msg.notifyDBIndex = c.getString(c.getColumnIndex(Columns[0]));
		msg.isRead = Boolean.parseBoolean(c.getString(c.getColumnIndex(Columns[1])));
		msg.isSSL = Boolean.parseBoolean(c.getString(c.getColumnIndex(Columns[2])));
		msg.sourceId = c.getString(c.getColumnIndex(Columns[3]));
		msg.sourceName = c.getString(c.getColumnIndex(Columns[4]));
		msg.id = c.getString(c.getColumnIndex(Columns[5]));
		msg.sourceKey = c.getString(c.getColumnIndex(Columns[6]));
		msg.notificationID = c.getInt(c.getColumnIndex(Columns[7]));
		msg.title = c.getString(c.getColumnIndex(Columns[8]));
		msg.msgIsFromServer = Boolean.parseBoolean(c.getString(c.getColumnIndex(Columns[9])));
		msg.siteID = c.getString(c.getColumnIndex(Columns[10]));
		msg.siteName = c.getString(c.getColumnIndex(Columns[11]));
		msg.sender = c.getString(c.getColumnIndex(Columns[12]));
		msg.siteIP = c.getString(c.getColumnIndex(Columns[13]));
		msg.sitePort = c.getString(c.getColumnIndex(Columns[14]));
		msg.siteAccount = c.getString(c.getColumnIndex(Columns[15]));
		msg.sitePassword = c.getString(c.getColumnIndex(Columns[16]));
		msg.siteServerType = c.getString(c.getColumnIndex(Columns[17]));
		msg.latitude = c.getString(c.getColumnIndex(Columns[18]));
		msg.longitude = c.getString(c.getColumnIndex(Columns[19]));
		msg.ItemID = c.getString(c.getColumnIndex(Columns[20]));
		msg.reaction = (byte) c.getInt(c.getColumnIndex(Columns[21]));
		msg.code = c.getString(c.getColumnIndex(Columns[22]));
		msg.active = c.getString(c.getColumnIndex(Columns[23]));
		msg.channelName = c.getString(c.getColumnIndex(Columns[24]));
		msg.channelLink = c.getString(c.getColumnIndex(Columns[25]));
		msg.channelType = c.getString(c.getColumnIndex(Columns[26]));
		msg.ItemName = c.getString(c.getColumnIndex(Columns[27]));
		msg.ItemLink = c.getString(c.getColumnIndex(Columns[28]));
		msg.description = c.getString(c.getColumnIndex(Columns[29]));
		msg.snapshot = c.getBlob(c.getColumnIndex(Columns[30]));
		msg.eventTime = c.getLong(c.getColumnIndex(Columns[31]));
		msg.SubjectNumber = c.getString(c.getColumnIndex(Columns[32]));
		msg.SubjectName = c.getString(c.getColumnIndex(Columns[33]));
		msg.stationId = c.getString(c.getColumnIndex(Columns[34]));
		msg.cashierID = c.getString(c.getColumnIndex(Columns[35]));
		msg.invoiceNumber = c.getString(c.getColumnIndex(Columns[36]));
		msg.licensePlateNumber = c.getString(c.getColumnIndex(Columns[37]));
		msg.confidence = c.getString(c.getColumnIndex(Columns[38]));
		msg.channel = c.getString(c.getColumnIndex(Columns[39]));
		msg.port = c.getString(c.getColumnIndex(Columns[40]));
		msg.identifyInfo = c.getString(c.getColumnIndex(Columns[41]));
		msg.io = c.getString(c.getColumnIndex(Columns[42]));
		msg.sourceArn = c.getString(c.getColumnIndex(Columns[43]));
		return msg;
	}
}
