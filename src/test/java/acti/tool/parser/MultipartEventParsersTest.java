package acti.tool.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import acti.data.struct.AccessEvent;
import acti.data.struct.CameraEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Door;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GoogleMap;
import acti.data.struct.LiveMessageEvent;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.POSEvent;
import acti.data.struct.ParkEvent;
import acti.data.struct.PlateEvent;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;

/** The multipart event family, fed the bodies the stand-in recorder sends (one tag a line). */
@RunWith(RobolectricTestRunner.class)
public class MultipartEventParsersTest {

	private static ByteArrayInputStream multipart(String... lines) {
		StringBuilder sb = new StringBuilder("--standinboundary\r\nContent-Type: text/plain\r\n\r\n");
		for (String l : lines) {
			sb.append(l).append("\r\n");
		}
		sb.append("--standinboundary--\r\n");
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void freshData() {
		DataManager.setInstanceNull();
	}

	@Test
	public void cameraEventsAreNamedByPortAndStateAndSorted() {
		ArrayList<Event> events = new SearchEventParser().parse(multipart(
				"<Event id=\"DI\" deviceid=\"1\" timestamp=\"1700000060000\" code=\"7\" active=\"on\" port=\"2\" Bias=\"0\" DaylightBias=\"0\"/>",
				"<Event id=\"Motion\" deviceid=\"1\" timestamp=\"1700000000000\" code=\"5\" port=\"1\" Bias=\"0\" DaylightBias=\"0\"/>"));
		assertEquals(2, events.size());
		assertEquals("Motion1", ((CameraEvent) events.get(0)).id);
		assertEquals("DI2ON", ((CameraEvent) events.get(1)).id);
		assertEquals(1700000060000L, events.get(1).TimeInUTC);
		assertEquals("1", events.get(1).deviceId);
	}

	@Test
	public void anAccessEventIsKeptOnceWhenAnotherKindOfEventFollows() {
		ArrayList<Event> events = new AccessEventParser().parse(multipart(
				"<Event id=\"AccessControl\" src=\"6\" time=\"1700000030000\" code=\"1101\" srctype=\"ExtendedDevice\" itemid=\"1\">",
				"<Member ID=\"1\">", "<Number>1001</Number>", "<Name>Ann</Name>", "</Member>",
				"<CardNumber FormatName=\"H10302\">1000</CardNumber>", "</Event>",
				"<Event id=\"LicensePlate\" src=\"7\" time=\"1700000060000\" code=\"100\" srctype=\"ExtendedDevice\" itemid=\"1\">",
				"<LicensePlateNumber confidence=\"90.0\">ABC-123</LicensePlateNumber>", "</Event>"));
		assertEquals(1, events.size());
		assertEquals("Ann", ((AccessEvent) events.get(0)).memberName);
	}

	@Test
	public void aLiveAccessEventOnTheMapNeedsNoTypeAttribute() {
		DataManager.getInstance().setProductInfo(new ProductInfo());
		Door door = new Door(new ExtendedDevice());
		door.setId("6");
		Reader reader = new Reader();
		reader.setId("1");
		reader.setName("Reader 1");
		door.addSubItem(reader);
		DataManager.getInstance().getExtendedDeviceConfig().put("6", door);
		ArrayList<LiveMessageEvent> events = new MapMessageXMLPullParser().parse(new StringBuilder("<Message Time=\"1700000000\">"
				+ "<Event id=\"AccessControl\" src=\"6\" time=\"1700000000000\" code=\"1101\" srctype=\"ExtendedDevice\" itemid=\"1\">"
				+ "<Member ID=\"1\"><Number>1001</Number><Name>Ann</Name></Member></Event></Message>"));
		assertEquals(1, events.size());
		assertEquals("Reader 1", events.get(0).subItemName);
		assertEquals("Ann", events.get(0).memberName);
	}

	@Test
	public void carParkEventsReadTheirChildLinesInTimeOrder() {
		ArrayList<Event> events = new CarParkEventParser().parse(multipart(
				"<Event id=\"PARK\" src=\"5\" time=\"1700000090000\" code=\"102\" type=\"Exit\" itemid=\"2\">",
				"<Station>North gate</Station>", "<Number>XYZ-987</Number>", "<Description></Description>", "</Event>",
				"<Event id=\"PARK\" src=\"5\" time=\"1700000030000\" code=\"101\" type=\"Entry\" itemid=\"1\">",
				"<Station>South gate</Station>", "<Number>ABC-123</Number>", "<Description>visitor</Description>", "</Event>"));
		assertEquals(2, events.size());
		ParkEvent first = (ParkEvent) events.get(0);
		assertEquals("South gate", first.station);
		assertEquals("ABC-123", first.number);
		assertEquals("visitor", first.description);
		assertEquals("Entry", first.type);
		assertEquals("5", first.deviceId);
		assertEquals("1", first.itemId);
		assertEquals("Exit", ((ParkEvent) events.get(1)).type);
	}

	@Test
	public void plateEventsFromASourceTakeTheLocalIdAndAWholeConfidence() {
		DataManager.getInstance().putDeviceIdToID("ExtendedDevice,2,7", "31");
		ArrayList<Event> events = new PlateEventParser("2", null).parse(multipart(
				"<Event id=\"LicensePlate\" src=\"7\" time=\"1700000000000\" code=\"100\" srctype=\"ExtendedDevice\" itemid=\"4\">",
				"<LicensePlateNumber confidence=\"87.5\">ABC-123</LicensePlateNumber>", "</Event>"));
		PlateEvent plate = (PlateEvent) events.get(0);
		assertEquals("31", plate.deviceId);
		assertEquals("87", plate.confidence);
		assertEquals("ABC-123", plate.licensePlateNumber);
		assertEquals("ExtendedDevice", plate.type);
		assertEquals("4", plate.itemId);
	}

	@Test
	public void posAmountsCarryTheCurrencyEvenWhenItComesLast() {
		ArrayList<Event> events = new POSEventParser().parse(multipart(
				"<Event id=\"POS\" src=\"2\" time=\"1700000000000\" code=\"1100\" type=\"Action\">",
				"<InvoiceNumber>4711</InvoiceNumber>", "<Description>Coffee</Description>", "<Quantity>2</Quantity>",
				"<Price>3.5</Price>", "<CashierID>9</CashierID>", "<StationID>S1</StationID>",
				"<CurrencyUnitSymbol>€</CurrencyUnitSymbol>", "</Event>"));
		POSEvent pos = (POSEvent) events.get(0);
		assertEquals("€3.50", pos.price);
		assertEquals("4711", pos.InvoiceNumber);
		assertEquals("Coffee", pos.description);
		assertEquals("9", pos.cashierID);
		assertEquals("S1", pos.stationID);
		assertEquals("2", pos.deviceId);
	}

	@Test
	public void anEmptyAnswerIsAnEmptyListAndABrokenOneIsNull() {
		assertTrue(new SearchEventParser().parse(multipart()).isEmpty());
		assertTrue(new CarParkEventParser().parse(multipart()).isEmpty());
		assertTrue(new PlateEventParser().parse(multipart()).isEmpty());
		assertTrue(new POSEventParser().parse(multipart()).isEmpty());
		assertNull(new CarParkEventParser().parse(multipart("<Event id=\"PARK\" src=\"5\" time=\"soon\" code=\"101\">", "</Event>")));
		assertNull(new PlateEventParser().parse(multipart("<Event id=\"LicensePlate\" src=\"7\" time=\"x\" code=\"100\"/>")));
		assertNull(new POSEventParser().parse(multipart("<Event id=\"POS\" src=\"2\" time=\"1\" code=\"1100\">", "<Price>n/a</Price>")));
	}

	@Test
	public void liveDioMessagesKeepThisDevicesEventsAtTheMessageTime() throws IOException {
		NetworkDIOLiveParser parser = new NetworkDIOLiveParser();
		parser.setDeviceId("4");
		BufferedReader stream = new BufferedReader(new StringReader("--standinboundary\r\n\r\n"
				+ "<Message Time=\"1700000000.250\">\r\n<Event id=\"LiveCheck\"/>\r\n</Message>\r\n"
				+ "<Message Time=\"1700000005.500\">\r\n"
				+ "<Event id=\"NETWORKDIO\" src=\"9\" io=\"input\" port=\"1\" code=\"101\"/>\r\n"
				+ "<Event id=\"NETWORKDIO\" src=\"4\" io=\"output\" port=\"2\" code=\"102\"/>\r\n</Message>\r\n"));
		assertTrue(parser.parse(stream).isEmpty());
		ArrayList<NetworkDIOEvent> events = parser.parse(stream);
		assertEquals(1, events.size());
		assertEquals("4", events.get(0).deviceId);
		assertEquals("output", events.get(0).io);
		assertEquals("2", events.get(0).port);
		assertEquals("102", events.get(0).code);
		assertEquals(1700000005500L, events.get(0).TimeInUTC);
		try {
			parser.parse(stream);
			fail("the end of the stream must stop the reading loop");
		} catch (IOException expected) {
		}
	}

	@Test
	public void messageLinesSkipBlanksAndTheEndIsALostConnection() {
		BufferedReader stream = new BufferedReader(new StringReader("\r\n<Message Time=\"1.0\">\r\n  \r\n</Message>\r\n"));
		DeviceMessageEventParser parser = new DeviceMessageEventParser();
		assertEquals("<Message Time=\"1.0\">", parser.parse(stream));
		assertEquals("</Message>", parser.parse(stream));
		assertEquals("lossConnect", parser.parse(stream));
	}

	@Test
	public void gpsModificationsPairStartsWithEndsPerElementOnTheMap() {
		DataManager.getInstance().init();
		GoogleMap camera = new GoogleMap();
		DataManager.getInstance().getMapOnViewConfig().put("Device 3", camera);
		MapSearchModificationParser parser = new MapSearchModificationParser();
		parser.setSourceId("2");
		assertTrue(parser.parse(multipart(
				"<Event src=\"3\" srctype=\"Camera\" code=\"1\" time=\"1700000100.5\">", "<Latitude>25.1</Latitude>",
				"<Longitude>121.5</Longitude>", "<PositionState>ME</PositionState>", "</Event>",
				"<Event src=\"3\" srctype=\"Camera\" code=\"1\" time=\"1700000000\">", "<Latitude>25.0</Latitude>",
				"<Longitude>121.4</Longitude>", "<PositionState>MS</PositionState>", "</Event>",
				"<Event src=\"9\" srctype=\"Camera\" code=\"1\" time=\"1700000050\">", "<PositionState>MS</PositionState>", "</Event>")));
		assertEquals(1, camera.getModificationGroup().size());
		assertArrayEquals(new long[] { 1700000000000L, 1700000100500L }, camera.getModificationGroup().get(0));
		assertEquals(25.0, camera.getModificationData().get(0).Latitude, 1e-9);
		assertEquals(Arrays.asList("Device 3"), DataManager.getInstance().getGPSModificationList().get("2"));
	}
}
