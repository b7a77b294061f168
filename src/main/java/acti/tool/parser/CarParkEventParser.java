package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ParkEvent;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses a multipart text stream of car park events, line by line: &lt;Event id="PARK" src="5"
 * time="ms" code="201" type="..." itemid="..."&gt;, then optional &lt;Station&gt;,
 * &lt;Number&gt; and &lt;Description&gt; lines, then &lt;/Event&gt;.
 */
public class CarParkEventParser {
	private ArrayList<Event> result;
	private HashMap<String, String> deviceIdMap;
	private String sourceId;

	public CarParkEventParser() {
	}

	/**
	 * With a source id, each src is turned into the local extended device id through DataManager.
	 */
	public CarParkEventParser(String sourceId, HashMap<String, String> deviceIdMap) {
		this.sourceId = sourceId;
		this.deviceIdMap = deviceIdMap;
	}

	/**
	 * Returns null on any failure, such as a bad time number or a missing closing tag. Returns a
	 * sorted, possibly empty list otherwise.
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

			ParkEvent e = null;
			while (true) {
				int index = sb.indexOf("\n");
				if (index == -1)
					break;
				String s = sb.substring(0, index + 1);
				sb.delete(0, index + 1);

				if (s.contains("<Event ") && s.contains("id=\"PARK\"")) {
					e = new ParkEvent();
					String id = getAttributeValue(s, "src=\"");
					if (s.indexOf(" time=\"") != -1)
						e.TimeInUTC = Long.valueOf(getAttributeValue(s, " time=\""));
					else
						e.TimeInUTC = 0L;
					e.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(e.TimeInUTC);
					e.code = getAttributeValue(s, "code=\"");
					e.type = getAttributeValue(s, " type=\"");
					e.itemId = getAttributeValue(s, "itemid=\"");
					e.setEventString(e.code);
					if (sourceId == null) {
						e.deviceId = id;
					} else {
						// The lookup key is "type,sourceId,src", for example "ExtendedDevice,1,5".
						e.deviceId = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceId + "," + id);
					}
					readChild(e, s);
					if (s.contains("</Event>"))
						result.add(e);
				} else if (s.contains("</Event>")) {
					readChild(e, s);
					result.add(e);
				} else {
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

	/**
	 * Fills the station, plate number or description from a child line. A child line before any
	 * event tag throws, and parse returns null.
	 */
	private void readChild(ParkEvent e, String s) {
		String value;
		if ((value = getElementValue(s, "Station")) != null) {
			e.station = value;
		}
		if ((value = getElementValue(s, "Number")) != null) {
			e.number = value;
		}
		if ((value = getElementValue(s, "Description")) != null) {
			e.description = value;
		}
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
