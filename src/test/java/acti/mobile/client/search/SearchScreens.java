package acti.mobile.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.detail.view.DetailView;

/** The way a user reaches the search screens, and what those screens show. */
public final class SearchScreens {

	private SearchScreens() {
	}

	/** Logs in, chooses All, taps a camera's cell and picks Playback: the detail view it opens. */
	static ActivityController<DetailView> playback(AppFlow app, String site, int cell) {
		return playback(app, site, "Camera", cell);
	}

	/** Logs in to a camera site, whose live view opens, and presses the playback button. */
	static DetailView cameraPlayback(AppFlow app, String site) {
		DetailView detail = app.login(site, "admin", "123456", DetailView.class);
		click(detail.getWindow().getDecorView(), R.id.playback);
		AppFlow.idle(500);
		return detail;
	}

	/** The same, for a cell of the channel preview's tab with this title. */
	static ActivityController<DetailView> playback(AppFlow app, String site, String tabTitle, int cell) {
		return playback(app.all(site, "admin", "123456"), tabTitle, cell);
	}

	/** The same, in a channel preview already open. */
	static ActivityController<DetailView> playback(ChannelPreviewActivity cp, String tabTitle, int cell) {
		com.google.android.material.tabs.TabLayout tabs = cp.findViewById(R.id.tab_layout);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (tabTitle.equals(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_tx)).getText().toString())) {
				tabs.getTabAt(i).select();
				ShadowLooper.idleMainLooper();
			}
		}
		AppFlow.tapCell(cp, cell);
		AppFlow.choose(choices().indexOf("Playback"));
		ActivityController<DetailView> detail = Robolectric.buildActivity(DetailView.class, AppFlow.next(cp)).setup();
		ShadowLooper.idleMainLooper();
		return detail;
	}

	/** The entries of the list dialog showing. */
	static List<String> choices() {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return out;
	}

	/** From the detail view: the menu's Search, then the search type with this text; the search screen opened. */
	public static SearchResult search(DetailView detail, String type) {
		AppFlow.tapMenu(detail, "Search");
		if (type != null) {
			AppFlow.choose(choices().indexOf(type));
		}
		return AppFlow.open(AppFlow.next(detail), SearchResult.class);
	}

	/** From the playback of a site's first camera: the search of this type with every extended device chosen. */
	static SearchResult extendedSearch(AppFlow app, String site, String type, String tag) {
		SearchResult sr = search(playback(app, site, 0).get(), type);
		View dialog = dialog(sr, tag);
		click(dialog, R.id.next);
		click(dialog, R.id.extended_select_or_clear);
		click(dialog, R.id.search);
		return sr;
	}

	/** The criteria dialog the search screen shows, by its tag. */
	public static View dialog(SearchResult sr, String tag) {
		android.app.DialogFragment dialog = (android.app.DialogFragment) sr.getFragmentManager().findFragmentByTag(tag);
		assertNotNull("no criteria dialog " + tag, dialog);
		return dialog.getView();
	}

	/** Taps the rows of a criteria list whose text is given (toggling their checks). */
	static void tick(View dialog, int listId, String... rows) {
		ListView list = dialog.findViewById(listId);
		for (String row : rows) {
			boolean found = false;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View v = list.getAdapter().getView(i, null, list);
				if (row.equals(((TextView) v.findViewById(R.id.text)).getText().toString())) {
					v.performClick();
					found = true;
				}
			}
			assertTrue("no row " + row, found);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the result list to show rows; the rows shown, each as its texts joined by "|". */
	public static List<String> results(SearchResult sr) {
		RecyclerView list = sr.findViewById(R.id.recycler_view);
		AppFlow.waitFor(() -> {
			AppFlow.layout(sr);
			return !rows(list).isEmpty();
		});
		List<String> out = new ArrayList<>();
		for (View row : rows(list)) {
			out.add(String.join("|", texts(row)));
		}
		return out;
	}

	/** The result rows laid out (date titles and the footer left out). */
	static List<View> rows(RecyclerView list) {
		List<View> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.time) != null) {
				out.add(list.getChildAt(i));
			}
		}
		return out;
	}

	/** The snapshot a result row shows, or null. */
	static android.graphics.Bitmap picture(View row) {
		android.widget.ImageView image = row.findViewById(R.id.result_image);
		return image != null && image.isShown() && image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				? ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	static String text(View row, int id) {
		TextView t = row.findViewById(id);
		return t == null ? "" : t.getText().toString();
	}

	/** The requests a device received whose path starts with this, in order. */
	static List<String> received(AppFlow app, String device, String path) {
		List<String> out = new ArrayList<>();
		for (standin.StandInServer.Logged l : app.server.log(device)) {
			if (l.status == 200 && l.uri.startsWith(path)) {
				out.add(l.uri);
			}
		}
		return out;
	}

	public static void click(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull(v);
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The texts of a view tree, depth first. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v instanceof TextView && v.isShown()) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
