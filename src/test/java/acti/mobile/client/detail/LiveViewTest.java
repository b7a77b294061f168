package acti.mobile.client.detail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.mobile.client.AppFlow;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.detail.view.DetailView;

/** Live view of a recorder's camera, with frames from the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {

	private AppFlow app;

	@Before
	public void startServer() throws Exception {
		app = new AppFlow();
	}

	@After
	public void stopServer() {
		app.stop();
	}

	@Test
	public void liveViewShowsTheChannelsFrames() {
		app.login("NVR1", "admin", "123456", ViewSelectionActivity.class);
		// The test does not go through the view selection and channel preview screens:
		// the element list is what choosing "All cameras" loads, and the intent is the one
		// ChannelPreviewActivity.goToLiveView builds for one of its cameras.
		DataManager.getInstance().setDevicesList(DataManager.Type.All, null);
		ArrayList<Element> elements = DataManager.getInstance().getElementList();
		Element lobby = null;
		for (Element e : elements) {
			if (e.getStructType() == Element.StructType.Device && "2".equals(e.getId())) {
				lobby = e;
			}
		}
		assertNotNull("camera 2 not in " + elements, lobby);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailView.class);
		intent.putExtra("Mode Index", DetailView.Mode.Live.ordinal());
		intent.putExtra("Current Page", elements.indexOf(lobby));
		DetailView detail = Robolectric.buildActivity(DetailView.class, intent).setup().get();

		ImageView live = liveView(detail);
		Bitmap first = AppFlow.frame(live, null);
		Bitmap later = AppFlow.frame(live, first);
		int centre = later.getPixel(later.getWidth() / 2, later.getHeight() / 2);
		int expected = standin.Images.color(2).getRGB();
		assertTrue(String.format("centre %08x, channel colour %08x", centre, expected), near(centre, expected));
		assertTrue(app.server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith("/Media/Streaming?deviceid=2&")));
	}

	private static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 16 && Math.abs(Color.green(a) - Color.green(b)) < 16
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 16;
	}

	/** The live view of the page shown, once laid out. */
	private static ImageView liveView(Activity activity) {
		View[] found = new View[1];
		AppFlow.waitFor(() -> {
			AppFlow.layout(activity);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			found[0] = AppFlow.shown(activity.getWindow().getDecorView(), R.id.live_view);
			return found[0] instanceof ImageView;
		});
		assertTrue("no live view shown", found[0] instanceof ImageView);
		return (ImageView) found[0];
	}
}
