package acti.tool.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a server's position from its system info: the &lt;Latitude&gt; and &lt;Longitude&gt;
 * elements, in decimal degrees.
 */
public class ServerLocationParser {

	private String latitude;
	private String longitude;
	private double[] latLng;

	/**
	 * Returns true only when both coordinates were read as numbers.
	 */
	public boolean parse(InputStream inputStream) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(inputStream, new ServerLocationHandler());
			latLng = new double[] { Double.parseDouble(latitude), Double.parseDouble(longitude) };
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Index 0 is the latitude and index 1 the longitude; null until a parse succeeds.
	 */
	public double[] getLatLng() {
		return latLng;
	}

	private class ServerLocationHandler extends DefaultHandler {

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
				if (tag.equals("Latitude")) {
					latitude = text.toString().trim();
				} else if (tag.equals("Longitude")) {
					longitude = text.toString().trim();
				}
			}
			text = null;
		}
	}
}
