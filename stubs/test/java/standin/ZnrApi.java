package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the JSON API of a ZNR recorder under {@code /api/v1}: system device info and time,
 * the channels' device and detail infos, PTZ permission, presets, patrols and control, alarm
 * outputs and their trigger, live and replay URLs, record search and snapshots, computed from the
 * device's part of the {@link World} (its cameras are the recorder's channels, ids as in the file).
 * <p>
 * Every answer is {@code {"Response":{"ResponseURL":path,"ResponseCode","SubResponseCode",
 * "ResponseString","StatusCode","StatusString","Data"}}}; "Succeed" with status 200, otherwise HTTP
 * 599 with the error's StatusCode. A refused login answers 599 with StatusCode 50801 (no such
 * account), 50802 (wrong password), 50808 (account locked) or the account's own {@code refuse}
 * code (e.g. 105); a request without credentials gets the Digest challenge (401). A channel
 * without {@code ptz=1}, or an account without the {@code ptz} right, is refused its PTZ paths.
 * <p>
 * Read from the file: device {@code model} (a model starting with YVR gives DeviceType 4, else 1);
 * camera {@code model}, {@code media=ONVIF} (AccessProtocol 1), {@code streams=N} (StreamNums,
 * default 2), {@code presets}, {@code tours} (each tour goes through all presets), {@code do}.
 * Live and replay URLs point at the device's own port, at the play paths
 * {@code /live?channel=&streamid=} and {@code /replay?channel=&timestamp=} (s) that {@link Media}
 * serves. PTZ, preset, patrol and output commands are added to {@link World.Device#commands} as
 * {@code "<channel> PTZ <json>"}, {@code "<channel> GotoPreset <id>"},
 * {@code "<channel> Patrol <id> <action>"} and {@code "<channel> DO <output> <0|1>"}; outputs are
 * kept in {@link World.Device#outputs} under {@code "<channel>:<output>"}, outputs counted from 1
 * (the API's alarm id is channel*100 + output - 1).
 */
public class ZnrApi implements DeviceApi {

	static final String BASE = "/api/v1";
	static final int NO_ACCOUNT = 50801;
	static final int WRONG_PASSWORD = 50802;
	static final int LOCKED = 50808;
	static final int NO_CHANNEL = 60001;
	static final int NOT_PERMITTED = 60002;
	static final int NOT_SUPPORTED = 60003;
	static final int BAD_REQUEST = 60004;
	/** Seconds a motion or DI event spans in a record search. */
	private static final long EVENT_LENGTH = 10;

	@Override
	public boolean refuse(Req req, Res res, World.Device dev, Auth.Failure failure) throws IOException {
		if (!req.path.startsWith(BASE)) {
			return false;
		}
		if (failure.challenge) {
			error(res, req.path, 401, 401, "Unauthorized");
			res.status(401);
			return true;
		}
		res.headers.remove("WWW-Authenticate");
		int code;
		switch (failure.code) {
		case Auth.UNKNOWN_ACCOUNT:
			code = NO_ACCOUNT;
			break;
		case Auth.WRONG_PASSWORD:
			code = WRONG_PASSWORD;
			break;
		case Auth.LOCKED:
			code = LOCKED;
			break;
		default:
			code = failure.code;
		}
		error(res, req.path, 599, code, "Not Authorized");
		return true;
	}

	@Override
	public boolean handle(Req req, Res res, World.Device dev) throws IOException {
		String p = req.path;
		if (!p.startsWith(BASE + "/")) {
			return false;
		}
		String[] seg = p.substring(BASE.length() + 1).split("/");
		World.Account a = req.account;
		switch (p.substring(BASE.length())) {
		case "/system/deviceinfo": {
			Obj data = new Obj();
			String model = dev.attr("model", "ZNR");
			put(data, "DeviceType", model.startsWith("YVR") ? 4 : 1);
			put(data, "DeviceModel", model);
			put(data, "SerialNumber", serial(model, dev.uuid()));
			put(data, "DeviceName", dev.name);
			succeed(res, p, data);
			return true;
		}
		case "/system/time": {
			Obj data = new Obj();
			put(data, "DeviceTime", System.currentTimeMillis() / 1000);
			succeed(res, p, data);
			return true;
		}
		case "/channels/deviceinfos": {
			List<Object> infos = new ArrayList<>();
			for (World.Camera c : channels(dev, a)) {
				Obj o = new Obj();
				put(o, "ID", Integer.parseInt(c.id));
				put(o, "DeviceModel", c.model);
				put(o, "SerialNumber", serial(c.model, dev.uuid() + c.id));
				infos.add(o);
			}
			Obj data = new Obj();
			put(data, "Nums", infos.size());
			put(data, "DeviceInfos", infos);
			succeed(res, p, data);
			return true;
		}
		case "/channels/detailinfos": {
			List<Object> infos = new ArrayList<>();
			for (World.Camera c : channels(dev, a)) {
				Obj o = new Obj();
				put(o, "ID", Integer.parseInt(c.id));
				put(o, "Name", c.name);
				put(o, "Status", 1);
				put(o, "StreamNums", c.line.getInt("streams", 2));
				put(o, "AccessProtocol", "ONVIF".equalsIgnoreCase(c.line.get("media")) ? 1 : 0);
				infos.add(o);
			}
			Obj data = new Obj();
			put(data, "Nums", infos.size());
			put(data, "DetailInfos", infos);
			succeed(res, p, data);
			return true;
		}
		case "/alarm/outputs": {
			List<Object> infos = new ArrayList<>();
			for (World.Camera c : channels(dev, a)) {
				for (int k = 1; k <= c.dO; k++) {
					Obj o = new Obj();
					put(o, "ID", Integer.parseInt(c.id) * 100 + k - 1);
					put(o, "RunMode", dev.outputs.getOrDefault(c.id + ":" + k, 0));
					infos.add(o);
				}
			}
			Obj data = new Obj();
			put(data, "Num", infos.size());
			put(data, "BasicInfos", infos);
			succeed(res, p, data);
			return true;
		}
		case "/alarm/outputs/trigger":
			trigger(req, res, dev);
			return true;
		default:
			break;
		}
		if (seg.length < 3 || !seg[0].equals("channels")) {
			return false;
		}
		World.Camera c = dev.cameras.get(seg[1]);
		if (c == null || !a.mayUse(c.id)) {
			error(res, p, 599, NO_CHANNEL, "Channel Not Exist");
			return true;
		}
		String area = seg[2];
		if (area.equals("ptz")) {
			ptz(req, res, dev, c, seg);
			return true;
		}
		if (area.equals("media") && seg.length == 4) {
			String host = RecorderApi.host() + ":" + dev.port;
			switch (seg[3]) {
			case "liveurl": {
				Obj data = new Obj();
				put(data, "URL", "rtsp://" + host + "/live?channel=" + c.id + "&streamid=" + req.param("stream", "0"));
				succeed(res, p, data);
				return true;
			}
			case "replayurl": {
				if (!a.right("playback")) {
					error(res, p, 599, NOT_PERMITTED, "Not Permitted");
					return true;
				}
				Obj data = new Obj();
				put(data, "URL", "rtsp://" + host + "/replay?channel=" + c.id + "&timestamp=" + req.longParam("begin", 0));
				succeed(res, p, data);
				return true;
			}
			case "records":
				records(req, res, dev, c);
				return true;
			case "snapshot":
				res.bytes("image/jpeg", Images.jpeg(Integer.parseInt(c.id) - 1, c.name, 640, 480));
				return true;
			default:
				break;
			}
		}
		error(res, p, 599, NOT_SUPPORTED, "Not Supported");
		return true;
	}

	/** The channels an account may see, in the file's order. */
	private static List<World.Camera> channels(World.Device dev, World.Account a) {
		List<World.Camera> out = new ArrayList<>();
		for (World.Camera c : dev.cameras.values()) {
			if (a.mayUse(c.id)) {
				out.add(c);
			}
		}
		return out;
	}

	private static void ptz(Req req, Res res, World.Device dev, World.Camera c, String[] seg) {
		String p = req.path;
		if (!c.ptz) {
			error(res, p, 599, NOT_SUPPORTED, "Not Supported");
			return;
		}
		if (!req.account.right("ptz")) {
			error(res, p, 599, NOT_PERMITTED, "Not Permitted");
			return;
		}
		String what = seg.length > 3 ? seg[3] : "";
		List<String> presets = c.line.list("presets");
		if (what.equals("permission") && seg.length == 4) {
			succeed(res, p, new Obj());
		} else if (what.equals("control") && seg.length == 4) {
			String cmd = req.bodyText().trim();
			if (number(field(cmd, "PTZCmd")) < 0) {
				error(res, p, 599, BAD_REQUEST, "Bad Request");
				return;
			}
			dev.commands.add(c.id + " PTZ " + cmd);
			succeed(res, p, new Obj());
		} else if (what.equals("presets") && seg.length == 4) {
			List<Object> infos = new ArrayList<>();
			for (int i = 0; i < presets.size(); i++) {
				Obj o = new Obj();
				put(o, "ID", i + 1);
				put(o, "Name", presets.get(i));
				infos.add(o);
			}
			Obj data = new Obj();
			put(data, "Num", infos.size());
			put(data, "PresetInfos", infos);
			succeed(res, p, data);
		} else if (what.equals("presets") && seg.length == 6 && seg[5].equals("goto")) {
			int id = number(seg[4]);
			if (id < 1 || id > presets.size()) {
				error(res, p, 599, BAD_REQUEST, "Preset Not Exist");
				return;
			}
			dev.commands.add(c.id + " GotoPreset " + id);
			succeed(res, p, new Obj());
		} else if (what.equals("patrols") && seg.length == 4) {
			List<String> tours = c.line.list("tours");
			List<Object> infos = new ArrayList<>();
			for (int i = 0; i < tours.size(); i++) {
				Obj o = new Obj();
				put(o, "ID", i + 1);
				put(o, "Name", tours.get(i));
				put(o, "Num", presets.size());
				infos.add(o);
			}
			Obj data = new Obj();
			put(data, "Num", infos.size());
			put(data, "PatrolInfos", infos);
			succeed(res, p, data);
		} else if (what.equals("patrols") && seg.length == 6) {
			int id = number(seg[4]);
			if (id < 1 || id > c.line.list("tours").size()) {
				error(res, p, 599, BAD_REQUEST, "Patrol Not Exist");
				return;
			}
			dev.commands.add(c.id + " Patrol " + id + " " + seg[5]);
			succeed(res, p, new Obj());
		} else {
			error(res, p, 599, NOT_SUPPORTED, "Not Supported");
		}
	}

	/** PUT {"Num":n,"IDs":[channel*100+output-1,...],"AlarmAction":0|1}. */
	private static void trigger(Req req, Res res, World.Device dev) {
		String p = req.path;
		String body = req.bodyText();
		Matcher ids = Pattern.compile("\"IDs\"\\s*:\\s*\\[([-0-9,\\s]*)\\]").matcher(body);
		int action = number(field(body, "AlarmAction"));
		if (!ids.find() || action < 0) {
			error(res, p, 599, BAD_REQUEST, "Bad Request");
			return;
		}
		List<String> keys = new ArrayList<>();
		for (String text : ids.group(1).split(",")) {
			int id = number(text.trim());
			World.Camera c = dev.cameras.get(String.valueOf(id / 100));
			int output = id % 100 + 1;
			if (id < 0 || c == null || !req.account.mayUse(c.id) || output > c.dO) {
				error(res, p, 599, NO_CHANNEL, "Output Not Exist");
				return;
			}
			keys.add(c.id + ":" + output);
		}
		if (!req.account.right("do")) {
			error(res, p, 599, NOT_PERMITTED, "Not Permitted");
			return;
		}
		for (String key : keys) {
			dev.outputs.put(key, action == 0 ? 0 : 1);
			dev.commands.add(key.replace(":", " DO ") + " " + (action == 0 ? 0 : 1));
		}
		succeed(res, p, new Obj());
	}

	/** The text of a number field of a flat JSON object, or "" when absent. */
	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9]+)").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	/** Recordings (RecordType 128) and motion or DI events inside them (132, 136) between begin and end (s). */
	private static void records(Req req, Res res, World.Device dev, World.Camera c) {
		if (!req.account.right("playback")) {
			error(res, req.path, 599, NOT_PERMITTED, "Not Permitted");
			return;
		}
		long begin = req.longParam("begin", 0) * 1000;
		long end = req.longParam("end", System.currentTimeMillis() / 1000) * 1000;
		List<Object> infos = new ArrayList<>();
		List<World.Recording> recs = dev.world.recordings(dev, c.id, begin, end);
		for (World.Recording r : recs) {
			infos.add(record(128, Math.max(r.start, begin) / 1000, Math.min(r.end, end) / 1000));
		}
		for (World.Ev e : dev.world.events(dev, begin, end)) {
			if (!c.id.equals(e.cam) || !(e.kind.equals("motion") || e.kind.equals("di"))) {
				continue;
			}
			for (World.Recording r : recs) {
				if (e.time >= r.start && e.time < r.end) {
					long s = e.time / 1000;
					infos.add(record(e.kind.equals("motion") ? 132 : 136, s, Math.min(s + EVENT_LENGTH, r.end / 1000)));
					break;
				}
			}
		}
		Obj data = new Obj();
		put(data, "Nums", infos.size());
		put(data, "RecordInfos", infos);
		succeed(res, req.path, data);
	}

	private static Obj record(int type, long begin, long end) {
		Obj o = new Obj();
		put(o, "RecordType", type);
		put(o, "Begin", begin);
		put(o, "End", end);
		return o;
	}

	private static String serial(String model, String seed) {
		return model + "-" + String.format("%08X", seed.hashCode());
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void put(Obj o, String key, Object value) {
		o.put(key, value);
	}

	private static Obj response(String path, int code, String text) {
		Obj r = new Obj();
		put(r, "ResponseURL", path);
		put(r, "ResponseCode", code == 0 ? 0 : 1);
		put(r, "SubResponseCode", 0);
		put(r, "ResponseString", text);
		put(r, "StatusCode", code);
		put(r, "StatusString", text);
		return r;
	}

	private static void succeed(Res res, String path, Obj data) {
		Obj r = response(path, 0, "Succeed");
		put(r, "Data", data);
		Obj top = new Obj();
		put(top, "Response", r);
		res.status(200).json(top.toString());
	}

	private static void error(Res res, String path, int status, int code, String text) {
		Obj top = new Obj();
		put(top, "Response", response(path, code, text));
		res.status(status).json(top.toString());
	}

	/** A JSON object that writes itself with its keys in order. */
	static class Obj extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			write(sb, this);
			return sb.toString();
		}

		private static void write(StringBuilder sb, Object v) {
			if (v instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					sb.append(first ? "" : ",");
					first = false;
					write(sb, String.valueOf(e.getKey()));
					sb.append(':');
					write(sb, e.getValue());
				}
				sb.append('}');
			} else if (v instanceof List) {
				sb.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					sb.append(first ? "" : ",");
					first = false;
					write(sb, o);
				}
				sb.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				sb.append('"');
				for (char ch : String.valueOf(v).toCharArray()) {
					if (ch == '"' || ch == '\\') {
						sb.append('\\').append(ch);
					} else if (ch < 0x20) {
						sb.append(String.format("\\u%04x", (int) ch));
					} else {
						sb.append(ch);
					}
				}
				sb.append('"');
			}
		}
	}
}
