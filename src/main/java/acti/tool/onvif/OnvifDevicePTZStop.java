package acti.tool.onvif;

import android.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sends one ONVIF PTZ Stop for a profile token. It runs on the connection handler's executor and
 * queues a new copy of itself once when the reply is 401, 400 or 500.
 */
public class OnvifDevicePTZStop implements Runnable {

    private OnvifRequest onvifRequest;
    private String mode;
    private String token;
    private String authorization;
    private String url;
    private String stopCommand;
    private boolean retried;


    OnvifDevicePTZStop(OnvifRequest onvifRequest, String mode, String token, String authorization) {
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
        this.mode = mode;
        this.token = token;
        // Only the exact string "Zoom" stops zoom alone. Any other mode, including a different
        // case, stops pan/tilt only.
        if (mode.equals("Zoom")){
            stopCommand = " <Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>" + token +
                    "</ProfileToken><PanTilt>false</PanTilt><Zoom>true</Zoom></Stop>";
        }else {
            stopCommand = " <Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>" + token +
                    "</ProfileToken><PanTilt>true</PanTilt><Zoom>false</Zoom></Stop>";
        }

    }


    @Override
    public void run() {

        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        RequestBody body = RequestBody.create(
                MediaType.parse("application/soap+xml; charset=utf-8;"),
                onvifXMLBuilder.getAuthorizationHeader() + stopCommand + onvifXMLBuilder.getEnvelopeEnd());

        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/ptz/wsdl");
        Call<ResponseBody> devicePTZService = onvifRequest.getDevicePTZService(body,authorization,url);
        try {
            Response<ResponseBody> response = devicePTZService.execute();
            // A 401 digest challenge is answered against "/" + url, and the stop is queued again
            // once with the new header.
            if (response.code() == 401 && !retried) {
                Log.d("BODY",String.valueOf(response.headers().get("WWW-Authenticate")));
                OnvifDigestInformation onvifDigestInformation = new OnvifDigestInformation("/" + url,
                        response.headers().get("WWW-Authenticate"));
                OnvifDevicePTZStop challenged = new OnvifDevicePTZStop(onvifRequest,mode,token,onvifDigestInformation.getAuthorizationHeader());
                challenged.retried = true;
                OnvifDeviceConnectionHandler.getInstance().executor.execute(challenged);
            }else if ((response.code() ==400 || response.code() ==500) && !retried){
                // 400 and 500 queue another attempt with the same header. Only one such attempt
                // is made.
                OnvifDevicePTZStop again = new OnvifDevicePTZStop(onvifRequest,mode,token,authorization);
                again.retried = true;
                OnvifDeviceConnectionHandler.getInstance().executor.execute(again);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
