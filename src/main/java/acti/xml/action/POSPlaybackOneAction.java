package acti.xml.action;

import acti.data.struct.Event;
import acti.data.struct.POSEvent;
import acti.tool.parser.POSEventParser;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches the single POS event next to a time: the latest one of the reply when asked for the last
 * event before it, otherwise the earliest one after it. The map sent holds "isGetLast" and
 * "eventList", that one POSEvent or null when the reply has none.
 */
public class POSPlaybackOneAction extends Action {

    private boolean isGetLast;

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

    public void isGetLast(boolean isGetLast) {
        this.isGetLast = isGetLast;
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
                if (result != null) {
                    POSEvent event = null;
                    if (result.size() > 0) {
                        event = (POSEvent) (isGetLast ? result.get(result.size() - 1) : result.get(0));
                    }
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("isGetLast", isGetLast);
                    map.put("eventList", event);
                    listener.onFinished(XmlHandler.XmlType.POSPlaybackOne, true, map);
                } else
                    listener.onFinished(XmlHandler.XmlType.POSPlaybackOne, false, null);
            }
        }
    }
}
