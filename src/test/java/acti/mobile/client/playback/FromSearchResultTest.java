package acti.mobile.client.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;
import standin.World;

/**
 * Playback from a search result. A class of its own: the app's playback commands go through one
 * process-wide sender, which an earlier playback test in the same JVM can leave stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FromSearchResultTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void aSearchResultReopensPlaybackOfItsChannelAtItsTime() throws Exception {
		app = new AppFlow();
		DetailView detail = Playback.open(app, "NVR1", 0);
		Playback.waitForCommand(app, "NVR1", "SetCurrentTime");
		Playback.menu(detail, detail.getString(R.string.search));
		Playback.choose(detail.getString(R.string.bookmark_Search));
		Intent search = AppFlow.next(detail);
		World.Bookmark visitor = app.server.world().device("NVR1").bookmarks.get(1);
		Intent result = new Intent().putExtra("deviceId", "2").putExtra("playbackStreamId", "1")
				.putExtra("evenetTime", visitor.time).putExtra("blueLineTime", visitor.time);
		Playback.controller.pause();
		shadowOf(detail).receiveResult(search, Activity.RESULT_OK, result);
		Playback.controller.resume();
		AppFlow.waitFor(() -> Playback.time(Playback.last(app, "NVR1", "SetCurrentTime")) == visitor.time);
		assertEquals(visitor.time, Playback.time(Playback.last(app, "NVR1", "SetCurrentTime")));
		assertTrue(app.server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith("/Media/SyncPlayback?deviceid=2&")));
	}
}
