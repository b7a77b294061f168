package acti.mobile.client.maps;

import static acti.mobile.client.AppFlow.dialogMessage;
import static acti.mobile.client.AppFlow.layout;
import static acti.mobile.client.AppFlow.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.mobile.client.AppFlow;
import acti.mobile.client.G_Map;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.mobile.client.views.ViewSelectionTest;
import acti.tool.view.ClearableEditText;
import acti.tool.view.GlobalMenuList;
import standin.StandInServer;

/** What a user does to reach and use the maps, through the real screens. */
final class MapScreens {

	private MapScreens() {
	}

	/** Adds a site of the stand-in through "+", the form's Detect and Save. */
	static void addSite(MainMobileClientActivity main, StandInServer server, String name) {
		addSite(main, server, name, null);
	}

	/** The same with this connection timeout in seconds typed in the form (null keeps its default). */
	static void addSite(MainMobileClientActivity main, StandInServer server, String name, String timeout) {
		pause();
		main.findViewById(R.id.channel_preview_search).performClick();
		Intent intent = next(main);
		assertTrue("no site form: " + intent, intent != null && intent.getComponent().getClassName().equals(SiteEdit.class.getName()));
		Activity form = Robolectric.buildActivity(SiteEdit.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		type(form, R.id.name_edit, name);
		type(form, R.id.host_edit, server.host());
		type(form, R.id.port_edit, String.valueOf(server.port(name)));
		type(form, R.id.account_edit, "admin");
		type(form, R.id.password_edit, "123456");
		if (timeout != null) {
			type(form, R.id.timeout_edit, timeout);
		}
		form.findViewById(R.id.detect).performClick();
		android.app.FragmentManager fragments = form.getFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
		waitFor(() -> !server.log(name).isEmpty() && fragments.findFragmentByTag("CancelProgressDialogFragment") == null
				&& form.findViewById(R.id.apply).isEnabled() && dialogMessage() == null);
		form.findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
		server.clearLog(name);
	}

	/** Adds the site, taps its row in the site list and returns the screen the login opens. */
	static Intent loginFromSiteList(StandInServer server, String site) {
		return loginFromSiteList(server, site, null);
	}

	static Intent loginFromSiteList(StandInServer server, String site, String timeout) {
		MainMobileClientActivity main = start();
		addSite(main, server, site, timeout);
		layout(main);
		pause();
		((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.main_recyclerview)).getChildAt(0).performClick();
		return awaitNext(main);
	}

	/**
	 * Logs in to NVR1, opens its view "Maps" (cameras 1 and 2, the e-map "Ground floor", the Google map
	 * "Street"), taps the cell and this entry of its dialog, and returns the screen that opens.
	 */
	static Intent mapCell(StandInServer server, String timeout, int cell, int entry) {
		AppManager.removeAllActivityStack(); // the screens an earlier test left in the app's stack
		ViewSelectionActivity vs = AppFlow.open(loginFromSiteList(server, "NVR1", timeout), ViewSelectionActivity.class);
		ViewSelectionTest.tapArrow(vs, 1);
		ViewSelectionTest.tap(vs, 3);
		ChannelPreviewActivity cp = AppFlow.open(AppFlow.next(vs), ChannelPreviewActivity.class);
		AppFlow.tapCell(cp, cell);
		AppFlow.choose(entry);
		return AppFlow.next(cp);
	}

	/** Taps the site list's map button and opens the map it starts. */
	static ActivityController<G_Map> openSiteMap(MainMobileClientActivity main) {
		pause();
		main.findViewById(R.id.channel_preview_switch).performClick();
		Intent intent = next(main);
		assertEquals(G_Map.class.getName(), intent.getComponent().getClassName());
		ActivityController<G_Map> map = Robolectric.buildActivity(G_Map.class, intent).setup();
		ShadowLooper.idleMainLooper();
		OPENED.add(map);
		return map;
	}

	private static final List<ActivityController<G_Map>> OPENED = new ArrayList<>();

	/** Leaves the maps opened, as a user going back does, so their event streams end. */
	static void closeMaps() {
		for (ActivityController<G_Map> map : OPENED) {
			if (!map.get().isDestroyed()) {
				map.pause().stop().destroy();
			}
		}
		OPENED.clear();
	}

	static GoogleMap map(Activity activity) {
		MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
		GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(m -> map[0] = m);
		ShadowLooper.idleMainLooper();
		return map[0];
	}

	static List<String> titles(GoogleMap map) {
		List<String> out = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			out.add(m.getTitle());
		}
		return out;
	}

	static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	/** The image a marker shows (the stand-in keeps it unexposed). */
	static Bitmap icon(Marker marker) {
		try {
			Field icon = Marker.class.getDeclaredField("mIcon");
			icon.setAccessible(true);
			Object descriptor = icon.get(marker);
			Field bitmap = descriptor.getClass().getDeclaredField("mBitmap");
			bitmap.setAccessible(true);
			return (Bitmap) bitmap.get(descriptor);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The next screen the activity started, past permission requests. */
	static Intent next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		while (intent != null && intent.getComponent() == null) {
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return intent;
	}

	/** Waits for the next screen the activity starts. */
	static Intent awaitNext(Activity activity) {
		Intent[] screen = new Intent[1];
		waitFor(() -> (screen[0] = next(activity)) != null || dialogMessage() != null);
		return screen[0];
	}

	/** Opens the screen's global menu and taps the entry shown with this text. */
	static void tapMenu(Activity activity, String entry) {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		GlobalMenuList menu = findMenu(windowManager);
		if (menu == null) {
			pause();
			activity.findViewById(R.id.global_menu).performClick();
			ShadowLooper.idleMainLooper();
			menu = findMenu(windowManager);
		}
		if (!AppFlow.tapEntry(menu, entry)) {
			throw new AssertionError("no menu entry " + entry);
		}
	}

	private static GlobalMenuList findMenu(WindowManager windowManager) {
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view instanceof GlobalMenuList && view.isShown()) {
				return (GlobalMenuList) view;
			}
		}
		return null;
	}

	/** The site list ignores a second tap within 800 ms of the wall clock. */
	static void pause() {
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		try {
			Thread.sleep(850);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void type(Activity form, int id, String text) {
		((ClearableEditText) form.findViewById(id)).getEditText().setText(text);
	}

	static boolean waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return false;
	}
}
