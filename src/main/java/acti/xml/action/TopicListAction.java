/*
 * Fetches the topic list with an authenticated GET on a worker thread and reports the result to
 * the listener. A 200 is success when TopicListParser accepts the body. A 404 is success with
 * nothing parsed. For any other status the body is read as text and the error code is the text
 * after its first "=". Failures hand the listener a string map of the status code and that error
 * code.
 */
package acti.xml.action;

import acti.tool.parser.TopicListParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class TopicListAction extends Action
{
    public TopicListAction()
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
            // Set before the status branches so a 404 falls through as success.
            result = true;
            if (httpStatusCode == 200)
            {
                TopicListParser parser = new TopicListParser();
                result = parser.parse(response.getEntity().getContent());
            }
            else if (httpStatusCode != 404)
            {
                result = false;
                String content = getStringFromInputStream(response.getEntity().getContent());
                // e.g. a body "Error=12" gives errorCode "12"; a body with no "=" leaves it empty.
                int index = content.indexOf("=");
                if (index != -1)
                {
                    errorCode = content.substring(index + 1);
                }
            }
        }
        catch (Exception e)
        {
            // An exception thrown before the status was read leaves httpStatusCode at 0 in the
            // failure map.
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
                    listener.onFinished(XmlHandler.XmlType.GetTopicList, result, null);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetTopicList, result, map);
                }
            }
        }
    }
}
