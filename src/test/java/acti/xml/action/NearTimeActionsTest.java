package acti.xml.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zendeza.data.UrlManager;

/** The jumps to the previous or next event or recording: a time in ms as text, or a failure. */
@RunWith(RobolectricTestRunner.class)
public class NearTimeActionsTest {

	@Test
	public void serverNearTimeIsTheTimeItGivesAndNoneIsAFailure() throws Exception {
		try (LocalDevice nvr = new LocalDevice((path, query) -> query.contains("direction=forward")
				? new Object[] { 200, "1700000000123\r\n" }
				: new Object[] { 404, "ErrorCode=404" })) {
			LocalDevice.Result next = LocalDevice.run(new NearEventAfterAction(),
					UrlManager.getInstance().getGetNearEventUrl(nvr.host(), nvr.port(), "2", "forward", "1700000000000"));
			assertTrue(next.ok);
			assertEquals(XmlHandler.XmlType.GetNearEventAfter, next.type);
			assertEquals("1700000000123", next.data);

			LocalDevice.Result previous = LocalDevice.run(new NearEventBeforeAction(),
					UrlManager.getInstance().getGetNearEventUrl(nvr.host(), nvr.port(), "2", "backward", "1700000000000"));
			assertFalse(previous.ok);
			assertEquals(XmlHandler.XmlType.GetNearEventBefore, previous.type);
			assertNull(previous.data);
		}
	}

	@Test
	public void anAnswerThatIsNoTimeIsAFailure() throws Exception {
		try (LocalDevice nvr = new LocalDevice((path, query) -> new Object[] { 200, "<Error>none</Error>" })) {
			LocalDevice.Result r = LocalDevice.run(new NearTimeAction(), UrlManager.getInstance()
					.getNearPOSEventUrl(nvr.host(), nvr.port(), "1", "Forward", "1700000000000"));
			assertFalse(r.ok);
			assertEquals(XmlHandler.XmlType.NearTime, r.type);
		}
	}

	@Test
	public void cameraNearRecordingIsGivenInSecondsAndPassedOnInMilliseconds() throws Exception {
		try (LocalDevice camera = new LocalDevice((path, query) -> new Object[] { 200,
				"<Result><PreviousRecord>1438091700</PreviousRecord></Result>" })) {
			LocalDevice.Result r = LocalDevice.run(new DeviceNearRecordingTimeBackwardAction(), UrlManager.getInstance()
					.getCamNearRecordingTimeUrl(camera.host(), camera.port(), "1438091778", "0", "RECORDING1"));
			assertTrue(r.ok);
			assertEquals(XmlHandler.XmlType.DeviceNearRecordingTimeBackward, r.type);
			assertEquals("1438091700000", r.data);
			assertTrue(camera.queries.get(0).endsWith("=1438091778,0,RECORDING1"));
		}
	}
}
