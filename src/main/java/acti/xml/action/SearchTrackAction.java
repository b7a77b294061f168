/*
 * Runs one authenticated GET for a track search on its own thread and reports the outcome to the
 * listener as a string map. start builds the request from the inherited url and launches the
 * thread. run hands a 200 body to SearchTrackParser; a 404 for a search type containing
 * "Access_Search" yields a map carrying that status code instead. The connection manager is shut
 * down and the running flag cleared before the listener is called under listenerLock, so
 * setSearchType has to be called before start for the type to reach the result.
 */
package acti.xml.action;

import acti.tool.parser.SearchTrackParser;

import android.util.Log;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SearchTrackAction extends Action
{
    /**
     * Search type tag; checked for "Access_Search" on a 404 and written into every non-null result
     * map.
     */
    private String SearchType;

    public SearchTrackAction()
    {
        super();
    }

    public void setSearchType(String SearchType)
    {
        this.SearchType = SearchType;
    }

    @Override
    public void start()
    {
        super.start();

        request = new HttpGet(url);
        // The action itself is the Runnable, so run executes on this new thread, not the caller's.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop()
    {
        super.stop();
    }

    @Override
    public void run()
    {
        HashMap<String, String> map = null;
        int httpStatusCode = 0;
        try
        {
            request = addAuthHeader(request);

            HttpResponse response = client.execute(request);
            httpStatusCode = response.getStatusLine().getStatusCode();

            if (httpStatusCode == 200)
            {
                SearchTrackParser parser = new SearchTrackParser();
                map = parser.parse(response.getEntity().getContent());
            }
            else if (httpStatusCode == 404 && SearchType.contains("Access_Search"))
            {
                // pass the device status code on to the listener.
                map = new HashMap<String, String>();
                map.put("StatusCode", String.valueOf(httpStatusCode));
                map.put("SearchType", SearchType);
            }
            else
            {
                map = null;
            }
        }
        catch (Exception e)
        {
            // Any failure, including a parse error, is logged and ends in the failure report with
            // a null map.
            Log.e("devtag", "Exception:" + e.getMessage());
            map = null;
        }

        client.getConnectionManager().shutdown();
        client.getConnectionManager().closeExpiredConnections();
        isRuning = false;

        // Only a 200 gives true. The 404 map goes out with false, so the listener tells the two
        // apart by the StatusCode key, e.g. {StatusCode=404, SearchType=Access_Search...} with
        // false.
        synchronized (listenerLock)
        {
            if (listener != null)
            {
                // A parser that returns null lands in the last branch as a plain failure with null
                // data.
                if (map != null)
                {
                    if (httpStatusCode == 200)
                    {
                        // Added after parsing, so it replaces any SearchType entry the parser
                        // itself produced.
                        map.put("SearchType", SearchType);
                        listener.onFinished(XmlHandler.XmlType.SearchTrack, true, map);
                    }
                    else
                    {
                        listener.onFinished(XmlHandler.XmlType.SearchTrack, false, map);
                    }
                }
                else
                {
                    listener.onFinished(XmlHandler.XmlType.SearchTrack, false, null);
                }
            }
        }
    }
}
