/*
 * Reads the relay outputs of an ONVIF device and records each one as "off" in the DO status map of
 * OnvifDeviceModel. run posts a GetRelayOutputs SOAP request asynchronously to the device service
 * address. On 200, the callback parses the reply, grants the live send-DO permission on device "0"
 * when a relay output is present, stores the map and reports under "GetRelayOutputs". A 401 with a
 * challenge starts one digest retry on a new thread, while 400, 404 and 500 are reported as they
 * are.
 */
package acti.tool.onvif;

import acti.data.struct.DataManager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifDeviceGetRelayOutputs extends Thread {
    private String getRelayOutputsCommand;
    private OnvifRequest onvifRequest;
    private OnvifRequestListener listener;
    private String authorization;
    private String url;
    /**
     * Set on the digest-retry thread, so a second 401 is reported instead of retried.
     */
    private boolean digestRetried;
    OnvifDeviceGetRelayOutputs(OnvifRequest request, OnvifRequestListener listener, String authorization){
        this.listener = listener;
        this.onvifRequest = request;
        this.authorization = authorization;
        this.getRelayOutputsCommand = "<GetRelayOutputs xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
    }
    @Override
    public void run() {
        OnvifXMLBuilder xmlBuilder = new OnvifXMLBuilder();
        RequestBody body = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"), xmlBuilder.getAuthorizationHeader() + getRelayOutputsCommand + xmlBuilder.getEnvelopeEnd());
        // Device service address taken from the service map and kept for the digest URI.
        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/device/wsdl");
        Call<ResponseBody> call = onvifRequest.getDeviceService(body, authorization,url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    // The LinkedHashMap keeps relay outputs in document order, keyed by token; a
                    // repeated token keeps its first position and only has its value set again.
                    LinkedHashMap<String,String> map = new LinkedHashMap<>();
                    InputStream inputStream = response.body().byteStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    // Empty strings mean "not yet seen", and the pairing test below relies on
                    // isEmpty.
                    String token = "";
                    String state="";
                    try {
                        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                        parserFactory.setNamespaceAware(true);
                        XmlPullParser parser = parserFactory.newPullParser();
                        parser.setInput(bufferedReader);
                        int eventType = parser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("RelayOutputs")) {
                                    token = parser.getAttributeValue(null,"token");
                                    // Any RelayOutputs element turns on the live send-DO
                                    // permission; with no relay outputs the permission is left as
                                    // it was.
                                    DataManager.getInstance().getDevice("0").getDevicePermission().setLiveSendDO(true);
                                }else if(parser.getName().equals("IdleState")) {
                                    // Moves to the text event of IdleState.
                                    parser.next();
                                    state=parser.getText();
                                }
                            }
                            // Every relay output starts in the "off" state
                            if(!token.isEmpty()&&!state.isEmpty()) {
                                // Tested after every event, not only after start tags. The idle
                                // state is read only to know that an output is complete, and its
                                // value is not stored. Resetting both strings lets the next output
                                // pair up.
                                map.put(token, "off");
                                token="";
                                state="";
                            }
                            eventType = parser.next();
                        }

                        // The map replaces the model's DO status even when it is empty, and only
                        // then does the listener hear 200.
                        OnvifDeviceModel.getInstance().setDoStatus(map);
                        listener.onOnvifRequestFinishListener("GetRelayOutputs", response.code(), null);


                    } catch (XmlPullParserException e) {
                        // A parse or read failure is only printed, and the listener is not called
                        // for it.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The body is closed in every 200 outcome, whether the parse finished or
                        // failed.
                        response.body().close();
                    }
                } else if (response.code() == 401) {
                    if(response.headers().get("WWW-Authenticate")==null || digestRetried) {
                        listener.onOnvifRequestFinishListener("GetRelayOutputs", response.code(), null);
                    }else {
                        // Retry with a digest authorization built from the challenge
                        Log.d("BODY", response.headers().get("WWW-Authenticate"));
                        // The digest URI is the device service address with a slash prepended.
                        OnvifDigestInformation onvifDigestInformation = new OnvifDigestInformation("/"+url, response.headers().get("WWW-Authenticate"));
                        // The retry thread resends the same command with the digest header taken
                        // from the challenge.
                        OnvifDeviceGetRelayOutputs retry = new OnvifDeviceGetRelayOutputs(onvifRequest, listener, onvifDigestInformation.getAuthorizationHeader());
                        retry.digestRetried = true;
                        retry.start();
                    }
                }else if (response.code() == 400) {
                    listener.onOnvifRequestFinishListener("GetRelayOutputs", response.code(), null);
                }else if(response.code()==500||response.code()==404) {
                    listener.onOnvifRequestFinishListener("GetRelayOutputs", response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onOnvifRequestFinishListener("GetRelayOutputs", -1, null);
            }
        });
    }
}
