/*
 * Parses a user-group list XML stream with SAX into UserGroup objects, sorts them by name and
 * stores the list in DataManager. The handler collects element text into value, which is reset at
 * every start tag. It applies that text at the Name and Type end tags to the group opened by the
 * last UserGroup start tag, and appends the group to the list at its end tag.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.UserGroup;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserGroupListParser {
	/**
	 * Created fresh at startDocument, so each parse builds a new list.
	 */
	ArrayList<Element> mUserGroupList;
	
	public boolean parse(InputStream iStream) {
		try {
			SAXParserFactory saxPF = SAXParserFactory.newInstance(); 
			saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxPF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxP = saxPF.newSAXParser(); 
			UserGroupListHandler userGroupListHandler = new UserGroupListHandler();
			saxP.parse(iStream, userGroupListHandler);
			
			// Any exception here or in the parse returns false with no logging, and DataManager
			// keeps its previous group list.
			Sort.ElementSortByName(mUserGroupList, 0, mUserGroupList.size()-1);
			DataManager.getInstance().setUserGroupList(mUserGroupList);
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private class UserGroupListHandler extends DefaultHandler {
		private UserGroup userGroup;
		private String preTag;
		private String value;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mUserGroupList = new ArrayList<Element>();
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			this.preTag = localName;
			// The reset keeps one element's text from carrying into the next.
			value = "";
			if (localName.equals("UserGroup")) {
				userGroup = new UserGroup();
				userGroup.setId(attributes.getValue("id"));
				userGroup.setUID(attributes.getValue("uid"));
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			
			if (localName.equals("Name")) {
				// The text applies to the group most recently opened by a UserGroup start tag.
				userGroup.setName(value);
			}
			else if (localName.equals("Type")) {
				userGroup.strType = value;
			}
			else if (localName.equals("UserGroup")) {
				// The same object is appended as it closes; groups with repeated ids are both
				// kept.
				mUserGroupList.add(userGroup);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (this.preTag != null) {
				value += new String(ch, start, length); 
			}
		}

	}
}
