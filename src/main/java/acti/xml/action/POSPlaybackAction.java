package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.POSEventParser;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs one POS event query and returns the list together with the requested time range.
 */
public class POSPlaybackAction extends Action {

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
                POSEventParser posEventParser = new POSEventParser();
                result = posEventParser.parse(resp.getEntity().getContent());
            }
        } catch (Exception ex) {
        }
        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock) {
            if (listener != null) {
                if(result != null){
                    HashMap<String,Object> map = new HashMap<String,Object>();
                    map.put("eventList",result);
                    map.put("startTime",startTime);
                    map.put("endTime",endTime);
                    listener.onFinished(XmlHandler.XmlType.POSPlayback, true, map);
                }
                else
                    listener.onFinished(XmlHandler.XmlType.POSPlayback, false, null);
            }
        }
    }
}
