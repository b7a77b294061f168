package acti.mobile.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;
import standin.World;

/** The event searches of a recorder, from the detail view's menu to the results and back to playback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventSearchTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void serverEventsOfTheChosenTypeAndCameraAndATapPlaysTheEvent() throws Exception {
		app = new AppFlow();
		ActivityController<DetailView> playback = SearchScreens.playback(app, "NVR1", 1);
		DetailView detail = playback.get();
		SearchResult sr = SearchScreens.search(detail, "Event search");
		playback.pause().stop();
		View dialog = SearchScreens.dialog(sr, "ServerEventSearch");
		SearchScreens.click(dialog, R.id.event_type_select_or_clear);
		SearchScreens.tick(dialog, R.id.event_list, "Digital input");
		SearchScreens.click(dialog, R.id.next);
		SearchScreens.click(dialog, R.id.search);
		List<String> rows = SearchScreens.results(sr);
		assertFalse(rows.isEmpty());
		for (String row : rows) {
			assertTrue(row, row.contains("2 Lobby") && row.contains("Digital input"));
		}
		List<String> asked = SearchScreens.received(app, "NVR1", "/Media/Event/Search");
		assertTrue(asked.get(0), asked.get(0).startsWith("/Media/Event/Search?deviceid=2&eventcode=7&"));

		RecyclerView list = sr.findViewById(R.id.recycler_view);
		View row = SearchScreens.rows(list).get(0);
		row.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(sr.isFinishing());
		Intent back = shadowOf(sr).getResultIntent();
		long at = back.getLongExtra("evenetTime", 0);
		assertEquals("2", back.getStringExtra("deviceId"));
		playback.restart();
		shadowOf(detail).receiveResult(sr.getIntent(), shadowOf(sr).getResultCode(), back);
		playback.resume();
		AppFlow.waitFor(() -> SearchScreens.received(app, "NVR1", "/Media/SyncPlayback").stream().anyMatch(u -> u.contains("time=" + at)));
		assertTrue(SearchScreens.received(app, "NVR1", "/Media/SyncPlayback").stream().anyMatch(u -> u.contains("time=" + at)));
	}

	@Test
	public void pullingDownLoadsOlderEventsOnceTheFirstHundredAreShown() throws Exception {
		SearchResult sr = serverEvents(0);
		RecyclerView list = sr.findViewById(R.id.recycler_view);
		int first = list.getAdapter().getItemCount();
		int asked = SearchScreens.received(app, "NVR1", "/Media/Event/Search").size();
		assertTrue("only " + first + " rows", first > 100);

		((SearchResultFragment) sr.getSupportFragmentManager().findFragmentByTag("SearchResult")).onRefresh();
		AppFlow.waitFor(() -> list.getAdapter().getItemCount() > first);
		assertTrue(list.getAdapter().getItemCount() > first);
		assertTrue(SearchScreens.received(app, "NVR1", "/Media/Event/Search").size() > asked);
	}

	@Test
	public void scrollingToTheLastRowLoadsNewerEvents() throws Exception {
		// near the first events: more newer ones than the first round's hundred
		SearchResult sr = serverEvents(System.currentTimeMillis() - 47 * 3600_000L);
		// both sides of the chosen time loaded
		AppFlow.idle(3000);
		RecyclerView list = sr.findViewById(R.id.recycler_view);
		int first = list.getAdapter().getItemCount();
		int asked = SearchScreens.received(app, "NVR1", "/Media/Event/Search").size();

		// to the last row, which shows the loading footer, and on to the footer
		list.smoothScrollToPosition(first - 1);
		AppFlow.waitFor(() -> list.getAdapter().getItemCount() > first);
		list.smoothScrollToPosition(first);
		AppFlow.waitFor(() -> list.getAdapter().getItemCount() > first + 1);
		assertTrue(first + " rows, then " + list.getAdapter().getItemCount(), list.getAdapter().getItemCount() > first + 1);
		assertTrue(SearchScreens.received(app, "NVR1", "/Media/Event/Search").size() > asked);
	}

	/** From the playback of NVR1's first camera: its server event search, near this time unless 0; the results once shown. */
	private SearchResult serverEvents(long near) throws Exception {
		app = new AppFlow();
		DetailView detail = SearchScreens.playback(app, "NVR1", 0).get();
		SearchResult sr = SearchScreens.search(detail, "Event search");
		View dialog = SearchScreens.dialog(sr, "ServerEventSearch");
		if (near != 0) {
			SearchScreens.click(dialog, R.id.date_time_picker);
			AppFlow.pick(near);
		}
		SearchScreens.click(dialog, R.id.next);
		SearchScreens.click(dialog, R.id.search);
		SearchScreens.results(sr);
		return sr;
	}

	@Test
	public void bookmarkSearchFindsEveryCamerasBookmarksAndShowsTheirSnapshotsInCards() throws Exception {
		app = new AppFlow();
		DetailView detail = SearchScreens.playback(app, "NVR1", 0).get();
		SearchResult sr = SearchScreens.search(detail, "Bookmark search");
		View dialog = SearchScreens.dialog(sr, "BookmarkSearch");
		SearchScreens.click(dialog, R.id.next);
		SearchScreens.click(dialog, R.id.device_select_or_clear);
		SearchScreens.click(dialog, R.id.search);
		SearchScreens.results(sr);
		RecyclerView list = sr.findViewById(R.id.recycler_view);
		AppFlow.waitFor(() -> {
			AppFlow.layout(sr);
			return SearchScreens.rows(list).size() >= 2;
		});
		List<String> rows = SearchScreens.results(sr);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("2 Lobby") && rows.get(0).contains("Visitor"));
		assertTrue(rows.get(1), rows.get(1).contains("1 Front door") && rows.get(1).contains("Delivery"));

		SearchScreens.click(sr.getWindow().getDecorView(), R.id.display_card_mode);
		AppFlow.waitFor(() -> {
			AppFlow.layout(sr);
			return SearchScreens.rows(list).stream().allMatch(r -> SearchScreens.picture(r) != null)
					&& SearchScreens.received(app, "NVR1", "/Media/Event/Snapshot").size() >= 2;
		});
		assertTrue(SearchScreens.rows(list).stream().allMatch(r -> SearchScreens.picture(r) != null));
		assertEquals(2, SearchScreens.received(app, "NVR1", "/Media/Event/Snapshot").size());
	}

	@Test
	public void plateSearchFindsThePlateOnTheLprItems() throws Exception {
		app = new AppFlow();
		plateSearch("NVR1", null);
	}

	@Test
	public void aManagementServersPlateSearchFindsThePlateOnItsSourcesLprItems() throws Exception {
		// CMS1 lists its first source's LPR among its extended devices, as the NVR1 data has it;
		// with a camera of the second source alone, the search must reach both sources.
		app = new AppFlow("source 2 ", "ext 33 type=LicensePlate name=\"Gate LPR\" source=1 sourcedevice=13 cameras=103\n"
				+ "item 1 type=PlateCamera name=\"Gate lane\" cameras=103");
		plateSearch("CMS1", "2 Branch 2 Branch office");
	}

	/** Searches plate XYZ on every LPR and, if given, on this camera alone instead of the one opened. */
	private void plateSearch(String site, String camera) throws Exception {
		DetailView detail = SearchScreens.playback(app, site, 0).get();
		SearchResult sr = SearchScreens.search(detail, "License plate search");
		View dialog = SearchScreens.dialog(sr, "PlateSearch");
		((acti.tool.view.ClearableEditText) dialog.findViewById(R.id.plate_number)).getEditText().setText("XYZ");
		SearchScreens.click(dialog, R.id.next);
		if (camera != null) {
			SearchScreens.click(dialog, R.id.device_select_or_clear);
			SearchScreens.click(dialog, R.id.device_select_or_clear);
			android.widget.ListView devices = dialog.findViewById(R.id.device_list);
			for (int i = 0; i < devices.getAdapter().getCount(); i++) {
				View row = devices.getAdapter().getView(i, null, devices);
				if (camera.equals(((android.widget.TextView) row.findViewById(R.id.tvGroup)).getText().toString())) {
					row.findViewById(R.id.chbGroup).performClick();
				}
			}
		}
		SearchScreens.click(dialog, R.id.extended_select_or_clear);
		SearchScreens.click(dialog, R.id.search);
		List<String> rows = SearchScreens.results(sr);
		assertFalse(rows.isEmpty());
		for (String row : rows) {
			assertTrue(row, row.contains("XYZ-789"));
		}
	}

	@Test
	public void carParkSearchIsOfferedAndFindsTheCarParksEvents() throws Exception {
		List<String> rows = extendedSearch("Car park search", "CarParkSearch");
		assertTrue(rows.get(0), rows.get(0).contains("Entry station"));
	}

	@Test
	public void networkDioSearchTitlesEachOnOffEventWithItsItem() throws Exception {
		List<String> rows = extendedSearch("Network DIO search", "NetworkDIOSearch");
		assertTrue(rows.get(0), rows.get(0).contains("Door contact") && rows.get(0).contains("DI 1"));
	}

	@Test
	public void accessSearchListsTheReadersCardHolders() throws Exception {
		List<String> rows = extendedSearch("Access control search", "AccessControlSearch");
		assertTrue(rows.get(0), rows.get(0).contains("Alice Chen") || rows.get(0).contains("Bob Ray"));
	}

	@Test
	public void posSearchListsTheTillsTransactions() throws Exception {
		app = new AppFlow();
		DetailView detail = SearchScreens.playback(app, "NVR1", 0).get();
		SearchResult sr = SearchScreens.search(detail, "POS search");
		SearchScreens.click(SearchScreens.dialog(sr, "POSSearch"), R.id.next);
		List<String> rows = SearchScreens.results(sr);
		assertFalse(rows.isEmpty());
		assertTrue(rows.get(0), rows.get(0).contains("Till 1"));
	}

	@Test
	public void posActionSearchAsksForTheCheckedActions() throws Exception {
		app = new AppFlow();
		DetailView detail = SearchScreens.playback(app, "NVR1", 0).get();
		SearchResult sr = SearchScreens.search(detail, "POS search");
		View dialog = SearchScreens.dialog(sr, "POSSearch");
		AppFlow.find(dialog, android.widget.RadioGroup.class).getChildAt(1).performClick();
		SearchScreens.click(dialog, R.id.next);
		List<String> rows = SearchScreens.results(sr);
		assertFalse(rows.isEmpty());
		assertFalse(SearchScreens.received(app, "NVR1", "/Media/POS/Playback?").isEmpty());
		assertTrue(SearchScreens.received(app, "NVR1", "/Media/POS/InvoiceSearch").isEmpty());
	}

	@Test
	public void faceSearchFindsTheMembersFaceOnTheCamera() throws Exception {
		app = new AppFlow();
		DetailView detail = SearchScreens.playback(app, "NVR1", 1).get();
		SearchResult sr = SearchScreens.search(detail, "Face search");
		View dialog = SearchScreens.dialog(sr, "FaceSearch");
		((acti.tool.view.ClearableEditText) dialog.findViewById(R.id.face_member_name)).getEditText().setText("Tom");
		SearchScreens.click(dialog, R.id.next);
		SearchScreens.click(dialog, R.id.search);
		List<String> rows = SearchScreens.results(sr);
		assertFalse(rows.isEmpty());
		for (String row : rows) {
			assertTrue(row, row.contains("Tom Wu") && row.contains("2 Lobby"));
		}
	}

	@Test
	public void aCamerasOwnSearchListsItsRecordingsAndEvents() throws Exception {
		List<String> rows = deviceEvents("CAM1");
		assertTrue(rows.get(0), rows.get(0).contains("CAM1"));
		assertTrue(SearchScreens.received(app, "CAM1", "/cgi-bin/cmd/system?V2_QUERYNEAR=").stream().anyMatch(u -> u.endsWith(",0,MD1%7CMD2%7CMD3%7CDI1%7CDI2")));
	}

	@Test
	public void aVideoServersSearchAsksForItsSelectedChannel() throws Exception {
		deviceEvents("VS1");
		assertFalse(SearchScreens.received(app, "VS1", "/cgi-bin/cmd/system?CHANNEL=1&V2_QUERY").isEmpty());
	}

	/** From a camera site's playback: its own event search with the criteria as offered; the result rows, not empty. */
	private List<String> deviceEvents(String site) throws Exception {
		app = new AppFlow();
		DetailView detail = SearchScreens.cameraPlayback(app, site);
		SearchResult sr = SearchScreens.search(detail, null);
		SearchScreens.click(SearchScreens.dialog(sr, "DeviceEventSearch"), R.id.next);
		List<String> rows = SearchScreens.results(sr);
		assertFalse(rows.isEmpty());
		return rows;
	}

	@Test
	public void anOnvifCamerasSearchListsTheStartsOfTheRecordingItPlays() throws Exception {
		app = new AppFlow();
		DetailView detail = SearchScreens.cameraPlayback(app, "ONVIF2");
		SearchResult sr = SearchScreens.search(detail, null);
		SearchScreens.click(SearchScreens.dialog(sr, "OnvifEventSearch"), R.id.search);
		List<String> rows = SearchScreens.results(sr);
		assertFalse(rows.isEmpty());
		Set<String> starts = new HashSet<>();
		for (World.Recording r : app.server.world().recordings(app.server.world().device("ONVIF2"), "1", 0, Long.MAX_VALUE)) {
			starts.add(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(r.start)));
		}
		for (String row : rows) {
			assertTrue(row, row.contains("Recording Recording_1") && starts.contains(row.substring(row.lastIndexOf('|') + 1)));
		}
	}

	/** From NVR1's playback: the search of this menu entry over every extended device; its result rows. */
	private List<String> extendedSearch(String type, String tag) throws Exception {
		app = new AppFlow();
		List<String> rows = SearchScreens.results(SearchScreens.extendedSearch(app, "NVR1", type, tag));
		assertFalse(rows.isEmpty());
		return rows;
	}
}
