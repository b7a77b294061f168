/*
 * Base class for network actions: it holds the URL, credentials, listener and both Apache
 * HttpClient and OkHttp request objects that subclasses fill in. A caller picks a setParameter
 * variant, then calls start(), which marks the action running and builds a default client;
 * subclasses then start a thread whose run() does the request and calls the listener under
 * listenerLock. stop() clears the listener under that same lock, then cancels or aborts any
 * in-flight request and interrupts the thread, so a run that finishes afterwards finds no listener
 * and reports nothing. The setParameter variants differ in how they rewrite the URL scheme.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;

import android.util.Log;

import com.zendeza.connection.BaseConnection;
import com.zendeza.connection.HttpAuthenticate;
import com.zendeza.data.UrlManager;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class Action implements Runnable {

    protected String url;
    protected String userId;
    protected String password;
    protected String AuthenticationType;

    /**
     * Flag kept for subclasses; only its setter touches it here.
     */
    protected boolean isRegisterNotificationServer = false;

    /**
     * Passed to HttpAuthenticate in addAuthHeader.
     */
    protected boolean toLowerCase = true;

    public void setIsRegisterNotificationServer(boolean isRegisterNotificationServer) {
        this.isRegisterNotificationServer = isRegisterNotificationServer;
    }

    protected OnActionFinishedListener listener;

    protected boolean isPlayBack = false;

    public void setParameter(String url, String userId, String password,
                             OnActionFinishedListener listener, String UseSSL) {
        // Only the exact string "1" switches http: to https:; any other value keeps the URL, and a
        // null UseSSL throws. The pattern is anchored, so an https URL already fails to match
        // "^http:" and stays as it is.
        if (UseSSL.equals("1")) {
            url = url.replaceFirst("^http:", "https:");
        }
        Log.e("ActionUrl", "url:" + url);
        this.url = url;
        this.userId = userId;
        this.listener = listener;
        this.password = password;
    }

    public void setParameter(String url, String userId, String password,
                             OnActionFinishedListener listener) {
        // Worked cases: connection true and source false turns http into https and then https into
        // http, so even an https URL ends as http; with both true the URL ends as https;
        // connection false and source true gives https; with both false the URL is unchanged.
        if (UrlManager.UseSSLConnection) {
            url = url.replaceFirst("^http:", "https:");
            if (!UrlManager.UseSSLSourceConnection) {
                url = url.replaceFirst("^https:", "http:");
            }
        } else {
            if (UrlManager.UseSSLSourceConnection) {
                url = url.replaceFirst("^http:", "https:");
            }
        }
        Log.e("ActionUrl", "url:" + url);
        this.url = url;
        this.userId = userId;
        this.listener = listener;
        this.password = password;
    }

    public void setParameter(String url, String userId, String password,
                             OnActionFinishedListener listener, boolean isPlayBack) {
        // This variant only upgrades the scheme and never downgrades it; it also stores the
        // playback flag.
        if (UrlManager.UseSSLConnection) {
            url = url.replaceFirst("^http:", "https:");
        }

        Log.e("ActionUrl", "url:" + url);
        this.url = url;
        this.userId = userId;
        this.listener = listener;
        this.password = password;
        this.isPlayBack = isPlayBack;
    }

    /**
     * Same upgrade rule as the playback variant, without the flag and without logging.
     */
    public void setCMSSourceParameter(String cmsUrl, String userId, String password, OnActionFinishedListener listener) {
        if (UrlManager.UseSSLConnection) {
            cmsUrl = cmsUrl.replaceFirst("^http:", "https:");
        }
        this.url = cmsUrl;
        this.userId = userId;
        this.listener = listener;
        this.password = password;
    }

    /**
     * Keeps the URL exactly as given, with no scheme rewriting.
     */
    public void setUnSSLParameter(String url, String userId, String password,
                                  OnActionFinishedListener listener) {
        this.url = url;
        this.userId = userId;
        this.listener = listener;
        this.password = password;
    }

    /**
     * Subclasses call this first; their run() clears isRuning when done.
     */
    public void start() {
        isRuning = true;
        client = BaseConnection.getHttpClient(5);
    }

    public void stop() {
        // The listener is cleared first, under the lock that run() holds while notifying, so no
        // callback starts after this point.
        synchronized (listenerLock) {
            listener = null;
        }

        // Each request slot is checked because a subclass uses only one of the OkHttp call, the
        // GET request or the POST request.
        if (call != null) {
            call.cancel();
        }

        if (request != null) {
            request.abort();
        }

        if (postRequest != null) {
            postRequest.abort();
        }

        isRuning = false;

        // Interrupting the thread complements the request cancellation above.
        if (thread != null)
            thread.interrupt();
    }

    @Override
    public void run() {

    }

    public void setListener(OnActionFinishedListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }

    public boolean isRunning() {
        return isRuning;
    }

    public String getStringFromInputStream(InputStream stream) {

        // Reads with the platform default charset and drops the line breaks: "a\nb" comes back as
        // "ab".
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(stream));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            // a read failure is ignored; whatever was read so far is returned
        } finally {
            // Closing the reader also closes the underlying stream in both the normal and the
            // failure path.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();

    }

    public void setToLowerCase(boolean toLowerCase) {
        this.toLowerCase = toLowerCase;
    }

    protected HttpClient client;
    protected HttpRequestBase request;
    protected HttpPost postRequest;

    protected Call call;
    protected Request okRequest;
    protected OkHttpClient.Builder okClient;

    protected HTTPDigestClient mHTTPDigestClient;
    protected Thread thread;

    /**
     * Serialises listener changes in setListener/stop with the notification in subclasses' run or
     * handler code.
     */
    protected Object listenerLock = new Object();

    protected boolean isRuning = false;

    /**
     * The caller must keep the returned request, since it may not be the same object that was
     * passed in.
     */
    public HttpRequestBase addAuthHeader(HttpRequestBase request) {
        HttpAuthenticate auth = new HttpAuthenticate(request, userId, password, toLowerCase);
        return auth.getAuthHeader();
    }

    /**
     * Requires okClient to be assigned first. The dispatching authenticator picks the digest or
     * basic handler by the challenge's scheme name.
     */
    public void addAUthHeaderOK(){


        Credentials credentials = new Credentials(userId, password);

        final DigestAuthenticator digestAuthenticator = new DigestAuthenticator
                (credentials);
        final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);

        // The decorator and the interceptor must share this one map; that is how credentials from
        // one authentication are reused on later requests.
        final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

        final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
                .build();
        okClient.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache));
        okClient.addInterceptor(new AuthenticationCacheInterceptor(authCache));
    }

    /**
     * Requires okClient to be assigned first; failures while building the context are rethrown
     * unchecked.
     */
    public void setSSLSocketFactory() {
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[]{};
                    }
                }
        };

        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            okClient.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
            okClient.hostnameVerifier(getHostnameVerifier());

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession ss) {
                return true;
            }
        };
    }
}
