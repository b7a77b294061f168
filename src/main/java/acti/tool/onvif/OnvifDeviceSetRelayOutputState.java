/*
 * Toggles one relay output of the device and keeps the model's per-token DO status in step. The
 * constructor reads the current status for the token and builds a SetRelayOutputState asking for
 * the opposite state; run posts it to the device service address from the model's service map, and
 * on a 200 the callback flips the stored status and reports to the listener under
 * "SetRelayOutputState".
 */
package acti.tool.onvif;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifDeviceSetRelayOutputState extends Thread{
    private String setRelayOutputStateCommand;
    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String authorization;
    private String token;
    private boolean digestRetried;

    /**
     * The token must already have an entry in the model's DO status map, since its value is read
     * here and again on success.
     */
    OnvifDeviceSetRelayOutputState(OnvifRequest onvifRequest, OnvifRequestListener listener, String token, String authorization) {
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
        this.token = token;
        // A stored "open" asks for inactive; any other value asks for active.
        if (OnvifDeviceModel.getInstance().getDoStatus().get(token).equals("open")){
            setRelayOutputStateCommand = "<SetRelayOutputState xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><RelayOutputToken>"+token+"</RelayOutputToken><LogicalState>inactive</LogicalState></SetRelayOutputState>";
        }else{
            setRelayOutputStateCommand = "<SetRelayOutputState xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><RelayOutputToken>"+token+"</RelayOutputToken><LogicalState>active</LogicalState></SetRelayOutputState>";
        }
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        RequestBody body = RequestBody.create(
                MediaType.parse("application/soap+xml; charset=utf-8;"),
                onvifXMLBuilder.getAuthorizationHeader() + setRelayOutputStateCommand + onvifXMLBuilder.getEnvelopeEnd());
        String url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/device/wsdl");
        Call<ResponseBody> deviceService = onvifRequest.getDeviceService(body,authorization,url);
        deviceService.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200){
                    // The flip reads the status again at reply time rather than reusing the value
                    // seen at construction, so open becomes closed and anything else becomes open.
                    if (OnvifDeviceModel.getInstance().getDoStatus().get(token).equals("open")){
                        OnvifDeviceModel.getInstance().getDoStatus().put(token,"closed");
                        Log.d("DO","Closed");
                    }else{
                        OnvifDeviceModel.getInstance().getDoStatus().put(token,"open");
                        Log.d("DO","Open");
                    }
                    listener.onOnvifRequestFinishListener("SetRelayOutputState",response.code(),null);
                } else if (response.code() == 401 && !digestRetried) {
                    Log.d("BODY", String.valueOf(response.headers().get("WWW-Authenticate")));
                    // The digest URI is the fixed path /onvif/device_service, not the address
                    // looked up in run.
                    OnvifDigestInformation onvifDigestInformation = new OnvifDigestInformation("/onvif/device_service",
                            response.headers().get("WWW-Authenticate"));
                    // The retry is a new thread with the digest header; it rebuilds the command
                    // from the current status, which is unchanged until a 200 arrives.
                    OnvifDeviceSetRelayOutputState retry = new OnvifDeviceSetRelayOutputState(onvifRequest, listener, token, onvifDigestInformation.getAuthorizationHeader());
                    retry.digestRetried = true;
                    retry.start();
                } else if (response.code() == 400) {
                    listener.onOnvifRequestFinishListener("SetRelayOutputState",response.code(),null);
                }else if (response.code() == 500 || response.code() == 401) {
                    listener.onOnvifRequestFinishListener("SetRelayOutputState",response.code(),null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("DO", "SetRelayOutputState failed: " + t.getMessage());
                // A network failure is reported as -1 without a retry.
                listener.onOnvifRequestFinishListener("SetRelayOutputState",-1,null);
            }
        });


    }

}
