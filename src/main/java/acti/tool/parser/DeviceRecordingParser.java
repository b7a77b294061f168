package acti.tool.parser;

import acti.data.struct.TrackEvent;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * acti.tool.parser DeviceRecordingParser.java
 * 
 * Parses one page of a camera's recording list for the time track:
 * &lt;Recording StartUTC="s" StopUTC="s" Stream="1"/&gt; elements and an optional
 * &lt;MOREDATA Index="n"/&gt;. Each recording becomes a TrackEvent in seconds.
 */
public class DeviceRecordingParser {

	/**
	 * result builds up across parse calls, like the event track parser's.
	 */
	private ArrayList<TrackEvent> result;
	private int moreDataIndex;

	public DeviceRecordingParser() {
		this.result = new ArrayList<TrackEvent>();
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
			parser.parse(input, new RecordingHandler());
		} catch (Exception e) {
			return -2;
		}
		return moreDataIndex;
	}

	private class RecordingHandler extends DefaultHandler {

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

			if (tag.equals("Recording")) {
				TrackEvent event = new TrackEvent();
				event.eventType = TrackEvent.EventType.Recording;
				event.startTime = Long.valueOf(attributes.getValue("StartUTC"));
				event.endTime = Long.valueOf(attributes.getValue("StopUTC"));
				event.stream = attributes.getValue("Stream");
				result.add(event);
			} else if (tag.equals("MOREDATA")) {
				moreDataIndex = Integer.valueOf(attributes.getValue("Index"));
			}
		}
	}

	public ArrayList<TrackEvent> getResult() {
		return this.result;
	}
}
