/*
 * Fetches modification data in one GET on a background thread. The reply is parsed with a parser
 * that receives sourceId. Parse success and the HTTP status code are reported to the listener.
 * start creates no client, so the one held by Action is used.
 */
package acti.xml.action;

import acti.tool.parser.MapSearchModificationParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class GetModificationGPSDataAction extends Action {

    private int statusCode = 0;
    private String sourceId;

    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        boolean isFinished = false;

        try {
            request = addAuthHeader(request);
            HttpResponse resp = client.execute(request);
            // The status code goes to the listener even on failure, so the caller can tell a
            // non-200 reply from a parse failure. It stays 0 if the request throws before a reply.
            statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                MapSearchModificationParser modifyParser = new MapSearchModificationParser();
                // sourceId is null unless setSourceId was called before start.
                modifyParser.setSourceId(sourceId);
                isFinished = modifyParser.parse(resp.getEntity().getContent());
            }
        } catch (Exception e) {
            // An exception from the request or the parser reports false.
            isFinished = false;
        }

        // The client is shut down after the single request, so it cannot be reused.
        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock) {
            if (listener != null) {
                listener.onFinished(XmlHandler.XmlType.GetSearchModification, isFinished, statusCode);
            }
        }
    }

    public void setSourceId(String id){
        sourceId = id;
    }
}
