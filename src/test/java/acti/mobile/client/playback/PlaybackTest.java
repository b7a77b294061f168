package acti.mobile.client.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.view.TimeContainer;

/** Playback of a recorder's camera at a chosen time or one the timeline is dragged to, its play, pause, speeds and frame step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void recorderPlaysBackAtTheChosenTimeAndFollowsTheControls() throws Exception {
		app = new AppFlow();
		DetailView detail = Playback.live(app, "NVR1", 0);
		Playback.frame(detail, null);
		long pressed = System.currentTimeMillis();
		Playback.toPlayback(detail);
		Playback.waitForCommand(app, "NVR1", "SetCurrentTime");
		long sent = System.currentTimeMillis();
		long start = Playback.time(Playback.last(app, "NVR1", "SetCurrentTime"));
		assertTrue(start + " not 15 s before " + pressed, start >= pressed - 16000 && start <= sent - 14000);
		Bitmap first = Playback.frame(detail, null);
		Playback.frame(detail, first);

		Calendar chosen = Calendar.getInstance();
		chosen.add(Calendar.HOUR_OF_DAY, -2);
		chosen.set(Calendar.MILLISECOND, 0);
		Playback.shown(detail, R.id.date_time_picker).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.pick(chosen.getTimeInMillis());
		ShadowLooper.idleMainLooper();
		AppFlow.waitFor(() -> Playback.time(Playback.last(app, "NVR1", "SetCurrentTime")) == chosen.getTimeInMillis());
		assertEquals(chosen.getTimeInMillis(), Playback.time(Playback.last(app, "NVR1", "SetCurrentTime")));
		AppFlow.waitFor(() -> Math.abs(Playback.tool(detail).getCurrentTime() - chosen.getTimeInMillis()) < 5000);
		Playback.assertNear(chosen.getTimeInMillis(), Playback.tool(detail).getCurrentTime(), 5000);

		int before = Playback.commands(app, "NVR1").size();
		Playback.tapVideo(detail);
		Playback.waitForCommand(app, "NVR1", "Pause");
		long paused = Playback.tool(detail).getCurrentTime();
		AppFlow.idle(600);
		Playback.assertNear(paused, Playback.tool(detail).getCurrentTime(), 150);
		Playback.tapVideo(detail);
		AppFlow.waitFor(() -> Playback.commands(app, "NVR1").subList(before, Playback.commands(app, "NVR1").size()).stream().anyMatch(c -> c.startsWith("Play ")));

		Playback.shown(detail, R.id.playback_speed).performClick();
		ShadowLooper.idleMainLooper();
		Playback.panelItem(3).performClick();
		Playback.waitForCommand(app, "NVR1", "SetPlayMode");
		assertTrue(Playback.last(app, "NVR1", "SetPlayMode"), Playback.last(app, "NVR1", "SetPlayMode").contains("rate=2.0"));

		Playback.shown(detail, R.id.playback_speed).performClick();
		ShadowLooper.idleMainLooper();
		Playback.panelItem(0).performClick();
		AppFlow.waitFor(() -> Playback.last(app, "NVR1", "SetPlayMode").contains("rate=F"));
		assertTrue(Playback.last(app, "NVR1", "SetPlayMode"), Playback.last(app, "NVR1", "SetPlayMode").contains("rate=F"));
		Bitmap still = Playback.frame(detail, null);
		Playback.tapVideo(detail);
		Playback.waitForCommand(app, "NVR1", "StepNext");
		Playback.frame(detail, still);
	}

	@Test
	public void draggingTheTimelineBackSeeksThereAndPlaysOn() throws Exception {
		DetailView detail = playingBack();
		long before = Playback.tool(detail).getCurrentTime();
		View timeline = AppFlow.find(Playback.tool(detail), TimeContainer.class);
		// a slow drag to the right, held still before the finger lifts: no fling
		long t = SystemClock.uptimeMillis();
		dragRight(timeline, t, 10);
		// read while the finger is down: frames already on their way may still show the old time after it lifts
		long dragged = Playback.tool(detail).getCurrentTime();
		assertTrue(before + " not dragged back: " + dragged, dragged < before - 1000);
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 400, 20, 0));
		ShadowLooper.idleMainLooper();
		AppFlow.waitFor(() -> Math.abs(Playback.time(Playback.last(app, "NVR1", "SetCurrentTime")) - dragged) <= 1000);
		Playback.assertNear(dragged, Playback.time(Playback.last(app, "NVR1", "SetCurrentTime")), 1000);
		Playback.frame(detail, Playback.frame(detail, null));
		AppFlow.waitFor(() -> Math.abs(Playback.tool(detail).getCurrentTime() - dragged) <= 5000);
		Playback.assertNear(dragged, Playback.tool(detail).getCurrentTime(), 5000);
	}

	@Test
	public void aDragTheScreenTakesOverFromTheTimelinePlaysOn() throws Exception {
		DetailView detail = playingBack();
		View timeline = AppFlow.find(Playback.tool(detail), TimeContainer.class);
		long t = SystemClock.uptimeMillis();
		dragRight(timeline, t, 5);
		AppFlow.idle(500);
		int before = Playback.commands(app, "NVR1").size();
		// a parent that takes the gesture over sends the timeline a cancel instead of the up
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_CANCEL, 250, 20, 0));
		ShadowLooper.idleMainLooper();
		AppFlow.waitFor(() -> Playback.commands(app, "NVR1").subList(before, Playback.commands(app, "NVR1").size()).stream().anyMatch(c -> c.startsWith("Play ")));
		assertTrue(Playback.commands(app, "NVR1").toString(), Playback.commands(app, "NVR1").subList(before, Playback.commands(app, "NVR1").size()).stream().anyMatch(c -> c.startsWith("Play ")));
		Playback.frame(detail, Playback.frame(detail, null));
	}

	/** NVR1's first camera in playback, its picture moving. */
	private DetailView playingBack() throws Exception {
		app = new AppFlow();
		DetailView detail = Playback.live(app, "NVR1", 0);
		Playback.frame(detail, null);
		Playback.toPlayback(detail);
		Playback.waitForCommand(app, "NVR1", "SetCurrentTime");
		Playback.frame(detail, Playback.frame(detail, null));
		return detail;
	}

	/** A slow drag to the right on the timeline, started at t; the finger stays down after the last move. */
	private static void dragRight(View timeline, long t, int moves) {
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int i = 1; i <= moves; i++) {
			// a moment between moves, as a finger takes: a frame time set as the finger went down spoils one move only
			AppFlow.idle(50);
			timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100 + i * 30, 20, 0));
		}
	}
}
