package acti.tool.onvif;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

/**
 * Answers an ONVIF device's HTTP Digest challenge (RFC 2617) for a SOAP POST to uri. Without an
 * account, the one of OnvifDeviceConnectionHandler is used.
 */
public class OnvifDigestInformation {

    private static final SecureRandom random = new SecureRandom();

    private String uri;
    private String wwwAuthenticate;
    private String account;
    private String password;

    public OnvifDigestInformation(String uri, String wwwAuthenticate) {
        this(uri, wwwAuthenticate, OnvifDeviceConnectionHandler.getInstance().getAccount(),
                OnvifDeviceConnectionHandler.getInstance().getPassword());
    }

    public OnvifDigestInformation(String uri, String wwwAuthenticate, String account, String password) {
        this.uri = uri;
        this.wwwAuthenticate = wwwAuthenticate;
        this.account = account == null ? "" : account;
        this.password = password == null ? "" : password;
    }

    /**
     * The Authorization value: "Digest username=..., realm, nonce, uri, response[, qop=auth, nc,
     * cnonce][, cnonce for MD5-sess without qop][, opaque, algorithm]", or "" when the challenge
     * is not a Digest one.
     */
    public String getAuthorizationHeader() {
        if (wwwAuthenticate == null || !wwwAuthenticate.trim().regionMatches(true, 0, "Digest", 0, 6)) {
            return "";
        }
        HashMap<String, String> params = parse(wwwAuthenticate.trim().substring(6));
        String realm = value(params, "realm");
        String nonce = value(params, "nonce");
        String opaque = params.get("opaque");
        String algorithm = params.get("algorithm");
        boolean qopAuth = false;
        if (params.containsKey("qop")) {
            for (String option : params.get("qop").split(",")) {
                if (option.trim().equalsIgnoreCase("auth")) {
                    qopAuth = true;
                }
            }
        }
        String digestUri = uri == null || uri.length() == 0 ? "/" : uri;
        String nc = "00000001";
        byte[] cnonceBytes = new byte[8];
        random.nextBytes(cnonceBytes);
        String cnonce = hex(cnonceBytes);

        String ha1 = md5(account + ":" + realm + ":" + password);
        if (algorithm != null && algorithm.equalsIgnoreCase("MD5-sess")) {
            ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = md5("POST:" + digestUri);
        String response = qopAuth
                ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);

        StringBuilder sb = new StringBuilder("Digest ");
        sb.append("username=\"").append(account).append("\"");
        sb.append(", realm=\"").append(realm).append("\"");
        sb.append(", nonce=\"").append(nonce).append("\"");
        sb.append(", uri=\"").append(digestUri).append("\"");
        sb.append(", response=\"").append(response).append("\"");
        if (qopAuth) {
            sb.append(", qop=auth, nc=").append(nc);
            sb.append(", cnonce=\"").append(cnonce).append("\"");
        } else if (algorithm != null && algorithm.equalsIgnoreCase("MD5-sess")) {
            sb.append(", cnonce=\"").append(cnonce).append("\"");
        }
        if (opaque != null) {
            sb.append(", opaque=\"").append(opaque).append("\"");
        }
        if (algorithm != null) {
            sb.append(", algorithm=").append(algorithm);
        }
        return sb.toString();
    }

    private static String value(HashMap<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    private static HashMap<String, String> parse(String text) {
        HashMap<String, String> params = new HashMap<String, String>();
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
            String name = text.substring(i, eq).trim().toLowerCase(Locale.US);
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
            params.put(name, value);
        }
        return params;
    }

    private static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
