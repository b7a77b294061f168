package acti.xml.action;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the notification topic ARN from a camera's system info, the {@code TOPIC_ARN=} line of its
 * key=value reply (quotes around the value are dropped), and reports it as a String. A reply
 * without the line, or with an empty value, is a failure.
 */
public class NotificationCamSystemInfoAction extends Action {

    @Override
    public void start() {
        super.start();

        okClient = new OkHttpClient.Builder();
        okClient.followRedirects(false);
        addAUthHeaderOK();
        setSSLSocketFactory();

        okRequest = new Request.Builder().url(url).build();
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        String topicArn = null;
        Response response = null;

        try {
            call = okClient.build().newCall(okRequest);
            response = call.execute();
            if (response.code() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    int index = line.indexOf("=");
                    if (index != -1 && line.substring(0, index).trim().equalsIgnoreCase("TOPIC_ARN")) {
                        topicArn = line.substring(index + 1).trim().replace("'", "").replace("\"", "");
                        break;
                    }
                }
                reader.close();
            }
            response.close();
        } catch (Exception e) {
            if (response != null) response.close();
            topicArn = null;
        }

        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock) {
            if (listener != null) {
                if (topicArn != null && !topicArn.equals("")) {
                    listener.onFinished(XmlHandler.XmlType.NotificationGetCamSystemInfo, true, topicArn);
                } else {
                    listener.onFinished(XmlHandler.XmlType.NotificationGetCamSystemInfo, false, null);
                }
            }
        }
    }
}
