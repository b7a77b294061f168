package acti.mobile.client.notification;

import static acti.mobile.client.AppFlow.start;
import static acti.mobile.client.AppFlow.waitFor;
import static acti.mobile.client.notification.NotifyScreens.addSite;
import static acti.mobile.client.notification.NotifyScreens.awaitScreen;
import static acti.mobile.client.notification.NotifyScreens.eventXml;
import static acti.mobile.client.notification.NotifyScreens.push;
import static acti.mobile.client.notification.NotifyScreens.registerPhone;
import static acti.mobile.client.notification.NotifyScreens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Semaphore;

import acti.data.struct.DataManager;
import acti.data.struct.NotificationMessage;
import acti.mobile.client.AppFlow;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.db.NotificationMsgDBHelper;
import acti.tool.db.SiteDBHelper;
import standin.NotificationApi;
import standin.StandInServer;
import standin.World;

/** A push is matched to its site, stored, shown with its snapshot, and opens the site at the event. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void pushIsShownWithItsSnapshotAndOpensTheCameraAtTheEvent() {
		MainMobileClientActivity main = start();
		registerPhone(main, server);
		addSite(main, server, "CAM1", "Gate", "admin", "123456", true);
		String topic = NotificationApi.subscriptions(server.world().device("NS1")).values().iterator().next().topicArn;
		server.clearLog("CAM1");
		long at = (System.currentTimeMillis() / 1000 - 60) * 1000;

		push(eventXml("Motion", "5", "Camera", "1", "Gate camera", "SourceKey", topic, at, "Truck at the gate"), "Motion\nGate camera");
		Notification shown = awaitNotification();
		assertEquals("Motion", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Gate \nGate camera \nTruck at the gate", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(shown.getLargeIcon());
		assertTrue(server.log("CAM1").stream().anyMatch(l -> l.status == 200 && l.uri.contains("SNAPSHOT")));
		List<NotificationMessage> unread = NotificationMsgDBHelper.getInstance(app).getLastUnReadData();
		assertEquals(1, unread.size());
		assertEquals(at, unread.get(0).eventTime);

		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(ActivityDispatcher.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildService(ActivityDispatcher.class, tap).create().startCommand(0, 1);
		Intent siteList = NotifyScreens.nextStarted(MainMobileClientActivity.class, false);
		assertEquals(MainMobileClientActivity.class.getName(), siteList.getComponent().getClassName());
		MainMobileClientActivity reopened = Robolectric.buildActivity(MainMobileClientActivity.class, siteList).setup().get();
		ShadowLooper.idleMainLooper();
		Intent screen = awaitScreen(reopened);
		assertNotNull("no screen; dialog: " + AppFlow.dialogMessage(), screen);
		assertEquals(at, DataManager.getInstance().getNotificationMsg().eventTime);
		assertTrue(NotificationMsgDBHelper.getInstance(app).getLastUnReadData().isEmpty());
		// the push's reaction is playback: the camera is asked for its recording from the event on
		AppFlow.open(screen, DetailView.class);
		waitFor(() -> server.log("CAM1").stream().anyMatch(l -> l.uri.startsWith("/playback/video")));
		String replay = server.log("CAM1").stream().filter(l -> l.uri.startsWith("/playback/video")).map(l -> l.uri).findFirst().orElse("");
		long from = replay.contains("timestamp=") ? Long.parseLong(replay.substring(replay.indexOf("timestamp=") + 10)) : 0;
		assertTrue("replay '" + replay + "' not from the event at " + at / 1000, from >= at / 1000 && from <= at / 1000 + 8);
	}

	@Test
	public void pushesComingBeforeTheFirstSnapshotIsBackAreShownEach() {
		MainMobileClientActivity main = start();
		registerPhone(main, server);
		addSite(main, server, "CAM1", "Gate", "admin", "123456", true);
		String topic = NotificationApi.subscriptions(server.world().device("NS1")).values().iterator().next().topicArn;
		Semaphore snapshots = new Semaphore(0);
		server.world().device("CAM1").state.put("snapshots", snapshots);

		push(eventXml("Motion", "5", "Camera", "1", "Gate camera", "SourceKey", topic, System.currentTimeMillis(), "Truck"), "Motion");
		push(eventXml("Motion", "5", "Camera", "1", "Gate camera", "SourceKey", topic, System.currentTimeMillis(), "Van"), "Motion");
		snapshots.release();
		waitFor(() -> !shadowOf(manager()).getAllNotifications().isEmpty());
		snapshots.release();
		waitFor(() -> shadowOf(manager()).getAllNotifications().size() == 2);
		assertEquals(2, shadowOf(manager()).getAllNotifications().size());
	}

	@Test
	public void aRecorderSystemEventIsFoundByTheServerUuidAndOthersAreDropped() {
		MainMobileClientActivity main = start();
		String uuid = loggedInToNvr1(main);
		server.clearLog("NVR1");

		push(eventXml("Motion", "5", "Camera", "1", "Front door", "SourceKey", "7c0e1a52-0000-0000-0000-000000000000",
				System.currentTimeMillis(), ""), "Motion");
		push(eventXml("Disk Full", "0", null, null, null, "SourceKey", uuid, System.currentTimeMillis(), "Disk 2 is full"), "Disk full");
		Notification shown = awaitNotification();
		assertEquals(1, shadowOf(manager()).getAllNotifications().size());
		assertEquals("Disk full", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Head office \nDisk 2 is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		List<NotificationMessage> unread = NotificationMsgDBHelper.getInstance(app).getLastUnReadData();
		assertEquals(1, unread.size());
		assertEquals("SystemNotification", unread.get(0).channelType);
		assertTrue(server.log("NVR1").stream().anyMatch(l -> l.status == 200 && l.uri.startsWith("/Media/Mobile/Snapshot?deviceid=-1")));
	}

	@Test
	public void aRecordersMessageWithNoChannelIsShown() {
		MainMobileClientActivity main = start();
		String uuid = loggedInToNvr1(main);

		push(eventXml("Notification", "0", null, null, null, "SourceKey", uuid, System.currentTimeMillis(), "Please check the back door"), "Notification");
		Notification shown = awaitNotification();
		assertEquals("Notification", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Head office \nPlease check the back door", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aSiteStoredBeforeTheSslColumnStillGetsItsPush() {
		MainMobileClientActivity main = start();
		registerPhone(main, server);
		addSite(main, server, "CAM1", "Gate", "admin", "123456", true);
		SiteDBHelper db = new SiteDBHelper(main);
		db.getWritableDatabase().execSQL("UPDATE " + SiteDBHelper.MainTable + " SET SSL = NULL");
		db.close();
		String topic = NotificationApi.subscriptions(server.world().device("NS1")).values().iterator().next().topicArn;

		push(eventXml("Motion", "5", "Camera", "1", "Gate camera", "SourceKey", topic, System.currentTimeMillis(), ""), "Motion");
		assertEquals("Motion", awaitNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	private NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification awaitNotification() {
		waitFor(() -> !shadowOf(manager()).getAllNotifications().isEmpty());
		List<Notification> all = shadowOf(manager()).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	/** Registers the phone, adds the recorder NVR1 as a site and logs in to it; returns the recorder's uuid. */
	private String loggedInToNvr1(MainMobileClientActivity main) {
		registerPhone(main, server);
		addSite(main, server, "NVR1", "Head office", "admin", "123456", false);
		tapRow(main, 0);
		assertEquals(ViewSelectionActivity.class.getName(), awaitScreen(main).getComponent().getClassName());
		return server.world().device("NVR1").uuid();
	}
}
