package acti.xml.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zendeza.data.UrlManager;

import acti.data.struct.DataManager;

/** The failure maps {httpStatusCode, errorCode, ...} that the login chain branches on. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorMapsTest {

	@Before
	public void freshData() {
		DataManager.setInstanceNull();
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> failure(LocalDevice.Result r) {
		assertFalse(r.ok);
		return (HashMap<String, Object>) r.data;
	}

	@Test
	public void refusedServerLoginCarriesCodeThresholdAndCount() throws Exception {
		try (LocalDevice nvr = new LocalDevice((path, query) -> new Object[] { 401,
				"<Error><ErrorCode>1009</ErrorCode><Threshold>5</Threshold><ErrorCount>2</ErrorCount></Error>" })) {
			LocalDevice.Result r = LocalDevice.run(new UserConfigAction(),
					UrlManager.getInstance().getUserConfigUrl(nvr.host(), nvr.port()));
			HashMap<String, Object> map = failure(r);
			assertEquals(XmlHandler.XmlType.GetUserConfig, r.type);
			assertEquals("401", map.get("httpStatusCode"));
			assertEquals("1009", map.get("errorCode"));
			assertEquals("5", map.get("threshold"));
			assertEquals("2", map.get("errorCount"));
		}
	}

	@Test
	public void refusedViewStepTakesTheCodeAfterTheEqualsSign() throws Exception {
		try (LocalDevice enr = new LocalDevice((path, query) -> new Object[] { 400, "ErrorCode=1006" })) {
			LocalDevice.Result r = LocalDevice.run(new ENRViewInfoAction(),
					UrlManager.getInstance().getENRViewInfo(enr.host(), enr.port()));
			HashMap<String, Object> map = failure(r);
			assertEquals(XmlHandler.XmlType.ENRViewInfo, r.type);
			assertEquals("400", map.get("httpStatusCode"));
			assertEquals("1006", map.get("errorCode"));
		}
	}

	@Test
	public void znrRefusalCarriesTheJsonStatusCode() throws Exception {
		try (LocalDevice znr = new LocalDevice(false, (path, query) -> new Object[] { 599,
				"{\"Response\":{\"ResponseURL\":\"/api/v1/system/deviceinfo\",\"ResponseCode\":1,"
						+ "\"ResponseString\":\"Not Authorized\",\"StatusCode\":50802,\"StatusString\":\"Not Authorized\"}}" })) {
			LocalDevice.Result r = LocalDevice.run(new ZnrDeviceInfoAction(),
					UrlManager.getInstance().getDeviceInfoUrl(znr.host(), znr.port()));
			HashMap<String, Object> map = failure(r);
			assertEquals(XmlHandler.XmlType.GetZNRDeviceInfo, r.type);
			assertEquals("599", map.get("httpStatusCode"));
			assertEquals("50802", map.get("errorCode"));
		}
	}

	@Test
	public void znrThatIsNoRecorderIsNotAServer() throws Exception {
		String info = "{\"Response\":{\"ResponseURL\":\"/api/v1/system/deviceinfo\",\"ResponseCode\":0,"
				+ "\"ResponseString\":\"Succeed\",\"StatusCode\":0,\"Data\":{\"DeviceType\":%d}}}";
		try (LocalDevice camera = new LocalDevice(false, (path, query) -> new Object[] { 200, String.format(info, 2) })) {
			LocalDevice.Result r = LocalDevice.run(new ZnrDeviceInfoAction(),
					UrlManager.getInstance().getDeviceInfoUrl(camera.host(), camera.port()));
			HashMap<String, Object> map = failure(r);
			assertEquals("200", map.get("httpStatusCode"));
			assertEquals("notServer", map.get("errorCode"));
		}
		try (LocalDevice recorder = new LocalDevice(false, (path, query) -> new Object[] { 200, String.format(info, 1) })) {
			LocalDevice.Result r = LocalDevice.run(new ZnrDeviceInfoAction(),
					UrlManager.getInstance().getDeviceInfoUrl(recorder.host(), recorder.port()));
			assertTrue(r.ok);
		}
	}

	@Test
	public void znrPresetAndPatrolStepsNameTheDeviceEvenWhenRefused() throws Exception {
		try (LocalDevice znr = new LocalDevice(false, (path, query) -> new Object[] { 599,
				"{\"Response\":{\"ResponseURL\":\"" + path + "\",\"ResponseCode\":1,\"ResponseString\":\"Not Supported\","
						+ "\"StatusCode\":60001,\"StatusString\":\"Not Supported\"}}" })) {
			LocalDevice.Result presets = LocalDevice.run(new ZnrGetPrestsAction(),
					UrlManager.getInstance().getZNRPresetsUrl(znr.host(), znr.port(), "7"));
			assertEquals(XmlHandler.XmlType.ZnrGetPreset, presets.type);
			assertEquals("7", failure(presets).get("deviceId"));

			LocalDevice.Result patrols = LocalDevice.run(new ZnrGetPatrolsAction(),
					UrlManager.getInstance().getZNRPatrolsUrl(znr.host(), znr.port(), "7"));
			assertEquals(XmlHandler.XmlType.ZnrGetPatrols, patrols.type);
			assertEquals("7", failure(patrols).get("deviceId"));
		}
	}
}
