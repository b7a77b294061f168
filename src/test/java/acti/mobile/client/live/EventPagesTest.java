package acti.mobile.client.live;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.tool.view.FragmentFilterDialog;
import acti.tool.view.PlaybackTool;
import standin.World;

/** The event pages of plate, POS, access, car park and network DIO devices; previous and next plate in a plate reader's playback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventPagesTest {

	/** Events of NVR1's event devices that happen every two seconds while the test runs. */
	private static final String LIVE = "event plate ext=13 item=1 every=2s from=now plate=LIV-777 confidence=93\n"
			+ "event pos pos=21 every=2s from=now code=1100 text=\"Espresso live\" price=2.10 cashier=5\n"
			+ "event access ext=12 item=1 every=2s from=now code=1101 user=\"Live Visitor\" card=4455\n"
			+ "event park ext=14 item=1 every=2s from=now code=101 plate=PRK-555 text=Entry\n"
			+ "event dio ext=11 item=1 every=2s from=now";

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void eachEventPageListsTheLiveEventsOfItsDevice() throws Exception {
		app = new AppFlow("bookmark cam=2 ", LIVE);
		ChannelPreviewActivity cp = app.all("NVR1", "admin", "123456");
		String[][] pages = { { "Plate", "Gate LPR", "LIV-777" }, { "POS", "Till 1", "Espresso live" },
				{ "Access Control", "Main door", "Live Visitor" }, { "Park", "Car park", "PRK-555" }, { "Network DIO", "IO box", "Door contact" } };
		for (String[] page : pages) {
			tab(cp, page[0]);
			Activity detail = TalkSnapshotRecordTest.open(cp, page[1], 0);
			AppFlow.waitFor(() -> texts(detail).stream().anyMatch(t -> t.contains(page[2])));
			assertTrue(page[0] + ": " + texts(detail), texts(detail).stream().anyMatch(t -> t.contains(page[2])));
			assertTrue(page[0] + ": " + texts(detail), texts(detail).stream().noneMatch(t -> t.startsWith("1970")));
			detail.finish();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void playbackListsThePlatesUpToTheTimelinesTimeAndTheSwitchShowsTheCamera() throws Exception {
		app = new AppFlow("bookmark cam=2 ", "event plate ext=13 item=1 every=1s from=-1h plate=PB-111 confidence=80");
		ChannelPreviewActivity cp = app.all("NVR1", "admin", "123456");
		tab(cp, "Plate");
		Activity detail = TalkSnapshotRecordTest.open(cp, "Gate LPR", 1);
		AppFlow.waitFor(() -> texts(detail).contains("PB-111 (80%)"));
		assertTrue(texts(detail).toString(), texts(detail).contains("PB-111 (80%)"));
		assertTrue(app.server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith("/Media/LicensePlate/")));

		TalkSnapshotRecordTest.shown(detail, R.id.display_mode_switch).performClick();
		AppFlow.waitFor(() -> texts(detail).isEmpty());
		TalkSnapshotRecordTest.shown(detail, R.id.live_view);
		TalkSnapshotRecordTest.shown(detail, R.id.display_mode_switch).performClick();
		AppFlow.waitFor(() -> !texts(detail).isEmpty());
		assertTrue("back to the event list", !texts(detail).isEmpty());
	}

	@Test
	public void aPlateReadersPlaybackStepsToItsPreviousAndNextPlate() throws Exception {
		Activity detail = playback("Plate", "Gate LPR");
		PlaybackTool tool = AppFlow.find(detail.getWindow().getDecorView(), PlaybackTool.class);
		World.Device nvr = app.server.world().device("NVR1");
		for (boolean back : new boolean[] { true, true, false }) {
			AppFlow.idle(1500);
			long shown = tool.getCurrentTime();
			long expected = back ? Long.MIN_VALUE : Long.MAX_VALUE;
			for (World.Ev e : nvr.world.events(nvr, shown - 3 * 3600_000L, shown + 3 * 3600_000L)) {
				if ("plate".equals(e.kind) && (back ? e.time < shown - 999 && e.time > expected : e.time > shown + 999 && e.time < expected)) {
					expected = e.time;
				}
			}
			TalkSnapshotRecordTest.shown(detail, back ? R.id.preview : R.id.next).performClick();
			long target = expected;
			AppFlow.waitFor(() -> Math.abs(tool.getCurrentTime() - target) < 3000);
			assertTrue(target + " expected, was " + tool.getCurrentTime(), Math.abs(tool.getCurrentTime() - target) < 3000);
		}
	}

	@Test
	public void theCarParksFilterKeepsWhatIsUnchecked() throws Exception {
		Activity detail = playback("Park", "Car park");
		View filter = filter(detail);
		filter.findViewById(R.id.stop_frame).performClick();
		filter.getRootView().findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		filter = filter(detail);
		assertFalse(((CheckBox) filter.findViewById(R.id.stop_check)).isChecked());
		assertTrue(((CheckBox) filter.findViewById(R.id.tailgate_check)).isChecked());
	}

	/** Logs in to NVR1, opens All, this tab, and the playback of the device with this name: its screen. */
	private Activity playback(String tabName, String device) throws Exception {
		app = new AppFlow();
		ChannelPreviewActivity cp = app.all("NVR1", "admin", "123456");
		tab(cp, tabName);
		return TalkSnapshotRecordTest.open(cp, device, 1);
	}

	/** Opens the filter from the menu; returns the content of the filter dialog showing. */
	private static View filter(Activity detail) {
		AppFlow.tapMenu(detail, detail.getString(R.string.filter));
		FragmentFilterDialog dialog = (FragmentFilterDialog) detail.getFragmentManager().findFragmentByTag(detail.getString(R.string.filter));
		assertTrue("no filter showing", dialog != null && dialog.isVisible());
		return dialog.getVcontext();
	}

	static void tab(ChannelPreviewActivity cp, String name) {
		TabLayout tabs = cp.findViewById(R.id.tab_layout);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_tx)).getText().toString().equals(name)) {
				tabs.getTabAt(i).select();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the event rows shown. */
	static List<String> texts(Activity activity) {
		AppFlow.layout(activity);
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if ((v.getId() == R.id.event_text || v.getId() == R.id.event_text2) && v.isShown()) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
