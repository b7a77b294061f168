package acti.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Frame;
import acti.data.struct.DataManager;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.tool.demuxer.H264_AAC_MP4_Demuxer;
import acti.tool.recording.AvcEncoder;
import com.zendeza.connection.PushVideoTransfer;
import com.zendeza.connection.Transfer;
import standin.Media;
import standin.StandInServer;

/**
 * Push video from a recorder that registered the phone. Robolectric gives the TextureView no
 * surface and the camera2 session no frames for the encoder's input surface, so the test hands
 * the preview its surface and the encoder the camera's H.264 units.
 */
@RunWith(RobolectricTestRunner.class)
public class PushVideoTest {

	private AppFlow app;

	@Before
	public void start() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		app = new AppFlow();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void pushSendsCameraVideoAndSoundToTheRecorderUntilStopped() throws Exception {
		PushVideo push = open();
		View button = start(push);
		feed(push);
		AppFlow.idle(1000);
		button.performClick();

		Media.Received received = received(app.server);
		// the stand-in reads the upload once the app has closed it
		AppFlow.waitFor(() -> received.uploads.get() == 1 && received.packets.get() > 5);
		assertEquals(1, received.uploads.get());
		assertTrue("video and sound: " + received.packets.get(), received.packets.get() > 5);
	}

	@Test
	public void aVideoFileCutShortStillEndsItsTransfer() throws Exception {
		Path cut = Files.createTempFile("cut", ".mp4");
		Files.write(cut, new byte[] { 0, 0, 0, 8, 'm', 'o', 'o', 'v' });
		List<Integer> pushed = new CopyOnWriteArrayList<>();
		Transfer transfer = new Transfer() {
			@Override
			public int push(Frame frame, boolean waitGroup) {
				pushed.add(frame.type);
				return Connection_Stable;
			}
		};
		new H264_AAC_MP4_Demuxer(cut.toString(), transfer).startDemux();
		AppFlow.waitFor(() -> pushed.contains(201));
		assertTrue("pushed: " + pushed, pushed.contains(201));
	}

	/** Logs in to the recorder, opens its view and the menu's only entry, Push video. */
	private PushVideo open() {
		ChannelPreviewActivity cp = app.all("NVR1", "admin", "123456");
		assertEquals(2, DataManager.getInstance().getSitesListData().isPushVideoRegistration);
		cp.findViewById(R.id.global_menu).performClick();
		return AppFlow.open(AppFlow.next(cp), PushVideo.class);
	}

	/** Gives the preview its surface, taps the push button and waits for the green dot; returns the button. */
	private static View start(PushVideo push) {
		TextureView preview = AppFlow.find(push.getWindow().getDecorView(), TextureView.class);
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
		View button = ((ViewGroup) preview.getParent()).getChildAt(2);
		button.performClick();
		Object dot = field(push, "mStatusDot");
		AppFlow.waitFor(() -> status(dot) == 1);
		assertEquals("connected", 1, status(dot));
		return button;
	}

	/** What the camera would draw into the encoder: parameter sets, a key frame and four more frames. */
	private static void feed(PushVideo push) {
		PushVideoTransfer transfer = (PushVideoTransfer) field(push, "mTransfer");
		AvcEncoder encoder = (AvcEncoder) field(transfer.getVideoRecording(), "mAvcEncoder");
		encoder.offerEncoder(new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce });
		for (int i = 0; i < 5; i++) {
			encoder.offerEncoder(new byte[] { 0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41), 1, 2, 3 });
		}
	}

	/** What the recorder received on the push request the phone made. */
	private static Media.Received received(StandInServer server) {
		String path = "/Media/pushVideo?mobile_uuid=" + DataManager.getInstance().getUUID() + "&";
		AppFlow.waitFor(() -> server.log("NVR1").stream().anyMatch(l -> l.uri.startsWith(path)));
		String uri = server.log("NVR1").stream().filter(l -> l.uri.startsWith(path)).findFirst().get().uri;
		return Media.received(server.world().device("NVR1"), "push", uri.substring(uri.indexOf('?') + 1));
	}

	private static int status(Object dot) {
		try {
			Method m = dot.getClass().getDeclaredMethod("getStatus");
			m.setAccessible(true);
			return (Integer) m.invoke(dot);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
