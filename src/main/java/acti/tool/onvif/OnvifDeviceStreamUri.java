/*
 * Builds a GetStreamUri SOAP request for one media profile and posts it to the media service
 * address held in OnvifDeviceModel's service map. Any Uri element in the reply becomes the model's
 * live URI. The constructor fixes the media version, and run later looks up the endpoint under the
 * same namespace key, so the request body and the target address always belong to the same media
 * service. The listener is told of success with a null result, so callers read the URI back from
 * the model.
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

/**
 * Sends one GetStreamUri request for a profile token and stores the returned URI in the shared
 * device model. A first 401 response starts a new instance instead of looping here.
 */
public class OnvifDeviceStreamUri extends Thread{
    private OnvifRequestListener listener;
    private OnvifDeviceConnectionHandler handler;
    private OnvifRequest onvifRequest;
    /**
     * Value sent in the HTTP Authorization header; the digest retry passes in a header built from
     * the server's challenge.
     */
    private String authorization;

    private String token;
    private String deviceStreamUriCommand;
    private String url;
    /**
     * Set only on the retry instance, after construction and before start, so the retry's run
     * already sees it.
     */
    private boolean digestRetried;
    private String mediaVer;

    OnvifDeviceStreamUri(OnvifRequest request, OnvifRequestListener listener, String token, String authorization){
        this.listener = listener;
        this.onvifRequest = request;
        this.authorization = authorization;
        this.token = token;

        // The ver20 request is built only when the device advertised a ver20 media service;
        // otherwise the ver10 form with an explicit RTP-Unicast over RTSP StreamSetup is used.
        // Example: a map holding only the ver10 media key gives mediaVer "ver10", and both the
        // body namespace and the address lookup in run use ver10.
        if(OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/media/wsdl") == null){
            this.mediaVer = "ver10";
            this.deviceStreamUriCommand = " <GetStreamUri xmlns=\"http://www.onvif.org/" + this.mediaVer + "/media/wsdl\"><StreamSetup><Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream><Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport></StreamSetup><ProfileToken>"+ token + "</ProfileToken></GetStreamUri>";
        }
        else{
            this.mediaVer = "ver20";
            this.deviceStreamUriCommand = "<GetStreamUri xmlns=\"http://www.onvif.org/" + this.mediaVer + "/media/wsdl\"><ProfileToken>"+ token + "</ProfileToken><Protocol>RTSP</Protocol></GetStreamUri>";
        }
    }

    @Override
    public void run(){
        final OnvifXMLBuilder xmlBuilder = new OnvifXMLBuilder();
        // The SOAP document is the builder's envelope start, then the command chosen in the
        // constructor, then the builder's envelope end.
        RequestBody body = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"),  xmlBuilder.getAuthorizationHeader() + deviceStreamUriCommand + xmlBuilder.getEnvelopeEnd());
        this.url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/" + this.mediaVer + "/media/wsdl");
        this.onvifRequest.getDeviceMediaService(body, authorization, this.url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.code() == 200) {
                    InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                    BufferedReader inputBReader = new BufferedReader(streamReader);

                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        xpp.setInput(inputBReader);

                        int eventType = xpp.getEventType();

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    // With namespace awareness on, getName returns the local name,
                                    // so a prefixed element such as tt:Uri also matches. Each
                                    // match overwrites the live URI, so the last one in the reply
                                    // wins.
                                    if (xpp.getName().equals("Uri")) {
                                        // Steps from the start tag to its content before reading
                                        // the text.
                                        xpp.next();
                                        OnvifDeviceModel.getInstance().setLiveUri(xpp.getText());
                                    }
                                    break;
                            }
                            eventType = xpp.next();
                        }

                        // Reached only when parsing ends without an exception; an
                        // XmlPullParserException or IOException prints a stack trace and no
                        // listener call follows.
                        listener.onOnvifRequestFinishListener("GetDeviceStreamUri", response.code(), null);

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else if(response.code() == 401 && !digestRetried) {
                    // Retry once with digest authentication; a further 401 is reported below
                    Log.d("BODY", String.valueOf(response.headers().get("WWW-Authenticate")));
                    OnvifDigestInformation information = new OnvifDigestInformation( "/" + url, response.headers().get("WWW-Authenticate"));
                    OnvifDeviceStreamUri retry = new OnvifDeviceStreamUri(
                            onvifRequest, listener, token, information.getAuthorizationHeader());
                    // Marking the retry before it starts means a second 401 goes to the final else
                    // branch instead of starting another instance.
                    retry.digestRetried = true;
                    retry.start();
                }
                else{
                    // Any other status, including a 401 on the retried request, is reported here
                    // with a null result.
                    listener.onOnvifRequestFinishListener("GetDeviceStreamUri", response.code(), null);
                }
            }

            // A transport failure ends here with no listener call.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }
}
