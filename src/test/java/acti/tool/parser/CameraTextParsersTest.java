package acti.tool.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTextParsersTest {

	private static ByteArrayInputStream body(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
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
}
