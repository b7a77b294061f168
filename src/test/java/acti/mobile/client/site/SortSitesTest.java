package acti.mobile.client.site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.VideoServer;
import acti.tool.db.SiteDBHelper;

@RunWith(RobolectricTestRunner.class)
public class SortSitesTest {

	@Before
	public void storeSitesOutOfOrder() {
		SiteDBHelper db = new SiteDBHelper(RuntimeEnvironment.getApplication());
		for (String name : new String[] {"beta", "Alpha", "gamma"}) {
			ContentValues row = new ContentValues();
			row.put("NAME", name);
			row.put("TYPE_ID", "NVR/false");
			db.insert(row, new VideoServer());
		}
		db.close();
	}

	@Test
	public void chosenOrderSortsTheListAndIsKept() {
		MainMobileClientActivity main = SiteScreens.start();

		sort(main, 2, DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("Alpha", "beta", "gamma"), SiteScreens.rowNames(main));
		assertEquals(Arrays.asList("Alpha", "beta", "gamma"), SiteScreens.rowNames(SiteScreens.start()));
	}

	@Test
	public void eachModeGivesItsOrder() {
		MainMobileClientActivity main = SiteScreens.start();
		List<?>[] orders = {
				Arrays.asList("beta", "Alpha", "gamma"),
				Arrays.asList("gamma", "Alpha", "beta"),
				Arrays.asList("Alpha", "beta", "gamma"),
				Arrays.asList("gamma", "beta", "Alpha"),
		};
		for (int mode : new int[] {3, 1, 2, 0}) {
			sort(main, mode, DialogInterface.BUTTON_POSITIVE);
			assertEquals("mode " + mode, orders[mode], SiteScreens.rowNames(main));
		}
	}

	@Test
	public void okWithoutATapKeepsTheShownChoiceAndCancelChangesNothing() {
		MainMobileClientActivity main = SiteScreens.start();
		sort(main, 3, DialogInterface.BUTTON_POSITIVE);
		sort(main, 2, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("gamma", "beta", "Alpha"), SiteScreens.rowNames(main));

		SiteScreens.tapMenu(main, main.getString(R.string.sorting_title));
		assertEquals(3, SiteScreens.latestDialog().getListView().getCheckedItemPosition());
		SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("gamma", "beta", "Alpha"), SiteScreens.rowNames(main));
	}

	private static void sort(MainMobileClientActivity main, int item, int button) {
		SiteScreens.tapMenu(main, main.getString(R.string.sorting_title));
		shadowOf(SiteScreens.latestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
		SiteScreens.tapDialogButton(button);
	}
}
