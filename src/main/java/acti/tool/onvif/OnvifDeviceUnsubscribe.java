/*
 * Sends a WS-Notification Unsubscribe to the subscription address stored in OnvifDeviceModel,
 * using the pullMessages endpoint, which accepts any target URL. On 200 it clears the stored
 * address and then notifies the listener. A first 401 hands over to a new instance that carries a
 * digest header built from the challenge. Every other outcome is passed to the listener with its
 * status code.
 */
package acti.tool.onvif;

import android.util.Log;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifDeviceUnsubscribe extends Thread{
    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String authorization;
    /**
     * An empty Unsubscribe element; the target subscription is identified only by the address the
     * request is posted to.
     */
    private String unsubscribeCommand = "<Unsubscribe xmlns=\"http://docs.oasis-open.org/wsn/b-2\"/>";
    private HashMap<Integer, Integer> diList = new HashMap<Integer, Integer>();
    private byte[] diState;
    private String url;
    private boolean digestRetried;

    OnvifDeviceUnsubscribe(OnvifRequest request, OnvifRequestListener listener, String authorization){
        this.listener = listener;
        this.onvifRequest = request;
        this.authorization = authorization;
    }

    @Override
    public void run() {
        final OnvifXMLBuilder xmlBuilder = new OnvifXMLBuilder();
        RequestBody body = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"),   xmlBuilder.getAuthorizationHeader() + this.unsubscribeCommand + xmlBuilder.getEnvelopeEnd());
        // Read when the thread runs, so the subscription address must already be stored. It is
        // kept in a field because the digest calculation on a 401 needs it.
        this.url = OnvifDeviceModel.getInstance().getSubscriptionAddr();
        this.onvifRequest.pullMessages(body, this.authorization, this.url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.code() == 200) {
                    try {
                        // Cleared before the listener is called, so a listener reading the model
                        // no longer finds a subscription.
                        OnvifDeviceModel.getInstance().setSubscriptionAddr(null);
                        // Waits at most 200 ms for this thread, which ends once run has enqueued
                        // the call. An interrupt prints a stack trace and skips the listener call.
                        join(200);
                        listener.onOnvifRequestFinishListener("Unsubscribe", response.code(), null);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else if(response.code() == 401 && !digestRetried){
                    // Retry once with digest authentication; a further 401 is reported below
                    Log.d("BODY", String.valueOf(response.headers().get("WWW-Authenticate")));
                    OnvifDigestInformation information = new OnvifDigestInformation(url, response.headers().get("WWW-Authenticate"));
                    OnvifDeviceUnsubscribe retry = new OnvifDeviceUnsubscribe(
                            onvifRequest, listener, information.getAuthorizationHeader());
                    // With the flag set, a second 401 skips this branch and reaches the final
                    // else.
                    retry.digestRetried = true;
                    retry.start();
                }else if (response.code() == 400) {
                    listener.onOnvifRequestFinishListener("PullMessages", response.code(), null);
                }

                else if(response.code() == 500){
                    listener.onOnvifRequestFinishListener("PullMessages", response.code(), null);
                }
                else{
                    listener.onOnvifRequestFinishListener("PullMessages", response.code(), null);
                }
            }

            // A transport failure produces no listener call.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
