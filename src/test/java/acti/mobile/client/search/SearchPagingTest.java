package acti.mobile.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;
import standin.StandInServer;

/** How a search moves on to older results: an access search's command forms, a camera's empty window. */
@RunWith(RobolectricTestRunner.class)
public class SearchPagingTest {

	/** Added after NVR2's lines: a recorder with one door whose access searches it knows are given. */
	private static final String DOOR_SERVER = "device NVR9 kind=NVR port=18097 auth=basic product=NVR uuid=7c0e1a52-3b7e-4d6a-9a41-1f0000000097 accesscommands=%s\n"
			+ "account admin pw=123456 admin=1\n"
			+ "camera 1 name=Hall\n"
			+ "ext 12 type=Door name=\"Side door\" cameras=1\n"
			+ "item 1 type=Reader name=\"Side reader\" interface=\"Reader 1\" site=1 cameras=1\n"
			+ "record cam=1 from=-2d to=now\n"
			+ "event access ext=12 item=1 every=20m from=-2d code=1101 user=\"Alice Chen\" card=2247";

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void aServerKnowingOnlyTheDoorCommandIsAskedInThatFormForOlderRows() throws Exception {
		app = new AppFlow("bookmark cam=1 at=-3h", String.format(DOOR_SERVER, "Door"));
		SearchResult sr = accessSearch();
		assertTrue(SearchScreens.results(sr).get(0).contains("Alice Chen"));
		RecyclerView list = sr.findViewById(R.id.recycler_view);
		int first = list.getAdapter().getItemCount();
		int asked = accessSearches().size();

		((SearchResultFragment) sr.getSupportFragmentManager().findFragmentByTag("SearchResult")).onRefresh();
		AppFlow.waitFor(() -> list.getAdapter().getItemCount() > first);
		assertTrue(list.getAdapter().getItemCount() > first);
		List<String> later = accessSearches().subList(asked, accessSearches().size());
		assertEquals(later.toString(), 1, later.size());
		assertTrue(later.get(0), later.get(0).startsWith("/Media/Door/Playback?deviceid=12") && later.get(0).endsWith(" 200"));
	}

	@Test
	public void aServerKnowingNeitherAccessCommandEndsTheSearchWithNoResult() throws Exception {
		app = new AppFlow("bookmark cam=1 at=-3h", String.format(DOOR_SERVER, "none"));
		SearchResult sr = accessSearch();
		AppFlow.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(sr.getString(R.string.no_result_found), ShadowToast.getTextOfLatestToast());
		assertEquals(4, accessSearches().size());
	}

	@Test
	public void aCamerasSearchGoesPastAnEmptyOlderWindowToItsOlderRecording() throws Exception {
		app = new AppFlow("bookmark cam=1 at=-3h", "device CAM9 kind=Cam port=18098 auth=digest model=KCM-5611 firmware=A1D-500-V6.13.18-AC\n"
				+ "account admin pw=123456 admin=1\n"
				+ "camera 1 name=\"Quiet gate\"\n"
				+ "record cam=1 from=-2d to=-5h");
		DetailView detail = SearchScreens.cameraPlayback(app, "CAM9");
		SearchResult sr = SearchScreens.search(detail, null);
		SearchScreens.click(SearchScreens.dialog(sr, "DeviceEventSearch"), R.id.next);
		List<String> rows = SearchScreens.results(sr);
		long start = app.server.world().recordings(app.server.world().device("CAM9"), "1", 0, Long.MAX_VALUE).get(0).start;
		assertTrue(rows.get(0), rows.get(0).endsWith(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(start))));
	}

	/** From NVR9's playback: the access search of its door. */
	private SearchResult accessSearch() {
		return SearchScreens.extendedSearch(app, "NVR9", "Access control search", "AccessControlSearch");
	}

	/** The access searches NVR9 received, in order, each as "uri status". */
	private List<String> accessSearches() {
		List<String> out = new ArrayList<>();
		for (StandInServer.Logged l : app.server.log("NVR9")) {
			if (l.uri.startsWith("/Media/AccessControl/Playback") || l.uri.startsWith("/Media/Door/Playback")) {
				out.add(l.uri + " " + l.status);
			}
		}
		return out;
	}
}
