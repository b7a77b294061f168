package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrDeviceInfosParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Fetches the ZNR's device list through HTTPDigestClient; the parser registers the devices. A
 * failure sends a map with httpStatusCode and errorCode, the StatusCode of a JSON error body.
 */
public class ZnrGetDeiveInfosAction extends Action
{
    public ZnrGetDeiveInfosAction()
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
        int httpStatusCode = 0;
        String errorCode = "";
        try
        {
            HttpResponse response = mHTTPDigestClient.send(request);
            httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200)
            {
                ZnrDeviceInfosParser parser = new ZnrDeviceInfosParser();
                result = parser.parse(response.getEntity().getContent());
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
                    listener.onFinished(XmlHandler.XmlType.GetZNRDeviceInfos, result, null);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetZNRDeviceInfos, result, map);
                }
            }
        }
    }
}
