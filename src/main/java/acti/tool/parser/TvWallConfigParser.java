/*
 * Parses a TV wall XML configuration with SAX and copies wall names onto TvWall entries already
 * held by DataManager. Boolean flags track whether parsing is inside TVWalls and inside its
 * Connection, Screens or Views sections, id remembers the latest TVWall, and value buffers element
 * text. A Name closing outside those sections renames the listed wall with that id, only if it
 * exists and is live; on failure every wall is marked not live and parse returns false.
 */
package acti.tool.parser;

import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.TvWall;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TvWallConfigParser {
	
	public	boolean parse(InputStream in){
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();					
			// Stops the parser from resolving external entities or loading an external DTD.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser sp = spf.newSAXParser();
			TvWallConfigHandler	handler = new TvWallConfigHandler();					
			sp.parse(in, handler);
			return	true;
		}catch(Exception e){
			// parsing failed: mark every known TV wall as not live
			if(DataManager.getInstance().getTvWallList() != null && DataManager.getInstance().getTvWallList().size() > 0){
				Iterator<Entry<String, TvWall>> iter = DataManager.getInstance().getTvWallList().entrySet().iterator();
				while (iter.hasNext()) {
				    Map.Entry<String, TvWall> entry = iter.next();
				    TvWall mapvalue = entry.getValue();
				    String mapkey = entry.getKey();
				    mapvalue.live = 0;
					// The same object is stored back under its own key, so the map's keys do not
					// change during the loop.
					DataManager.getInstance().getTvWallList().put(mapkey, mapvalue);
				}
			}
			System.out.println("TvWallConfigParser error");
			return	false;	
		}
	}

	private	class TvWallConfigHandler extends DefaultHandler{
		
		private	boolean	inTVWalls;
		private	boolean	inConnection;
		private	boolean	inScreens;
		private	boolean	inViews = false;
		private	String 	preTag;
		
		private	TvWall		tvWall;
		private	String		id;
		
		private	String		value;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Starting any element discards the previous text, so value holds only the current
			// element's text.
			value = null;
			if(localName.equals("TVWalls")){
				inTVWalls = true;
			}else if(inTVWalls && localName.equals("TVWall")){
				tvWall = new TvWall();
				// This TvWall only carries the id; names are written to the DataManager entry for
				// that id.
				tvWall.id = JUtil.trim(attributes.getValue("id"));
				id = tvWall.id;
			}else if(inTVWalls && localName.equals("Connection")){
				inConnection = true;
			}else if(inTVWalls && localName.equals("Screens")){
				inScreens = true;
			}else if(inTVWalls && localName.equals("Views")){
				inViews = true;
			}
			preTag = localName;
		}
		

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			if(localName.equals("TVWalls")){
				inTVWalls = false;
			}else if(inTVWalls && localName.equals("Connection")){
				inConnection = false;
			}else if(inTVWalls && localName.equals("Screens")){
				inScreens = false;
			}else if(inTVWalls && localName.equals("Views")){
				inViews = false;
			}else if(localName.equals("Name") && !inConnection && !inScreens && !inViews && DataManager.getInstance().getTvWallList().get(id) != null && DataManager.getInstance().getTvWallList().get(id).live == 1){
				TvWall listedWall = DataManager.getInstance().getTvWallList().get(id);
				listedWall.Name = value != null ? value.trim() : null;
				if(listedWall.Name != null){
					DataManager.getInstance().getTvWallList().put(id, listedWall);
				}
			}
			// Clearing preTag stops whitespace between a closing tag and the next opening tag from
			// being buffered.
			preTag = null;
		}


		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if(preTag!=null){
				String	tmp = new String(ch, start, length);
				if(value == null){
					value = tmp;
				}else{
					value += tmp;
				}
			}
		}
	}
}
