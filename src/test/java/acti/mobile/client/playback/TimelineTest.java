package acti.mobile.client.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Bookmark;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.view.ServerTimePanel;
import acti.tool.view.TimeContainer;
import standin.World;

/** The timeline's bars from the recorder's track search, and its bookmark icons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void barsShowRecordingsGapsAndEventsAndABookmarkIconOpensItsDetails() throws Exception {
		app = new AppFlow();
		DetailView detail = Playback.open(app, "NVR1", 1);
		World.Device nvr = app.server.world().device("NVR1");
		long now = System.currentTimeMillis();
		World.Recording rec = nvr.world.recordings(nvr, "2", now - 6 * 3600_000L, now - 2 * 3600_000L).get(1);
		long inside = rec.start + 20 * 60_000L;
		long gap = rec.end + 7 * 60_000L;
		goTo(detail, inside);
		int record = detail.getColor(R.color.timetracker_schedule_record);
		AppFlow.waitFor(() -> colour(detail, inside) == record);
		assertEquals(record, colour(detail, inside));
		assertNotEquals(record, colour(detail, gap));
		long di = 0;
		for (World.Ev e : nvr.world.events(nvr, rec.start, rec.end)) {
			if ("di".equals(e.kind) && "2".equals(e.cam) && di == 0) {
				di = e.time;
			}
		}
		int motion = detail.getColor(R.color.timetracker_motion);
		long input = di;
		// the input (at times with a sound) comes with the recording's start: its event bar begins at that pixel or, rounded, the next
		AppFlow.waitFor(() -> colour(detail, input) == motion || colour(detail, input + 15000) == motion);
		assertTrue(Integer.toHexString(colour(detail, input)), colour(detail, input) == motion || colour(detail, input + 15000) == motion);

		World.Bookmark visitor = nvr.bookmarks.get(1);
		goTo(detail, visitor.time);
		Bookmark[] icon = new Bookmark[1];
		ServerTimePanel[] on = new ServerTimePanel[1];
		AppFlow.waitFor(() -> {
			AppFlow.layout(detail);
			for (ServerTimePanel p : panels(detail)) {
				if (p.getWidth() > 0 && p.getHeight() > 0) {
					p.draw(new Canvas(Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888)));
				}
				List<Bookmark> marks = ReflectionHelpers.getField(p, "bookmarkList");
				for (Bookmark b : new ArrayList<>(marks)) {
					if ("Visitor".equals(b.name) && b.right > b.left) {
						icon[0] = b;
						on[0] = p;
					}
				}
			}
			return icon[0] != null;
		});
		assertNotNull("no bookmark icon drawn", icon[0]);
		tap(on[0], (icon[0].left + icon[0].right) / 2, (icon[0].top + icon[0].bottom) / 2);
		DialogFragment shown = (DialogFragment) detail.getFragmentManager().findFragmentByTag("dialog");
		assertNotNull("no bookmark details", shown);
		List<String> texts = Playback.texts(shown.getDialog().getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Visitor"));
		assertTrue(texts.toString(), texts.contains("Badge check"));
	}

	private static void goTo(DetailView detail, long time) {
		Playback.shown(detail, R.id.date_time_picker).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.pick(time);
	}

	/** The colour the timeline shows at a time, or 0 when no panel covers it. */
	private static int colour(DetailView detail, long time) {
		for (ServerTimePanel p : panels(detail)) {
			long start = ReflectionHelpers.getField(p, "startTime");
			long end = ReflectionHelpers.getField(p, "endTime");
			if (start <= time && time < end) {
				int[] data = ReflectionHelpers.getField(p, "eventData");
				return data[Math.max(0, Math.round(p.timeToPixel(time)))];
			}
		}
		return 0;
	}

	private static List<ServerTimePanel> panels(DetailView detail) {
		ViewGroup container = (ViewGroup) AppFlow.find(Playback.tool(detail), TimeContainer.class);
		List<ServerTimePanel> out = new ArrayList<>();
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof ServerTimePanel) {
				out.add((ServerTimePanel) container.getChildAt(i));
			}
		}
		return out;
	}

	/** A tap on the timeline at a point of one of its panels, given through the timeline as a finger gives it. */
	private static void tap(View panel, float x, float y) {
		View container = (View) panel.getParent();
		int[] p = new int[2];
		int[] c = new int[2];
		panel.getLocationInWindow(p);
		container.getLocationInWindow(c);
		float cx = x + p[0] - c[0];
		float cy = y + p[1] - c[1];
		long t = SystemClock.uptimeMillis();
		container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}
}
