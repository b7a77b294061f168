package acti.mobile.client.playback;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;
import standin.StandInServer;
import standin.World;

/** The previous and next buttons jump to the recordings the device reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviousNextTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void recorderJumpsToThePreviousAndNextRecordingStart() throws Exception {
		app = new AppFlow();
		DetailView detail = Playback.open(app, "NVR1", 1);
		// two hours back, so that later recordings follow whatever the time since the server's start
		long chosen = (System.currentTimeMillis() - 2 * 3600_000L) / 1000 * 1000;
		Playback.shown(detail, R.id.date_time_picker).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.pick(chosen);
		ShadowLooper.idleMainLooper();
		AppFlow.waitFor(() -> Math.abs(Playback.tool(detail).getCurrentTime() - chosen) < 5000);
		jumps(detail, app.server.world().device("NVR1"), "2");
	}

	@Test
	public void cameraJumpsToThePreviousAndNextRecordingStart() throws Exception {
		app = new AppFlow("account mobile ", "\ndevice CAM3 kind=Cam auth=digest model=KCM-5611 firmware=A1D-500-V6.13.18-AC\n"
				+ "account admin pw=123456 admin=1\ncamera 1 name=Hall\nrecord cam=1 from=-1d10m to=now every=1h length=30m");
		DetailView detail = Playback.toPlayback(app.login("CAM3", "admin", "123456", DetailView.class));
		// paused, so that each jump starts from the recording start the last one landed on
		Playback.frame(detail, null);
		Playback.tapVideo(detail);
		jumps(detail, app.server.world().device("CAM3"), "1");
	}

	private void assertNear(long expected, long actual, World.Device device) {
		List<String> asked = new ArrayList<>();
		for (StandInServer.Logged l : app.server.log(device.name)) {
			if (l.uri.contains("NearTime") || l.uri.contains("QUERYNEAR") || l.uri.contains("SetCurrentTime")) {
				asked.add(l.uri);
			}
		}
		assertTrue(expected + " expected, was " + actual + "; asked " + asked, Math.abs(expected - actual) < 3000);
	}

	/** Presses previous twice and next once; each jump lands on the recording start the device has next to the time shown. */
	private void jumps(DetailView detail, World.Device device, String cam) {
		long now = System.currentTimeMillis();
		List<World.Recording> recs = device.world.recordings(device, cam, now - 24 * 3600_000L, now + 3600_000L);
		for (boolean back : new boolean[] { true, true, false }) {
			AppFlow.idle(1500);
			long shown = Playback.tool(detail).getCurrentTime();
			long expected = back ? Long.MIN_VALUE : Long.MAX_VALUE;
			for (World.Recording r : recs) {
				if (back ? r.start < shown - 999 && r.start > expected : r.start > shown + 999 && r.start < expected) {
					expected = r.start;
				}
			}
			Playback.shown(detail, back ? R.id.preview : R.id.next).performClick();
			long target = expected;
			AppFlow.waitFor(() -> Math.abs(Playback.tool(detail).getCurrentTime() - target) < 3000);
			assertNear(target, Playback.tool(detail).getCurrentTime(), device);
		}
	}
}
