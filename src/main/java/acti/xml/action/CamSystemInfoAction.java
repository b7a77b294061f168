/*
 * Fetches a device's system information with OkHttp, sending credentials, and parses it to learn
 * the device type and login state. When the parser reports both isNB and isOldDevice, a second
 * request goes to the OEM info URL and its parse decides the result. The listener gets true with
 * null, or false with a map holding the last HTTP status and an error code. setParameter with the
 * id and setCamOEMInfoUrl must be called before start().
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DeviceTypeParser;
import acti.tool.parser.OEMInfoParser;

import com.zendeza.data.CodeTable;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CamSystemInfoAction extends Action {

    private String id = null;

    private String strCamOEMInfoUrl;

    @Override
    public void start() {
        super.start();

        okClient = new OkHttpClient.Builder();
        // With redirects off, a 3xx reply is handled by the non-200 branch.
        okClient.followRedirects(false);
        addAUthHeaderOK();
        setSSLSocketFactory();

        // Requires url from setParameter; an unset url makes the builder throw here, in start().
        okRequest = new Request.Builder().url(url).build();
        thread = new Thread(this);
        thread.start();

    }

    @Override
    public void setParameter(String url, String userId, String password, OnActionFinishedListener listener, String id) {
        super.setParameter(url, userId, password, listener);
        this.id = id;
    }

    public void setCamOEMInfoUrl(String url) {
        strCamOEMInfoUrl = url;
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void run() {
        // errorCode stays "" unless a branch below sets it.
        boolean result = false;

        String errorCode = "";
        int httpStatusCode = 0;

        boolean isNvr = false;
        boolean isOldDevice = false;

        try {
            call = okClient.build().newCall(okRequest);

            Response response = call.execute();
            httpStatusCode = response.code();
            if (httpStatusCode == 200) {
                DeviceTypeParser parser = new DeviceTypeParser(id);

                result = parser.parse(response.body().byteStream());

                isNvr = parser.isNB();
                isOldDevice = parser.isOldDevice();
                boolean isLogin = parser.ismIsLogin();
                // For example, a 200 reply whose login flag is false reports SYSTEM_INFO_ERROR as
                // both the status and the error code, not 200.
                if (!isLogin) {
                    errorCode = String.valueOf(CodeTable.SYSTEM_INFO_ERROR);
                    httpStatusCode = CodeTable.SYSTEM_INFO_ERROR;
                    result = false;
                }

                if (result && isNvr && isOldDevice) {

                    // An unset OEM URL makes this request fail; the catch then picks the OEM error
                    // code because both flags are already true.
                    response = okClient.build().newCall(new Request.Builder().url(strCamOEMInfoUrl).build()).execute();
                    httpStatusCode = response.code();
                    if (httpStatusCode == 200) {
                        OEMInfoParser OEMParser = new OEMInfoParser(id);
                        result = OEMParser.parse(response.body().byteStream());
                    } else {
                        result = false;
                        // The error code is set only when the body contains "ERROR" in any letter
                        // case; otherwise false is reported with an empty code.
                        if (getStringFromInputStream(response.body().byteStream()).toUpperCase().contains("ERROR")) {
                            errorCode = String.valueOf(CodeTable.OEM_SYSTEM_INFO_ERROR);
                        }
                    }

                }

            } else {
                if (getStringFromInputStream(response.body().byteStream()).toUpperCase().contains("ERROR")) {
                    errorCode = String.valueOf(CodeTable.SYSTEM_INFO_ERROR);
                }
                result = false;
            }
        } catch (Exception e) {
            result = false;

            // Which code is reported depends on whether the device-type flags were set before the
            // failure.
            errorCode = isNvr && isOldDevice ? String.valueOf(CodeTable.OEM_SYSTEM_INFO_ERROR)
                    : String.valueOf(CodeTable.SYSTEM_INFO_ERROR);
        }

        // The Apache client from super.start() is not used for these requests but is shut down
        // here.
        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock) {
            if (listener != null) {
                if (result) {
                    listener.onFinished(XmlHandler.XmlType.GetCamSystemInfo,
                            result, null);
                } else {
                    // Both values are strings; httpStatusCode is the last status seen, or 0 if no
                    // reply arrived.
                    HashMap<String, String> hmStatusInfo = new HashMap<>();
                    hmStatusInfo.put("httpStatusCode", String.valueOf(httpStatusCode));
                    hmStatusInfo.put("errorCode", errorCode);

                    listener.onFinished(XmlHandler.XmlType.GetCamSystemInfo,
                            result, hmStatusInfo);
                }
            }
        }

    }
}
