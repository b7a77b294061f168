package acti.tool;

import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.xml.action.Action;

import android.util.Log;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.zendeza.data.UrlManager;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Calls APIService for the logged-in server, with its account (Digest or Basic) and, for SSL
 * sites, a TLS client that accepts the server's self-signed certificate.
 */
public class APIHandler {

    private static final String TAG = "APIHandler";

    private APIService service;
    private String serviceKey;

    /**
     * Opens the server's live event feed and returns the streamed response (read it line by line),
     * or null when the site is unknown or the server cannot be reached.
     */
    public Response<ResponseBody> getMessage() {
        SitesListData site = DataManager.getInstance().getSitesListData();
        if (site == null) {
            return null;
        }
        String url = UrlManager.getInstance().getDeviceEventMessageUrl(site.LoginHost, site.LoginPort);
        if (UrlManager.UseSSLConnection && !url.startsWith("https")) {
            url = url.replaceFirst("^http:", "https:");
        }
        try {
            return getService(url, site.LoginAccount, site.LoginPassword).getMessage(url).execute();
        } catch (IOException e) {
            Log.d(TAG, "getMessage: " + e);
            return null;
        } catch (RuntimeException e) {
            Log.d(TAG, "getMessage: " + e);
            return null;
        }
    }

    /**
     * One client per server and account, kept while they stay the same.
     */
    private synchronized APIService getService(String url, String account, String password) {
        String key = baseUrl(url) + "|" + account + "|" + password;
        if (service == null || !key.equals(serviceKey)) {
            service = createService(url, account, password);
            serviceKey = key;
        }
        return service;
    }

    private static String baseUrl(String url) {
        int schemeEnd = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', schemeEnd);
        return (pathStart < 0 ? url : url.substring(0, pathStart)) + "/";
    }

    private APIService createService(String url, String account, String password) {
        Credentials credentials = new Credentials(account, password);
        ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", new DigestAuthenticator(credentials))
                .with("basic", new BasicAuthenticator(credentials))
                .build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache));
        if (url.startsWith("https")) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, new java.security.SecureRandom());
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
                builder.hostnameVerifier(Action.getHostnameVerifier());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl(url))
                .client(builder.build())
                .build();
        return retrofit.create(APIService.class);
    }
}
