/*
 * Runs a SAX pass over an XML page of DI and motion events and pairs ON and OFF states of the same
 * Type into TrackEvent ranges. The handler keeps open ON events in TrackList and adds a range to
 * result when the OFF arrives. Because result is created only in the constructor, repeated parse
 * calls for the page index returned by each call add to the same list, but TrackList is reset for
 * each document.
 */
package acti.tool.parser;

import acti.data.struct.TrackEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * acti.tool.parser DeviceSearchTrackParser.java
 * 
 * This class is used to parse the search track of the cam.
 */
public class DeviceSearchTrackParser {

	private ArrayList<TrackEvent> result;
	/**
	 * Keyed by the exact Type attribute, it holds the latest ON event of each type until an OFF
	 * for that type closes it.
	 */
	private HashMap<String, TrackEvent> TrackList = null;
	private TrackEvent trackEvent;
	private int moreDataIndex;

	/**
	 * Default constructor.
	 */
	public DeviceSearchTrackParser() {
		this.result = new ArrayList<TrackEvent>();
	}

	/**
	 * This method is used to parse search track of the cam.<br>
	 * 
	 * @param input
	 *            input stream.
	 * @return the index of more data, -1 if there is none or on failure.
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

			DeviceSearchTrackHandler handler = new DeviceSearchTrackHandler();
			parser.parse(input, handler);

		} catch (Exception e) {
			return -1;
		}

		return moreDataIndex;
	}

	private class DeviceSearchTrackHandler extends DefaultHandler {

		private String preTag;

		@Override
		public void startDocument() throws SAXException {

			super.startDocument();

			moreDataIndex = -1;
			// A fresh map per document means an ON in one page cannot be matched by an OFF in the
			// next page.
			TrackList = new HashMap<String, TrackEvent>();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {

			super.startElement(uri, localName, name, attributes);

			if (localName.equals("Event")) {
				String type = attributes.getValue("Type");
				String state = attributes.getValue("State");

				TrackEvent.EventType eventType;

				// Any Type containing DI is counted as DI, and every other type is counted as MD.
				// A missing Type or State attribute throws, so parse returns -1.
				if (type.contains("DI")) {
					eventType = TrackEvent.EventType.DI;
				} else {
					eventType = TrackEvent.EventType.MD;
				}

				// on/off
				if (state.toUpperCase().equals("ON")) {
					// ON opens a range with endTime -1 and is not added to result. An ON that
					// never gets an OFF in the same document is never reported.
					trackEvent = new TrackEvent();
					trackEvent.eventType = eventType;
					trackEvent.startTime = Long.valueOf(attributes
							.getValue("UTC"));
					trackEvent.endTime = -1L;

					TrackList.put(type, trackEvent);
				} else {

					// An OFF with no earlier ON of that type still gives an event, with startTime
					// -1, so callers must allow for an unknown start.
					if (TrackList.get(type) == null) {
						trackEvent = new TrackEvent();
						trackEvent.eventType = eventType;
						trackEvent.startTime = -1L;
					} else {
						trackEvent = TrackList.get(type);
					}

					trackEvent.endTime = Long.valueOf(attributes
							.getValue("UTC"));

					result.add(trackEvent);

					trackEvent = null;
				}
			} else if (localName.equals("MOREDATA")) {
				// This replaces the -1 set in startDocument, so the caller can request the next
				// page from this index.
				moreDataIndex = Integer.valueOf(attributes.getValue("Index"));
			}

			// Save the previous tag.
			preTag = localName;

		}

		@Override
		public void endElement(String url, String localNmae, String name)
				throws SAXException {
			super.endElement(url, localNmae, name);

			preTag = null;

		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

		}

	}

	public ArrayList<TrackEvent> getResult() {
		return this.result;
	}
}
