package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the devices the app talks to (recorders and management servers, cameras and video
 * servers, ZNR, ONVIF, cloud and notification servers): one HTTP server per device of a
 * {@link World}, on the loopback address, answering from the world's state.
 * <p>
 * <b>Use.</b> In tests: {@code StandInServer s = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);}
 * gives free ports; {@link #host()} and {@link #port(String)} address a device by its name in the
 * data file (for the site form), {@link #log(String)} lists the requests it received (method,
 * path?query, body, user, status; the unauthenticated probes that precede authenticated requests
 * are listed too, with status 401), {@link #world()} holds its state (e.g.
 * {@code world().device("NVR1").outputs}, {@code .commands}, {@code .bookmarks}), and
 * {@link #stop()} ends it. As a process: {@code java standin.StandInServer stubs/standin/world.txt}
 * listens on the file's ports, prints each device's address, kind and accounts, and runs until
 * killed.
 * <p>
 * <b>Requests.</b> Each request is logged, then authenticated as the device does it ({@link Auth}:
 * Basic, or Digest after a challenge; 401 with the device's challenge when no or wrong
 * credentials are sent) unless one of the kind's APIs says it is {@link DeviceApi#open open}, and
 * handed to the APIs registered for the device's kind, in order of registration, until one
 * answers; unanswered requests get 404. A refused login's body is written by the first API whose
 * {@link DeviceApi#refuse refuse} does so, else it is {@code ErrorCode=<code>}. The app's Apache
 * clients first send an unauthenticated GET of the path without its query to learn the scheme; on
 * a device with {@code auth=none} that probe reaches the API, which must then do nothing.
 * <p>
 * <b>Adding a device kind's API.</b> Write a class in package {@code standin} implementing
 * {@link DeviceApi} ({@code handle(Req, Res, World.Device)}, returning false for requests it does
 * not know), and add one line to the static block below, e.g.
 * {@code register(new CameraCgi(), "Cam", "VideoServer");}. An API registered after another for
 * the same kind gets what the earlier ones leave (so {@code register(new Media(), "NVR", ...)}
 * after {@link RecorderApi} gets {@code /Media/MJPEGStreaming}). Material at hand:
 * <ul>
 * <li>{@link Req}: method, path, raw query, decoded query pairs ({@code param}, {@code paramIgnoreCase},
 * {@code list}, {@code longParam}), headers, body, and the authenticated {@link World.Account}.</li>
 * <li>{@link Res}: {@code status}, {@code header}, {@code text}, {@code xml}, {@code json},
 * {@code bytes}, {@code empty(204)}, or {@code stream(contentType)} for a body written while the
 * client listens (return from handle when done; the thread is interrupted on {@link #stop()}).</li>
 * <li>{@link World.Device}: its data file line ({@code attr}), accounts, cameras (channels), extended
 * devices, POS, views, maps, TV walls, its other lines by kind ({@code others("project")}), events
 * ({@code world.events(dev, start, end)}), recordings ({@code world.recordings(dev, cam, start, end)}),
 * bookmarks, and state that requests change ({@code outputs}, {@code commands}, {@code addedEvents},
 * {@code mobiles}, and the free-form {@code state} map).</li>
 * <li>{@link Images} for generated JPEG/PNG pictures (a solid colour per channel with a text),
 * {@link Xml} for whitespace-free XML, {@code RecorderApi.multipart(lines)} for multipart event
 * lists.</li>
 * </ul>
 */
public class StandInServer {

	private static final Map<String, List<DeviceApi>> APIS = new LinkedHashMap<>();

	static {
		register(new RecorderApi(), "NVR", "CMS", "ENR", "BKS", "ERC");
		register(new CameraCgi(), "Cam", "VideoServer", "ERC");
		register(new NotificationApi(), "NotificationServer");
		register(new CloudApi(), "Cloud");
		register(new ZnrApi(), "ZNR");
		register(new OnvifApi(), "ONVIF");
		register(new Media(), "NVR", "CMS", "ENR", "BKS", "ERC", "Cam", "VideoServer", "ZNR", "ONVIF", "Cloud");
	}

	/** Adds an API for the given device kinds, after those already registered for them. */
	public static synchronized void register(DeviceApi api, String... kinds) {
		for (String kind : kinds) {
			APIS.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(api);
		}
	}

	static synchronized List<DeviceApi> apis(String kind) {
		List<DeviceApi> list = APIS.get(kind);
		return list == null ? Collections.emptyList() : list;
	}

	/** One request as received. */
	public static class Logged {
		public final String method;
		/** path?query as sent. */
		public final String uri;
		public final String body;
		public final String user;
		public volatile int status;

		Logged(String method, String uri, String body, String user) {
			this.method = method;
			this.uri = uri;
			this.body = body;
			this.user = user;
		}

		@Override
		public String toString() {
			return method + " " + uri + " " + status + (body.isEmpty() ? "" : " " + body);
		}
	}

	private final World world;
	private final Map<String, HttpServer> servers = new LinkedHashMap<>();
	private final Map<String, List<Logged>> logs = new LinkedHashMap<>();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean stopped;

	private StandInServer(World world) {
		this.world = world;
	}

	/** Starts a server per device: on free ports, or on the ports of the data file. */
	public static StandInServer start(World world, boolean freePorts) throws IOException {
		StandInServer s = new StandInServer(world);
		try {
			for (World.Device dev : world.devices.values()) {
				int port = freePorts ? 0 : dev.port;
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
				server.setExecutor(s.executor);
				server.createContext("/", exchange -> s.serve(dev, exchange));
				server.start();
				s.servers.put(dev.name, server);
				s.logs.put(dev.name, new CopyOnWriteArrayList<>());
				dev.port = server.getAddress().getPort();
			}
		} catch (IOException e) {
			s.stop();
			throw e;
		}
		return s;
	}

	public World world() {
		return world;
	}

	public String host() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public int port(String device) {
		HttpServer server = servers.get(device);
		if (server == null) {
			throw new IllegalArgumentException("no device " + device);
		}
		return server.getAddress().getPort();
	}

	/** http://host:port of a device. */
	public String url(String device) {
		return "http://" + host() + ":" + port(device);
	}

	/** The requests a device received, oldest first. */
	public List<Logged> log(String device) {
		List<Logged> l = logs.get(device);
		return l == null ? Collections.emptyList() : new ArrayList<>(l);
	}

	public void clearLog(String device) {
		List<Logged> l = logs.get(device);
		if (l != null) {
			l.clear();
		}
	}

	public boolean stopped() {
		return stopped;
	}

	public void stop() {
		stopped = true;
		for (HttpServer server : servers.values()) {
			server.stop(0);
		}
		executor.shutdownNow();
	}

	private void serve(World.Device dev, HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> headers = new LinkedHashMap<>();
			for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
				headers.put(h.getKey(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
			}
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (query == null && path.indexOf('&') > 0) {
				// an RTSP play path carries its parameters after '&' (/playback/video1&audio&timestamp=s)
				query = path.substring(path.indexOf('&') + 1);
				path = path.substring(0, path.indexOf('&'));
			}
			Req req = new Req(exchange.getRequestMethod(), path, query, headers, body);
			Res res = new Res(exchange);
			Logged entry = new Logged(req.method, req.uri(), req.bodyText(), user(req));
			logs.get(dev.name).add(entry);
			res.entry = entry;
			List<DeviceApi> apis = apis(dev.kind);
			boolean open = false;
			for (DeviceApi api : apis) {
				if (api.open(req, dev)) {
					open = true;
					break;
				}
			}
			boolean answered = false;
			if (!open) {
				Object who = Auth.check(dev, req);
				if (who instanceof Auth.Failure) {
					Auth.Failure f = (Auth.Failure) who;
					res.status(f.status);
					if (f.status == 401) {
						Auth.challenge(dev, res);
					}
					boolean written = false;
					for (DeviceApi api : apis) {
						if (api.refuse(req, res, dev, f)) {
							written = true;
							break;
						}
					}
					if (!written) {
						res.text(f.code == 0 ? "" : "ErrorCode=" + f.code);
					}
					answered = true;
				} else {
					req.account = (World.Account) who;
				}
			}
			if (!answered) {
				for (DeviceApi api : apis) {
					if (api.handle(req, res, dev)) {
						answered = true;
						break;
					}
				}
			}
			if (!answered) {
				res.status(404).text("ErrorCode=404");
			}
			entry.status = res.status;
			res.send();
		} catch (IOException e) {
			// the client went away
		} catch (RuntimeException e) {
			e.printStackTrace();
			try {
				byte[] msg = ("ErrorCode=500 " + e).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(500, msg.length);
				exchange.getResponseBody().write(msg);
			} catch (IOException ignored) {
				// headers were already sent
			}
		} finally {
			exchange.close();
		}
	}

	private static String user(Req req) {
		String h = req.header("Authorization");
		if (h == null) {
			return null;
		}
		if (h.regionMatches(true, 0, "Digest ", 0, 7)) {
			return Auth.params(h.substring(7)).get("username");
		}
		if (h.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String d = new String(java.util.Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
				int c = d.indexOf(':');
				return c < 0 ? d : d.substring(0, c);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		String file = args.length > 0 ? args[0] : "stubs/standin/world.txt";
		World world = World.load(Paths.get(file));
		StandInServer s = start(world, false);
		System.out.println("Stand-in server (" + file + "), listening on " + s.host() + ":");
		for (World.Device dev : world.devices.values()) {
			StringBuilder accounts = new StringBuilder();
			for (World.Account a : dev.accounts.values()) {
				if (accounts.length() > 0) {
					accounts.append(", ");
				}
				accounts.append(a.name).append(" / ").append(a.password).append(a.admin ? " (admin)" : "");
			}
			System.out.printf("  %-10s %-18s host %s port %-6d %s%n", dev.name, dev.kind, s.host(), s.port(dev.name),
					accounts.length() == 0 ? "(no account)" : "accounts: " + accounts);
		}
		System.out.println("Add a site for each with its host, port, account and password. Ctrl-C ends.");
		Thread.currentThread().join();
	}
}
