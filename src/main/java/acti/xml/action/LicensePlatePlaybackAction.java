/*
 * Runs one license-plate event query on a background thread. It reports the events to the listener
 * in a map, together with the startTime and endTime given through the setters. Those times are not
 * used in the request; they are only echoed back, so the caller can match the list to the range it
 * asked for.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.PlateEventParser;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class LicensePlatePlaybackAction extends Action {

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
            // The status code is not checked. Any reply body goes to the parser, and a failure
            // there leaves result null.
            PlateEventParser plateEventCommand = new PlateEventParser();
            result = plateEventCommand.parse(resp.getEntity().getContent());
        } catch (Exception ex) {
        }
        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock) {
            if (listener != null) {
                if(result != null){
                    // The map carries the keys eventList, startTime and endTime.
                    HashMap<String,Object> map = new HashMap<String,Object>();
                    map.put("eventList",result);
                    map.put("startTime",startTime);
                    map.put("endTime",endTime);
                    listener.onFinished(XmlHandler.XmlType.LicensePlatePlayback, true, map);
                }
                else
                    listener.onFinished(XmlHandler.XmlType.LicensePlatePlayback, false, null);
            }
        }
    }
}
