package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.GPSSearchModification;
import acti.data.struct.GoogleMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads a server's list of GPS track modifications. The body is multipart text like the source
 * GPS search: each &lt;Event src="3" srctype="Camera" code="..." time="s.frac"&gt; holds
 * &lt;Latitude&gt;, &lt;Longitude&gt; and &lt;PositionState&gt; lines and ends with
 * &lt;/Event&gt;. A modified span starts with state "MS" and ends with "ME". Each element's
 * modifications go to its GoogleMap entry (in time order, as start/end pairs), its spans to the
 * entry's modification groups, and the keys of the modified elements to DataManager's
 * modification list under the source id, or "System" without one.
 */
public class MapSearchModificationParser {

	private String sourceId;

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	/**
	 * Returns false on any exception; nothing is stored then.
	 */
	public boolean parse(InputStream is) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			LinkedHashMap<String, ArrayList<GPSSearchModification>> modifications = new LinkedHashMap<String, ArrayList<GPSSearchModification>>();
			try {
			GPSSearchModification modification = null;
			String key = null;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("<Event")) {
					modification = new GPSSearchModification();
					String src = getAttributeValue(line, " src=\"");
					modification.srcType = getAttributeValue(line, " srctype=\"");
					modification.code = getAttributeValue(line, " code=\"");
					modification.TimeInUTC = Math.round(Double.parseDouble(getAttributeValue(line, " time=\"")) * 1000);
					key = getMapKey(modification.srcType, src);
				}
				if (modification == null) {
					continue;
				}
				String value;
				if ((value = getElementValue(line, "Latitude")) != null) {
					modification.Latitude = Double.parseDouble(value);
				}
				if ((value = getElementValue(line, "Longitude")) != null) {
					modification.Lonitude = Double.parseDouble(value);
				}
				if ((value = getElementValue(line, "PositionState")) != null) {
					modification.PostionState = value;
				}
				if (line.contains("</Event>")) {
					if (key != null) {
						ArrayList<GPSSearchModification> list = modifications.get(key);
						if (list == null) {
							list = new ArrayList<GPSSearchModification>();
							modifications.put(key, list);
						}
						list.add(modification);
					}
					modification = null;
					key = null;
				}
			}
			} finally {
				reader.close();
			}

			ArrayList<String> modifiedKeys = new ArrayList<String>();
			for (String mapKey : modifications.keySet()) {
				GoogleMap googleMap = (DataManager.getInstance().getMapOnViewConfig() == null) ? null : DataManager.getInstance().getMapOnViewConfig().get(mapKey);
				if (googleMap == null) {
					continue;
				}
				ArrayList<GPSSearchModification> list = modifications.get(mapKey);
				sortByTime(list);
				ArrayList<long[]> groups = new ArrayList<long[]>();
				Long spanStart = null;
				for (int i = 0; i < list.size(); i++) {
					GPSSearchModification m = list.get(i);
					googleMap.setModifyGPSData(m);
					if ("MS".equals(m.PostionState)) {
						spanStart = m.TimeInUTC;
					} else if ("ME".equals(m.PostionState) && spanStart != null) {
						groups.add(new long[] { spanStart, m.TimeInUTC });
						spanStart = null;
					}
				}
				googleMap.setModificationGroup(groups);
				modifiedKeys.add(mapKey);
			}
			DataManager.getInstance().addTOGPSModificationList(sourceId == null ? "System" : sourceId, modifiedKeys);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void sortByTime(ArrayList<GPSSearchModification> list) {
		for (int i = 1; i < list.size(); i++) {
			GPSSearchModification m = list.get(i);
			int j = i - 1;
			while (j >= 0 && list.get(j).TimeInUTC > m.TimeInUTC) {
				list.set(j + 1, list.get(j));
				j--;
			}
			list.set(j + 1, m);
		}
	}

	/**
	 * The key of an element in DataManager's map-on-view config, the struct type and the id
	 * joined by a space, e.g. "Device 3". An item id already carries its device, e.g. "Item 2 5".
	 */
	private String getMapKey(String srcType, String id) {
		if (srcType == null || id == null) {
			return null;
		}
		if (srcType.equals("Source") || srcType.equals("1")) {
			return Element.StructType.Source + " " + id;
		} else if (srcType.equals("Camera") || srcType.equals("2")) {
			return Element.StructType.Device + " " + id;
		} else if (srcType.equals("ExtendedDevice") || srcType.equals("3")) {
			return Element.StructType.ExtendedDevice + " " + id;
		} else if (srcType.equals("POS") || srcType.equals("4")) {
			return Element.StructType.POS + " " + id;
		} else if (srcType.equals("item")) {
			return Element.StructType.Item + " " + id;
		}
		return null;
	}

	/**
	 * attributeName includes the leading space and the opening quote; returns null when absent.
	 */
	private String getAttributeValue(String line, String attributeName) {
		int start = line.indexOf(attributeName);
		if (start == -1) {
			return null;
		}
		String value = line.substring(start + attributeName.length());
		return value.substring(0, value.indexOf("\""));
	}

	/**
	 * The text of &lt;name&gt;...&lt;/name&gt; on this line, or null.
	 */
	private String getElementValue(String line, String name) {
		int start = line.indexOf("<" + name + ">");
		if (start == -1) {
			return null;
		}
		String value = line.substring(start + name.length() + 2);
		return value.substring(0, value.indexOf("</" + name + ">")).trim();
	}
}
