package acti.mobile.client.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.tool.view.ClearableEditText;
import standin.StandInServer;
import standin.World;

/** Live view of a recorder's camera, with frames from the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void liveViewShowsTheChannelsFrames() {
		MainMobileClientActivity main = Robolectric.buildActivity(MainMobileClientActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		addSite(main, "NVR1", "admin", "123456");
		open(tapRow(main), ViewSelectionActivity.class);
		// The view selection and channel preview screens are not reached through their views yet:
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
		Bitmap first = frame(live, null);
		Bitmap later = frame(live, first);
		int centre = later.getPixel(later.getWidth() / 2, later.getHeight() / 2);
		int expected = standin.Images.color(2).getRGB();
		assertTrue(String.format("centre %08x, channel colour %08x", centre, expected), near(centre, expected));
		assertTrue(server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith("/Media/Streaming?deviceid=2&")));
	}

	/** Waits for the live view to show a frame other than the one given; returns a copy. */
	private static Bitmap frame(ImageView live, Bitmap other) {
		Bitmap[] shown = new Bitmap[1];
		waitFor(() -> {
			Drawable d = live.getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
				Bitmap b = ((BitmapDrawable) d).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
				if (other == null || !b.sameAs(other)) {
					shown[0] = b;
				}
			}
			return shown[0] != null;
		});
		assertNotNull(other == null ? "no frame shown" : "the picture does not move", shown[0]);
		return shown[0];
	}

	private static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 16 && Math.abs(Color.green(a) - Color.green(b)) < 16
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 16;
	}

	private void addSite(MainMobileClientActivity main, String name, String account, String password) {
		main.findViewById(R.id.channel_preview_search).performClick();
		Activity form = open(next(main), SiteEdit.class);
		type(form, R.id.name_edit, name);
		type(form, R.id.host_edit, server.host());
		type(form, R.id.port_edit, String.valueOf(server.port(name)));
		type(form, R.id.account_edit, account);
		type(form, R.id.password_edit, password);
		form.findViewById(R.id.detect).performClick();
		android.app.FragmentManager fragments = form.getFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
		waitFor(() -> !server.log(name).isEmpty() && fragments.findFragmentByTag("CancelProgressDialogFragment") == null
				&& form.findViewById(R.id.apply).isEnabled() && dialogMessage() == null);
		form.findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity form, int id, String text) {
		((ClearableEditText) form.findViewById(id)).getEditText().setText(text);
	}

	private static Intent tapRow(MainMobileClientActivity main) {
		RecyclerView list = main.findViewById(R.id.main_recyclerview);
		layout(main);
		list.getChildAt(0).performClick();
		return next(main);
	}

	/** Waits for the screen an activity starts, past the permission requests. */
	private static Intent next(Activity activity) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null;) {
				found[0] = i.getComponent() == null ? null : i;
			}
			return found[0] != null;
		});
		assertNotNull("no screen opened; dialog: " + dialogMessage(), found[0]);
		return found[0];
	}

	private static <T extends Activity> T open(Intent intent, Class<T> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The live view of the page shown, once laid out. */
	private static ImageView liveView(Activity activity) {
		View[] found = new View[1];
		waitFor(() -> {
			layout(activity);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			found[0] = shown(activity.getWindow().getDecorView(), R.id.live_view);
			return found[0] instanceof ImageView;
		});
		assertTrue("no live view shown", found[0] instanceof ImageView);
		return (ImageView) found[0];
	}

	private static View shown(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = shown(((ViewGroup) v).getChildAt(i), id);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
	}

	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
			return null;
		}
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	private static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
