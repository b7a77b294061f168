package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Stands in for the text CGI of IP cameras and video servers (and the camera-style requests an ERC
 * server takes for its channels): {@code /cgi-bin/cmd/system?[USER=..&PWD=..&][CHANNEL=n&]COMMAND[=value]},
 * answering in {@code key=value} lines (search and near-time answers in the camera's small XML),
 * computed from the device's part of the {@link World}.
 * <p>
 * A camera's data is its first camera line; a video server's channel n is its camera n (CHANNEL=ALL
 * or none: the first); an ERC channel is its camera of that id, whose data comes from the camera or
 * video server device it links to. Camera line keys read here besides the common ones:
 * {@code objmotion=1} (object motion regions instead of rectangles), {@code speed=PAN,TILT} (PTZ
 * maximum speeds, default 5,5 on a PTZ camera), {@code oem=NAME}; device line keys: {@code model},
 * {@code firmware}, {@code oem}, {@code channels}, {@code lat}, {@code lon}, {@code videoport},
 * {@code controlport}, {@code rtspport} (default: the device's own port), {@code topicarn}.
 * <p>
 * System info gives the firmware line first: the app stops reading at an old model's Production ID
 * and must know by then whether the firmware is an NB one (which then asks for OEM_INFO).
 * <p>
 * Requests that carry USER and PWD in the query are checked against the device's accounts here.
 * Refusals and unknown or unsupported commands answer {@code ERROR: ...} lines. Times are epoch
 * seconds; searches page by {@value #PAGE} elements ({@code <MOREDATA Index="next offset"/>} while
 * more remain). PTZ, preset, tour and output commands are added to {@link World.Device#commands}
 * as {@code "<camera> COMMAND[=value]"}; outputs are kept in {@link World.Device#outputs}. A test may
 * hold snapshots back: with a {@link Semaphore} in the device's state {@code "snapshots"}, each
 * SNAPSHOT answer waits for a permit of it.
 */
public class CameraCgi implements DeviceApi {

	static final String PATH = "/cgi-bin/cmd/system";
	static final int PAGE = 20;
	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;
	private static final long MOTION_LENGTH = 10;

	/** The camera a request is about: the device holding its data and the camera line there. */
	private static class Target {
		World.Device dev;
		World.Camera cam;
	}

	@Override
	public boolean open(Req req, World.Device dev) {
		return req.path.equals(PATH) && req.param("USER") != null && req.param("PWD") != null;
	}

	@Override
	public boolean handle(Req req, Res res, World.Device dev) throws IOException {
		if (!req.path.equals(PATH) || req.query == null || req.query.isEmpty()) {
			return false;
		}
		if (req.account == null && !dev.auth.equals("none")) {
			World.Account a = dev.account(req.param("USER"));
			if (a == null || !a.password.equals(req.param("PWD"))) {
				res.status(401).text("ERROR: invalid account or password\n");
				return true;
			}
			req.account = a;
		}
		String key = null;
		String value = null;
		for (String[] p : req.pairs) {
			if (!p[0].equals("USER") && !p[0].equals("PWD") && !p[0].equals("CHANNEL")) {
				key = p[0].toUpperCase(Locale.ROOT);
				value = p[1];
				break;
			}
		}
		if (key == null || key.equals("GET_RECORDING")) {
			// an export's recording is streamed by Media
			return false;
		}
		Target t = target(dev, req.param("CHANNEL"));
		if (t == null) {
			res.text("ERROR: no such channel\n");
			return true;
		}
		String answer = answer(req, res, dev, t, key, value);
		if (answer == null) {
			return true;
		}
		res.text(answer);
		return true;
	}

	private static Target target(World.Device dev, String channel) {
		World.Camera cam;
		if (channel == null || channel.equalsIgnoreCase("ALL") || dev.kind.equals("Cam")) {
			cam = dev.cameras.isEmpty() ? null : dev.cameras.values().iterator().next();
		} else {
			cam = dev.cameras.get(channel);
		}
		if (cam == null) {
			return null;
		}
		Target t = new Target();
		t.dev = dev;
		t.cam = cam;
		if (cam.link != null && dev.world.device(cam.link) != null) {
			World.Device linked = dev.world.device(cam.link);
			Target lt = target(linked, cam.line.get("channel"));
			if (lt != null) {
				return lt;
			}
		}
		return t;
	}

	/** The answer text, or null when res was written here. */
	private String answer(Req req, Res res, World.Device dev, Target t, String key, String value) {
		World.Camera c = t.cam;
		switch (key) {
		case "SYSTEM_INFO":
			return systemInfo(t);
		case "OEM_INFO":
			return "OEM_MODEL_NAME='" + c.line.get("oem", t.dev.attr("oem", model(t))) + "'\n";
		case "PORT_INFO":
			return "VIDEO_PORT=" + t.dev.attr("videoport", String.valueOf(t.dev.port)) + "\nCONTROL_PORT="
					+ t.dev.attr("controlport", String.valueOf(t.dev.port)) + "\nRTSP_PORT="
					+ t.dev.attr("rtspport", String.valueOf(t.dev.port)) + "\n";
		case "PRESET_LIST": {
			StringBuilder sb = new StringBuilder();
			List<String> presets = c.line.list("presets");
			for (int i = 0; i < presets.size(); i++) {
				sb.append("PTZ_PRESET='").append(i + 1).append(',').append(presets.get(i)).append("'\n");
			}
			return sb.toString();
		}
		case "PRESET_TOUR_INFO": {
			List<String> tours = c.line.list("tours");
			int n = parseInt(value, 0);
			if (n < 1) {
				return "ERROR: bad tour index\n";
			}
			return "PTZ_TOUR='" + n + "," + (n <= tours.size() ? tours.get(n - 1) : "") + "'\n";
		}
		case "MOTION_CONFIG": {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= c.motions; i++) {
				int[] r = region(i, c.motions);
				sb.append("MOTION_REGION").append(i).append("='").append(r[0]).append(',').append(r[1]).append(',')
						.append(r[2]).append(',').append(r[3]).append("'\n");
				sb.append("MOTION_ENABLE").append(i).append("='1'\n");
			}
			return sb.toString();
		}
		case "OBJ_MOTION_REGIONS":
		case "OBJ_MOTION_EXCLUDE_REGIONS": {
			if (!c.line.is("objmotion")) {
				return "ERROR: object motion not supported\n";
			}
			StringBuilder sb = new StringBuilder();
			if (key.equals("OBJ_MOTION_REGIONS")) {
				for (int i = 1; i <= c.motions; i++) {
					int[] r = region(i, c.motions);
					sb.append("OBJ_MOTION_REGION").append(i).append("='").append(r[0]).append(',').append(r[1]).append(',')
							.append(r[2]).append(',').append(r[1]).append(',').append(r[2]).append(',').append(r[3])
							.append(',').append(r[0]).append(',').append(r[3]).append("'\n");
					sb.append("OBJ_MOTION_ENABLE").append(i).append("='1'\n");
				}
			}
			return sb.toString();
		}
		case "DIO_PORT_CONFIG": {
			if (c.di + c.dO == 0) {
				return "ERROR: no DIO port\n";
			}
			StringBuilder sb = new StringBuilder();
			int pin = 1;
			for (int i = 0; i < c.di; i++) {
				sb.append("DIO_PORT_CONFIG").append(pin).append("='").append(pin).append(",DI'\n");
				pin++;
			}
			for (int i = 0; i < c.dO; i++) {
				sb.append("DIO_PORT_CONFIG").append(pin).append("='").append(pin).append(",DO'\n");
				pin++;
			}
			return sb.toString();
		}
		case "DIO_PORT_BINDING":
			return binding(t);
		case "PLAYBACK_TEST":
			return hasRecordings(t) ? "PLAYBACK_TEST='OK'\n" : "ERROR: no recording storage\n";
		case "DISK_STATE":
			return "DISK_STATE='" + (hasRecordings(t) ? "READY" : "NONE") + "'\n";
		case "GPS_LOCATION": {
			String lat = c.lat != null ? c.lat : t.dev.attr("lat");
			String lon = c.lon != null ? c.lon : t.dev.attr("lon");
			if (lat == null || lon == null) {
				return "ERROR: no location\n";
			}
			return "LATITUDE=" + lat + "\nLONGITUDE=" + lon + "\n";
		}
		case "PTZ_MAX_SPEED":
			if (!c.ptz) {
				return "ERROR: no PTZ\n";
			}
			return "PTZ_MAX_SPEED='" + c.line.get("speed", "5,5") + "'\n";
		case "CURRENT_TIME":
			return "TIME_UTC=" + System.currentTimeMillis() / 1000 + "\n";
		case "V2_QUERYLS":
			return query(t, value);
		case "V2_QUERYNEAR":
			return near(t, value);
		case "SNAPSHOT": {
			if (t.dev.state.get("snapshots") instanceof Semaphore) {
				try {
					((Semaphore) t.dev.state.get("snapshots")).acquire();
				} catch (InterruptedException e) {
					return "ERROR: stopped\n";
				}
			}
			int[] size = Images.size(req.param("width") != null ? req.param("width") + "x" + req.param("height")
					: req.param("resolution"), WIDTH, HEIGHT);
			res.bytes("image/jpeg", Images.jpeg(parseInt(c.id, 1), c.name, size[0], size[1]));
			return null;
		}
		case "DIO_OUTPUT": {
			String[] v = value == null ? new String[0] : value.split(",");
			// The output is named by its DIO pin; DIO_PORT_CONFIG numbers the DO pins after the DI pins.
			int output = v.length < 2 ? 0 : parseInt(v[0].trim(), 0) - c.di;
			if (output < 1 || output > c.dO) {
				return "ERROR: bad output\n";
			}
			int on = parseInt(v[1].trim(), 0) != 0 ? 1 : 0;
			t.dev.outputs.put(c.id + ":" + output, on);
			t.dev.commands.add(c.id + " " + key + "=" + value);
			return "DIO_OUTPUT='" + v[0].trim() + "," + on + "'\n";
		}
		case "PRESET_GO": {
			int n = parseInt(value, 0);
			if (!c.ptz || n < 1 || n > c.line.list("presets").size()) {
				return "ERROR: no such preset\n";
			}
			t.dev.commands.add(c.id + " " + key + "=" + value);
			return "OK\n";
		}
		case "PRESET_TOUR_STATE": {
			String v = value == null ? "" : value.toUpperCase(Locale.ROOT);
			int n = v.startsWith("TOUR") ? parseInt(v.substring(4), 0) : 0;
			if (!c.ptz || (!v.equals("DISABLE") && (n < 1 || n > c.line.list("tours").size()))) {
				return "ERROR: no such tour\n";
			}
			t.dev.commands.add(c.id + " " + key + "=" + value);
			return "OK\n";
		}
		default:
			if (key.startsWith("PTZ_") || key.startsWith("ZOOM_") || key.equals("PT_MOVE")) {
				if (!c.ptz) {
					return "ERROR: no PTZ\n";
				}
				t.dev.commands.add(c.id + " " + key + (value == null || value.isEmpty() ? "" : "=" + value));
				return "OK\n";
			}
			return "ERROR: unknown command " + key + "\n";
		}
	}

	private static String model(Target t) {
		return t.dev.attr("model", t.cam.model);
	}

	private String systemInfo(Target t) {
		World.Camera c = t.cam;
		boolean vs = t.dev.kind.equals("VideoServer");
		int streams = parseInt(c.stream, 1);
		StringBuilder sb = new StringBuilder();
		sb.append("Firmware Version=").append(t.dev.attr("firmware", "A1D-500-V6.13.18-AC")).append('\n');
		sb.append("Production ID=").append(model(t)).append('\n');
		sb.append("Unit Type=").append(vs ? "Video Server" : c.ptz ? "PTZ Camera" : "Box Camera").append('\n');
		if (vs) {
			sb.append("Channel=").append(t.dev.attr("channels", String.valueOf(t.dev.cameras.size()))).append('\n');
		}
		sb.append("DIO Type=1\n");
		sb.append("DI=").append(c.di).append('\n');
		sb.append("DO=").append(c.dO).append('\n');
		sb.append("Motions=").append(c.motions == 0 ? "None" : String.valueOf(c.motions)).append('\n');
		sb.append("PT_ENABLE=").append(c.ptz ? 1 : 0).append('\n');
		sb.append("STREAMING MODE=").append(streams >= 3 ? "Triple Stream" : streams == 2 ? "Dual Stream" : "Single Stream").append('\n');
		sb.append("MAX_VIDEO_STREAMS=").append(streams).append('\n');
		sb.append("Audio = ").append(c.audio ? 2 : 0).append('\n');
		sb.append("TOPIC_ARN='").append(t.dev.attr("topicarn", "arn:standin:topic:" + t.dev.uuid())).append("'\n");
		return sb.toString();
	}

	/** The rectangle of motion region i of n: n columns across the picture. */
	private static int[] region(int i, int n) {
		int w = WIDTH / n;
		return new int[] { (i - 1) * w, HEIGHT / 4, i * w - 1, HEIGHT * 3 / 4 };
	}

	/** A video server's DI pins, numbered across its channels, each bound to its channel. */
	private String binding(Target t) {
		StringBuilder sb = new StringBuilder();
		int pin = 1;
		List<World.Camera> cams = t.dev.kind.equals("VideoServer") ? new ArrayList<>(t.dev.cameras.values()) : List.of(t.cam);
		for (World.Camera c : cams) {
			for (int i = 0; i < c.di; i++) {
				sb.append("DIO_PORT_BINDING").append(pin).append("='").append(pin).append(',').append(c.id).append("'\n");
				pin++;
			}
		}
		return sb.toString();
	}

	private boolean hasRecordings(Target t) {
		return !t.dev.world.recordings(t.dev, t.cam.id, 0, Long.MAX_VALUE).isEmpty();
	}

	/** V2_QUERYLS=start,end,TYPE,offset: recordings (RECORDINGn) or events (DI1|MD1|...), one page. */
	private String query(Target t, String value) {
		String[] v = value == null ? new String[0] : value.split(",");
		if (v.length < 4) {
			return "ERROR: bad query\n";
		}
		long start = parseLong(v[0]);
		long end = parseLong(v[1]);
		String type = v[2].trim().toUpperCase(Locale.ROOT);
		int offset = parseInt(v[3].trim(), 0);
		List<String> items = new ArrayList<>();
		if (type.startsWith("RECORDING")) {
			String stream = type.length() > "RECORDING".length() ? type.substring("RECORDING".length()) : "1";
			for (World.Recording r : t.dev.world.recordings(t.dev, t.cam.id, start * 1000, end * 1000 + 1000)) {
				items.add("<Recording StartUTC=\"" + r.start / 1000 + "\" StopUTC=\"" + r.end / 1000 + "\" Stream=\"" + stream + "\"/>");
			}
		} else {
			List<String> types = new ArrayList<>();
			for (String s : type.split("\\|")) {
				types.add(s.trim());
			}
			long now = System.currentTimeMillis() / 1000;
			for (World.Ev e : t.dev.world.events(t.dev, start * 1000, end * 1000 + 1000)) {
				String id = eventType(e);
				if (id == null || !t.cam.id.equals(e.cam) || !types.contains(id)) {
					continue;
				}
				long s = e.time / 1000;
				if (e.kind.equals("di")) {
					items.add(event(id, e.active, s));
				} else {
					items.add(event(id, "on", s));
					if (s + MOTION_LENGTH <= now) {
						items.add(event(id, "off", s + MOTION_LENGTH));
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder("<QueryResult>");
		int last = Math.min(items.size(), Math.max(offset, 0) + PAGE);
		for (int i = Math.max(offset, 0); i < last; i++) {
			sb.append(items.get(i));
		}
		if (last < items.size()) {
			sb.append("<MOREDATA Index=\"").append(last).append("\"/>");
		}
		return sb.append("</QueryResult>").toString();
	}

	private static String event(String type, String state, long utc) {
		return "<Event Type=\"" + type + "\" State=\"" + state.toUpperCase(Locale.ROOT) + "\" UTC=\"" + utc + "\"/>";
	}

	/** DIn for a digital input event, MDn for a motion event (n: the port, default 1); null for others. */
	private static String eventType(World.Ev e) {
		String port = e.port == null ? "1" : e.port;
		if (e.kind.equals("di")) {
			return "DI" + port;
		}
		if (e.kind.equals("motion")) {
			return "MD" + port;
		}
		return null;
	}

	/**
	 * V2_QUERYNEAR=time,direction,type: direction 0 gives the latest start at or before time, 1 the
	 * first start after it (0 when there is none), of recordings (type RECORDINGn) or of events of
	 * the types given (DI1|MD1...; all when empty).
	 */
	private String near(Target t, String value) {
		String[] v = value == null ? new String[0] : value.split(",", 3);
		if (v.length < 2) {
			return "ERROR: bad query\n";
		}
		long time = parseLong(v[0]) * 1000;
		boolean forward = v[1].trim().equals("1");
		String type = v.length > 2 ? v[2].trim().toUpperCase(Locale.ROOT) : "";
		List<Long> starts = new ArrayList<>();
		boolean recording = type.startsWith("RECORDING");
		if (recording) {
			for (World.Recording r : t.dev.world.recordings(t.dev, t.cam.id, 0, Long.MAX_VALUE)) {
				starts.add(r.start);
			}
		} else {
			List<String> types = new ArrayList<>();
			for (String s : type.split("\\|")) {
				if (!s.trim().isEmpty()) {
					types.add(s.trim());
				}
			}
			for (World.Ev e : t.dev.world.events(t.dev, 0, Long.MAX_VALUE)) {
				String id = eventType(e);
				if (id != null && t.cam.id.equals(e.cam) && (types.isEmpty() || types.contains(id))) {
					starts.add(e.time);
				}
			}
		}
		long found = 0;
		for (long s : starts) {
			if (forward ? s / 1000 > time / 1000 && (found == 0 || s < found) : s / 1000 <= time / 1000 && s > found) {
				found = s;
			}
		}
		String tag = recording ? "PreviousRecord" : "PreviousEvent";
		return "<QueryNear><" + tag + ">" + found / 1000 + "</" + tag + "></QueryNear>";
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
