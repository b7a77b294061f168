package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request as an API sees it: method, path, raw query, decoded query pairs in order, headers and
 * body, and the authenticated account.
 */
public class Req {
	public final String method;
	public final String path;
	/** The raw query (null when none). */
	public final String query;
	/** Decoded query pairs in order; a pair without '=' has an empty value. */
	public final List<String[]> pairs = new ArrayList<>();
	public final Map<String, String> headers = new LinkedHashMap<>();
	public final byte[] body;
	public World.Account account;

	public Req(String method, String path, String query, Map<String, String> headers, byte[] body) {
		this.method = method;
		this.path = path;
		this.query = query;
		this.body = body == null ? new byte[0] : body;
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				this.headers.put(h.getKey().toLowerCase(), h.getValue());
			}
		}
		if (query != null && !query.isEmpty()) {
			for (String p : query.split("&")) {
				if (p.isEmpty()) {
					continue;
				}
				int eq = p.indexOf('=');
				String k = eq < 0 ? p : p.substring(0, eq);
				String v = eq < 0 ? "" : p.substring(eq + 1);
				pairs.add(new String[] { decode(k), decode(v) });
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The first value of a query key (exact case), or null. */
	public String param(String key) {
		for (String[] p : pairs) {
			if (p[0].equals(key)) {
				return p[1];
			}
		}
		return null;
	}

	public String param(String key, String def) {
		String v = param(key);
		return v == null || v.isEmpty() ? def : v;
	}

	/** The first value of a query key in any case, or null. */
	public String paramIgnoreCase(String key) {
		for (String[] p : pairs) {
			if (p[0].equalsIgnoreCase(key)) {
				return p[1];
			}
		}
		return null;
	}

	public long longParam(String key, long def) {
		String v = param(key);
		if (v == null || v.isEmpty()) {
			return def;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A comma-separated query value as a list (empty when absent). */
	public List<String> list(String key) {
		List<String> out = new ArrayList<>();
		String v = param(key);
		if (v != null) {
			for (String s : v.split(",")) {
				if (!s.trim().isEmpty()) {
					out.add(s.trim());
				}
			}
		}
		return out;
	}

	public String header(String name) {
		return headers.get(name.toLowerCase());
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** path?query as sent. */
	public String uri() {
		return query == null ? path : path + "?" + query;
	}
}
