package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrDoInfoParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Fetches the ZNR's digital outputs through HTTPDigestClient; the parser marks the devices that
 * have one. Success sends the parser's map, failure a map with httpStatusCode and errorCode.
 */
public class ZnrDoInfoAction extends Action
{
    public ZnrDoInfoAction()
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
                ZnrDoInfoParser parser = new ZnrDoInfoParser();
                data = parser.parse(response.getEntity().getContent());
                if (data.containsKey("result"))
                {
                    errorCode = data.get("result");
                }
                else
                {
                    result = true;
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
        synchronized (listenerLock)
        {
            if (listener != null)
            {
                if (result)
                {
                    listener.onFinished(XmlHandler.XmlType.GetZNRDoInfo, result, data);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetZNRDoInfo, result, map);
                }
            }
        }
    }
}
