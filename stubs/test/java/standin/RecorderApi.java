package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the recorder and management servers (NVR, CMS and its sources, ENR, BKS, ERC):
 * the {@code /Media/...} API at the paths UrlManager builds, answering in the formats the app's
 * parsers read, from the device's part of the {@link World}.
 * <p>
 * XML answers carry no whitespace between elements. Event lists are multipart text (one tag a
 * line, between {@code --boundary} lines). Live messages are a multipart stream of
 * {@code <Message Time="s.mmm">} blocks with a {@code LiveCheck} every 10 s and, on the general
 * stream, each camera's {@code RecordStatus} (recording, motion, manual recording) every 5 s.
 * Times in queries are epoch milliseconds.
 * A CMS's cameras are its sources' cameras with ids source*100+camera; their events, recordings
 * and bookmarks are the source NVR's.
 * <p>
 * Product info needs no account, so a wrong password is reported by the user config request, whose
 * refusal (like the system config's) is XML: {@code <Error><ErrorCode>1009</ErrorCode><Threshold>5
 * </Threshold><ErrorCount>1</ErrorCount></Error>}; other refusals are {@code ErrorCode=<code>}.
 * Searches take after/before (exclusive) with limit: after keeps the oldest, before the newest.
 * A server without a {@code uuid} in the data file reports none in its system config.
 * A server line's {@code accesscommands} names the access searches it knows, AccessControl (the
 * new form) and Door (the old form), default both; a form it does not know answers 404.
 * A test may hold TV wall sends back: with a {@link Semaphore} in the device's state {@code "tvwallsend"},
 * each send answers once it gets a permit of it.
 */
public class RecorderApi implements DeviceApi {

	static final String BOUNDARY = "standinboundary";
	private static final long TRACK_EVENT_LENGTH = 30_000L;

	@Override
	public boolean open(Req req, World.Device dev) {
		return req.path.equals("/Media/System/ProductInfo");
	}

	@Override
	public boolean refuse(Req req, Res res, World.Device dev, Auth.Failure f) {
		if (req.path.equals("/Media/System/UserConfig") || req.path.equals("/Media/System/Config")) {
			Xml x = new Xml().open("Error");
			if (f.code != 0) {
				x.text("ErrorCode", f.code);
			}
			if (f.code == Auth.WRONG_PASSWORD || f.code == Auth.LOCKED) {
				x.text("Threshold", f.threshold).text("ErrorCount", f.count);
			}
			res.xml(x.close("Error").toString());
			return true;
		}
		return false;
	}

