package acti.mobile.client.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.PTZHandler;
import acti.mobile.client.detail.view.VideoModeDetailViewContent;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.tool.view.ClearableEditText;

/** PTZ, presets and tours in live view, per server type. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PtzPresetTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void opticalDragMovesTheCameraAndLiftingStopsIt() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "NVR1", 0);
		ptzMode(detail, 2);
		drag(detail, 300, 0);
		waitCommands("NVR1", 2);
		assertEquals(List.of("PTZ 1 MoveRight 3", "PTZ 1 MoveStop"), app.server.world().device("NVR1").commands);
	}

	@Test
	public void theRunningTourShowsAtStartAndPresetsAndToursReachTheRecorder() throws Exception {
		app = new AppFlow();
		app.server.world().device("NVR1").state.put("tour:1", "2");
		DetailView detail = live(app, "NVR1", 0);
		AppFlow.waitFor(() -> shown(detail, R.id.preset_tour).isActivated());
		assertTrue("the running tour is not shown", shown(detail, R.id.preset_tour).isActivated());
		tap(detail, R.id.preset_tour);
		assertEquals("Yard*", rows().get(2));
		choose(rows().get(0));
		tap(detail, R.id.present_point);
		assertEquals(List.of("Door", "Gate", "Parking"), rows());
		choose("Gate");
		tap(detail, R.id.preset_tour);
		choose("Perimeter");
		waitCommands("NVR1", 4);
		assertEquals(List.of("PTZ 1 StopTour", "PTZ 1 GoPreset 2", "PTZ 1 StopTour", "PTZ 1 StartTour 1"), app.server.world().device("NVR1").commands);
		assertTrue(shown(detail, R.id.preset_tour).isActivated());
	}

	@Test
	public void digitalZoomScalesAndPansTheFrameWithoutAskingTheCamera() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "NVR1", 0);
		ptzMode(detail, 1);
		PTZHandler ptz = content(detail).getPTZHandler();
		View live = shown(detail, R.id.live_view);
		float x = live.getWidth() / 2f;
		float y = live.getHeight() / 2f;
		AppFlow.idle(250);
		long t = SystemClock.uptimeMillis();
		touchAt(live, t, t, MotionEvent.ACTION_DOWN, x, y);
		touchAt(live, t, t + 50, MotionEvent.ACTION_UP, x, y);
		touchAt(live, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
		touchAt(live, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
		assertTrue("double tap did not zoom", ptz.isScale());
		float[] before = values(ptz.getScaleMatrix());
		drag(detail, 80, 40);
		float[] after = values(ptz.getScaleMatrix());
		assertEquals(80, after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 1);
		assertEquals(before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.001);
		assertTrue(app.server.world().device("NVR1").commands.isEmpty());
	}

	@Test
	public void aCameraGoesToPresetsRunsToursAndMovesAtTheChosenSpeed() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "CAM1", 0);
		tap(detail, R.id.present_point);
		choose("Gate");
		tap(detail, R.id.preset_tour);
		choose("Gate round");
		waitCommands("CAM1", 2);
		ptzMode(detail, 2);
		tap(detail, R.id.ptz_speed);
		panel().getChildAt(9).performClick();
		ShadowLooper.idleMainLooper();
		drag(detail, 0, -300);
		waitCommands("CAM1", 4);
		assertEquals(List.of("1 PRESET_GO=2", "1 PRESET_TOUR_STATE=TOUR1", "1 PT_MOVE=0,8", "1 PT_MOVE=0,0"), app.server.world().device("CAM1").commands);
	}

	@Test
	public void aPinchZoomsTheLensInOnceAndLiftingStopsIt() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "NVR1", 0);
		ptzMode(detail, 2);
		View live = shown(detail, R.id.live_view);
		float x = live.getWidth() / 2f;
		float y = live.getHeight() / 2f;
		AppFlow.idle(250);
		long t = SystemClock.uptimeMillis();
		fingers(live, t, MotionEvent.ACTION_DOWN, x, y);
		fingers(live, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y);
		for (int d = 110; d <= 300; d += 10) {
			fingers(live, t, MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
		}
		fingers(live, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 300, y, x + 300, y);
		fingers(live, t, MotionEvent.ACTION_UP, x - 300, y);
		waitCommands("NVR1", 2);
		assertEquals(List.of("PTZ 1 ZoomIn", "PTZ 1 ZoomStop"), app.server.world().device("NVR1").commands);
	}

	// ---- the request each server type sends, through its own branch ----

	@Test
	public void aManagementServerDrivesTheCameraAtItsSource() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "CMS1", 0);
		ptzMode(detail, 2);
		drag(detail, 300, 0);
		waitCommands("NVR1", 2);
		tap(detail, R.id.present_point);
		choose("Gate");
		tap(detail, R.id.preset_tour);
		choose("Yard");
		waitCommands("NVR1", 5);
		assertEquals(List.of("PTZ 1 MoveLeft 3", "PTZ 1 MoveStop", "PTZ 1 GoPreset 2", "PTZ 1 StopTour", "PTZ 1 StartTour 2"),
				app.server.world().device("NVR1").commands);
	}

	@Test
	public void aZnrGetsJsonCommandsForMovesPresetsAndPatrols() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "ZNR1", 0);
		ptzMode(detail, 2);
		drag(detail, 300, 0);
		waitCommands("ZNR1", 3);
		tap(detail, R.id.present_point);
		choose("Gate");
		tap(detail, R.id.preset_tour);
		choose("Round");
		waitCommands("ZNR1", 5);
		String stop = "1 PTZ {\"PTZCmd\":2305,\"Para1\":0,\"Para2\":0,\"Para3\":0}";
		assertEquals(List.of(stop, "1 PTZ {\"PTZCmd\":1282,\"Para1\":5,\"Para2\":5,\"Para3\":0}", stop, "1 GotoPreset 2", "1 Patrol 1 start"),
				app.server.world().device("ZNR1").commands);
	}

	@Test
	public void anOnvifCameraGetsSoapMovesPresetsAndTours() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "ONVIF1", 0);
		ptzMode(detail, 2);
		drag(detail, 300, 0);
		waitCommands("ONVIF1", 2);
		tap(detail, R.id.present_point);
		choose("Door");
		tap(detail, R.id.preset_tour);
		choose("Sweep");
		waitCommands("ONVIF1", 4);
		assertEquals(List.of("1 ContinuousMove PanTilt 0.5,0", "1 Stop PanTilt=true Zoom=false", "1 GotoPreset 2", "1 OperatePresetTour Tour_1 Start"),
				app.server.world().device("ONVIF1").commands);
	}

	@Test
	public void aVideoServerIsAddressedByItsChannel() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "VS1", 0);
		ptzMode(detail, 2);
		drag(detail, 300, 0);
		waitCommands("VS1", 2);
		assertEquals(List.of("1 PTZ_LEFT=3", "1 PTZ_STOP"), app.server.world().device("VS1").commands);
	}

	@Test
	public void aChannelBehindAnErcServerIsAddressedAtItsVideoServer() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "ERC1", 1);
		ptzMode(detail, 2);
		drag(detail, 300, 0);
		waitCommands("VS1", 2);
		assertEquals(List.of("1 PTZ_LEFT=3", "1 PTZ_STOP"), app.server.world().device("VS1").commands);
	}

	// ---- what a user does ----

	/** Logs in to a site and opens live view: the device's own live view, or All, a cell and Live. */
	static DetailView live(AppFlow app, String site, int cell) {
		DetailView detail;
		if (site.startsWith("ONVIF")) {
			detail = onvifLogin(app, site);
		} else if (site.matches("CAM.*|VS.*")) {
			detail = app.login(site, "admin", "123456", DetailView.class);
		} else {
			ChannelPreviewActivity cp = app.all(site, "admin", "123456");
			AppFlow.tapCell(cp, cell);
			AppFlow.choose(0);
			detail = AppFlow.open(AppFlow.next(cp), DetailView.class);
		}
		AppFlow.waitFor(() -> {
			AppFlow.layout(detail);
			View live = shown(detail, R.id.live_view);
			return live instanceof ImageView && ((ImageView) live).getDrawable() != null && content(detail).getPTZHandler().getScaleMatrix() != null;
		});
		assertTrue("no frame shown", content(detail).getPTZHandler().getScaleMatrix() != null);
		return detail;
	}

	/** As AppFlow.login, with Save tapped once the detection has read the device's media profiles. */
	private static DetailView onvifLogin(AppFlow app, String site) {
		MainMobileClientActivity main = AppFlow.start();
		main.findViewById(R.id.channel_preview_search).performClick();
		Activity form = AppFlow.open(AppFlow.next(main), SiteEdit.class);
		String[] values = { site, app.server.host(), String.valueOf(app.server.port(site)), "admin", "123456" };
		int[] fields = { R.id.name_edit, R.id.host_edit, R.id.port_edit, R.id.account_edit, R.id.password_edit };
		for (int i = 0; i < fields.length; i++) {
			((ClearableEditText) form.findViewById(fields[i])).getEditText().setText(values[i]);
		}
		form.findViewById(R.id.detect).performClick();
		AppFlow.waitFor(() -> app.server.log(site).stream().anyMatch(l -> l.uri.equals("/onvif/media_service") && l.status == 200)
				&& AppFlow.dialogMessage() == null);
		AppFlow.idle(1500);
		form.findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
		RecyclerView list = main.findViewById(R.id.main_recyclerview);
		AppFlow.layout(main);
		list.getChildAt(list.getChildCount() - 1).performClick();
		return AppFlow.open(AppFlow.next(main), DetailView.class);
	}

	static VideoModeDetailViewContent content(DetailView detail) {
		for (androidx.fragment.app.Fragment f : detail.getSupportFragmentManager().getFragments()) {
			if (f instanceof VideoModeDetailViewContent && f.getView() != null && f.getView().isShown()) {
				return (VideoModeDetailViewContent) f;
			}
		}
		throw new AssertionError("no live view page");
	}

	/** Taps a toolbar button of the page shown. */
	static void tap(DetailView detail, int id) {
		View button = shown(detail, id);
		assertTrue("no button " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), button != null && button.isEnabled());
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The item views of the pop-up panel showing. */
	static ViewGroup panel() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no panel", popup != null && popup.isShowing());
		return (ViewGroup) popup.getContentView();
	}

	/** The PTZ panel's entry: 0 off, 1 digital, 2 optical. */
	static void ptzMode(DetailView detail, int entry) {
		tap(detail, R.id.ptz);
		panel().getChildAt(entry).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A one-finger drag across the live view by dx, dy from its centre, then the lift. */
	static void drag(DetailView detail, float dx, float dy) {
		View live = shown(detail, R.id.live_view);
		float x = live.getWidth() / 2f;
		float y = live.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		AppFlow.idle(250);
		touch(live, t, MotionEvent.ACTION_DOWN, x, y);
		touch(live, t, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(live, t, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(live, t, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private static void touchAt(View v, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** A touch of one or two fingers at the given x, y pairs. */
	private static void fingers(View v, long down, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static float[] values(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}

	private static void touch(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	void waitCommands(String device, int n) {
		AppFlow.waitFor(() -> app.server.world().device(device).commands.size() >= n);
		AppFlow.idle(300);
	}

	/** The rows of the list pop-up showing, a highlighted row marked with "*". */
	static List<String> rows() {
		ListView list = panel().findViewById(R.id.list);
		List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
			out.add(t.getText() + (t.isSelected() ? "*" : ""));
		}
		return out;
	}

	/** Taps the row of the list pop-up showing that reads text. */
	static void choose(String text) {
		ListView list = panel().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
			if (t.getText().toString().equals(text)) {
				t.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows());
	}

	static View shown(Activity activity, int id) {
		return AppFlow.shown(activity.getWindow().getDecorView(), id);
	}
}
