package acti.mobile.client.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.VideoServer;
import acti.mobile.client.AppFlow;
import acti.tool.db.SiteDBHelper;

@RunWith(RobolectricTestRunner.class)
public class EditDeleteSiteTest {

	@Test
	public void editedSiteKeepsItsRowWithTheNewValues() {
		MainMobileClientActivity main = SiteScreens.start();
		SiteScreens.addSite(main, "Lobby", "10.1.2.3", "80");

		SiteScreens.tapSwipeButton(main, 0, main.getString(R.string.edit_sites));
		Activity form = SiteScreens.openForm(main).get();
		assertEquals(form.getString(R.string.EditSiteStatusStr), ((TextView) form.findViewById(R.id.EditTextModeTitle)).getText().toString());
		assertEquals("Lobby", SiteScreens.text(form, R.id.name_edit));
		assertEquals("10.1.2.3", SiteScreens.text(form, R.id.host_edit));
		assertEquals("123456", SiteScreens.text(form, R.id.password_edit));

		SiteScreens.type(form, R.id.name_edit, "Front door");
		SiteScreens.type(form, R.id.port_edit, "8080");
		SiteScreens.save(form);
		SiteScreens.returnToList(main, form);

		assertEquals(Arrays.asList("Front door"), SiteScreens.rowNames(main));
		SiteScreens.tapSwipeButton(main, 0, main.getString(R.string.edit_sites));
		assertEquals("8080", SiteScreens.text(SiteScreens.openForm(main).get(), R.id.port_edit));
	}

	@Test
	public void editRefusesOnlyAnotherSitesNameOrHostAndPort() {
		MainMobileClientActivity main = SiteScreens.start();
		SiteScreens.addSite(main, "Lobby", "10.1.2.3", "80");
		SiteScreens.addSite(main, "Hall", "10.1.2.4", "80");

		SiteScreens.tapSwipeButton(main, 1, main.getString(R.string.edit_sites));
		Activity form = SiteScreens.openForm(main).get();
		SiteScreens.type(form, R.id.name_edit, "Lobby");
		SiteScreens.save(form);
		assertEquals(form.getString(R.string.InvalidDuplicateErrorMsg), AppFlow.dialogMessage());
		SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		SiteScreens.type(form, R.id.name_edit, "Hall");
		SiteScreens.type(form, R.id.host_edit, "10.1.2.3");
		SiteScreens.save(form);
		assertEquals(form.getString(R.string.InvalidDuplicateHostPortErrorMsg), AppFlow.dialogMessage());
		SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		SiteScreens.type(form, R.id.host_edit, "10.1.2.4");
		SiteScreens.type(form, R.id.account_edit, "operator");
		SiteScreens.save(form);
		assertTrue(form.isFinishing());
	}

	@Test
	public void deletedSiteLeavesTheList() {
		MainMobileClientActivity main = SiteScreens.start();
		SiteScreens.addSite(main, "Lobby", "10.1.2.3", "80");

		SiteScreens.tapSwipeButton(main, 0, main.getString(R.string.del_sites));
		assertTrue(AppFlow.dialogMessage().endsWith("Lobby?"));
		SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Collections.emptyList(), SiteScreens.rowNames(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tips_tx).getVisibility());
	}

	@Test
	public void cancelledDeleteKeepsTheSite() {
		MainMobileClientActivity main = SiteScreens.start();
		SiteScreens.addSite(main, "Lobby", "10.1.2.3", "80");

		SiteScreens.tapSwipeButton(main, 0, main.getString(R.string.del_sites));
		SiteScreens.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);

		assertEquals(Arrays.asList("Lobby"), SiteScreens.rowNames(main));
	}

	@Test
	public void receivingSitesThatNeedNoUnsubscribeAreDeletedAtOnce() {
		SiteDBHelper db = new SiteDBHelper(RuntimeEnvironment.getApplication());
		db.insert(receivingSite("Recorder", "NVR/false", "server-uuid"), new VideoServer());
		db.insert(receivingSite("Encoder ch1", "VideoServer/false", "arn:topic:encoder"), new VideoServer());
		db.insert(receivingSite("Encoder ch2", "VideoServer/false", "arn:topic:encoder"), new VideoServer());
		db.close();
		MainMobileClientActivity main = SiteScreens.start();

		SiteScreens.tapSwipeButton(main, 0, main.getString(R.string.del_sites));
		SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		SiteScreens.tapSwipeButton(main, 0, main.getString(R.string.del_sites));
		SiteScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("Encoder ch2"), SiteScreens.rowNames(main));
	}

	private static ContentValues receivingSite(String name, String typeId, String arn) {
		ContentValues row = new ContentValues();
		row.put("NAME", name);
		row.put("HOST", "10.1.2.3");
		row.put("PORT", "80");
		row.put("TYPE_ID", typeId);
		row.put("ALLOW_NOTIFI", "true");
		row.put("SUBSCRIPTIONARN", arn);
		return row;
	}
}
