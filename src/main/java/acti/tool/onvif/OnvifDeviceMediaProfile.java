/*
 * Fetches the media profiles of an ONVIF device and stores their names and tokens in
 * OnvifDeviceModel. The constructor picks the media service version from the service map and
 * builds the GetProfiles request. It then hands the request, with this object as the callback, to
 * OnvifDeviceConnectionHandler; run does nothing. onResponse parses profiles on a 200 and retries
 * once on a 401 challenge, using a digest built from the account and password. Every outcome other
 * than that retry reaches the listener under "GetMediaProfiles".
 */
package acti.tool.onvif;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifDeviceMediaProfile extends Thread implements Callback<ResponseBody> {

    /**
     * Allows exactly one digest retry; it is cleared on the first 401.
     */
    private boolean isFirst = true;

    private final String mediaVer;

    private final String deviceMediaProfile;

    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String authorization;
    private final String account;
    private final String password;

    private String url;

    private List<MediaProfile> mediaProfiles;

    OnvifDeviceMediaProfile(OnvifRequest onvifRequest, OnvifRequestListener listener, String account, String password, String authorization) {
        this.listener =listener;
        this.onvifRequest =onvifRequest;
        this.authorization = authorization;
        this.account = account;
        this.password = password;

        // GetServices must already have set the service map, since this lookup reads it. ver20 is
        // used when the device lists the ver20 media namespace, otherwise ver10.
        Object service = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/media/wsdl");
        if(service != null)
             mediaVer = "ver20";
        else
             mediaVer = "ver10";

        deviceMediaProfile = "<GetProfiles xmlns=\"http://www.onvif.org/"+mediaVer+"/media/wsdl\"></GetProfiles>";

        // mediaVer and the command are assigned above this line because createRequest reads both.
        OnvifDeviceConnectionHandler.getInstance().httpRequest(OnvifDeviceMediaProfile.this,createRequest());
    }

    /**
     * Builds a fresh call each time, reading the current authorization and looking up the media
     * service path for mediaVer, so the retry carries the new digest.
     */
    private Call<ResponseBody> createRequest(){
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"), onvifXMLBuilder.getAuthorizationHeader() + deviceMediaProfile + onvifXMLBuilder.getEnvelopeEnd());
        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/"+mediaVer+"/media/wsdl");
        return onvifRequest.getDeviceMediaService(requestBody, authorization,url);
    }



    @Override
    public void run() {
    }

    @Override
    public void onResponse(Call<ResponseBody> call,
                           Response<ResponseBody> response) {
        if (response.code() == 200) {
            mediaProfiles = new ArrayList<>();
            InputStreamReader isReader = new InputStreamReader(response.body().byteStream());
            BufferedReader bufReader = new BufferedReader(isReader);

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(bufReader);
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Each Profiles element supplies its token attribute. The profile is kept
                        // only when its first child element is Name, e.g. <Profiles
                        // token="p1"><Name>main</Name> adds MediaProfile("main", "p1").
                        if (xpp.getName().equals("Profiles")) {
                            String token = xpp.getAttributeValue(null, "token");
                            xpp.nextTag();
                            if (xpp.getName().equals("Name")) {
                                xpp.next();
                                String name = xpp.getText();
                                mediaProfiles.add(new MediaProfile(name, token));
                            }
                        }
                    }
                    eventType = xpp.next();
                }
                // The model receives the new list even when it is empty, and only then does the
                // listener hear 200.
                OnvifDeviceModel.getInstance().setMediaProfiles(mediaProfiles);
                listener.onOnvifRequestFinishListener("GetMediaProfiles",
                        response.code(), null);

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (response.code() == 401) {
            if (!isFirst) {
                listener.onOnvifRequestFinishListener("GetMediaProfiles",
                        response.code(), null);
            } else {
                // Cleared before the header check, so any later 401 on this object goes straight
                // to the listener.
                isFirst = false;
                if (response.headers().get("WWW-Authenticate") == null) {
                    listener.onOnvifRequestFinishListener("GetMediaProfiles",
                            response.code(), null);
                    return;
                }
                Log.d("BODY", response.headers().get("WWW-Authenticate"));

                OnvifDigestInformation onvifDigestInformation
                        = new OnvifDigestInformation("/" + url, response.headers().get("WWW-Authenticate"),account,password);
                authorization = onvifDigestInformation.getAuthorizationHeader();
                // The handler keeps the new authorization, and this same object is sent again with
                // a call rebuilt by createRequest.
                OnvifDeviceConnectionHandler.getInstance().setAuthorization(authorization);
                OnvifDeviceConnectionHandler.getInstance().httpRequest(OnvifDeviceMediaProfile.this,createRequest());
            }
        } else {
            listener.onOnvifRequestFinishListener("GetMediaProfiles",
                    response.code(), null);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // -1 stands for a call that failed without any HTTP response.
        listener.onOnvifRequestFinishListener("GetMediaProfiles", -1, null);
    }
}