	@Override
	public boolean handle(Req req, Res res, World.Device dev) throws IOException {
		String p = req.path;
		switch (p) {
		case "/Media/System/ProductInfo":
			res.xml(new Xml().open("ProductInfo").text("Product", product(dev)).text("Model", dev.attr("model", product(dev)))
					.text("Version", dev.attr("version", "3.0.0")).text("Name", dev.name).close("ProductInfo").toString());
			return true;
		case "/Media/System/UserConfig":
			res.xml(userConfig(dev, req.account));
			return true;
		case "/Media/System/Config":
			res.xml(new Xml().open("SystemInfo").text("Name", dev.name).text("UUID", dev.attr("uuid")).text("Latitude", dev.attr("lat"))
					.text("Longitude", dev.attr("lon")).text("TimeZone", "0").close("SystemInfo").toString());
			return true;
		case "/Media/System/Topics":
			res.xml(topics(dev));
			return true;
		case "/Media/System/UserGroups":
			res.xml(userGroups(dev));
			return true;
		case "/Media/System/Users":
			res.xml(users(dev));
			return true;
		case "/Media/System/MapPresets": {
			Xml x = new Xml().open("MapPresets");
			for (World.Line l : dev.others("mappreset")) {
				x.empty("Preset", "id", l.name, "name", l.get("name", "Preset " + l.name));
			}
			res.xml(x.close("MapPresets").toString());
			return true;
		}
		case "/Media/System/Maps":
			res.xml(maps(dev));
			return true;
		case "/Media/System/MapImage": {
			String file = req.param("file", "");
			for (World.EMap m : dev.maps.values()) {
				if (m.file.equals(file)) {
					res.bytes("image/png", Images.mapPng(m.name, 800, 600));
					return true;
				}
			}
			res.status(404).text("ErrorCode=404");
			return true;
		}
		case "/Media/System/GPSModifications":
			res.bytes("multipart/mixed; boundary=" + BOUNDARY, multipart(GpsTrack.modifications(dev)));
			return true;
		case "/Media/GPS/Track":
			res.bytes("multipart/mixed; boundary=" + BOUNDARY, multipart(GpsTrack.lines(dev, req)));
			return true;
		case "/Media/Config/Devices":
			res.xml(devices(dev, req.account));
			return true;
		case "/Media/Config/ExtendedDevices":
			res.xml(extendedDevices(dev));
			return true;
		case "/Media/Config/POSDevices":
			res.xml(posDevices(dev));
			return true;
		case "/Media/Config/ENRViews":
		case "/Media/Config/Views":
			res.xml(views(dev));
			return true;
		case "/Media/Config/ViewGroups": {
			Xml x = new Xml().open("ViewGroups");
			for (World.ViewGroup g : dev.viewGroups.values()) {
				x.empty("ViewGroup", "id", g.id, "name", g.name, "type", g.type);
			}
			res.xml(x.close("ViewGroups").toString());
			return true;
		}
		case "/Media/Config/NetworkBindings": {
			Xml x = new Xml().open("NetworkBindings");
			for (World.Source s : dev.sources.values()) {
				x.empty("NetworkBinding", "sourceid", s.id, "hostname", host(), "httpport", String.valueOf(s.nvr.port));
			}
			res.xml(x.close("NetworkBindings").toString());
			return true;
		}
		case "/Media/Config/Sources":
			res.xml(sources(dev));
			return true;
		case "/Media/Snapshot": {
			World.Camera c = camera(dev, req.param("deviceid"));
			if (c == null) {
				res.status(404).text("ErrorCode=404");
				return true;
			}
			int w = (int) req.longParam("width", 320);
			int h = (int) req.longParam("height", 240);
			res.bytes("image/jpeg", Images.jpeg(channel(c), c.name, clamp(w), clamp(h)));
			return true;
		}
		case "/Media/Event/Snapshot":
		case "/Media/Mobile/Snapshot": {
			World.Camera c = camera(dev, req.param("deviceid"));
			int[] size = Images.size(req.param("resolution"), 320, 240);
			String label = (c == null ? "" : c.name + " ") + time(req.longParam("eventtime", System.currentTimeMillis()));
			res.bytes("image/jpeg", Images.jpeg(c == null ? 0 : channel(c), label, clamp(size[0]), clamp(size[1])));
			return true;
		}
		case "/Media/PTZ/Tours": {
			Xml x = new Xml().open("Patrols");
			for (World.Camera c : dev.cameras.values()) {
				List<String> tours = c.line.list("tours");
				Object running = dev.state.get("tour:" + c.id);
				for (int i = 0; i < tours.size(); i++) {
					String id = String.valueOf(i + 1);
					x.empty("Patrol", "id", id, "deviceid", c.id, "name", tours.get(i), "active", id.equals(running) ? "1" : "0");
				}
			}
			res.xml(x.close("Patrols").toString());
			return true;
		}
		case "/Media/DIO/Output":
			return output(req, res, dev, req.param("deviceid"), req.param("port"), req.param("value"), false);
		case "/Media/DIO/ExtendedOutput":
			return output(req, res, dev, req.param("deviceid"), req.param("itemid"), req.param("value"), true);
		case "/Media/DIO/ONVIFOutput":
			return output(req, res, dev, req.param("deviceid"), req.param("token"),
					"active".equalsIgnoreCase(req.param("state")) ? "1" : "0", false);
		case "/Media/Event/Search":
		case "/Media/Event/SearchByType":
			res.bytes("multipart/mixed; boundary=" + BOUNDARY, multipart(eventSearch(req, dev, p.endsWith("ByType"))));
			return true;
		case "/Media/Event/NearTime":
			return nearTime(res, req, eventTimes(dev, cameraEvents(dev, req.list("deviceid"), 0, Long.MAX_VALUE)));
		case "/Media/Recording/NearTime": {
			List<Long> starts = new ArrayList<>();
			for (String id : req.list("deviceid")) {
				World.Camera c = camera(dev, id);
				if (c != null) {
					for (World.Recording r : dev.world.recordings(c.origin, c.originId, 0, Long.MAX_VALUE)) {
						starts.add(r.start);
					}
				}
			}
			return nearTime(res, req, starts);
		}
		case "/Media/Recording/TimeTrack":
			res.xml(cameraTrack(dev, req));
			return true;
		case "/Media/Bookmark/Search":
		case "/Media/Bookmark/List":
			res.xml(bookmarks(dev, req));
			return true;
		case "/Media/Bookmark/Add":
			return addBookmark(dev, req, res);
		case "/Media/NetworkDIO/Playback":
			res.bytes("multipart/mixed; boundary=" + BOUNDARY, multipart(networkDio(dev, req)));
			return true;
		case "/Media/AccessControl/Playback":
		case "/Media/Door/Playback":
			if (!dev.attr("accesscommands", "AccessControl,Door").contains(p.split("/")[2])) {
				res.status(404).text("ErrorCode=404");
				return true;
			}
			res.bytes("multipart/mixed; boundary=" + BOUNDARY, multipart(extSearch(dev, req, "access")));
			return true;
		case "/Media/CarPark/Playback":
			res.bytes("multipart/mixed; boundary=" + BOUNDARY, multipart(extSearch(dev, req, "park")));
			return true;
		case "/Media/LicensePlate/Playback":
			res.bytes("multipart/mixed; boundary=" + BOUNDARY, multipart(extSearch(dev, req, "plate")));
			return true;
		case "/Media/FaceRecognition/Playback":
			res.bytes("multipart/mixed; boundary=" + BOUNDARY, multipart(faceSearch(dev, req)));
			return true;
		case "/Media/POS/Playback":
		case "/Media/POS/InvoiceSearch":
			res.bytes("multipart/mixed; boundary=" + BOUNDARY, multipart(posSearch(dev, req)));
			return true;
		case "/Media/POS/NearTime":
			return nearTime(res, req, eventTimes(dev, ownEvents(dev, "pos", "pos", req.list("deviceid"))));
		case "/Media/NetworkDIO/NearTime":
			return nearTime(res, req, eventTimes(dev, ownEvents(dev, "dio", "ext", req.list("deviceid"))));
		case "/Media/NetworkDIO/TimeTrack":
			res.xml(extTrack(dev, req, "dio", "ext"));
			return true;
		case "/Media/AccessControl/TimeTrack":
		case "/Media/Door/TimeTrack":
			res.xml(extTrack(dev, req, "access", "ext"));
			return true;
		case "/Media/CarPark/TimeTrack":
			res.xml(extTrack(dev, req, "park", "ext"));
			return true;
		case "/Media/LicensePlate/TimeTrack":
			res.xml(extTrack(dev, req, "plate", "ext"));
			return true;
		case "/Media/POS/TimeTrack":
			res.xml(extTrack(dev, req, "pos", "pos"));
			return true;
		case "/Media/Message/Events":
			liveStream(dev, res, null, null);
			return true;
		case "/Media/Message/ExtendedDevice":
			liveStream(dev, res, "ext", req.param("deviceid", ""));
			return true;
		case "/Media/Message/POS":
			liveStream(dev, res, "pos", req.param("deviceid", ""));
			return true;
		case "/Media/TVWall/Config":
			res.xml(tvWalls(dev));
			return true;
		case "/Media/TVWall/Screens":
			res.xml(screens(dev, req.param("tvwallid", "")));
			return true;
		case "/Media/TVWall/Send": {
			World.TvWall wall = dev.tvWalls.get(req.param("tvwallid", ""));
			if (wall == null) {
				res.status(404).text("ErrorCode=404");
				return true;
			}
			dev.commands.add("TVWallSend " + wall.id + " " + req.bodyText());
			if (dev.state.get("tvwallsend") instanceof Semaphore) {
				try {
					((Semaphore) dev.state.get("tvwallsend")).acquire();
				} catch (InterruptedException e) {
					return false;
				}
			}
			res.status(200).text("OK");
			return true;
		}
		case "/Media/ManualRecord":
			return manualRecord(req, res, dev);
		case "/Media/Mobile/Register":
			return registerMobile(dev, req, res);
		case "/Media/Mobile/DeviceConfig":
		case "/Media/Mobile/RegisteredDevices":
			res.xml(mobiles(dev, req.param("mobile_uuid")));
			return true;
		case "/Media/Mobile/RegisterDevice":
		case "/Media/Mobile/Alarm":
		case "/Media/Mobile/Notify":
			dev.commands.add(p.substring(p.lastIndexOf('/') + 1) + " " + req.bodyText());
			res.empty(204);
			return true;
		default:
			break;
		}
		if (p.startsWith("/Media/PTZ/")) {
			return ptz(req, res, dev, p.substring("/Media/PTZ/".length()));
		}
		if (p.startsWith("/Media/SyncPlayback/")) {
			dev.commands.add("Playback " + p.substring("/Media/SyncPlayback/".length()) + " " + (req.query == null ? "" : req.query));
			res.status(200).text("OK");
			return true;
		}
		return false;
	}


	static String product(World.Device dev) {
		String def;
		switch (dev.kind) {
		case "ERC":
			def = "ERCServer";
			break;
		default:
			def = dev.kind;
		}
		return dev.attr("product", def);
	}

	private String userConfig(World.Device dev, World.Account a) {
		Xml x = new Xml().open("UserConfig");
		String id = a == null ? "0" : a.id;
		x.open("User", "id", id).text("Name", a == null ? "" : a.name).close("User");
		x.empty("UserGroup", "id", a == null ? "administrator" : a.group);
		x.open("Permissions");
		for (String permit : new String[] { "live", "playback", "bookmark", "notify" }) {
			String tag = permit.equals("notify") ? "PermitSendNotification" : "Permit" + Character.toUpperCase(permit.charAt(0)) + permit.substring(1);
			x.empty(tag, "access", a == null || a.permit(permit) ? "1" : "0");
		}
		x.close("Permissions");
		x.open("DevicesPermissions");
		for (World.Camera c : dev.cameras.values()) {
			if (a != null && !a.mayUse(c.id)) {
				continue;
			}
			x.open("Device", "id", c.id);
			x.text("Live", allowed(a, "live")).text("Playback", allowed(a, "playback")).text("LivePTZ", allowed(a, "ptz"))
					.text("LiveSendDO", allowed(a, "do")).text("LiveSendAudio", allowed(a, "audio"))
					.text("LiveManaulRecord", allowed(a, "record")).text("PlaybackExportVideo", allowed(a, "export"));
			x.close("Device");
		}
		x.close("DevicesPermissions");
		x.open("ExtendedDevicesPermissions");
		for (World.Ext e : dev.exts.values()) {
			x.open("Device", "id", e.id).text("Operate", allowed(a, "live")).text("Setup", a == null || a.admin ? "1" : "0").close("Device");
		}
		x.close("ExtendedDevicesPermissions");
		x.open("POSDevicesPermissions");
		for (World.Pos pos : dev.pos.values()) {
			x.open("Device", "id", pos.id).text("Operate", allowed(a, "live")).text("Setup", a == null || a.admin ? "1" : "0").close("Device");
		}
		x.close("POSDevicesPermissions");
		x.open("TVWallsPermissions");
		for (World.TvWall w : dev.tvWalls.values()) {
			x.open("TVWall", "id", w.id).text("Live", allowed(a, "tvwall")).close("TVWall");
		}
		x.close("TVWallsPermissions");
		return x.close("UserConfig").toString();
	}

