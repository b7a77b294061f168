/*
 * Builds one NotificationMessage from a notification XML string with an XmlPullParser, and callers
 * read it through getNotificationMessage after parse. parse walks the events and hands start tags
 * to StartTag and end tags to EndTag. Both share the message and four flags, which mark being
 * inside Identification, being inside an Event nested in Identification, and whether such an Event
 * or its Channel/Device was seen. A Message start tag creates the message and resets the flags, so
 * it has to precede the other handled tags. Elements with text are read whole by getNextText,
 * which moves the parser to their end tag.
 */
package acti.tool.parser;

import acti.data.struct.NotificationMessage;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NotificationEventXMLPullParser 
{
	/**
	 * Replaced at each Message start tag, so after parse it holds the last Message in the string.
	 */
	private NotificationMessage message;
	/**
	 * True from the start of an Event inside Identification until that Event's end tag; it selects
	 * the nested-event branches in StartTag.
	 */
	private boolean bIsParserEvent;
	private boolean bIsIdentification;
	/**
	 * Together with HasEventDeviceTag, this stops Channel/Device attributes from overwriting the
	 * channel fields once a nested Event has had its first Channel or Device. Neither flag is
	 * cleared until the next Message.
	 */
	private boolean HasEventTag;
	private boolean HasEventDeviceTag;

	public NotificationMessage getNotificationMessage() 
	{
		return message;
	}



	/**
	 * Synchronized because the message and flags are instance fields shared across calls. After an
	 * exception it prints the exception message and returns false, and the message may then be
	 * partly filled.
	 */
	public synchronized boolean parse(String xmlString)
	{

		try 
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			StringReader strReader = new StringReader(xmlString);
			xpp.setInput(strReader);

			int eventType = xpp.getEventType();
			// Only START_TAG and END_TAG events are handled; text outside getNextText is skipped.
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				switch (eventType) 
				{
					case XmlPullParser.START_TAG:
						StartTag(xpp);
						break; 
					case XmlPullParser.END_TAG: 
						EndTag(xpp);
						break;
				}

				eventType = xpp.next();
			}
		} 
		catch (Exception ex) 
		{
			System.out.println(ex.getMessage());
			return false;
		}
		return true;
	}

	private void StartTag(XmlPullParser xpp) 
	{
		String tagName = xpp.getName();
		Log.e("dev","tagName:" + tagName);
		if (tagName.equals("Message")) 
		{
			message = new NotificationMessage();			
			bIsParserEvent = false;
			bIsIdentification = false;
			HasEventDeviceTag = false;
			HasEventTag = false;

			String attributeValue = xpp.getAttributeValue(null, "time");
			if ( attributeValue != null) 
			{
				// The time attribute is read as seconds and scaled to milliseconds with
				// truncation; for example "12.3456" gives 12345.
				message.eventTime = (long)(Double.valueOf(attributeValue) *1000);
			}
			else 
			{
				message.eventTime = 0;
			}
			message.isRead = false;


			message.channel = "";
			message.description = "";
			message.sender = "";
			message.identifyInfo = "";			
		} 
		else if (tagName.equals("Event")) 
		{
			// Only an Event inside Identification opens the nested state, but every Event, nested
			// or not, overwrites id, code, port, io and active.
			if ( bIsIdentification ) 
			{
				bIsParserEvent = true;
				HasEventTag = true;
			}

			message.id = xpp.getAttributeValue(null, "id");
			message.code = xpp.getAttributeValue(null, "code");
			if (message.code == null) 
			{
				message.code = "";
			}
			message.port = xpp.getAttributeValue(null, "port");
			if (message.port == null) 
			{
				message.port = "";
			}
			String attributeValue = xpp.getAttributeValue(null, "io");
			if (attributeValue == null) 
			{
				message.io = "";
			}
			else 
			{
				// "input" maps to DI, and any other value that is present maps to DO.
				if (attributeValue.equals("input")) 
				{
					message.io = "DI";
				}
				else 
				{
					message.io = "DO";
				}
			}
			attributeValue = xpp.getAttributeValue(null, "active");
			if (attributeValue == null) 
			{
				message.active = "";
			}
			else 
			{
				message.active = attributeValue;
			}
		} 
		else if (tagName.equals("Channel") || tagName.equals("Device")) 
		{
			String channelType = xpp.getAttributeValue(null, "type");
			String channel = xpp.getAttributeValue(null, "id");
			String channelName = xpp.getAttributeValue(null, "name");
			String channelLink = xpp.getAttributeValue(null, "link");
			String itemID = xpp.getAttributeValue(null, "itemid");
			String itemName = xpp.getAttributeValue(null, "itemname");
			// Equals !(HasEventTag && HasEventDeviceTag). Outside a nested Event every Channel or
			// Device overwrites the fields. Inside one, only the first does, because
			// HasEventDeviceTag is set just after the fields are copied.
			if (!HasEventTag || (HasEventTag && !HasEventDeviceTag)) 
			{
				if (channelType == null) 
				{
					message.channelType = "";
				}
				else 
				{
					message.channelType = channelType;
				}
				if (channel == null) 
				{
					message.channel = "";
				}
				else
				{
					message.channel = channel;
				}
				if (channelName == null) 
				{
					message.channelName = "";
				}
				else 
				{
					message.channelName = channelName;
				}
				if (channelLink == null) 
				{
					message.channelLink = "";
				}
				else 
				{
					message.channelLink = channelLink.trim();
				}
				if (itemID == null) 
				{
					message.ItemID = "";
				}
				else 
				{
					message.ItemID = itemID.trim();
				}
				if (itemName == null) 
				{
					message.ItemName = "";
				}
				else 
				{
					message.ItemName = itemName;
				}
			}
			if (bIsParserEvent) 
			{
				HasEventDeviceTag = true;
			}
		} 
		else if (tagName.equals("Item")) 
		{
			String id = xpp.getAttributeValue(null, "id");
			String name = xpp.getAttributeValue(null, "name");
			String link = xpp.getAttributeValue(null, "link");

			if (id == null ) 
			{
				message.ItemID = "";
			}
			else 
			{
				message.ItemID = id.trim();
			}
			if (name == null) 
			{
				message.ItemName = "";
			}
			else 
			{
				message.ItemName = name;
			}
			if (link == null) 
			{
				message.ItemLink = "";
			}
			else 
			{
				message.ItemLink = link.trim();
			}
		} 
		else if (tagName.equals("Source")&&bIsParserEvent) 
		{
			String source = xpp.getAttributeValue(null, "id");
			String sourceName = xpp.getAttributeValue(null, "name");
			if (source != null ) 
			{
				message.sourceId = source.trim();

			}
			if (sourceName != null ) 
			{
				message.sourceName = sourceName.trim();
			}
		}
		else if (tagName.equals("Source")) 
		{
			String source = xpp.getAttributeValue(null, "id");
			if (source != null && message.sender != null) 
			{
				message.sender = source.trim();
			}
		}
		else if (tagName.equals("Sender")) 
		{
			String senderChannelID = xpp.getAttributeValue(null, "id");
			if (senderChannelID != null) 
			{
				message.sender = senderChannelID.trim(); 
			}
		}
		else if (tagName.equals("Identification")&&(!bIsParserEvent)) 
		{
			bIsIdentification = true; 
		}
		else if (tagName.equals("LicensePlateNumber")
				 &&message.id.equals("VideoAnalytic")&&message.code.equals("52") ) 
		{
			String confidence = xpp.getAttributeValue(null, "confidence");
			if (confidence != null) 
			{
				// Keeps only the whole-number part; for example "87.5" gives "87".
				if (confidence.indexOf(".") != -1) 
				{
					message.confidence = confidence.substring(0, confidence.indexOf(".") );
				}
				else 
				{
					message.confidence = confidence; 
				}
			}
		}
		else if (tagName.equals("SubjectNumber")) 
		{
			message.SubjectNumber = getNextText(xpp);
		}
		else if (tagName.equals("SubjectName")) 
		{
			message.SubjectName = getNextText(xpp);
		}
		else 
		{
			// Every other start tag consumes its text here. nextText leaves the parser on the end
			// tag, which the loop then steps past, so EndTag never sees these elements. Attributes
			// are read before, while the parser is still on the start tag.
			String plateConfidence = xpp.getAttributeValue(null, "confidence");
			String value = getNextText(xpp);
			// This branch comes first, so for a LicensePlate event inside the nested Event every
			// text element is handled here. The later branches, such as SourceArn, EventTime and
			// Description, never run for it.
			if ((message.id != null) && (bIsIdentification)&& bIsParserEvent 
				&&(message.id.equals("LicensePlate"))) 
			{
				// After nextText the parser sits on the matching end tag, so this is the same name
				// as tagName.
				String tag = xpp.getName();
				if (tag != null) 
				{
					if (tag.equals("LicensePlateNumber")) 
					{
						if (plateConfidence != null) 
						{
							if (plateConfidence.indexOf(".") != -1) 
							{
								message.confidence = plateConfidence.substring(0, plateConfidence.indexOf(".") );
							}
							else 
							{
								message.confidence = plateConfidence; 
							}
						}
						if (message.code.equals("100")||message.code.equals("101")||message.code.equals("102")||
							message.code.equals("103")) 
						{
							if (!value.equals("")) 
							{
								message.licensePlateNumber = value;	
							}
							// A zero, empty or missing confidence leaves identifyInfo as the plate
							// alone. Otherwise the full confidence string is appended; for example
							// "ABC123" with "87.5" gives "ABC123 (87.5%)".
							if (plateConfidence==null||plateConfidence.equals("")||plateConfidence.equals("0")) 
							{
								message.identifyInfo = value;
							}
							else 
							{
								message.identifyInfo = value+" ("+plateConfidence+"%"+")";
							}
						}
					}
				}
			}
			else if (tagName.equals("SourceArn")) 
			{
				if (value != null) 
				{
					message.sourceArn = value;
				}
				else 
				{
					message.sourceArn = "";
				}
			}
			else if (tagName.equals("EventTime")) 
			{
				
				if (value != null && !value.equals("")) 
				{
					// The EventTime text overrides the time attribute, with the same
					// seconds-to-milliseconds scaling.
					message.eventTime = (long)(Double.valueOf(value) *1000);
				}
			}
			else if (tagName.equals("Channel") || tagName.equals("Device")) 
			{
				if (value == null) 
				{
					message.channel = "";
				}
				else 
				{
					message.channel = value.trim();
				}
			}
			else if (tagName.equals("Item")) 
			{
				if (value == null) 
				{
					message.ItemID = "";
				}
				else 
				{
					message.ItemID = value.trim();
				}
			}
			else if (tagName.equals("Reaction")) {
                if (value != null && !value.equals("")) {
                    // "live" in any letter case gives 0, any other non-empty text gives 1, and
                    // missing or empty text gives 0.
                    if (value.toLowerCase().equals("live")) {
                        message.reaction = 0;
                    } else {
                        message.reaction = 1;
                    }
                } else {
                    message.reaction = 0;
                }
            }
			else if (tagName.equals("SourceKey")) 
			{
				if (value == null) 
				{
					message.sourceKey = "";
				}
				else 
				{
					message.sourceKey = value;
				}
			}
			else if (tagName.equals("Description")&&(!bIsParserEvent)) 
			{
				if (value == null) 
				{
					message.description = "";
				}
				else 
				{
					// Description texts outside the nested Event are appended, so several
					// Description elements join into one string.
					if (message.description != null) 
					{
						message.description += value; 
					} 
					else 
					{
						message.description = value;
					}
				}
			}
			else if (tagName.equals("Longitude") && bIsParserEvent) 
			{
				// Inside the nested Event the coordinate is always overwritten, with "0" for empty
				// text.
				if (value == null || value.equals("") ) 
				{
					message.longitude = "0";
				} else {
					message.longitude = value;
				}
			}
			else if (tagName.equals("Latitude") && bIsParserEvent) 
			{
				if (value == null || value.equals("")) {
					message.latitude = "0";
				} else {
					message.latitude = value;
				}
			}
			else if (tagName.equals("Longitude") && !bIsParserEvent) 
			{
				// Outside the nested Event a coordinate is filled only while it is still null, so
				// a value already set by the nested Event is kept.
				if (message.longitude == null) 
				{
					if (value == null || value.equals("") ) 
					{
						message.longitude = "0";
					} 
					else 
					{
						message.longitude = value;
					}
				}
			}
			else if (tagName.equals("Latitude") && !bIsParserEvent) 
			{
				if (message.latitude == null) 
				{
					if (value == null || value.equals("") ) 
					{
						message.latitude = "0";
					} 
					else 
					{
						message.latitude = value;
					}
				}
			}
			else if (tagName.equals("SN")) 
			{
				// SN, IDNumber for AccessControl and Number for PARK each overwrite identifyInfo
				// directly. The POS fields are instead combined when the nested Event ends.
				if (value != null) 
				{
					message.identifyInfo = value;
				}     
			}   
			else if (tagName.equals("LicensePlateNumber") 
					 &&message.id.equals("VideoAnalytic")&&message.code.equals("52") ) 
			{
				if (value != null) 
				{
					message.licensePlateNumber = value;
				}
				else 
				{
					message.licensePlateNumber = "";
				}
			}
			else if (tagName.equals("IDNumber")&&message.id.equals("AccessControl")) 
			{
				if (value != null) 
				{
					message.identifyInfo = value;
				}   
			}
			else if (tagName.equals("Number")&&message.id.equals("PARK")) 
			{
				if (value != null) 
				{
					message.identifyInfo = value;
				}
			}
			else if (tagName.equals("StationID")&&message.id.equals("POS")) 
			{
				if (value != null) 
				{
					message.stationId = value;
				}
				else 
				{
					message.stationId = "";
				}
			}
			else if (tagName.equals("InvoiceNumber")) 
			{
				if (value != null) 
				{
					message.invoiceNumber = value;
				}
				else 
				{
					message.invoiceNumber = "";
				}
			}
			else if (tagName.equals("CashierID")) 
			{
				if (value != null) 
				{
					message.cashierID = value;
				}
				else 
				{
					message.cashierID = "";
				}
			}

		}
	}

	private String getNextText(XmlPullParser xpp) 
	{
		// On a parse or I/O error the stack trace is printed and "" is returned, so callers never
		// see the exception.
		String value = "";
		try 
		{
			value = xpp.nextText();
		} 
		catch (XmlPullParserException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return value;
	}

	private void EndTag(XmlPullParser xpp) 
	{
		String tagName = xpp.getName();
		// The end of Identification clears the flag only when no nested Event is open.
		if (tagName.equals("Identification")&&(!bIsParserEvent)) 
		{
			bIsIdentification = false;
		}
		else if (bIsIdentification && tagName.equals("Event")) 
		{
			bIsParserEvent = false;
			// For POS, identifyInfo becomes the station ID followed by the cashier ID for codes
			// 1108, 1109, 1202, 1351 and 1352, and by a non-empty invoice number otherwise. For
			// example, station "S1", cashier "C7" and code "1108" give "S1 C7", while code "1000"
			// with invoice "INV9" gives "S1 INV9".
			if (message.id.equals("POS")) 
			{
				if (message.stationId != null )
				{
					message.identifyInfo = message.stationId;
				}
				if (message.cashierID != null ) 
				{
					if (message.code.equals("1108") || message.code.equals("1109")
						|| message.code.equals("1202") || message.code.equals("1351")
						|| message.code.equals("1352") ) 
					{
						message.identifyInfo = message.identifyInfo+" "+message.cashierID;
					}
					else if (message.invoiceNumber != null && !message.invoiceNumber.equals("")) 
					{
						message.identifyInfo = message.identifyInfo+" "+message.invoiceNumber;
					}
				}
				else 
				{
					if (message.invoiceNumber != null && !message.invoiceNumber.equals("")) 
					{
						message.identifyInfo = message.identifyInfo+" "+message.invoiceNumber;
					}
				}
			}
		}
		else if ( tagName.equals("LicensePlateNumber") 
				&& message.licensePlateNumber != null) 
		{
			if (message.licensePlateNumber != null) 
			{
				if (message.code.equals("52")||message.code.equals("100")||message.code.equals("101")||
					message.code.equals("102")||message.code.equals("103")) 
				{
					message.identifyInfo = message.licensePlateNumber + " (" + message.confidence + "%)";
				}
			}
		}
	}
}
