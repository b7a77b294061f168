package acti.mobile.client.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import acti.data.struct.NotificationMessage;
import acti.tool.parser.NotificationEventXMLPullParser;

/** The rules by which a push's message is read: which channel, source, time and identity it names. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageParserTest {

	@Test
	public void theEventsOwnChannelSourceAndTimeWin() {
		NotificationMessage m = parse("<Message time=\"100.250\"><Identification><Event id=\"DI\" code=\"7\" port=\"2\" io=\"input\" active=\"on\">"
				+ "<Channel type=\"Camera\" id=\"3\" name=\"Lobby\"/><Source id=\"NVR1\" name=\"Head office\"/></Event>"
				+ "<Channel type=\"Camera\" id=\"9\" name=\"Other\"/></Identification><Source id=\"guest\"/>"
				+ "<SourceKey>7c0e</SourceKey><Description>Door </Description><Description>open</Description></Message>");
		assertEquals(100250, m.eventTime);
		assertEquals("3", m.channel);
		assertEquals("Lobby", m.channelName);
		assertEquals("DI", m.io);
		assertEquals("Head office", m.sourceName);
		assertEquals("guest", m.sender);
		assertEquals("7c0e", m.sourceKey);
		assertEquals("Door open", m.description);
		assertFalse(m.isRead);

		assertEquals(7500, parse("<Message time=\"100\"><EventTime>7.5</EventTime></Message>").eventTime);
		assertEquals(100000, parse("<Message time=\"100\"><EventTime></EventTime></Message>").eventTime);
	}

	@Test
	public void aPosEventIsKnownByItsStationAndCashierOrInvoice() {
		String pos = "<Message time=\"1\"><Identification><Event id=\"POS\" code=\"%s\"><Channel type=\"POS\" id=\"21\" link=\" 2 \"/>"
				+ "<StationID>S1</StationID><CashierID>C7</CashierID><InvoiceNumber>INV-9</InvoiceNumber></Event></Identification></Message>";
		assertEquals("S1 C7", parse(String.format(pos, "1108")).identifyInfo);
		NotificationMessage sale = parse(String.format(pos, "1100"));
		assertEquals("S1 INV-9", sale.identifyInfo);
		assertEquals("2", sale.channelLink);
	}

	@Test
	public void aPlateIsKnownByItsNumberAndConfidence() {
		String plate = "<Message time=\"1\"><Identification><Event id=\"LicensePlate\" code=\"%s\"><Channel type=\"ExtendedDevice\" id=\"13\" itemid=\"1\"/>"
				+ "<LicensePlateNumber confidence=\"%s\">ABC-123</LicensePlateNumber></Event></Identification></Message>";
		NotificationMessage read = parse(String.format(plate, "100", "91"));
		assertEquals("ABC-123 (91%)", read.identifyInfo);
		assertEquals("ABC-123", read.licensePlateNumber);
		assertEquals("ABC-123", parse(String.format(plate, "101", "0")).identifyInfo);
		assertEquals("", parse(String.format(plate, "104", "91")).identifyInfo);
	}

	private static NotificationMessage parse(String xml) {
		NotificationEventXMLPullParser parser = new NotificationEventXMLPullParser();
		assertTrue(parser.parse(xml));
		return parser.getNotificationMessage();
	}
}
