/*
 * Fetches the PTZ preset tours for one media profile from an ONVIF device and stores each tour on
 * device config "0". run first checks the live PTZ permission. It then posts a GetPresetTours SOAP
 * request asynchronously, and the callback parses the reply, adds each tour and reports a status
 * code to the listener under "GetPresetTour". A 401 that carries a challenge starts a fresh thread
 * of this class with a digest authorization. The digestRetried flag on that thread stops any
 * further retry, so one call chain sends at most two requests.
 */
package acti.tool.onvif;

import acti.data.struct.DataManager;
import acti.data.struct.Device;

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

public class OnvifDeviceGetPresetTour extends Thread {
    private String getPresetToursCommand;
    private OnvifRequest onvifRequest;
    private OnvifRequestListener listener;
    private String authorization;
    /**
     * Profile token placed in the request body and handed unchanged to a digest retry.
     */
    private String token;
    /**
     * Set only on the thread created for a digest retry; when true, a further 401 is reported
     * instead of retried.
     */
    private boolean digestRetried;
    /**
     * The command is built once, with the profile token concatenated into the ProfileToken element
     * verbatim.
     */
    OnvifDeviceGetPresetTour(OnvifRequest request, OnvifRequestListener listener, String token, String authorization){
        this.listener = listener;
        this.onvifRequest = request;
        this.authorization = authorization;
        this.token = token;
        this.getPresetToursCommand = "<GetPresetTours xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">" +
                "<ProfileToken>"+token+"</ProfileToken>" +
                "</GetPresetTours>";
    }
    @Override
    public void run() {
        // Without live PTZ permission no request is sent, and the listener gets 404 at once on
        // this thread.
        if (!DataManager.getInstance().getDeviceConfig().get("0").getDevicePermission().getLivePTZ()) {
            listener.onOnvifRequestFinishListener("GetPresetTour", 404, null);
        } else {
            OnvifXMLBuilder xmlBuilder = new OnvifXMLBuilder();
            // The body is the builder's header text, the GetPresetTours command and the envelope
            // end, joined in that order; the authorization value travels separately to the service
            // call.
            RequestBody body = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"), xmlBuilder.getAuthorizationHeader() + getPresetToursCommand + xmlBuilder.getEnvelopeEnd());
            // The target address is the service map entry keyed by the PTZ namespace URI, the same
            // namespace the command declares.
            Call<ResponseBody> call = onvifRequest.getDevicePTZService(body, authorization, OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/ptz/wsdl"));
            // enqueue returns immediately, so run ends here and every outcome is reported from the
            // callbacks.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.code() == 200) {
                        InputStream inputStream = response.body().byteStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        try {
                            // pt collects the token and name of one tour. It is swapped for a new
                            // object after each add, so later tags never change a stored tour.
                            Device.Tour pt = new Device.Tour();
                            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                            // With namespace awareness, getName returns the local name, so a
                            // prefixed tag such as tptz:PresetTour still matches the plain names
                            // below.
                            parserFactory.setNamespaceAware(true);
                            XmlPullParser parser = parserFactory.newPullParser();
                            parser.setInput(bufferedReader);

                            int eventType = parser.getEventType();

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    if (parser.getName().equals("PresetTour")) {
                                        pt.id = parser.getAttributeValue(null, "token");
                                    }else if (parser.getName().equals("Name")){
                                        // Steps onto the element's text event so that getText
                                        // returns the tour name.
                                        parser.next();
                                        pt.Name = parser.getText();
                                    }
                                    // Checked at every start tag; once both fields are set, the
                                    // tour is stored. Example: PresetTour with token T1 followed
                                    // by Name Patrol adds {id T1, Name Patrol} and resets pt for
                                    // the next tour.
                                    if(pt.id!=null&&pt.Name!=null) {
                                        DataManager.getInstance().getDeviceConfig().get("0").addPresetTour(pt);
                                        pt = new Device.Tour();
                                    }
                                }
                                eventType = parser.next();
                            }
                            // The listener hears 200 only after the whole body parsed; a parse or
                            // read exception reports 500.
                            listener.onOnvifRequestFinishListener("GetPresetTour", response.code(), null);

                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                            listener.onOnvifRequestFinishListener("GetPresetTour", 500, null);
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.onOnvifRequestFinishListener("GetPresetTour", 500, null);
                        }
                    } else if (response.code() == 401) {
                        // A 401 with no challenge header, or a second 401 after the digest retry,
                        // is passed on as it is.
                        if (response.headers().get("WWW-Authenticate") == null || digestRetried) {
                            listener.onOnvifRequestFinishListener("GetPresetTour", response.code(), null);
                        } else {
                            // Retry with a digest authorization built from the challenge
                            Log.d("BODY", response.headers().get("WWW-Authenticate"));
                            // The digest URI is the path of the PTZ service address the request
                            // went to.
                            OnvifDigestInformation digestInformation = new OnvifDigestInformation(call.request().url().encodedPath(), response.headers().get("WWW-Authenticate"));
                            // The retry is a new thread with the same request, listener and
                            // profile token but with the digest header; it rebuilds and resends
                            // the body.
                            OnvifDeviceGetPresetTour retry = new OnvifDeviceGetPresetTour(onvifRequest, listener, token, digestInformation.getAuthorizationHeader());
                            // Marking the retry stops a 401 from starting yet another thread.
                            retry.digestRetried = true;
                            retry.start();
                        }
                    }else if (response.code() == 400) {
                        // A 400 is reported to the listener.
                        listener.onOnvifRequestFinishListener("GetPresetTour", response.code(), null);
                    }else {
                        // Every remaining code, such as 404 or 500, reaches the listener
                        // unchanged.
                        listener.onOnvifRequestFinishListener("GetPresetTour", response.code(), null);
                    }
                }

                // Transport failures are reported to the listener as -1.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    listener.onOnvifRequestFinishListener("GetPresetTour", -1, null);
                }
            });
        }
    }

}
