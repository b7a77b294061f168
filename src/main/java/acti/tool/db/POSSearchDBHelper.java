package acti.tool.db;

import acti.data.struct.Event;
import acti.data.struct.POSEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * POS search results go into the before table, and snapshots into the port snapshot table. A
 * receipt's transaction lines are stored as one JSON array.
 */
public class POSSearchDBHelper extends SearchDBHelper {

	public POSSearchDBHelper(Context context) {
		super(context);
		// toValues and fromCursor address these columns by index; index 0 is the primary key.
		Search_Event_Columns = new String[] {"KEY_ID", "DEVICE_ID", "ITEM_ID", "TIME", "TIME_IN_UTC", "CODE", "TYPE",
				"INVOICE_NUMBER", "CURRENCY_UNIT_SYMBOL", "DESCRIPTION", "QUANTITY", "PRICE", "EXTENDED_PRICE",
				"ORIGINAL_PRICE", "NEW_PRICE", "DISCOUNT_PERCENTAGE", "DISCOUNT_AMOUNT", "PAYMENT_METHOD",
				"PAYMENT_AMOUNT", "TENDER_AMOUNT", "TOTAL_COUNTED", "TIME_STAMP", "CASHIER_ID", "STATION_ID",
				"SUB_CHECK", "POS_TABLE", "TRANSACTION_INFO"};
		SnapShot_Colums = new String[] {"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
	}

	private ContentValues toValues(Event eve) {
		POSEvent event = (POSEvent) eve;
		ContentValues cv = new ContentValues();
		cv.put(Search_Event_Columns[1], event.deviceId);
		cv.put(Search_Event_Columns[2], event.itemId);
		cv.put(Search_Event_Columns[3], event.Time);
		cv.put(Search_Event_Columns[4], event.TimeInUTC);
		cv.put(Search_Event_Columns[5], event.code);
		cv.put(Search_Event_Columns[6], event.type);
		cv.put(Search_Event_Columns[7], event.InvoiceNumber);
		cv.put(Search_Event_Columns[8], event.currencyUnitSymbol);
		cv.put(Search_Event_Columns[9], event.description);
		cv.put(Search_Event_Columns[10], event.quantity);
		cv.put(Search_Event_Columns[11], event.price);
		cv.put(Search_Event_Columns[12], event.extendedPrice);
		cv.put(Search_Event_Columns[13], event.originalPrice);
		cv.put(Search_Event_Columns[14], event.newPrice);
		cv.put(Search_Event_Columns[15], event.discountPercentage);
		cv.put(Search_Event_Columns[16], event.discountAmount);
		cv.put(Search_Event_Columns[17], event.paymentMethod);
		cv.put(Search_Event_Columns[18], event.paymentAmount);
		cv.put(Search_Event_Columns[19], event.tenderAmount);
		cv.put(Search_Event_Columns[20], event.totalCounted);
		cv.put(Search_Event_Columns[21], event.timeStamp);
		cv.put(Search_Event_Columns[22], event.cashierID);
		cv.put(Search_Event_Columns[23], event.stationID);
		cv.put(Search_Event_Columns[24], event.subCheck);
		cv.put(Search_Event_Columns[25], event.posTable);
		cv.put(Search_Event_Columns[26], event.transactionInfo == null ? null : new JSONArray(event.transactionInfo).toString());
		return cv;
	}

	/**
	 * Returns a POSEvent with only default fields when no row matched. The event string is set
	 * again from the code, as it is a resource id of this build.
	 */
	private Event fromCursor(Cursor cursor) {
		POSEvent event = new POSEvent();
		if (cursor.moveToFirst()) {
			event.rowIndex = cursor.getInt(cursor.getColumnIndex(Search_Event_Columns[0]));
			event.deviceId = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[1]));
			event.itemId = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[2]));
			event.Time = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[3]));
			event.TimeInUTC = cursor.getLong(cursor.getColumnIndex(Search_Event_Columns[4]));
			event.code = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[5]));
			event.type = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[6]));
			event.InvoiceNumber = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[7]));
			event.currencyUnitSymbol = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[8]));
			event.description = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[9]));
			event.quantity = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[10]));
			event.price = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[11]));
			event.extendedPrice = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[12]));
			event.originalPrice = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[13]));
			event.newPrice = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[14]));
			event.discountPercentage = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[15]));
			event.discountAmount = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[16]));
			event.paymentMethod = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[17]));
			event.paymentAmount = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[18]));
			event.tenderAmount = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[19]));
			event.totalCounted = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[20]));
			event.timeStamp = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[21]));
			event.cashierID = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[22]));
			event.stationID = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[23]));
			event.subCheck = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[24]));
			event.posTable = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[25]));
			String transactionInfo = cursor.getString(cursor.getColumnIndex(Search_Event_Columns[26]));
			if (transactionInfo != null) {
				event.transactionInfo = new ArrayList<String>();
				try {
					JSONArray lines = new JSONArray(transactionInfo);
					for (int i = 0; i < lines.length(); i++) {
						event.transactionInfo.add(lines.getString(i));
					}
				} catch (Exception e) {
					// A value that is not a JSON array leaves the list empty.
				}
			}
			if (event.code != null) {
				event.setEventString(event.code);
			}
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
