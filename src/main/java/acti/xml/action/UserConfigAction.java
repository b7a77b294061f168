/*
 * Requests the user configuration over OkHttp on a worker thread and reports either success or a
 * map of error details to the listener. start configures a fresh OkHttp builder with the auth
 * header and SSL factory and builds a request with a close-connection header; run builds the
 * client and executes the call. A 200 is success when UserConfigParser accepts the body. Any other
 * status is parsed for an error code, threshold and error count. When that parse fails, the raw
 * text supplies the error code instead. The response is closed and the running flag cleared before
 * the listener is told under listenerLock.
 */
package acti.xml.action;

import acti.tool.parser.UserConfigParser;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UserConfigAction extends Action
{
    public UserConfigAction()
    {
        super();
    }

    @Override
    public void start()
    {
        super.start();

        okClient = new OkHttpClient.Builder();
        addAUthHeaderOK();
        setSSLSocketFactory();
        okRequest = new Request.Builder().url(url).header("Connection", "close").build();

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
        // Stays 0 when execute throws before a reply arrives.
        int httpStatusCode = 0;
        String errorCode = "";
        String threshold = "";
        String errorCount = "";

        Response response = null;

        try
        {
            call = okClient.build().newCall(okRequest);
            response = call.execute();
            httpStatusCode = response.code();

            if (httpStatusCode == 200)
            {
                UserConfigParser parser = new UserConfigParser();
                result = parser.parse(response.body().byteStream());
            }
            else
            {
                UserConfigParser parser = new UserConfigParser();
                // The body is read into bytes once so it can be parsed and, if that fails, read
                // again as text; an OkHttp body can be consumed only once.
                byte[] body = response.body().bytes();
                boolean value = parser.parse(new ByteArrayInputStream(body));

                if (value)
                {
                    errorCode = parser.getErrorCode();
                    threshold = parser.getThreshold();
                    errorCount = parser.getErrorCount();
                }

                // A body that does not parse is then read as text, and an "=" found there gives
                // the error code as the text after it.
                String content = value ? "" : getStringFromInputStream(new ByteArrayInputStream(body));
                // After a successful parse content is empty, indexOf gives -1 and the parsed error
                // code is kept.
                int index = content.indexOf("=");
                if (index != -1)
                {
                    errorCode = content.substring(index + 1);
                }
            }
        }
        catch (Exception e)
        {
            result = false;
        }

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
                    listener.onFinished(XmlHandler.XmlType.GetUserConfig, result, null);
                }
                else
                {
                    // All four values are strings and stay empty when nothing was read, e.g.
                    // {httpStatusCode=0, errorCode=, threshold=, errorCount=} after an exception;
                    // a 200 with a rejected body also ends here, with status "200".
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    map.put("threshold", threshold);
                    map.put("errorCount", errorCount);

                    listener.onFinished(XmlHandler.XmlType.GetUserConfig, result, map);
                }
            }
        }
    }
}
