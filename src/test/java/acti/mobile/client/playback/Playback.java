package acti.mobile.client.playback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.PlaybackTool;

/** The way to a channel's playback, as a user goes, and what the playback screen shows. */
final class Playback {

	/** The controller of the detail screen {@link #live} opened last. */
	static ActivityController<DetailView> controller;

	private Playback() {
	}

	/** Logs in to a recorder site, opens All, taps a camera's cell, chooses Live, then the playback button. */
	static DetailView open(AppFlow app, String device, int cell) {
		return toPlayback(live(app, device, cell));
	}

	/** Logs in to a recorder site, opens All, taps a camera's cell and chooses Live. */
	static DetailView live(AppFlow app, String device, int cell) {
		ChannelPreviewActivity cp = app.all(device, "admin", "123456");
		AppFlow.tapCell(cp, cell);
		AppFlow.choose(0);
		Intent intent = AppFlow.next(cp);
		controller = Robolectric.buildActivity(DetailView.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Presses the live/playback switch of a live view once it shows video. */
	static DetailView toPlayback(DetailView detail) {
		frame(detail, null);
		detail.findViewById(R.id.playback).performClick();
		ShadowLooper.idleMainLooper();
		return detail;
	}

	/** Chooses the entry of the list dialog showing that reads as given. */
	static void choose(String text) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				AppFlow.choose(i);
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** The playback tool of the page showing. */
	static PlaybackTool tool(Activity detail) {
		return (PlaybackTool) shown(detail, R.id.playback_tool);
	}

	/** A view of the page showing, laid out. */
	static View shown(Activity activity, int id) {
		View[] found = new View[1];
		AppFlow.waitFor(() -> {
			AppFlow.layout(activity);
			found[0] = AppFlow.shown(activity.getWindow().getDecorView(), id);
			return found[0] != null;
		});
		assertNotNull("not shown: " + activity.getResources().getResourceEntryName(id), found[0]);
		return found[0];
	}

	/** Waits for the video to show a frame other than the one given; returns a copy. */
	static Bitmap frame(Activity detail, Bitmap other) {
		return AppFlow.frame((ImageView) shown(detail, R.id.live_view), other);
	}

	/** Taps the video once, as a user does (a single tap, confirmed after the double-tap time). */
	static void tapVideo(Activity detail) {
		View video = shown(detail, R.id.live_view);
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/**
	 * Picks a time with the date-time picker, then taps the video: paused there, once the
	 * recordings there are found, the last picture shows again and a tap plays.
	 */
	static void pickAndPlay(Activity detail, long time) {
		shown(detail, R.id.date_time_picker).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.pick(time);
		View loading = detail.findViewById(R.id.progress_bar_frame);
		AppFlow.waitFor(() -> loading.getVisibility() != View.VISIBLE);
		tapVideo(detail);
	}

	/** Opens the global menu and chooses an entry by its name. */
	static void menu(Activity detail, String name) {
		shown(detail, R.id.global_menu).performClick();
		ShadowLooper.idleMainLooper();
		for (View root : roots()) {
			if (root instanceof GlobalMenuList && root.isShown()) {
				GlobalMenuList list = (GlobalMenuList) root;
				List<String> names = new ArrayList<>();
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					View row = list.getAdapter().getView(i, null, list);
					String text = ((TextView) row.findViewById(R.id.item_name)).getText().toString();
					if (text.equals(name)) {
						row.performClick();
						ShadowLooper.idleMainLooper();
						return;
					}
					names.add(text);
				}
				throw new AssertionError("no " + name + " in " + names);
			}
		}
		throw new AssertionError("no global menu showing");
	}

	private static List<View> roots() {
		return ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
				ReflectionHelpers.loadClass(Playback.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
	}

	/** The texts of the text views under a view. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** The item at an index of the toolbar panel (QuickAction popup) showing. */
	static View panelItem(int index) {
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			GridLayout grid = AppFlow.find(roots.get(i), GridLayout.class);
			if (grid != null && grid.isShown()) {
				return grid.getChildAt(index);
			}
		}
		throw new AssertionError("no panel showing");
	}
	/** The playback commands of one session the device received, as "What key=v&...". */
	static List<String> commands(AppFlow app, String device) {
		List<String> out = new ArrayList<>();
		for (String c : app.server.world().device(device).commands) {
			if (c.startsWith("Playback ")) {
				out.add(c.substring(9));
			}
		}
		return out;
	}

	static void waitForCommand(AppFlow app, String device, String start) {
		AppFlow.waitFor(() -> commands(app, device).stream().anyMatch(c -> c.startsWith(start)));
		assertTrue("no " + start + " in " + commands(app, device), commands(app, device).stream().anyMatch(c -> c.startsWith(start)));
	}

	static String last(AppFlow app, String device, String start) {
		String found = null;
		for (String c : commands(app, device)) {
			if (c.startsWith(start)) {
				found = c;
			}
		}
		return found;
	}

	/** The time= of a recorded playback command, or -1. */
	static long time(String command) {
		if (command == null) {
			return -1;
		}
		String q = command.substring(command.indexOf(' ') + 1);
		for (String kv : q.split("&")) {
			if (kv.startsWith("time=")) {
				return Long.parseLong(kv.substring(5));
			}
		}
		return -1;
	}

	static void assertNear(long expected, long actual, long tolerance) {
		assertTrue(expected + " expected, was " + actual + " (" + (actual - expected) + ")", Math.abs(actual - expected) <= tolerance);
	}
}
