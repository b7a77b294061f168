/*
 * Does the same work as the after-search action: one authenticated GET on a worker thread, parsing
 * a 200 body into events, and a Handler callback to the listener on the constructing thread's
 * Looper. The only difference is that outcomes are reported under XmlType.AccessSearchBefore.
 * run() fills result and statusCode, and start() sets isOldCommand; the handler reads all three.
 * The source id, device index and id map setters must run before start().
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.tool.parser.AccessEventParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class AccessSearchBeforeAction extends Action {

    /**
     * Completion message code; stop() removes it so a queued callback is dropped.
     */
    private final int Call_Back = 0;

    private ArrayList<Event> result;

    private String sourceId;
    private int statusCode = 0;
    private boolean isOldCommand;

    /**
     * -1 is the "not supplied" marker; a 404 then reports the status code.
     */
    private int deviceInfoIndex = -1;

    private HashMap<String, String> deviceIdMap;

    public void set_sourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void set_deviceInfoIndex(int deviceInfoIndex) {
        this.deviceInfoIndex = deviceInfoIndex;
    }

    public void setDeviceIdMap(HashMap<String, String> map) {
        deviceIdMap = map;
    }

    @Override
    public void start() {
        super.start();
        // Replaces the default client created by super.start() with one from getHttpClient(120,
        // 5).
        client = BaseConnection.getHttpClient(120, 5);
        request = new HttpGet(url);
        // True only for the "/Media/Door/Playback" path; it controls whether a 404 gets its own
        // failure report.
        isOldCommand = url.contains("/Media/Door/Playback");
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        super.stop();
        // Drops a completion message posted just before stop().
        myHandler.removeMessages(Call_Back);
    }

    @Override
    public void run() {

        // Reset so a previous run's list cannot leak into this report.
        result = null;

        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                AccessEventParser parser = sourceId != null ? new AccessEventParser(
                        sourceId, deviceIdMap) : new AccessEventParser();
                // Parsing happens only on status 200; any other status leaves result null.
                result = parser.parse(response.getEntity().getContent());
            }
        } catch (Exception e) {
            result = null;
        }

        // Runs even after an exception because the catch above swallows it.
        client.getConnectionManager().shutdown();
        isRuning = false;

        sendMessage(Call_Back, 0);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case Call_Back:
                    synchronized (listenerLock) {
                        if (listener != null) {
                            // Success reports the list with true; a 404 on the new command reports
                            // false with the device index (or 404 when the index is -1);
                            // everything else reports false with null.
                            if (result != null) {
                                if (sourceId != null) {
                                    // Stores the old-command flag per source id, or per product
                                    // name when no source id was given.
                                    DataManager.getInstance().putAccessCommandIsOld(sourceId, String.valueOf(isOldCommand));
                                } else {
                                    DataManager.getInstance().putAccessCommandIsOld(DataManager.getInstance().getProductInfo().getProduct().toString(), String.valueOf(isOldCommand));
                                }

                                listener.onFinished(
                                        XmlHandler.XmlType.AccessSearchBefore,
                                        true, result);
                            } else if (!isOldCommand && statusCode == 404) {
                                if (deviceInfoIndex != -1) {
                                    listener.onFinished(
                                            XmlHandler.XmlType.AccessSearchBefore,
                                            false, deviceInfoIndex);
                                } else {
                                    listener.onFinished(
                                            XmlHandler.XmlType.AccessSearchBefore,
                                            false, statusCode);
                                }
                            } else {
                                listener.onFinished(
                                        XmlHandler.XmlType.AccessSearchBefore,
                                        false, null);
                            }

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Removes earlier pending messages of the same code before posting, keeping at most one
     * queued.
     */
    private void sendMessage(int message, long delayMillis) {
        myHandler.removeMessages(message);

        Message m = new Message();
        m.what = message;

        myHandler.sendMessageDelayed(m, delayMillis);
    }

    /**
     * Created with the instance, so callbacks run on the Looper of the thread that constructed the
     * action.
     */
    private MyHandler myHandler = new MyHandler();

}
