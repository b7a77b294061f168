package acti.tool.stream.shadow;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import acti.tool.stream.ActiStream;
import standin.Media;

/**
 * Robolectric stand-in for the native stream libraries behind ActiStream: plain Java, no codec.
 * Each init* call keeps where to connect on a new handle. connect opens an HTTP request to the
 * host and port given, at the path given (for RTSP the play path, or the host, port and path of
 * an absolute {@code rtsp://} play address, sent with header
 * {@code X-Standin-Rtsp: 1} and the setParam values as {@code X-Standin-<key>} headers; for the
 * camera's TCP stream {@code /Media/Streaming?channel=&streamid=}), with Basic credentials;
 * startStreaming reads the status (kept for getStatusCode). Frames come in the stand-in server's
 * framing (standin.Media: multipart parts of JPEG video and DI, motion, sound and IVS states);
 * getNextFrame reads one, decode paints the JPEG's pixels into the caller's bitmap, and the
 * getters report its size, time, stream id and states. Talk and push data are posted as packets
 * of a 4-byte length, an 8-byte time and the data. Export writes the frames as read, in the same
 * framing, to the file opened.
 * <p>
 * The shadow keeps no static state: its package is instrumented with acti.tool.stream, and a
 * static initializer of its own would clash with {@code __staticInitializer__} below.
 */
@Implements(ActiStream.class)
public class ShadowActiStream {

	private final Map<ByteBuffer, Conn> conns = Collections.synchronizedMap(new IdentityHashMap<>());

	/** A frame read from the server. */
	private static final class Frame {
		final int width;
		final int height;
		final int[] pixels;
		final long time;
		final byte streamId;
		final byte[] raw;

		Frame(int width, int height, int[] pixels, long time, byte streamId, byte[] raw) {
			this.width = width;
			this.height = height;
			this.pixels = pixels;
			this.time = time;
			this.streamId = streamId;
			this.raw = raw;
		}
	}

	/** What a handle stands for: where to connect, the connection, and what was read. */
	private static final class Conn {
		final String user;
		final String password;
		String host;
		int port;
		String path;
		final boolean post;
		final boolean upload;
		final boolean rtsp;
		final boolean ssl;
		final int timeoutMillis;
		final Map<String, String> params = new LinkedHashMap<>();
		HttpURLConnection http;
		InputStream in;
		DataOutputStream out;
		volatile int status;
		final LinkedBlockingDeque<Frame> video = new LinkedBlockingDeque<>();
		volatile Frame last;
		volatile long time;
		volatile boolean ended;
		volatile boolean decodeEnabled = true;
		final byte[] di = new byte[17];
		final byte[] motion = new byte[16];
		final byte[] pir = new byte[1];
		final byte[] sound = new byte[1];
		final byte[] ivs = new byte[5];
		byte ivsEvent;
		OutputStream exportFile;

		Conn(String user, String password, String host, int port, String path, boolean post, boolean upload, boolean rtsp,
				boolean ssl, int timeoutSeconds) {
			this.user = user;
			this.password = password;
			this.host = host;
			this.port = port;
			this.path = path;
			this.post = post;
			this.upload = upload;
			this.rtsp = rtsp;
			this.ssl = ssl;
			this.timeoutMillis = Math.max(1, timeoutSeconds) * 1000;
		}
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	private ByteBuffer handle(Conn c) {
		ByteBuffer h = ByteBuffer.allocate(0);
		conns.put(h, c);
		return h;
	}

	private Conn conn(ByteBuffer h) {
		return h == null ? null : conns.get(h);
	}

	// The parameters are named for what the callers pass; the ActiStream declarations name the
	// same slots (ip, id, pwd, ...).

	@Implementation
	protected ByteBuffer initHttpPreview(String account, String password, String host, String path, long port, short timeoutSeconds, boolean isPost, long ssl) {
		return handle(new Conn(account, password, host, (int) port, path, isPost, false, false, ssl == 1, timeoutSeconds));
	}

	@Implementation
	protected ByteBuffer initTCP20Preview(String account, String password, String host, int channel, long httpPort, long streamingPort, long controlPort, short timeoutSeconds, byte streamId) {
		return handle(new Conn(account, password, host, (int) httpPort, "/Media/Streaming?channel=" + channel + "&streamid=" + streamId, false, false, false,
				false, timeoutSeconds));
	}

	@Implementation
	protected ByteBuffer initRTSPPreview(String account, String password, String host, long rtspPort, long controlPort, byte streamId, short timeoutSeconds, String playRate, byte protocol) {
		Conn c = new Conn(account, password, host, (int) rtspPort, "/", false, false, true, false, timeoutSeconds);
		c.params.put("Stream-Id", String.valueOf(streamId));
		if (playRate != null && !playRate.isEmpty()) {
			c.params.put("ReplayScale", playRate);
		}
		return handle(c);
	}

