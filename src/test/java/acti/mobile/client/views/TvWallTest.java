package acti.mobile.client.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Semaphore;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.tvwall.TvWallView;
import acti.mobile.client.AppFlow;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.tvwallmapper.TvWallLayoutSelect;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.mobile.client.tvwallmapper.TvWallScreenSelect;

/** Sending a channel of a management server to a TV wall window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvWallTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void aCameraGoesToTheWindowChosenOnTheWallsScreen() throws Exception {
		app = new AppFlow();
		Activity[] chain = toWindows();
		tap(chain[2], 0.75f, 0.6f);
		AppFlow.waitFor(() -> !app.server.world().device("CMS1").commands.isEmpty() && chain[2].isFinishing());
		assertEquals(List.of("TVWallSend 1 <?xml version=\"1.0\" encoding=\"utf-8\"?><TVWallSetting><Screen id=\"1\"><Window id=\"4\">"
				+ "<Target type=\"Device\" id=\"101\"/><StreamID>1</StreamID><Mode>Live</Mode><DisplayMode>Camera</DisplayMode></Window></Screen></TVWallSetting>"),
				app.server.world().device("CMS1").commands);
		assertTrue("the wall, screen and window screens close", chain[0].isFinishing() && chain[1].isFinishing() && chain[2].isFinishing());
	}

	@Test
	public void aSendThatFailsSaysSo() throws Exception {
		app = new AppFlow();
		Activity[] chain = toWindows();
		app.server.stop();
		tap(chain[2], 0.75f, 0.6f);
		AppFlow.waitFor(() -> AppFlow.dialogMessage() != null);
		assertEquals(chain[2].getString(R.string.sending_to_tv_wall_failed), AppFlow.dialogMessage());
	}

	@Test
	public void aSendThatAnswersAfterTheScreenClosedIsIgnored() throws Exception {
		app = new AppFlow();
		Semaphore hold = new Semaphore(0);
		app.server.world().device("CMS1").state.put("tvwallsend", hold);
		ViewSelectionActivity vs = app.login("CMS1", "admin", "123456", ViewSelectionActivity.class);
		ViewSelectionTest.tap(vs, 2);
		ChannelPreviewActivity cp = AppFlow.open(AppFlow.next(vs), ChannelPreviewActivity.class);
		// the source's only menu entry, Send to TV wall, runs from the menu button
		cp.findViewById(R.id.global_menu).performClick();
		TvWallList walls = AppFlow.open(AppFlow.next(cp), TvWallList.class);
		ListView list = find(walls, ListView.class);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ActivityController<TvWallScreenSelect> screens = Robolectric.buildActivity(TvWallScreenSelect.class, AppFlow.next(walls)).setup();
		// the source goes straight to the screen tapped
		List<String> sent = answerAfterClosing(screens, 0.25f, 0.5f, hold);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).contains("<Target type=\"Source\" id=\"1\"/>"));
	}

	@Test
	public void aWindowSendThatAnswersAfterTheScreenClosedIsIgnored() throws Exception {
		app = new AppFlow();
		Semaphore hold = new Semaphore(0);
		app.server.world().device("CMS1").state.put("tvwallsend", hold);
		Activity[] chain = toWindows();
		ActivityController<TvWallLayoutSelect> windows = Robolectric.buildActivity(TvWallLayoutSelect.class, chain[2].getIntent()).setup();
		assertEquals(1, answerAfterClosing(windows, 0.75f, 0.6f, hold).size());
	}

	/** Taps the wall drawn on the screen, closes the screen while the wall holds the send, then lets the wall answer; the sends the wall got. */
	private List<String> answerAfterClosing(ActivityController<? extends Activity> screen, float fx, float fy, Semaphore hold) {
		tap(screen.get(), fx, fy);
		AppFlow.waitFor(() -> !app.server.world().device("CMS1").commands.isEmpty());
		screen.pause().stop().destroy();
		hold.release();
		AppFlow.idle(1000);
		return app.server.world().device("CMS1").commands;
	}

	/** From the start to the windows of the first screen of the CMS's wall, for its first camera; returns the wall list, screens and windows. */
	private Activity[] toWindows() throws Exception {
		ViewSelectionActivity vs = app.login("CMS1", "admin", "123456", ViewSelectionActivity.class);
		ViewSelectionTest.tap(vs, 0);
		ChannelPreviewActivity cp = AppFlow.open(AppFlow.next(vs), ChannelPreviewActivity.class);
		RecyclerView grid = Screens.grid(cp);
		grid.getChildAt(0).findViewById(R.id.channel_preview_item).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Live", "Playback", "Send to TV wall"), Screens.choices());
		AppFlow.choose(2);

		TvWallList walls = AppFlow.open(AppFlow.next(cp), TvWallList.class);
		ListView list = find(walls, ListView.class);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		TvWallScreenSelect screens = AppFlow.open(AppFlow.next(walls), TvWallScreenSelect.class);
		tap(screens, 0.25f, 0.5f);
		TvWallLayoutSelect windows = AppFlow.open(AppFlow.next(screens), TvWallLayoutSelect.class);
		Screens.png(windows.getWindow().getDecorView(), "tv-wall-windows");
		return new Activity[] { walls, screens, windows };
	}

	/** Taps a TV wall drawing at a fraction of its size. */
	private static void tap(Activity screen, float fx, float fy) {
		TvWallView wall = find(screen, TvWallView.class);
		float x = wall.getWidth() * fx;
		float y = wall.getHeight() * fy;
		long t = SystemClock.uptimeMillis();
		wall.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wall.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppFlow.idle(600);
	}

	private static <V extends View> V find(Activity screen, Class<V> type) {
		Object[] found = new Object[1];
		AppFlow.waitFor(() -> {
			AppFlow.layout(screen);
			found[0] = search(screen.getWindow().getDecorView(), type);
			return found[0] != null && ((View) found[0]).getWidth() > 0;
		});
		assertNotNull("no " + type.getSimpleName(), found[0]);
		return type.cast(found[0]);
	}

	private static View search(View v, Class<? extends View> type) {
		if (type.isInstance(v) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = search(((ViewGroup) v).getChildAt(i), type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
