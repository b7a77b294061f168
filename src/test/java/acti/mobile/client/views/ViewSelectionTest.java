package acti.mobile.client.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.mobile.client.AppFlow;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;

/** The view selection list after login, and choosing a row. */
@RunWith(RobolectricTestRunner.class)
public class ViewSelectionTest {

	private AppFlow app;

	@Before
	public void start() throws Exception {
		app = new AppFlow();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void aViewInAnExpandedGroupOpensThePreviewWithItsChannels() {
		ViewSelectionActivity vs = app.login("NVR1", "admin", "123456", ViewSelectionActivity.class);
		assertEquals(List.of("All Cameras", "Building"), rows(vs));
		tapArrow(vs, 1);
		assertEquals(List.of("All Cameras", "Building", "Entrances", "Maps", "Outside"), rows(vs));
		tap(vs, 2);
		Intent preview = AppFlow.next(vs);
		assertEquals(ChannelPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("1", preview.getStringExtra("ViewId"));
		assertEquals(List.of("1", "2"), ids(DataManager.getInstance().getElementList()));

		shadowOf(vs).receiveResult(preview, Activity.RESULT_OK, new Intent());
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("All Cameras", "Building", "Entrances", "Maps", "Outside"), rows(vs));
		tap(vs, 0);
		assertEquals(ChannelPreviewActivity.class.getName(), AppFlow.next(vs).getComponent().getClassName());
	}

	static List<String> rows(Activity vs) {
		RecyclerView list = list(vs);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.GroupNameStr)).getText().toString());
		}
		return out;
	}

	static RecyclerView list(Activity vs) {
		AppFlow.layout(vs);
		ShadowLooper.idleMainLooper();
		AppFlow.layout(vs);
		return vs.findViewById(R.id.vs_recyclerview);
	}

	public static void tap(Activity vs, int row) {
		list(vs).getChildAt(row).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void tapArrow(Activity vs, int row) {
		list(vs).getChildAt(row).findViewById(R.id.extand_iv).performClick();
		ShadowLooper.idleMainLooper();
	}

	static List<String> ids(List<? extends Element> elements) {
		List<String> out = new ArrayList<>();
		for (Element e : elements) {
			out.add(e.getId());
		}
		return out;
	}
}
