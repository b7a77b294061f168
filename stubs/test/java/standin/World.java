package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in's world: the devices the app can log in to and everything they hold, loaded from
 * one small text file and kept in memory, with the state that requests change (outputs, PTZ
 * moves, bookmarks, registrations, TV wall sends).
 * <p>
 * File format: one item per line, {@code kind name key=value key="value with spaces" ...};
 * {@code #} starts a comment; blank lines are ignored; a list value is comma-separated. A
 * {@code device} line starts a device and every following line, up to the next {@code device}
 * line, belongs to it. Times are relative to the moment the world is loaded: {@code now},
 * {@code -2d}, {@code -3h30m}, {@code -90s}; durations are like {@code 20m}, {@code 1h30m}.
 * <pre>
 * device NAME kind=NVR|CMS|ENR|BKS|ERC|Cam|VideoServer|ZNR|ONVIF|Cloud|NotificationServer port=N
 *        auth=basic|digest|none [product=TEXT model=.. version=.. uuid=.. lat=.. lon=.. threshold=N
 *        realm=.. sourceuser=ACCOUNT ...any key another API reads]
 * account NAME pw=.. admin=1 | group=ID cameras=all|1,2 rights=live,playback,ptz,do,audio,export,record,tvwall
 *        permits=live,playback,bookmark,notify [refuse=CODE]
 * camera ID name=.. ptz=0|1 di=N do=N motions=N audio=0|1 model=.. media=ACTi|ONVIF stream=N
 *        presets=A,B tours=A,B lat=.. lon=.. [link=DEVICENAME channel=N]   (a Cam or VideoServer of this file)
 * ext ID type=NetworkDIO|Door|LicensePlate|Park name=.. cameras=1,2 [source=ID sourcedevice=ID mode=.. display=Event]
 * item ID type=DI|DO|Reader|PlateCamera|Station name=.. port=N cameras=1 [interface=.. site=.. station=..]
 *        (belongs to the last ext)
 * pos ID name=.. station=.. cameras=1
 * source ID nvr=DEVICENAME name=..     (CMS and BKS: each source is an NVR device of this file; the
 *        server's cameras are the sources' cameras, with ids source*100+camera)
 * viewgroup ID name=.. type=Public|Private
 * view ID name=.. type=Public|Private group=ID order=1,2,0 [ext=11,11:1 pos=21 maps=1 googlemap=NAME track=CAMERA]
 *        (after the ordered cameras: extended devices or their items (ID:ITEM), POS, e-maps of this file
 *        and a Google map, which follows a camera with track)
 * map ID name=.. file=NAME.png         mapobj Device|View|Source|POS|ExtendedDevice id=.. x=.. y=.. [item=.. type=..]
 * tvwall ID name=..                    screen ID name=.. windows=N (belongs to the last tvwall)
 * usergroup ID name=.. type=..         topic UID name=.. listeners=ACCOUNT,ACCOUNT
 * event KIND cam=ID|ext=ID item=ID|pos=ID every=20m from=-2d [to=now] [port=1,2] [code=A,B] [key=A,B ...]
 * event KIND cam=ID at=-3h ...         (one event)
 *        KIND: motion di videoloss sound network manualrecord pushvideo analytic plate park access pos dio face
 *        gpstrack (a GPS fix: extra lat, lon, state, see GpsTrack);
 *        list values cycle through the occurrences; extra keys by kind: plate, confidence, user, member,
 *        card, text, type, price, quantity, cashier, invoice, io, number, name
 * record cam=ID from=-3d [to=now] [every=1h length=50m]
 * bookmark cam=ID at=-5h name=.. creator=.. desc=..
 * </pre>
 * The second word is the item's name; a line whose second word is already a key=value (record,
 * bookmark) has an empty name. Any other line kind is kept as a {@link Line} in the device's
 * {@link Device#other} list, so an API can read its own kind of line (for example {@code project}
 * lines of a cloud server, through {@code dev.others("project")}).
 */
public class World {

	/** One parsed line: its kind, its name (empty when the second word is a key=value) and its key=value pairs in order. */
	public static class Line {
		public final String kind;
		public final String name;
		public final Map<String, String> attrs = new LinkedHashMap<>();

		Line(String kind, String name) {
			this.kind = kind;
			this.name = name;
		}

		public String get(String key) {
			return attrs.get(key);
		}

		public String get(String key, String def) {
			String v = attrs.get(key);
			return v == null ? def : v;
		}

