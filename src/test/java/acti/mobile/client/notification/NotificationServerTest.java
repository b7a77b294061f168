package acti.mobile.client.notification;

import static acti.mobile.client.AppFlow.dialogMessage;
import static acti.mobile.client.AppFlow.waitFor;
import static acti.mobile.client.notification.NotifyScreens.tapMenu;
import static acti.mobile.client.notification.NotifyScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.Map;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.NotificationServerSetting;
import acti.tool.db.SiteDBHelper;
import acti.tool.view.ClearableEditText;
import standin.NotificationApi;
import standin.StandInServer;
import standin.World;

/** Registering the phone with a notification server from the global menu. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServerTest {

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
	public void registersThePhoneAndStoresItsEndpoint() throws Exception {
		MainMobileClientActivity main = Robolectric.buildActivity(MainMobileClientActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		tapMenu(main, main.getString(R.string.notification_server));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NotificationServerSetting.class.getName(), intent.getComponent().getClassName());
		Activity form = Robolectric.buildActivity(NotificationServerSetting.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("80", text(form, R.id.port_edit));

		type(form, R.id.host_edit, "notify_server");
		type(form, R.id.port_edit, String.valueOf(server.port("NS1")));
		type(form, R.id.account_edit, "mobile");
		type(form, R.id.password_edit, "push123");
		type(form, R.id.device_name_edit, "Front desk phone");
		form.findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(form.getString(R.string.InvalidHostFormatMsg), dialogMessage());
		assertTrue(server.log("NS1").isEmpty());

		ShadowDialog.getLatestDialog().dismiss();
		type(form, R.id.host_edit, server.host());
		form.findViewById(R.id.apply).performClick();
		waitFor(form::isFinishing);
		assertTrue(form.isFinishing());

		Map<String, NotificationApi.Endpoint> endpoints = NotificationApi.endpoints(server.world().device("NS1"));
		assertEquals(1, endpoints.size());
		NotificationApi.Endpoint endpoint = endpoints.values().iterator().next();
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), endpoint.token);
		assertEquals("Front desk phone", endpoint.deviceName);
		assertEquals("mobile", server.log("NS1").get(server.log("NS1").size() - 1).user);

		SiteDBHelper db = new SiteDBHelper(main);
		Cursor row = db.selectNotifiTable_All();
		assertTrue(row.moveToFirst());
		assertEquals(server.host(), row.getString(row.getColumnIndex(SiteDBHelper.NotificationTable_Field[1])));
		assertEquals(endpoint.arn, row.getString(row.getColumnIndex(SiteDBHelper.NotificationTable_Field[6])));
		assertFalse(row.moveToNext());
		row.close();
		db.close();
	}

	@Test
	public void aPastedPortBeyondTheRangeBecomesTheHighestPort() {
		MainMobileClientActivity main = Robolectric.buildActivity(MainMobileClientActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		tapMenu(main, main.getString(R.string.notification_server));
		Activity form = Robolectric.buildActivity(NotificationServerSetting.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();

		type(form, R.id.port_edit, "80800000000");
		assertEquals("65535", text(form, R.id.port_edit));
	}

	private static String text(Activity form, int fieldId) {
		return ((ClearableEditText) form.findViewById(fieldId)).getText().toString();
	}
}
