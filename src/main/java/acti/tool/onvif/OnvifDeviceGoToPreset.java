/*
 * Moves a PTZ camera to a stored preset. The GotoPreset body, holding the profile and preset
 * tokens, is built at construction. run sends it to the PTZ service path found in
 * OnvifDeviceModel's service map, so GetServices must have filled that map first. A 401 with a
 * challenge is answered once by a new instance carrying a digest; a 400 or a second 401 goes to
 * the listener, and a 200 ends with no callback.
 */
package acti.tool.onvif;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifDeviceGoToPreset extends Thread {

    private String gotoPresetCommand;

    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String authorization;
    private String url;
    private String token;
    private String preset;
    /**
     * True on the instance created for the digest retry, which stops any further retry.
     */
    private boolean retried;

    OnvifDeviceGoToPreset(OnvifRequest onvifRequest, OnvifRequestListener listener, String token, String preset,String authorization) {
        this.listener =listener;
        this.onvifRequest =onvifRequest;
        this.authorization = authorization;
        this.token = token;
        this.preset = preset;
        gotoPresetCommand ="<GotoPreset xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>"+token+"</ProfileToken><PresetToken>"+preset+"</PresetToken></GotoPreset>";
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"), onvifXMLBuilder.getAuthorizationHeader() + gotoPresetCommand + onvifXMLBuilder.getEnvelopeEnd());
        // The stored path has no leading slash, e.g. "onvif/ptz_service", so the digest below is
        // computed over "/" plus this path.
        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/ptz/wsdl");
        Call<ResponseBody> call = onvifRequest.getDevicePTZService(requestBody,authorization,url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                if (response.code() == 200) {
                } else if (response.code() == 401) {
                    if (response.headers().get("WWW-Authenticate") == null || retried) {
                        listener.onOnvifRequestFinishListener("GotoPreset",
                                response.code(), null);
                    } else {
                        Log.d("BODY", response.headers().get("WWW-Authenticate"));

                        OnvifDigestInformation onvifDigestInformation
                                = new OnvifDigestInformation("/" + url, response.headers().get("WWW-Authenticate"));
                        OnvifDeviceGoToPreset onvifgotoPreset = new OnvifDeviceGoToPreset(onvifRequest, listener, token, preset, onvifDigestInformation.getAuthorizationHeader());
                        // The flag is set before start so that the new thread's callback already
                        // sees it.
                        onvifgotoPreset.retried = true;
                        onvifgotoPreset.start();
                    }
                }else if (response.code() == 400) {
                    listener.onOnvifRequestFinishListener("GotoPreset",
                            response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
