package acti.mobile.client.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.G_Map;
import acti.mobile.client.channel.preview.OverviewListMode;
import acti.mobile.client.site.MainMobileClientActivity;
import standin.StandInServer;
import standin.World;

/** The site page and the overview page of a recorder, with the live events of its stream. */
@RunWith(RobolectricTestRunner.class)
public class SitePageTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
	}

	@After
	public void stopServer() {
		MapScreens.closeMaps();
		server.stop();
	}

	/** Logs in to the site from the map of sites and returns the map once the site page shows. */
	private GoogleMap sitePage(ActivityController<G_Map>[] out, String site) {
		MainMobileClientActivity main = AppFlow.start();
		MapScreens.addSite(main, server, site);
		ActivityController<G_Map> controller = MapScreens.openSiteMap(main);
		out[0] = controller;
		GoogleMap map = MapScreens.map(controller.get());
		assertTrue(MapScreens.waitFor(() -> map.getMarkers().size() == 1));
		MapScreens.pause();
		controller.get().onMarkerClick(map.getMarkers().get(0));
		assertTrue("dialog " + AppFlow.dialogMessage(), MapScreens.waitFor(() -> MapScreens.marker(map, "current") != null));
		// the stream sends the events that come after it is opened (logged as it is asked for, then opened)
		assertTrue(MapScreens.waitFor(() -> server.log(site).stream().anyMatch(l -> l.uri.startsWith("/Media/Message/Events"))));
		MapScreens.pause();
		return map;
	}

	@Test
	public void aGpsSourceMovesWhereTheStreamReportsItInNmeaOrInDegrees() {
		@SuppressWarnings("unchecked")
		ActivityController<G_Map>[] c = new ActivityController[1];
		GoogleMap map = sitePage(c, "CMS1");
		gps("101", "2503.6319", "N", "12130.1000", "E");
		assertTrue(MapScreens.waitFor(() -> map.getMarkers().stream().anyMatch(m -> Math.abs(m.getPosition().latitude - 25.060532) < 1e-6
				&& Math.abs(m.getPosition().longitude - 121.501667) < 1e-6)));
		gps("105", "33.8688", "S", "70.6693", "W");
		assertTrue(MapScreens.waitFor(() -> map.getMarkers().stream().anyMatch(m -> m.getPosition().latitude == -33.8688
				&& m.getPosition().longitude == -70.6693)));
	}

	/** The CMS reports a position of its source 1. */
	private void gps(String code, String lat, String ns, String lon, String ew) {
		World.Ev e = new World.Ev();
		e.time = System.currentTimeMillis();
		e.kind = "gps";
		e.code = code;
		e.extra.put("source", "1");
		e.extra.put("lat", lat);
		e.extra.put("ns", ns);
		e.extra.put("lon", lon);
		e.extra.put("ew", ew);
		server.world().device("CMS1").addedEvents.add(e);
	}

	/** A motion event of camera 1, port 1, at this time. */
	private static World.Ev motion(long time) {
		World.Ev e = new World.Ev();
		e.time = time;
		e.kind = "motion";
		e.cam = "1";
		e.port = "1";
		e.code = "5";
		return e;
	}

	@Test
	public void onARecorderAMotionEventChangesItsCamerasIcon() throws Exception {
		server.world().device("NVR1").cameras.get("1").lat = "25.0340";
		server.world().device("NVR1").cameras.get("1").lon = "121.5640";
		@SuppressWarnings("unchecked")
		ActivityController<G_Map>[] c = new ActivityController[1];
		GoogleMap map = sitePage(c, "NVR1");
		MapScreens.pause();
		c[0].get().onMarkerClick(MapScreens.marker(map, "current"));
		assertTrue("markers " + MapScreens.titles(map), MapScreens.waitFor(() -> MapScreens.marker(map, "0") != null));
		Marker camera = MapScreens.marker(map, "0");
		Bitmap plain = MapScreens.icon(camera);
		World.Ev e = motion(System.currentTimeMillis());
		server.world().device("NVR1").addedEvents.add(e);
		assertTrue(MapScreens.waitFor(() -> !MapScreens.icon(camera).sameAs(plain)));
	}

	@Test
	public void aMotionEventChangesTheCameraIconUntilItEnds() throws Exception {
		server.world().device("CMS1").cameras.get("201").lat = "25.0340";
		server.world().device("CMS1").cameras.get("201").lon = "121.5640";
		@SuppressWarnings("unchecked")
		ActivityController<G_Map>[] c = new ActivityController[1];
		GoogleMap map = sitePage(c, "CMS1");
		MapScreens.pause();
		c[0].get().onMarkerClick(MapScreens.marker(map, "2"));
		assertTrue("markers " + MapScreens.titles(map), MapScreens.waitFor(() -> MapScreens.marker(map, "current") == null && !map.getMarkers().isEmpty()));
		Marker camera = MapScreens.marker(map, "0");
		Bitmap plain = MapScreens.icon(camera);
		World.Ev e = motion(System.currentTimeMillis());
		World.Ev off = motion(e.time + 3000);
		off.active = "off";
		server.world().device("NVR2").addedEvents.add(e);
		server.world().device("NVR2").addedEvents.add(off);
		assertTrue(MapScreens.waitFor(() -> !MapScreens.icon(camera).sameAs(plain)));
		assertTrue(System.currentTimeMillis() < off.time);
		assertTrue(MapScreens.waitFor(() -> MapScreens.icon(camera).sameAs(plain)));
	}

	@Test
	public void theSearchBoxFindsAMarkerByPartOfItsNameAndGoesThere() {
		@SuppressWarnings("unchecked")
		ActivityController<G_Map>[] c = new ActivityController[1];
		GoogleMap map = sitePage(c, "CMS1");
		EditText box = c[0].get().findViewById(R.id.autoCompleteTextView);
		ListView results = c[0].get().findViewById(R.id.dropdownlistView);
		box.setText("bRAN");
		assertTrue(MapScreens.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1));
		shadowOf(results).performItemClick(0);
		ShadowLooper.idleMainLooper();
		assertEquals(25.0478, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(121.5319, map.getCameraPosition().target.longitude, 1e-9);
	}

	@Test
	public void theSwitchButtonOpensTheSourceAsAList() {
		@SuppressWarnings("unchecked")
		ActivityController<G_Map>[] c = new ActivityController[1];
		GoogleMap map = sitePage(c, "CMS1");
		MapScreens.pause();
		c[0].get().onMarkerClick(MapScreens.marker(map, "2"));
		assertTrue(MapScreens.waitFor(() -> MapScreens.marker(map, "current") == null));
		MapScreens.pause();
		c[0].get().findViewById(R.id.switch_btn).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = chooser.getListView();
		int list = -1;
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (c[0].get().getString(R.string.channel_preview_list).equals(items.getAdapter().getItem(i).toString())) {
				list = i;
			}
		}
		shadowOf(items).performItemClick(list);
		ShadowLooper.idleMainLooper();
		Intent next = MapScreens.next(c[0].get());
		assertEquals(OverviewListMode.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("SourceId"));
	}
}
