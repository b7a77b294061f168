package acti.mobile.client.playback;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.stream.Collectors;

import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;

/**
 * Playback of a camera, a ZNR channel and an ONVIF camera: their RTSP replays. A class of its own, so that the replays'
 * threads don't share a JVM with the recorder tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPlaybackTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void aCameraReplaysItsRecordingFromFifteenSecondsAgo() throws Exception {
		app = new AppFlow();
		DetailView detail = app.login("CAM1", "admin", "123456", DetailView.class);
		Playback.frame(detail, null);
		long pressed = System.currentTimeMillis() / 1000;
		Playback.toPlayback(detail);
		AppFlow.waitFor(() -> app.server.log("CAM1").stream().anyMatch(l -> l.uri.startsWith("/playback/video")));
		String replay = app.server.log("CAM1").stream().filter(l -> l.uri.startsWith("/playback/video")).findFirst().get().uri;
		long from = Long.parseLong(replay.substring(replay.indexOf("timestamp=") + 10));
		assertTrue(replay + " not from the last 15 s before " + pressed, from >= pressed - 16 && from <= pressed - 8);
		Playback.frame(detail, Playback.frame(detail, null));
	}

	@Test
	public void aZnrChannelKeepsReplayingFifteenSecondsBehind() throws Exception {
		app = new AppFlow();
		DetailView detail = Playback.live(app, "ZNR1", 0);
		Bitmap live = Playback.frame(detail, null);
		Playback.toPlayback(detail);
		Playback.frame(detail, Playback.frame(detail, live));
		// past the stream's first look at the recording track
		AppFlow.idle(4000);
		Playback.frame(detail, Playback.frame(detail, null));
		long behind = System.currentTimeMillis() - Playback.tool(detail).getCurrentTime();
		assertTrue("the replay is " + behind + " ms behind", behind > 12000 && behind < 19000);
	}

	@Test
	public void anOnvifCameraReplaysAChosenTimeOfItsRecording() throws Exception {
		// ONVIF2 records nine minutes in every ten
		app = new AppFlow();
		DetailView detail = app.login("ONVIF2", "admin", "123456", DetailView.class);
		Bitmap live = Playback.frame(detail, null);
		Bitmap replay = Playback.frame(Playback.toPlayback(detail), live);
		// inside a finished recording of the hour before, which the recording search reports whole
		long chosen = (System.currentTimeMillis() - 70 * 60_000L) / 1000 * 1000;
		Playback.pickAndPlay(detail, chosen);
		Playback.frame(detail, Playback.frame(detail, replay));
		Playback.assertNear(chosen, Playback.tool(detail).getCurrentTime(), 5000);
	}

	@Test
	public void aCameraWhoseRecordingsHaveGapsReplaysAChosenTime() throws Exception {
		// records 40 minutes in every hour
		app = new AppFlow("account mobile ", "\ndevice CAM4 kind=Cam auth=digest model=KCM-5611 firmware=A1D-500-V6.13.18-AC\n"
				+ "account admin pw=123456 admin=1\ncamera 1 name=Hall\nrecord cam=1 from=-1d5m to=now every=1h length=40m\n"
				+ "event motion cam=1 every=25m from=-1d5m port=1");
		DetailView detail = app.login("CAM4", "admin", "123456", DetailView.class);
		Playback.frame(Playback.toPlayback(detail), Playback.frame(detail, null));
		// 15 minutes into the recording that began 65 minutes before the server's start
		long chosen = (System.currentTimeMillis() - 50 * 60_000L) / 1000 * 1000;
		Playback.pickAndPlay(detail, chosen);
		AppFlow.waitFor(() -> replays(app, "CAM4").size() > 1);
		List<Long> replays = replays(app, "CAM4");
		assertTrue("asked " + replays, replays.size() > 1);
		Playback.assertNear(chosen, replays.get(replays.size() - 1), 5000);
		Playback.frame(detail, Playback.frame(detail, null));
		Playback.assertNear(chosen, Playback.tool(detail).getCurrentTime(), 8000);
	}

	/** The times (ms) the camera was asked to replay from. */
	private static List<Long> replays(AppFlow app, String device) {
		return app.server.log(device).stream().filter(l -> l.uri.startsWith("/playback/video"))
				.map(l -> Long.parseLong(l.uri.substring(l.uri.indexOf("timestamp=") + 10)) * 1000).collect(Collectors.toList());
	}
}
