package acti.mobile.client.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.List;

import acti.mobile.client.AppFlow;
import acti.mobile.client.GetModificationDataService;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import standin.StandInServer;
import standin.World;

/** The Google map of a view's devices, live and with the recorded GPS tracks. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapOnViewTest {

	private StandInServer server;
	private ActivityController<GoogleMapOnView> screen;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
		World.Device nvr = server.world().device("NVR1");
		nvr.cameras.get("1").lat = "25.0340";
		nvr.cameras.get("1").lon = "121.5640";
		nvr.cameras.get("2").lat = "25.0350";
		nvr.cameras.get("2").lon = "121.5650";
	}

	@After
	public void stopServer() {
		if (screen != null) {
			screen.get().finish();
			screen.pause().stop().destroy();
		}
		server.stop();
	}

	/** Logs in to NVR1 and opens the Google map cell "Street" of its view "Maps". */
	private GoogleMap open(DetailView.Mode mode) {
		return open(mode, 2, null);
	}

	/** The same, after the user picked the playback rate of this index in live view. */
	private GoogleMap open(DetailView.Mode mode, int rateIndex, String timeout) {
		Intent intent = MapScreens.mapCell(server, timeout, 3, mode.ordinal());
		// The service the log-in started reads the recorder's hand-set GPS spans.
		ServiceController<GetModificationDataService> modifications = Robolectric.buildService(GetModificationDataService.class).create();
		assertTrue(MapScreens.waitFor(() -> shadowOf(modifications.get()).isStoppedBySelf()));
		acti.data.struct.DataManager.getInstance().getPlaybackParameter().setPlayRateIndex(rateIndex);
		screen = Robolectric.buildActivity(GoogleMapOnView.class, intent).setup();
		ShadowLooper.idleMainLooper();
		MapFragment fragment = null;
		for (android.app.Fragment f : screen.get().getFragmentManager().getFragments()) {
			if (f instanceof MapFragment) {
				fragment = (MapFragment) f;
			}
		}
		GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(m -> map[0] = m);
		ShadowLooper.idleMainLooper();
		return map[0];
	}

	private static Marker marker(GoogleMap map, String snippet) {
		for (Marker m : map.getMarkers()) {
			if (snippet.equals(m.getSnippet())) {
				return m;
			}
		}
		return null;
	}

	private World.Ev recordFix(long time, String lat, String lon) {
		World.Ev e = new World.Ev();
		e.time = time;
		e.kind = "gpstrack";
		e.code = "105";
		e.cam = "1";
		e.extra.put("lat", lat);
		e.extra.put("lon", lon);
		server.world().device("NVR1").addedEvents.add(e);
		return e;
	}

	@Test
	public void theViewsDevicesShowAtTheirPlaces() {
		GoogleMap map = open(DetailView.Mode.Live);
		assertTrue(MapScreens.waitFor(() -> marker(map, "Device 1") != null && marker(map, "Device 2") != null));
		assertEquals(25.034, marker(map, "Device 1").getPosition().latitude, 1e-9);
		assertEquals(121.565, marker(map, "Device 2").getPosition().longitude, 1e-9);
	}

	@Test
	public void playbackPutsACameraWhereItsTrackWasAtThePlaybackTime() {
		long now = System.currentTimeMillis();
		recordFix(now - 40_000, "25.0800", "121.5800");
		recordFix(now - 20_000, "25.1000", "121.6000");
		GoogleMap map = open(DetailView.Mode.Playback);
		assertTrue(MapScreens.waitFor(() -> marker(map, "Device 1") != null && marker(map, "Device 1").getPosition().latitude == 25.1));
		assertEquals(121.6, marker(map, "Device 1").getPosition().longitude, 1e-9);

		// A time 35 minutes earlier has no fixes: the camera is back at its place, its track gone.
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(1).performClick();
		AppFlow.pick(now - 35 * 60_000);
		assertTrue(MapScreens.waitFor(() -> marker(map, "Device 1").getPosition().latitude == 25.034));
		assertEquals(2, map.getMarkers().size());
	}

	@Test
	public void playbackAfterAHandSetSpanLeavesTheCameraAtItsPlace() {
		long now = System.currentTimeMillis();
		recordFix(now / 1000 * 1000 - 7_200_000, "25.0900", "121.5900").extra.put("state", "MS");
		recordFix(now / 1000 * 1000 - 3_600_000, "25.0900", "121.5900").extra.put("state", "ME");
		GoogleMap map = open(DetailView.Mode.Playback);
		assertTrue(MapScreens.waitFor(() -> server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith("/Media/GPS/Track") && l.status == 200)));
		AppFlow.idle(2000);
		assertEquals(25.034, marker(map, "Device 1").getPosition().latitude, 1e-9);
	}

	@Test
	public void playbackAtTheSlowestRateStillPlays() {
		open(DetailView.Mode.Playback, 0, null);
		assertTrue(MapScreens.waitFor(() -> server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith("/Media/GPS/Track") && l.status == 200)));
	}

	@Test
	public void aRecorderThatStopsAnsweringTakesTheTracksOffAfterTheSiteTimeout() {
		long now = System.currentTimeMillis();
		recordFix(now - 20_000, "25.1000", "121.6000");
		GoogleMap map = open(DetailView.Mode.Playback, 2, "2");
		assertTrue(MapScreens.waitFor(() -> marker(map, "Device 1") != null && marker(map, "Device 1").getPosition().latitude == 25.1));
		server.stop();
		assertTrue(MapScreens.waitFor(() -> marker(map, "Device 1").getPosition().latitude == 25.034));
	}
}
