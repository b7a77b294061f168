package acti.tool.db;

import acti.data.struct.Event;
import acti.data.struct.POSEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * POS search results go into the before table, and snapshots into the port snapshot table. A
 * receipt's transaction lines are stored as one JSON array.
 */
public class POSSearchDBHelper extends BeforeTableSearchDBHelper {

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

	@Override
	protected void putValues(Event eve, ContentValues cv) {
		POSEvent event = (POSEvent) eve;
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
	}

	@Override
	protected Event newEvent() {
		return new POSEvent();
	}

	/**
	 * The event string is set again from the code, as it is a resource id of this build.
	 */
	@Override
	protected void readValues(Cursor cursor, Event eve) {
		POSEvent event = (POSEvent) eve;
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
}
