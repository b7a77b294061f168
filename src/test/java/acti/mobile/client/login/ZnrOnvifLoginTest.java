package acti.mobile.client.login;

import static acti.mobile.client.AppFlow.dialogMessage;
import static acti.mobile.client.AppFlow.idle;
import static acti.mobile.client.AppFlow.layout;
import static acti.mobile.client.AppFlow.next;
import static acti.mobile.client.AppFlow.open;
import static acti.mobile.client.AppFlow.start;
import static acti.mobile.client.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.RTSPStreamParameter;
import acti.data.struct.SitesListData;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.onvif.RecordingItem;
import acti.tool.view.ClearableEditText;
import standin.StandInServer;
import standin.World;

/** Logging in to a ZNR site (to view selection) and to an ONVIF camera site (to live view). */
@RunWith(RobolectricTestRunner.class)
public class ZnrOnvifLoginTest {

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
	public void znrLogsInToViewSelection() {
		MainMobileClientActivity main = start();
		addSite(main, "ZNR1", "/api/v1/system/deviceinfo");
		server.clearLog("ZNR1");
		Intent next = tapRow(main, 0);
		assertNotNull("no screen opened; dialog: " + dialogMessage(), next);
		assertEquals(ViewSelectionActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(server.log("ZNR1").toString(), answered("ZNR1", "GET /api/v1/channels/detailinfos 200"));
		assertTrue(answered("ZNR1", "GET /api/v1/channels/2/ptz/permission 599"));
		assertTrue(answered("ZNR1", "GET /api/v1/channels/1/ptz/patrols 200"));
		assertTrue(answered("ZNR1", "GET /api/v1/alarm/outputs 200"));
	}

	@Test
	public void onvifCameraLogsInToLiveView() {
		MainMobileClientActivity main = start();
		addSite(main, "ONVIF1", "/onvif/media_service");
		server.clearLog("ONVIF1");
		Intent next = tapRow(main, 0);
		assertNotNull("no screen opened; dialog: " + dialogMessage(), next);
		assertEquals(DetailView.class.getName(), next.getComponent().getClassName());
		assertTrue(server.log("ONVIF1").toString(), answered("ONVIF1", "POST /onvif/ptz_service 200 ", "<GetPresetTours"));
		assertTrue(answered("ONVIF1", "POST /onvif/replay_service 200 ", "<GetReplayUri"));
		assertTrue(answered("ONVIF1", "POST /onvif/media_service 200 ", "<GetStreamUri"));
	}

	@Test
	public void onvifDigitalInputsAreReadAfterTheDigestChallenge() {
		OnvifDeviceConnectionHandler handler = onvif1();
		HashMap<String, String> services = new HashMap<>();
		services.put("http://www.onvif.org/ver10/deviceIO/wsdl", "onvif/deviceio_service");
		OnvifDeviceModel.getInstance().setServiceMap(services);
		List<String> heard = new CopyOnWriteArrayList<>();
		handler.getDigitalInputs((action, code, result) -> heard.add(action + " " + code));
		waitFor(() -> !heard.isEmpty());
		idle(300);
		assertEquals(List.of("GetDigitalInputs 200"), heard);
		assertEquals(List.of("DI_1"), OnvifDeviceModel.getInstance().getDiList());
	}

	@Test
	public void requestsToAnUnreachableOnvifDeviceReportAFailure() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		OnvifDeviceConnectionHandler handler = OnvifDeviceConnectionHandler.getInstance();
		handler.init("127.0.0.1", String.valueOf(port), "admin", "123456");
		SitesListData site = new SitesListData();
		site.LoginHost = "127.0.0.1";
		DataManager.getInstance().setSitesListData(site);
		HashMap<String, String> services = new HashMap<>();
		services.put("http://www.onvif.org/ver10/device/wsdl", "onvif/device_service");
		services.put("http://www.onvif.org/ver10/deviceIO/wsdl", "onvif/deviceio_service");
		services.put("http://www.onvif.org/ver10/search/wsdl", "onvif/search_service");
		services.put("http://www.onvif.org/ver10/events/wsdl", "onvif/event_service");
		services.put("http://www.onvif.org/ver10/media/wsdl", "onvif/media_service");
		services.put("http://www.onvif.org/ver10/replay/wsdl", "onvif/replay_service");
		OnvifDeviceModel.getInstance().setServiceMap(services);
		OnvifDeviceModel.getInstance().setSubscriptionAddr("/onvif/subscription?Idx=1");
		OnvifDeviceModel.getInstance().setRecordingItem(List.of(recording("Recording_1")));
		assertEquals("GetMediaProfiles -1", firstAnswer(handler::getDeviceMediaProfile));
		assertEquals("GetRecordings -1", firstAnswer(handler::getRecordings));
		assertEquals("GetDeviceReplayUri -1", firstAnswer(l -> handler.getDeviceReplayUri(l, "Recording_1")));
		assertEquals("FindEvents -1", firstAnswer(l -> handler.findEvents(l, "Recording_1", 1700000000L, 0)));
		assertEquals("GetAudioOutputs -1", firstAnswer(handler::getAudioOutputs));
		assertEquals("GetRecordingInformation -1", firstAnswer(l -> handler.getRecordingInformation(l, "Recording_1")));
		assertEquals("GetCurrentTime -1", firstAnswer(l -> handler.getCurrentTime(l, "")));
		assertEquals("CreatePullPointSubscription -1", firstAnswer(handler::createSubscription));
		assertEquals("PullMessages -1", firstAnswer(l -> {
			handler.setListener(l);
			handler.pullMessages(new RTSPStreamParameter());
		}));
	}

