package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;

import java.util.ArrayList;

/**
 * A POS event: an action (type "Action") or an invoice (type "Invoice") with its station,
 * cashier, amounts as formatted text, and receipt lines. infoString is the line shown on the
 * video overlay. EventString is the string resource of the code, set by setEventString.
 */
public class POSEvent extends Event {
	public String code;
	public String type;
	public String stationID;
	public String cashierID;
	public String InvoiceNumber;
	public String timeStamp;
	public String description;
	public String quantity;
	public String price;
	public String extendedPrice;
	public String originalPrice;
	public String newPrice;
	public String discountPercentage;
	public String discountAmount;
	public String paymentMethod;
	public String paymentAmount;
	public String tenderAmount;
	public String totalCounted;
	public String currencyUnitSymbol;
	public String subCheck;
	public String posTable;
	public ArrayList<String> transactionInfo;
	public String infoString;
	public int EventString;

	/**
	 * Codes as the search result icons read them: 1100 item added, 1101 item removed, 1102
	 * quantity change, 1103 price change, 1104/1106 amount discount, 1105 payment, 1108 clock in,
	 * 1109 clock out, 1111 completed invoice, 1112 void invoice, 1113 new invoice, 1114 resume
	 * invoice, 1115 suspend invoice, 1202 drawer opened, 1251 cash count, 1301/1302 discount,
	 * 1312 cancel promotion, 1351 cash in, 1352 cash out. Unknown codes give 0; a null code
	 * throws.
	 */
	public void setEventString(String code) {
		if (code.equals("1100"))
			EventString = R.string.pos_add;
		else if (code.equals("1101"))
			EventString = R.string.pos_remove;
		else if (code.equals("1102"))
			EventString = R.string.pos_quantity_change;
		else if (code.equals("1103"))
			EventString = R.string.pos_price_change;
		else if (code.equals("1104") || code.equals("1106"))
			EventString = R.string.pos_amount_discount;
		else if (code.equals("1105"))
			EventString = R.string.pos_payment;
		else if (code.equals("1108"))
			EventString = R.string.pos_clock_in;
		else if (code.equals("1109"))
			EventString = R.string.pos_clock_out;
		else if (code.equals("1111"))
			EventString = R.string.pos_completed_invoice;
		else if (code.equals("1112"))
			EventString = R.string.pos_void_invoice;
		else if (code.equals("1113"))
			EventString = R.string.pos_new_invoice;
		else if (code.equals("1114"))
			EventString = R.string.pos_resume_invoice;
		else if (code.equals("1115"))
			EventString = R.string.pos_suspend_invoice;
		else if (code.equals("1202"))
			EventString = R.string.pos_drawer_opened;
		else if (code.equals("1251"))
			EventString = R.string.pos_cash_count;
		else if (code.equals("1301") || code.equals("1302"))
			EventString = R.string.pos_discount;
		else if (code.equals("1312"))
			EventString = R.string.pos_cancel_promotion;
		else if (code.equals("1351"))
			EventString = R.string.pos_cash_in;
		else if (code.equals("1352"))
			EventString = R.string.pos_cash_out;
		else
			EventString = 0;
	}
}
