/*
 * Fetches the server location with an authenticated GET on a dedicated thread and passes the
 * parsed coordinates to the listener. start replaces the inherited client with one from
 * BaseConnection.getHttpClient(5, 5) before building the request. run counts only a 200 whose body
 * the parser accepts as success, then shuts the connection manager down and clears the running
 * flag before notifying under listenerLock.
 */
package acti.xml.action;

import acti.tool.parser.ServerLocationParser;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class ServerLocationAction extends Action
{
    public ServerLocationAction()
    {
        super();
    }

    @Override
    public void start()
    {
        super.start();

        client = BaseConnection.getHttpClient(5, 5);
        request = new HttpGet(url);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run()
    {
        boolean result = false;

        // Created outside the try so getLatLng is still reachable when the listener is called.
        ServerLocationParser parser = new ServerLocationParser();

        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);

            // Any other status leaves result false, so the listener gets false and null.
            if (response.getStatusLine().getStatusCode() == 200)
            {
                result = parser.parse(response.getEntity().getContent());
            }
        }
        catch (Exception e)
        {
            result = false;
        }

        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock)
        {
            if (listener != null)
            {
                if (result)
                {
                    listener.onFinished(XmlHandler.XmlType.GetServerLocation, true, parser.getLatLng());
                }
                else
                {
                    listener.onFinished(XmlHandler.XmlType.GetServerLocation, false, null);
                }
            }
        }
    }
}
