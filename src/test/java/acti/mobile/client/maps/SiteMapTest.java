package acti.mobile.client.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.G_Map;
import acti.mobile.client.site.MainMobileClientActivity;
import standin.StandInServer;
import standin.World;

/** The map of sites, reached from the site list. */
@RunWith(RobolectricTestRunner.class)
public class SiteMapTest {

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

	@Test
	public void tappingARecorderLogsInToItsSitePage() {
		assertSitePageAfterTapping("NVR1");
	}

	/** An ENR ends its login with its view list, a step of its own. */
	@Test
	public void tappingAnEnrLogsInToItsSitePage() {
		assertSitePageAfterTapping("ENR1");
	}

	private void assertSitePageAfterTapping(String site) {
		server.world().device(site).line.attrs.putIfAbsent("lat", "24.9");
		server.world().device(site).line.attrs.putIfAbsent("lon", "121.2");
		MainMobileClientActivity main = AppFlow.start();
		MapScreens.addSite(main, server, site);
		ActivityController<G_Map> controller = MapScreens.openSiteMap(main);
		GoogleMap map = MapScreens.map(controller.get());
		assertTrue(MapScreens.waitFor(() -> map.getMarkers().size() == 1));
		MapScreens.pause();
		controller.get().onMarkerClick(map.getMarkers().get(0));
		assertTrue(site + ": markers " + MapScreens.titles(map) + " dialog " + AppFlow.dialogMessage(),
				MapScreens.waitFor(() -> MapScreens.marker(map, "current") != null));
	}

	@Test
	public void siteRefreshReReadsTheLocationsFromTheSites() {
		MainMobileClientActivity main = AppFlow.start();
		MapScreens.addSite(main, server, "CAM1");
		MapScreens.addSite(main, server, "NVR1");
		ActivityController<G_Map> controller = MapScreens.openSiteMap(main);
		GoogleMap map = MapScreens.map(controller.get());
		assertTrue(MapScreens.waitFor(() -> map.getMarkers().size() == 2));
		server.world().device("CAM1").line.attrs.put("lat", "-33.8688");
		server.world().device("CAM1").line.attrs.put("lon", "-70.6693");
		server.world().device("NVR1").line.attrs.put("lat", "48.8566");
		MapScreens.tapMenu(controller.get(), "Site Refresh");
		assertTrue(MapScreens.waitFor(() -> MapScreens.marker(map, "1") != null
				&& MapScreens.marker(map, "1").getPosition().latitude == -33.8688
				&& MapScreens.marker(map, "2") != null && MapScreens.marker(map, "2").getPosition().latitude == 48.8566));
		assertEquals(-70.6693, MapScreens.marker(map, "1").getPosition().longitude, 1e-9);
	}

	@Test
	public void eachLocatedSiteGetsAMarkerOfItsOwn() {
		MainMobileClientActivity main = AppFlow.start();
		for (String site : new String[] { "NVR1", "NVR2", "CAM1", "ENR1" }) {
			MapScreens.addSite(main, server, site);
		}
		GoogleMap map = MapScreens.map(MapScreens.openSiteMap(main).get());
		assertTrue(titles(map), MapScreens.waitFor(() -> MapScreens.titles(map).stream().sorted().toList().equals(java.util.List.of("1", "2", "3"))));
	}

	@Test
	public void theFilterHidesTheCameraSites() {
		MainMobileClientActivity main = AppFlow.start();
		MapScreens.addSite(main, server, "NVR1");
		MapScreens.addSite(main, server, "CAM1");
		ActivityController<G_Map> controller = MapScreens.openSiteMap(main);
		GoogleMap map = MapScreens.map(controller.get());
		assertTrue(MapScreens.waitFor(() -> map.getMarkers().size() == 2));
		MapScreens.tapMenu(controller.get(), controller.get().getString(R.string.filter));
		ShadowLooper.idleMainLooper();
		android.app.DialogFragment filter = (android.app.DialogFragment) controller.get().getFragmentManager().findFragmentByTag("map_dialog");
		filter.getDialog().findViewById(R.id.device_frame).performClick();
		filter.getDialog().findViewById(R.id.apply).performClick();
		assertTrue(MapScreens.waitFor(() -> MapScreens.titles(map).equals(java.util.List.of("1"))));
	}

	private static String titles(GoogleMap map) {
		StringBuilder b = new StringBuilder();
		for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) {
			b.append(m.getTitle()).append('@').append(m.getPosition().latitude).append(' ');
		}
		return b.toString();
	}
}
