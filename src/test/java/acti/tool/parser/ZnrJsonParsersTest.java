package acti.tool.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.ProductInfo;
import acti.data.struct.TrackEvent;

/** The ZNR family: {"Response":{ResponseString, ResponseURL, StatusCode, Data}} JSON. */
@RunWith(RobolectricTestRunner.class)
public class ZnrJsonParsersTest {

	private Device device;

	private static ByteArrayInputStream body(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private static ByteArrayInputStream succeed(String url, String data) {
		return body("{\"Response\":{\"ResponseURL\":\"" + url + "\",\"ResponseCode\":0,\"SubResponseCode\":0,"
				+ "\"ResponseString\":\"Succeed\",\"StatusCode\":0,\"StatusString\":\"Succeed\",\"Data\":" + data + "}}");
	}

	private static final String REFUSED = "{\"Response\":{\"ResponseURL\":\"/api/v1/channels/7/ptz/presets\","
			+ "\"ResponseCode\":1,\"ResponseString\":\"Not Authorized\",\"StatusCode\":50802,\"StatusString\":\"Not Authorized\"}}";

	@Before
	public void oneDevice() {
		DataManager.setInstanceNull();
		device = new Device();
		device.setDevicePermission(new DevicePermission());
		DataManager.getInstance().getDeviceConfig().put("7", device);
	}

	@Test
	public void deviceInfoAcceptsOnlyRecorderTypes() {
		assertEquals("Succeed", new ZnrDeviceInfoParser().parse(succeed("/api/v1/system/deviceinfo", "{\"DeviceType\":4}")).get("result"));
		ProductInfo info = DataManager.getInstance().getProductInfo();
		assertEquals(ProductInfo.ServerType.ZNR, info.getProduct());
		assertTrue(info.isYVR());

		assertEquals("notServer", new ZnrDeviceInfoParser().parse(succeed("/api/v1/system/deviceinfo", "{\"DeviceType\":2}")).get("result"));
		assertEquals("fail", new ZnrDeviceInfoParser().parse(body(REFUSED)).get("result"));
	}

	@Test
	public void ptzPermissionGrantsTheDeviceInTheUrl() {
		HashMap<String, String> granted = new ZnrPTZPermissionParser().parse(succeed("/api/v1/channels/7/ptz/permission", "{}"));
		assertEquals("Succeed", granted.get("result"));
		assertEquals("7", granted.get("deviceId"));
		assertTrue(device.getDevicePermission().getLivePTZ());

		HashMap<String, String> noChannel = new ZnrPTZPermissionParser().parse(succeed("/api/v1", "{}"));
		assertEquals("fail", noChannel.get("result"));
		assertFalse(noChannel.containsKey("deviceId"));
		assertEquals("fail", new ZnrPTZPermissionParser().parse(body("ErrorCode=599")).get("result"));
	}

	@Test
	public void ptzPermissionRefusedLeavesTheRight() {
		HashMap<String, String> refused = new ZnrPTZPermissionParser().parse(body(REFUSED));
		assertEquals("Not Authorized", refused.get("result"));
		assertEquals("7", refused.get("deviceId"));
		assertFalse(device.getDevicePermission().getLivePTZ());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void recordSearchSplitsSpansAndAnEmptyAnswerKeepsTheLast() {
		ZnrDeviceSearchParser parser = new ZnrDeviceSearchParser();
		HashMap<String, Object> found = parser.parse(succeed("/api/v1/channels/7/playback/records",
				"{\"Nums\":2,\"RecordInfos\":[{\"RecordType\":128,\"Begin\":100,\"End\":200},"
						+ "{\"RecordType\":140,\"Begin\":300,\"End\":400}]}"), 99L);
		ArrayList<TrackEvent> recordings = (ArrayList<TrackEvent>) found.get("Recording");
		ArrayList<TrackEvent> events = (ArrayList<TrackEvent>) found.get("Event");
		assertEquals(2, recordings.size());
		assertEquals(2, events.size());
		assertEquals(TrackEvent.EventType.DI, events.get(0).eventType);
		assertEquals(TrackEvent.EventType.MD, events.get(1).eventType);
		assertEquals(99L, found.get("QueryTime"));

		assertSame(found, parser.parse(succeed("/api/v1/channels/7/playback/records", "{\"Nums\":0}"), 100L));
	}

	@Test
	public void outputsArePackedAsDeviceTimesHundredPlusOutput() {
		assertFalse(new ZnrDoInfoParser().parse(succeed("/api/v1/io/outputs",
				"{\"Num\":2,\"BasicInfos\":[{\"ID\":702,\"RunMode\":0},{\"ID\":901,\"RunMode\":0}]}")).containsKey("result"));
		assertEquals(2, device.getOutput());
		assertTrue(device.getDevicePermission().getLiveSendDO());
		assertEquals("fail", new ZnrDoInfoParser().parse(body(REFUSED)).get("result"));
	}

	@Test
	public void patrolsWithoutPointsAreSkippedAndTheRestSorted() {
		HashMap<String, String> result = new ZnrGetPatrolsParser().parse(succeed("/api/v1/channels/7/ptz/patrols",
				"{\"Num\":3,\"PatrolInfos\":[{\"ID\":3,\"Name\":\"Yard\",\"Num\":2},{\"ID\":2,\"Name\":\"Empty\",\"Num\":0},"
						+ "{\"ID\":1,\"Num\":4}]}"));
		assertEquals("7", result.get("deviceId"));
		ArrayList<Device.Tour> tours = device.getPresetTours();
		assertEquals(3, tours.size());
		assertEquals("Stop", tours.get(0).Name);
		assertEquals("1", tours.get(1).Name);
		assertEquals("Yard", tours.get(2).Name);
	}
}
