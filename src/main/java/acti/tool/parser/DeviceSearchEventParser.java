package acti.tool.parser;

import acti.data.struct.CameraEvent;
import acti.data.struct.Event;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * acti.tool.parser DeviceSearchEventParser.java
 *
 * Parses one page of a camera's event list: &lt;Event Type="DI1" State="ON" UTC="s"/&gt;
 * elements and an optional &lt;MOREDATA Index="n"/&gt;. Each event in the time range becomes a
 * CameraEvent whose id is the type and state, e.g. "DI1,on".
 */
public class DeviceSearchEventParser {

	private ArrayList<Event> result;
	private String deviceId;
	private long startTime;
	private long endTime;
	private int moreDataIndex;

	/**
	 * @param deviceId device id; null is stored as "0".
	 */
	public DeviceSearchEventParser(String deviceId) {
		// result is created once per instance, so events from repeated parse calls build up in
		// the same list.
		this.result = new ArrayList<Event>();
		this.deviceId = (deviceId == null) ? "0" : deviceId;
	}

	/**
	 * @param input
	 *            input stream.
	 * @return the index of more data, -1 if there is none, -2 on failure.
	 */
	public int parse(InputStream input) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Features not supported by this parser.
			}
			SAXParser parser = factory.newSAXParser();
			parser.parse(input, new DeviceSearchEventHandler());
		} catch (Exception e) {
			return -2;
		}
		return moreDataIndex;
	}

	private class DeviceSearchEventHandler extends DefaultHandler {

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			moreDataIndex = -1;
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// A parser that is not namespace aware may leave localName empty.
			String tag = (localName == null || localName.length() == 0) ? name : localName;

			if (tag.equals("Event")) {
				String type = attributes.getValue("Type");
				String state = attributes.getValue("State");
				long utc = Long.valueOf(attributes.getValue("UTC"));
				// The range check is inclusive and in seconds, as setTime is given seconds.
				if (utc < startTime || utc > endTime) {
					return;
				}
				CameraEvent event = new CameraEvent();
				event.deviceId = deviceId;
				event.id = (state == null) ? type : type + "," + state.toLowerCase();
				event.TimeInUTC = utc * 1000;
				event.Time = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date(event.TimeInUTC));
				result.add(event);
			} else if (tag.equals("MOREDATA")) {
				moreDataIndex = Integer.valueOf(attributes.getValue("Index"));
			}
		}
	}

	/**
	 * @return result.
	 */
	public ArrayList<Event> getResult() {
		return this.result;
	}

	/**
	 * @param startTime start of the time range, in seconds.
	 * @param endTime end of the time range, in seconds.
	 */
	public void setTime(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
