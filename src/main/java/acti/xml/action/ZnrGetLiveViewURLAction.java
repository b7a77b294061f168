package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrGetLiveViewURLParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Asks a ZNR for a stream URL through HTTPDigestClient. Set up with setParameter(..., true) it
 * reports ZnrGetPlayBackViewURL, otherwise ZnrGetLiveViewURL. Success sends the parser's map
 * (URL, result); failure a map with httpStatusCode and errorCode.
 */
public class ZnrGetLiveViewURLAction extends Action
{
    public ZnrGetLiveViewURLAction()
    {
        super();
    }

    @Override
    public void start()
    {
        super.start();
        request = new HttpGet(url);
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
        HashMap<String, String> data = null;
        int httpStatusCode = 0;
        String errorCode = "";
        try
        {
            HttpResponse response = mHTTPDigestClient.send(request);
            httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200)
            {
                ZnrGetLiveViewURLParser parser = new ZnrGetLiveViewURLParser();
                data = parser.parse(response.getEntity().getContent());
                String parsed = data.get("result");
                if ("Succeed".equals(parsed))
                {
                    result = true;
                }
                else
                {
                    errorCode = parsed != null ? parsed : "fail";
                }
            }
            else
            {
                ZnrUtil.Log("devtag", "httpStatusCode:" + httpStatusCode);
                String content = ZnrUtil.getStringFromInputStream(response.getEntity().getContent());
                ZnrUtil.Log("devtag", "ErrorContent:" + content);
                JSONObject jobj = new JSONObject(content);
                JSONObject response1 = jobj.optJSONObject("Response");
                errorCode = response1.optString("StatusCode");
            }
        }
        catch (Exception e)
        {
            result = false;
        }

        isRuning = false;
        XmlHandler.XmlType type = isPlayBack ? XmlHandler.XmlType.ZnrGetPlayBackViewURL : XmlHandler.XmlType.ZnrGetLiveViewURL;
        synchronized (listenerLock)
        {
            if (listener != null)
            {
                if (result)
                {
                    listener.onFinished(type, result, data);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(type, result, map);
                }
            }
        }
    }
}
