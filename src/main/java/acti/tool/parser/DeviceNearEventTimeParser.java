/*
 * Runs a SAX pass over an XML stream and picks out the text of a PreviousEvent or PreviousRecord
 * element as a time string with three zeros appended. The inner handler writes that string into
 * the outer time field, which parse returns once the document ends.
 */
package acti.tool.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * acti.tool.parser DeviceNearEventTimeParser.java
 */
public class DeviceNearEventTimeParser {

	private String time;
	
	public DeviceNearEventTimeParser() {
		
	}
	
	public String parse(InputStream input) {
		
		try{
			
			// Cleared on each call, so a document with neither element returns null, while any
			// parse or setup exception returns "0" instead.
			time = null;
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Features not supported by this parser.
			}
			SAXParser parser = factory.newSAXParser();
			
			DeviceNearEventTimeHandler handler = new DeviceNearEventTimeHandler();
			parser.parse(input, handler);

		}catch (Exception e) {
			return "0";
		}
		
		return this.time;
	}
	
	private class DeviceNearEventTimeHandler extends DefaultHandler{
		
		private String preTag;
		
		private final StringBuilder text = new StringBuilder();
		
		@Override
		public void startDocument() throws SAXException {
			
			super.startDocument();

		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			super.startElement(uri, localName, name, attributes);
			
			// Save the previous tag.
			preTag = localName;	
			// The buffer is emptied at each start tag, so it only gathers text for the current
			// element. Text after a closing tag is skipped because endElement clears preTag.
			text.setLength(0);
			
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
			
			if(preTag != null){
				
				synchronized (preTag) {
					
			    // SAX may split one text node across several callbacks, so the text is appended
			    // and time is rewritten with everything gathered so far. Appending "000" to text
			    // such as 1437000000 gives 1437000000000, a value 1000 times larger.
			    String token = text.append(ch, start, length).toString();
				    
				    if(preTag.equals("PreviousEvent")){
				    	time = token + "000";
				    }
				    else if(preTag.equals("PreviousRecord")){
				    	time = token + "000";
				    }  
				}
			}
			
		}
		
	}

}