	private static String allowed(World.Account a, String right) {
		return a == null || a.right(right) ? "1" : "0";
	}

	private String topics(World.Device dev) {
		Xml x = new Xml().open("Topics");
		for (World.Line t : dev.topics) {
			x.open("Topic", "uid", t.name).text("Name", t.get("name", t.name));
			for (String listener : t.list("listeners")) {
				World.Account a = dev.account(listener);
				x.empty("Listener", "uid", a == null ? listener : a.uid);
			}
			x.close("Topic");
		}
		return x.close("Topics").toString();
	}

	private String userGroups(World.Device dev) {
		Xml x = new Xml().open("UserGroups");
		x.open("UserGroup", "id", "administrator", "uid", "g-" + dev.name + "-administrator").text("Name", "Administrators").text("Type", "Local").close("UserGroup");
		for (World.Line g : dev.userGroups) {
			x.open("UserGroup", "id", g.name, "uid", "g-" + dev.name + "-" + g.name).text("Name", g.get("name", g.name))
					.text("Type", g.get("type", "Local")).close("UserGroup");
		}
		return x.close("UserGroups").toString();
	}

	private String users(World.Device dev) {
		Xml x = new Xml().open("Users");
		for (World.Account a : dev.accounts.values()) {
			x.open("User", "id", a.id, "uid", a.uid, "domainid", a.group).text("Name", a.name).close("User");
		}
		return x.close("Users").toString();
	}

	private String maps(World.Device dev) {
		Xml x = new Xml().open("Maps");
		for (World.EMap m : dev.maps.values()) {
			x.open("Map", "id", m.id, "type", "EMap").text("Name", m.name).text("FileName", m.file).text("Transparency", "100");
			int seq = 1;
			for (World.Line o : m.objects) {
				String s = String.valueOf(seq++);
				String px = o.get("x", "50");
				String py = o.get("y", "50");
				switch (o.name) {
				case "Device":
					x.empty("Device", "id", o.get("id"), "angle", o.get("angle", "0"), "direction", o.get("direction", "0"),
							"video", "1", "x", px, "y", py, "centercoordinate", "0", "sequence", s);
					break;
				case "View":
					x.empty("View", "id", o.get("id"), "x", px, "y", py, "centercoordinate", "0", "sequence", s);
					break;
				case "Source":
					x.empty("Source", "id", o.get("id"), "x", px, "y", py, "centercoordinate", "0", "sequence", s);
					break;
				case "POS":
					x.empty("POS", "id", o.get("id"), "sequence", s, "centercoordinate", "0", "x", px, "y", py, "eventalert", "1");
					break;
				default:
					x.empty("ExtendedDevice", "id", o.get("id"), "x", px, "y", py, "itemid", o.get("item"), "type", o.get("type", o.name),
							"centercoordinate", "0", "sequence", s, "eventalert", "1");
				}
			}
			x.close("Map");
		}
		return x.close("Maps").toString();
	}

	private String devices(World.Device dev, World.Account a) {
		Xml x = new Xml().open("Devices");
		int seq = 1;
		for (World.Camera c : dev.cameras.values()) {
			if (a != null && !a.mayUse(c.id)) {
				continue;
			}
			World.Device link = c.link == null ? null : dev.world.device(c.link);
			World.Account linkAccount = link == null || link.accounts.isEmpty() ? null : link.accounts.values().iterator().next();
			x.open("Device", "id", c.id, "uid", "d-" + dev.name + "-" + c.id);
			x.text("Name", c.name);
			if (c.sourceId != null) {
				x.empty("Source", "id", c.sourceId, "deviceid", c.originId);
			}
			x.text("UnitType", c.model).text("MediaType", c.line.get("media", "ACTi")).text("Channel", c.line.get("channel", "1"))
					.text("HostName", host()).text("HTTPPort", String.valueOf(link != null ? link.port : dev.port))
					.text("UserID", linkAccount != null ? linkAccount.name : "admin")
					.text("Password", linkAccount != null ? linkAccount.password : "")
					.text("UseSSL", "0").text("SSLPort", "443").text("RTSPPort", "7070").text("VideoPort", "6002")
					.text("ControlPort", "6001").text("DefaultLive", c.stream).text("EnlargedLive", c.stream)
					.text("Sequence", String.valueOf(seq++)).text("DI", c.di).text("DO", c.dO).text("Motions", c.motions)
					.text("PTZEnable", c.ptz ? "1" : "0").text("AudioOut", c.audio ? "1" : "0").text("Record", "1")
					.text("CompanyName", "ACTi").text("GPSEnable", c.lat != null ? "1" : "0").text("GPSLatitude", c.lat)
					.text("GPSLongitude", c.lon).text("DefaultDisplayMode", "Camera");
			List<String> presets = c.line.list("presets");
			if (!presets.isEmpty()) {
				x.open("Presets");
				for (int i = 0; i < presets.size(); i++) {
					x.empty("Preset", "id", String.valueOf(i + 1), "name", presets.get(i));
				}
				x.close("Presets");
			}
			List<String> tours = c.line.list("tours");
			if (!tours.isEmpty()) {
				x.open("PresetTours");
				for (int i = 0; i < tours.size(); i++) {
					x.empty("Tour", "id", String.valueOf(i + 1), "name", tours.get(i));
				}
				x.close("PresetTours");
			}
			x.close("Device");
		}
		return x.close("Devices").toString();
	}

	private String extendedDevices(World.Device dev) {
		Xml x = new Xml().open("Devices");
		for (World.Ext e : dev.exts.values()) {
			x.open("Device", "id", e.id, "uid", e.uid).text("Name", e.name).text("Type", e.type);
			String source = e.line.get("source");
			if (source != null) {
				x.empty("Source", "id", source, "deviceid", e.line.get("sourcedevice", e.id));
			}
			x.text("GPSEnable", "0").text("Mode", e.line.get("mode", "Normal")).text("DefaultDisplayMode", e.line.get("display", "Event"));
			x.open("Style").text("DisplayRow", "5").text("DisplayDwellTime", "10").text("Position", "Top-Left")
					.text("FontSize", "16").text("FontColor", "#FFFFFF").close("Style");
			linked(x, e.cameras);
			for (World.Item i : e.items) {
				x.open("Item", "type", i.type, "name", i.name, "id", i.id, "uid", i.uid);
				x.text("Port", i.port).text("GPSEnable", "0");
				if (i.type.equals("Station")) {
					x.text("StationID", i.line.get("station", i.id));
				}
				if (i.type.equals("Reader")) {
					x.text("Interface", i.line.get("interface", "Reader " + i.id)).text("Site", i.line.get("site", "1"));
				}
				linked(x, i.cameras);
				x.close("Item");
			}
			x.close("Device");
		}
		return x.close("Devices").toString();
	}

	private static void linked(Xml x, List<String> cameras) {
		if (cameras.isEmpty()) {
			return;
		}
		x.open("LinkedDevices");
		for (String c : cameras) {
			x.empty("Device", "id", c, "type", "Camera");
		}
		x.close("LinkedDevices");
	}

	private String posDevices(World.Device dev) {
		Xml x = new Xml().open("Devices");
		for (World.Pos p : dev.pos.values()) {
			x.open("Device", "id", p.id, "uid", p.uid).text("Name", p.name).text("StationID", p.station).text("Mode", "Normal");
			linked(x, p.cameras);
			x.close("Device");
		}
		return x.close("Devices").toString();
	}

