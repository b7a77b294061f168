/*
 * Requests the device information from the device service and reports the text of its Model
 * element to the listener. The request goes to the fixed onvif/device_service path under the
 * client's base URL. Its envelope is built with the account and password held by
 * OnvifDeviceConnectionHandler. A 401 that carries a challenge, on a request whose Authorization
 * value was empty, starts a new instance with a digest header for that same path. That header is
 * not empty, so the new instance never retries again.
 */
package acti.tool.onvif;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifGetDeviceInformation extends Thread {

    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String authorization;

    /**
     * A GetDeviceInformation element with no parameters.
     */
    private String deviceInformation = "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
    private String name = "", uri = "";
    private HashMap<String, String> serviceMap = new HashMap<String, String>();

    OnvifGetDeviceInformation(OnvifRequest request, OnvifRequestListener listener, String authorization){
        this.listener = listener;
        this.onvifRequest = request;
        this.authorization = authorization;
    }

    @Override
    public void run() {
        final OnvifXMLBuilder xmlBuilder = new OnvifXMLBuilder();
        // The account and password go to the builder before getAuthorizationHeader is read two
        // lines down.
        xmlBuilder.setAccount(OnvifDeviceConnectionHandler.getInstance().getAccount());
        xmlBuilder.setPassword(OnvifDeviceConnectionHandler.getInstance().getPassword());
        RequestBody body = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"),   xmlBuilder.getAuthorizationHeader() + this.deviceInformation + xmlBuilder.getEnvelopeEnd());
        this.onvifRequest.getServices(body, this.authorization).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.code() == 200) {

                    // Starts empty, so a 200 reply without a Model element is reported as "".
                    String model = "";
                    InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                    BufferedReader inputBReader = new BufferedReader(streamReader);

                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        xpp.setInput(inputBReader);

                        int eventType = xpp.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                // The name is matched without its prefix because namespace
                                // awareness is on. If the reply holds several Model elements, the
                                // last one's text is kept.
                                if (xpp.getName().equals("Model")) {
                                    xpp.next();
                                    model = xpp.getText();
                                }
                            }
                            eventType = xpp.next();
                        }
                    } catch (XmlPullParserException e) {
                        // A parse or read error only prints a stack trace. The listener is still
                        // called below with status 200 and whatever model text was read before the
                        // error.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closing in finally releases the response body even when parsing failed
                        // partway.
                        response.body().close();
                    }

                    listener.onOnvifRequestFinishListener("GetDeviceInformation", response.code(), model);
                }
                else if(response.code() == 401) {
                    // Without a challenge there is nothing to build a digest from, and a request
                    // that already carried a digest was refused, so the 401 is passed on with a
                    // null result instead of being retried.
                    if(response.headers().get("WWW-Authenticate") == null || !authorization.isEmpty()){
                        listener.onOnvifRequestFinishListener("GetDeviceInformation", response.code(), null);
                    }
                    else {
                        // Retry with digest authentication
                        Log.d("BODY", response.headers().get("WWW-Authenticate"));
                        // The digest URI is the path that getServices posts to, so the computed
                        // response matches the request line the retry will send.
                        OnvifDigestInformation information = new OnvifDigestInformation("/onvif/device_service", response.headers().get("WWW-Authenticate"));
                        OnvifGetDeviceInformation deviceInformation = new OnvifGetDeviceInformation(
                                onvifRequest, listener, information.getAuthorizationHeader());
                        deviceInformation.start();
                    }
                }
                else {
                    listener.onOnvifRequestFinishListener("GetDeviceInformation", response.code(), null);
                }
            }

            // Network failures and status codes other than 200 and 401 are reported with a null result.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure has no HTTP status, so -1 is reported in its place.
                listener.onOnvifRequestFinishListener("GetDeviceInformation", -1, null);
            }
        });


    }
}
