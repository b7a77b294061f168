package acti.tool.onvif;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds SOAP 1.2 envelopes for ONVIF requests. getAuthorizationHeader() opens the envelope, its
 * Header (with a WS-Security UsernameToken when an account is set) and the Body; the caller appends
 * the request element and getEnvelopeEnd(). The build*Request methods return whole envelopes of the
 * event pull-point requests, addressed (WS-Addressing) to the device's event service or to the
 * current subscription.
 */
public class OnvifXMLBuilder {

    private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
    private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
    private static final String BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
    private static final String EVENTS_NS = "http://www.onvif.org/ver10/events/wsdl";
    private static final String WSN_NS = "http://docs.oasis-open.org/wsn/b-2";

    private static final String SUBSCRIPTION_TIME = "PT60S";
    private static final String PULL_TIMEOUT = "PT10S";
    private static final int PULL_MESSAGE_LIMIT = 100;

    private static final SecureRandom random = new SecureRandom();

    private String account;
    private String password;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthorizationHeader() {
        return envelopeStart(securityHeader());
    }

    public String getEnvelopeEnd() {
        return "</s:Body></s:Envelope>";
    }

    public String buildCreatePullPointRequest(String host) {
        String servicePath = OnvifDeviceModel.getInstance().getServiceMap() == null ? null
                : OnvifDeviceModel.getInstance().getServiceMap().get(EVENTS_NS);
        String header = addressing(EVENTS_NS + "/EventPortType/CreatePullPointSubscriptionRequest",
                address(host, servicePath)) + securityHeader();
        return envelopeStart(header)
                + "<CreatePullPointSubscription xmlns=\"" + EVENTS_NS + "\">"
                + "<InitialTerminationTime>" + SUBSCRIPTION_TIME + "</InitialTerminationTime>"
                + "</CreatePullPointSubscription>"
                + getEnvelopeEnd();
    }

    public String buildPullMsgRequest(String host) {
        String header = addressing(EVENTS_NS + "/PullPointSubscription/PullMessagesRequest",
                address(host, OnvifDeviceModel.getInstance().getSubscriptionAddr())) + securityHeader();
        return envelopeStart(header)
                + "<PullMessages xmlns=\"" + EVENTS_NS + "\">"
                + "<Timeout>" + PULL_TIMEOUT + "</Timeout>"
                + "<MessageLimit>" + PULL_MESSAGE_LIMIT + "</MessageLimit>"
                + "</PullMessages>"
                + getEnvelopeEnd();
    }

    public String buildReNewRequest(String host) {
        String header = addressing("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest",
                address(host, OnvifDeviceModel.getInstance().getSubscriptionAddr())) + securityHeader();
        return envelopeStart(header)
                + "<Renew xmlns=\"" + WSN_NS + "\">"
                + "<TerminationTime>" + SUBSCRIPTION_TIME + "</TerminationTime>"
                + "</Renew>"
                + getEnvelopeEnd();
    }

    private String envelopeStart(String header) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"" + SOAP_NS + "\" xmlns:a=\"" + WSA_NS + "\">"
                + "<s:Header>" + header + "</s:Header>"
                + "<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
    }

    private static String addressing(String action, String to) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a:Action s:mustUnderstand=\"1\">").append(action).append("</a:Action>");
        if (to != null) {
            sb.append("<a:To s:mustUnderstand=\"1\">").append(escape(to)).append("</a:To>");
        }
        return sb.toString();
    }

    /**
     * http://host[:port]/path for a service or subscription path; a full URL is kept as it is.
     */
    private static String address(String host, String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String port = OnvifDeviceConnectionHandler.getInstance().port;
        StringBuilder sb = new StringBuilder("http://").append(host);
        if (port != null && port.length() > 0 && !port.equals("80")) {
            sb.append(':').append(port);
        }
        if (!path.startsWith("/")) {
            sb.append('/');
        }
        return sb.append(path).toString();
    }

    /**
     * WS-Security UsernameToken with a PasswordDigest: Base64(SHA-1(nonce + created + password)).
     */
    private String securityHeader() {
        if (account == null || account.length() == 0) {
            return "";
        }
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date());
        String digest;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes("UTF-8"));
            sha1.update((password == null ? "" : password).getBytes("UTF-8"));
            digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return "<Security s:mustUnderstand=\"1\" xmlns=\"" + WSSE_NS + "\">"
                + "<UsernameToken>"
                + "<Username>" + escape(account) + "</Username>"
                + "<Password Type=\"" + PASSWORD_DIGEST + "\">" + digest + "</Password>"
                + "<Nonce EncodingType=\"" + BASE64_BINARY + "\">" + Base64.encodeToString(nonce, Base64.NO_WRAP) + "</Nonce>"
                + "<Created xmlns=\"" + WSU_NS + "\">" + created + "</Created>"
                + "</UsernameToken>"
                + "</Security>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
