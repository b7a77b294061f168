package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * The answer to a request: a status, headers and a body, sent once the API returns; or a stream
 * ({@link #stream}) that the API writes while the client listens.
 */
public class Res {
	public int status = 200;
	public String contentType = "text/plain";
	public final Map<String, String> headers = new LinkedHashMap<>();
	public byte[] body = new byte[0];
	private final HttpExchange exchange;
	private OutputStream stream;
	StandInServer.Logged entry;

	Res(HttpExchange exchange) {
		this.exchange = exchange;
	}

	public Res status(int status) {
		this.status = status;
		return this;
	}

	public Res header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public Res text(String text) {
		return bytes("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public Res xml(String xml) {
		return bytes("text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	public Res json(String json) {
		return bytes("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	public Res bytes(String contentType, byte[] body) {
		this.contentType = contentType;
		this.body = body;
		return this;
	}

	/** A status with no body (e.g. 204). */
	public Res empty(int status) {
		this.status = status;
		this.body = new byte[0];
		return this;
	}

	/**
	 * Sends the status and headers now, with a chunked body, and returns the stream to write it
	 * to; flush after each part. The exchange closes when the API returns.
	 */
	public OutputStream stream(String contentType) throws IOException {
		this.contentType = contentType;
		exchange.getResponseHeaders().set("Content-Type", contentType);
		for (Map.Entry<String, String> h : headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		exchange.sendResponseHeaders(status, 0);
		if (entry != null) {
			entry.status = status;
		}
		stream = exchange.getResponseBody();
		return stream;
	}

	boolean streamed() {
		return stream != null;
	}

	void send() throws IOException {
		if (stream != null) {
			stream.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		for (Map.Entry<String, String> h : headers.entrySet()) {
			exchange.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		boolean noBody = body.length == 0 && (status == 204 || status == 304 || exchange.getRequestMethod().equals("HEAD"));
		exchange.sendResponseHeaders(status, noBody ? -1 : body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} else {
			exchange.getResponseBody().close();
		}
	}
}
