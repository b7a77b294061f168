package acti.mobile.client.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.VideoServer;
import acti.mobile.client.AppFlow;
import acti.tool.db.SiteDBHelper;

@RunWith(RobolectricTestRunner.class)
public class AddSiteTest {

	@Test
	public void addedSiteShowsAsARowOfTheList() {
		MainMobileClientActivity main = SiteScreens.start();
		Activity form = SiteScreens.tapAdd(main).get();
		assertEquals(form.getString(R.string.AddSiteStatusStr), ((TextView) form.findViewById(R.id.EditTextModeTitle)).getText().toString());
		assertEquals("80", SiteScreens.text(form, R.id.port_edit));
		assertEquals("180", SiteScreens.text(form, R.id.timeout_edit));

		SiteScreens.fill(form, "Lobby", "nvr.example.com", "8080", "30", "admin", "123456");
		SiteScreens.save(form);
		SiteScreens.returnToList(main, form);

		assertEquals(Arrays.asList("Lobby"), SiteScreens.rowNames(main));
		assertEquals(View.GONE, main.findViewById(R.id.tips_tx).getVisibility());
	}

	@Test
	public void eachFieldCheckShowsItsMessageAndKeepsTheFormOpen() {
		MainMobileClientActivity main = SiteScreens.start();
		Activity form = SiteScreens.tapAdd(main).get();
		SiteScreens.fill(form, "Lobby", "10.1.2.3", "80", "180", "admin", "123456");
		String accountChars = JUtil.getInvalidAccountFormatMsg(form.getString(R.string.InvalidAccountFormatMsg));

		Object[][] cases = {
				{R.id.name_edit, repeat('n', 33), form.getString(R.string.InvalidServerNameLengthMsg)},
				{R.id.name_edit, "Lobby/2", form.getString(R.string.InvalidNameFormatMsg)},
				{R.id.host_edit, repeat('h', 256), form.getString(R.string.InvalidHostLengthMsg)},
				{R.id.host_edit, "nvr_1.example.com", form.getString(R.string.InvalidHostFormatMsg)},
				{R.id.host_edit, "10.1.2.300", form.getString(R.string.InvalidHostFormatMsg)},
				{R.id.account_edit, repeat('a', 65), form.getString(R.string.InvalidAccountLengthMsg)},
				{R.id.account_edit, "\uFF41dmin", accountChars},
				{R.id.account_edit, "ad'min", accountChars},
				{R.id.account_edit, "-admin", form.getString(R.string.InputFormatError)},
				{R.id.password_edit, repeat('p', 128), form.getString(R.string.InvalidPasswordLengthMsg)},
		};
		for (Object[] c : cases) {
			int field = (Integer) c[0];
			String good = SiteScreens.text(form, field);
			SiteScreens.type(form, field, (String) c[1]);
			SiteScreens.save(form);
			assertEquals((String) c[1], c[2], AppFlow.dialogMessage());
			SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
			assertFalse(form.isFinishing());
			SiteScreens.type(form, field, good);
		}

		SiteScreens.type(form, R.id.account_edit, "office\\admin");
		SiteScreens.save(form);
		assertTrue(form.isFinishing());
	}

	@Test
	public void portAndTimeoutAreBroughtIntoRangeAsTyped() {
		MainMobileClientActivity main = SiteScreens.start();
		Activity form = SiteScreens.tapAdd(main).get();
		String[][] typedAndShown = {
				{"port", "70000", "65535"}, {"port", "0", "1"}, {"port", "0080", "80"}, {"port", "12345678901", "12345"},
				{"timeout", "500", "300"}, {"timeout", "0", "1"}, {"timeout", "060", "60"}, {"timeout", "12345678901", "123"},
		};
		for (String[] c : typedAndShown) {
			int field = c[0].equals("port") ? R.id.port_edit : R.id.timeout_edit;
			SiteScreens.type(form, field, c[1]);
			assertEquals(c[0] + " " + c[1], c[2], SiteScreens.text(form, field));
		}
	}

	@Test
	public void saveAndDetectTakeNoTapUntilAllSixFieldsAreFilled() {
		MainMobileClientActivity main = SiteScreens.start();
		Activity form = SiteScreens.tapAdd(main).get();
		SiteScreens.fill(form, "Lobby", "10.1.2.3", "80", "180", "admin", "");
		SiteScreens.save(form);
		assertFalse(form.isFinishing());
		assertFalse(form.findViewById(R.id.detect).isEnabled());

		SiteScreens.type(form, R.id.password_edit, "123456");
		assertTrue(form.findViewById(R.id.detect).isEnabled());
		SiteScreens.save(form);
		assertTrue(form.isFinishing());
	}

