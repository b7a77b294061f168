package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.AccessEventParser;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs one access control event query and returns the list with the requested time range and the
 * command form used. A 404 on the new form is reported as Boolean false, so the caller retries
 * with the old door command.
 */
public class AccessPlaybackAction extends Action {

    private long startTime;
    private long endTime;
    private boolean isOldCommand;
    private String extendedDeviceID;

    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);
        client = BaseConnection.getHttpClient(120, 5);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    public void setIsOldCommand(boolean isOldCommand) {
        this.isOldCommand = isOldCommand;
    }

    public void setExtendedDeviceID(String extendedDeviceID) {
        this.extendedDeviceID = extendedDeviceID;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public void run() {
        ArrayList<Event> result = null;
        int statusCode = 0;
        try {
            request = addAuthHeader(request);
            HttpResponse resp = client.execute(request);
            statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                AccessEventParser parser = (extendedDeviceID != null) ? new AccessEventParser(extendedDeviceID) : new AccessEventParser();
                result = parser.parse(resp.getEntity().getContent());
            }
        } catch (Exception ex) {
            result = null;
        }
        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock) {
            if (listener != null) {
                if (result != null) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("eventList", result);
                    map.put("isOldCommand", isOldCommand);
                    map.put("startTime", startTime);
                    map.put("endTime", endTime);
                    listener.onFinished(XmlHandler.XmlType.AccessPlayback, true, map);
                } else if (!isOldCommand && statusCode == 404) {
                    listener.onFinished(XmlHandler.XmlType.AccessPlayback, false, Boolean.FALSE);
                } else {
                    listener.onFinished(XmlHandler.XmlType.AccessPlayback, false, null);
                }
            }
        }
    }
}
