package acti.tool.parser;

import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Reader;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * acti.tool.parser AccessEventParser.java
 * 
 * This class is used to parse access events.
 */
public class AccessEventParser {

	private ArrayList<Event> result;
	private String extendedDeviceID;
	private String sourceId;
	private HashMap<String, String> deviceIdMap;

	/**
	 * Default constructor.
	 */
	public AccessEventParser() {

	}
	
	public AccessEventParser(String sourceId, HashMap<String, String> deviceIdMap) {
		this.sourceId = sourceId;
		this.deviceIdMap = deviceIdMap;
	}

	/**
	 * This constructor receives an extended device ID.
	 * 
	 * @param extendedDeviceID
	 *            Extended device ID.
	 */
	public AccessEventParser(String extendedDeviceID) {
		this.extendedDeviceID = extendedDeviceID;
	}

	/**
	 * This method is used to parse access events.
	 * 
	 * @param in
	 *            The input stream.
	 * @return The access events.
	 */
	public ArrayList<Event> parse(InputStream in) {

		try {

			// Create array list to store access events.
			this.result = new ArrayList<Event>();

			// Data is read in 8 KB chunks and appended to builder until the closing "--boundary--"
			// marker is found anywhere in the text gathered so far, or the stream ends.
			InputStreamReader reader = new InputStreamReader(in);
			char[] buffer = new char[8 * 1024];
			String line = null;

			StringBuilder builder = new StringBuilder();
			String boundary = null;

			do {

				// Read data from the input stream.
				int length = reader.read(buffer);
				if (length == -1)
					break;

				line = new String(buffer, 0, length);
				builder.append(line);

				// 1. Format 1.
				// --------AxisContentBoundary
				// Content-Type:text/xml
				// Content-Length: length
				// <xml>
				// </xml>
				// --------AxisContentBoundary--
				if (boundary == null) {
					// Error: no data found.
					if (line.startsWith("--") && line.endsWith("--\r\n")) {
						// A first chunk that both starts with "--" and ends with "--\r\n" is taken
						// as an empty reply. Reading stops, but whatever was buffered is still
						// scanned below.
						line = null;
						break;
					}
					if (builder.indexOf("--") == 0 && builder.indexOf("\n") != -1) {
						// The boundary is the text after the leading "--" up to the first line
						// end. For example, "--------AxisContentBoundary\r\n" gives
						// "------AxisContentBoundary", so the closing marker is
						// "--------AxisContentBoundary--". Reading goes on until that first line
						// is whole.
						boundary = builder.substring(2, builder.indexOf("\n")).trim();
					}
				}

			} while (boundary == null
					|| builder.lastIndexOf("--" + boundary + "--") == -1);

			// Close the input stream.
			in.close();

			// Read data from the string builder.
			AccessEvent event = null;
			int i = 0;
			int member = 0;
			line = "";

			// The text is handled one "\n"-terminated line at a time, with the newline kept. Text
			// after the last newline is never examined, so each tag has to sit whole on one line.
			while ((i = builder.indexOf("\n")) != -1) {

				line = builder.substring(0, i + 1);
				builder.delete(0, i + 1);

				// Check valid tags.
				if (line.contains("<Door")
						|| (line.contains("<Event ") && line
								.contains("id=\"AccessControl\""))) {

					// Parse <Door> tag or <Event id="AccessControl"> tag.
					event = new AccessEvent();

					// 1. Store the source name.
					// Example:
					// id="LNENR-146931" src="Input 3"
					// deviceID="00118EFE7827"
					// interface="Reader 2" card="8888" status="0"
					// Parse the attribute "src=", "channel=" which means the
					// source name.
					String srcName = null;
					// "src" wins over "channel" when both are present.
					srcName = getAttributeValue(line, "src=\"");
					if (srcName == null) {
						srcName = getAttributeValue(line, "channel=\"");
					}

					// 2. Store the Time.
					// Parse the attribute "time=" which means the date and time
					// in UTC when the event occurred.
					if (line.indexOf("time=\"") != -1) {
						// A time value that is not numeric throws, and the whole parse returns
						// null.
						event.TimeInUTC = Long
								.valueOf(getAttributeValue(line, "time=\""));
					} else {
						event.TimeInUTC = (long) 0;
					}
					
					// format() takes the Long as epoch milliseconds in the default time zone. A
					// missing time is formatted as the epoch.
					event.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(event.TimeInUTC);

					// 3. Store the creating date time.
					// Example:
					// createdatetime="2015-07-28T13:56:18Z"
					event.createdatetime = getAttributeValue(line, "createdatetime=\"");

					// 4. Store the event code.
					// Example:
					// code="17"
					event.code = getAttributeValue(line, "code=\"");

					// 5. Store the site.
					// Example:
					// site="1"
					event.site = getAttributeValue(line, "site=\"");

					// 6. store the interface
					// Example:
					// interface="Readers 1"
					event.access_interface = getAttributeValue(line,
							"interface=\"");

					// 7. store the type
					// Example:
					// srctype="Camera"
					event.type = Element.StructType.ExtendedDevice.toString();
					// Any srctype other than the four values listed keeps the ExtendedDevice
					// default.
					String eventType = getAttributeValue(line, "srctype=\"");
					if(eventType != null) {
						if(eventType.equals("Camera") || eventType.equals("2")) {
							event.type = Element.StructType.Device.toString();
						} else if(eventType.equals("ExtendedDevice") || eventType.equals("3")) {
							event.type = Element.StructType.ExtendedDevice.toString();
						}
					}

					// 8. store the eventStr from the event code
					event.setEventString(event.code);

					// 9. store the deviceId
					if (sourceId == null) {
						event.deviceId = srcName;
					} else {
						// The lookup key joins type, sourceId and source name with commas, in that
						// order.
						event.deviceId = DataManager.getInstance().getDeviceIdToID(event.type + "," + sourceId + "," + srcName);
					}

					// 10. Store the itemId.
					event.itemId = getAttributeValue(line, "itemid=\"");
					// A reader is looked up only when no itemid attribute is given and both site
					// and interface are non-empty. A constructor-supplied extendedDeviceID takes
					// precedence over deviceId.
					if (null == event.itemId && null != event.site
							&& !"".equals(event.site) && null != event.access_interface
							&& !"".equals(event.access_interface)) {
						if (null != extendedDeviceID) {
							event.itemId = getItemId(extendedDeviceID,
									event.site, event.access_interface);
						} else {
							event.itemId = getItemId(event.deviceId,
									event.site, event.access_interface);
						}

					}

					// 11. Store the ID number.
					// Example:
					// <MemberInfo>
					// <Member ID="1">
					// <Number>12345</Number>
					// <Name>John Doe</Name>
					// <Comment/>
					// </Member>
					// <IDNumber>1234567890</IDNumber>
					// </MemberInfo>
					// Parse the "<IDNumber>" tag.
					if (line.contains("<IDNumber>")) {
						// This handles an IDNumber that appears on the same line as the opening
						// event tag.
						String value = line.substring(line.indexOf("<IDNumber>"));
						value = value.substring("<IDNumber>".length());

						event.IDNumber = value.substring(0,
								value.indexOf("</IDNumber>"));
					}

					// An event whose closing tag is on the same line is stored at once. Otherwise
					// it is stored when a later line closes it.
					if (line.contains("</Door>") || line.contains("</Event>")) {
						this.result.add(event);
					}
				} else if (line.contains("<Interface>")) {
					// Child tags fill in the most recently opened event. A child tag that comes
					// before any event tag hits a null event, and parse returns null.
					line = line.substring(line.indexOf("<Interface>"));
					line = line.substring("<Interface>".length());

					event.access_interface = line.substring(0,
							line.indexOf("</Interface>"));

				} else if (line.contains("<IDNumber>")) {
					line = line.substring(line.indexOf("<IDNumber>"));
					line = line.substring("<IDNumber>".length());

					event.IDNumber = line.substring(0,
							line.indexOf("</IDNumber>"));

				// 12. Store the member number and name.
				// Parse the "<Number>" and "<Name>" tags inside <Member>.
				// Turn on the member flag.
				} else if (line.contains("<Member ")) {
					// Number and Name are read only between <Member ...> and </Member>, and an
					// empty <Number/> is skipped.
					member = 1;
				} else if (line.contains("</Member>")) {
					member = 0;
				} else if (member != 0 && line.contains("<Number>")
						&& !line.contains("<Number/>")) {
					line = line.substring(line.indexOf("<Number>"));
					line = line.substring("<Number>".length());

					event.memberNum = line.substring(0,
							line.indexOf("</Number>"));

				} else if (member != 0 && line.contains("<Name>")) {
					line = line.substring(line.indexOf("<Name>"));
					line = line.substring("<Name>".length());

					event.memberName = line.substring(0,
							line.indexOf("</Name>"));

				// 13. Store the card number.
				// Example:
				// <CardInfo>
				// <CardNumber FormatName="H10302">2247</CardNumber>
				// </CardInfo>
				// Parse the "<CardNumber >" tag.
				} else if (line.contains("<CardNumber ")) {
					// The value starts after the first ">" on the line. For example, <CardNumber
					// FormatName="H10302">2247</CardNumber> gives "2247".
					line = line.substring(line.indexOf(">"));
					line = line.substring(">".length());

					event.CardNumber = line.substring(0,
							line.indexOf("</CardNumber>"));

				} else if (line.contains("</Door>") || line.contains("</Event>")) {
					if (event != null && (result.isEmpty() || result.get(result.size() - 1) != event))
						this.result.add(event);
				}
			} /* while */

			// Sort the events.
			Sort.EventSort(result);

			return this.result;

		} catch (Exception e) {
			// Any failure (I/O, bad number, missing terminator) returns null, not a partial list,
			// so callers must tell null apart from an empty list.
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}// parse

	/**
	 * This returns the text from attributeName (which includes the opening quote) up to the next
	 * quote, or null if it is absent. Matching is a plain search for the first occurrence, not
	 * attribute-aware.
	 */
	private String getAttributeValue(String line, String attributeName) {

		String value = null;

		if (line.indexOf(attributeName) != -1) {
			value = line.substring(line.indexOf(attributeName));
			value = value.substring(attributeName.length());
			value = value.substring(0, value.indexOf("\""));
		}

		return value;
	}

	/**
	 * This returns the first Reader, in list order, whose site and interface match. A null site or
	 * interface on the reader acts as a wildcard, but a reader with both null never matches. An
	 * unknown deviceId throws, and parse returns null.
	 */
	@SuppressWarnings("unchecked")
	private String getItemId(String deviceId, String site, String accessInterface) {
	    ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);
	    ArrayList<Item> item = extendedDevice.getItems();
	    for(int i = 0; i < item.size(); i++) {
	    	if (item.get(i).getItemType() == Item.ItemType.Reader) {
	    		Reader reader = (Reader)item.get(i);
	    		if (reader.getSite() != null 
	    				&& reader.getSite().equals(site) 
	    				&& reader.getInterface() != null
	    				&& reader.getInterface().equals(accessInterface)) {
	    			return reader.getId();
	    		} else if (reader.getSite() == null 
	    				&& reader.getInterface() != null
	    				&& reader.getInterface().equals(accessInterface)) {
	    			return reader.getId();
	    		} else if (reader.getSite() != null 
	    				&& reader.getSite().equals(site)
	    				&& reader.getInterface() == null) {
	    			return reader.getId();
	    		}
	    	}
	    }
	    return null;
	}
}
