package acti.mobile.client.live;

import static acti.mobile.client.live.PtzPresetTest.choose;
import static acti.mobile.client.live.PtzPresetTest.live;
import static acti.mobile.client.live.PtzPresetTest.panel;
import static acti.mobile.client.live.PtzPresetTest.rows;
import static acti.mobile.client.live.PtzPresetTest.shown;
import static acti.mobile.client.live.PtzPresetTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.ListenerGroup;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.DetailViewContent;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnMotionChangedListener;
import com.zendeza.connection.Stream;

/** Stream switch, digital outputs and the marks the stream carries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamDioTest {

	/** A dual-stream camera with a motion region that sees motion every few seconds. */
	private static final String CAM2 = "device CAM2 kind=Cam auth=basic model=KCM-5611\naccount admin pw=123456 admin=1\n"
			+ "camera 1 name=Hall stream=2 motions=1\nevent motion cam=1 every=5s from=-1m port=1";

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void choosingAnotherStreamRestartsTheLiveViewOnIt() throws Exception {
		app = new AppFlow("account mobile ", CAM2);
		DetailView detail = live(app, "CAM2", 0);
		tap(detail, R.id.stream_switcher);
		assertEquals(List.of("Media Stream 1*", "Media Stream 2"), rows());
		choose("Media Stream 2");
		AppFlow.waitFor(() -> streamed("CAM2", "streamid=2"));
		assertTrue(app.server.log("CAM2").toString(), streamed("CAM2", "streamid=2"));
		assertEquals("2", shown(detail, R.id.stream_switcher).getTag());
	}

	@Test
	public void anOutputSwitchedOnStaysOnAtTheRecorderUntilSwitchedOff() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "NVR1", 0);
		tap(detail, R.id.Do);
		panel().getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.waitFor(() -> Integer.valueOf(1).equals(app.server.world().device("NVR1").outputs.get("1:1")));
		assertEquals(Integer.valueOf(1), app.server.world().device("NVR1").outputs.get("1:1"));
		assertTrue("the DO button does not show an output on", shown(detail, R.id.Do).isActivated());
		tap(detail, R.id.Do);
		panel().getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.waitFor(() -> Integer.valueOf(0).equals(app.server.world().device("NVR1").outputs.get("1:1")));
		assertEquals(Integer.valueOf(0), app.server.world().device("NVR1").outputs.get("1:1"));
		assertFalse(shown(detail, R.id.Do).isActivated());
	}

	@Test
	public void motionFromTheStreamIsMarkedOnTheFrame() throws Exception {
		app = new AppFlow("account mobile ", CAM2);
		DetailView detail = live(app, "CAM2", 0);
		ImageView view = (ImageView) shown(detail, R.id.live_view);
		AppFlow.waitFor(() -> red(view) > 0);
		assertTrue("no motion region drawn", red(view) > 0);
	}

	@Test
	public void aCameraSwitchesItsOwnOutput() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "CAM1", 0);
		tap(detail, R.id.Do);
		panel().getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.waitFor(() -> Integer.valueOf(1).equals(app.server.world().device("CAM1").outputs.get("1:1")));
		assertEquals(app.server.log("CAM1").toString(), List.of("1 DIO_OUTPUT=2,1"), app.server.world().device("CAM1").commands);
	}

	@Test
	public void anInputOnInTheStreamShowsItsIconOverTheVideo() throws Exception {
		// the lobby camera's input went on at the server's start
		app = new AppFlow();
		assertEquals(1, iconsShown("NVR1", 1, "DI"));
	}

	@Test
	public void aTamperingAlarmInTheStreamShowsItsIconOverTheVideo() throws Exception {
		app = new AppFlow("bookmark cam=2 ", "event analytic cam=2 every=2s from=-1m code=1");
		assertEquals(1, iconsShown("NVR1", 1, "IVS"));
	}

	@Test
	public void aCameraShowsTheIconOfItsInputThatIsOn() throws Exception {
		app = new AppFlow("device CAM1", "event di cam=1 every=1h from=-2d port=1");
		assertEquals(1, iconsShown("CAM1", 0, "DI"));
	}

	@Test
	public void anOnvifCamerasInputOnShowsItsIconOverTheVideo() throws Exception {
		app = new AppFlow("device ONVIF1", "event di cam=1 at=-1m port=1");
		assertEquals(1, iconsShown("ONVIF1", 0, "DI"));
		assertTrue("no events pulled", app.server.log("ONVIF1").stream()
				.anyMatch(l -> l.uri.startsWith("/onvif/subscription") && l.body.contains("PullMessages") && l.status == 200));
	}

	@Test
	public void aCameraStreamResumedWithOtherListenersSendsItsAnalyticsToThem() throws Exception {
		app = new AppFlow("device CAM1", "event analytic cam=1 every=2s from=-1m code=1");
		DetailView detail = live(app, "CAM1", 0);
		Stream stream = null;
		for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
			stream = f instanceof DetailViewContent ? ((DetailViewContent) f).getMonitorFragment().getStream() : stream;
		}
		AtomicInteger analytics = new AtomicInteger();
		ListenerGroup lg = new ListenerGroup();
		lg.DIChangedListener = di -> { };
		lg.motionChangedListener = new OnMotionChangedListener() {
			public void onMotionChanged(byte[] data) { }
			public void onPIRChanged(byte[] data) { }
		};
		lg.dataReceivedListener = new OnDataReceivedListener() {
			public void onImageDataReceived(byte[] imageData, String sourceId) { }
			public void onBitmapReceived(Bitmap bitmap, boolean onScreen, byte rotation) { }
			public void onBitmapReceived(Bitmap bitmap, String sourceId) { }
			public void onBitmapReceived(Bitmap bitmap, byte streamId, byte rotation) { }
		};
		lg.ConnectStatusChangeListener = status -> { };
		lg.SoundDetectedListener = sound -> { };
		lg.IVSChangedListener = (ivs, event) -> analytics.incrementAndGet();
		stream.pause();
		stream.resume(lg);
		AppFlow.waitFor(() -> analytics.get() > 0);
		assertTrue("no analytics reached the listeners given at resume", analytics.get() > 0);
	}

	/** Opens the site's cell in live view and waits for an icon of this kind (DI, IVS, SD) over the video; how many show. */
	private int iconsShown(String site, int cell, String kind) {
		ViewGroup icons = (ViewGroup) shown(live(app, site, cell), R.id.di_viewer);
		AppFlow.waitFor(() -> icons(icons, kind) > 0);
		return icons(icons, kind);
	}

	/** The icons of one kind in the rows of the DI viewer. */
	private static int icons(ViewGroup rows, String kind) {
		int n = 0;
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				n += kind.equals(row.getChildAt(j).getTag()) ? 1 : 0;
			}
		}
		return n;
	}

	/** Pixels of the motion mark's red in the picture shown. */
	private static int red(ImageView view) {
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 2) {
			for (int x = 0; x < b.getWidth(); x += 2) {
				n += b.getPixel(x, y) == Color.RED ? 1 : 0;
			}
		}
		return n;
	}

	private boolean streamed(String device, String part) {
		return app.server.log(device).stream().map(l -> l.uri).anyMatch(u -> u.startsWith("/Media/Streaming?") && u.contains(part));
	}
}
