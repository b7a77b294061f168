package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.POSEvent;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses a multipart text stream of POS events, line by line: &lt;Event id="POS" src="2"
 * time="ms" code="1101" type="Action|Invoice"&gt;, then one child per line (InvoiceNumber,
 * CurrencyUnitSymbol, Description, Quantity, Price, ExtendedPrice, OriginalPrice, NewPrice,
 * DiscountPercentage, DiscountAmount, PaymentMethod, PaymentAmount, TenderAmount, TotalCounted,
 * TimeStamp, CashierID, StationID, or a Receipt block), then &lt;/Event&gt;. The tags are those
 * of the live POS message.
 */
public class POSEventParser {
	/**
	 * Two decimals for every amount, e.g. 3.5 becomes "3.50".
	 */
	private static final String FORMAT = "%.2f";
	private static final String[] PAYMENTS = {"cash", "credit card", "check", "gift card", "visa", "m/c", "amex", "debit", "credit", "coupon", "subtotal", "sub total", "tax", "grand total", "amount tendered", "change", "other"};

	private ArrayList<Event> result;
	private HashMap<String, String> deviceIdMap;
	private String sourceId;

	private boolean receipt;
	private boolean receiptPart3;

	public POSEventParser() {
	}

	/**
	 * With a source id, each src is turned into the local POS id through DataManager.
	 */
	public POSEventParser(String sourceId, HashMap<String, String> deviceIdMap) {
		this.sourceId = sourceId;
		this.deviceIdMap = deviceIdMap;
	}

	/**
	 * Returns null on any failure, such as a bad time or amount. Returns a sorted, possibly empty
	 * list otherwise.
	 */
	public ArrayList<Event> parse(InputStream inputStream) {
		try {
			result = new ArrayList<Event>();

			InputStreamReader reader = new InputStreamReader(inputStream);
			char[] buffer = new char[8192];
			StringBuilder sb = new StringBuilder();
			String boundary = null;
			// Reads until end of stream or the closing boundary. A first chunk "--abc\r\n..."
			// gives the boundary "abc", and reading stops once "--abc--" appears.
			while (true) {
				int len = reader.read(buffer);
				if (len == -1)
					break;
				String tmp = new String(buffer, 0, len);
				sb.append(tmp);
				if (boundary == null) {
					if (tmp.startsWith("--") && tmp.endsWith("--\r\n")) {
						break;
					} else if (sb.indexOf("--") == 0 && sb.indexOf("\n") != -1) {
						boundary = sb.substring(2, sb.indexOf("\n")).trim();
					}
				}
				if (boundary != null && sb.lastIndexOf("--" + boundary + "--") != -1) {
					break;
				}
			}
			inputStream.close();

			POSEvent e = null;
			receipt = false;
			receiptPart3 = false;
			while (true) {
				int index = sb.indexOf("\n");
				if (index == -1)
					break;
				String s = sb.substring(0, index + 1);
				sb.delete(0, index + 1);

				if (s.contains("<Event ") && s.contains("id=\"POS\"")) {
					e = new POSEvent();
					String id = getAttributeValue(s, "src=\"");
					if (s.indexOf(" time=\"") != -1)
						e.TimeInUTC = Long.valueOf(getAttributeValue(s, " time=\""));
					else
						e.TimeInUTC = 0L;
					e.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(e.TimeInUTC);
					e.code = getAttributeValue(s, "code=\"");
					e.type = getAttributeValue(s, " type=\"");
					if (e.type == null) {
						e.type = "Action";
					}
					// Default symbol, replaced if a CurrencyUnitSymbol line follows.
					e.currencyUnitSymbol = "$";
					if (e.code != null) {
						e.setEventString(e.code);
					}
					if (sourceId == null) {
						e.deviceId = id;
					} else {
						// The lookup key is "type,sourceId,src", for example "POS,1,2".
						e.deviceId = DataManager.getInstance().getDeviceIdToID(Element.StructType.POS.toString() + "," + sourceId + "," + id);
					}
					receipt = false;
					receiptPart3 = false;
					if (s.contains("</Event>"))
						finish(e);
				} else if (e != null) {
					readChild(e, s);
				}
			}

			Sort.EventSort(result);
			return result;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (Exception ignored) {
			}
		}
	}

