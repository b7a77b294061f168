package com.zendeza.connection;

import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Builds the Authorization header of a request for the account of a server or device.
 * <p>
 * The server is asked, without credentials, which scheme it wants: a GET of the request's path
 * without its query (so no command runs), whose body is never read. A Digest challenge gets an
 * RFC 2617 Digest answer for the request's method and URI; anything else gets Basic. A server that
 * asked for Digest is asked again each time (for a fresh nonce); one that asked for Basic or
 * nothing is not. On the main thread the last answer of that server is used without asking.
 * toLowerCase writes the digest hex values in lower case (RFC 2617); devices that compare them in
 * upper case get false.
 */
public class HttpAuthenticate
{
	private static final String TAG = "HttpAuthenticate";
	private static final String NO_CHALLENGE = "";

	private static final ConcurrentHashMap<String, String> challenges = new ConcurrentHashMap<String, String>();
	private static final ConcurrentHashMap<String, Integer> nonceCounts = new ConcurrentHashMap<String, Integer>();
	private static final SecureRandom random = new SecureRandom();

	private HttpRequestBase request;
	private String userId;
	private String password;
	private boolean toLowerCase;

	public HttpAuthenticate(HttpRequestBase request, String userId, String password, boolean toLowerCase)
	{
		this.request = request;
		this.userId = userId;
		this.password = password;
		this.toLowerCase = toLowerCase;
	}

	/**
	 * Returns a copy of the request, of the same class, carrying the Authorization header.
	 */
	public HttpRequestBase getAuthHeader()
	{
		if (request == null || userId == null)
		{
			return request;
		}
		HttpRequestBase authRequest;
		try
		{
			authRequest = (HttpRequestBase) request.clone();
		} catch (CloneNotSupportedException e)
		{
			authRequest = request;
		}
		authRequest.removeHeaders("Authorization");

		URI uri = authRequest.getURI();
		String challenge = getChallenge(uri);
		String header = null;
		if (challenge.regionMatches(true, 0, "Digest", 0, 6))
		{
			header = buildDigest(challenge, authRequest.getMethod(), uri);
		}
		if (header == null)
		{
			header = buildBasic();
		}
		authRequest.setHeader("Authorization", header);
		return authRequest;
	}

	private String getChallenge(URI uri)
	{
		String key = serverKey(uri);
		String cached = challenges.get(key);
		boolean onMainThread = Looper.getMainLooper() != null && Looper.getMainLooper() == Looper.myLooper();
		boolean known = cached != null && !cached.regionMatches(true, 0, "Digest", 0, 6);
		if (!onMainThread && !known)
		{
			String challenge = probe(uri);
			if (challenge != null)
			{
				challenges.put(key, challenge);
				return challenge;
			}
		}
		return cached != null ? cached : NO_CHALLENGE;
	}

