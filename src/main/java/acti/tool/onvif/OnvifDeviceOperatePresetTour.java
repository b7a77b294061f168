/*
 * Sends an OperatePresetTour command to the PTZ service, asking the device to apply an operation
 * to a preset tour on a profile. run posts the SOAP body to the PTZ path taken from
 * OnvifDeviceModel's service map. The only reaction to the reply is one digest retry on a 401 that
 * carries a challenge. There is no listener, so callers are not told the result.
 */
package acti.tool.onvif;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifDeviceOperatePresetTour extends Thread {

    private String operatePresetTourCommand;

    private OnvifRequest onvifRequest;
    private String authorization;
    private String url;
    private String token;
    private String tour;
    private String operation;
    private boolean retried;

    OnvifDeviceOperatePresetTour(OnvifRequest onvifRequest, String token, String tour, String operation,String authorization) {
        this.onvifRequest =onvifRequest;
        this.authorization = authorization;
        this.token = token;
        this.tour = tour;
        this.operation = operation;
        // The profile token, tour token and operation are inserted into the XML exactly as given.
        operatePresetTourCommand ="<OperatePresetTour xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>"+token+
                "</ProfileToken><PresetTourToken >"+tour+"</PresetTourToken><Operation >"+operation+"</Operation></OperatePresetTour>";
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"), onvifXMLBuilder.getAuthorizationHeader() + operatePresetTourCommand + onvifXMLBuilder.getEnvelopeEnd());
        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/ptz/wsdl");
        Call<ResponseBody> call = onvifRequest.getDevicePTZService(requestBody,authorization,url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                if (response.code() == 200) {
                } else if (response.code() == 401) {
                    // The retry happens once, because the new instance has retried set before it
                    // starts; a second 401 then falls through like every other code.
                    if (!retried && response.headers().get("WWW-Authenticate") != null) {
                        Log.d("BODY", response.headers().get("WWW-Authenticate"));

                        OnvifDigestInformation onvifDigestInformation
                                = new OnvifDigestInformation("/" + url, response.headers().get("WWW-Authenticate"));
                        OnvifDeviceOperatePresetTour onvifOperatePresetTour = new OnvifDeviceOperatePresetTour(onvifRequest, token, tour,operation, onvifDigestInformation.getAuthorizationHeader());
                        onvifOperatePresetTour.retried = true;
                        onvifOperatePresetTour.start();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
