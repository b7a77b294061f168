/*
 * Polls one image URL about once a second over OkHttp and hands each decoded Bitmap to an
 * OnDataReceivedListener. The constructors and resume methods set the URL and credentials, then
 * rebuild the OkHttp builder and request through CreateOKRequest. A single-thread scheduled
 * executor runs SnapShotDownloadRunnable, which stores the last body in data and its arrival time
 * in lastGetFrameTime. A Timer task and the runnable both send null when no image has arrived
 * within timeout. stop and pause clear the listener field under listenerLock, which both worker
 * callbacks also hold, so callbacks stop once either returns.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.OnDataReceivedListener;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zendeza.data.UrlManager;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.client.methods.HttpGet;

public class SnapShotDownloadTool
{
    private HttpGet request;
    private String url;

    /**
     * Created by start and the resume methods only when null or shut down; pause shuts it down
     * without clearing it, which is enough for the next resume to build a new one.
     */
    ScheduledExecutorService executor;

    private Timer timer;
    /**
     * Every constructor sets this to 30,000 ms before CreateOKRequest reads it; it is both the
     * OkHttp timeout and the age after which a snapshot counts as stale.
     */
    private long timeout;

    private boolean isStop;
    private boolean isConnectionError;
    private boolean isSSL;

    private OnDataReceivedListener dataReceivedListener;
    private Object listenerLock;

    /**
     * Updated after each full download and also reset by TimeOutTask after it reports a gap, so a
     * gap is reported once per timeout period rather than on every timer tick.
     */
    private long lastGetFrameTime;
    private Thread thread;
    /**
     * Raw bytes of the last successful download; a failed download leaves it untouched, so resume
     * can redeliver it.
     */
    private byte[] data;

    /**
     * Target display width; 0 means no width-based downsampling.
     */
    private int width;

    /* For HttpAuthenticate */
    private HttpGet checkRequest;
    private HttpAuthenticate httpAuthenticate;

    /* For OkHttpClient */
    private String account;
    private String password;
    OkHttpClient.Builder okClient;
    Request okRequest;
    /**
     * Reads url, account, password and timeout, so it must run after those fields are set; the
     * resume methods call it again to pick up new values. Digest and basic challenges are answered
     * with the same credentials, and one authCache map is shared by the caching decorator and the
     * interceptor.
     */
    private void CreateOKRequest(){
        okClient = new OkHttpClient.Builder();
        final Credentials credentials = new Credentials(account, password);
        final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
        final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
        final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
                .build();
        okClient.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache));
        okClient.addInterceptor(new AuthenticationCacheInterceptor(authCache));
        okClient.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        okClient.readTimeout(timeout, TimeUnit.MILLISECONDS);
        okClient.callTimeout(timeout, TimeUnit.MILLISECONDS);
        okClient.writeTimeout(timeout, TimeUnit.MILLISECONDS);
        // setSSLSocketFactory writes into okClient, so it must come after the builder is created
        // above.
        setSSLSocketFactory();
        okRequest = new Request.Builder()
                .url(this.url)
                .header("Connection", "close")
                .build();
    }

    public SnapShotDownloadTool(String url, String account, String password, OnDataReceivedListener listener)
    {
        // Only a leading "http:" is rewritten, and a URL that contains "https" anywhere is left as
        // it is.
        if (UrlManager.UseSSLConnection && !url.contains("https"))
            url = url.replaceFirst("^http:", "https:");
        this.dataReceivedListener = listener;
        // For BKS servers an eventtime parameter of now minus one hour (3,600,000 ms) is appended
        // after an "&".
        this.url = DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS ? url + "&eventtime=" + String.valueOf(System.currentTimeMillis() - 60 * 60 * 1000) : url;
        this.listenerLock = new Object();
        this.data = null;
        this.timeout = 1000 * 30;
        this.width = 0;
        this.account = account;
        this.password = password;
        CreateOKRequest();
    }

    /**
     * Unlike the other constructors, this one does not rewrite the URL to https or set width,
     * which keeps its default of 0; the source argument is not read.
     */
    public SnapShotDownloadTool(String url, String account, String password, OnDataReceivedListener listener, Source source)
    {
        this.dataReceivedListener = listener;
        this.url = url;

        this.listenerLock = new Object();
        this.data = null;
        this.timeout = 1000 * 30;
        this.account = account;
        this.password = password;
        CreateOKRequest();
    }

    public SnapShotDownloadTool(String url, String account, String password, OnDataReceivedListener listener, int width)
    {
        if (UrlManager.UseSSLConnection && !url.contains("https"))
            url = url.replaceFirst("^http:", "https:");
        this.dataReceivedListener = listener;
        this.url = url;
        this.listenerLock = new Object();
        this.data = null;
        this.timeout = 1000 * 30;
        this.width = width;
        this.account = account;
        this.password = password;
        CreateOKRequest();
    }

    /**
     * Variant without credentials: account and password are empty strings, and an Apache HttpGet
     * carrying the device locale as Accept-Language is stored in request, which stop and pause
     * abort.
     */
    public SnapShotDownloadTool(String url, OnDataReceivedListener listener)
    {
        if (UrlManager.UseSSLConnection && !url.contains("https"))
            url = url.replaceFirst("^http:", "https:");
        this.dataReceivedListener = listener;
        this.request = new HttpGet(url);
        this.request.addHeader("Accept-Language", Locale.getDefault().toString());
        this.listenerLock = new Object();
        this.timeout = 1000 * 30;
        this.data = null;
        this.width = 0;
        this.url = url;
        this.account = "";
        this.password = "";
        CreateOKRequest();
    }

    /**
     * Runs the first download at once, then one second after each download finishes, since
     * scheduleWithFixedDelay waits for completion; an executor that is still running is kept
     * rather than doubled. The timer is always replaced, so only one TimeOutTask checks for stale
     * frames every 15 s.
     */
    public void start()
    {
        isStop = false;

        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }

        if (executor == null || executor.isShutdown())
        {
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleWithFixedDelay(new SnapShotDownloadRunnable(), 0, 1000, TimeUnit.MILLISECONDS);
        }

        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimeOutTask(), 0, 15 * 1000);
    }

    /**
     * Clearing the listener under listenerLock makes a download or timeout check already in
     * progress find null and skip its callback, even though shutdown lets the current run finish.
     */
    public void stop()
    {
        isStop = true;

        if (executor != null && !executor.isShutdown())
        {
            executor.shutdown();
            executor = null;
        }

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        thread = null;

        synchronized (listenerLock)
        {
            dataReceivedListener = null;
        }

        if (this.request != null)
        {
            this.request.abort();
        }
        this.request = null;
    }

    public boolean isRunning(){
        return !isStop;
    }
    /**
     * width is set only after the inner resume returns, so a cached bitmap delivered by that call
     * is scaled with the previous width.
     */
    public void resume(String url, String account, String password, OnDataReceivedListener listener, int width)
    {
        resume(url, account, password, listener);
        this.width = width;
    }

    public void resume(String url, String account, String password, OnDataReceivedListener listener)
    {
        //Deliver the cached snapshot if it is recent enough
        if (System.currentTimeMillis() - lastGetFrameTime < timeout && data != null)
        {
            Bitmap bitmap;

            //Decode SnapShot
            if (data.length > 1024 * 1024)
            {
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = 2;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
            }
            else
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            //Bitmap Scale
            if (bitmap != null)
            {
                BitmapFactory.Options option = new BitmapFactory.Options();

                // These fresh Options start with inSampleSize 1, and the ratio uses the bitmap
                // just decoded, which may already be halved. Integer division comes before
                // doubling: a 1920 px image with width 640 gives 1920 / 640 * 2 = 6, and a 1000 px
                // image gives 1 * 2 = 2. Without a width rule, images over 2048 px on either side
                // are decoded again at half size.
                if (width != 0 && width < bitmap.getWidth())
                {
                    option.inSampleSize = bitmap.getWidth() / width * 2;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                }
                else if (bitmap.getHeight() > 2048 || bitmap.getWidth() > 2048)
                {
                    option.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                }
            }

            listener.onBitmapReceived(bitmap, url);
        }
        else
        {
            listener.onBitmapReceived(null, url);
        }

        synchronized (listenerLock)
        {
            dataReceivedListener = listener;
        }

        // Unlike the constructors, this rewrites a leading "http:" whenever SSL is on, with no
        // "https" check first.
        if (UrlManager.UseSSLConnection)
            url = url.replaceFirst("^http:", "https:");

        request = new HttpGet(url);
        // The request kept here comes from HttpAuthenticate.getAuthHeader and is used only when
        // stop and pause abort it; downloads go through the OkHttp request rebuilt below.
        httpAuthenticate = new HttpAuthenticate(request, account, password, true);
        request = (HttpGet)httpAuthenticate.getAuthHeader();

        this.url = url;
        this.account = account;
        this.password = password;
        CreateOKRequest();

        isStop = false;

        if (executor == null || executor.isShutdown())
        {
            executor = Executors.newSingleThreadScheduledExecutor();
            // The first poll waits one second, unlike start. No timer is created here, so after
            // stop only the runnable's own staleness check reports missing frames.
            executor.scheduleWithFixedDelay(new SnapShotDownloadRunnable(), 1000, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * With no cached data this restarts polling without credentials: a null placeholder, the new
     * listener, a new request and the first poll after one second. With cached data it only
     * decodes and delivers that image to the given listener, leaving the listener field, URL and
     * executor unchanged.
     */
    public void resume(String url, OnDataReceivedListener listener)
    {
        if (data == null)
        {
            listener.onBitmapReceived(null, url);

            synchronized (listenerLock)
            {
                dataReceivedListener = listener;
            }

            if (UrlManager.UseSSLConnection)
                url = url.replaceFirst("^http:", "https:");

            request = new HttpGet(url);
            request.addHeader("Accept-Language", Locale.getDefault().toString());
            this.url = url;
            CreateOKRequest();
            isStop = false;

            if (executor == null || executor.isShutdown())
            {
                executor = Executors.newSingleThreadScheduledExecutor();
                executor.scheduleWithFixedDelay(new SnapShotDownloadRunnable(), 1000, 1000, TimeUnit.MILLISECONDS);
            }
        }
        else
        {
            Bitmap bitmap;

            //Decode SnapShot
            if (data.length > 1024 * 1024)
            {
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = 2;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
            }
            else
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            //Bitmap Scale
            if (bitmap != null)
            {
                BitmapFactory.Options option = new BitmapFactory.Options();

                if (width != 0 && width < bitmap.getWidth())
                {
                    option.inSampleSize = bitmap.getWidth() / width * 2;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                }
                else if (bitmap.getHeight() > 2048 || bitmap.getWidth() > 2048)
                {
                    option.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                }
            }

            listener.onBitmapReceived(bitmap, url);
        }
    }

    /**
     * Unlike stop, this keeps the executor reference and the timer. The timer keeps firing, but
     * isStop makes TimeOutTask skip, and a later resume sees the executor shut down and creates a
     * new one.
     */
    public void pause()
    {
        isStop = true;

        if (executor != null)
            executor.shutdown();

        synchronized (listenerLock)
        {
            dataReceivedListener = null;
        }

        if (request != null)
            request.abort();
    }

    /**
     * With a 30 s timeout and 15 s ticks, a source that stops sending gets a null roughly every 30
     * s, because lastGetFrameTime is reset after each report.
     */
    private class TimeOutTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (!isStop && System.currentTimeMillis() - lastGetFrameTime >= timeout)
            {
                synchronized (listenerLock)
                {
                    if (dataReceivedListener != null)
                        dataReceivedListener.onBitmapReceived(null, url);
                }
                lastGetFrameTime = System.currentTimeMillis();
            }
        }
    }

    private class SnapShotDownloadRunnable implements Runnable
    {
        @Override
        public void run()
        {
            Log.d("SNAPTOOL", url);
            isConnectionError = false;
            boolean isSnapShotSuccess = true;

            Response response = null;
            try{
                // A new OkHttpClient is built from the shared builder on every poll; any
                // exception, including a timeout, leaves response null and counts as a failed
                // snapshot.
                response = okClient.build().newCall(okRequest).execute();
            }
            catch(Exception e){
                isConnectionError = true;
                response = null;
            }
            if(response != null && response.code() == 200){

                try {
                    // readFully throws on a broken stream before data is assigned, so data and
                    // lastGetFrameTime change only after a complete body and the previous snapshot
                    // stays otherwise.
                    data = readFully(response.body().byteStream());
                    lastGetFrameTime = System.currentTimeMillis();
                    response.body().close();
                }
                catch (Exception e){
                    isSnapShotSuccess = false;
                }
            }
            else if(response != null && response.code() == 401){
                response.body().close();
                isSnapShotSuccess = false;
            }
            else if(response != null && response.code() == 599){
                response.body().close();
                isSnapShotSuccess = false;
            }
            else {
                if (response != null)
                    response.body().close();
                isSnapShotSuccess = false;
            }

            // After a failure the listener hears null only once the last good frame is timeout or
            // older, so a single missed poll does not blank the image.
            synchronized (listenerLock)
            {
                if (dataReceivedListener != null)
                {
                    if (isSnapShotSuccess)
                    {
                        Bitmap bitmap = null;
                        //Decode SnapShot
                        if (data.length > 1024 * 1024)
                        {
                            BitmapFactory.Options option = new BitmapFactory.Options();
                            option.inSampleSize = 2;
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                        }
                        else
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        //Bitmap Scale
                        if (bitmap != null)
                        {
                            BitmapFactory.Options option = new BitmapFactory.Options();
                            if (width != 0 && width < bitmap.getWidth())
                            {
                                option.inSampleSize = bitmap.getWidth() / width * 2;
                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                            }
                            else if (bitmap.getHeight() > 2048 || bitmap.getWidth() > 2048)
                            {
                                option.inSampleSize = 2;
                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                            }
                        }

                        dataReceivedListener.onBitmapReceived(bitmap, url);
                    }
                    else if (System.currentTimeMillis() - lastGetFrameTime >= timeout)
                    {
                        dataReceivedListener.onBitmapReceived(null, url);
                    }
                }
            }
        }
        /**
         * Copies the stream in 8 KiB chunks until end of stream and closes it in every case; a
         * read error is rethrown unchecked so the caller treats the snapshot as failed.
         */
        private byte[] readFully(InputStream inputStream) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                // a partially read body is not a usable snapshot
                throw new RuntimeException(e);
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            return output.toByteArray();
        }
    }
    /**
     * Configures okClient with a socket factory from an SSLContext built on the trust manager
     * below, plus the verifier from getHostnameVerifier, so okClient must already exist; algorithm
     * or key errors are rethrown unchecked.
     */
    public void setSSLSocketFactory() {

        try {
            TrustManager[] trustManager = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Do nothing
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Do nothing
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManager, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            okClient.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManager[0]);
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
            public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        };
    }
}
