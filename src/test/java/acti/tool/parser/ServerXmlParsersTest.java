package acti.tool.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;

/** The server XML family, fed the bodies the stand-in recorder sends. */
@RunWith(RobolectricTestRunner.class)
public class ServerXmlParsersTest {

	private static ByteArrayInputStream body(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private static final String REFUSED = "<Error><ErrorCode>1009</ErrorCode><Threshold>5</Threshold>"
			+ "<ErrorCount>2</ErrorCount></Error>";

	@Before
	public void freshData() {
		DataManager.setInstanceNull();
	}

	@Test
	public void productNamesTheServerTypeAndAnEmptyOneKeepsThePrevious() {
		assertTrue(new ProductInfoParser().parse(body("<ProductInfo><Product>ENR-G2</Product><Model>ENR</Model>"
				+ "<Version>3.0.0</Version><Name>enr1</Name></ProductInfo>")));
		ProductInfo info = DataManager.getInstance().getProductInfo();
		assertEquals(ProductInfo.ServerType.ENR, info.getProduct());
		assertEquals("ENR-G2", info.getENRType());

		assertFalse(new ProductInfoParser().parse(body("<ProductInfo><Product> </Product><Name>x</Name></ProductInfo>")));
		assertFalse(new ProductInfoParser().parse(body("ErrorCode=404")));
		assertSame(info, DataManager.getInstance().getProductInfo());
	}

	@Test
	public void systemConfigGivesTheUuidAndPosition() {
		SystemConfigParser parser = new SystemConfigParser();
		assertTrue(parser.parse(body("<SystemInfo><Name>nvr1</Name><UUID>u-nvr1</UUID><Latitude>25.03</Latitude>"
				+ "<Longitude>121.56</Longitude><TimeZone>0</TimeZone></SystemInfo>")));
		assertEquals("u-nvr1", parser.getUUID());
		assertArrayEquals(new double[] { 25.03, 121.56 }, parser.getLatLng(), 1e-9);
		assertEquals(0, parser.getErrorCode());
	}

	@Test
	public void systemConfigWithoutPositionGivesTheUnknownPosition() {
		SystemConfigParser parser = new SystemConfigParser();
		assertTrue(parser.parse(body("<SystemInfo><Name>nvr1</Name><UUID>u-nvr1</UUID><TimeZone>0</TimeZone></SystemInfo>")));
		assertArrayEquals(new double[] { 404, 404 }, parser.getLatLng(), 0);

		ServerLocationParser location = new ServerLocationParser();
		assertFalse(location.parse(body("<SystemInfo><Name>nvr1</Name><UUID>u-nvr1</UUID></SystemInfo>")));
		assertNull(location.getLatLng());
		assertTrue(location.parse(body("<SystemInfo><Latitude>-33.9</Latitude><Longitude>18.4</Longitude></SystemInfo>")));
		assertArrayEquals(new double[] { -33.9, 18.4 }, location.getLatLng(), 1e-9);
	}

	@Test
	public void refusedLoginCarriesItsErrorCode() {
		SystemConfigParser system = new SystemConfigParser();
		assertTrue(system.parse(body(REFUSED)));
		assertNull(system.getUUID());
		assertEquals(1009, system.getErrorCode());

		UserConfigParser user = new UserConfigParser();
		assertTrue(user.parse(body(REFUSED)));
		assertEquals("1009", user.getErrorCode());
		assertEquals("5", user.getThreshold());
		assertEquals("2", user.getErrorCount());
	}

	@Test
	public void timeTrackKeepsEachRunList() {
		HashMap<String, String> track = new SearchTrackParser().parse(body("<TrackData><Record>1-40-60</Record>"
				+ "<ManualRecord>0-100</ManualRecord><Motion>0-10-5-85</Motion><DI>0-100</DI><Sound>0-100</Sound></TrackData>"));
		assertEquals("1-40-60", track.get("Record"));
		assertEquals("0-10-5-85", track.get("Motion"));
		assertEquals(5, track.size());
		assertTrue(new SearchTrackParser().parse(body("<TrackData/>")).isEmpty());
		assertNull(new SearchTrackParser().parse(body("ErrorCode=404")));
	}
}
