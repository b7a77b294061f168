package acti.mobile.client.playback;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;

/**
 * Playback of a video server: the RTSP replay of its selected channel. A class of its own: after its
 * replay, a camera's replay in the same JVM was at times never started under load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoServerPlaybackTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void aVideoServerReplaysItsSelectedChannel() throws Exception {
		app = new AppFlow();
		DetailView detail = app.login("VS1", "admin", "123456", DetailView.class);
		Bitmap live = Playback.frame(detail, null);
		Playback.toPlayback(detail);
		AppFlow.waitFor(() -> app.server.log("VS1").stream().anyMatch(l -> l.uri.startsWith("/playback/channel1")));
		Playback.frame(detail, Playback.frame(detail, live));
	}
}
