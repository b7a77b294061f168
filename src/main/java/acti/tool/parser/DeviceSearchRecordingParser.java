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
 * acti.tool.parser DeviceSearchRecordingParser.java 
 *
 */
public class DeviceSearchRecordingParser {
	
	private ArrayList<Event> result;
	private String deviceId;
	private long startTime;
	private long endTime;
	private int moreDataIndex;

	/**
	 * Constructor with device id.
	 * 
	 * @param deviceId device id.		
	 */
	public DeviceSearchRecordingParser(String deviceId){
		
		// result is created once per instance, so recordings from repeated parse calls build up in
		// the same list.
		this.result = new ArrayList<Event>();
		
		if(deviceId == null){
			// A null deviceId is stored as "0".
			this.deviceId = "0";
		}
		else{
			this.deviceId = deviceId;
		}	
	}
	
	/**
	 * This method is used to parse the recordings of the cam.<br>
	 * 
	 * @param input
	 *            input stream.
	 * @return the index of more data, -1 if there is none, -2 on failure.
	 */
	public int parse(InputStream input) {
		
		try{
			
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

		}catch (Exception e) {
			return -2;
		}	
		
		return moreDataIndex;
	}
	
	private class DeviceSearchTrackHandler extends DefaultHandler{
		
		private String preTag;
		
		@Override
		public void startDocument() throws SAXException {
			
			super.startDocument();
			
			// moreDataIndex is reset for each document, so -1 means no MOREDATA element was seen.
			moreDataIndex = -1;

		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			super.startElement(uri, localName, name, attributes);
			
			if(localName.equals("Recording")){
				
				CameraEvent event = new CameraEvent();
				event.deviceId = deviceId;
				// StartUTC and StopUTC are in seconds. A missing or non-numeric value throws, and
				// parse returns -2.
				event.TimeInUTC = Long.valueOf(attributes.getValue("StartUTC"));
				event.StopInUTC = Long.valueOf(attributes.getValue("StopUTC"));
				event.Time = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"))
					     .format(new Date(event.TimeInUTC * 1000));
				event.streamId = attributes.getValue("Stream");
				if(event.streamId != null){
					event.id = "Recording" + event.streamId;
				}
				
				// The range check is inclusive and done in seconds, so setTime must be given
				// seconds. A recording is kept when it overlaps the range, including one that starts
				// before and ends after the range.
				if(event.TimeInUTC >= startTime && event.TimeInUTC <= endTime){
					// Only TimeInUTC is changed to milliseconds (for example, 1438091778 becomes
					// 1438091778000); StopInUTC stays in seconds.
					event.TimeInUTC *= 1000;
					result.add(event);
				}
				else if(event.StopInUTC >= startTime && event.TimeInUTC <= endTime){
					event.TimeInUTC *= 1000;
					result.add(event);
				}
				
			}
			else if(localName.equals("MOREDATA")){
				// A non-numeric Index throws, and parse returns -2.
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
	
	/**
	 * @return result.
	 */
	public ArrayList<Event> getResult(){
		return this.result;
	}
	
	/**
	 * @param startTime start of the time range.
	 * @param endTime end of the time range.
	 */
	public void setTime(long startTime, long endTime){
		// Unless this is called first, both bounds are 0, and only recordings starting or stopping
		// at 0 are kept.
		this.startTime = startTime;
		this.endTime = endTime;
	}

}
