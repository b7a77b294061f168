package acti.mobile.client.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.site.MainMobileClientActivity;
import standin.StandInServer;
import standin.World;

/** The e-map live view of a recorder's map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawnSurfaceView.class)
public class EMapLiveViewTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
	}

	private ActivityController<MapLiveView> emap;

	@After
	public void stopServer() {
		if (emap != null) {
			emap.get().finish();
			emap.pause().stop().destroy();
		}
		server.stop();
	}

	/** Logs in to NVR1 from the site list and opens its map "Ground floor" from the map cell of the view "Maps". */
	private ActivityController<MapLiveView> openEMap() {
		Intent intent = MapScreens.mapCell(server, null, 2, 0);
		emap = Robolectric.buildActivity(MapLiveView.class, intent).setup();
		AppFlow.layout(emap.get());
		SurfaceView surface = emap.get().findViewById(R.id.map_surfaceView);
		((ShadowDrawnSurfaceView.Holder) surface.getHolder()).emitSurfaceChanged(0, 1080, 1600);
		assertTrue(MapScreens.waitFor(() -> server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith("/Media/System/MapImage") && l.status == 200)));
		return emap;
	}

	/** Taps the map where camera 1 of the map sits (20%, 30% of the 800x600 image, drawn unscaled in the middle). */
	private static void tapCamera1(MapLiveView emap) {
		SurfaceView surface = emap.findViewById(R.id.map_surfaceView);
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 680, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 300, 680, 0));
	}

	@Test
	public void tappingACameraOnTheMapOpensItsLiveView() {
		ActivityController<MapLiveView> emap = openEMap();
		MapScreens.pause();
		tapCamera1(emap.get());
		assertTrue(MapScreens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(emap.get().getString(R.string.ListAlertDialogLiveItemStr), ((TextView) items.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		shadowOf(items).performItemClick(0);
		ShadowLooper.idleMainLooper();
		Intent live = MapScreens.next(emap.get());
		assertEquals(DetailView.class.getName(), live.getComponent().getClassName());
		assertEquals("1", emap.get().getMapElement().get(live.getIntExtra("Current Page", -1)).getId());
		assertEquals("1", live.getStringExtra("eMapID"));
	}

	@Test
	public void aCameraEventShowsOnTheMapWithoutOpeningTheActionsByItself() {
		ActivityController<MapLiveView> emap = openEMap();
		World.Ev e = new World.Ev();
		e.time = System.currentTimeMillis();
		e.kind = "motion";
		e.cam = "1";
		e.port = "1";
		e.code = "5";
		server.world().device("NVR1").addedEvents.add(e);
		MapScreens.waitFor(() -> System.currentTimeMillis() > e.time + 3000);
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		tapCamera1(emap.get());
		assertTrue(MapScreens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
	}
}
