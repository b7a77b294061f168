package acti.tool.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import acti.data.struct.CameraEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.Event;
import acti.data.struct.Point;
import acti.data.struct.TrackEvent;

/** The camera family: key=value text and the small XML of the camera search. */
@RunWith(RobolectricTestRunner.class)
public class CameraTextParsersTest {

	private Device camera;

	private static ByteArrayInputStream body(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void oneCamera() {
		DataManager.setInstanceNull();
		camera = new Device();
		camera.setDevicePermission(new DevicePermission());
		camera.getDevicePermission().setPlayback(true);
		DataManager.getInstance().getDeviceConfig().put("0", camera);
	}

	@Test
	public void nearEventTimeTurnsSecondsIntoMilliseconds() {
		assertEquals("1438091778000", new DeviceNearEventTimeParser()
				.parse(body("<Result><PreviousEvent>1438091778</PreviousEvent></Result>")));
		assertEquals("1438091700000", new DeviceNearEventTimeParser()
				.parse(body("<Result><PreviousRecord>1438091700</PreviousRecord></Result>")));
	}

	@Test
	public void nearEventTimeIsZeroForABrokenAnswer() {
		assertEquals("0", new DeviceNearEventTimeParser().parse(body("ERROR: not found")));
	}

	@Test
	public void eventPagesGiveTheNextIndexAndKeepOnlyEventsInTheRange() {
		DeviceSearchEventParser parser = new DeviceSearchEventParser("3");
		parser.setTime(1000, 2000);
		assertEquals(2, parser.parse(body("<Result><Event Type=\"DI1\" State=\"ON\" UTC=\"1500\"/>"
				+ "<Event Type=\"MD1\" State=\"ON\" UTC=\"2500\"/><MOREDATA Index=\"2\"/></Result>")));
		assertEquals(-1, parser.parse(body("<Result><Event Type=\"MD2\" State=\"OFF\" UTC=\"2000\"/></Result>")));
		assertEquals(-2, parser.parse(body("ERROR: bad request")));
		ArrayList<Event> events = parser.getResult();
		assertEquals(2, events.size());
		assertEquals("DI1,on", ((CameraEvent) events.get(0)).id);
		assertEquals(1500000L, events.get(0).TimeInUTC);
		assertEquals("3", events.get(0).deviceId);
		assertEquals("MD2,off", ((CameraEvent) events.get(1)).id);
	}

	@Test
	public void aRecordingThatSpansTheWholeRangeIsFound() {
		DeviceSearchRecordingParser parser = new DeviceSearchRecordingParser("0");
		parser.setTime(1000, 2000);
		assertEquals(-1, parser.parse(body("<QueryResult><Recording StartUTC=\"500\" StopUTC=\"2500\" Stream=\"1\"/></QueryResult>")));
		assertEquals(1, parser.getResult().size());
		assertEquals(500000L, parser.getResult().get(0).TimeInUTC);
	}

	@Test
	public void recordingPagesGiveTheNextIndexAndAddUp() {
		DeviceRecordingParser parser = new DeviceRecordingParser();
		assertEquals(7, parser.parse(body("<Result><Recording StartUTC=\"100\" StopUTC=\"200\" Stream=\"1\"/>"
				+ "<MOREDATA Index=\"7\"/></Result>")));
		assertEquals(-1, parser.parse(body("<Result><Recording StartUTC=\"300\" StopUTC=\"400\" Stream=\"2\"/></Result>")));
		ArrayList<TrackEvent> tracks = parser.getResult();
		assertEquals(2, tracks.size());
		assertEquals(TrackEvent.EventType.Recording, tracks.get(1).eventType);
		assertEquals(300L, tracks.get(1).startTime);
		assertEquals(400L, tracks.get(1).endTime);
		assertEquals("2", tracks.get(1).stream);
	}

	@Test
	public void presetTourPagesEndAtAnEmptyNameAndStartAgainAtOne() {
		assertTrue(new DevicePresetTourParser(null).parse(body("PRESET_TOUR_INFO='1,Lobby'\n")));
		assertTrue(new DevicePresetTourParser(null).parse(body("PRESET_TOUR_INFO='2,Yard'\n")));
		assertFalse(new DevicePresetTourParser(null).parse(body("PRESET_TOUR_INFO='3,'\n")));
		assertEquals(Arrays.asList("Stop", "Lobby", "Yard"), tourNames());
		assertTrue(new DevicePresetTourParser(null).parse(body("PRESET_TOUR_INFO='1,Gate'\n")));
		assertEquals(Arrays.asList("Stop", "Gate"), tourNames());
	}

	private List<String> tourNames() {
		List<String> names = new ArrayList<>();
		for (Device.Tour t : camera.getPresetTours()) {
			names.add(t.Name);
		}
		return names;
	}

	@Test
	public void presetsReplaceTheListAndSkipUnsetOnes() {
		assertTrue(new PTZPresetConfigParser(null).parse(body("PTZ_PRESET='1,Old'\n")));
		assertTrue(new PTZPresetConfigParser(null).parse(body("PTZ_PRESET='1,Entrance'\nPTZ_PRESET='2,'\nPTZ_PRESET='3,Dock'\n")));
		assertEquals(2, camera.getPTZPresetsSize());
		assertEquals("Entrance", camera.getPTZPresetName(0));
		assertEquals(3, camera.getPTZPresets().get(1).id);
	}

	@Test
	public void dioPortsMapPinsToTheirDirection() {
		DeviceDIOPortConfigParser parser = new DeviceDIOPortConfigParser();
		assertEquals(1, parser.parse(body("DIO_PORT_CONFIG='1,di'\n\nDIO_PORT_CONFIG='2,DO'\n")));
		assertEquals("DI", parser.getResult().get("1"));
		assertEquals("DO", parser.getResult().get("2"));
	}

	@Test
	public void anErrorLineIsARefusal() {
		String error = "ERROR: Unsupported command\n";
		assertFalse(new PortParser(null).parse(body(error)));
		assertEquals(0, new DeviceDIOPortConfigParser().parse(body(error)));
		assertFalse(new DeviceLocationParser().parse(body(error)));
		DeviceCurrentTimeParser clock = new DeviceCurrentTimeParser();
		assertFalse(clock.parse(body("TIME_UTC=1700000000\n" + error)));
		assertEquals(1, new DevicePlaybackTestParser(null).parse(body("OK\n")));
		assertTrue(camera.getDevicePermission().getPlayback());
		assertEquals(0, new DevicePlaybackTestParser(null).parse(body(error)));
		assertFalse(camera.getDevicePermission().getPlayback());
	}

	@Test
	public void portsClockAndPositionAreReadFromTheirLines() {
		assertTrue(new PortParser(null).parse(body("VIDEO_PORT='6002'\nCONTROL_PORT=6001\nRTSP_PORT=7070\n")));
		assertEquals("6002", camera.getVideoPort());
		assertEquals("6001", camera.getControlPort());
		assertEquals("7070", camera.getRTSPPort());
		assertFalse(new PortParser(null).parse(body("HTTP_PORT=80\n")));

		DeviceCurrentTimeParser clock = new DeviceCurrentTimeParser();
		assertTrue(clock.parse(body("TIME_UTC='1700000000'\n")));
		assertEquals(1700000000L, clock.getCurrentTime());

		DeviceLocationParser location = new DeviceLocationParser();
		assertFalse(location.parse(body("LATITUDE=25.03\n")));
		assertNull(location.getLatLng());
		assertTrue(location.parse(body("LATITUDE=25.03\nLONGITUDE='121.56'\n")));
		assertArrayEquals(new double[] { 25.03, 121.56 }, location.getLatLng(), 1e-9);
	}

	@Test
	public void motionRegionsBecomePolygons() {
		assertTrue(new MotionConfigParser(null).parse(body("MOTION_REGION1='10,20,110,220'\nMOTION_ENABLE1='1'\n")));
		assertEquals("10,20 110,20 110,220 10,220", corners(camera.getMotion(0)));
		assertTrue(camera.getMotionEnable("1"));

		assertFalse(new OBJ_MotionConfigParser(null).parse(body("OBJ_MOTION_ENABLE1='0'\n")));
		assertEquals(1, camera.getMotionListSize());
		assertFalse(new OBJ_MotionConfigParser(null).parse(body("OBJ_MOTION_REGION1='1,2,3'\n")));
		assertTrue(new OBJ_MotionConfigParser(null).parse(body("OBJ_MOTION_REGION1='1,2,3,4,5,6'\nOBJ_MOTION_ENABLE1='0'\n")));
		assertEquals("1,2 3,4 5,6", corners(camera.getMotion(0)));
		assertEquals(1, camera.getMotionListSize());
		assertFalse(camera.getMotionEnable("1"));

		assertTrue(new OBJ_MotionExcludeParser(null).parse(body("OBJ_MOTION_EXCLUDE2='0,0,9,0,9,9'\n")));
		assertEquals("0,0 9,0 9,9", corners(camera.getIVS("EXCLUDE2")));
		assertTrue(new OBJ_MotionExcludeParser(null).parse(body("")));
		assertTrue(new OBJ_MotionExcludeParser(null).parse(body("OBJ_MOTION_EXCLUDE2=''\n")));
		assertTrue(camera.getIVS("EXCLUDE2").isEmpty());
	}

	private static String corners(List<Point> points) {
		StringBuilder sb = new StringBuilder();
		for (Point p : points) {
			sb.append(sb.length() == 0 ? "" : " ").append(p.x).append(',').append(p.y);
		}
		return sb.toString();
	}
}