	private String views(World.Device dev) {
		Xml x = new Xml().open("Views");
		for (World.View v : dev.views.values()) {
			x.open("View", "id", v.id, "type", v.type, "groupid", v.group, "name", v.name).text("Name", v.name).text("Order", v.order);
			for (String e : v.line.list("ext")) {
				String[] ext = e.split(":");
				x.empty("ExtendedDevice", "id", ext[0], "itemid", ext.length > 1 ? ext[1] : null);
			}
			for (String p : v.line.list("pos")) {
				x.empty("POS", "id", p);
			}
			for (String m : v.line.list("maps")) {
				x.empty("Map", "id", m);
			}
			if (v.line.get("googlemap") != null) {
				String track = v.line.get("track");
				x.empty("GoogleMap", "id", v.id, "name", v.line.get("googlemap"), "mode", track == null ? null : "Tracking", "target", track);
			}
			x.close("View");
		}
		return x.close("Views").toString();
	}

	private String sources(World.Device dev) {
		Xml x = new Xml().open("Sources");
		for (World.Source s : dev.sources.values()) {
			World.Account acc = s.nvr.accounts.isEmpty() ? null : s.nvr.accounts.values().iterator().next();
			String user = dev.line.get("sourceuser");
			if (user != null && s.nvr.account(user) != null) {
				acc = s.nvr.account(user);
			}
			x.open("Source", "id", s.id).text("Name", s.name).empty("Product", "id", product(s.nvr));
			String lat = s.nvr.attr("lat");
			String lon = s.nvr.attr("lon");
			x.empty("GPS", "enable", lat != null && lon != null ? "1" : "0", "mode", "manual");
			x.open("Connection").text("HostName", host()).text("HTTPPort", String.valueOf(s.nvr.port)).text("SSL", "0")
					.text("HTTPSPort", "443").close("Connection");
			x.text("UserID", acc == null ? "" : acc.name).text("Password", acc == null ? "" : acc.password)
					.text("Latitude", lat).text("Longitude", lon);
			x.close("Source");
		}
		return x.close("Sources").toString();
	}


	/** The camera of a device by id (a CMS camera id, or a source-level id with a CMS source). */
	static World.Camera camera(World.Device dev, String id) {
		return id == null ? null : dev.cameras.get(id.trim());
	}

