/*
 * Downloads one notification snapshot over authenticated HTTP on a background thread and hands the
 * bytes, or null on failure, to a listener along with the notification's database index and
 * message. The constructor prepares the request and a timeout in seconds; `start` and `resume`
 * each spawn a worker thread. A worker keeps running only while it is the thread stored in
 * `thread`, so starting a new one makes the older one exit. `stop` and `pause` set the stop flag,
 * detach the listener and abort the in-flight request. `resume` first replays any bytes already
 * downloaded, then downloads again with a Basic auth header.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.NotificationMessage;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.NotificationSnapshotListener;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NotificationSnapShotDownloadTool {
    private NotificationSnapshotListener dataReceivedListener;
    private HttpAuthenticate httpAuthenticate;
    private HttpGet request;
    private long timeout;
    private boolean isStop;
    private byte[] data;
    private long lastGetFrameTime;
    private Object listenerLock;
    private NotificationMessage event;
    private String notifyDBIndex;
    private SiteDBHelper mSiteDBHelper;
    private volatile Thread thread;

    public NotificationSnapShotDownloadTool(boolean isHttps, String url, final String userId, String password, NotificationSnapshotListener listener, String dbIndex, NotificationMessage event) {
        if (isHttps) {
            // A URL containing "https" anywhere is left alone; otherwise only a leading "http:" is
            // rewritten.
            if (!url.contains("https")) {
                url = url.replaceFirst("^http:", "https:");
            }
        }
        Log.e("quinn", "url:" + url);
        this.event = event;
        dataReceivedListener = listener;
        request = new HttpGet(url);
        httpAuthenticate = new HttpAuthenticate(request, userId, password, true);
        request = (HttpGet) httpAuthenticate.getAuthHeader();
        listenerLock = new Object();
        if (DataManager.getInstance().getSitesListData() != null) {
            // The site timeout is in seconds and defaults to 10; the worker multiplies it by 1000
            // for both the connect and socket timeouts.
            timeout = Long.valueOf(DataManager.getInstance().getSitesListData().TimeoutValue);
        } else {
            timeout = 10;
        }
        data = null;
        notifyDBIndex = dbIndex;
    }

    public synchronized void start() {
        isStop = false;
        thread = new Thread(new SnapShotDownloadRunnable());
        thread.start();
    }

    public void stop() {
        isStop = true;
        synchronized (listenerLock) {
            dataReceivedListener = null;
        }
        if (request != null) {
            request.abort();
        }
    }

    public void resume(String url, String userId, String password, NotificationSnapshotListener listener) {
        if (data != null) {
            // Cached bytes are delivered to the new listener before reattaching it, so a finished
            // download is not repeated before it is reported.
            listener.onSnapshotDataReceived(data, notifyDBIndex, event);
        }
        synchronized (listenerLock) {
            dataReceivedListener = listener;
        }
        request = new HttpGet(url);
        request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(userId, password), "UTF-8", false));
        isStop = false;
        thread = new Thread(new SnapShotDownloadRunnable());
        thread.start();
    }

    public void pause() {
        isStop = true;
        synchronized (listenerLock) {
            dataReceivedListener = null;
        }
        if (request != null) {
            request.abort();
        }
    }

    private class SnapShotDownloadRunnable implements Runnable {
        @Override
        public void run() {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, (int) (timeout * 1000));
            HttpConnectionParams.setSoTimeout(httpParams, (int) (timeout * 1000));
            HttpResponse response = null;
            HttpClient mHttpClient;
            // Comparing with `thread` lets only the most recently started worker keep looping.
            // With no listener attached, nothing sets `isStop`, so the worker retries at most once
            // per second.
            while (!isStop && thread == Thread.currentThread()) {
                long start_time = 0;
                long end_time = 0;
                start_time = System.currentTimeMillis();
                boolean isSuccess = false;
                // A fresh client is created for each attempt, and its connections are shut down at
                // the end of that attempt.
                mHttpClient = BaseConnection.getHttpClient(120, 5);
                try {
                    request.setParams(httpParams);
                    // Exceptions, including the one raised when `stop` or `pause` aborts the
                    // request, are swallowed; the attempt is then treated as failed.
                    response = mHttpClient.execute(request);
                } catch (Exception e) {
                }
                if (response != null) {
                    if (response.getStatusLine().getStatusCode() == 200) {
                        try {
                            // `readFully` throws on a read error, which leaves `isSuccess` false,
                            // so the listener receives null instead of partial bytes.
                            data = (readFully(response.getEntity().getContent()));
                            lastGetFrameTime = System.currentTimeMillis();
                            isSuccess = true;
                        } catch (Exception e) {

                        }
                    }
                }
                synchronized (listenerLock) {
                    // The thread check stops a superseded worker from calling a listener that a
                    // newer worker now serves.
                    if (dataReceivedListener != null && thread == Thread.currentThread()) {
                        if (isSuccess) {
                            dataReceivedListener.onSnapshotDataReceived(data, notifyDBIndex, event);
                            // One delivery, whether success or failure, ends the loop.
                            isStop = true;
                        } else {
                            dataReceivedListener.onSnapshotDataReceived(null, notifyDBIndex, event);
                            isStop = true;
                        }
                    }
                }
                /* Wait until at least one second has passed since this attempt started. */
                end_time = System.currentTimeMillis();
                boolean Timeout = false;
                // Spins with `Thread.yield` until one second has passed since the attempt began.
                // For example, an attempt that took 300 ms waits about 700 ms more.
                while (!Timeout) {
                    if ((end_time - start_time) < 1000) {
                        end_time = System.currentTimeMillis();
                        Timeout = false;
                        Thread.yield();
                    } else {
                        Timeout = true;
                        break;
                    }
                }
                mHttpClient.getConnectionManager().shutdown(); // release the connections of this client
            }
        }

        /**
         * A read error is thrown as an unchecked exception once the stream is closed. The
         * stream is always closed.
         */
        private byte[] readFully(InputStream inputStream) {
            Exception readError = null;
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                int bytesRead;
                // Copies in 8192-byte chunks until `read` returns -1 at end of stream.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                readError = e;
            }
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            if (readError != null) {
                throw new RuntimeException(readError);
            }
            return baos.toByteArray();
        }
    }
}
