/*
 * Parses a user list XML stream with SAX into User objects, sorts them by name and stores the list
 * in DataManager. The handler gathers element text into the outer value field. Name and Domain end
 * tags copy that text into the current user. At each User end tag, the domain falls back to the
 * user id when still empty, and the user is appended to the list.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.User;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserListParser {
	ArrayList<Element> mUserList;
	/**
	 * Text of the element being read; set to null at each start tag, so it stays null when an
	 * element has no text.
	 */
	private String value;
	
	public boolean parse(InputStream iStream) {
		try {
			SAXParserFactory saxPF = SAXParserFactory.newInstance(); 
			saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxPF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxP = saxPF.newSAXParser(); 
			UserListHandler userListHandler = new UserListHandler();
			saxP.parse(iStream, userListHandler);
			
			// Any exception prints its stack trace and returns false, and DataManager keeps its
			// previous user list.
			Sort.ElementSortByName(mUserList, 0, mUserList.size()-1);
			DataManager.getInstance().setUserList(mUserList);

			return true;
		} catch (Exception e) {
			
			e.printStackTrace();
			return false;
		}
	}
	
	private class UserListHandler extends DefaultHandler {
		private User user;
		private String preTag;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mUserList = new ArrayList<Element>();
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			this.preTag = localName;
			value = null;
			if (localName.equals("User")) {
				user = new User();
				user.setId(attributes.getValue("id"));
				user.setUID(attributes.getValue("uid"));
				// The domainid attribute is the starting domain; a Domain child element overrides
				// it.
				user.strDomain = attributes.getValue("domainid");
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			if (localName.equals("User")) {
				// Example: with no domainid attribute and no Domain text, a user with id "u1" gets
				// strDomain "u1".
				if(user.strDomain == null || user.strDomain.equals(""))
					user.strDomain = user.getId();
				
				mUserList.add(user);
			}
			
			else if (localName.equals("Domain")) {
				// Overwrites the attribute value; an empty Domain element sets null here, and the
				// User end tag then replaces that null with the id.
				user.strDomain=value;
			}

			else if (localName.equals("Name")) {
				user.setName(value);
			}

			// Text arriving between an end tag and the next start tag is dropped instead of being
			// appended to value.
			this.preTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (this.preTag != null) {
				String strGet = new String(ch, start, length);
				
				if(value == null)
					value = strGet;
				else
					value += strGet;
			}
		}

	}
}
