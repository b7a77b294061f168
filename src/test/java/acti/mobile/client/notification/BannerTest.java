package acti.mobile.client.notification;

import static acti.mobile.client.AppFlow.start;
import static acti.mobile.client.AppFlow.waitFor;
import static acti.mobile.client.notification.NotifyScreens.addSite;
import static acti.mobile.client.notification.NotifyScreens.eventXml;
import static acti.mobile.client.notification.NotifyScreens.push;
import static acti.mobile.client.notification.NotifyScreens.registerPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.NotificationMessage;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.db.NotificationMsgDBHelper;
import standin.NotificationApi;
import standin.StandInServer;
import standin.World;

/** The in-app banner of a push, and the list of unread messages over the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private String topic;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private MainMobileClientActivity startWithCameraSite() {
		MainMobileClientActivity main = start();
		registerPhone(main, server);
		addSite(main, server, "CAM1", "Gate", "admin", "123456", true);
		topic = NotificationApi.subscriptions(server.world().device("NS1")).values().iterator().next().topicArn;
		return main;
	}

	@Test
	public void pushWhileTheAppIsInFrontShowsTheBannerThatOpensTheEvent() {
		MainMobileClientActivity main = startWithCameraSite();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(main, MainMobileClientActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		push(eventXml("Motion", "5", "Camera", "1", "Gate camera", "SourceKey", topic, System.currentTimeMillis(), "Truck"), "Motion");
		View eventName = NotifyScreens.overlay(main, R.id.event_name);
		assertNotNull("no banner", eventName);
		assertEquals("Motion", ((TextView) eventName).getText().toString());
		View banner = eventName.getRootView();
		assertEquals("Gate", ((TextView) banner.findViewById(R.id.user_name)).getText().toString());

		banner.findViewById(R.id.frame).performClick();
		ShadowLooper.idleMainLooper();
		Intent dispatcher = NotifyScreens.nextStarted(ActivityDispatcher.class, true);
		assertEquals(ActivityDispatcher.class.getName(), dispatcher.getComponent().getClassName());
		NotificationMessage stored = NotificationMsgDBHelper.getInstance(app).selectNotifiMsg(dispatcher.getStringExtra("NotifyDBIndex"));
		assertEquals("Motion", stored.title);
		assertEquals(stored.siteID, dispatcher.getStringExtra("Site_id"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pushesOnTheLockScreenListTheUnreadMessagesWithTheirSnapshots() {
		startWithCameraSite();
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		long now = System.currentTimeMillis();
		push(eventXml("Motion", "5", "Camera", "1", "Gate camera", "SourceKey", topic, now - 5_000, "First"), "Motion");
		push(eventXml("DI", "7", "Camera", "1", "Gate camera", "SourceKey", topic, now, "Second"), "Digital input");
		Intent lockScreen = NotifyScreens.nextStarted(NotificationDialogOnScreenLock.class, false);
		assertEquals(NotificationDialogOnScreenLock.class.getName(), lockScreen.getComponent().getClassName());

		Robolectric.buildActivity(NotificationDialogOnScreenLock.class, lockScreen).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(list.isShowing());
		NotifyScreens.layout(list);
		List<NotificationMessage> unread = NotificationMsgDBHelper.getInstance(app).getLastUnReadData();
		assertEquals(2, unread.size());
		assertEquals("Digital input", ((TextView) list.findViewById(R.id.event)).getText().toString());
		String first = unread.get(0).notifyDBIndex;
		waitFor(() -> {
			byte[] snapshot = NotificationMsgDBHelper.getInstance(app).selectNotifiMsg(first).snapshot;
			return snapshot != null && snapshot.length > 0;
		});
		assertTrue(NotificationMsgDBHelper.getInstance(app).selectNotifiMsg(first).snapshot.length > 0);

		list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent dispatcher = NotifyScreens.nextStarted(ActivityDispatcher.class, true);
		assertEquals(ActivityDispatcher.class.getName(), dispatcher.getComponent().getClassName());
		assertEquals(first, dispatcher.getStringExtra("NotifyDBIndex"));
	}
}
