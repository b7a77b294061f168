package acti.mobile.client.login;

import static acti.mobile.client.AppFlow.dialogMessage;
import static acti.mobile.client.AppFlow.layout;
import static acti.mobile.client.AppFlow.next;
import static acti.mobile.client.AppFlow.open;
import static acti.mobile.client.AppFlow.start;
import static acti.mobile.client.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import com.zendeza.data.CodeTable;

import acti.data.struct.DataManager;
import acti.mobile.client.ViewSelectionActivity;
import acti.tool.view.ClearableEditText;
import standin.StandInServer;
import standin.World;

/** Logging in to a recorder site of each server type, from the site list to view selection, and the login errors. */
@RunWith(RobolectricTestRunner.class)
public class RecorderLoginTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
	}

	@After
	public void stopServer() {
		if (!server.stopped()) {
			server.stop();
		}
	}

	@Test
	public void nvrRegistersThePhoneAndLoadsItsViews() {
		assertViewSelection(login("NVR1", "admin", "123456"));
		List<String> got = requests("NVR1");
		assertTrue(got.toString(), got.contains("POST /Media/Mobile/Register 204"));
		assertTrue(got.toString(), got.contains("GET /Media/Config/Views 200"));
		assertEquals(3, DataManager.getInstance().getViews().size());
	}

	@Test
	public void cmsLoadsItsSourcesThroughTheNetworkBinding() {
		assertViewSelection(login("CMS1", "admin", "123456"));
		List<String> got = requests("CMS1");
		assertTrue(got.toString(), got.indexOf("GET /Media/Config/NetworkBindings 200") < got.indexOf("GET /Media/Config/Sources 200"));
		assertEquals(2, DataManager.getInstance().getSourceSize());
	}

	@Test
	public void enrG2TakesItsViewsFromTheEnrViewList() {
		assertViewSelection(login("ENR1", "admin", "123456"));
		List<String> got = requests("ENR1");
		assertTrue(got.toString(), got.contains("GET /Media/Config/ENRViews 200"));
		assertFalse(got.toString(), got.contains("POST /Media/Mobile/Register 204"));
	}

	@Test
	public void otherEnrTakesItsViewsFromViewGroupsAndViews() {
		server.world().device("ENR1").line.attrs.put("product", "ENR-G1");
		assertViewSelection(login("ENR1", "admin", "123456"));
		List<String> got = requests("ENR1");
		assertTrue(got.toString(), got.indexOf("GET /Media/Config/ViewGroups 200") < got.indexOf("GET /Media/Config/Views 200"));
		assertFalse(got.toString(), got.contains("GET /Media/Config/ENRViews 200"));
	}

	@Test
	public void bksLoadsItsSourcesWithoutANetworkBinding() {
		assertViewSelection(login("BKS1", "admin", "123456"));
		List<String> got = requests("BKS1");
		assertTrue(got.toString(), got.contains("GET /Media/Config/Sources 200"));
		assertFalse(got.toString(), got.contains("GET /Media/Config/NetworkBindings 200"));
		assertEquals(1, DataManager.getInstance().getSourceSize());
	}

	@Test
	public void ercGoesFromItsDevicesToItsLocation() {
		assertViewSelection(login("ERC1", "admin", "123456"));
		List<String> got = requests("ERC1");
		assertEquals("GET /Media/System/Config 200", got.get(got.indexOf("GET /Media/Config/Devices 200") + 1));
		assertEquals(2, DataManager.getInstance().getDeviceConfig().size());
	}

	@Test
	public void wrongPasswordCountsDownToTheLockOnAnNvrAndIsRejectedElsewhere() {
		MainMobileClientActivity main = start();
		addSite(main, "NVR1", server.port("NVR1"), "admin", "wrong");
		assertEquals("Account/password mismatch, 4 time(s) left.", tapRowForMessage(main, 0));
		for (int i = 0; i < 3; i++) {
			tapRowForMessage(main, 0);
		}
		assertEquals("Account/password mismatch, 1 time(s) left.", lastMessage);
		assertEquals(main.getString(R.string.accountlockedStr), tapRowForMessage(main, 0));

		addSite(main, "ENR1", server.port("ENR1"), "admin", "wrong");
		assertEquals(main.getString(R.string.loginfailContentMsgStr), tapRowForMessage(main, 1));
	}

	@Test
	public void eachRefusalCodeShowsItsMessage() {
		MainMobileClientActivity main = start();
		addSite(main, "NVR1", server.port("NVR1"), "busy", "busy1");
		Object[][] cases = {
				{1006, main.getString(R.string.loginMaximumConnectionsfailMsgStr) + " (1006)"},
				{1012, main.getString(R.string.invalidloginStr)},
				{1013, main.getString(R.string.invalidloginStr)},
				{1014, main.getString(R.string.notpermittedlocationStr)},
				{90001, main.getString(R.string.SystemBusyMsgStr)},
				{201, main.getString(R.string.SystemBusyMsgStr)},
				{1020, main.getString(R.string.loginNetworkfailMsgStr) + " (1020)"},
		};
		for (Object[] c : cases) {
			server.world().device("NVR1").account("busy").refuse = (Integer) c[0];
			assertEquals("code " + c[0], c[1], tapRowForMessage(main, 0));
		}
	}

	@Test
	public void aServerWithoutUuidFailsThePhoneRegistrationWithAMessage() {
		server.world().device("NVR1").line.attrs.remove("uuid");
		MainMobileClientActivity main = start();
		addSite(main, "NVR1", server.port("NVR1"), "admin", "123456");
		assertEquals(main.getString(R.string.loginNetworkfailMsgStr) + " (" + CodeTable.GET_SYSTEM_CONFIG_ERROR + ")", tapRowForMessage(main, 0));
	}

	@Test
	public void aServerThatDoesNotAnswerShowsTheNetworkFailure() {
		MainMobileClientActivity main = start();
		addSite(main, "NVR1", server.port("NVR1"), "admin", "123456");
		server.stop();
		assertEquals(main.getString(R.string.loginNetworkfailMsgStr) + " (" + CodeTable.GET_PRODUCT_INFO_ERROR + ")", tapRowForMessage(main, 0));
	}

	private Intent login(String device, String account, String password) {
		MainMobileClientActivity main = start();
		addSite(main, device, server.port(device), account, password);
		server.clearLog(device);
		return tapRow(main, 0);
	}

	private static void assertViewSelection(Intent next) {
		assertNotNull("no screen opened; dialog: " + dialogMessage(), next);
		assertEquals(ViewSelectionActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The authenticated requests a device received, as "METHOD path status". */
	private List<String> requests(String device) {
		List<String> out = new ArrayList<>();
		for (StandInServer.Logged l : server.log(device)) {
			if (l.status != 401) {
				int q = l.uri.indexOf('?');
				out.add(l.method + " " + (q < 0 ? l.uri : l.uri.substring(0, q)) + " " + l.status);
			}
		}
		return out;
	}

	/** Adds a site through "+", the form's Detect and Save, as a user does. */
	private void addSite(MainMobileClientActivity main, String name, int port, String account, String password) {
		main.findViewById(R.id.channel_preview_search).performClick();
		Activity form = open(next(main), SiteEdit.class);
		type(form, R.id.name_edit, name);
		type(form, R.id.host_edit, server.host());
		type(form, R.id.port_edit, String.valueOf(port));
		type(form, R.id.account_edit, account);
		type(form, R.id.password_edit, password);
		form.findViewById(R.id.detect).performClick();
		android.app.FragmentManager fragments = form.getFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
		waitFor(() -> fragments.findFragmentByTag("CancelProgressDialogFragment") == null);
		assertNull(dialogMessage());
		form.findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity form, int id, String text) {
		((ClearableEditText) form.findViewById(id)).getEditText().setText(text);
	}

	/** Taps a row of the site list and waits for the login to end; returns the screen it opened, or null. */
	private static Intent tapRow(MainMobileClientActivity main, int position) {
		RecyclerView list = main.findViewById(R.id.main_recyclerview);
		layout(main);
		list.getChildAt(position).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || dialogMessage() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	private String lastMessage;

	/** Taps a row, waits for the login's message, closes it and returns its text. */
	private String tapRowForMessage(MainMobileClientActivity main, int position) {
		Intent next = tapRow(main, position);
		assertNull(next);
		lastMessage = dialogMessage();
		assertNotNull("no message", lastMessage);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return lastMessage;
	}
}
