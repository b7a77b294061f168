package acti.mobile.client.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Bookmark;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.search.SearchResult;
import acti.mobile.client.search.SearchScreens;
import acti.tool.view.ClearableEditText;
import acti.tool.view.ServerTimePanel;
import acti.tool.view.TimeContainer;
import standin.World;

/** Adding a bookmark in playback, and the checks of its times. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void aBookmarkAddedInPlaybackIsStoredAndShownOnTheTimeline() throws Exception {
		app = new AppFlow();
		DetailView detail = Playback.open(app, "NVR1", 0);
		World.Device nvr = app.server.world().device("NVR1");
		int before = nvr.bookmarks.size();
		View form = open(detail);
		long time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(((TextView) form.findViewById(R.id.time_text)).getText().toString()).getTime();
		Playback.assertNear(Playback.tool(detail).getCurrentTime(), time, 1000);
		((ClearableEditText) form.findViewById(R.id.name_edit)).getEditText().setText("Forklift");
		((EditText) form.findViewById(R.id.description_edit)).setText("Pallet left in the aisle");
		apply(detail);
		AppFlow.waitFor(() -> nvr.bookmarks.size() > before);
		World.Bookmark b = nvr.bookmarks.get(nvr.bookmarks.size() - 1);
		assertEquals("Forklift", b.name);
		assertEquals("Pallet left in the aisle", b.desc);
		assertEquals("1", b.cam);
		assertEquals(time, b.time);

		Playback.shown(detail, R.id.time_track_scale).performClick();
		ShadowLooper.idleMainLooper();
		Playback.panelItem(0).performClick();
		List<String> marks = new ArrayList<>();
		AppFlow.waitFor(() -> {
			marks.clear();
			TimeContainer container = AppFlow.find(Playback.tool(detail), TimeContainer.class);
			for (int i = 0; i < container.getChildCount(); i++) {
				if (container.getChildAt(i) instanceof ServerTimePanel) {
					List<Bookmark> list = ReflectionHelpers.getField(container.getChildAt(i), "bookmarkList");
					for (Bookmark m : new ArrayList<>(list)) {
						marks.add(m.name);
					}
				}
			}
			return marks.contains("Forklift");
		});
		assertTrue("timeline bookmarks " + marks, marks.contains("Forklift"));
	}

	@Test
	public void aBookmarkJustAddedIsFoundByABookmarkSearchFromTheSamePlace() throws Exception {
		app = new AppFlow();
		DetailView detail = Playback.open(app, "NVR1", 0);
		World.Device nvr = app.server.world().device("NVR1");
		((ClearableEditText) open(detail).findViewById(R.id.name_edit)).getEditText().setText("Forklift");
		apply(detail);
		AppFlow.waitFor(() -> nvr.bookmarks.stream().anyMatch(b -> b.name.equals("Forklift")));
		// the search time is the playback time, which the bookmark's time (its whole second) may be up to a second before
		SearchResult sr = SearchScreens.search(detail, "Bookmark search");
		View dialog = SearchScreens.dialog(sr, "BookmarkSearch");
		SearchScreens.click(dialog, R.id.next);
		SearchScreens.click(dialog, R.id.search);
		List<String> rows = SearchScreens.results(sr);
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("Forklift")));
	}

	@Test
	public void applyWantsANameAndBothOrNeitherRangeTimeAroundTheBookmarkTime() throws Exception {
		app = new AppFlow();
		DetailView detail = Playback.open(app, "NVR1", 0);
		World.Device nvr = app.server.world().device("NVR1");
		int before = nvr.bookmarks.size();
		View form = open(detail);
		View apply = dialog(detail).getDialog().findViewById(R.id.apply);
		long time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(((TextView) form.findViewById(R.id.time_text)).getText().toString()).getTime();
		assertFalse("apply without a name", apply.isEnabled());
		((ClearableEditText) form.findViewById(R.id.name_edit)).getEditText().setText("   ");
		assertFalse("apply with a blank name", apply.isEnabled());
		((ClearableEditText) form.findViewById(R.id.name_edit)).getEditText().setText("Late");
		assertTrue(apply.isEnabled());
		form.findViewById(R.id.start_time_frame).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.pick(time + 60_000);
		assertFalse("apply with a start and no end", apply.isEnabled());
		form.findViewById(R.id.end_time_frame).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.pick(time + 120_000);
		assertTrue(apply.isEnabled());
		apply(detail);
		assertEquals(detail.getString(R.string.setBookmarkTimeFailedMsg), AppFlow.dialogMessage());
		AppFlow.idle(500);
		assertEquals("a bookmark outside its range was sent", before, nvr.bookmarks.size());
	}

	/** Presses the global menu's Bookmark; returns the form of the bookmark dialog. */
	private static View open(DetailView detail) {
		Playback.frame(detail, null);
		Playback.menu(detail, detail.getString(R.string.Bookmark));
		DialogFragment dialog = dialog(detail);
		assertNotNull("no bookmark dialog", dialog);
		return dialog.getDialog().getWindow().getDecorView();
	}

	private static DialogFragment dialog(DetailView detail) {
		return (DialogFragment) detail.getFragmentManager().findFragmentByTag(detail.getString(R.string.setBookmark_title));
	}

	private static void apply(DetailView detail) {
		dialog(detail).getDialog().findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
	}
}
