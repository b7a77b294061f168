package acti.mobile.client.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Paths;
import java.util.Map;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.NotificationServerSetting;
import acti.tool.db.SiteDBHelper;
import acti.tool.view.ClearableEditText;
import acti.tool.view.GlobalMenuList;
import standin.NotificationApi;
import standin.StandInServer;
import standin.World;

/** N1: registering the phone with a notification server from the global menu. */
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
		for (int i = 0; i < 500 && !form.isFinishing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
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

	private static void type(Activity form, int fieldId, String text) {
		((ClearableEditText) form.findViewById(fieldId)).getEditText().setText(text);
	}

	private static String text(Activity form, int fieldId) {
		return ((ClearableEditText) form.findViewById(fieldId)).getText().toString();
	}

	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	private static void tapMenu(Activity activity, String entry) {
		activity.findViewById(R.id.global_menu).performClick();
		ShadowLooper.idleMainLooper();
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view instanceof GlobalMenuList) {
				ListView menu = (ListView) view;
				for (int i = 0; i < menu.getChildCount(); i++) {
					View row = menu.getChildAt(i);
					if (entry.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
						row.performClick();
						ShadowLooper.idleMainLooper();
						return;
					}
				}
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}
}
