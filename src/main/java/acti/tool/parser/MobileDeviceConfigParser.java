/*
 * Parses an XML stream of Device elements with SAX into a list of Mobile entries, then sorts that
 * list by ID. The inner handler fills the outer mMobileList, which it recreates at the start of
 * each document. When a Device's uid matches the UUID held by DataManager, the handler sets
 * approval through NotificationHandler. parse reports any parser or sort exception as false.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Mobile;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileDeviceConfigParser 
{
	/**
	 * Filled by the handler during parse; null until the first document starts.
	 */
	private ArrayList<Element> mMobileList;
	public boolean parse(InputStream is)
	{
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(is, new MobileDeviceConfigHandler());

			//sort
			Sort.ElementSortByID(mMobileList, 0, mMobileList.size() -1);
		} 
		catch (Exception ex) 
		{
			return false;
		}

		return true;
	}

	private class MobileDeviceConfigHandler extends DefaultHandler 
	{
		private Mobile mMobile;
		private String preTag, value;

		@Override
		public void startDocument() throws SAXException 
		{
			super.startDocument();
			mMobileList = new ArrayList<Element>();
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException
		{
			// External entities are not loaded; they resolve to empty content.
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException 
		{
			super.startElement(uri, localName, qName, attributes);
			// Remembers the open tag and clears the text buffer, so characters collects text for
			// this element only.
			preTag = localName;
			value = null;
			if (localName.equals("Device") ) 
			{
				mMobile = new Mobile();
				String id = attributes.getValue("id");
				String uuid = attributes.getValue("uid");
				if ( uuid.equals( DataManager.getInstance().getUUID() ) ) 
				{
					NotificationHandler.getInstance().setApproved(true);
				}
				
				mMobile.setId(id);
				mMobile.setUID(uuid);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)throws SAXException 
		{
			super.endElement(uri, localName, qName);
			if (localName.equals("Device")) 
				mMobileList.add(mMobile);
			// Cleared so that whitespace between a closing tag and the next opening tag is not
			// collected.
			preTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)throws SAXException 
		{
			super.characters(ch, start, length);
			if (preTag != null) 
			{
				// SAX may deliver one text node in several chunks, which are joined in value.
				// setName is called again with the joined text after each chunk, so the last call
				// holds the full name.
				String text = new String(ch, start, length);
				if (value == null)
					value = text;
				else
					value += text;

				if (preTag.equals("Name")) 
					mMobile.setName(value);
			}
		}
	}
}
