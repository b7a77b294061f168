package acti.mobile.client.login;

import static acti.mobile.client.AppFlow.dialogMessage;
import static acti.mobile.client.AppFlow.layout;
import static acti.mobile.client.AppFlow.next;
import static acti.mobile.client.AppFlow.open;
import static acti.mobile.client.AppFlow.start;
import static acti.mobile.client.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.tool.view.ClearableEditText;
import standin.StandInServer;
import standin.World;

/** Logging in to a camera site and a video server site, from the site list to live view. */
@RunWith(RobolectricTestRunner.class)
public class CameraLoginTest {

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
	public void cameraLogsInToLiveView() {
		MainMobileClientActivity main = start();
		addSite(main, "CAM1");
		Intent next = tapRow(main, 0);
		assertNotNull("no screen opened; dialog: " + dialogMessage() + "; server: " + commands("CAM1"), next);
		assertEquals(DetailView.class.getName(), next.getComponent().getClassName());
		Device camera = (Device) DataManager.getInstance().getElementList().get(0);
		assertEquals("KCM-5611", camera.getName());
		assertEquals("Gate", camera.getPTZPresets().get(1).Name);
		assertEquals("8", camera.getPanSpeedRange_Max());
		assertTrue(commands("CAM1").containsAll(List.of("SYSTEM_INFO", "GPS_LOCATION", "PORT_INFO", "PRESET_LIST",
				"PRESET_TOUR_INFO=1", "MOTION_CONFIG", "DIO_PORT_CONFIG", "PLAYBACK_TEST", "DISK_STATE", "PTZ_MAX_SPEED")));
	}

	@Test
	public void videoServerLogsInToLiveViewOfItsChannel() {
		MainMobileClientActivity main = start();
		addSite(main, "VS1");
		Intent next = tapRow(main, 0);
		assertNotNull("no screen opened; dialog: " + dialogMessage() + "; server: " + commands("VS1"), next);
		assertEquals(DetailView.class.getName(), next.getComponent().getClassName());
		assertEquals(4, DataManager.getInstance().getVideoServer().channels);
		assertEquals("ACD-2200", ((Device) DataManager.getInstance().getElementList().get(0)).getName());
		assertTrue(commands("VS1").containsAll(List.of("CHANNEL=1&PORT_INFO", "CHANNEL=1&SYSTEM_INFO",
				"CHANNEL=ALL&DIO_PORT_BINDING", "CHANNEL=1&PLAYBACK_TEST")));
	}

	@Test
	public void videoServerChannelWithObjectMotionAsksForItsExcludeRegions() throws Exception {
		restartServer(text -> text.replace("camera 1 name=\"Yard channel 1\"", "camera 1 objmotion=1 name=\"Yard channel 1\""));
		MainMobileClientActivity main = start();
		addSite(main, "VS1");
		assertNotNull("no screen opened; server: " + commands("VS1"), tapRow(main, 0));
		assertTrue(commands("VS1").toString(), commands("VS1").containsAll(List.of("CHANNEL=1&OBJ_MOTION_REGIONS", "CHANNEL=1&OBJ_MOTION_EXCLUDE_REGIONS")));
	}

	@Test
	public void oldCameraTakesItsNameFromTheOemInfo() throws Exception {
		restartServer(text -> text + "\ndevice CAM2 kind=Cam auth=basic model=CAM6610 firmware=V3-Official-2505C-NB oem=\"Site Cam 6610\"\n"
				+ "account admin pw=123456 admin=1\ncamera 1 name=Hall\n");
		MainMobileClientActivity main = start();
		addSite(main, "CAM2");
		Intent next = tapRow(main, 0);
		assertNotNull("no screen opened; dialog: " + dialogMessage() + "; server: " + commands("CAM2"), next);
		assertEquals("Site Cam 6610", ((Device) DataManager.getInstance().getElementList().get(0)).getName());
		assertTrue(commands("CAM2").contains("OEM_INFO"));
	}

	@Test
	public void aDeviceSiteThatAnswersNoLoginEndsWithAMessage() throws Exception {
		restartServer(text -> text + "\ndevice WEB1 kind=NotificationServer auth=none\n");
		MainMobileClientActivity main = start();
		main.findViewById(R.id.channel_preview_search).performClick();
		Activity form = open(next(main), SiteEdit.class);
		form.findViewById(R.id.type_frame).performClick();
		ShadowLooper.idleMainLooper();
		ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
		ShadowLooper.idleMainLooper();
		type(form, R.id.name_edit, "WEB1");
		type(form, R.id.host_edit, server.host());
		type(form, R.id.port_edit, String.valueOf(server.port("WEB1")));
		type(form, R.id.account_edit, "admin");
		type(form, R.id.password_edit, "123456");
		form.findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertNull(tapRow(main, 0));
		assertNotNull("no message after " + server.log("WEB1").size() + " requests", dialogMessage());
	}

	/** Restarts the stand-in server on the data file as edit changes it. */
	private void restartServer(UnaryOperator<String> edit) throws Exception {
		server.stop();
		String text = new String(Files.readAllBytes(Paths.get("stubs/standin/world.txt")), StandardCharsets.UTF_8);
		server = StandInServer.start(World.parse(edit.apply(text), System.currentTimeMillis()), true);
	}

	/** The CGI commands a device answered with 200, without the path and credentials. */
	private List<String> commands(String device) {
		return server.log(device).stream().filter(l -> l.status == 200 && l.uri.contains("?"))
				.map(l -> l.uri.substring(l.uri.indexOf('?') + 1).replaceFirst("^USER=[^&]*&PWD=[^&]*&", ""))
				.collect(Collectors.toList());
	}

	/** Adds a site through "+", the form's Detect and Save, as a user does. */
	private void addSite(MainMobileClientActivity main, String name) {
		main.findViewById(R.id.channel_preview_search).performClick();
		Activity form = open(next(main), SiteEdit.class);
		type(form, R.id.name_edit, name);
		type(form, R.id.host_edit, server.host());
		type(form, R.id.port_edit, String.valueOf(server.port(name)));
		type(form, R.id.account_edit, "admin");
		type(form, R.id.password_edit, "123456");
		form.findViewById(R.id.detect).performClick();
		android.app.FragmentManager fragments = form.getFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
		waitFor(() -> !server.log(name).isEmpty() && fragments.findFragmentByTag("CancelProgressDialogFragment") == null
				&& form.findViewById(R.id.apply).isEnabled() && dialogMessage() == null);
		form.findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
		server.clearLog(name);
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
		Intent[] screen = new Intent[1];
		waitFor(() -> {
			for (Intent i = shadowOf(main).getNextStartedActivity(); i != null && screen[0] == null; i = shadowOf(main).getNextStartedActivity()) {
				screen[0] = i.getComponent() == null ? null : i;
			}
			return screen[0] != null || dialogMessage() != null;
		});
		return screen[0];
	}
}
