package acti.mobile.client.views;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.OverviewListMode;

/** The channel preview's list mode on a management server. */
@RunWith(RobolectricTestRunner.class)
public class ListModeTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void theListShowsSourcesWithTheirDevicesAndExpandsExtendedDevices() throws Exception {
		app = new AppFlow("source 2 ", ViewsWorld.CMS_EXTENDED_DEVICES);
		ViewSelectionActivity vs = app.login("CMS1", "admin", "123456", ViewSelectionActivity.class);
		ViewSelectionTest.tap(vs, 0);
		ChannelPreviewActivity cp = AppFlow.open(AppFlow.next(vs), ChannelPreviewActivity.class);
		Screens.grid(cp);
		cp.findViewById(R.id.channel_preview_switch).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("List", "Map"), Screens.choices());
		AppFlow.choose(0);
		OverviewListMode list = AppFlow.open(AppFlow.next(cp), OverviewListMode.class);
		assertEquals(List.of("# 1 Head office >", "1 Front door", "2 Lobby", "3 Parking lot", "4 Warehouse",
				"# 2 Branch >", "1 Branch entrance", "2 Branch office"), rows(list));

		((TabLayout) list.findViewById(R.id.tab_layout)).getTabAt(1).select();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("# 1 Head office >", "11 IO box >"), rows(list));
		expand(list, 1);
		assertEquals(List.of("# 1 Head office >", "11 IO box >", "Door contact", "Siren"), rows(list));

		list.findViewById(R.id.channel_preview_switch).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Snapshots", "Map"), Screens.choices());
		AppFlow.choose(0);
		Intent back = AppFlow.next(list);
		assertEquals(ChannelPreviewActivity.class.getName(), back.getComponent().getClassName());
	}

	static RecyclerView current(OverviewListMode list) {
		ViewPager pager = list.findViewById(R.id.pager);
		Fragment tab = list.getSupportFragmentManager().getFragments().get(pager.getCurrentItem());
		RecyclerView[] rv = new RecyclerView[1];
		AppFlow.waitFor(() -> {
			AppFlow.layout(list);
			rv[0] = tab.getView().findViewById(R.id.mrecyclerview);
			return rv[0].getChildCount() > 0;
		});
		return rv[0];
	}

	static List<String> rows(OverviewListMode list) {
		RecyclerView rv = current(list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) {
			View row = rv.getChildAt(i);
			TextView header = row.findViewById(R.id.source_name);
			TextView name = row.findViewById(R.id.GroupNameStr);
			View arrow = row.findViewById(R.id.extand_iv);
			out.add((header != null ? "# " + header.getText() : name.getText().toString())
					+ (arrow != null && arrow.getVisibility() == View.VISIBLE ? " >" : ""));
		}
		return out;
	}

	static void expand(OverviewListMode list, int row) {
		current(list).getChildAt(row).findViewById(R.id.extand_iv).performClick();
		ShadowLooper.idleMainLooper();
	}
}
