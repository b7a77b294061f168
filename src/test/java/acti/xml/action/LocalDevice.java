package acti.xml.action;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import acti.tool.listener.OnActionFinishedListener;

/**
 * A device for action tests: the JDK's HTTP server on 127.0.0.1 at a free port that answers through
 * the test's {@link Answer}. A device that asks for credentials sends a Basic challenge to a
 * request without them, as the devices do; an open one answers every request. {@link #queries}
 * keeps the query of each answered request.
 */
final class LocalDevice implements AutoCloseable {

	interface Answer {
		/** Returns {status, body} for the path and query (query may be null). */
		Object[] answer(String path, String query);
	}

	final List<String> queries = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	LocalDevice(Answer answer) throws IOException {
		this(true, answer);
	}

	LocalDevice(boolean asksForCredentials, Answer answer) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			if (asksForCredentials && exchange.getRequestHeaders().getFirst("Authorization") == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"device\"");
				reply(exchange, 401, "");
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			queries.add(query == null ? "" : query);
			Object[] r = answer.answer(exchange.getRequestURI().getPath(), query);
			reply(exchange, (Integer) r[0], (String) r[1]);
		});
		server.start();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	String host() {
		return "127.0.0.1";
	}

	String port() {
		return String.valueOf(server.getAddress().getPort());
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** What an action reported. */
	static final class Result implements OnActionFinishedListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile XmlHandler.XmlType type;
		volatile boolean ok;
		volatile Object data;

		@Override
		public void onFinished(XmlHandler.XmlType type, boolean ok, Object data) {
			this.type = type;
			this.ok = ok;
			this.data = data;
			done.countDown();
		}
	}

	/**
	 * Starts the action and waits for its callback, idling the main looper for actions that post
	 * their result to a Handler.
	 */
	static Result run(Action action, String url) throws InterruptedException {
		Result result = new Result();
		action.setParameter(url, "admin", "123456", result);
		action.start();
		long end = System.currentTimeMillis() + 15_000;
		while (!result.done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no callback", result.done.getCount() == 0);
		return result;
	}
}
