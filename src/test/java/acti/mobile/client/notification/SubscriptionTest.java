package acti.mobile.client.notification;

import static acti.mobile.client.AppFlow.start;
import static acti.mobile.client.notification.NotifyScreens.addSite;
import static acti.mobile.client.notification.NotifyScreens.awaitScreen;
import static acti.mobile.client.notification.NotifyScreens.edit;
import static acti.mobile.client.notification.NotifyScreens.fillNewSite;
import static acti.mobile.client.notification.NotifyScreens.registerPhone;
import static acti.mobile.client.notification.NotifyScreens.save;
import static acti.mobile.client.notification.NotifyScreens.tapRow;
import static acti.mobile.client.notification.NotifyScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.Map;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.db.SiteDBHelper;
import standin.NotificationApi;
import standin.StandInServer;
import standin.World;

/** A camera or video server site's subscription to its topic, and a recorder's registration of the phone at login. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void cameraSiteSubscribesReplacesAndUnsubscribes() {
		MainMobileClientActivity main = start();
		registerPhone(main, server);
		World.Device ns = server.world().device("NS1");
		String endpoint = NotificationApi.endpoints(ns).keySet().iterator().next();

		addSite(main, server, "CAM1", "Gate", "admin", "123456", true);
		NotificationApi.Subscription subscription = only(NotificationApi.subscriptions(ns));
		assertEquals(endpoint, subscription.endpointArn);
		assertTrue(subscription.topicArn, subscription.topicArn.contains(server.world().device("CAM1").uuid()));
		assertEquals("true", column(main, 0, "ALLOW_NOTIFI"));
		assertEquals(subscription.arn, column(main, 0, "SUBSCRIPTIONARN"));

		Activity form = edit(main, 0);
		type(form, R.id.name_edit, "Gate camera");
		save(main, form);
		assertTrue(paths().contains("/Notification/Topic/Replace"));
		assertEquals(only(NotificationApi.subscriptions(ns)).arn, column(main, 0, "SUBSCRIPTIONARN"));

		form = edit(main, 0);
		form.findViewById(R.id.allow_check).performClick();
		save(main, form);
		assertTrue(NotificationApi.subscriptions(ns).isEmpty());
		assertEquals("false", column(main, 0, "ALLOW_NOTIFI"));
	}

	@Test
	public void recorderRegistersThePhoneAtLoginAndTheSiteKeepsItsUuid() {
		MainMobileClientActivity main = start();
		registerPhone(main, server);
		String endpoint = NotificationApi.endpoints(server.world().device("NS1")).keySet().iterator().next();
		addSite(main, server, "NVR1", "Head office", "admin", "123456", false);

		tapRow(main, 0);
		assertEquals(ViewSelectionActivity.class.getName(), awaitScreen(main).getComponent().getClassName());
		World.Device nvr = server.world().device("NVR1");
		assertEquals(1, nvr.mobiles.size());
		assertTrue(nvr.mobiles.values().iterator().next().contains("<EndPointARN>" + endpoint + "</EndPointARN>"));
		assertEquals(nvr.uuid(), column(main, 0, "SUBSCRIPTIONARN"));
	}

	@Test
	public void addingASecondSiteDoesNotReplaceTheFirstSitesSubscription() {
		MainMobileClientActivity main = start();
		registerPhone(main, server);
		World.Device ns = server.world().device("NS1");
		addSite(main, server, "CAM1", "Gate", "admin", "123456", true);
		Activity form = edit(main, 0);
		type(form, R.id.name_edit, "Gate camera");
		save(main, form);

		addSite(main, server, "VS1", "Yard", "admin", "123456", true);
		assertEquals(2, NotificationApi.subscriptions(ns).size());
		assertEquals(1, paths().stream().filter("/Notification/Topic/Replace"::equals).count());
	}

	@Test
	public void aCameraWithoutATopicIsNotSaved() {
		server.world().device("CAM1").line.attrs.put("topicarn", "");
		MainMobileClientActivity main = start();
		registerPhone(main, server);
		Activity form = fillNewSite(main, server, "CAM1", "Gate", "admin", "123456", true);
		form.findViewById(R.id.apply).performClick();
		AppFlow.waitFor(() -> AppFlow.dialogMessage() != null);
		assertEquals(form.getString(R.string.InvalidGetSourceId), AppFlow.dialogMessage());
		assertFalse(form.isFinishing());
		assertTrue(NotificationApi.subscriptions(server.world().device("NS1")).isEmpty());
	}

	private java.util.List<String> paths() {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (StandInServer.Logged l : server.log("NS1")) {
			out.add(l.uri);
		}
		return out;
	}

	private static <T> T only(Map<String, T> map) {
		assertEquals(map.toString(), 1, map.size());
		return map.values().iterator().next();
	}

	private static String column(MainMobileClientActivity main, int row, String name) {
		SiteDBHelper db = new SiteDBHelper(main);
		Cursor c = db.selectAll();
		assertTrue(c.moveToPosition(row));
		String value = c.getString(c.getColumnIndex(name));
		c.close();
		db.close();
		assertNotNull(name, value);
		return value;
	}
}
