/*
 * Reads a ZNR device's current time on a worker thread through an HTTPDigestClient built from the
 * stored credentials and url, and hands the parsed time to the listener. A 200 body is parsed by
 * ZnrDeviceCurrentTimeParser. Any other status is logged and read as JSON, and
 * Response.ResponseString becomes the error code. Failures, exceptions included, reach the
 * listener as a string map of status code and error code.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrDeviceCurrentTimeParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class ZnrDeviceCurrentTimeAction extends Action
{
    public ZnrDeviceCurrentTimeAction()
    {
        super();
    }

    @Override
    public void start()
    {
        super.start();
        request = new HttpGet(url);
        // Built on each start from userId, password and url, which must be set beforehand.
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
        boolean result = false;
        int httpStatusCode = 0;
        String errorCode = "";
        // Declared outside the try so the success branch can call getCurrentTime; it is set only
        // after a 200.
        ZnrDeviceCurrentTimeParser parser = null;
        try
        {
            HttpResponse response = mHTTPDigestClient.send(request);
            httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200)
            {
                parser = new ZnrDeviceCurrentTimeParser();
                result = parser.parse(response.getEntity().getContent());
            }
            else
            {
                ZnrUtil.Log("devtag", "httpStatusCode:" + httpStatusCode);
                String content = ZnrUtil.getStringFromInputStream(response.getEntity().getContent());
                ZnrUtil.Log("devtag", "ErrorContent:" + content);
                JSONObject jobj = new JSONObject(content);

                JSONObject response1 = jobj.optJSONObject("Response");
                // A missing Response object makes this call throw; the catch then reports failure
                // with errorCode empty and the status kept.
                errorCode = response1.optString("ResponseString");
                result = false;
            }
        }
        catch (Exception e)
        {
            result = false;
        }

        isRuning = false;
        synchronized (listenerLock)
        {
            if (listener != null)
            {
                if (result)
                {
                    // Reached only after a 200 whose parse returned true, so parser is not null
                    // here.
                    listener.onFinished(XmlHandler.XmlType.ZnrGetCurrentTime, result, parser.getCurrentTime());
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.ZnrGetCurrentTime, result, map);
                }
            }
        }
    }
}
