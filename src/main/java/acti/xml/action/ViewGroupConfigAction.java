/*
 * Fetches the view group configuration with an authenticated GET on its own thread and reports the
 * result to the listener. Only a 200 whose body ViewGroupConfigParser accepts counts as success.
 * Every other status, 404 included, is a failure, and its error code is the text after the first
 * "=" in the body. Success passes null data; failure passes a string map of the status code and
 * that error code.
 */
package acti.xml.action;

import acti.tool.parser.ViewGroupConfigParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class ViewGroupConfigAction extends Action
{
    public ViewGroupConfigAction()
    {
        super();
    }

    @Override
    public void start()
    {
        super.start();

        request = new HttpGet(url);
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
        boolean result = false;
        int httpStatusCode = 0;
        String errorCode = "";
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            httpStatusCode = response.getStatusLine().getStatusCode();
            // No status other than 200 can give true here.
            if (httpStatusCode == 200)
            {
                ViewGroupConfigParser parser = new ViewGroupConfigParser();
                result = parser.parse(response.getEntity().getContent());
            }
            else
            {
                String content = getStringFromInputStream(response.getEntity().getContent());
                int index = content.indexOf("=");
                if (index != -1)
                {
                    // e.g. a body "code=7" gives "7"; everything after the first "=" is kept, to
                    // the end of the text.
                    errorCode = content.substring(index + 1);
                }
            }
        }
        catch (Exception e)
        {
            // An exception before the status was read reports httpStatusCode "0".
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
                    listener.onFinished(XmlHandler.XmlType.GetViewGroupConfig, result, null);
                }
                else
                {
                    // A 200 with a rejected body also ends here, with httpStatusCode "200" and an
                    // empty error code.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetViewGroupConfig, result, map);
                }
            }
        }
    }
}