	private void readChild(POSEvent e, String s) {
		String value;
		if (s.contains("<Receipt>")) {
			receipt = true;
			receiptPart3 = false;
			// The invoice is the text after "Invoice:", cut at the first '-', e.g.
			// "Invoice: 1234 - 01" gives "1234".
			if (s.contains("Invoice:")) {
				value = s.substring(s.indexOf("Invoice:") + 8);
				if (value.contains("-")) {
					value = value.substring(0, value.indexOf("-"));
				}
				e.InvoiceNumber = value.trim();
			}
			e.transactionInfo = new ArrayList<String>();
		} else if (s.contains("</Receipt>")) {
			receipt = false;
			receiptPart3 = false;
		} else if (receipt && s.contains("SubCheck:")) {
			e.subCheck = s.substring(s.indexOf("SubCheck:") + 9).trim();
		} else if (receipt && s.contains("Cashier:")) {
			e.cashierID = s.substring(s.indexOf("Cashier:") + 8).trim();
		} else if (receipt && s.contains("Table:")) {
			e.posTable = s.substring(s.indexOf("Table:") + 6).trim();
		} else if (receipt && receiptPart3) {
			e.transactionInfo.add(s);
		} else if (receipt) {
			// The transaction lines start at the first payment or total line.
			for (int i = 0; i < PAYMENTS.length; i++) {
				if (s.toLowerCase().contains(PAYMENTS[i])) {
					receiptPart3 = true;
					e.transactionInfo.add(s);
					break;
				}
			}
		} else if ((value = getElementValue(s, "InvoiceNumber")) != null) {
			e.InvoiceNumber = value;
		} else if ((value = getElementValue(s, "CurrencyUnitSymbol")) != null) {
			e.currencyUnitSymbol = value;
		} else if ((value = getElementValue(s, "Description")) != null) {
			e.description = value;
		} else if ((value = getElementValue(s, "Quantity")) != null) {
			e.quantity = value;
		} else if ((value = getElementValue(s, "ExtendedPrice")) != null) {
			e.extendedPrice = amount(value);
		} else if ((value = getElementValue(s, "OriginalPrice")) != null) {
			e.originalPrice = amount(value);
		} else if ((value = getElementValue(s, "NewPrice")) != null) {
			e.newPrice = amount(value);
		} else if ((value = getElementValue(s, "Price")) != null) {
			e.price = amount(value);
		} else if ((value = getElementValue(s, "DiscountPercentage")) != null) {
			e.discountPercentage = value + "%";
		} else if ((value = getElementValue(s, "DiscountAmount")) != null) {
			e.discountAmount = amount(value);
		} else if ((value = getElementValue(s, "PaymentMethod")) != null) {
			e.paymentMethod = value;
		} else if ((value = getElementValue(s, "PaymentAmount")) != null) {
			e.paymentAmount = amount(value);
		} else if ((value = getElementValue(s, "TenderAmount")) != null) {
			e.tenderAmount = amount(value);
		} else if ((value = getElementValue(s, "TotalCounted")) != null) {
			e.totalCounted = amount(value);
		} else if ((value = getElementValue(s, "TimeStamp")) != null) {
			e.timeStamp = value;
		} else if ((value = getElementValue(s, "CashierID")) != null) {
			e.cashierID = value;
		} else if ((value = getElementValue(s, "StationID")) != null) {
			e.stationID = value;
		} else if (s.contains("</Event>")) {
			finish(e);
		}
	}

	/**
	 * Adds the currency symbol to each amount present, e.g. "$" + "3.50" gives "$3.50", because
	 * the symbol line may come after the amounts; then stores the event.
	 */
	private void finish(POSEvent e) {
		if (e.price != null)
			e.price = e.currencyUnitSymbol + e.price;
		if (e.extendedPrice != null)
			e.extendedPrice = e.currencyUnitSymbol + e.extendedPrice;
		if (e.originalPrice != null)
			e.originalPrice = e.currencyUnitSymbol + e.originalPrice;
		if (e.newPrice != null)
			e.newPrice = e.currencyUnitSymbol + e.newPrice;
		if (e.discountAmount != null)
			e.discountAmount = e.currencyUnitSymbol + e.discountAmount;
		if (e.paymentAmount != null)
			e.paymentAmount = e.currencyUnitSymbol + e.paymentAmount;
		if (e.tenderAmount != null)
			e.tenderAmount = e.currencyUnitSymbol + e.tenderAmount;
		if (e.totalCounted != null)
			e.totalCounted = e.currencyUnitSymbol + e.totalCounted;
		result.add(e);
	}

	private String amount(String value) {
		return String.format(FORMAT, Double.valueOf(value));
	}

	private String getElementValue(String s, String name) {
		int start = s.indexOf("<" + name + ">");
		if (start == -1) {
			return null;
		}
		String value = s.substring(start + name.length() + 2);
		return value.substring(0, value.indexOf("</" + name + ">"));
	}

	/**
	 * attributeName includes the opening quote, so the value runs to the next quote. Returns null
	 * when the attribute is absent.
	 */
	private String getAttributeValue(String s, String attributeName) {
		if (s.indexOf(attributeName) != -1) {
			String subStr = s.substring(s.indexOf(attributeName)).substring(attributeName.length());
			return subStr.substring(0, subStr.indexOf("\""));
		}
		return null;
	}
}
