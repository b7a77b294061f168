package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.NetworkDIO;
import acti.data.struct.NetworkDIOEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a server's live message stream for one network DIO device. A message runs from
 * &lt;Message Time="s.frac"&gt; to &lt;/Message&gt;; each line &lt;Event id="NETWORKDIO"
 * src="deviceId" io="input|output" port="n" code="101|102|4|5"/&gt; of this device becomes a
 * NetworkDIOEvent at the message time. Other lines (LiveCheck, other devices) are skipped.
 */
public class NetworkDIOLiveParser {

	private String deviceId;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Reads one whole message and returns its events, possibly none. Throws when the stream has
	 * ended, so the reading loop stops.
	 */
	public ArrayList<NetworkDIOEvent> parse(BufferedReader reader) throws IOException {
		ArrayList<NetworkDIOEvent> result = new ArrayList<NetworkDIOEvent>();
		long messageTime = System.currentTimeMillis();
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.contains("<Message")) {
				String time = getAttributeValue(line, "Time=\"");
				if (time != null) {
					try {
						messageTime = Math.round(Double.parseDouble(time) * 1000);
					} catch (NumberFormatException e) {
						messageTime = System.currentTimeMillis();
					}
				}
			} else if (line.contains("</Message>")) {
				return result;
			} else if (line.contains("<Event") && line.contains("id=\"NETWORKDIO\"")) {
				String src = getAttributeValue(line, "src=\"");
				if (deviceId != null && !deviceId.equals(src)) {
					continue;
				}
				NetworkDIOEvent event = new NetworkDIOEvent();
				event.deviceId = (deviceId != null) ? deviceId : src;
				event.io = getAttributeValue(line, "io=\"");
				event.port = getAttributeValue(line, "port=\"");
				event.code = getAttributeValue(line, "code=\"");
				event.itemId = getItemId(event.deviceId, event.io, event.port);
				event.TimeInUTC = messageTime;
				event.Time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(messageTime);
				result.add(event);
			}
		}
		throw new IOException("end of stream");
	}

	/**
	 * The DI or DO item at the given port of a network DIO device, or null.
	 */
	static String getItemId(String id, String io, String port) {
		if (id == null || io == null || port == null || DataManager.getInstance().getExtendedDeviceConfig() == null) {
			return null;
		}
		ExtendedDevice device = DataManager.getInstance().getExtendedDeviceConfig().get(id);
		if (!(device instanceof NetworkDIO)) {
			return null;
		}
		HashMap<String, Item> portToItem = io.equals("input") ? ((NetworkDIO) device).getDIPortToItem() : ((NetworkDIO) device).getDOPortToItem();
		if (portToItem == null || portToItem.get(port) == null) {
			return null;
		}
		return portToItem.get(port).getId();
	}

	/**
	 * attributeName includes the opening quote; returns null when absent.
	 */
	private String getAttributeValue(String line, String attributeName) {
		int start = line.indexOf(attributeName);
		if (start == -1) {
			return null;
		}
		String value = line.substring(start + attributeName.length());
		int end = value.indexOf("\"");
		return (end == -1) ? null : value.substring(0, end);
	}
}