	@Test
	public void detectWithAWrongPasswordEndsWithTheLoginFailure() throws Exception {
		AppFlow app = new AppFlow();
		try {
			MainMobileClientActivity main = SiteScreens.start();
			Activity form = SiteScreens.tapAdd(main).get();
			// A camera asks a log-in for the device services; an ONVIF device asks it first for the device information.
			Object[][] cases = {{"CAM1", 2L}, {"ONVIF1", 3L}};
			for (Object[] c : cases) {
				SiteScreens.fill(form, "Gate", app.server.host(), String.valueOf(app.server.port((String) c[0])), "180", "admin", "wrong");
				form.findViewById(R.id.detect).performClick();
				AppFlow.waitFor(() -> AppFlow.dialogMessage() != null);

				assertEquals(form.getString(R.string.loginNetworkfailMsgStr) + " (401)", AppFlow.dialogMessage());
				assertEquals("", ((TextView) form.findViewById(R.id.product_text)).getText().toString());
				AppFlow.idle(500);
				assertEquals((String) c[0], c[1], app.server.log((String) c[0]).stream().filter(l -> l.uri.equals("/onvif/device_service")).count());
				SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
			}
		} finally {
			app.stop();
		}
	}

	@Test
	public void duplicateNameOrHostAndPortIsRefused() {
		MainMobileClientActivity main = SiteScreens.start();
		SiteScreens.addSite(main, "Lobby", "10.1.2.3", "80");

		Activity form = SiteScreens.tapAdd(main).get();
		SiteScreens.fill(form, "Lobby", "10.1.2.4", "80", "180", "admin", "123456");
		SiteScreens.save(form);
		assertEquals(form.getString(R.string.InvalidDuplicateErrorMsg), AppFlow.dialogMessage());
		SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		SiteScreens.fill(form, "Hall", "10.1.2.3", "80", "180", "admin", "123456");
		SiteScreens.save(form);
		assertEquals(form.getString(R.string.InvalidDuplicateHostPortErrorMsg), AppFlow.dialogMessage());
		SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		SiteScreens.type(form, R.id.port_edit, "81");
		SiteScreens.save(form);
		SiteScreens.returnToList(main, form);
		assertEquals(Arrays.asList("Lobby", "Hall"), SiteScreens.rowNames(main));
	}

	@Test
	public void formKeepsEachFieldThroughRotation() {
		MainMobileClientActivity main = SiteScreens.start();
		ActivityController<SiteEdit> controller = SiteScreens.tapAdd(main);
		SiteScreens.fill(controller.get(), "Lobby", "10.1.2.3", "8080", "30", "admin", "123456");

		controller.recreate();
		Activity form = controller.get();

		assertEquals("Lobby", SiteScreens.text(form, R.id.name_edit));
		assertEquals("10.1.2.3", SiteScreens.text(form, R.id.host_edit));
		assertEquals("8080", SiteScreens.text(form, R.id.port_edit));
		assertEquals("admin", SiteScreens.text(form, R.id.account_edit));
		assertEquals("123456", SiteScreens.text(form, R.id.password_edit));
		SiteScreens.save(form);
		SiteScreens.returnToList(main, form);
		assertEquals(Arrays.asList("Lobby"), SiteScreens.rowNames(main));
	}

	@Test
	public void backLeavesTheListAsItWas() {
		MainMobileClientActivity main = SiteScreens.start();
		Activity form = SiteScreens.tapAdd(main).get();
		SiteScreens.fill(form, "Lobby", "10.1.2.3", "80", "180", "admin", "123456");

		form.findViewById(R.id.back).performClick();
		SiteScreens.returnToList(main, form);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tips_tx).getVisibility());
	}

	@Test
	public void aFullListRefusesAnotherSite() {
		SiteDBHelper db = new SiteDBHelper(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 256; i++) {
			ContentValues row = new ContentValues();
			row.put("NAME", "Site " + i);
			row.put("TYPE_ID", "MediaServer/false");
			db.insert(row, new VideoServer());
		}
		db.close();
		MainMobileClientActivity main = SiteScreens.start();

		main.findViewById(R.id.channel_preview_search).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(main.getString(R.string.InvalidSitesNumberSizeMsg), AppFlow.dialogMessage());
		assertNull(SiteScreens.nextScreen(main));
	}

	private static String repeat(char c, int n) {
		char[] chars = new char[n];
		Arrays.fill(chars, c);
		return new String(chars);
	}
}
