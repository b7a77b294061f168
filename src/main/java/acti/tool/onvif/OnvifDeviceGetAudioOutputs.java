/*
 * Asks the device IO service for its audio outputs. If the reply contains any element named Token,
 * it marks the device configuration stored under "0" as allowed to send live audio. run sends the
 * request asynchronously, and the result reaches the listener as a name and status with no data. A
 * 401 that carries a WWW-Authenticate header is retried once on a new thread with a digest header.
 * Other handled statuses are reported as they are.
 */
package acti.tool.onvif;

import acti.data.struct.DataManager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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

public class OnvifDeviceGetAudioOutputs extends Thread {

    /**
     * A self-closing element, so the request carries no parameters.
     */
    private String getAudioOutputsCommand = "<GetAudioOutputs xmlns=\"http://www.onvif.org/ver10/deviceIO/wsdl\"/>";
    private OnvifRequest onvifRequest;
    private OnvifRequestListener listener;
    private String authorization;
    private String url;
    /**
     * True only on the digest retry, so a second 401 is reported instead of being retried.
     */
    private boolean digestRetried;

    OnvifDeviceGetAudioOutputs(OnvifRequest onvifRequest, OnvifRequestListener listener , String authorization) {
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        MediaType MEDIA_TYPE = MediaType.parse("application/soap+xml; charset=utf-8;");
        RequestBody readRequest = RequestBody.create(MEDIA_TYPE, onvifXMLBuilder.getAuthorizationHeader() +
                getAudioOutputsCommand +
                onvifXMLBuilder.getEnvelopeEnd());
        // Keyed by the deviceIO namespace. The same URL, prefixed with "/", is the path used for
        // the digest challenge.
        this.url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/deviceIO/wsdl");
        Call<ResponseBody> responseBodyCall = onvifRequest.getDeviceIOService(readRequest, authorization, this.url);
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.code() == 200) {
                    InputStream inputStream = response.body().byteStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    try {
                        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                        xmlFactoryObject.setNamespaceAware(true);
                        XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
                        xmlPullParser.setInput(reader);

                        int event = xmlPullParser.getEventType();

                        while (event != XmlPullParser.END_DOCUMENT) {
                            if (event == XmlPullParser.START_TAG) {
                                String name = xmlPullParser.getName();
                                // A Token start tag at any depth sets the permission. If the reply
                                // has no such tag, the permission is left as it was rather than
                                // cleared.
                                if (name.equals("Token")){
                                    DataManager.getInstance().getDeviceConfig().get("0").getDevicePermission().setLiveSendAudio(true);
                                }
                            }
                            event = xmlPullParser.next();
                        }
                        listener.onOnvifRequestFinishListener("GetAudioOutputs", response.code(), null);
                    } catch (XmlPullParserException ex) {
                        ex.printStackTrace();
                        // The code passed here is the response's own, so parse and read errors are
                        // still reported as 200.
                        listener.onOnvifRequestFinishListener("GetAudioOutputs", response.code(), null);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        listener.onOnvifRequestFinishListener("GetAudioOutputs", response.code(), null);
                    } finally {
                        response.body().close();
                    }
                }
                else if(response.code() == 401){

                    // Without a challenge header no digest can be built, so this case is reported
                    // the same way as a refused retry.
                    if(response.headers().get("WWW-Authenticate") == null || digestRetried){
                        listener.onOnvifRequestFinishListener("GetAudioOutputs",response.code(), null);
                    }
                    else{
                        Log.d("BODY", response.headers().get("WWW-Authenticate") );
                        OnvifDigestInformation digestInformation = new OnvifDigestInformation("/" + url, response.headers().get("WWW-Authenticate"));
                        OnvifDeviceGetAudioOutputs retry = new OnvifDeviceGetAudioOutputs(onvifRequest, listener, digestInformation.getAuthorizationHeader());
                        retry.digestRetried = true;
                        retry.start();
                    }
                }
                else if(response.code() == 400){
                    // A 400 reply is reported to the listener.
                    listener.onOnvifRequestFinishListener("GetAudioOutputs",response.code(), null);
                }
                else if(response.code() == 500){
                    listener.onOnvifRequestFinishListener("GetAudioOutputs",response.code(), null);
                }
                else if(response.code() == 404){
                    listener.onOnvifRequestFinishListener("GetAudioOutputs",response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // -1 means that no HTTP response was received.
                listener.onOnvifRequestFinishListener("GetAudioOutputs", -1, null);
            }
        });
    }
}
