package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Authentication as the devices do it: HTTP Basic, or Digest (RFC 2617, MD5, qop=auth) after a
 * challenge, chosen by the device's {@code auth} attribute ({@code basic}, {@code digest} or
 * {@code none}). Either scheme is accepted once sent. A wrong password counts against the account,
 * which locks at the device's {@code threshold} (default 5, 0 never).
 * <p>
 * Error codes: 1012 unknown account, 1009 wrong password (with threshold and count), 1010 account
 * locked, or the account's own {@code refuse} code (e.g. 1006 too many connections, 1014 not from
 * this location, 90001 busy) with status 400 after a right password.
 */
public class Auth {

	public static final int UNKNOWN_ACCOUNT = 1012;
	public static final int WRONG_PASSWORD = 1009;
	public static final int LOCKED = 1010;

	/** Why a request was refused. challenge: no credentials were sent. */
	public static class Failure {
		public int status = 401;
		public int code;
		public int threshold;
		public int count;
		public boolean challenge;
	}

	private static final SecureRandom random = new SecureRandom();

	/** The account the request authenticates as, or a Failure. */
	static Object check(World.Device dev, Req req) {
		if (dev.auth.equals("none")) {
			return null;
		}
		String header = req.header("Authorization");
		Failure f = new Failure();
		f.threshold = dev.line.getInt("threshold", 5);
		if (header == null || header.trim().isEmpty()) {
			f.challenge = true;
			return f;
		}
		String user;
		boolean ok;
		World.Account a;
		if (header.regionMatches(true, 0, "Basic ", 0, 6)) {
			String decoded;
			try {
				decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				f.challenge = true;
				return f;
			}
			int colon = decoded.indexOf(':');
			user = colon < 0 ? decoded : decoded.substring(0, colon);
			String pw = colon < 0 ? "" : decoded.substring(colon + 1);
			a = dev.account(user);
			ok = a != null && a.password.equals(pw);
		} else if (header.regionMatches(true, 0, "Digest ", 0, 7)) {
			Map<String, String> p = params(header.substring(7));
			user = p.get("username");
			a = dev.account(user);
			ok = a != null && digestMatches(a, req.method, p);
		} else {
			f.challenge = true;
			return f;
		}
		if (a == null) {
			f.code = UNKNOWN_ACCOUNT;
			return f;
		}
		synchronized (a) {
			if (f.threshold > 0 && a.failures >= f.threshold) {
				f.code = LOCKED;
				f.count = a.failures;
				return f;
			}
			if (!ok) {
				a.failures++;
				f.count = a.failures;
				f.code = f.threshold > 0 && a.failures >= f.threshold ? LOCKED : WRONG_PASSWORD;
				return f;
			}
			a.failures = 0;
		}
		if (a.refuse != 0) {
			f.status = 400;
			f.code = a.refuse;
			return f;
		}
		return a;
	}

	/** Adds the device's challenge to a 401 answer. */
	static void challenge(World.Device dev, Res res) {
		String realm = dev.attr("realm", dev.name);
		if (dev.auth.equals("digest")) {
			byte[] b = new byte[16];
			random.nextBytes(b);
			res.header("WWW-Authenticate", "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + hex(b)
					+ "\", opaque=\"" + hex(md5bytes(realm)) + "\", algorithm=MD5");
		} else {
			res.header("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
		}
	}

	private static boolean digestMatches(World.Account a, String method, Map<String, String> p) {
		return digestMatches(a, method, p, false) || digestMatches(a, method, p, true);
	}

	/** upper: the digests hashed into the response in upper-case hex, as cameras compute them. */
	private static boolean digestMatches(World.Account a, String method, Map<String, String> p, boolean upper) {
		java.util.function.UnaryOperator<String> md5 = s -> upper ? md5(s).toUpperCase(Locale.ROOT) : md5(s);
		String realm = p.get("realm");
		String nonce = p.get("nonce");
		String uri = p.get("uri");
		String response = p.get("response");
		if (realm == null || nonce == null || uri == null || response == null) {
			return false;
		}
		String ha1 = md5.apply(a.name + ":" + realm + ":" + a.password);
		String algorithm = p.get("algorithm");
		String cnonce = p.get("cnonce");
		if (algorithm != null && algorithm.equalsIgnoreCase("MD5-sess")) {
			ha1 = md5.apply(ha1 + ":" + nonce + ":" + cnonce);
		}
		String ha2 = md5.apply(method + ":" + uri);
		String qop = p.get("qop");
		String expected = qop != null
				? md5.apply(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + cnonce + ":" + qop + ":" + ha2)
				: md5.apply(ha1 + ":" + nonce + ":" + ha2);
		return expected.equalsIgnoreCase(response);
	}

	static Map<String, String> params(String text) {
		Map<String, String> out = new HashMap<>();
		int i = 0;
		int n = text.length();
		while (i < n) {
			while (i < n && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i)))) {
				i++;
			}
			int eq = text.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String name = text.substring(i, eq).trim().toLowerCase(Locale.ROOT);
			i = eq + 1;
			String value;
			if (i < n && text.charAt(i) == '"') {
				int end = text.indexOf('"', i + 1);
				if (end < 0) {
					end = n;
				}
				value = text.substring(i + 1, end);
				i = end + 1;
			} else {
				int end = text.indexOf(',', i);
				if (end < 0) {
					end = n;
				}
				value = text.substring(i, end).trim();
				i = end;
			}
			out.put(name, value);
		}
		return out;
	}

	static String md5(String s) {
		return hex(md5bytes(s));
	}

	private static byte[] md5bytes(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