	@Test
	public void onvifRequestsThatTheDeviceRefusesReportItsStatus() {
		OnvifDeviceConnectionHandler handler = onvif1();
		HashMap<String, String> services = new HashMap<>();
		services.put("http://www.onvif.org/ver10/media/wsdl", "onvif/device_service");
		services.put("http://www.onvif.org/ver10/replay/wsdl", "onvif/replay_service");
		OnvifDeviceModel.getInstance().setServiceMap(services);
		OnvifDeviceModel.getInstance().setRecordingItem(List.of(recording("Recording_9")));
		assertEquals("GetMediaProfiles 500", firstAnswer(handler::getDeviceMediaProfile));
		assertEquals("GetDeviceReplayUri 500", firstAnswer(l -> handler.getDeviceReplayUri(l, "Recording_9")));
	}

	/** The connection handler pointed at the stand-in ONVIF1, with no authorization yet. */
	private OnvifDeviceConnectionHandler onvif1() {
		OnvifDeviceConnectionHandler handler = OnvifDeviceConnectionHandler.getInstance();
		handler.init(server.host(), String.valueOf(server.port("ONVIF1")), "admin", "123456");
		handler.setAuthorization("");
		return handler;
	}

	private static RecordingItem recording(String token) {
		RecordingItem recording = new RecordingItem();
		recording.setRecordingToken(token);
		return recording;
	}

	/** What the listener given to request hears first ("action code"), or "nothing" in 20 s. */
	private static String firstAnswer(Consumer<OnvifRequestListener> request) {
		List<String> heard = new CopyOnWriteArrayList<>();
		request.accept((action, code, result) -> heard.add(action + " " + code));
		waitFor(() -> !heard.isEmpty());
		return heard.isEmpty() ? "nothing" : heard.get(0);
	}

	/** Whether the device logged a request starting with head (method, path, status) whose body holds each of the parts. */
	private boolean answered(String device, String head, String... parts) {
		for (StandInServer.Logged l : server.log(device)) {
			String line = l.toString();
			boolean all = line.startsWith(head);
			for (String part : parts) {
				all &= l.body.contains(part);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	/** Adds a site of the device through "+", the form's Detect (until the device answers lastPath) and Save. */
	private void addSite(MainMobileClientActivity main, String device, String lastPath) {
		main.findViewById(R.id.channel_preview_search).performClick();
		Activity form = open(next(main), SiteEdit.class);
		type(form, R.id.name_edit, device);
		type(form, R.id.host_edit, server.host());
		type(form, R.id.port_edit, String.valueOf(server.port(device)));
		type(form, R.id.account_edit, "admin");
		type(form, R.id.password_edit, "123456");
		form.findViewById(R.id.detect).performClick();
		waitFor(() -> {
			for (StandInServer.Logged l : server.log(device)) {
				if (l.uri.equals(lastPath) && l.status == 200) {
					return dialogMessage() == null;
				}
			}
			return false;
		});
		// Detect goes on after that answer: let it finish before saving.
		idle(1500);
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
		waitFor(() -> nextScreen(main, true) != null || dialogMessage() != null);
		return nextScreen(main, false);
	}

	/** The next screen the activity started, past the permission requests it made. */
	private static Intent nextScreen(Activity activity, boolean peek) {
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		while (intent != null && intent.getComponent() == null) {
			shadowOf(activity).getNextStartedActivity();
			intent = shadowOf(activity).peekNextStartedActivity();
		}
		return peek ? intent : shadowOf(activity).getNextStartedActivity();
	}
}
