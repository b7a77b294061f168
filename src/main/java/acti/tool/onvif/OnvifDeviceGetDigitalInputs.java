/*
 * Fetches the device's digital input tokens through the ONVIF DeviceIO service and stores them on
 * the shared OnvifDeviceModel. run posts the GetDigitalInputs envelope to the DeviceIO address
 * from the model's service map. The callback collects the token attribute of each DigitalInputs
 * element into a list, and that list is set on the model before the listener is called. A 401 that
 * carries a challenge gets one digest retry in a fresh instance. A 400 or a transport failure
 * makes no listener call for this request and instead starts an OnvifDeviceGetRelayOutputs request
 * with the same authorization.
 */
package acti.tool.onvif;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One request per instance; a retry is a new instance because a Thread cannot be restarted.
 */
public class OnvifDeviceGetDigitalInputs extends Thread {
    private OnvifRequest onvifRequest;
    private String getDigitalInputsCommand = "<GetDigitalInputs xmlns=\"http://www.onvif.org/ver10/deviceIO/wsdl\"/>";
    private OnvifRequestListener listener;
    private String authorization;
    /**
     * Kept on the instance so the callback can build the digest URI from the same address the
     * request used.
     */
    private String url;
    /**
     * True only on the instance started for the digest retry.
     */
    private boolean digestRetried;
    OnvifDeviceGetDigitalInputs(OnvifRequest onvifRequest, OnvifRequestListener listener, String authorization) {
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"),
                onvifXMLBuilder.getAuthorizationHeader() + getDigitalInputsCommand + onvifXMLBuilder.getEnvelopeEnd());

        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/deviceIO/wsdl");
        onvifRequest.getDeviceIOService(requestBody, authorization, url)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.code() == 200) {
                            // Tokens are kept in document order; a reply with no DigitalInputs
                            // elements gives an empty list, which is still stored and reported
                            // with status 200.
                            LinkedList<String> list = new LinkedList<>();
                            InputStreamReader is = new InputStreamReader(response.body().byteStream());
                            BufferedReader br = new BufferedReader(is);
                            try {
                                XmlPullParserFactory pullParserFactory = null;

                                pullParserFactory = XmlPullParserFactory.newInstance();

                                pullParserFactory.setNamespaceAware(true);
                                XmlPullParser parser;
                                parser = pullParserFactory.newPullParser();

                                parser.setInput(br);

                                int eventType;
                                eventType = parser.getEventType();

                                while (eventType != XmlPullParser.END_DOCUMENT) {

                                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("DigitalInputs")) {
                                        // Only the unqualified token attribute is read; an element
                                        // without one adds null to the list.
                                        list.add(parser.getAttributeValue(null, "token"));
                                    } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("IdleState")) {
                                        // The IdleState text is skipped. This only advances the
                                        // parser.
                                        parser.next();
                                    }
                                    eventType = parser.next();
                                }
                                // Stored before the listener call, so a listener that reads the
                                // model sees the new list.
                                OnvifDeviceModel.getInstance().setDiList(list);
                                listener.onOnvifRequestFinishListener("GetDigitalInputs",response.code(),null);
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                                // Parse and read errors still report the 200 status with no value
                                // and leave the model's list unchanged.
                                listener.onOnvifRequestFinishListener("GetDigitalInputs",response.code(),null);
                            } catch (IOException e) {
                                e.printStackTrace();
                                listener.onOnvifRequestFinishListener("GetDigitalInputs",response.code(),null);
                            } finally {
                                response.body().close();
                            }
                        } else if (response.code() == 401) {
                            // With no challenge to answer, or after the digest retry, the 401 is
                            // passed straight to the listener.
                            if (response.headers().get("WWW-Authenticate") == null || digestRetried){
                                listener.onOnvifRequestFinishListener("GetDigitalInputs",response.code(),null);
                            }else {
                                Log.d("BODY", response.headers().get("WWW-Authenticate"));
                                // The digest URI is the service address with a slash put in front.
                                OnvifDigestInformation information = new OnvifDigestInformation("/" + url, response.headers().get("WWW-Authenticate"));
                                // This request is repeated once with the digest header.
                                OnvifDeviceGetDigitalInputs retry = new OnvifDeviceGetDigitalInputs(onvifRequest, listener, information.getAuthorizationHeader());
                                // Set before start so that the retry reports a further 401 instead
                                // of retrying again.
                                retry.digestRetried = true;
                                retry.start();
                            }
                        }
                        else if (response.code() == 400) {
                            // A 400 is not reported for this request; the relay-output request
                            // starts instead, with the same authorization.
                            new OnvifDeviceGetRelayOutputs(onvifRequest, listener, authorization).start();
                        }
                        else if (response.code() == 500 || response.code() == 404){
                            // Statuses other than 200, 400, 401, 404 and 500 end without a
                            // listener call.
                            listener.onOnvifRequestFinishListener("GetDigitalInputs",response.code(),null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A transport failure is handled like a 400: the relay-output request
                        // starts and nothing is reported for this one.
                        new OnvifDeviceGetRelayOutputs(onvifRequest, listener, authorization).start();
                    }
                });

    }
}
