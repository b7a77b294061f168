/*
 * Parses an XML topic list with SAX into one Topic per Topic element, with its uid, name and
 * listener uids, then sorts the list by name and publishes it to DataManager. The inner handler
 * fills the outer mTopicList, which startDocument replaces on each parse; an exception returns
 * false before anything is published.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Topic;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TopicListParser {

	ArrayList<Element>	mTopicList;
	
	
	public	boolean parse(InputStream in){
		SAXParserFactory spf = SAXParserFactory.newInstance();					
		SAXParser sp;
		try {
			// Stops the parser from resolving external entities or loading an external DTD.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			sp = spf.newSAXParser();
			TopicListHandler	handler = new TopicListHandler();					
			sp.parse(in, handler);
			// Sorts over the full index range, 0 to size-1, before DataManager receives the list.
			Sort.ElementSortByName(mTopicList, 0, mTopicList.size()-1);
			DataManager.getInstance().setTopicList(mTopicList);
		} catch (Exception e) {
			return	false;
		}
		return	 true;
	}
	
	private	class TopicListHandler extends DefaultHandler{

		private	boolean	bIsNameTag;
		private	String 	preTag;
		
		private	Topic		mTopic;
		private	String		strTopicName;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mTopicList = new ArrayList<Element>();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			this.preTag = localName;
			// Each Topic element starts a new current Topic; later Name and Listener elements
			// attach to it.
			if(localName.equals("Topic")){
				mTopic = new Topic();
				mTopic.setUID(attributes.getValue("uid"));
			}else if(localName.equals("Name")){
				strTopicName = "";
				bIsNameTag = true;
			}else if(localName.equals("Listener")){
				String	uid;
				if((uid=attributes.getValue("uid"))!=null){
					// Listener uids form a map keyed and valued by uid, created on first use, so a
					// repeated uid is kept once.
					if(mTopic.listenerList==null){
						mTopic.listenerList = new HashMap<String, String>();
						mTopic.listenerList.put(uid, uid);
					}else{
						mTopic.listenerList.put(uid, uid);
					}
				}				
			}
		}
		

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			if(localName.equals("Topic")){
				mTopicList.add(mTopic);
			}else if(localName.equals("Name")){
				bIsNameTag = false;
			}
		}


		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if(preTag!=null){
				String		tmp = new String(ch, start, length);
				if(bIsNameTag){
					// SAX may split one text node across several calls, so pieces are appended and
					// the name is reset to the running total each time.
					strTopicName += tmp;
					mTopic.setName(strTopicName);
				}
			}
		}
	}
}
