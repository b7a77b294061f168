package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.PlateEvent;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses a multipart text stream of license plate events, line by line:
 * &lt;Event id="LicensePlate" src="3" time="ms" code="101" srctype="Camera" itemid="..."
 * createdatetime="..."&gt;, then &lt;LicensePlateNumber confidence="87.5"&gt;ABC123
 * &lt;/LicensePlateNumber&gt;, then &lt;/Event&gt;.
 */
public class PlateEventParser {
	private ArrayList<Event> result;
	private HashMap<String, String> deviceIdMap;
	private String sourceId;

	public PlateEventParser() {
	}

	/**
	 * With a source id, each src is turned into the local device id through DataManager.
	 */
	public PlateEventParser(String sourceId, HashMap<String, String> deviceIdMap) {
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

			PlateEvent e = null;
			while (true) {
				int index = sb.indexOf("\n");
				if (index == -1)
					break;
				String s = sb.substring(0, index + 1);
				sb.delete(0, index + 1);

				if (s.contains("<Event ") && s.contains("id=\"LicensePlate\"")) {
					e = new PlateEvent();
					String id = getAttributeValue(s, "src=\"");
					if (s.indexOf(" time=\"") != -1)
						e.TimeInUTC = Long.valueOf(getAttributeValue(s, " time=\""));
					else
						e.TimeInUTC = 0L;
					e.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(e.TimeInUTC);
					e.code = getAttributeValue(s, "code=\"");
					e.createdatetime = getAttributeValue(s, "createdatetime=\"");

					// "Camera" or "2" is a Device, "ExtendedDevice" or "3" an ExtendedDevice; a
					// plate recognizer is an extended device unless told otherwise.
					e.type = Element.StructType.ExtendedDevice.toString();
					String srcType = getAttributeValue(s, "srctype=\"");
					if (srcType != null) {
						if (srcType.equals("Camera") || srcType.equals("2")) {
							e.type = Element.StructType.Device.toString();
						} else if (srcType.equals("ExtendedDevice") || srcType.equals("3")) {
							e.type = Element.StructType.ExtendedDevice.toString();
						}
					}
					e.setEventString(e.code);
					if (sourceId == null) {
						e.deviceId = id;
					} else {
						// The lookup key is "type,sourceId,src", for example "ExtendedDevice,1,3".
						e.deviceId = DataManager.getInstance().getDeviceIdToID(e.type + "," + sourceId + "," + id);
					}
					e.itemId = getAttributeValue(s, "itemid=\"");
					if (s.contains("<LicensePlateNumber")) {
						readPlate(e, s);
					}
					if (s.contains("</Event>"))
						result.add(e);
				} else if (s.contains("<LicensePlateNumber")) {
					readPlate(e, s);
				} else if (s.contains("</Event>")) {
					result.add(e);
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
	 * The confidence is cut at its first '.', e.g. "87.5" gives "87"; the plate text runs to the
	 * closing tag.
	 */
	private void readPlate(PlateEvent e, String s) {
		String tag = s.substring(s.indexOf("<LicensePlateNumber"));
		String confidence = getAttributeValue(tag, "confidence=\"");
		if (confidence != null && confidence.indexOf(".") != -1) {
			confidence = confidence.substring(0, confidence.indexOf("."));
		}
		e.confidence = confidence;
		String plate = tag.substring(tag.indexOf(">") + 1);
		e.licensePlateNumber = plate.substring(0, plate.indexOf("</LicensePlateNumber>"));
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
