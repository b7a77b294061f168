/*
 * Asks the replay service for the RTSP replay URI of one recording and stores it both on the
 * matching recording item and as the model's playback URI. The command is fixed in the constructor
 * from the token passed in; run wraps it in the builder's envelope, posts it to the replay service
 * address from the model's service map and handles the reply in the queued call's callback. Every
 * outcome is reported to the listener under "GetDeviceReplayUri", except that a first 401 with a
 * challenge and a first 400 start a new thread of this class to try again.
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

public class OnvifDeviceReplayUri extends Thread {
    private String deviceReplayUriCommand;
    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String authorization;
    private String token;
    private String url;
    private boolean digestRetried;
    /**
     * Each retry sets its own flag and copies the other, so a chain retries at most once after a
     * 401 and once after a 400 before reporting.
     */
    private boolean badRequestRetried;

    OnvifDeviceReplayUri(OnvifRequest onvifRequest, OnvifRequestListener listener, String authorization, String token) {
        // Construction reads the last item of the model's recording list, so that list must hold
        // at least one item or this throws.
        deviceReplayUriCommand = "<GetReplayUri xmlns=\"http://www.onvif.org/ver10/replay/wsdl\"><StreamSetup ><Stream>RTP-Unicast</Stream><Transport><Protocol>RTSP</Protocol></Transport></StreamSetup><RecordingToken>"+
                OnvifDeviceModel.getInstance().getRecordingItem().get(OnvifDeviceModel.getInstance().getRecordingItem().size()-1).getRecordingToken() +
                "</RecordingToken></GetReplayUri>";

        // The command sent asks for RTP unicast over RTSP, places the schema namespace on Stream
        // and Transport, and uses the given token as the recording token.
        deviceReplayUriCommand = "<GetReplayUri xmlns=\"http://www.onvif.org/ver10/replay/wsdl\"><StreamSetup><Stream " +
                "xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream><Transport xmlns=\"http://www.onvif.org/ver10/schema\">" +
                "<Protocol>RTSP</Protocol></Transport></StreamSetup><RecordingToken>"+
                token +
                "</RecordingToken></GetReplayUri>";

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
                onvifXMLBuilder.getAuthorizationHeader() + deviceReplayUriCommand + onvifXMLBuilder.getEnvelopeEnd());

        // The address is read on every run and reused as the digest URI with a slash in front.
        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/replay/wsdl");
        // The call is queued and run returns at once.
        Call<ResponseBody> deviceReplayService = onvifRequest.getDeviceReplayService(body,authorization,url);
        deviceReplayService.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The 200 branch reports to the listener even when parsing stops early, so a
                // reported 200 does not by itself mean a URI was stored.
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
                                // next() steps onto the Uri element's text, which is read below.
                                if(xpp.getName().equals("Uri")) {
                                    xpp.next();
                                    // Every Uri found is written to the recording item whose
                                    // token was requested. The last Uri element wins.
                                    for (int i = 0; i < OnvifDeviceModel.getInstance().getRecordingItem().size(); i++) {
                                        // A null token matches no item, yet the playback URI below
                                        // is still set.
                                        if (token != null && token.equals(OnvifDeviceModel.getInstance().getRecordingItem().get(i).getRecordingToken())) {
                                            OnvifDeviceModel.getInstance().getRecordingItem().get(i).setReplayUri(xpp.getText());
                                        }
                                    }
                                    // Export reads it as the model's playback URI.
                                    OnvifDeviceModel.getInstance().setPlaybackUri(xpp.getText());
                                }
                            }
                            event = xpp.next();
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reached after the parse, also when a parse or read error stopped it.
                    listener.onOnvifRequestFinishListener("GetDeviceReplayUri",response.code(),null);
                } else if (response.code() == 401) {
                    // A 401 without a challenge, or after a digest retry, is reported. Otherwise a
                    // new thread retries once with a digest for "/" + url.
                    if (response.headers().get("WWW-Authenticate")==null || digestRetried) {
                        listener.onOnvifRequestFinishListener("GetDeviceReplayUri",response.code(),null);
                    } else {
                        Log.d("BODY", response.headers().get("WWW-Authenticate"));
                        OnvifDigestInformation onvifDigestInformation = new OnvifDigestInformation("/"+url,
                                response.headers().get("WWW-Authenticate"));
                        // The retry is built from the same token and a digest header, and rebuilds
                        // its body and address when it runs.
                        OnvifDeviceReplayUri retry = new OnvifDeviceReplayUri(onvifRequest, listener, onvifDigestInformation.getAuthorizationHeader(),token);
                        retry.digestRetried = true;
                        retry.badRequestRetried = badRequestRetried;
                        retry.start();
                    }
                } else if (response.code() == 400) {
                    // The first 400 starts another thread with the same header; a repeated 400 is reported.
                    if (badRequestRetried) {
                        listener.onOnvifRequestFinishListener("GetDeviceReplayUri",response.code(),null);
                    } else {
                        // This retry keeps the current header, the digest header if this instance
                        // was already a digest retry.
                        OnvifDeviceReplayUri retry = new OnvifDeviceReplayUri(onvifRequest, listener, authorization,token);
                        retry.digestRetried = digestRetried;
                        retry.badRequestRetried = true;
                        retry.start();
                    }
                } else {
                    // Any other status, such as 500, is reported without a retry.
                    listener.onOnvifRequestFinishListener("GetDeviceReplayUri",response.code(),null);
                }
            }

            // Network failures are reported to the listener as -1.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onOnvifRequestFinishListener("GetDeviceReplayUri",-1,null);
            }
        });


    }

}
