/*
 * Starts continuous PTZ movement on a camera profile: zoom in or out at a fixed speed, or pan and
 * tilt at the given velocities. It is a Runnable whose run sends the ContinuousMove request
 * synchronously on whatever thread runs it. When the device answers 401, 400 or 500, it submits at
 * most one retry to OnvifDeviceConnectionHandler's executor.
 */
package acti.tool.onvif;

import android.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class OnvifDevicePTZ implements Runnable{

    private String continuousMoveCommand;

    private OnvifRequest onvifRequest;
    private String token;
    private String mode;
    private String x;
    private String y;
    private String authorization;
    private String url;
    private boolean retried;

    /**
     * mode must not be null. x and y are used only for pan and tilt, and in the success log line.
     */
    OnvifDevicePTZ(OnvifRequest onvifRequest, String mode, String x, String y,String token,String authorization){

        this.onvifRequest =onvifRequest;
        this.authorization = authorization;
        this.mode = mode;
        this.x = x;
        this.y = y;
        this.token = token;

        // "In" and "Out" zoom at 0.6 and -0.6 in the generic velocity space. Any other mode pans
        // and tilts, e.g. x "0.5" and y "-0.3" give PanTilt x="0.5" y="-0.3".
        if(mode.equals("In")){
            continuousMoveCommand ="<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>"+token+"</ProfileToken><Velocity><Zoom x=\"0.6000\" space=\"http://www.onvif.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace\" xmlns=\"http://www.onvif.org/ver10/schema\" /></Velocity></ContinuousMove>";
        }else if(mode.equals("Out")){
            continuousMoveCommand ="<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>"+token+"</ProfileToken><Velocity><Zoom x=\"-0.6000\" space=\"http://www.onvif.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace\" xmlns=\"http://www.onvif.org/ver10/schema\" /></Velocity></ContinuousMove>";
        }
        else{
            continuousMoveCommand ="<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>"
                    +token+"</ProfileToken><Velocity><PanTilt x=\""+x+"\" y=\""+y+
                    "\" space=\"http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Velocity></ContinuousMove>";

        }
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"), onvifXMLBuilder.getAuthorizationHeader() +
                continuousMoveCommand + onvifXMLBuilder.getEnvelopeEnd());
        // The PTZ path comes from the service map that GetServices fills, without a leading slash.
        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/ptz/wsdl");
        Call<ResponseBody> call = onvifRequest.getDevicePTZService(requestBody,authorization,url);

        try {
            // execute blocks until the reply arrives, unlike enqueue.
            Response<ResponseBody> response = call.execute();
            if (response.code() == 200) {
                Log.d("PTZ",mode+" : "+x+" : "+y);
            }else if (response.code() == 401) {
                Log.d("BODY", String.valueOf(response.headers().get("WWW-Authenticate")));

                // The digest is built over "/" plus the PTZ path before the retry check, even when
                // no retry follows.
                OnvifDigestInformation onvifDigestInformation
                        = new OnvifDigestInformation("/" + url, response.headers().get("WWW-Authenticate"));
                if (!retried) {
                    OnvifDevicePTZ retry = new OnvifDevicePTZ(onvifRequest, mode, x, y,token, onvifDigestInformation.getAuthorizationHeader());
                    retry.retried = true;
                    // The retry runs on the handler's executor, not on this thread. retried is set
                    // first so that it stops after one more attempt.
                    OnvifDeviceConnectionHandler.getInstance().executor.execute(retry);
                }
            }else if (response.code() == 400 || response.code() == 500) {
                // A 400 or 500 is sent once more with the same authorization.
                if (!retried) {
                    OnvifDevicePTZ retry = new OnvifDevicePTZ(onvifRequest, mode, x, y,token, authorization);
                    retry.retried = true;
                    OnvifDeviceConnectionHandler.getInstance().executor.execute(retry);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