	/**
	 * Returns the WWW-Authenticate value the server answers without credentials ("" when it asks for
	 * none), or null when the server cannot be reached.
	 */
	private String probe(URI uri)
	{
		DefaultHttpClient client = null;
		HttpGet probe = null;
		try
		{
			String path = uri.getRawPath();
			if (path == null || path.length() == 0)
			{
				path = "/";
			}
			client = BaseConnection.getHttpClient(5);
			probe = new HttpGet(new URI(uri.getScheme() + "://" + uri.getRawAuthority() + path));
			HttpResponse response = client.execute(probe);
			String challenge = NO_CHALLENGE;
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				for (Header h : response.getHeaders("WWW-Authenticate"))
				{
					String value = h.getValue().trim();
					if (value.regionMatches(true, 0, "Digest", 0, 6))
					{
						challenge = value;
						break;
					}
					if (challenge.length() == 0)
					{
						challenge = value;
					}
				}
			}
			return challenge;
		} catch (Exception e)
		{
			Log.d(TAG, "probe " + uri.getHost() + ": " + e);
			return null;
		} finally
		{
			if (probe != null)
			{
				probe.abort();
			}
			if (client != null)
			{
				client.getConnectionManager().shutdown();
			}
		}
	}

	private String buildBasic()
	{
		String credentials = userId + ":" + (password == null ? "" : password);
		try
		{
			return "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e)
		{
			return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		}
	}

	private String buildDigest(String challenge, String method, URI uri)
	{
		HashMap<String, String> params = parseChallenge(challenge.substring(6));
		String realm = params.get("realm");
		String nonce = params.get("nonce");
		if (realm == null || nonce == null)
		{
			return null;
		}
		String algorithm = params.get("algorithm");
		String opaque = params.get("opaque");
		String qop = null;
		if (params.containsKey("qop"))
		{
			for (String option : params.get("qop").split(","))
			{
				if (option.trim().equalsIgnoreCase("auth"))
				{
					qop = "auth";
				}
			}
			if (qop == null)
			{
				return null;
			}
		}
		String digestUri = uri.getRawPath();
		if (digestUri == null || digestUri.length() == 0)
		{
			digestUri = "/";
		}
		if (uri.getRawQuery() != null)
		{
			digestUri += "?" + uri.getRawQuery();
		}
		String pwd = password == null ? "" : password;
		String cnonce = hex(randomBytes());
		String nc = String.format(Locale.US, "%08x", nextNonceCount(nonce));

		String ha1 = md5(userId + ":" + realm + ":" + pwd);
		if (algorithm != null && algorithm.equalsIgnoreCase("MD5-sess"))
		{
			ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
		}
		String ha2 = md5(method + ":" + digestUri);
		String response;
		if (qop != null)
		{
			response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
		}
		else
		{
			response = md5(ha1 + ":" + nonce + ":" + ha2);
		}
		if (response == null)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder("Digest ");
		sb.append("username=\"").append(userId).append("\"");
		sb.append(", realm=\"").append(realm).append("\"");
		sb.append(", nonce=\"").append(nonce).append("\"");
		sb.append(", uri=\"").append(digestUri).append("\"");
		if (algorithm != null)
		{
			sb.append(", algorithm=").append(algorithm);
		}
		sb.append(", response=\"").append(response).append("\"");
		if (qop != null)
		{
			sb.append(", qop=").append(qop);
			sb.append(", nc=").append(nc);
			sb.append(", cnonce=\"").append(cnonce).append("\"");
		}
		if (opaque != null)
		{
			sb.append(", opaque=\"").append(opaque).append("\"");
		}
		return sb.toString();
	}

	private static HashMap<String, String> parseChallenge(String text)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		int i = 0;
		int n = text.length();
		while (i < n)
		{
			while (i < n && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i))))
			{
				i++;
			}
			int eq = text.indexOf('=', i);
			if (eq < 0)
			{
				break;
			}
			String name = text.substring(i, eq).trim().toLowerCase(Locale.US);
			i = eq + 1;
			String value;
			if (i < n && text.charAt(i) == '"')
			{
				StringBuilder sb = new StringBuilder();
				i++;
				while (i < n && text.charAt(i) != '"')
				{
					if (text.charAt(i) == '\\' && i + 1 < n)
					{
						i++;
					}
					sb.append(text.charAt(i));
					i++;
				}
				i++;
				value = sb.toString();
			}
			else
			{
				int end = text.indexOf(',', i);
				if (end < 0)
				{
					end = n;
				}
				value = text.substring(i, end).trim();
				i = end;
			}
			params.put(name, value);
		}
		return params;
	}

	private static String serverKey(URI uri)
	{
		return uri.getScheme() + "://" + uri.getRawAuthority();
	}

	private static int nextNonceCount(String nonce)
	{
		synchronized (nonceCounts)
		{
			Integer count = nonceCounts.get(nonce);
			int next = count == null ? 1 : count + 1;
			if (count == null && nonceCounts.size() >= 64)
			{
				nonceCounts.clear();
			}
			nonceCounts.put(nonce, next);
			return next;
		}
	}

	private static byte[] randomBytes()
	{
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		return bytes;
	}

	private String md5(String text)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			return hex(md.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e)
		{
			return null;
		} catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	private String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return toLowerCase ? sb.toString() : sb.toString().toUpperCase(Locale.US);
	}
}
