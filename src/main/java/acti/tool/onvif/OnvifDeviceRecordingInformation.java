/*
 * Fetches the information for one recording and stores its earliest recording time in the shared
 * device model. The constructor wraps the token in a GetRecordingInformation element; run wraps
 * that in the builder's envelope, posts it to the search service address from the model's service
 * map and returns, and the reply is handled in the queued call's callback. A 200 is parsed and
 * reported to the listener under "GetRecordingInformation", while a 401 or 400 starts a new thread
 * of this class for one more try before being reported.
 */
package acti.tool.onvif;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifDeviceRecordingInformation extends Thread {
    private String deviceRecordingInformationCommand;
    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String authorization;
    private String token;
    private String url;
    /**
     * Both flags are set only on retry instances and each retry copies the other flag, so a chain
     * makes at most one digest retry and one 400 retry. For example 401, then 400 on the digest
     * retry, then 401 again is three requests, and the third reply is reported.
     */
    private boolean digestRetried;
    private boolean badRequestRetried;

    OnvifDeviceRecordingInformation(OnvifRequest onvifRequest, OnvifRequestListener listener, String authorization, String token) {
        // The token is placed between the RecordingToken tags as given; run adds the envelope
        // around it.
        deviceRecordingInformationCommand ="<GetRecordingInformation xmlns=\"http://www.onvif.org/ver10/search/wsdl\"><RecordingToken>" + token +
                "</RecordingToken></GetRecordingInformation>";

        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
        this.token = token;
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        RequestBody body = RequestBody.create(
                MediaType.parse("application/soap+xml; charset=utf-8;"),
                onvifXMLBuilder.getAuthorizationHeader() + deviceRecordingInformationCommand + onvifXMLBuilder.getEnvelopeEnd());

        // The address is looked up on every run, and the 401 branch builds the digest URI from it.
        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/search/wsdl");
        Call<ResponseBody> deviceSearchService = onvifRequest.getDeviceSearchService(body,authorization,url);
        // The call is queued and run returns at once; the reply is handled in the callback.
        deviceSearchService.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only 200, 401 and 400 are handled; any other status reaches neither the model
                // nor the listener.
                if (response.code() == 200){
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    BufferedReader reader = new BufferedReader(isr);
                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        xpp.setInput(reader);
                        int event = xpp.getEventType();

                        while (event != XmlPullParser.END_DOCUMENT) {
                            if (event == XmlPullParser.START_TAG){
                                // next() steps onto the element's text. Each EarliestRecording
                                // found overwrites the stored start time, so the last one in the
                                // reply is kept.
                                if(xpp.getName().equals("EarliestRecording")) {
                                    xpp.next();
                                    OnvifDeviceModel.getInstance().setRecordStartTime(xpp.getText());
                                }
                            }
                            event = xpp.next();
                        }

                        // The listener is called after a full parse. A parse or read error is
                        // reported from the catch blocks.
                        listener.onOnvifRequestFinishListener("GetRecordingInformation",response.code(),null);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        listener.onOnvifRequestFinishListener("GetRecordingInformation",response.code(),null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.onOnvifRequestFinishListener("GetRecordingInformation",response.code(),null);
                    } finally {
                        response.body().close();
                    }
                } else if (response.code() == 401) {
                    // A 401 without a challenge, or after a digest retry, is reported to the
                    // listener. Otherwise a new thread retries with a digest for "/" + url.
                    if (response.headers().get("WWW-Authenticate")==null || digestRetried) {
                        listener.onOnvifRequestFinishListener("GetRecordingInformation",response.code(),null);
                    } else {
                        Log.d("BODY", response.headers().get("WWW-Authenticate"));
                        OnvifDigestInformation onvifDigestInformation = new OnvifDigestInformation("/"+url,
                                response.headers().get("WWW-Authenticate"));
                        // The retry is a fresh thread with the digest header, so it rebuilds the
                        // body and looks the address up again.
                        OnvifDeviceRecordingInformation retry = new OnvifDeviceRecordingInformation(onvifRequest, listener, onvifDigestInformation.getAuthorizationHeader(),token);
                        retry.digestRetried = true;
                        retry.badRequestRetried = badRequestRetried;
                        retry.start();
                    }
                } else if (response.code() == 400) {
                    // A 400 starts one more thread with the same header; a 400 on that retry is
                    // reported to the listener.
                    if (badRequestRetried) {
                        listener.onOnvifRequestFinishListener("GetRecordingInformation",response.code(),null);
                    } else {
                        // The retry keeps the current header, which is the digest header when this
                        // instance was itself a digest retry.
                        OnvifDeviceRecordingInformation retry = new OnvifDeviceRecordingInformation(onvifRequest, listener, authorization,token);
                        retry.badRequestRetried = true;
                        retry.digestRetried = digestRetried;
                        retry.start();
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is reported as -1 without a retry.
                listener.onOnvifRequestFinishListener("GetRecordingInformation",-1,null);
            }
        });


    }

}
