package acti.tool.parser;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a server's time track summary. Each of the elements Record, ManualRecord, Motion, DI,
 * Sound, Track and TimeTrack holds a '-' separated run-length list, for example
 * &lt;Record&gt;0-120-1-60&lt;/Record&gt;, and is stored under its element name.
 */
public class SearchTrackParser {

	private static final String[] KEYS = { "Record", "ManualRecord", "Motion", "DI", "Sound", "Track", "TimeTrack" };

	private HashMap<String, String> result;

	/**
	 * Returns the lists found, possibly none, or null on any exception.
	 */
	public HashMap<String, String> parse(InputStream inputStream) {
		try {
			result = new HashMap<String, String>();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(inputStream, new SearchTrackHandler());
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	private class SearchTrackHandler extends DefaultHandler {

		private StringBuilder text;

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			text = new StringBuilder();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (text != null) {
				text.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			// A parser that is not namespace aware may leave localName empty.
			String tag = (localName == null || localName.length() == 0) ? name : localName;
			if (text != null) {
				for (String key : KEYS) {
					if (tag.equals(key)) {
						result.put(key, text.toString().trim());
						break;
					}
				}
			}
			text = null;
		}
	}
}