		public int getInt(String key, int def) {
			String v = attrs.get(key);
			if (v == null) {
				return def;
			}
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public boolean is(String key) {
			String v = attrs.get(key);
			return v != null && (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes"));
		}

		public List<String> list(String key) {
			List<String> out = new ArrayList<>();
			String v = attrs.get(key);
			if (v != null) {
				for (String s : v.split(",")) {
					if (!s.trim().isEmpty()) {
						out.add(s.trim());
					}
				}
			}
			return out;
		}
	}

	public static class Account {
		public String name;
		public String password;
		public boolean admin;
		public String group;
		public String id;
		public String uid;
		/** Camera ids this account may use; null means all. */
		public List<String> cameras;
		public List<String> rights;
		public List<String> permits;
		/** Error code the server answers this account with after a right password (e.g. 1006); 0 for none. */
		public int refuse;
		/** Wrong passwords in a row; the account locks at the device's threshold. */
		public int failures;

		public boolean mayUse(String cameraId) {
			return admin || cameras == null || cameras.contains(cameraId);
		}

		public boolean right(String right) {
			return admin || rights == null || rights.contains(right);
		}

		public boolean permit(String permit) {
			return admin || permits == null || permits.contains(permit);
		}
	}

	public static class Camera {
		public String id;
		public String name;
		public boolean ptz;
		public int di;
		public int dO;
		public int motions;
		public boolean audio;
		public String model;
		public String lat;
		public String lon;
		public String stream;
		/** Name of the camera or video server device of this file that this camera is, or null. */
		public String link;
		/** The device whose events and recordings this camera shows (itself, or a CMS source's NVR). */
		public Device origin;
		/** Id of the camera on its origin device. */
		public String originId;
		/** Source id for a CMS or BKS camera, null otherwise. */
		public String sourceId;
		public Line line;
	}

	public static class Ext {
		public String id;
		public String uid;
		public String type;
		public String name;
		public List<String> cameras = new ArrayList<>();
		public List<Item> items = new ArrayList<>();
		public Line line;

		public Item item(String itemId) {
			for (Item i : items) {
				if (i.id.equals(itemId)) {
					return i;
				}
			}
			return null;
		}
	}

	public static class Item {
		public String id;
		public String uid;
		public String type;
		public String name;
		public String port;
		public List<String> cameras = new ArrayList<>();
		public Line line;
	}

	public static class Pos {
		public String id;
		public String uid;
		public String name;
		public String station;
		public List<String> cameras = new ArrayList<>();
	}

	public static class Source {
		public String id;
		public String name;
		public Device nvr;
	}

	public static class ViewGroup {
		public String id;
		public String name;
		public String type;
	}

	public static class View {
		public String id;
		public String name;
		public String type;
		public String group;
		public String order;
		public Line line;
	}

	public static class EMap {
		public String id;
		public String name;
		public String file;
		public List<Line> objects = new ArrayList<>();
	}

	public static class TvWall {
		public String id;
		public String name;
		public List<Line> screens = new ArrayList<>();
	}

	/** An event: a camera event, or an extended device or POS event (ext/item or pos set). */
	public static class Ev implements Comparable<Ev> {
		public long time;
		public String kind;
		public String cam;
		public String ext;
		public String item;
		public String pos;
		public String port;
		public String active = "on";
		public String code;
		/** Extra values of the kind: plate, confidence, card, user, text, total, station, direction. */
		public Map<String, String> extra = new LinkedHashMap<>();

		@Override
		public int compareTo(Ev o) {
			return Long.compare(time, o.time);
		}
	}

	public static class Bookmark {
		public String id;
		public String cam;
		public long time;
		public long end;
		public String name;
		public String creator;
		public String desc;
	}

	public static class Recording {
		public String cam;
		public long start;
		public long end;
	}

	/** A rule that makes events at a fixed period between two times. */
	public static class Rule {
		public Line line;
		public String kind;
		public long from;
		/** Long.MAX_VALUE for "now": occurrences keep coming while the server runs. */
		public long to;
		public long every;
	}

	public static class Device {
		public World world;
		public String name;
		public String kind;
		public int port;
		public String auth;
		public Line line;
		public final Map<String, Account> accounts = new LinkedHashMap<>();
		public final Map<String, Camera> cameras = new LinkedHashMap<>();
		public final Map<String, Ext> exts = new LinkedHashMap<>();
		public final Map<String, Pos> pos = new LinkedHashMap<>();
		public final Map<String, Source> sources = new LinkedHashMap<>();
		public final Map<String, ViewGroup> viewGroups = new LinkedHashMap<>();
		public final Map<String, View> views = new LinkedHashMap<>();
		public final Map<String, EMap> maps = new LinkedHashMap<>();
		public final Map<String, TvWall> tvWalls = new LinkedHashMap<>();
		public final List<Line> userGroups = new ArrayList<>();
		public final List<Line> topics = new ArrayList<>();
		public final List<Rule> rules = new ArrayList<>();
		public final List<Recording> recordings = new CopyOnWriteArrayList<>();
		public final List<Line> other = new ArrayList<>();

		/** State that requests change. */
		public final List<Bookmark> bookmarks = new CopyOnWriteArrayList<>();
		public final List<Ev> addedEvents = new CopyOnWriteArrayList<>();
		/** Output states, keyed "camera:port" or "ext:item"; 1 on, 0 off. */
		public final Map<String, Integer> outputs = new java.util.concurrent.ConcurrentHashMap<>();
		/** Commands received that move or drive something (PTZ, presets, tours, outputs, playback, TV wall). */
		public final List<String> commands = new CopyOnWriteArrayList<>();
		/** Mobile registrations (uuid to the posted body). */
		public final Map<String, String> mobiles = new java.util.concurrent.ConcurrentHashMap<>();
		/** Free-form state for the APIs of other device kinds. */
		public final Map<String, Object> state = new java.util.concurrent.ConcurrentHashMap<>();

		public String attr(String key) {
			return line.get(key);
		}

		public String attr(String key, String def) {
			return line.get(key, def);
		}

		public List<Line> others(String kind) {
			List<Line> out = new ArrayList<>();
			for (Line l : other) {
				if (l.kind.equals(kind)) {
					out.add(l);
				}
			}
			return out;
		}

		public boolean isServer() {
			return kind.equals("NVR") || kind.equals("CMS") || kind.equals("ENR") || kind.equals("BKS") || kind.equals("ERC");
		}

		public String uuid() {
			return attr("uuid", "00000000-0000-4000-8000-" + String.format("%012d", Math.abs(name.hashCode())));
		}

		public Account account(String user) {
			return user == null ? null : accounts.get(user);
		}
	}

	public final Map<String, Device> devices = new LinkedHashMap<>();
	/** Load time: the origin of every relative time of the file. */
	public final long loadTime;

	public World(long loadTime) {
		this.loadTime = loadTime;
	}

	public static World load(Path file) throws IOException {
		return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), System.currentTimeMillis());
	}

