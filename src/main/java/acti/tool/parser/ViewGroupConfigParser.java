/*
 * Reads an XML stream with SAX and turns each ViewGroup element into a ViewGroup object keyed by
 * its id attribute. The inner handler builds the map in the outer field as events arrive. parse
 * passes the finished map to the DataManager singleton only after the whole document has been read
 * without error.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.ViewGroup;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ViewGroupConfigParser{
	private HashMap<String, ViewGroup> viewGroupConfig;

	/**
	 * Returns false on any exception while parsing, and in that case DataManager is not updated.
	 */
	public boolean parse(InputStream inputStream)
	{
		SAXParserFactory saxParserFactory = null;
		SAXParser saxParser = null;
		
		try 
		{
			saxParserFactory = SAXParserFactory.newInstance();
			
			saxParser = saxParserFactory.newSAXParser();
			
			ViewGroupConfigHandler viewGroupConfigHandler = new ViewGroupConfigHandler();

			saxParser.parse(inputStream, viewGroupConfigHandler);
			
			DataManager.getInstance().setViewGroups(viewGroupConfig);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			Log.e("peter", "e:"+e.getMessage());
			
			return false;
		}
			
		return true;
	}
	
	/**
	 * Non-static inner class, so it can write the outer viewGroupConfig field.
	 */
	private class ViewGroupConfigHandler extends DefaultHandler
	{
		private String id;
		private String key;
		private ViewGroup viewGroup;
		
		private String preTag;

		@Override
		public void startDocument() throws SAXException 
		{
			super.startDocument();
			// A fresh map for each document, so a reused parser never mixes entries from two
			// streams.
			viewGroupConfig = new HashMap<String, ViewGroup>();
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException 
		{
			super.startElement(uri, localName, name, attributes);
			
			if (localName.equals("ViewGroup"))
			{
				id = attributes.getValue("id");
				viewGroup = new ViewGroup();
				viewGroup.setId(id);
				viewGroup.setName(attributes.getValue("name"));
				viewGroup.setGroupType(attributes.getValue("type"));
			}
			preTag = localName;
		}
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException 
		{
			super.endElement(uri, localName, name);
			
			if (localName.equals("ViewGroup"))
			{
				// A repeated id replaces the earlier ViewGroup stored under the same id.
				viewGroupConfig.put(id, viewGroup);
			}
			
			preTag = null;
		}
	}
}
