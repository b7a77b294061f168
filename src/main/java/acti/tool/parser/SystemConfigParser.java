package acti.tool.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a server's system info: &lt;SystemInfo&gt;&lt;UUID&gt;...&lt;/UUID&gt;&lt;Latitude&gt;
 * 25.03&lt;/Latitude&gt;&lt;Longitude&gt;121.56&lt;/Longitude&gt;&lt;/SystemInfo&gt;. An error
 * reply carries &lt;ErrorCode&gt;n&lt;/ErrorCode&gt;.
 */
public class SystemConfigParser {

	private String uuid;
	private String latitude;
	private String longitude;
	private String errorCode;

	/**
	 * Returns true when the reply is well-formed XML, whatever elements it holds.
	 */
	public boolean parse(InputStream inputStream) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(inputStream, new SystemConfigHandler());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * null when the reply had no UUID element.
	 */
	public String getUUID() {
		return uuid;
	}

	/**
	 * Index 0 is the latitude and index 1 the longitude. A missing or non-numeric coordinate reads
	 * as 404, the value the app uses for an unknown position.
	 */
	public double[] getLatLng() {
		return new double[] { toDegrees(latitude), toDegrees(longitude) };
	}

	/**
	 * 0 when the reply had no numeric ErrorCode element.
	 */
	public int getErrorCode() {
		try {
			return Integer.parseInt(errorCode);
		} catch (Exception e) {
			return 0;
		}
	}

	private double toDegrees(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 404;
		}
	}

	private class SystemConfigHandler extends DefaultHandler {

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
				String value = text.toString().trim();
				if (tag.equals("UUID")) {
					uuid = value;
				} else if (tag.equals("Latitude")) {
					latitude = value;
				} else if (tag.equals("Longitude")) {
					longitude = value;
				} else if (tag.equals("ErrorCode")) {
					errorCode = value;
				}
			}
			text = null;
		}
	}
}