	private static int channel(World.Camera c) {
		try {
			return Integer.parseInt(c.originId);
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** The camera events of the given cameras (all when ids is empty), with the ids this device uses. */
	static List<World.Ev> cameraEvents(World.Device dev, List<String> ids, long start, long end) {
		Set<World.Device> origins = new LinkedHashSet<>();
		for (World.Camera c : dev.cameras.values()) {
			origins.add(c.origin);
		}
		List<World.Ev> out = new ArrayList<>();
		for (World.Device origin : origins) {
			for (World.Ev e : dev.world.events(origin, start, end)) {
				if (e.cam == null) {
					continue;
				}
				for (World.Camera c : dev.cameras.values()) {
					if (c.origin == origin && c.originId.equals(e.cam) && (ids.isEmpty() || ids.contains(c.id))) {
						out.add(origin == dev ? e : relabel(e, c.id));
					}
				}
			}
		}
		out.sort(null);
		return out;
	}

	private static World.Ev relabel(World.Ev e, String cam) {
		World.Ev c = new World.Ev();
		c.time = e.time;
		c.kind = e.kind;
		c.cam = cam;
		c.port = e.port;
		c.active = e.active;
		c.code = e.code;
		c.extra = e.extra;
		return c;
	}

	/** A device's own events of one kind, of the given ext or pos ids (all when empty). */
	static List<World.Ev> ownEvents(World.Device dev, String kind, String by, List<String> ids) {
		List<World.Ev> out = new ArrayList<>();
		for (World.Ev e : dev.world.events(dev, 0, Long.MAX_VALUE)) {
			if (!e.kind.equals(kind)) {
				continue;
			}
			String id = by.equals("pos") ? e.pos : e.ext;
			if (id != null && (ids.isEmpty() || ids.contains(id))) {
				out.add(e);
			}
		}
		return out;
	}

	private static List<Long> eventTimes(World.Device dev, List<World.Ev> events) {
		List<Long> out = new ArrayList<>();
		for (World.Ev e : events) {
			out.add(e.time);
		}
		return out;
	}

	private static final Map<String, String[]> TYPE_CODES = Map.ofEntries(Map.entry("MOTION", new String[] { "5" }),
			Map.entry("PIR", new String[] { "6" }), Map.entry("INPUT", new String[] { "7" }),
			Map.entry("SOUNDDETECT", new String[] { "9" }), Map.entry("PUSHVIDEO", new String[] { "20" }),
			Map.entry("VIDEOSTATUS", new String[] { "8" }), Map.entry("NETWORK", new String[] { "1", "2" }),
			Map.entry("MANUALRECORD", new String[] { "21" }), Map.entry("LINECROSSING", new String[] { "42" }),
			Map.entry("FORBIDDENAREA", new String[] { "43" }), Map.entry("MISSINGOBJECT", new String[] { "47" }),
			Map.entry("UNATTENDEDOBJECT", new String[] { "48" }), Map.entry("LOITERING", new String[] { "44" }),
			Map.entry("TAMPER", new String[] { "50" }), Map.entry("INCORRECTDIRECTION", new String[] { "79" }),
			Map.entry("SMOKEDETECTION", new String[] { "62" }), Map.entry("SHOCK", new String[] { "63" }),
			Map.entry("AUTOTRACKING", new String[] { "64" }), Map.entry("LONGQUEUE", new String[] { "57" }),
			Map.entry("FACEDETECTION", new String[] { "41" }));

	private List<String> eventSearch(Req req, World.Device dev, boolean byType) {
		long start = req.longParam("starttime", 0);
		long end = req.longParam("endtime", Long.MAX_VALUE);
		Set<String> codes = new HashSet<>();
		if (byType) {
			for (String t : req.list("type")) {
				String[] c = TYPE_CODES.get(t.toUpperCase(Locale.ROOT));
				if (c != null) {
					codes.addAll(Arrays.asList(c));
				}
			}
		} else {
			codes.addAll(req.list("eventcode"));
		}
		List<String> lines = new ArrayList<>();
		for (World.Ev e : cameraEvents(dev, req.list("deviceid"), start, end)) {
			if (e.kind.equals("face") || e.kind.equals("plate")) {
				continue;
			}
			if (!codes.isEmpty() && !codes.contains(e.code)) {
				continue;
			}
			lines.add(cameraEventLine(e));
		}
		return lines;
	}

	private static String cameraEventLine(World.Ev e) {
		String id = World.eventId(e.kind);
		StringBuilder sb = new StringBuilder("<Event id=\"").append(id).append("\" deviceid=\"").append(e.cam)
				.append("\" timestamp=\"").append(e.time).append("\" code=\"").append(e.code).append('"');
		if (e.kind.equals("di")) {
			sb.append(" active=\"").append(e.active).append('"');
		}
		if (e.port != null) {
			sb.append(" port=\"").append(e.port).append('"');
		} else if (e.kind.equals("motion") || e.kind.equals("di")) {
			sb.append(" port=\"1\"");
		}
		return sb.append(" Bias=\"0\" DaylightBias=\"0\"/>").toString();
	}

	/**
	 * Keeps the events from "after" on (oldest first) or up to "before" (newest first kept), at most limit. Bounds are
	 * whole seconds, both ends kept: a search's older side asks before search time - 1000, its newer side after the
	 * search time, and the next page a second past the last event; an event page asks from a second's first
	 * millisecond to another's last.
	 */
	static List<World.Ev> page(List<World.Ev> events, Req req) {
		long after = req.longParam("after", Long.MIN_VALUE);
		long before = req.longParam("before", Long.MAX_VALUE);
		int limit = (int) Math.min(Integer.MAX_VALUE, req.longParam("limit", Integer.MAX_VALUE));
		List<World.Ev> in = new ArrayList<>();
		for (World.Ev e : events) {
			if (within(e.time, after, before)) {
				in.add(e);
			}
		}
		in.sort(null);
		if (in.size() <= limit || limit <= 0) {
			return in;
		}
		if (req.param("after") == null && req.param("before") != null) {
			return new ArrayList<>(in.subList(in.size() - limit, in.size()));
		}
		return new ArrayList<>(in.subList(0, limit));
	}

	/** Whether a time (ms) lies within a search's bounds, read as {@link #page} reads them. */
	static boolean within(long time, long after, long before) {
		return time / 1000 >= after / 1000 && time / 1000 <= before / 1000;
	}

	private List<String> networkDio(World.Device dev, Req req) {
		Set<String> codes = new HashSet<>(req.list("eventcode"));
		List<World.Ev> all = new ArrayList<>();
		for (World.Ev e : ownEvents(dev, "dio", "ext", List.of())) {
			if (named(req.list("deviceid"), e) && (codes.isEmpty() || codes.contains(e.code))) {
				all.add(e);
			}
		}
		List<String> lines = new ArrayList<>();
		for (World.Ev e : page(all, req)) {
			lines.add("<NetworkDIO channel=\"" + e.ext + "\" eventtime=\"" + e.time + "\" io=\"" + io(dev, e) + "\" port=\""
					+ port(dev, e) + "\" code=\"" + e.code + "\"/>");
		}
		return lines;
	}

	private static String io(World.Device dev, World.Ev e) {
		String io = e.extra.get("io");
		if (io != null) {
			return io;
		}
		World.Item i = item(dev, e);
		return i != null && i.type.equals("DO") ? "output" : "input";
	}

	private static String port(World.Device dev, World.Ev e) {
		if (e.port != null) {
			return e.port;
		}
		World.Item i = item(dev, e);
		return i == null ? "1" : i.port;
	}

	private static World.Item item(World.Device dev, World.Ev e) {
		World.Ext x = e.ext == null ? null : dev.exts.get(e.ext);
		return x == null || e.item == null ? null : x.item(e.item);
	}

	private List<String> extSearch(World.Device dev, Req req, String kind) {
		Set<String> codes = new HashSet<>(req.list("eventcode"));
		String plate = req.param("plate");
		long confidence = req.longParam("confidence", 0);
		List<World.Ev> all = new ArrayList<>();
		for (World.Ev e : ownEvents(dev, kind, "ext", List.of())) {
			if (!named(req.list("deviceid"), e) || !codes.isEmpty() && !codes.contains(e.code)) {
				continue;
			}
			if (plate != null && !plate.isEmpty()
					&& !e.extra.getOrDefault("plate", "").toUpperCase(Locale.ROOT).contains(plate.toUpperCase(Locale.ROOT))) {
				continue;
			}
			if (confidence > 0 && parseInt(e.extra.getOrDefault("confidence", "90")) < confidence) {
				continue;
			}
			all.add(e);
		}
		List<String> lines = new ArrayList<>();
		for (World.Ev e : page(all, req)) {
			lines.addAll(extEventLines(dev, e));
		}
		return lines;
	}

	/** Whether a search's device list names an extended device's event: "ext", "type-ext" or "type-ext-item" (type 2 is a camera). */
	private static boolean named(List<String> ids, World.Ev e) {
		for (String id : ids) {
			String[] p = id.split("-");
			if (id.equals(e.ext) || p.length > 1 && !p[0].equals("2") && p[1].equals(e.ext) && (p.length == 2 || p[2].equals(e.item))) {
				return true;
			}
		}
		return ids.isEmpty();
	}

	private List<String> faceSearch(World.Device dev, Req req) {
		Set<String> codes = new HashSet<>(req.list("eventcode"));
		String subject = req.param("subjectname");
		String number = req.param("subjectcode");
		List<World.Ev> all = new ArrayList<>();
		List<String> cams = new ArrayList<>();
		for (String id : req.list("deviceid")) {
			cams.add(id.startsWith("2-") ? id.substring(2) : id);
		}
		for (World.Ev e : cameraEvents(dev, cams, 0, Long.MAX_VALUE)) {
			if (!e.kind.equals("face") || (!codes.isEmpty() && !codes.contains(e.code))) {
				continue;
			}
			if (subject != null && !subject.isEmpty() && !e.extra.getOrDefault("name", "").toLowerCase(Locale.ROOT)
					.contains(subject.toLowerCase(Locale.ROOT))) {
				continue;
			}
			if (number != null && !number.isEmpty() && !e.extra.getOrDefault("number", "").contains(number)) {
				continue;
			}
			all.add(e);
		}
		List<String> lines = new ArrayList<>();
		for (World.Ev e : page(all, req)) {
			lines.add("<Event id=\"FaceRecognition\" src=\"" + e.cam + "\" time=\"" + e.time + "\" code=\"" + e.code
					+ "\" srctype=\"Camera\">");
			lines.add("<SubjectNumber>" + Xml.esc(e.extra.getOrDefault("number", "0")) + "</SubjectNumber>");
			lines.add("<SubjectName>" + Xml.esc(e.extra.getOrDefault("name", "Unknown")) + "</SubjectName>");
			lines.add("<Confidence>" + Xml.esc(e.extra.getOrDefault("confidence", "90")) + "</Confidence>");
			lines.add("</Event>");
		}
		return lines;
	}

	private List<String> posSearch(World.Device dev, Req req) {
		Set<String> codes = new HashSet<>(req.list("eventcode"));
		String[][] filters = { { "invoice", "invoice" }, { "cashier", "cashier" }, { "station", "station" }, { "content", "text" } };
		List<World.Ev> all = new ArrayList<>();
		for (World.Ev e : ownEvents(dev, "pos", "pos", req.list("deviceid"))) {
			if (!codes.isEmpty() && !codes.contains(e.code)) {
				continue;
			}
			boolean ok = true;
			for (String[] f : filters) {
				String want = req.param(f[0]);
				if (want != null && !want.isEmpty()
						&& !value(dev, e, f[1]).toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT))) {
					ok = false;
				}
			}
			double from = parseDouble(req.param("totalfrom"), Double.NEGATIVE_INFINITY);
			double to = parseDouble(req.param("totalto"), Double.POSITIVE_INFINITY);
			double total = parseDouble(e.extra.get("price"), 0);
			if (ok && total >= from && total <= to) {
				all.add(e);
			}
		}
		List<String> lines = new ArrayList<>();
		for (World.Ev e : page(all, req)) {
			lines.addAll(extEventLines(dev, e));
		}
		return lines;
	}

	private static String value(World.Device dev, World.Ev e, String key) {
		if (key.equals("station")) {
			World.Pos p = dev.pos.get(e.pos);
			return e.extra.getOrDefault("station", p == null ? "" : p.station);
		}
		return e.extra.getOrDefault(key, "");
	}

