package acti.tool.stream.shadow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

import acti.tool.stream.ActiStream;

/**
 * Robolectric stand-in for the native stream libraries behind ActiStream. The libraries are not
 * loaded; each init* call hands back a new, empty handle, and a connection attempt waits
 * CONNECT_ATTEMPT_MILLIS and fails, as no stream source is reachable through it. Teardown calls
 * have nothing to release. Native methods not listed here answer Robolectric's defaults
 * (0, false, null).
 */
@Implements(ActiStream.class)
public class ShadowActiStream {

	/** How long one failed connection attempt takes, so the callers' retry loops do not spin. */
	public static final long CONNECT_ATTEMPT_MILLIS = 200;

	@Implementation
	protected static void __staticInitializer__() {
	}

	private static ByteBuffer newHandle() {
		return ByteBuffer.allocate(0);
	}

	@Implementation
	protected ByteBuffer initTCP20Preview(String ip, String id, String pwd, int port, long size, long queue, long res, short br, byte protocol) {
		return newHandle();
	}

	@Implementation
	protected ByteBuffer initCameraAudioTalkTransfer(String ip, String id, String pwd, long size, short port) {
		return newHandle();
	}

	@Implementation
	protected ByteBuffer initAudioTalkTransfer(String ip, String id, String pwd, String path, long size, short port, long queue) {
		return newHandle();
	}

	@Implementation
	protected ByteBuffer initOnvifAudioTalkTransfer(String ip, String user, String password, String path, long size, short port) {
		return newHandle();
	}

	@Implementation
	protected ByteBuffer initHttpPreview(String ip, String id, String pwd, String path, long size, short br, boolean isPost, long queue) {
		return newHandle();
	}

	@Implementation
	protected ByteBuffer initRTSPPreview(String ip, String id, String pwd, long size, long queue, byte ver, short br, String path, byte streamID) {
		return newHandle();
	}

	@Implementation
	protected ByteBuffer initRTMPPreview(short br) {
		return newHandle();
	}

	@Implementation
	protected ByteBuffer initPushVideoTransfer(String ip, String id, String pwd, String path, long size, short port, long queue) {
		return newHandle();
	}

	@Implementation
	protected boolean connect(ByteBuffer obj) {
		try {
			Thread.sleep(CONNECT_ATTEMPT_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	@Implementation
	protected boolean startStreaming(ByteBuffer obj) {
		return false;
	}

	@Implementation
	protected void stopStreaming(ByteBuffer obj) {
	}

	@Implementation
	protected void disconnect(ByteBuffer obj) {
	}

	@Implementation
	protected void codecRelease(ByteBuffer obj) {
	}

	@Implementation
	protected void audioCodecRelease(ByteBuffer obj) {
	}

	@Implementation
	protected void exit(ByteBuffer obj) {
	}
}
