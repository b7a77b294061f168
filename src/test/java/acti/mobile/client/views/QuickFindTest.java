package acti.mobile.client.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.SearchActivity;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;

/** Quick find from the channel preview. */
@RunWith(RobolectricTestRunner.class)
public class QuickFindTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	/** Logs in to NVR1, expands the view group and opens the view "Entrances". */
	private ChannelPreviewActivity entrances() {
		ViewSelectionActivity vs = app.login("NVR1", "admin", "123456", ViewSelectionActivity.class);
		ViewSelectionTest.tapArrow(vs, 1);
		ViewSelectionTest.tap(vs, 2);
		ChannelPreviewActivity cp = AppFlow.open(AppFlow.next(vs), ChannelPreviewActivity.class);
		Screens.grid(cp);
		return cp;
	}

	private static SearchActivity find(ChannelPreviewActivity cp) {
		cp.findViewById(R.id.channel_preview_search).performClick();
		return AppFlow.open(AppFlow.next(cp), SearchActivity.class);
	}

	@Test
	public void typingFindsAChannelThatOpensInLiveView() throws Exception {
		app = new AppFlow();
		SearchActivity search = find(entrances());
		type(search, "lob");
		assertEquals(List.of("2 Lobby"), results(search));
		tap(search, 0);
		assertEquals(List.of("Live", "Playback"), Screens.choices());
		AppFlow.choose(0);
		Intent live = AppFlow.next(search);
		assertEquals(DetailView.class.getName(), live.getComponent().getClassName());
		assertEquals(DetailView.Mode.Live.ordinal(), live.getIntExtra("Mode Index", -1));
	}

	@Test
	public void choosingAViewFromAnotherPreviewShowsThatViewsChannels() throws Exception {
		app = new AppFlow();
		ChannelPreviewActivity cp = entrances();
		SearchActivity search = find(cp);
		type(search, "outs");
		assertEquals(List.of("Outside"), results(search));
		tap(search, 0);
		AppFlow.waitFor(search::isFinishing);
		shadowOf(cp).receiveResult(new Intent(cp, SearchActivity.class), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("Outside", ((TextView) cp.findViewById(R.id.title)).getText().toString());
		assertEquals(List.of("3 Parking lot", "4 Warehouse"), Screens.titles(Screens.grid(cp)));
	}

	@Test
	public void theViewsMapsAreFoundAndOpen() throws Exception {
		app = new AppFlow();
		SearchActivity search = find(entrances());
		type(search, "floor");
		assertEquals(List.of("Ground floor"), results(search));
		type(search, "street");
		assertEquals(List.of("Street-1 Front door"), results(search));
		tap(search, 0);
		AppFlow.choose(0);
		assertEquals(GoogleMapOnView.class.getName(), AppFlow.next(search).getComponent().getClassName());
	}

	@Test
	public void aReopenedSearchShowsTheResultsOfItsQuery() throws Exception {
		app = new AppFlow();
		ChannelPreviewActivity cp = entrances();
		cp.findViewById(R.id.channel_preview_search).performClick();
		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, AppFlow.next(cp)).setup();
		type(search.get(), "lob");
		search.pause().stop();
		SearchActivity again = AppFlow.open(search.get().getIntent(), SearchActivity.class);
		assertEquals(List.of("2 Lobby"), results(again));
	}

	private static void type(SearchActivity search, String text) {
		((EditText) search.findViewById(R.id.search_bar)).setText(text);
		ShadowLooper.idleMainLooper();
	}

	private static RecyclerView list(SearchActivity search) {
		AppFlow.layout(search);
		ShadowLooper.idleMainLooper();
		AppFlow.layout(search);
		return search.findViewById(R.id.result_recyclerview);
	}

	private static List<String> results(SearchActivity search) {
		RecyclerView list = list(search);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			for (int id : new int[] { R.id.source_name, R.id.device_name, R.id.GroupNameStr }) {
				TextView t = row.findViewById(id);
				if (t != null && t.isShown()) {
					out.add(t.getText().toString());
					break;
				}
			}
		}
		return out;
	}

	private static void tap(SearchActivity search, int row) {
		list(search).getChildAt(row).performClick();
		AppFlow.idle(300);
	}
}