	@Implementation
	protected ByteBuffer initAudioTalkTransfer(String account, String password, String host, String path, long port, short timeoutSeconds, long ssl) {
		return handle(new Conn(account, password, host, (int) port, path, true, true, false, ssl == 1, timeoutSeconds));
	}

	@Implementation
	protected ByteBuffer initCameraAudioTalkTransfer(String account, String password, String host, long port, short timeoutSeconds) {
		return handle(new Conn(account, password, host, (int) port, "/Media/AudioTransfer", true, true, false, false, timeoutSeconds));
	}

	@Implementation
	protected ByteBuffer initOnvifAudioTalkTransfer(String account, String password, String host, String path, long port, short timeoutSeconds) {
		return handle(new Conn(account, password, host, (int) port, path, true, true, true, false, timeoutSeconds));
	}

	@Implementation
	protected ByteBuffer initPushVideoTransfer(String account, String password, String host, String path, long port, short timeoutSeconds, long ssl) {
		return handle(new Conn(account, password, host, (int) port, path, true, true, false, ssl == 1, timeoutSeconds));
	}

	@Implementation
	protected void setRTSPPlayFileName(ByteBuffer obj, String playFile) {
		Conn c = conn(obj);
		if (c != null && playFile != null && playFile.startsWith("rtsp://")) {
			// an absolute play address names its own host and port, as an RTSP request's does
			URI u = URI.create(playFile);
			c.host = u.getHost();
			c.port = u.getPort() < 0 ? 554 : u.getPort();
			playFile = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
		}
		if (c != null) {
			c.path = playFile == null || playFile.isEmpty() ? "/" : playFile.startsWith("/") ? playFile : "/" + playFile;
		}
	}

	@Implementation
	protected void setRTSPPlayrate(ByteBuffer obj, String playrate) {
		setParam(obj, "ReplayScale", playrate);
	}

	@Implementation
	protected boolean setParam(ByteBuffer obj, String key, String value) {
		Conn c = conn(obj);
		if (c == null) {
			return false;
		}
		c.params.put(key, value);
		return true;
	}

