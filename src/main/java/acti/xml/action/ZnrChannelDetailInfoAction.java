/*
 * Fetches channel detail from a ZNR server on a worker thread, sending the GET through an
 * HTTPDigestClient built from the stored user id, password and url, and reports the outcome to the
 * listener. A 200 body goes to ZnrChannelDetailInfoParser together with the listener. Any other
 * status is logged and read as JSON, and the StatusCode in its Response object becomes the error
 * code. run shuts down no connection manager; it only clears the running flag before notifying
 * under listenerLock.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrChannelDetailInfoParser;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class ZnrChannelDetailInfoAction extends Action
{
    public ZnrChannelDetailInfoAction()
    {
        super();
    }

    @Override
    public void start()
    {
        super.start();
        request = new HttpGet(url);
        // The digest client is built anew on each start, so user id, password and url must be set
        // before start.
        mHTTPDigestClient = new HTTPDigestClient(userId, password, url);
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
        // Starts true; any exception sets it to false before the listener is told.
        boolean result = true;
        int httpStatusCode = 0;
        String errorCode = "";
        try
        {
            HttpResponse response = mHTTPDigestClient.send(request);
            httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200)
            {
                ZnrChannelDetailInfoParser parser = new ZnrChannelDetailInfoParser();
                // The listener is passed into the parser as well as being notified below; the
                // parse result alone sets the flag.
                result = parser.parse(response.getEntity().getContent(), listener);
            }
            else
            {
                result = false;
                ZnrUtil.Log("devtag", "httpStatusCode:" + httpStatusCode);
                String content = ZnrUtil.getStringFromInputStream(response.getEntity().getContent());
                ZnrUtil.Log("devtag", "ErrorContent:" + content);
                // A body that is not JSON, or lacks a Response object, throws here and ends in a
                // catch, leaving errorCode empty but httpStatusCode set.
                JSONObject jobj = new JSONObject(content);

                JSONObject response1 = jobj.optJSONObject("Response");
                errorCode = response1.optString("StatusCode");
            }
        }
        catch (SocketTimeoutException e)
        {
            // A timeout before a status arrives leaves httpStatusCode at 0 in the failure map.
            result = false;
        }
        catch (ConnectTimeoutException e)
        {
            result = false;
        }
        catch (Exception e)
        {
            // other errors are reported as a failure too
            result = false;
        }

        isRuning = false;
        synchronized (listenerLock)
        {
            if (listener != null)
            {
                if (result)
                {
                    listener.onFinished(XmlHandler.XmlType.GetZNRChannelDetail, result, null);
                }
                else
                {
                    // e.g. a 401 whose JSON holds Response.StatusCode "5" becomes
                    // {httpStatusCode=401, errorCode=5}.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetZNRChannelDetail, result, map);
                }
            }
        }
    }
}