	public static World parse(String text, long now) {
		World w = new World(now);
		List<Line> lines = new ArrayList<>();
		int n = 0;
		for (String raw : text.split("\r?\n")) {
			n++;
			String s = raw.trim();
			if (s.isEmpty() || s.startsWith("#")) {
				continue;
			}
			try {
				lines.add(tokenize(s));
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("line " + n + ": " + e.getMessage() + ": " + s);
			}
		}
		Device dev = null;
		Ext ext = null;
		EMap map = null;
		TvWall wall = null;
		List<Line[]> pendingSources = new ArrayList<>();
		for (Line l : lines) {
			if (l.kind.equals("device")) {
				dev = new Device();
				dev.world = w;
				dev.name = l.name;
				dev.line = l;
				dev.kind = l.get("kind", "NVR");
				dev.port = l.getInt("port", 0);
				dev.auth = l.get("auth", "basic");
				w.devices.put(dev.name, dev);
				ext = null;
				map = null;
				wall = null;
				continue;
			}
			if (dev == null) {
				throw new IllegalArgumentException("line before any device: " + l.kind + " " + l.name);
			}
			switch (l.kind) {
			case "account": {
				Account a = new Account();
				a.name = l.name;
				a.password = l.get("pw", "");
				a.admin = l.is("admin");
				a.group = a.admin ? "administrator" : l.get("group", "users");
				a.id = String.valueOf(dev.accounts.size() + 1);
				a.uid = "u-" + dev.name + "-" + a.name;
				String cams = l.get("cameras", "all");
				a.cameras = cams.equals("all") ? null : l.list("cameras");
				a.rights = l.get("rights") == null ? null : l.list("rights");
				a.permits = l.get("permits") == null ? null : l.list("permits");
				a.refuse = l.getInt("refuse", 0);
				dev.accounts.put(a.name, a);
				break;
			}
			case "camera": {
				Camera c = new Camera();
				c.id = l.name;
				c.line = l;
				c.name = l.get("name", "Camera " + l.name);
				c.ptz = l.is("ptz");
				c.di = l.getInt("di", 1);
				c.dO = l.getInt("do", 1);
				c.motions = l.getInt("motions", 3);
				c.audio = l.is("audio");
				c.model = l.get("model", "KCM-3311");
				c.lat = l.get("lat");
				c.lon = l.get("lon");
				c.stream = l.get("stream", "1");
				c.link = l.get("link");
				c.origin = dev;
				c.originId = c.id;
				dev.cameras.put(c.id, c);
				break;
			}
			case "ext": {
				ext = new Ext();
				ext.id = l.name;
				ext.uid = "x-" + dev.name + "-" + l.name;
				ext.line = l;
				ext.type = l.get("type", "NetworkDIO");
				ext.name = l.get("name", ext.type + " " + l.name);
				ext.cameras = l.list("cameras");
				dev.exts.put(ext.id, ext);
				break;
			}
			case "item": {
				if (ext == null) {
					throw new IllegalArgumentException("item before any ext: " + l.name);
				}
				Item i = new Item();
				i.id = l.name;
				i.uid = ext.uid + "-" + l.name;
				i.line = l;
				i.type = l.get("type", "DI");
				i.name = l.get("name", i.type + " " + l.name);
				i.port = l.get("port", l.name);
				i.cameras = l.list("cameras");
				ext.items.add(i);
				break;
			}
			case "pos": {
				Pos p = new Pos();
				p.id = l.name;
				p.uid = "p-" + dev.name + "-" + l.name;
				p.name = l.get("name", "POS " + l.name);
				p.station = l.get("station", l.name);
				p.cameras = l.list("cameras");
				dev.pos.put(p.id, p);
				break;
			}
			case "source":
				pendingSources.add(new Line[] { dev.line, l });
				break;
			case "viewgroup": {
				ViewGroup g = new ViewGroup();
				g.id = l.name;
				g.name = l.get("name", "Group " + l.name);
				g.type = l.get("type", "Public");
				dev.viewGroups.put(g.id, g);
				break;
			}
			case "view": {
				View v = new View();
				v.id = l.name;
				v.name = l.get("name", "View " + l.name);
				v.type = l.get("type", "Public");
				v.group = l.get("group");
				v.order = l.get("order", "");
				v.line = l;
				dev.views.put(v.id, v);
				break;
			}
			case "map":
				map = new EMap();
				map.id = l.name;
				map.name = l.get("name", "Map " + l.name);
				map.file = l.get("file", "map" + l.name + ".png");
				dev.maps.put(map.id, map);
				break;
			case "mapobj":
				if (map == null) {
					throw new IllegalArgumentException("mapobj before any map");
				}
				map.objects.add(l);
				break;
			case "tvwall":
				wall = new TvWall();
				wall.id = l.name;
				wall.name = l.get("name", "TV wall " + l.name);
				dev.tvWalls.put(wall.id, wall);
				break;
			case "screen":
				if (wall == null) {
					throw new IllegalArgumentException("screen before any tvwall");
				}
				wall.screens.add(l);
				break;
			case "usergroup":
				dev.userGroups.add(l);
				break;
			case "topic":
				dev.topics.add(l);
				break;
			case "event": {
				Rule r = new Rule();
				r.line = l;
				r.kind = l.name;
				r.from = w.time(l.get("from", "-2d"));
				String to = l.get("to", "now");
				r.to = to.equals("now") ? Long.MAX_VALUE : w.time(to);
				String at = l.get("at");
				if (at != null) {
					r.from = w.time(at);
					r.to = r.from;
					r.every = 1;
				} else {
					r.every = duration(l.get("every", "1h"));
					r.from = r.from - Math.floorMod(r.from, Math.min(r.every, 60_000L));
				}
				dev.rules.add(r);
				break;
			}
			case "record": {
				long from = w.time(l.get("from", "-3d"));
				String toText = l.get("to", "now");
				long to = toText.equals("now") ? Long.MAX_VALUE : w.time(toText);
				String every = l.get("every");
				if (every == null) {
					Recording rec = new Recording();
					rec.cam = l.get("cam", l.name);
					rec.start = from;
					rec.end = to;
					dev.recordings.add(rec);
				} else {
					long period = duration(every);
					long length = duration(l.get("length", every));
					from -= Math.floorMod(from, Math.min(period, 60_000L));
					long last = Math.min(to, w.loadTime + 7L * 86_400_000L);
					for (long t = from; t < last; t += period) {
						Recording rec = new Recording();
						rec.cam = l.get("cam", l.name);
						rec.start = t;
						rec.end = Math.min(t + length, to);
						dev.recordings.add(rec);
					}
				}
				break;
			}
			case "bookmark": {
				Bookmark b = new Bookmark();
				b.id = String.valueOf(dev.bookmarks.size() + 1);
				b.cam = l.get("cam", "1");
				b.time = w.time(l.get("at", "-1h"));
				b.end = b.time + duration(l.get("length", "1m"));
				b.name = l.get("name", "Bookmark " + b.id);
				b.creator = l.get("creator", "admin");
				b.desc = l.get("desc", "");
				dev.bookmarks.add(b);
				break;
			}
			default:
				dev.other.add(l);
			}
		}
		for (Line[] p : pendingSources) {
			Device owner = w.devices.get(p[0].name);
			Line l = p[1];
			Device nvr = w.devices.get(l.get("nvr"));
			if (nvr == null) {
				throw new IllegalArgumentException("source " + l.name + " of " + owner.name + ": no device " + l.get("nvr"));
			}
			Source s = new Source();
			s.id = l.name;
			s.name = l.get("name", nvr.name);
			s.nvr = nvr;
			owner.sources.put(s.id, s);
		}
		for (Device d : w.devices.values()) {
			for (Source s : d.sources.values()) {
				int base = Integer.parseInt(s.id) * 100;
				for (Camera nc : s.nvr.cameras.values()) {
					Camera c = new Camera();
					c.line = nc.line;
					c.id = String.valueOf(base + Integer.parseInt(nc.id));
					c.name = nc.name;
					c.ptz = nc.ptz;
					c.di = nc.di;
					c.dO = nc.dO;
					c.motions = nc.motions;
					c.audio = nc.audio;
					c.model = nc.model;
					c.lat = nc.lat;
					c.lon = nc.lon;
					c.stream = nc.stream;
					c.link = nc.link;
					c.origin = nc.origin;
					c.originId = nc.originId;
					c.sourceId = s.id;
					d.cameras.put(c.id, c);
				}
			}
		}
		return w;
	}

