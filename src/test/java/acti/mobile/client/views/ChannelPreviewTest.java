package acti.mobile.client.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.mobile.client.AppFlow;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import acti.data.struct.Child;
import acti.data.struct.DisplayMode;

/** The channel preview grid of a recorder, and tapping its cells. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelPreviewTest {

	private AppFlow app;
	private ActivityController<ChannelPreviewActivity> controller;

	@After
	public void stop() {
		app.stop();
	}

	/** Logs in and chooses the view selection's first row (All). */
	private ChannelPreviewActivity all(String account, String password) {
		ViewSelectionActivity vs = app.login("NVR1", account, password, ViewSelectionActivity.class);
		ViewSelectionTest.tap(vs, 0);
		Intent intent = AppFlow.next(vs);
		assertEquals(ChannelPreviewActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(ChannelPreviewActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	@Test
	public void allShowsATabPerDeviceKindAndPagesOfRefreshingSnapshots() throws Exception {
		app = new AppFlow("camera 4 ", "camera 5 name=\"Yard\"\ncamera 6 name=\"Roof\"\ncamera 7 name=\"Dock\"");
		ChannelPreviewActivity cp = all("admin", "123456");
		assertEquals(List.of("Camera", "Access Control", "Network DIO", "Plate", "POS", "Park"), Screens.tabs(cp));
		RecyclerView grid = Screens.grid(cp);
		assertEquals(List.of("1 Front door", "2 Lobby", "3 Parking lot", "4 Warehouse", "5 Yard", "6 Roof"), Screens.titles(grid));
		TextView page = cp.findViewById(R.id.page_number);
		AppFlow.waitFor(() -> "1/2".equals(page.getText().toString()));
		assertEquals("1/2", page.getText().toString());
		AppFlow.waitFor(() -> Screens.shown(grid.getChildAt(0)) != null && Screens.snapshots(app.server, "NVR1", "1") >= 3);
		assertNotNull("no snapshot drawn", Screens.shown(grid.getChildAt(0)));
		assertTrue("not refreshed", Screens.snapshots(app.server, "NVR1", "1") >= 3);
		Screens.png(cp.getWindow().getDecorView(), "channel-preview-2x3");

		cp.findViewById(R.id.channel_preview_switcher_3).performClick();
		AppFlow.waitFor(() -> "1/1".equals(page.getText().toString()) && Screens.grid(cp).getChildCount() == 7);
		assertEquals("1/1", page.getText().toString());
		assertEquals(7, Screens.grid(cp).getChildCount());
	}

	@Test
	public void aCellOffersWhatThePermissionsAllow() throws Exception {
		app = new AppFlow("device NVR1 ", "account watcher pw=watcher1 rights=playback permits=live,playback");
		ChannelPreviewActivity cp = all("watcher", "watcher1");
		RecyclerView grid = Screens.grid(cp);
		assertEquals("a camera without live permission is locked", View.VISIBLE, grid.getChildAt(1).findViewById(R.id.camera_lock).getVisibility());
		grid.getChildAt(1).findViewById(R.id.channel_preview_item).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Live (off)", "Playback"), Screens.choices());
		AppFlow.choose(1);
		Intent detail = AppFlow.next(cp);
		assertEquals(DetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals(DetailView.Mode.Playback.ordinal(), detail.getIntExtra("Mode Index", -1));
		assertEquals(1, detail.getIntExtra("Current Page", -1));
	}

	@Test
	public void snapshotsOfAnotherTabRefreshAgainWhenTheScreenComesBack() throws Exception {
		app = new AppFlow("camera 4 ", "camera 5 name=\"Yard\"\ncamera 6 name=\"Roof\"\ncamera 7 name=\"Dock\"\n"
				+ "ext 15 type=LicensePlate name=\"Dock LPR\" display=Camera cameras=7");
		ChannelPreviewActivity cp = all("admin", "123456");
		Screens.grid(cp);
		AppFlow.waitFor(() -> Screens.snapshots(app.server, "NVR1", "7") >= 1);
		controller.pause().stop();
		AppFlow.idle(1500);
		int before = Screens.snapshots(app.server, "NVR1", "7");
		controller.restart().resume();
		AppFlow.waitFor(() -> Screens.snapshots(app.server, "NVR1", "7") >= before + 2);
		assertTrue("frozen at " + before, Screens.snapshots(app.server, "NVR1", "7") >= before + 2);
	}

	@Test
	public void onAManagementServerEachKindOfEverySourceFillsItsTab() throws Exception {
		app = new AppFlow("source 2 ", ViewsWorld.CMS_EXTENDED_DEVICES);
		ViewSelectionActivity vs = app.login("CMS1", "admin", "123456", ViewSelectionActivity.class);
		ViewSelectionTest.tap(vs, 0);
		ChannelPreviewActivity cp = AppFlow.open(AppFlow.next(vs), ChannelPreviewActivity.class);
		List<String> tabs = Screens.tabs(cp);
		assertEquals(List.of("Camera", "Network DIO", "Park"), tabs);
		((TabLayout) cp.findViewById(R.id.tab_layout)).getTabAt(tabs.indexOf("Park")).select();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("1 Head office 14 Car park"), Screens.titles(Screens.grid(cp)));
	}

	/** Logs in to NVR1 and opens its view "Maps": two cameras, the e-map "Ground floor" and the Google map "Street". */
	private ChannelPreviewActivity maps() {
		return view("admin", "123456", 3);
	}

	/** Logs in to NVR1 with this account and opens the view of this row of group "Building". */
	private ChannelPreviewActivity view(String account, String password, int row) {
		ViewSelectionActivity vs = app.login("NVR1", account, password, ViewSelectionActivity.class);
		ViewSelectionTest.tapArrow(vs, 1);
		ViewSelectionTest.tap(vs, row);
		return AppFlow.open(AppFlow.next(vs), ChannelPreviewActivity.class);
	}

	/**
	 * The account "guest" (cameras 1 and 2) opens a view whose e-map also places camera 3 and whose
	 * Google map tracks camera 3.
	 */
	private ChannelPreviewActivity guestsTractorView() throws Exception {
		app = new AppFlow("view 3 ", "view 4 name=\"Tractor\" type=Public group=1 order=1,2 maps=2 googlemap=\"Tractor route\" track=3\n"
				+ "map 2 name=\"Yard\" file=ground.png\nmapobj Device id=1 x=20 y=30\nmapobj Device id=3 x=60 y=40");
		return view("guest", "guest1", 4);
	}

	@Test
	public void aLimitedAccountKeepsAnEMapWithTheCamerasItMaySee() throws Exception {
		ChannelPreviewActivity cp = guestsTractorView();
		assertEquals(List.of("1 Front door", "2 Lobby", "Yard", "Tractor route"), Screens.titles(Screens.grid(cp)));
		assertEquals(1, DataManager.getInstance().getMap("2").getDeviceChildList().size());
	}

	@Test
	public void aGoogleMapTrackingACameraTheAccountCantSeeIsAPlainGoogleMap() throws Exception {
		ChannelPreviewActivity cp = guestsTractorView();
		AppFlow.tapCell(cp, 3);
		assertEquals(List.of("Live", "Playback"), Screens.choices());
		AppFlow.choose(0);
		assertEquals(GoogleMapOnView.class.getName(), AppFlow.next(cp).getComponent().getClassName());
	}

	@Test
	public void anEMapCellOfAViewOpensTheMapsLiveView() throws Exception {
		app = new AppFlow();
		ChannelPreviewActivity cp = maps();
		assertEquals(List.of("1 Front door", "2 Lobby", "Ground floor", "Street-1 Front door"), Screens.titles(Screens.grid(cp)));
		AppFlow.tapCell(cp, 2);
		assertEquals(List.of("Live"), Screens.choices());
		AppFlow.choose(0);
		Intent live = AppFlow.next(cp);
		assertEquals(MapLiveView.class.getName(), live.getComponent().getClassName());
		assertEquals("1", live.getStringExtra("mapId"));
	}

	@Test
	public void aGoogleMapCellOfAViewOpensTheMapOnViewAtItsPlaceInTheView() throws Exception {
		app = new AppFlow();
		ChannelPreviewActivity cp = maps();
		AppFlow.tapCell(cp, 3);
		assertEquals(List.of("Live", "Playback"), Screens.choices());
		AppFlow.choose(1);
		Intent map = AppFlow.next(cp);
		assertEquals(GoogleMapOnView.class.getName(), map.getComponent().getClassName());
		assertEquals(DetailView.Mode.Playback.ordinal(), map.getIntExtra("Mode Index", -1));
		assertEquals(3, map.getIntExtra("Current Page", -1));
		assertEquals("3", map.getStringExtra("ViewId"));
	}

	@Test
	public void aViewCellWithNoDisplayModeStillShowsItsDevice() throws Exception {
		app = new AppFlow();
		ViewSelectionActivity vs = app.login("NVR1", "admin", "123456", ViewSelectionActivity.class);
		Child plate = new Child();
		plate.setElement(DataManager.getInstance().getExtendedDeviceConfig().get("13"));
		plate.setDefaultDisplayMode(DisplayMode.Unknow);
		plate.setSequence("2");
		DataManager.getInstance().getView("1").addChildList(new ArrayList<>(List.of(plate)));
		ViewSelectionTest.tapArrow(vs, 1);
		ViewSelectionTest.tap(vs, 2);
		ChannelPreviewActivity cp = AppFlow.open(AppFlow.next(vs), ChannelPreviewActivity.class);
		List<String> titles = Screens.titles(Screens.grid(cp));
		AppFlow.idle(1500);
		assertEquals(3, titles.size());
		assertTrue(titles.toString(), titles.get(2).endsWith("Gate LPR"));
	}
}
