package acti.xml.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zendeza.data.UrlManager;

import acti.data.struct.AccessEvent;
import acti.data.struct.CameraEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Event;

/** Searches that page: the camera's MOREDATA cursor, the tour index, the server's 404. */
@RunWith(RobolectricTestRunner.class)
public class SearchActionsTest {

	private static final String BOUNDARY = "--standinboundary";

	@Before
	public void freshData() {
		DataManager.setInstanceNull();
	}

	private static String multipart(String... lines) {
		StringBuilder sb = new StringBuilder(BOUNDARY).append("\r\nContent-Type: text/plain\r\n\r\n");
		for (String l : lines) {
			sb.append(l).append("\r\n");
		}
		return sb.append(BOUNDARY).append("--\r\n").toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cameraSearchFollowsMoreDataThroughRecordingsThenEvents() throws Exception {
		try (LocalDevice camera = new LocalDevice((path, query) -> {
			if (query.endsWith("RECORDING,0")) {
				return new Object[] { 200, "<Result><Recording StartUTC=\"1100\" StopUTC=\"1200\" Stream=\"1\"/>"
						+ "<Recording StartUTC=\"900\" StopUTC=\"950\" Stream=\"1\"/><MOREDATA Index=\"5\"/></Result>" };
			}
			if (query.endsWith("RECORDING,5")) {
				return new Object[] { 200, "<Result><Recording StartUTC=\"1500\" StopUTC=\"1600\" Stream=\"1\"/></Result>" };
			}
			if (query.endsWith("DI1,0")) {
				return new Object[] { 200, "<Result><Event Type=\"DI1\" State=\"ON\" UTC=\"1300\"/></Result>" };
			}
			return new Object[] { 404, "ERROR: unknown" };
		})) {
			DeviceSearchEventAfterAction action = new DeviceSearchEventAfterAction();
			action.setRecordingType("RECORDING");
			action.setEventType("DI1");
			action.setDeviceId("0");
			action.setTime(1000, 2000);
			LocalDevice.Result r = LocalDevice.run(action,
					UrlManager.getInstance().getCamSearchEventUrl(camera.host(), camera.port(), "1000", "2000", ""));

			assertTrue(r.ok);
			assertEquals(XmlHandler.XmlType.DeviceSearchEventAfter, r.type);
			ArrayList<Event> found = (ArrayList<Event>) r.data;
			assertEquals(3, found.size());
			assertEquals(Arrays.asList(1100000L, 1300000L, 1500000L),
					Arrays.asList(found.get(0).TimeInUTC, found.get(1).TimeInUTC, found.get(2).TimeInUTC));
			assertEquals("DI1,on", ((CameraEvent) found.get(1)).id);
			assertEquals(3, camera.queries.size());
			assertTrue(camera.queries.get(1).endsWith("RECORDING,5"));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cameraSearchEndsEachPagingAtAPageThatDoesNotParse() throws Exception {
		DeviceSearchEventBeforeAction before = new DeviceSearchEventBeforeAction();
		before.setRecordingType("RECORDING");
		before.setEventType("DI1");
		before.setDeviceId("0");
		before.setTime(1000, 2000);
		DeviceSearchEventAfterAction after = new DeviceSearchEventAfterAction();
		after.setRecordingType("RECORDING");
		after.setEventType("DI1");
		after.setDeviceId("0");
		after.setTime(1000, 2000);
		for (Action action : new Action[] { before, after }) {
			try (LocalDevice camera = new LocalDevice((path, query) -> {
				if (query.endsWith("RECORDING,0")) {
					return new Object[] { 200, "<Result><Recording StartUTC=\"1100\" StopUTC=\"1200\" Stream=\"1\"/><MOREDATA Index=\"5\"/></Result>" };
				}
				if (query.endsWith("DI1,0")) {
					return new Object[] { 200, "<Result><Event Type=\"DI1\" State=\"ON\" UTC=\"1300\"/><MOREDATA Index=\"3\"/></Result>" };
				}
				return new Object[] { 200, "ERROR: unknown" };
			})) {
				LocalDevice.Result r = LocalDevice.run(action,
						UrlManager.getInstance().getCamSearchEventUrl(camera.host(), camera.port(), "1000", "2000", ""));

				assertTrue(action.getClass().getSimpleName(), r.ok);
				ArrayList<Event> found = (ArrayList<Event>) r.data;
				assertEquals(Arrays.asList(1100000L, 1300000L), Arrays.asList(found.get(0).TimeInUTC, found.get(1).TimeInUTC));
				assertEquals(4, camera.queries.size());
			}
		}
	}

	@Test
	public void cameraSearchThatTheCameraRefusesEndsInAFailure() throws Exception {
		try (LocalDevice camera = new LocalDevice((path, query) -> new Object[] { 404, "ERROR: unknown" })) {
			DeviceSearchEventAfterAction after = new DeviceSearchEventAfterAction();
			after.setRecordingType("RECORDING");
			after.setDeviceId("0");
			after.setTime(1000, 2000);
			LocalDevice.Result r = LocalDevice.run(after,
					UrlManager.getInstance().getCamSearchEventUrl(camera.host(), camera.port(), "1000", "2000", ""));
			assertFalse(r.ok);
			assertEquals(XmlHandler.XmlType.DeviceSearchEventAfter, r.type);
			assertEquals(1, camera.queries.size());
		}
	}

	@Test
	public void cameraSearchOfACameraThatIsGoneEndsInAFailure() throws Exception {
		LocalDevice camera = new LocalDevice((path, query) -> new Object[] { 404, "ERROR: unknown" });
		String port = camera.port();
		camera.close();
		DeviceSearchEventBeforeAction before = new DeviceSearchEventBeforeAction();
		before.setRecordingType("RECORDING");
		before.setDeviceId("0");
		before.setTime(1000, 2000);
		LocalDevice.Result r = LocalDevice.run(before,
				UrlManager.getInstance().getCamSearchEventUrl(camera.host(), port, "1000", "2000", ""));
		assertFalse(r.ok);
		assertEquals(XmlHandler.XmlType.DeviceSearchEventBefore, r.type);
	}

	@Test
	public void trackSearchThatTheCameraRefusesAsksOnceAndStops() throws Exception {
		try (LocalDevice camera = new LocalDevice((path, query) -> new Object[] { 404, "ERROR: unknown" })) {
			DeviceSearchTrackAction track = new DeviceSearchTrackAction();
			track.setStreamId("1");
			track.setEventQueryType(null);
			track.setParameter(UrlManager.getInstance().getCamSearchTrackUrl(camera.host(), camera.port(), "1000", "2000"),
					"admin", "123456", new LocalDevice.Result());
			track.start();
			for (int i = 0; i < 250 && track.isRunning(); i++) {
				Thread.sleep(20);
			}
			boolean running = track.isRunning();
			track.stop();
			assertFalse(running);
			assertEquals(1, camera.queries.size());
		}
	}

	@Test
	public void presetToursAreAskedByIndexUntilAnEmptyName() throws Exception {
		Device cam = new Device();
		DataManager.getInstance().getDeviceConfig().put("0", cam);
		String[] tours = { "", "Lobby", "Yard", "" };
		try (LocalDevice camera = new LocalDevice((path, query) -> {
			int index = Integer.parseInt(query.substring(query.indexOf('=') + 1));
			return new Object[] { 200, "PRESET_TOUR_INFO='" + index + "," + tours[index] + "'\n" };
		})) {
			LocalDevice.Result r = LocalDevice.run(new DevicePresetTourAction(),
					UrlManager.getInstance().getCamPresetTourUrl(camera.host(), camera.port()));
			assertTrue(r.ok);
			assertEquals(3, camera.queries.size());
			assertEquals(3, cam.getPresetTours().size());
			assertEquals("Yard", cam.getPresetTours().get(2).Name);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serverSearchGivesItsEventsOrTheStatusOfA404() throws Exception {
		try (LocalDevice nvr = new LocalDevice((path, query) -> query.contains("deviceid=2")
				? new Object[] { 200, multipart("<Event id=\"Motion\" deviceid=\"2\" timestamp=\"1700000000000\" code=\"5\" port=\"1\" Bias=\"0\" DaylightBias=\"0\"/>") }
				: new Object[] { 404, "ErrorCode=404" })) {
			LocalDevice.Result found = LocalDevice.run(new SearchEventAfterAction(),
					UrlManager.getInstance().getSearchEventUrl(nvr.host(), nvr.port(), "2", "MOTION", "0", "1800000000000"));
			assertTrue(found.ok);
			assertEquals(XmlHandler.XmlType.SearchEventAfter, found.type);
			assertEquals("Motion1", ((CameraEvent) ((ArrayList<Event>) found.data).get(0)).id);

			LocalDevice.Result none = LocalDevice.run(new SearchEventBeforeAction(),
					UrlManager.getInstance().getSearchEventUrl(nvr.host(), nvr.port(), "3", "MOTION", "0", "1800000000000"));
			assertFalse(none.ok);
			assertEquals(XmlHandler.XmlType.SearchEventBefore, none.type);
			assertEquals(404, none.data);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sourceSearchMapsTheRecordersIdsToLocalOnes() throws Exception {
		DataManager.getInstance().putDeviceIdToID("ExtendedDevice,1,4", "104");
		HashMap<String, String> fallback = new HashMap<>();
		fallback.put("1,6", "106");
		try (LocalDevice source = new LocalDevice((path, query) -> new Object[] { 200, multipart(
				"<NetworkDIO channel=\"4\" eventtime=\"1700000000000\" io=\"input\" port=\"1\" code=\"101\"/>",
				"<NetworkDIO channel=\"6\" eventtime=\"1700000001000\" io=\"output\" port=\"2\" code=\"102\"/>") })) {
			NetworkDIOSearchAfterAction action = new NetworkDIOSearchAfterAction();
			action.set_sourceId("1");
			action.setDeviceIdMap(fallback);
			LocalDevice.Result r = LocalDevice.run(action, UrlManager.getInstance()
					.getNetworkDIOAfterSearch(source.host(), source.port(), "4,6", "1699999999000", "20", "101,102"));
			ArrayList<Event> found = (ArrayList<Event>) r.data;
			assertTrue(r.ok);
			assertEquals("104", found.get(0).deviceId);
			assertEquals("106", found.get(1).deviceId);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void accessEventsRefusedInTheNewFormAskForTheOldDoorForm() throws Exception {
		try (LocalDevice erc = new LocalDevice((path, query) -> path.startsWith("/Media/Door/")
				? new Object[] { 200, multipart("<Event id=\"AccessControl\" src=\"3\" time=\"1700000000000\" code=\"1101\" srctype=\"ExtendedDevice\" itemid=\"2\">",
						"<Member ID=\"1\">", "<Number>1001</Number>", "<Name>Ann</Name>", "</Member>",
						"<CardNumber FormatName=\"H10302\">2247</CardNumber>", "</Event>") }
				: new Object[] { 404, "ErrorCode=404" })) {
			LocalDevice.Result refused = LocalDevice.run(new AccessPlaybackAction(),
					UrlManager.getInstance().getAccessSearch(erc.host(), erc.port(), "3", "1699999999000", "1700000001000", null, "10"));
			assertFalse(refused.ok);
			assertEquals(Boolean.FALSE, refused.data);

			AccessPlaybackAction old = new AccessPlaybackAction();
			old.setIsOldCommand(true);
			old.setStartTime(1699999999000L);
			LocalDevice.Result found = LocalDevice.run(old,
					UrlManager.getInstance().getAccessSearch_DOOR(erc.host(), erc.port(), "3", "1699999999000", "1700000001000", null, "10"));
			HashMap<String, Object> map = (HashMap<String, Object>) found.data;
			assertTrue(found.ok);
			assertEquals(XmlHandler.XmlType.AccessPlayback, found.type);
			assertEquals(Boolean.TRUE, map.get("isOldCommand"));
			assertEquals(1699999999000L, map.get("startTime"));
			AccessEvent event = ((ArrayList<AccessEvent>) map.get("eventList")).get(0);
			assertEquals("Ann", event.memberName);
			assertEquals("2247", event.CardNumber);
		}
	}
}
