package acti.mobile.client.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheEmptySiteListWithItsHint() {
		ActivityController<MainMobileClientActivity> controller =
				Robolectric.buildActivity(MainMobileClientActivity.class).setup();
		ShadowLooper.idleMainLooper();
		MainMobileClientActivity activity = controller.get();
		TextView title = activity.findViewById(R.id.title);
		assertEquals(activity.getString(R.string.SitesLoginStr), title.getText().toString());
		View hint = activity.findViewById(R.id.tips_tx);
		assertTrue(hint.isShown());
	}

	@Test
	public void menuOffersSortingOnlyOnceASiteExists() {
		MainMobileClientActivity main = SiteScreens.start();
		String sorting = main.getString(R.string.sorting_title);
		String server = main.getString(R.string.notification_server);
		String version = main.getString(R.string.version_title);
		assertEquals(Arrays.asList(server, version), SiteScreens.menuEntries(main));

		SiteScreens.tapMenu(main, server);
		assertEquals(NotificationServerSetting.class.getName(), SiteScreens.nextScreen(main).getComponent().getClassName());

		SiteScreens.addSite(main, "Lobby", "10.1.2.3", "80");
		assertEquals(Arrays.asList(sorting, server, version), SiteScreens.menuEntries(main));
	}

	@Test
	public void listIsRebuiltAfterRotation() {
		ActivityController<MainMobileClientActivity> controller =
				Robolectric.buildActivity(MainMobileClientActivity.class).setup();
		SiteScreens.addSite(controller.get(), "Lobby", "10.1.2.3", "80");

		controller.recreate();
		ShadowLooper.idleMainLooper();
		SiteScreens.addSite(controller.get(), "Hall", "10.1.2.4", "80");

		assertEquals(Arrays.asList("Lobby", "Hall"), SiteScreens.rowNames(controller.get()));
	}

	@Test
	public void sitesSavedByAnOlderVersionAreListedWithNewOnes() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("MobileClientDB.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE SiteManagerTb (SITE_ID INTEGER PRIMARY KEY, NAME, HOST, PORT, TIMEOUT, ACCOUNT, PASSWORD, TYPE_ID, LONGITUDE, LATITUDE);");
		db.execSQL("CREATE TABLE DeviceServerTable (SITE_ID INTEGER PRIMARY KEY, Name, TotalChannel, SelectChannel, Comment);");
		db.execSQL("INSERT INTO SiteManagerTb (NAME, HOST, PORT, TIMEOUT, ACCOUNT, PASSWORD, TYPE_ID) VALUES ('Lobby', '10.1.2.3', '80', '180', 'admin', '123456', 'MediaServer/false');");
		db.setVersion(2013);
		db.close();

		MainMobileClientActivity main = SiteScreens.start();
		SiteScreens.addSite(main, "Hall", "10.1.2.4", "80");

		assertEquals(Arrays.asList("Lobby", "Hall"), SiteScreens.rowNames(main));
	}

	@Test
	public void versionEntryShowsTheAppVersion() {
		MainMobileClientActivity main = SiteScreens.start();

		SiteScreens.tapMenu(main, main.getString(R.string.version_title));

		AlertDialog dialog = SiteScreens.latestDialog();
		assertEquals(main.getString(R.string.VersionInfoStr), shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.VersionMsgStr) + " 1.0", AppFlow.dialogMessage());
	}
}
