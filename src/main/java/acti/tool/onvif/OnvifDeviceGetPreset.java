/*
 * Loads the PTZ presets of one media profile and appends them to the device stored under key "0"
 * in DataManager. run first checks that device's LivePTZ permission and reports 404 without
 * sending any request if the permission is missing. Otherwise it posts GetPresets for the given
 * profile token to the PTZ address from OnvifDeviceModel. The callback pairs each Preset's token
 * attribute with the Name text that follows it and adds each complete pair to the device. A
 * challenged 401 is retried once with a digest header, and a 400 is retried once unchanged, each
 * through a new instance.
 */
package acti.tool.onvif;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Preset;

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

public class OnvifDeviceGetPreset extends Thread {
    private OnvifRequest onvifRequest;
    private String getPresetsCommand;
    private OnvifRequestListener listener;
    private String authorization;
    /**
     * Kept so that each retry rebuilds the same GetPresets body for the same profile.
     */
    private String token;
    /**
     * Marks the instance created by the 400 retry; the digest-retry instance starts with it false.
     */
    private boolean retried;
    OnvifDeviceGetPreset(OnvifRequest onvifRequest, OnvifRequestListener listener, String token, String authorization) {
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
        this.token = token;
        // The profile token is inserted verbatim between the ProfileToken tags.
        this.getPresetsCommand = "<GetPresets xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">" +
                "<ProfileToken>" +  token + "</ProfileToken>" +
                "</GetPresets>";
    }

    @Override
    public void run() {
        // The permission check reads the device under key "0", which is also the device that later
        // receives the presets.
        Device device = DataManager.getInstance().getDeviceConfig().get("0");
        if(!device.getDevicePermission().getLivePTZ()){
            // Here 404 stands for the missing permission; no request is sent and the listener
            // value is null.
            listener.onOnvifRequestFinishListener("GetPresets",404,null);
        }else{
            OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"),
                    onvifXMLBuilder.getAuthorizationHeader() + getPresetsCommand + onvifXMLBuilder.getEnvelopeEnd());

            onvifRequest.getDevicePTZService(requestBody, authorization, OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/ptz/wsdl") )
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.code() == 200) {
                                InputStreamReader is = new InputStreamReader(response.body().byteStream());
                                BufferedReader br = new BufferedReader(is);
                                try {
                                    // Presets are filled one at a time: the token comes from a
                                    // Preset start tag and the name from the next Name text. For a
                                    // reply with Preset token P1 and Name Home, then Preset P2 and
                                    // Name Pos2, the pair check after each Name adds P1/Home and
                                    // then P2/Pos2, starting a fresh Preset each time.
                                    Preset preset = new Preset();
                                    XmlPullParserFactory pullParserFactory = null;

                                    pullParserFactory = XmlPullParserFactory.newInstance();

                                    pullParserFactory.setNamespaceAware(true);
                                    XmlPullParser parser;
                                    parser = pullParserFactory.newPullParser();

                                    parser.setInput(br);

                                    int eventType;
                                    eventType = parser.getEventType();

                                    while (eventType != XmlPullParser.END_DOCUMENT) {

                                        if (eventType == XmlPullParser.START_TAG) {
                                            if (parser.getName().equals("Preset")) {
                                                preset.Token = parser.getAttributeValue(null,"token");
                                            } else if (parser.getName().equals("Name")) {
                                                parser.next();
                                                preset.Name = parser.getText();
                                            }
                                            // This check runs after every start tag; if a Preset
                                            // has no Name, the next Preset's token replaces its
                                            // token before any pair is added.
                                            if(preset.Token != null && preset.Name != null){
                                                // Presets are appended to the device as they are
                                                // found, so a reply that fails to parse partway
                                                // through leaves the earlier ones added.
                                                DataManager.getInstance().getDeviceConfig().get("0").addPTZPreset(preset);
                                                preset = new Preset();
                                            }

                                        }
                                        eventType = parser.next();
                                    }
                                    // Success is reported with a null value; the presets are held
                                    // only on the device.
                                    listener.onOnvifRequestFinishListener("GetPresets",response.code(),null);
                                } catch (XmlPullParserException e) {
                                    e.printStackTrace();
                                    // Parse and read errors are reported as 500, not as the 200
                                    // the device sent.
                                    listener.onOnvifRequestFinishListener("GetPresets",500,null);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    listener.onOnvifRequestFinishListener("GetPresets",500,null);
                                } finally {
                                    response.body().close();
                                }
                            } else if (response.code() == 401) {
                                // A non-empty authorization means digest auth already failed once, so the
                                // 401 is reported instead of retried. authorization must not be null.
                                if (!authorization.isEmpty()){
                                    listener.onOnvifRequestFinishListener("GetPresets",response.code(),null);
                                }else if (response.headers().get("WWW-Authenticate") == null){
                                    listener.onOnvifRequestFinishListener("GetPresets",response.code(),null);
                                }else {
                                    Log.d("BODY", response.headers().get("WWW-Authenticate"));
                                    // The digest URI here is the path of the PTZ service address
                                    // the request went to.
                                    OnvifDigestInformation information = new OnvifDigestInformation(call.request().url().encodedPath(), response.headers().get("WWW-Authenticate"));
                                    // The new instance carries a non-empty header, so its own 401
                                    // is reported.
                                    new OnvifDeviceGetPreset(onvifRequest, listener, token, information.getAuthorizationHeader()).start();
                                }
                            }
                            else if (response.code() == 400) {
                                // A 400 retries once with the same token and header, then is reported.
                                if (retried) {
                                    listener.onOnvifRequestFinishListener("GetPresets",response.code(),null);
                                } else {
                                    OnvifDeviceGetPreset retry = new OnvifDeviceGetPreset(onvifRequest, listener, token, authorization);
                                    // Set before start so that the retry's own 400 goes to the
                                    // listener.
                                    retry.retried = true;
                                    retry.start();
                                }
                            }
                            else if (response.code() == 500 || response.code() == 404){
                                // Any other status ends without a listener call.
                                listener.onOnvifRequestFinishListener("GetPresets",response.code(),null);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
        }
    }
}