	/** The lines of an extended device or POS event, as searches and live messages give them. */
	static List<String> extEventLines(World.Device dev, World.Ev e) {
		List<String> l = new ArrayList<>();
		String time = " time=\"" + e.time + "\"";
		switch (e.kind) {
		case "dio":
			l.add("<Event id=\"NETWORKDIO\" src=\"" + e.ext + "\" io=\"" + io(dev, e) + "\" port=\"" + port(dev, e) + "\" code=\"" + e.code
					+ "\"" + time + "/>");
			break;
		case "park":
			l.add("<Event id=\"PARK\" src=\"" + e.ext + "\"" + time + " code=\"" + e.code + "\" type=\"" + e.extra.getOrDefault("type", "Entry")
					+ "\" itemid=\"" + nz(e.item) + "\">");
			l.add("<Station>" + Xml.esc(stationName(dev, e)) + "</Station>");
			l.add("<Number>" + Xml.esc(e.extra.getOrDefault("plate", "")) + "</Number>");
			l.add("<Description>" + Xml.esc(e.extra.getOrDefault("text", "")) + "</Description>");
			l.add("</Event>");
			break;
		case "access":
			l.add("<Event id=\"AccessControl\" src=\"" + e.ext + "\"" + time + " code=\"" + e.code + "\" srctype=\"ExtendedDevice\" itemid=\""
					+ nz(e.item) + "\">");
			l.add("<Member ID=\"1\">");
			l.add("<Number>" + Xml.esc(e.extra.getOrDefault("member", "1001")) + "</Number>");
			l.add("<Name>" + Xml.esc(e.extra.getOrDefault("user", "Member")) + "</Name>");
			l.add("</Member>");
			l.add("<CardNumber FormatName=\"H10302\">" + Xml.esc(e.extra.getOrDefault("card", "1000")) + "</CardNumber>");
			l.add("</Event>");
			break;
		case "plate":
			l.add("<Event id=\"LicensePlate\" src=\"" + e.ext + "\"" + time + " code=\"" + e.code + "\" srctype=\"ExtendedDevice\" itemid=\""
					+ nz(e.item) + "\">");
			String confidence = e.extra.getOrDefault("confidence", "90");
			l.add("<LicensePlateNumber confidence=\"" + (confidence.contains(".") ? confidence : confidence + ".0") + "\">"
					+ Xml.esc(e.extra.getOrDefault("plate", "ABC-123")) + "</LicensePlateNumber>");
			l.add("</Event>");
			break;
		case "pos": {
			World.Pos p = dev.pos.get(e.pos);
			l.add("<Event id=\"POS\" src=\"" + e.pos + "\"" + time + " code=\"" + e.code + "\" type=\"Action\">");
			l.add("<InvoiceNumber>" + Xml.esc(e.extra.getOrDefault("invoice", String.valueOf(e.time / 60_000 % 100_000))) + "</InvoiceNumber>");
			l.add("<Description>" + Xml.esc(e.extra.getOrDefault("text", "Item")) + "</Description>");
			l.add("<Quantity>" + Xml.esc(e.extra.getOrDefault("quantity", "1")) + "</Quantity>");
			l.add("<Price>" + Xml.esc(e.extra.getOrDefault("price", "1.00")) + "</Price>");
			l.add("<CashierID>" + Xml.esc(e.extra.getOrDefault("cashier", "1")) + "</CashierID>");
			l.add("<StationID>" + Xml.esc(p == null ? "" : p.station) + "</StationID>");
			l.add("</Event>");
			break;
		}
		case "gps":
			l.add("<Event id=\"GPS\" src=\"Source:" + e.extra.get("source") + "\" code=\"" + e.code + "\"" + time + ">");
			l.add("<PositionState>" + e.extra.getOrDefault("state", "A") + "</PositionState>");
			l.add("<Latitude>" + e.extra.get("lat") + "</Latitude>");
			l.add("<NorthOrSouth>" + e.extra.getOrDefault("ns", "N") + "</NorthOrSouth>");
			l.add("<Longitude>" + e.extra.get("lon") + "</Longitude>");
			l.add("<EastOrWest>" + e.extra.getOrDefault("ew", "E") + "</EastOrWest>");
			l.add("</Event>");
			break;
		default:
			break;
		}
		return l;
	}

