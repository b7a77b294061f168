package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the media side of the devices, which the app reaches only through the native
 * stream library (its stand-in: the Robolectric shadow of ActiStream): live video, playback,
 * export, audio talk and push video.
 * <p>
 * <b>Framing</b> (the stand-in's own; the real protocols live in the native library). Video goes
 * out as {@code multipart/x-mixed-replace; boundary=standinframe}. Each part has a
 * {@code Content-Length} and an {@code X-Frame-Type} header:
 * <ul>
 * <li>{@code video}: a JPEG of the channel's colour with the camera name, the frame counter and
 * the frame time written on it; {@code X-Frame-Time} (ms since the epoch), {@code X-Frame-Count},
 * {@code X-Stream-Id}, {@code X-Channel};</li>
 * <li>{@code di}, {@code motion}, {@code sound}, {@code ivs}: no body; the state in
 * {@code X-State} (one digit a port, e.g. {@code 01} for DI 2 on), for motion also
 * {@code X-PIR}, for IVS also {@code X-Event} (the analytic event's code). A state part comes at
 * the start and whenever the state changes, computed from the device's events: a DI keeps the
 * state of its last {@code di} event, motion and sound are on for 10 s after their event, IVS for
 * 5 s.</li>
 * </ul>
 * A request whose frames are taken by the stand-in as RTSP (the shadow sends the play path it
 * is given, with header {@code X-Standin-Rtsp: 1}) is answered the same way.
 * <p>
 * <b>Paths.</b> Live: {@code GET /Media/Streaming?deviceid=&streamid=} (servers) or
 * {@code ?channel=&streamid=} (cameras and video servers), or an RTSP play path (a ZNR's not
 * the bare {@code /}); 10 frames a
 * second while the client listens; 503 when the device already serves its {@code streams=N}
 * (attribute of the device line) live streams. Playback: {@code POST /Media/SyncPlayback?deviceid=&syncsession=},
 * following the session's SetCurrentTime, Play, Pause, StepNext and SetPlayMode commands (as
 * recorded in {@code dev.commands}), frames only where the camera records; an RTSP play path with
 * {@code timestamp=} (s), a ZNR's {@code /c<channel>/b<start>/e<end>/replay/} (s) or header
 * {@code X-Standin-ReplayStartTime} replays from there at
 * {@code X-Standin-ReplayScale}, or, without rate control ({@code X-Standin-OnvifRateControl: 0}),
 * exports up to {@code X-Standin-ReplayEndTime}. Export: {@code POST /Media/Export?deviceid=&starttime=&endtime=}
 * (ms) or the camera's {@code /cgi-bin/cmd/system?GET_RECORDING=start,end} (s; a video server's
 * after {@code CHANNEL=n&}): one frame a
 * second of recording, as fast as the client reads, then the end; 400 without the export right.
 * Talk and push video: {@code POST /Media/AudioTransfer?deviceid=}, {@code POST /Media/pushVideo?...}
 * or an RTSP play path posted: the body is packets of a 4-byte length, an 8-byte time and the
 * data; they are counted in {@link #received}.
 */
public class Media implements DeviceApi {

	public static final String BOUNDARY = "standinframe";
	static final long FRAME_MILLIS = 100;
	static final long EXPORT_STEP_MILLIS = 1000;
	static final int WIDTH = 320;
	static final int HEIGHT = 240;

	/** Packets and bytes a device received on one upload kind and id. */
	public static class Received {
		public final AtomicLong packets = new AtomicLong();
		public final AtomicLong bytes = new AtomicLong();
		public final AtomicInteger uploads = new AtomicInteger();
	}

	/**
	 * What a device received: kind "talk" (id: the deviceid, the channel or the play path) or
	 * "push" (id: the query of the push request).
	 */
	public static Received received(World.Device dev, String kind, String id) {
		return (Received) dev.state.computeIfAbsent("media:" + kind + ":" + id, k -> new Received());
	}

	/** A ZNR's replay play path: {@code /c<channel>/b<start s>/e<end s>/replay/...}. */
	private static final Pattern ZNR_REPLAY = Pattern.compile("/c([^/]+)/b(\\d+)/e\\d+/replay/.*");

	@Override
	public boolean handle(Req req, Res res, World.Device dev) throws IOException {
		String p = req.path;
		boolean rtsp = req.header("X-Standin-Rtsp") != null;
		boolean post = req.method.equals("POST");
		if (p.equals("/Media/AudioTransfer")) {
			return upload(req, res, dev, "talk", req.param("deviceid", req.param("channel", "1")));
		}
		if (p.equals("/Media/pushVideo")) {
			return upload(req, res, dev, "push", req.query == null ? "" : req.query);
		}
		if (rtsp && post) {
			return upload(req, res, dev, "talk", p);
		}
		if (p.equals("/Media/Export")) {
			return export(req, res, dev, cameraId(req, dev), req.longParam("starttime", 0), req.longParam("endtime", 0));
		}
		if (p.equals("/cgi-bin/cmd/system") && req.param("GET_RECORDING") != null) {
			List<String> t = req.list("GET_RECORDING");
			long start = t.size() > 0 ? parse(t.get(0)) * 1000 : 0;
			long end = t.size() > 1 ? parse(t.get(1)) * 1000 : start;
			String channel = req.paramIgnoreCase("channel");
			return export(req, res, dev, channel == null ? "1" : channel, start, end);
		}
		if (p.equals("/Media/SyncPlayback")) {
			return playback(req, res, dev, cameraId(req, dev), req.param("syncsession", ""));
		}
		Matcher znr = ZNR_REPLAY.matcher(p);
		if (rtsp && znr.matches()) {
			return replay(req, res, dev, znr.group(1), Long.parseLong(znr.group(2)) * 1000, rate(req.header("X-Standin-ReplayScale")));
		}
		String replay = req.header("X-Standin-ReplayStartTime");
		if (replay == null) {
			replay = req.param("timestamp");
		}
		if (rtsp && replay != null) {
			String end = req.header("X-Standin-ReplayEndTime");
			if (end != null && "0".equals(req.header("X-Standin-OnvifRateControl"))) {
				return export(req, res, dev, cameraId(req, dev), parse(replay) * 1000, parse(end) * 1000);
			}
			return replay(req, res, dev, cameraId(req, dev), parse(replay) * 1000, rate(req.header("X-Standin-ReplayScale")));
		}
		if (rtsp && dev.kind.equals("ZNR") && p.equals("/")) {
			// a ZNR streams only on the paths its live and replay URLs name
			res.status(404).text("ErrorCode=404");
			return true;
		}
		if (p.equals("/Media/Streaming") || rtsp) {
			return live(req, res, dev, cameraId(req, dev));
		}
		return false;
	}

	/** The camera a request is for: its deviceid (servers) or channel (cameras), "1" when absent. */
	private static String cameraId(Req req, World.Device dev) {
		String id = req.param("deviceid");
		if (id == null) {
			id = req.param("channel");
		}
		if (id == null && req.header("X-Standin-Channel") != null) {
			id = req.header("X-Standin-Channel");
		}
		return id == null || id.isEmpty() ? "1" : id.trim();
	}

	private boolean live(Req req, Res res, World.Device dev, String cam) throws IOException {
		int limit = dev.line.getInt("streams", 0);
		AtomicInteger open = (AtomicInteger) dev.state.computeIfAbsent("media:live", k -> new AtomicInteger());
		if (limit > 0 && open.get() >= limit) {
			res.status(503).text("ErrorCode=503");
			return true;
		}
		open.incrementAndGet();
		try {
			Channel ch = new Channel(dev, cam, streamId(req));
			OutputStream out = res.stream("multipart/x-mixed-replace; boundary=" + BOUNDARY);
			while (!Thread.currentThread().isInterrupted()) {
				long now = System.currentTimeMillis();
				if (!dev.kind.equals("ONVIF")) {
					// an ONVIF camera reports its inputs and motion through its event service
					ch.states(out, now);
				}
				ch.frame(out, now);
				out.flush();
				sleep(FRAME_MILLIS);
			}
		} catch (InterruptedException e) {
			// the server stops
		} finally {
			open.decrementAndGet();
		}
		return true;
	}

	private boolean playback(Req req, Res res, World.Device dev, String cam, String session) throws IOException {
		Channel ch = new Channel(dev, cam, streamId(req));
		OutputStream out = res.stream("multipart/x-mixed-replace; boundary=" + BOUNDARY);
		int seen = 0;
		long time = -1;
		boolean playing = false;
		boolean step = false;
		double rate = 1;
		int direction = 1;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				boolean show = false;
				List<String> commands = dev.commands;
				for (; seen < commands.size(); seen++) {
					String c = commands.get(seen);
					if (!c.startsWith("Playback ") || !session.equals(query(c, "syncsession"))) {
						continue;
					}
					String what = c.substring(9, c.indexOf(' ', 9) < 0 ? c.length() : c.indexOf(' ', 9));
					switch (what) {
					case "SetCurrentTime":
						time = parse(query(c, "time"));
						show = true;
						break;
					case "Play":
						playing = !step;
						break;
					case "Pause":
						playing = false;
						break;
					case "StepNext":
						if (time >= 0) {
							time += direction * FRAME_MILLIS;
							show = true;
						}
						break;
					case "SetPlayMode":
						String r = query(c, "rate");
						step = "F".equalsIgnoreCase(r);
						if (step) {
							playing = false;
						} else {
							rate = rate(r);
						}
						direction = "Backward".equalsIgnoreCase(query(c, "direction")) ? -1 : 1;
						break;
					default:
						break;
					}
				}
				if (time >= 0 && (show || playing)) {
					if (ch.recording(time)) {
						ch.states(out, time);
						ch.frame(out, time);
						out.flush();
					}
				}
				sleep(FRAME_MILLIS);
				if (time >= 0 && playing) {
					time += Math.round(direction * FRAME_MILLIS * rate);
				}
			}
		} catch (InterruptedException e) {
			// the server stops
		}
		return true;
	}

	private boolean replay(Req req, Res res, World.Device dev, String cam, long start, double rate) throws IOException {
		Channel ch = new Channel(dev, cam, streamId(req));
		OutputStream out = res.stream("multipart/x-mixed-replace; boundary=" + BOUNDARY);
		long time = start;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				if (ch.recording(time)) {
					ch.states(out, time);
					ch.frame(out, time);
					out.flush();
				}
				sleep(FRAME_MILLIS);
				time += Math.round(FRAME_MILLIS * rate);
			}
		} catch (InterruptedException e) {
			// the server stops
		}
		return true;
	}

	private boolean export(Req req, Res res, World.Device dev, String cam, long start, long end) throws IOException {
		if (req.account != null && !req.account.right("export")) {
			res.status(400).text("ErrorCode=400");
			return true;
		}
		Channel ch = new Channel(dev, cam, streamId(req));
		OutputStream out = res.stream("multipart/x-mixed-replace; boundary=" + BOUNDARY);
		for (long t = start; t < end && !Thread.currentThread().isInterrupted(); t += EXPORT_STEP_MILLIS) {
			if (ch.recording(t)) {
				ch.frame(out, t);
			}
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		return true;
	}

	private boolean upload(Req req, Res res, World.Device dev, String kind, String id) {
		Received r = received(dev, kind, id);
		r.uploads.incrementAndGet();
		ByteBuffer b = ByteBuffer.wrap(req.body);
		while (b.remaining() >= 12) {
			int len = b.getInt();
			b.getLong();
			if (len < 0 || len > b.remaining()) {
				break;
			}
			b.position(b.position() + len);
			r.packets.incrementAndGet();
			r.bytes.addAndGet(len);
		}
		res.status(200).text("OK");
		return true;
	}

	/** One camera's frames and input states, as one client sees them. */
	private static class Channel {
		final World.Device dev;
		final String cam;
		final World.Camera camera;
		final World.Device origin;
		final String originCam;
		final int channelNumber;
		final String name;
		final byte streamId;
		long count;
		final Map<String, String> sent = new java.util.HashMap<>();

		Channel(World.Device dev, String cam, byte streamId) {
			this.dev = dev;
			this.cam = cam;
			this.camera = dev.cameras.get(cam);
			this.origin = camera != null && camera.origin != null ? camera.origin : dev;
			this.originCam = camera != null && camera.originId != null ? camera.originId : cam;
			this.channelNumber = (int) parse(originCam);
			this.name = camera != null && camera.name != null ? camera.name : dev.name + " " + cam;
			this.streamId = streamId;
		}

		boolean recording(long t) {
			return !origin.world.recordings(origin, originCam, t, t + 1).isEmpty();
		}

		void frame(OutputStream out, long t) throws IOException {
			count++;
			String text = name + " #" + count + " " + new SimpleDateFormat("HH:mm:ss.S").format(new Date(t));
			byte[] jpeg = Images.jpeg(channelNumber, text, WIDTH, HEIGHT);
			part(out, "Content-Type: image/jpeg\r\nX-Frame-Type: video\r\nX-Frame-Time: " + t + "\r\nX-Frame-Count: " + count
					+ "\r\nX-Stream-Id: " + streamId + "\r\nX-Channel: " + cam + "\r\n", jpeg);
		}

		/** Sends the DI, motion, sound and IVS states that changed since the last call. */
		void states(OutputStream out, long t) throws IOException {
			int di = camera != null ? camera.di : origin.line.getInt("di", 1);
			int motions = camera != null ? Math.max(camera.motions, 1) : origin.line.getInt("motions", 1);
			char[] diState = zeros(di);
			char[] motion = zeros(motions);
			char[] sound = zeros(1);
			char[] ivs = zeros(5);
			String ivsEvent = "0";
			for (World.Ev e : origin.world.events(origin, t - 24L * 3600_000, t + 1)) {
				if (!originCam.equals(e.cam)) {
					continue;
				}
				int port = (int) parse(e.port == null ? "1" : e.port) - 1;
				switch (e.kind) {
				case "di":
					set(diState, port, "on".equals(e.active));
					break;
				case "motion":
					set(motion, port, t - e.time < 10_000);
					break;
				case "sound":
					set(sound, 0, t - e.time < 10_000);
					break;
				case "analytic":
					if (t - e.time < 5_000) {
						set(ivs, port, true);
						ivsEvent = e.code;
					}
					break;
				default:
					break;
				}
			}
			state(out, "di", "X-State: " + new String(diState));
			state(out, "motion", "X-State: " + new String(motion) + "\r\nX-PIR: 0");
			state(out, "sound", "X-State: " + new String(sound));
			state(out, "ivs", "X-State: " + new String(ivs) + "\r\nX-Event: " + ivsEvent);
		}

		private void state(OutputStream out, String type, String headers) throws IOException {
			if (headers.equals(sent.get(type))) {
				return;
			}
			sent.put(type, headers);
			part(out, "X-Frame-Type: " + type + "\r\n" + headers + "\r\nX-Stream-Id: " + streamId + "\r\n", new byte[0]);
		}

		private static char[] zeros(int n) {
			char[] c = new char[Math.max(n, 0)];
			java.util.Arrays.fill(c, '0');
			return c;
		}

		private static void set(char[] state, int i, boolean on) {
			if (i >= 0 && i < state.length) {
				state[i] = on ? '1' : '0';
			}
		}
	}

	private static void part(OutputStream out, String headers, byte[] body) throws IOException {
		String head = "--" + BOUNDARY + "\r\n" + headers + "Content-Length: " + body.length + "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
	}

	private static byte streamId(Req req) {
		String s = req.param("streamid");
		if (s == null) {
			s = req.header("X-Standin-Stream-Id");
		}
		return (byte) parse(s == null ? "1" : s);
	}

	private static double rate(String s) {
		try {
			double r = Double.parseDouble(s.trim());
			return r == 0 ? 1 : Math.abs(r);
		} catch (RuntimeException e) {
			return 1;
		}
	}

	/** A value of the query part of a recorded command "Playback What key=v&key=v". */
	private static String query(String command, String key) {
		int sp = command.indexOf(' ', 9);
		if (sp < 0) {
			return null;
		}
		for (String pair : command.substring(sp + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) {
				return pair.substring(eq + 1).trim();
			}
		}
		return null;
	}

	private static long parse(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}
}
