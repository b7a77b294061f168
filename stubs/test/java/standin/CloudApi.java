package standin;

/**
 * Stands in for the cloud server (device kind {@code Cloud}): an account's projects, a project's
 * nested device groups, its cameras and their recordings, at the {@code /Cloud/...} paths
 * UrlManager builds, as whitespace-free XML.
 * <p>
 * Data lines under the cloud device:
 * <pre>
 * project ID name=.. [uid=..]
 * cloudgroup ID project=ID name=.. [parent=ID]
 * camera ID name=.. project=ID [group=ID] link=DEVICENAME [channel=N] [uid=..]
 * record cam=ID ...                    (the cloud's recordings of its camera)
 * </pre>
 * A camera is a Cam or VideoServer device of the file: its host, port and first account are
 * handed out so the app can reach it. A camera without a group is listed with no group.
 */
public class CloudApi implements DeviceApi {

	private static final int MAX_RECORDINGS = 20;

	@Override
	public boolean handle(Req req, Res res, World.Device dev) {
		switch (req.path) {
		case "/Cloud/Projects": {
			Xml x = new Xml().open("Projects");
			for (World.Line p : dev.others("project")) {
				x.open("Project", "id", p.name, "uid", uid(p)).text("Name", p.get("name", "Project " + p.name)).close("Project");
			}
			res.xml(x.close("Projects").toString());
			return true;
		}
		case "/Cloud/Groups": {
			World.Line p = project(dev, req.param("projectuid"));
			if (p == null) {
				res.status(404).text("ErrorCode=404");
				return true;
			}
			Xml x = new Xml().open("Groups");
			groups(x, dev, p.name, null);
			res.xml(x.close("Groups").toString());
			return true;
		}
		case "/Cloud/Devices": {
			World.Line p = project(dev, req.param("projectuid"));
			if (p == null) {
				res.status(404).text("ErrorCode=404");
				return true;
			}
			Xml x = new Xml().open("Devices");
			for (World.Camera c : dev.cameras.values()) {
				if (p.name.equals(c.line.get("project"))) {
					device(x, dev, c);
				}
			}
			res.xml(x.close("Devices").toString());
			return true;
		}
		case "/Cloud/Recordings": {
			World.Line p = project(dev, req.param("projectuid"));
			World.Camera c = p == null ? null : camera(dev, p, req.param("uid"));
			if (c == null) {
				res.status(404).text("ErrorCode=404");
				return true;
			}
			long from = req.longParam("time", System.currentTimeMillis());
			String host = RecorderApi.host();
			Xml x = new Xml().open("Recordings");
			int n = 0;
			for (World.Recording r : dev.world.recordings(dev, c.id, from, Long.MAX_VALUE)) {
				if (n++ == MAX_RECORDINGS) {
					break;
				}
				x.open("Recording").text("StartTime", r.start).text("EndTime", r.end)
						.text("StreamUrl", "rtmp://" + host + ":" + dev.port + "/cloud/" + uid(p) + "/" + uid(dev, c) + "?start=" + r.start)
						.close("Recording");
			}
			res.xml(x.close("Recordings").toString());
			return true;
		}
		default:
			return false;
		}
	}

	private static void groups(Xml x, World.Device dev, String project, String parent) {
		for (World.Line g : dev.others("cloudgroup")) {
			if (project.equals(g.get("project")) && (parent == null ? g.get("parent") == null : parent.equals(g.get("parent")))) {
				x.open("Group", "id", g.name).text("Name", g.get("name", "Group " + g.name));
				groups(x, dev, project, g.name);
				x.close("Group");
			}
		}
	}

	private static void device(Xml x, World.Device dev, World.Camera c) {
		World.Device target = c.link == null ? null : dev.world.device(c.link);
		World.Account account = target == null || target.accounts.isEmpty() ? null : target.accounts.values().iterator().next();
		x.open("Device", "id", c.id, "uid", uid(dev, c), "group", c.line.get("group"))
				.text("Name", c.name)
				.text("HostName", RecorderApi.host())
				.text("HTTPPort", target == null ? dev.port : target.port)
				.text("UserID", account == null ? "" : account.name)
				.text("Password", account == null ? "" : account.password)
				.text("Channel", c.line.get("channel", "1"))
				.close("Device");
	}

	private static World.Line project(World.Device dev, String uid) {
		for (World.Line p : dev.others("project")) {
			if (uid(p).equals(uid)) {
				return p;
			}
		}
		return null;
	}

	private static World.Camera camera(World.Device dev, World.Line project, String uid) {
		for (World.Camera c : dev.cameras.values()) {
			if (project.name.equals(c.line.get("project")) && uid(dev, c).equals(uid)) {
				return c;
			}
		}
		return null;
	}

	private static String uid(World.Line project) {
		return project.get("uid", "prj-" + project.name);
	}

	private static String uid(World.Device dev, World.Camera c) {
		return c.line.get("uid", "c-" + dev.name + "-" + c.id);
	}
}
