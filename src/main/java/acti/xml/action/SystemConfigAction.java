/*
 * Requests the system configuration over OkHttp on a worker thread and reports either location and
 * UUID or an error pair to the listener. start configures a fresh OkHttp builder with the auth
 * header and SSL factory, then builds a request with a close-connection header. run builds the
 * client from that builder, executes the call and parses the body whatever the status. On success
 * the map is String to String; on failure it is String to Integer, so the listener must check the
 * flag before reading the map.
 */
package acti.xml.action;

import acti.tool.parser.SystemConfigParser;

import com.zendeza.data.CodeTable;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SystemConfigAction extends Action
{
    public SystemConfigAction()
    {
        super();
    }

    @Override
    public void start()
    {
        super.start();

        okClient = new OkHttpClient.Builder();
        // Both calls configure okClient, so they have to come before okClient.build() in run.
        addAUthHeaderOK();
        setSSLSocketFactory();
        okRequest = new Request.Builder().url(url).header("Connection", "close").build();

        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run()
    {
        boolean result = false;
        int httpStatusCode = 0;
        Response response = null;
        int errorCode = 0;

        SystemConfigParser parser = new SystemConfigParser();

        try
        {
            call = okClient.build().newCall(okRequest);
            response = call.execute();
            httpStatusCode = response.code();

            if (httpStatusCode == 200)
            {
                result = parser.parse(response.body().byteStream());

                // A body that parses but carries no UUID still counts as failure.
                if (parser.getUUID() == null)
                {
                    result = false;
                }
            }
            else
            {
                // A non-200 body is parsed only to pull an error code out of it; result is false
                // either way.
                if (parser.parse(response.body().byteStream()))
                {
                    errorCode = parser.getErrorCode();
                }
                result = false;
            }
        }
        catch (Exception e)
        {
            result = false;
        }

        // response stays null when execute throws, hence the check before closing.
        if (response != null)
        {
            response.close();
        }

        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock)
        {
            if (listener != null)
            {
                if (result)
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // getLatLng is read as holding at least two entries: index 0 latitude, index 1
                    // longitude.
                    map.put("Latitude", String.valueOf(parser.getLatLng()[0]));
                    map.put("Longitude", String.valueOf(parser.getLatLng()[1]));
                    map.put("UUID", parser.getUUID());
                    listener.onFinished(XmlHandler.XmlType.GetSystemConfig, true, map);
                }
                else
                {
                    HashMap<String, Integer> map = new HashMap<String, Integer>();
                    map.put("httpStatusCode", httpStatusCode);
                    // Zero means no code was read, e.g. a 500 with an unparsable body, and is
                    // reported as CodeTable.GET_SYSTEM_CONFIG_ERROR; a code parsed from the body
                    // is passed as it is.
                    map.put("errorCode", errorCode == 0 ? CodeTable.GET_SYSTEM_CONFIG_ERROR : errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetSystemConfig, false, map);
                }
            }
        }
    }
}
