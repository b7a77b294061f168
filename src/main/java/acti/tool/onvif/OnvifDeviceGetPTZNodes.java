/*
 * Queries the PTZ service for its nodes and records on the shared OnvifDeviceModel whether
 * continuous pan/tilt is offered and what its speed range is, then reports the maximum preset
 * count to the listener. run posts GetNodes to the PTZ address from the model's service map. The
 * callback walks the reply with a pull parser and uses panTilTag as a state flag, so Min and Max
 * are read only inside the continuous pan/tilt velocity space. On a challenged 401 when no
 * authorization was sent, the digest header is stored on OnvifDeviceConnectionHandler for other
 * requests, and a new instance repeats the call with it.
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

public class OnvifDeviceGetPTZNodes extends Thread {
    private OnvifRequest onvifRequest;
    private String getNodesCommand = "<GetNodes xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"/>";
    private OnvifRequestListener listener;
    private String authorization;
    private String url;
    /**
     * Text of MaximumNumberOfPresets, passed to the listener as the result; it stays null if the
     * reply has no such element.
     */
    private String presetNum;
    OnvifDeviceGetPTZNodes(OnvifRequest onvifRequest, OnvifRequestListener listener, String authorization) {
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"),
                onvifXMLBuilder.getAuthorizationHeader() + getNodesCommand + onvifXMLBuilder.getEnvelopeEnd());

        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/ptz/wsdl");

        onvifRequest.getDevicePTZService(requestBody, authorization,url ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    // No entries are put into this map, so the model receives an empty doStatus
                    // map.
                    HashMap<String, String> doStatus = new HashMap<>();
                    InputStreamReader is = new InputStreamReader(response.body().byteStream());
                    BufferedReader br = new BufferedReader(is);
                    try {
                        XmlPullParserFactory pullParserFactory = null;

                        pullParserFactory = XmlPullParserFactory.newInstance();

                        pullParserFactory.setNamespaceAware(true);
                        XmlPullParser parser;
                        parser = pullParserFactory.newPullParser();

                        parser.setInput(br);
                        // Empty outside the velocity space; it is set when
                        // ContinuousPanTiltVelocitySpace starts and cleared after the first Max
                        // inside it is read.
                        String panTilTag = "";
                        int eventType;
                        eventType = parser.getEventType();

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType ==  XmlPullParser.START_TAG) {
                                if (parser.getName().equals("ContinuousPanTiltVelocitySpace")) {
                                    panTilTag = parser.getName();
                                    // This code only sets the flag to true; a reply without the
                                    // space leaves the model's flag as it was.
                                    OnvifDeviceModel.getInstance().setCanPanTil(true);
                                }else if (parser.getName().equals("MaximumNumberOfPresets")){
                                    parser.next();
                                    presetNum = parser.getText();
                                }
                                // This check also runs on the start tag that just set the flag,
                                // but that tag is neither Min nor Max. For a space holding a URI
                                // and then a range with Min and Max, the first Min and the first
                                // Max are stored as speeds, and later Min or Max tags are ignored
                                // until another velocity space starts.
                                if (panTilTag.equals("ContinuousPanTiltVelocitySpace")){
                                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Min")){
                                        parser.next();
                                        // Speeds are stored as raw text and are not parsed into
                                        // numbers.
                                        OnvifDeviceModel.getInstance().setMinPTZSpeed(parser.getText());
                                    }else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Max")){
                                        parser.next();
                                        OnvifDeviceModel.getInstance().setMaxPTZSpeed(parser.getText());

                                        panTilTag = "";
                                    }
                                }
                            }
                            eventType = parser.next();
                        }
                        OnvifDeviceModel.getInstance().setDoStatus(doStatus);
                        // The model is updated before the listener is called, so the listener can
                        // read the new PTZ values.
                        listener.onOnvifRequestFinishListener("GetPTZNodes",response.code(),presetNum);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        // Errors still report the 200 status with a null value; model fields set
                        // before the error keep their new values.
                        listener.onOnvifRequestFinishListener("GetPTZNodes",response.code(),null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.onOnvifRequestFinishListener("GetPTZNodes",response.code(),null);
                    } finally {
                        response.body().close();
                    }
                } else if (response.code() == 401) {
                    // A non-empty authorization means a digest was already sent, so a second 401 is reported
                    // instead of retried. authorization must not be null here.
                    if (!authorization.isEmpty()){
                        listener.onOnvifRequestFinishListener("GetPTZNodes",response.code(),null);
                    }else if (response.headers().get("WWW-Authenticate") == null){
                        listener.onOnvifRequestFinishListener("GetPTZNodes",response.code(),null);
                    }else {
                        Log.d("BODY", response.headers().get("WWW-Authenticate"));
                        OnvifDigestInformation information = new OnvifDigestInformation("/" + url, response.headers().get("WWW-Authenticate"));
                        // Overwrites this instance's field, and the connection handler singleton
                        // then shares the header so later requests can reuse it.
                        authorization = information.getAuthorizationHeader();

                        OnvifDeviceConnectionHandler.getInstance().setAuthorization(authorization);

                        // The new instance sends a non-empty authorization, so a 401 to it is
                        // reported instead of retried.
                        new OnvifDeviceGetPTZNodes(onvifRequest, listener, authorization).start();
                    }
                }else if (response.code() == 400) {
                    // A 400 is reported to the listener.
                    listener.onOnvifRequestFinishListener("GetPTZNodes",response.code(),null);
                }
                else if (response.code() == 500 || response.code() == 404){
                    listener.onOnvifRequestFinishListener("GetPTZNodes",response.code(),null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onOnvifRequestFinishListener("GetPTZNodes",-1,null);
            }
        });

    }
}