	private static String stationName(World.Device dev, World.Ev e) {
		World.Item i = item(dev, e);
		return i == null ? nz(e.item) : i.name;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	static byte[] multipart(List<String> lines) {
		StringBuilder sb = new StringBuilder("--").append(BOUNDARY).append("\r\nContent-Type: text/plain\r\n\r\n");
		for (String l : lines) {
			sb.append(l).append("\r\n");
		}
		sb.append("--").append(BOUNDARY).append("--\r\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Answers the nearest time to "time" in "direction" (forward or backward) as text, or 404. */
	private static boolean nearTime(Res res, Req req, List<Long> times) {
		long t = req.longParam("time", System.currentTimeMillis());
		boolean forward = req.param("direction", "forward").toLowerCase(Locale.ROOT).startsWith("f");
		Long best = null;
		for (long x : times) {
			if (forward ? x > t + 999 : x < t - 999) {
				if (best == null || (forward ? x < best : x > best)) {
					best = x;
				}
			}
		}
		if (best == null) {
			res.status(404).text("ErrorCode=404");
		} else {
			res.text(String.valueOf(best));
		}
		return true;
	}


	private String cameraTrack(World.Device dev, Req req) {
		long start = req.longParam("starttime", 0);
		long end = req.longParam("endtime", start + 3_600_000L);
		int width = (int) Math.max(1, Math.min(10_000, req.longParam("width", 100)));
		List<String> ids = req.list("deviceid");
		boolean[] record = new boolean[width];
		boolean[] manual = new boolean[width];
		boolean[] motion = new boolean[width];
		boolean[] di = new boolean[width];
		boolean[] sound = new boolean[width];
		for (String id : ids) {
			World.Camera c = camera(dev, id);
			if (c == null) {
				continue;
			}
			for (World.Recording r : dev.world.recordings(c.origin, c.originId, start, end)) {
				mark(record, start, end, r.start, r.end);
			}
		}
		for (World.Ev e : cameraEvents(dev, ids, start - TRACK_EVENT_LENGTH, end)) {
			boolean[] into = e.kind.equals("motion") ? motion : e.kind.equals("di") ? di : e.kind.equals("sound") ? sound
					: e.kind.equals("manualrecord") ? manual : null;
			if (into != null) {
				mark(into, start, end, e.time, e.time + TRACK_EVENT_LENGTH);
			}
		}
		return new Xml().open("TrackData").text("Record", runs(record)).text("ManualRecord", runs(manual)).text("Motion", runs(motion))
				.text("DI", runs(di)).text("Sound", runs(sound)).close("TrackData").toString();
	}

	private String extTrack(World.Device dev, Req req, String kind, String by) {
		long start = req.longParam("starttime", 0);
		long end = req.longParam("endtime", start + 3_600_000L);
		int width = (int) Math.max(1, Math.min(10_000, req.longParam("width", 100)));
		String item = req.param("item");
		boolean[] marks = new boolean[width];
		boolean[] record = new boolean[width];
		Set<String> cams = new LinkedHashSet<>();
		for (World.Ev e : ownEvents(dev, kind, by, req.list("deviceid"))) {
			if (item != null && !item.isEmpty() && e.item != null && !item.endsWith("-" + e.item) && !item.equals(e.item)) {
				continue;
			}
			mark(marks, start, end, e.time, e.time + TRACK_EVENT_LENGTH);
		}
		for (String id : req.list("deviceid")) {
			if (by.equals("pos") && dev.pos.get(id) != null) {
				cams.addAll(dev.pos.get(id).cameras);
			} else if (dev.exts.get(id) != null) {
				cams.addAll(dev.exts.get(id).cameras);
			}
		}
		for (String id : cams) {
			World.Camera c = camera(dev, id);
			if (c != null) {
				for (World.Recording r : dev.world.recordings(c.origin, c.originId, start, end)) {
					mark(record, start, end, r.start, r.end);
				}
			}
		}
		return new Xml().open("TrackData").text("Record", runs(record)).text("TimeTrack", runs(marks)).close("TrackData").toString();
	}

	private static void mark(boolean[] cols, long start, long end, long from, long to) {
		if (end <= start) {
			return;
		}
		double per = (double) (end - start) / cols.length;
		int firstCol = (int) Math.floor((Math.max(from, start) - start) / per);
		int endCol = (int) Math.ceil((Math.min(to, end) - start) / per);
		for (int i = Math.max(0, firstCol); i < Math.min(cols.length, Math.max(endCol, firstCol + 1)); i++) {
			if (from < end && to > start) {
				cols[i] = true;
			}
		}
	}

	/** Run-length text as the time panel reads it: first state (1/0), then the run lengths. */
	static String runs(boolean[] cols) {
		StringBuilder sb = new StringBuilder(cols.length > 0 && cols[0] ? "1" : "0");
		int i = 0;
		while (i < cols.length) {
			int j = i;
			while (j < cols.length && cols[j] == cols[i]) {
				j++;
			}
			sb.append('-').append(j - i);
			i = j;
		}
		return sb.toString();
	}


	private String bookmarks(World.Device dev, Req req) {
		List<String> ids = req.list("deviceid");
		long after = req.longParam("after", req.longParam("starttime", Long.MIN_VALUE));
		long before = req.longParam("before", req.longParam("endtime", Long.MAX_VALUE));
		String creator = req.param("creator");
		String keyword = req.param("keyword");
		boolean exact = "1".equals(req.param("exactmatch"));
		int limit = (int) Math.min(Integer.MAX_VALUE, req.longParam("limit", Integer.MAX_VALUE));
		List<Object[]> found = new ArrayList<>();
		for (World.Camera c : dev.cameras.values()) {
			if (!ids.isEmpty() && !ids.contains(c.id)) {
				continue;
			}
			for (World.Bookmark b : c.origin.bookmarks) {
				if (!b.cam.equals(c.originId) || !within(b.time, after, before)) {
					continue;
				}
				if (creator != null && !creator.isEmpty() && !(exact ? b.creator.equals(creator) : b.creator.contains(creator))) {
					continue;
				}
				if (keyword != null && !keyword.isEmpty()) {
					String k = keyword.toLowerCase(Locale.ROOT);
					String text = (b.name + " " + b.desc).toLowerCase(Locale.ROOT);
					if (exact ? !(b.name.equalsIgnoreCase(keyword) || b.desc.equalsIgnoreCase(keyword)) : !text.contains(k)) {
						continue;
					}
				}
				found.add(new Object[] { b, c.id });
			}
		}
		found.sort((x, y) -> Long.compare(((World.Bookmark) x[0]).time, ((World.Bookmark) y[0]).time));
		if (found.size() > limit && limit > 0) {
			found = req.param("after") == null && req.param("before") != null ? found.subList(found.size() - limit, found.size())
					: found.subList(0, limit);
		}
		Xml x = new Xml().open("Bookmarks");
		for (Object[] f : found) {
			World.Bookmark b = (World.Bookmark) f[0];
			x.open("Bookmark", "id", b.id).text("Name", b.name).text("Description", b.desc).text("Channel", f[1])
					.text("BookmarkTime", b.time).text("BookmarkStartTime", b.time).text("BookmarkEndTime", b.end)
					.text("Creator", b.creator).text("CreatorSource", dev.name).close("Bookmark");
		}
		return x.close("Bookmarks").toString();
	}

	private static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	private boolean addBookmark(World.Device dev, Req req, Res res) {
		World.Device target = dev;
		String sourceId = req.param("sourceid");
		if (sourceId != null && dev.sources.get(sourceId) != null) {
			target = dev.sources.get(sourceId).nvr;
		}
		Matcher m = TAG.matcher(req.bodyText());
		World.Bookmark b = new World.Bookmark();
		b.creator = req.account == null ? "" : req.account.name;
		b.desc = "";
		b.name = "";
		long start = 0;
		long end = 0;
		while (m.find()) {
			String v = unescape(m.group(2));
			switch (m.group(1)) {
			case "Name":
				b.name = v;
				break;
			case "Description":
				b.desc = v;
				break;
			case "Channel":
				b.cam = v.trim();
				break;
			case "BookmarkTime":
				b.time = parseLong(v);
				break;
			case "BookmarkStartTime":
				start = parseLong(v);
				break;
			case "BookmarkEndTime":
				end = parseLong(v);
				break;
			default:
				break;
			}
		}
		if (b.cam == null || b.time <= 0) {
			res.status(400).text("ErrorCode=400");
			return true;
		}
		if (target == dev && dev.cameras.get(b.cam) != null && dev.cameras.get(b.cam).origin != dev) {
			World.Camera c = dev.cameras.get(b.cam);
			target = c.origin;
			b.cam = c.originId;
		}
		b.end = end > 0 ? end : b.time;
		if (start > 0 && start < b.time) {
			b.end = Math.max(b.end, b.time);
		}
		b.id = String.valueOf(target.bookmarks.size() + 1);
		target.bookmarks.add(b);
		res.status(200).text("OK");
		return true;
	}


	private boolean ptz(Req req, Res res, World.Device dev, String op) {
		World.Camera c = camera(dev, req.param("deviceid"));
		if (c == null) {
			res.status(404).text("ErrorCode=404");
			return true;
		}
		if (req.account != null && !req.account.right("ptz")) {
			res.status(403).text("ErrorCode=403");
			return true;
		}
		String detail = op;
		switch (op) {
		case "GoPreset":
			detail += " " + req.param("preset");
			break;
		case "GoONVIFPreset":
		case "GoENRONVIFPreset":
			detail += " " + req.param("token");
			break;
		case "StartTour":
			dev.state.put("tour:" + c.id, req.param("tour", "1"));
			detail += " " + req.param("tour");
			break;
		case "StopTour":
			dev.state.remove("tour:" + c.id);
			break;
		default:
			if (req.param("speed") != null) {
				detail += " " + req.param("speed");
			}
		}
		dev.commands.add("PTZ " + c.id + " " + detail);
		res.status(200).text("OK");
		return true;
	}

	private boolean output(Req req, Res res, World.Device dev, String deviceId, String port, String value, boolean extended) {
		if (deviceId == null || port == null || value == null) {
			res.status(400).text("ErrorCode=400");
			return true;
		}
		if (req.account != null && !req.account.right("do")) {
			res.status(403).text("ErrorCode=403");
			return true;
		}
		int v = value.equals("1") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("active") ? 1 : 0;
		if (extended) {
			World.Ext e = dev.exts.get(deviceId);
			World.Item item = e == null ? null : e.item(port);
			if (item == null) {
				res.status(404).text("ErrorCode=404");
				return true;
			}
			dev.outputs.put(deviceId + ":" + port, v);
			World.Ev ev = new World.Ev();
			ev.time = System.currentTimeMillis();
			ev.kind = "dio";
			ev.ext = deviceId;
			ev.item = port;
			ev.port = item.port;
			ev.active = v == 1 ? "on" : "off";
			ev.code = v == 1 ? "101" : "102";
			ev.extra.put("io", "output");
			dev.addedEvents.add(ev);
		} else {
			if (camera(dev, deviceId) == null) {
				res.status(404).text("ErrorCode=404");
				return true;
			}
			dev.outputs.put(deviceId + ":" + port, v);
		}
		dev.commands.add("DO " + deviceId + " " + port + " " + v);
		res.status(200).text("OK");
		return true;
	}

	/** Starts or stops a camera's manual recording: a ManualRecord event, and a recording once stopped. */
	private boolean manualRecord(Req req, Res res, World.Device dev) {
		World.Camera c = camera(dev, req.param("deviceid"));
		String action = req.param("action", "");
		if (c == null || !(action.equals("start") || action.equals("stop"))) {
			res.status(c == null ? 404 : 400).text("ErrorCode=" + (c == null ? 404 : 400));
			return true;
		}
		if (req.account != null && !req.account.right("record")) {
			res.status(403).text("ErrorCode=403");
			return true;
		}
		long now = System.currentTimeMillis();
		String key = "manual:" + c.originId;
		World.Ev ev = new World.Ev();
		ev.time = now;
		ev.kind = "manualrecord";
		ev.cam = c.originId;
		ev.code = World.eventCode("manualrecord");
		ev.active = action.equals("start") ? "on" : "off";
		if (action.equals("start")) {
			c.origin.state.putIfAbsent(key, now);
		} else {
			Object started = c.origin.state.remove(key);
			if (started instanceof Long) {
				World.Recording r = new World.Recording();
				r.cam = c.originId;
				r.start = (Long) started;
				r.end = now;
				c.origin.recordings.add(r);
			}
		}
		c.origin.addedEvents.add(ev);
		dev.commands.add("ManualRecord " + c.id + " " + action);
		res.status(200).text("OK");
		return true;
	}

	private String tvWalls(World.Device dev) {
		Xml x = new Xml().open("TVWalls");
		for (World.TvWall w : dev.tvWalls.values()) {
			x.open("TVWall", "id", w.id).text("Name", w.name);
			x.open("Connection").text("HostName", host()).text("HTTPPort", String.valueOf(dev.port)).close("Connection");
			x.open("Screens");
			for (World.Line s : w.screens) {
				x.empty("Screen", "id", s.name, "name", s.get("name", "Screen " + s.name));
			}
			x.close("Screens");
			x.close("TVWall");
		}
		return x.close("TVWalls").toString();
	}

	private String screens(World.Device dev, String wallId) {
		Xml x = new Xml().open("Screens");
		World.TvWall w = dev.tvWalls.get(wallId);
		if (w != null) {
			int n = w.screens.size();
			int cols = (int) Math.ceil(Math.sqrt(Math.max(1, n)));
			int rows = (n + cols - 1) / Math.max(1, cols);
			int i = 0;
			for (World.Line s : w.screens) {
				int cx = i % cols;
				int cy = i / cols;
				x.empty("Screen", "id", s.name, "number", String.valueOf(i + 1), "name", s.get("name", "Screen " + s.name),
						"layoutproto", s.get("layout", s.get("windows", "4")), "left", frac(cx, cols), "top", frac(cy, rows),
						"right", frac(cx + 1, cols), "bottom", frac(cy + 1, rows));
				i++;
			}
		}
		return x.close("Screens").toString();
	}

	private static String frac(int a, int b) {
		return String.valueOf(b == 0 ? 0f : (float) a / b);
	}

	private boolean registerMobile(World.Device dev, Req req, Res res) {
		String body = req.bodyText();
		Matcher m = Pattern.compile("<Device uid=\"([^\"]*)\"").matcher(body);
		if (!m.find()) {
			res.status(400).text("ErrorCode=400");
			return true;
		}
		dev.mobiles.put(m.group(1), body);
		res.empty(204);
		return true;
	}

	private String mobiles(World.Device dev, String uuid) {
		Xml x = new Xml().open("MobileDeviceConfig");
		int i = 1;
		for (Map.Entry<String, String> e : dev.mobiles.entrySet()) {
			if (uuid == null || uuid.equals(e.getKey())) {
				String body = e.getValue();
				x.open("Device", "id", String.valueOf(i), "uid", e.getKey()).text("Name", tag(body, "Name"))
						.text("EndPointARN", tag(body, "EndPointARN")).text("Platform", tag(body, "Platform")).close("Device");
			}
			i++;
		}
		return x.close("MobileDeviceConfig").toString();
	}

	private static String tag(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return m.find() ? unescape(m.group(1)) : "";
	}


	/**
	 * Streams live messages until the client leaves: new events of the device (of one extended
	 * device or POS when kind is "ext" or "pos"), a LiveCheck every 10 s and, on the general
	 * stream, each camera's RecordStatus every 5 s.
	 */
	private void liveStream(World.Device dev, Res res, String kind, String id) throws IOException {
		OutputStream out = res.stream("multipart/x-mixed-replace; boundary=" + BOUNDARY);
		long last = System.currentTimeMillis();
		long lastCheck = 0;
		long lastStatus = 0;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				long now = System.currentTimeMillis();
				List<String> lines = new ArrayList<>();
				if (kind == null) {
					for (World.Ev e : cameraEvents(dev, new ArrayList<>(), last, now)) {
						// a management server names its cameras "Device:N", a recorder by the bare id
						lines.add("<Event id=\"" + World.eventId(e.kind) + (e.port != null ? e.port : "") + "\" src=\""
								+ (dev.kind.equals("CMS") || dev.kind.equals("BKS") ? "Device:" : "") + e.cam
								+ "\" code=\"" + e.code + "\" port=\"" + (e.port == null ? "1" : e.port) + "\" active=\"" + e.active + "\"/>");
					}
				}
				for (World.Ev e : dev.world.events(dev, last, now)) {
					if (e.kind.equals("system") && kind == null) {
						systemMessage(out, e);
					}
					if (e.cam != null || e.kind.equals("system")) {
						continue;
					}
					String owner = e.pos != null ? e.pos : e.ext;
					if (kind == null || (kind.equals("pos") == (e.pos != null) && id.equals(owner))) {
						lines.addAll(extEventLines(dev, e));
					}
				}
				last = now;
				if (!lines.isEmpty()) {
					message(out, now, lines);
				}
				if (now - lastCheck >= 10_000) {
					message(out, now, List.of("<Event id=\"LiveCheck\"/>"));
					lastCheck = now;
				}
				if (kind == null && now - lastStatus >= 5_000) {
					List<String> status = new ArrayList<>();
					for (World.Camera c : dev.cameras.values()) {
						status.add("<Event id=\"RecordStatus\" src=\"" + c.id + "\" active=\"" + recordStatus(dev, c, now) + "\"/>");
					}
					if (!status.isEmpty()) {
						message(out, now, status);
					}
					lastStatus = now;
				}
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static String recordStatus(World.Device dev, World.Camera c, long now) {
		boolean record = !dev.world.recordings(c.origin, c.originId, now - 1, now + 1).isEmpty()
				|| c.origin.state.containsKey("manual:" + c.originId);
		boolean motion = false;
		for (World.Ev e : dev.world.events(c.origin, now - TRACK_EVENT_LENGTH, now + 1)) {
			if (c.originId.equals(e.cam)) {
				motion |= e.kind.equals("motion");
			}
		}
		boolean manual = c.origin.state.containsKey("manual:" + c.originId);
		return (record ? "1" : "0") + "," + (motion ? "1" : "0") + "," + (manual ? "1" : "0");
	}

	/** A system event (kind "system": code, active), sent as a one-line System message. */
	private static void systemMessage(OutputStream out, World.Ev e) throws IOException {
		byte[] b = String.format(Locale.ROOT, "<Message type=\"System\" Time=\"%d.%03d\" Bias=\"0\" DaylightBias=\"0\"><Event type=\"System\" id=\"System\" code=\"%s\" active=\"%s\"/></Message>\r\n",
				e.time / 1000, e.time % 1000, Xml.esc(e.code), Xml.esc(e.active)).getBytes(StandardCharsets.UTF_8);
		out.write(("--" + BOUNDARY + "\r\nContent-Type: text/xml\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(b);
		out.flush();
	}

	private static void message(OutputStream out, long now, List<String> lines) throws IOException {
		StringBuilder body = new StringBuilder();
		body.append(String.format(Locale.ROOT, "<Message Time=\"%d.%03d\" Bias=\"0\" DaylightBias=\"0\">\r\n", now / 1000, now % 1000));
		for (String l : lines) {
			body.append(l).append("\r\n");
		}
		body.append("</Message>\r\n");
		byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
		String head = "--" + BOUNDARY + "\r\nContent-Type: text/xml\r\nContent-Length: " + b.length + "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(b);
		out.flush();
	}


	static String host() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	private static String time(long ms) {
		return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date(ms));
	}

	private static int clamp(int v) {
		return Math.max(16, Math.min(1920, v));
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int parseInt(String s) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double parseDouble(String s, double def) {
		if (s == null || s.isEmpty()) {
			return def;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
