package acti.mobile.client.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Paths;

import acti.data.struct.DataManager;
import acti.mobile.client.AppFlow;
import acti.mobile.client.G_Map;
import acti.mobile.client.GetModificationDataService;
import acti.mobile.client.LocationListenerService;
import acti.mobile.client.site.MainMobileClientActivity;
import standin.StandInServer;
import standin.World;

/** The phone's location service and the GPS modification service. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLocationTest {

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

	/** The service of this class the app started last, or null. */
	private static Intent startedService(Class<?> service) {
		Intent found = null;
		for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
				i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
			if (service.getName().equals(i.getComponent().getClassName())) {
				found = i;
			}
		}
		return found;
	}

	private static Location location(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void thePhoneLocationReachesTheAppFromItsStart() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(LocationManager.PASSIVE_PROVIDER, 25.04, 121.56));
		AppFlow.start();
		Intent intent = startedService(LocationListenerService.class);
		assertNotNull(intent);
		ServiceController<LocationListenerService> service = Robolectric.buildService(LocationListenerService.class, intent).create();
		assertEquals("25.04", DataManager.getInstance().getMobileLocation().getLatitude());
		shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, -33.87, 151.21));
		MapScreens.waitFor(() -> "-33.87".equals(DataManager.getInstance().getMobileLocation().getLatitude()));
		assertEquals("-33.87", DataManager.getInstance().getMobileLocation().getLatitude());
		assertEquals("151.21", DataManager.getInstance().getMobileLocation().getLongitude());
		service.destroy();
	}

	/** Logs in to the site from the map of sites and runs the modification service it starts. */
	private ServiceController<GetModificationDataService> modificationsAfterLogin(String site) {
		MainMobileClientActivity main = AppFlow.start();
		MapScreens.addSite(main, server, site);
		ActivityController<G_Map> controller = MapScreens.openSiteMap(main);
		GoogleMap map = MapScreens.map(controller.get());
		assertTrue(MapScreens.waitFor(() -> map.getMarkers().size() == 1));
		MapScreens.pause();
		controller.get().onMarkerClick(map.getMarkers().get(0));
		assertTrue(MapScreens.waitFor(() -> MapScreens.marker(map, "current") != null));
		Intent intent = startedService(GetModificationDataService.class);
		assertNotNull(intent);
		return Robolectric.buildService(GetModificationDataService.class, intent).create();
	}

	@Test
	public void theModificationServiceStopsOnceEachRecorderAnswered() {
		long now = System.currentTimeMillis();
		handSet(now - 60_000, "MS");
		handSet(now - 30_000, "ME");
		ServiceController<GetModificationDataService> nvr = modificationsAfterLogin("NVR1");
		assertTrue(MapScreens.waitFor(() -> shadowOf(nvr.get()).isStoppedBySelf()));
		assertTrue(server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith("/Media/System/GPSModifications") && l.status == 200));
		long[] span = DataManager.getInstance().getMapOnViewConfig().get("Device 1").getModificationGroup().get(0);
		assertEquals((now - 60_000) / 1000 * 1000, span[0]);
		assertEquals((now - 30_000) / 1000 * 1000, span[1]);
	}

	/** A hand-set position of camera 1 of NVR1: its start (MS) or end (ME). */
	private void handSet(long time, String state) {
		World.Ev e = new World.Ev();
		e.time = time / 1000 * 1000;
		e.kind = "gpstrack";
		e.cam = "1";
		e.extra.put("lat", "25.0400");
		e.extra.put("lon", "121.5600");
		e.extra.put("state", state);
		server.world().device("NVR1").addedEvents.add(e);
	}

	@Test
	public void onACmsTheModificationServiceAsksEverySource() {
		ServiceController<GetModificationDataService> cms = modificationsAfterLogin("CMS1");
		assertTrue(MapScreens.waitFor(() -> shadowOf(cms.get()).isStoppedBySelf()));
		assertTrue(server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith("/Media/System/GPSModifications") && l.status == 200));
		assertTrue(server.log("NVR2").stream().anyMatch(l -> l.uri.startsWith("/Media/System/GPSModifications") && l.status == 200));
	}
}
