package acti.mobile.client.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.TabSnapShotFragment;
import standin.StandInServer;

/** What the channel preview screen shows, read as a user reads it. */
final class Screens {

	private Screens() {
	}

	static List<String> tabs(ChannelPreviewActivity cp) {
		TabLayout tabs = cp.findViewById(R.id.tab_layout);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			out.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_tx)).getText().toString());
		}
		return out;
	}

	/** The grid of the tab showing, laid out. */
	static RecyclerView grid(ChannelPreviewActivity cp) {
		ViewPager pager = cp.findViewById(R.id.pager);
		TabSnapShotFragment tab = (TabSnapShotFragment) cp.getSupportFragmentManager().getFragments().get(pager.getCurrentItem());
		AppFlow.waitFor(() -> {
			AppFlow.layout(cp);
			return tab.mRecyclerView.getChildCount() > 0;
		});
		return tab.mRecyclerView;
	}

	static List<String> titles(RecyclerView grid) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			out.add(((TextView) grid.getChildAt(i).findViewById(R.id.channel_preview_tx)).getText().toString());
		}
		return out;
	}

	static Bitmap shown(View cell) {
		ImageView snapshot = cell.findViewById(R.id.snapshot_view);
		return snapshot.getDrawable() instanceof BitmapDrawable && snapshot.isShown() ? ((BitmapDrawable) snapshot.getDrawable()).getBitmap() : null;
	}

	/** How many snapshots of a channel the device has served. */
	static int snapshots(StandInServer server, String device, String channel) {
		int n = 0;
		for (StandInServer.Logged l : server.log(device)) {
			if (l.status == 200 && l.uri.startsWith("/Media/Snapshot?deviceid=" + channel + "&")
					|| l.status == 200 && l.uri.equals("/Media/Snapshot?deviceid=" + channel)) {
				n++;
			}
		}
		return n;
	}

	/** The entries of the list dialog showing, with whether each is enabled. */
	static List<String> choices() {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row).getText() + (row.isEnabled() ? "" : " (off)"));
		}
		return out;
	}

	static void png(View root, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