	@Implementation
	protected boolean connect(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c == null) {
			return false;
		}
		try {
			URL url = new URL((c.ssl ? "https" : "http") + "://" + c.host + ":" + c.port + c.path);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setConnectTimeout(c.timeoutMillis);
			http.setReadTimeout(c.timeoutMillis);
			http.setUseCaches(false);
			http.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((c.user + ":" + c.password).getBytes(StandardCharsets.UTF_8)));
			if (c.rtsp) {
				http.setRequestProperty("X-Standin-Rtsp", "1");
			}
			for (Map.Entry<String, String> p : c.params.entrySet()) {
				http.setRequestProperty("X-Standin-" + p.getKey(), p.getValue());
			}
			if (c.post) {
				http.setRequestMethod("POST");
				http.setDoOutput(true);
				if (c.upload) {
					http.setChunkedStreamingMode(4096);
				} else {
					http.setFixedLengthStreamingMode(0);
				}
			}
			http.connect();
			c.http = http;
			c.status = 0;
			c.ended = false;
			if (c.upload) {
				c.out = new DataOutputStream(http.getOutputStream());
			}
			return true;
		} catch (IOException e) {
			pause(200);
			return false;
		}
	}

	@Implementation
	protected boolean startStreaming(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c == null || c.http == null) {
			return false;
		}
		if (c.upload) {
			return true;
		}
		try {
			if (c.post) {
				c.http.getOutputStream().close();
			}
			c.status = c.http.getResponseCode();
			if (c.status != 200) {
				pause(200);
				return false;
			}
			c.in = c.http.getInputStream();
			return true;
		} catch (IOException e) {
			pause(200);
			return false;
		}
	}

	@Implementation
	protected int getNextFrame(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c == null || c.in == null) {
			return ActiStream.FRAME_FAIL;
		}
		try {
			Map<String, String> headers = readPart(c.in);
			if (headers == null) {
				c.ended = true;
				return ActiStream.FRAME_FAIL;
			}
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0").trim())];
			readFully(c.in, body);
			String type = headers.getOrDefault("x-frame-type", "");
			String state = headers.getOrDefault("x-state", "");
			switch (type) {
			case "video": {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(body));
				if (img == null) {
					return 0;
				}
				int w = img.getWidth();
				int h = img.getHeight();
				Frame f = new Frame(w, h, img.getRGB(0, 0, w, h, null, 0, w), Long.parseLong(headers.getOrDefault("x-frame-time", "0").trim()),
						Byte.parseByte(headers.getOrDefault("x-stream-id", "0").trim()), isExport(c) ? part(headers, body) : null);
				c.last = f;
				c.video.offer(f);
				while (!isExport(c) && c.video.size() > 30) {
					c.video.pollFirst();
				}
				return ActiStream.VIDEO_FRAME;
			}
			case "di":
				copy(state, c.di);
				return ActiStream.DI_CHANGE;
			case "motion":
				copy(state, c.motion);
				copy(headers.getOrDefault("x-pir", ""), c.pir);
				return ActiStream.MOTION_CHANGE;
			case "sound":
				copy(state, c.sound);
				return ActiStream.SOUND_DETECTED;
			case "ivs":
				copy(state, c.ivs);
				c.ivsEvent = (byte) Integer.parseInt(headers.getOrDefault("x-event", "0").trim());
				return ActiStream.IVS_CHANGE;
			default:
				return 0;
			}
		} catch (IOException | RuntimeException e) {
			c.ended = true;
			return ActiStream.FRAME_FAIL;
		}
	}

	private static boolean isExport(Conn c) {
		return c.post && c.path.startsWith("/Media/Export") || c.path.contains("GET_RECORDING") || c.params.containsKey("ReplayEndTime");
	}

	@Implementation
	protected int getExportFrame(ByteBuffer obj) {
		Conn c = conn(obj);
		int r;
		do {
			r = getNextFrame(obj);
		} while (r != ActiStream.VIDEO_FRAME && r != ActiStream.FRAME_FAIL);
		if (r == ActiStream.FRAME_FAIL && c != null && c.last == null) {
			return -3;
		}
		return r;
	}

	@Implementation
	protected int initCodec(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null && c.last != null) {
			return ActiStream.INIT_CODEC_SUUCESS;
		}
		pause(20);
		return ActiStream.INIT_CODEC_ERROR_NO_CONTENT;
	}

	@Implementation
	protected int decode(Bitmap bitmap, boolean isShowIframe, ByteBuffer obj) {
		Conn c = conn(obj);
		if (c == null) {
			return 1;
		}
		Frame f;
		try {
			f = c.video.pollFirst(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return ActiStream.ERROR_NO_CONTENT;
		}
		if (f == null) {
			return ActiStream.ERROR_NO_CONTENT;
		}
		if (!c.decodeEnabled) {
			c.time = f.time;
			return ActiStream.NO_DISPLAY;
		}
		if (bitmap == null || bitmap.getWidth() != f.width || bitmap.getHeight() != f.height) {
			c.video.offerFirst(f);
			return ActiStream.ERROR_RESOLUTION;
		}
		bitmap.setPixels(f.pixels, 0, f.width, 0, 0, f.width, f.height);
		c.time = f.time;
		return 0;
	}

	@Implementation
	protected void setEnableDecode(boolean state, ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null) {
			c.decodeEnabled = state;
		}
	}

	@Implementation
	protected void resetQueue(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null) {
			c.video.clear();
		}
	}

	@Implementation
	protected int decodeAudio(byte[] Data, ByteBuffer obj, boolean isSwitch) {
		pause(20);
		return 0;
	}

	@Implementation
	protected int getWidth(ByteBuffer obj) {
		Conn c = conn(obj);
		return c == null || c.last == null ? 0 : c.last.width;
	}

	@Implementation
	protected int getHeight(ByteBuffer obj) {
		Conn c = conn(obj);
		return c == null || c.last == null ? 0 : c.last.height;
	}

	@Implementation
	protected long getFrameTimeSec(ByteBuffer obj) {
		Conn c = conn(obj);
		return c == null ? 0 : c.time / 1000;
	}

	@Implementation
	protected long getFrameTimeUSec(ByteBuffer obj) {
		Conn c = conn(obj);
		return c == null ? 0 : c.time % 1000 * 1000;
	}

	@Implementation
	protected byte getStreamId(ByteBuffer obj) {
		Conn c = conn(obj);
		return c == null || c.last == null ? 0 : c.last.streamId;
	}

	@Implementation
	protected int getStatusCode(ByteBuffer obj) {
		Conn c = conn(obj);
		return c == null ? 0 : c.status;
	}

	@Implementation
	protected void getAllDI(byte[] state, ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null) {
			// the app numbers DI pins from 1 (17 slots, slot 0 unused)
			System.arraycopy(c.di, 0, state, 1, Math.min(state.length - 1, c.di.length));
		}
	}

	@Implementation
	protected void getAllMD(byte[] state, ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null) {
			System.arraycopy(c.motion, 0, state, 0, Math.min(state.length, c.motion.length));
		}
	}

	@Implementation
	protected void getPIR(byte[] state, ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null) {
			System.arraycopy(c.pir, 0, state, 0, Math.min(state.length, c.pir.length));
		}
	}

	@Implementation
	protected void getSoundDetected(byte[] state, ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null) {
			System.arraycopy(c.sound, 0, state, 0, Math.min(state.length, c.sound.length));
		}
	}

	@Implementation
	protected void getIVSData(byte[] stat, byte[] objnum, ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null) {
			System.arraycopy(c.ivs, 0, stat, 0, Math.min(stat.length, c.ivs.length));
			if (objnum.length > 0) {
				objnum[0] = c.ivsEvent;
			}
		}
	}

	@Implementation
	protected boolean sendAudioTalkData(ByteBuffer obj, byte[] dat, long pts) {
		return send(conn(obj), dat, pts);
	}

	@Implementation
	protected boolean SendOnvifAudioData(ByteBuffer obj, int audioTyp, byte[] dat, long pts) {
		return send(conn(obj), dat, pts);
	}

	@Implementation
	protected boolean sendPushVideoData(ByteBuffer obj, int audioTyp, byte[] dat, long pts, byte width, byte height, boolean isKeyFrame) {
		return send(conn(obj), dat, pts);
	}

	private static boolean send(Conn c, byte[] data, long pts) {
		if (c == null || c.out == null || data == null) {
			return false;
		}
		try {
			c.out.writeInt(data.length);
			c.out.writeLong(pts);
			c.out.write(data);
			c.out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected int openExportFile(ByteBuffer obj, String filename) {
		Conn c = conn(obj);
		if (c == null) {
			return -1;
		}
		try {
			c.exportFile = new FileOutputStream(filename);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected int initExport(ByteBuffer obj, long Size) {
		Conn c = conn(obj);
		if (c == null || c.exportFile == null) {
			return -1;
		}
		if (!c.video.isEmpty()) {
			return 0;
		}
		pause(20);
		return c.ended ? -3 : -11;
	}

	@Implementation
	protected int writeFile(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c == null || c.exportFile == null) {
			return 1;
		}
		Frame f = c.video.pollFirst();
		if (f == null) {
			if (c.ended) {
				return 1;
			}
			pause(10);
			return -11;
		}
		try {
			c.exportFile.write(f.raw);
			c.time = f.time;
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	@Implementation
	protected int closeExportFile(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c == null || c.exportFile == null) {
			return -1;
		}
		try {
			c.exportFile.close();
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			c.exportFile = null;
		}
	}

	@Implementation
	protected void stopStreaming(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c == null) {
			return;
		}
		if (c.out != null) {
			try {
				c.out.close();
				c.status = c.http.getResponseCode();
			} catch (IOException e) {
				// the server went away
			}
			c.out = null;
		}
		if (c.in != null) {
			try {
				c.in.close();
			} catch (IOException e) {
				// closed already
			}
			c.in = null;
		}
	}

	@Implementation
	protected void disconnect(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null && c.http != null) {
			c.http.disconnect();
			c.http = null;
		}
	}

	@Implementation
	protected void codecRelease(ByteBuffer obj) {
	}

	@Implementation
	protected void audioCodecRelease(ByteBuffer obj) {
	}

	@Implementation
	protected void exit(ByteBuffer obj) {
		Conn c = conn(obj);
		if (c != null) {
			stopStreaming(obj);
			disconnect(obj);
			conns.remove(obj);
		}
	}

	@Implementation
	protected ByteBuffer initRTMPPreview(short br) {
		return handle(new Conn("", "", "", 0, "/", false, false, false, false, br));
	}

	/** The stand-in server sends source passwords plain. */
	@Implementation
	protected String decodePassword(String password) {
		return password;
	}

	/** Reads up to the next part's headers (lower-case names); null at the end of the stream. */
	private static Map<String, String> readPart(InputStream in) throws IOException {
		String line;
		do {
			line = readLine(in);
			if (line == null) {
				return null;
			}
		} while (!line.startsWith("--"));
		if (line.endsWith("--")) {
			return null;
		}
		Map<String, String> headers = new LinkedHashMap<>();
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return line == null ? null : headers;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) != -1) {
			if (ch == '\n') {
				break;
			}
			if (ch != '\r') {
				b.write(ch);
			}
		}
		if (ch == -1 && b.size() == 0) {
			return null;
		}
		return b.toString(StandardCharsets.US_ASCII.name());
	}

	private static void readFully(InputStream in, byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				throw new IOException("end of stream inside a frame");
			}
			off += n;
		}
	}

	/** The part as read, for export files. */
	private static byte[] part(Map<String, String> headers, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		StringBuilder head = new StringBuilder("--" + Media.BOUNDARY + "\r\n");
		for (Map.Entry<String, String> h : headers.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		b.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
		b.write(body);
		b.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		return b.toByteArray();
	}

	private static void copy(String state, byte[] into) {
		for (int i = 0; i < into.length; i++) {
			into[i] = (byte) (i < state.length() && state.charAt(i) == '1' ? 1 : 0);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