	/** A time of the file: "now", "-2d", "-3h30m", "+1h", or epoch milliseconds. */
	public long time(String text) {
		text = text.trim();
		if (text.equals("now")) {
			return loadTime;
		}
		if (text.startsWith("-")) {
			return loadTime - duration(text.substring(1));
		}
		if (text.startsWith("+")) {
			return loadTime + duration(text.substring(1));
		}
		return Long.parseLong(text);
	}

	/** "1d2h30m15s" in milliseconds; a bare number is seconds. */
	public static long duration(String text) {
		long total = 0;
		long num = 0;
		boolean any = false;
		for (char ch : text.trim().toCharArray()) {
			if (Character.isDigit(ch)) {
				num = num * 10 + (ch - '0');
				any = true;
				continue;
			}
			long unit;
			switch (ch) {
			case 'd':
				unit = 86_400_000L;
				break;
			case 'h':
				unit = 3_600_000L;
				break;
			case 'm':
				unit = 60_000L;
				break;
			case 's':
				unit = 1_000L;
				break;
			default:
				throw new IllegalArgumentException("bad duration " + text);
			}
			total += num * unit;
			num = 0;
		}
		if (any && num > 0) {
			total += num * 1000L;
		}
		return total;
	}

	static Line tokenize(String s) {
		List<String> tokens = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		boolean has = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"') {
				quoted = !quoted;
				has = true;
			} else if (Character.isWhitespace(ch) && !quoted) {
				if (has) {
					tokens.add(cur.toString());
					cur.setLength(0);
					has = false;
				}
			} else if (ch == '#' && !quoted && !has) {
				break;
			} else {
				cur.append(ch);
				has = true;
			}
		}
		if (quoted) {
			throw new IllegalArgumentException("unclosed quote");
		}
		if (has) {
			tokens.add(cur.toString());
		}
		if (tokens.size() < 2) {
			throw new IllegalArgumentException("need a kind and a name");
		}
		boolean named = tokens.get(1).indexOf('=') < 0;
		Line l = new Line(tokens.get(0), named ? tokens.get(1) : "");
		for (int i = named ? 2 : 1; i < tokens.size(); i++) {
			String t = tokens.get(i);
			int eq = t.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("expected key=value: " + t);
			}
			l.attrs.put(t.substring(0, eq), t.substring(eq + 1));
		}
		return l;
	}

	public Device device(String name) {
		return devices.get(name);
	}

	/**
	 * The events of a device between two times (inclusive start, exclusive end), generated from its
	 * rules up to the current time, plus the events added while running, sorted by time.
	 */
	public List<Ev> events(Device dev, long start, long end) {
		long now = System.currentTimeMillis();
		List<Ev> out = new ArrayList<>();
		for (Rule r : dev.rules) {
			long last = Math.min(Math.min(r.to, now), end - 1);
			if (r.every <= 0 || last < start) {
				continue;
			}
			long k0 = start <= r.from ? 0 : (start - r.from + r.every - 1) / r.every;
			long count = 0;
			for (long k = k0;; k++) {
				long t = r.from + k * r.every;
				if (t > last || count > 100_000) {
					break;
				}
				out.add(occurrence(r, k, t));
				count++;
			}
		}
		for (Ev e : dev.addedEvents) {
			if (e.time >= start && e.time < end) {
				out.add(e);
			}
		}
		Collections.sort(out);
		return out;
	}

	private static final String[][] KINDS = {
			// kind, event id, code
			{ "motion", "Motion", "5" }, { "di", "DI", "7" }, { "videoloss", "VideoLoss", "8" },
			{ "sound", "SoundDetection", "9" }, { "network", "Network", "1" }, { "manualrecord", "ManualRecord", "21" },
			{ "pushvideo", "PushVideo", "20" }, { "analytic", "VideoAnalytic", "42" }, { "plate", "LicensePlate", "100" },
			{ "park", "PARK", "101" }, { "access", "AccessControl", "1101" }, { "pos", "POS", "1100" },
			{ "dio", "NETWORKDIO", "101" }, { "face", "FaceRecognition", "103" }, { "gpstrack", "gpstrack", "105" } };

	/** The event id the server reports for an event kind of the file. */
	public static String eventId(String kind) {
		for (String[] k : KINDS) {
			if (k[0].equals(kind)) {
				return k[1];
			}
		}
		return kind;
	}

	public static String eventCode(String kind) {
		for (String[] k : KINDS) {
			if (k[0].equals(kind)) {
				return k[2];
			}
		}
		return "0";
	}

	private Ev occurrence(Rule r, long k, long t) {
		Line l = r.line;
		Ev e = new Ev();
		e.time = t;
		e.kind = r.kind;
		e.cam = l.get("cam");
		e.ext = l.get("ext");
		e.item = l.get("item");
		e.pos = l.get("pos");
		List<String> codes = l.list("code");
		e.code = codes.isEmpty() ? eventCode(r.kind) : codes.get((int) (k % codes.size()));
		List<String> ports = l.list("port");
		e.port = ports.isEmpty() ? null : ports.get((int) (k % ports.size()));
		if (r.kind.equals("di") || r.kind.equals("dio")) {
			e.active = k % 2 == 0 ? "on" : "off";
			if (r.kind.equals("dio") && codes.isEmpty()) {
				e.code = k % 2 == 0 ? "101" : "102";
			}
		}
		for (Map.Entry<String, String> a : l.attrs.entrySet()) {
			switch (a.getKey()) {
			case "cam": case "ext": case "item": case "pos": case "code": case "port":
			case "every": case "from": case "to": case "at":
				break;
			default:
				List<String> values = l.list(a.getKey());
				e.extra.put(a.getKey(), values.isEmpty() ? "" : values.get((int) (k % values.size())));
			}
		}
		return e;
	}

	/** The recordings of a device's camera that overlap a time range, clipped to the current time. */
	public List<Recording> recordings(Device dev, String cam, long start, long end) {
		long now = System.currentTimeMillis();
		List<Recording> out = new ArrayList<>();
		for (Recording r : dev.recordings) {
			if (cam != null && !cam.equals(r.cam)) {
				continue;
			}
			long s = r.start;
			long e = Math.min(r.end, now);
			if (e > start && s < end && s < e) {
				Recording c = new Recording();
				c.cam = r.cam;
				c.start = s;
				c.end = e;
				out.add(c);
			}
		}
		out.sort((a, b) -> Long.compare(a.start, b.start));
		return out;
	}
}
