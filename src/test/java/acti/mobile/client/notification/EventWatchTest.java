package acti.mobile.client.notification;

import static acti.mobile.client.AppFlow.start;
import static acti.mobile.client.AppFlow.waitFor;
import static acti.mobile.client.notification.NotifyScreens.addSite;
import static acti.mobile.client.notification.NotifyScreens.awaitScreen;
import static acti.mobile.client.notification.NotifyScreens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

import acti.mobile.client.AppFlow;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.EventMessage;
import standin.StandInServer;
import standin.World;

/** A non-admin account on a recorder watches the server's system events and is offered a logout. */
@RunWith(RobolectricTestRunner.class)
public class EventWatchTest {

	private StandInServer server;
	private ServiceController<EventMessage> watch;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
	}

	@After
	public void stopServer() {
		if (watch != null && !EventMessage.isInstanceNull()) {
			EventMessage.getInstance().stopService();
		}
		server.stop();
	}

	@Test
	public void aSystemEventOffersTheLogout() {
		MainMobileClientActivity main = login("guest", "guest1");
		Intent started = NotifyScreens.nextStarted(EventMessage.class, true);
		assertNotNull("no event watch", started);
		watch = Robolectric.buildService(EventMessage.class, started).create().startCommand(0, 1);
		waitFor(() -> server.log("NVR1").stream().anyMatch(l -> "guest".equals(l.user) && l.uri.startsWith("/Media/Message/Events")));

		World.Ev event = new World.Ev();
		event.kind = "system";
		event.code = "100";
		event.time = System.currentTimeMillis();
		server.world().device("NVR1").addedEvents.add(event);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& AppFlow.dialogMessage().contains("logout"));
		assertEquals("CPU Limit Exceeded, system need to logout from NVR. Click OK to logout", AppFlow.dialogMessage());
		// shown from the service, which has no window token: a device takes only an overlay window
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ShadowDialog.getLatestDialog().getWindow().getAttributes().type);
		assertTrue(EventMessage.isInstanceNull());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent siteList = NotifyScreens.nextStarted(MainMobileClientActivity.class, false);
		assertNotNull(siteList);
		assertTrue((siteList.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void anAdminAccountStartsNoWatch() {
		login("admin", "123456");
		assertNull(NotifyScreens.nextStarted(EventMessage.class, true));
	}

	private MainMobileClientActivity login(String account, String password) {
		MainMobileClientActivity main = start();
		addSite(main, server, "NVR1", "Head office", account, password, false);
		tapRow(main, 0);
		Intent screen = awaitScreen(main);
		assertNotNull("no screen; dialog: " + AppFlow.dialogMessage(), screen);
		assertEquals(ViewSelectionActivity.class.getName(), screen.getComponent().getClassName());
		return main;
	}
}
