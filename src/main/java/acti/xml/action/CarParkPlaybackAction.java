package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.CarParkEventParser;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs one car park event query and returns the list together with the requested time range.
 */
public class CarParkPlaybackAction extends Action {

    private long startTime;
    private long endTime;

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

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public void run() {
        ArrayList<Event> result = null;
        try {
            request = addAuthHeader(request);
            HttpResponse resp = client.execute(request);
            if (resp.getStatusLine().getStatusCode() == 200) {
                CarParkEventParser parser = new CarParkEventParser();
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
                    map.put("startTime", startTime);
                    map.put("endTime", endTime);
                    listener.onFinished(XmlHandler.XmlType.CarParkPlayback, true, map);
                } else
                    listener.onFinished(XmlHandler.XmlType.CarParkPlayback, false, null);
            }
        }
    }
}
