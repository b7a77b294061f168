/*
 * Fetches GPS data for one source over HTTP on a background thread and passes the parsed result to
 * a listener. The constructor builds the GET request and tries to attach an auth header; the
 * setters configure the parser and must be called before start. start spawns one request thread,
 * and stop drops the listener and aborts the request. listenerLock guards the listener and every
 * request swap, so a callback cannot run after stop has returned. Each run takes at least one
 * second.
 */
package com.zendeza.connection;

import acti.data.struct.Event;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.SourseGPSParser;
import acti.xml.action.XmlHandler;

import android.net.http.AndroidHttpClient;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class GetSourceGPSTool {
    private HttpGet request;

    private long timeout;
    private long lastGetFrameTime;
    private ArrayList<Marker>  routeList;

    private boolean isLive;
    private long rangeTime;
    private long endTime;

    private String sourceKey;


    private Thread thread;

    private boolean isStop;

    private Object listenerLock;

    public OnActionFinishedListener listener;

    private SourseGPSParser parser;

    private HttpAuthenticate httpAuthenticate;

    private HttpGet checkRequest;

    /**
     * When getAuthHeader returns null the plain request is kept, and the run tries again; the
     * timeout is 10 s.
     */
    public GetSourceGPSTool(String URL, String usr, String password, OnActionFinishedListener 	listener) {
        this.listener = listener;
        request = new HttpGet(URL);
        httpAuthenticate = new HttpAuthenticate(request, usr, password, true);
        checkRequest = (HttpGet) httpAuthenticate.getAuthHeader();
        if (checkRequest != null) {
            request = checkRequest;
        }
        listenerLock = new Object();
        timeout = 10000;
        routeList = new ArrayList<Marker>();
        parser = new SourseGPSParser();
    }

    /** Set source Key */
    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    /** Set if is live */
    public void setIsLive(boolean isLive){
        this.isLive = isLive;
    }

    /** Set range time */
    public void setRangeTime(long rangeTime){
        this.rangeTime = rangeTime;
    }

    /** Set end time */
    public void setEndTime(long endTime){
        this.endTime = endTime;
    }


    public void start(){
        isStop = false;
        synchronized (listenerLock) {
            // An aborted request cannot be executed again, so a copy with the same URI and headers
            // replaces it before a restart.
            if (request != null && request.isAborted()) {
                HttpGet fresh = new HttpGet(request.getURI());
                fresh.setHeaders(request.getAllHeaders());
                request = fresh;
            }
        }
        thread = new Thread(new GetSourceGPSRunnable());
        thread.start();
    }

    /**
     * Once the listener is null under the lock, a result that arrives later is dropped; abort
     * makes a pending execute fail.
     */
    public void stop(){

        isStop =true;
        synchronized (listenerLock) {
            listener = null;
            if (request != null) {
                request.abort();
            }
        }
    }

    private class GetSourceGPSRunnable implements Runnable{

        @Override
        public void run() {

            BasicHttpParams params = new BasicHttpParams();
            // Both the connect and the read timeout are set to 10000 ms.
            HttpConnectionParams.setConnectionTimeout(params, (int)timeout);
            HttpConnectionParams.setSoTimeout(params, (int)timeout);
            request.setParams(params);

            synchronized (listenerLock) {
                // No headers means no auth header was obtained earlier; if stop arrived meanwhile,
                // the new request is aborted before it is executed.
                if (request.getAllHeaders().length==0){
                    checkRequest = (HttpGet) httpAuthenticate.getAuthHeader();
                    if (checkRequest != null) {
                        request = checkRequest;
                        if (isStop) {
                            request.abort();
                        }
                    }
                }
            }
            long startTime = System.currentTimeMillis();

            HashMap<String, ArrayList<Event>> gpsData = null;

            // A new client is created for each run and closed once the response is handled.
            AndroidHttpClient client = AndroidHttpClient.newInstance("ACTi");

            HttpResponse response;
            try {
                response = client.execute(request);

                // Only a 200 response is parsed; any other status, or an exception, leaves gpsData
                // null and leads to a failure callback.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    if (parser == null){
                        parser = new SourseGPSParser();
                    }
                    // The parser takes the setter values as they are at this moment, so changes
                    // made after start may or may not be used.
                    parser.setMapKey(sourceKey);
                    parser.setIsLive(isLive);
                    parser.setRangeTime(rangeTime);
                    parser.setlastCurrent(endTime);
                    gpsData = parser.parse(response.getEntity().getContent());
                }

            } catch (Exception e) {
                gpsData = null;
            }

            client.close();
            client.getConnectionManager().shutdown();

            synchronized (listenerLock) {
                if (listener != null) {
                    if (gpsData != null) {
                        // With a sourceKey, success sends a map holding "gpsData" and
                        // "googlemapKey", and failure sends the key; without one, the raw map or
                        // null is sent.
                        if (sourceKey != null) {
                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put("gpsData", gpsData);
                            result.put("googlemapKey", sourceKey);
                            listener.onFinished(XmlHandler.XmlType.GetSourceGPS, true, result);
                        }else{
                            listener.onFinished(XmlHandler.XmlType.GetSourceGPS, true, gpsData);
                        }

                    } else {
                        if (sourceKey != null) {
                            listener.onFinished(XmlHandler.XmlType.GetSourceGPS, false, sourceKey);
                        }else{
                            listener.onFinished(XmlHandler.XmlType.GetSourceGPS, false, null);
                        }
                    }
                }
            }
            while (true) {
                // Yields until 1000 ms have passed since the request began.
                if ((System.currentTimeMillis() - startTime) < 1000) {
                    Thread.yield();
                } else {
                    break;
                }
            }
        }

    }

    /**
     * Reports a failure when lastGetFrameTime is at least timeout old, then restarts the wait from
     * now.
     */
    private class TimeOutTask extends TimerTask {

        @Override
        public void run() {
            if (!isStop) {
                if ((System.currentTimeMillis() - lastGetFrameTime) >= timeout) {
                    synchronized (listenerLock) {
                        if (null != listener) {
                            listener.onFinished(XmlHandler.XmlType.GetSourceGPS, false, null);
                        }
                    }

                    lastGetFrameTime = System.currentTimeMillis();

                }
            }
        }
    }


}
