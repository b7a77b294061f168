/*
 * Posts a SetSynchronizationPoint request to the subscription address stored in OnvifDeviceModel.
 * Each retry is a fresh instance started from the response callback. Both retry flags are copied
 * forward, so one chain sends at most three requests. Example: a 400 starts a resend, a 401 on
 * that resend starts a digest retry, and whatever that retry returns is final. Other outcomes,
 * including a repeat of a code that was already retried, go to the listener with a null result.
 */
package acti.tool.onvif;

import acti.data.struct.RTSPStreamParameter;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;

import android.util.Log;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetSynchronizationPoint extends Thread{
    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String authorization;
    /**
     * An empty element; the synchronization point applies to the subscription the request is
     * posted to.
     */
    private String setSynchronizationPointCommand = "<SetSynchronizationPoint xmlns=\"http://www.onvif.org/ver10/events/wsdl\"/>";
    private HashMap<Integer, Integer> diList = new HashMap<Integer, Integer>();
    private byte[] diState;
    private OnSoundDetectedListener soundDetectedListener;
    private OnMotionChangedListener motionChangedListener;
    private OnDIChangedListener diChangedListener;
    private RTSPStreamParameter rtspStreamParameter;
    /**
     * True once a digest retry has been sent in this chain.
     */
    private boolean digestRetried;
    /**
     * True once a 400 resend has been sent in this chain.
     */
    private boolean badRequestRetried;

    SetSynchronizationPoint(OnvifRequest request, OnvifRequestListener listener, String authorization){
        this.listener = listener;
        this.onvifRequest = request;
        this.authorization = authorization;
    }

    @Override
    public void run() {
        final OnvifXMLBuilder xmlBuilder = new OnvifXMLBuilder();
        RequestBody body = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"),   xmlBuilder.getAuthorizationHeader() + this.setSynchronizationPointCommand + xmlBuilder.getEnvelopeEnd());
        // The subscription address is read when each instance runs, so every retry posts to
        // whatever address the model holds at that moment.
        this.onvifRequest.pullMessages(body, authorization, OnvifDeviceModel.getInstance().getSubscriptionAddr()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.code() == 200) {
                    try {
                        // Waits at most 200 ms for this thread, which ends once run has enqueued
                        // the call. An interrupt prints a stack trace and skips the listener call.
                        join(200);
                        listener.onOnvifRequestFinishListener("SetSynchronizationPoint", response.code(), null);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else if(response.code() == 401 && !digestRetried && response.headers().get("WWW-Authenticate") != null){
                    // Retry with digest authentication
                    Log.d("BODY", response.headers().get("WWW-Authenticate"));
                    // The digest URI is the path plus query of the request actually sent. Example:
                    // encoded path "/events/sub" with query "id=3" gives "/events/sub?id=3".
                    String digestUri = call.request().url().encodedPath();
                    if (call.request().url().encodedQuery() != null) digestUri += "?" + call.request().url().encodedQuery();
                    OnvifDigestInformation information = new OnvifDigestInformation(digestUri, response.headers().get("WWW-Authenticate"));
                    SetSynchronizationPoint retry = new SetSynchronizationPoint(
                            onvifRequest, listener, information.getAuthorizationHeader());
                    retry.digestRetried = true;
                    // Carrying the 400 flag over keeps a chain that already resent after a 400
                    // from resending again.
                    retry.badRequestRetried = badRequestRetried;
                    retry.start();
                }
                else if(response.code() == 400 && !badRequestRetried){
                    // This resends once with the same header. A further 400 is reported like
                    // other codes.
                    SetSynchronizationPoint retry = new SetSynchronizationPoint(
                            onvifRequest, listener, authorization);
                    // Carrying the digest flag over means a 401 on this resend is retried only if
                    // no digest retry has been sent yet.
                    retry.digestRetried = digestRetried;
                    retry.badRequestRetried = true;
                    retry.start();
                }
                else if(response.code() == 500){
                    // A 500 gets the same listener call as any other unhandled code.
                    listener.onOnvifRequestFinishListener("SetSynchronizationPoint", response.code(), null);
                }
                else{
                    listener.onOnvifRequestFinishListener("SetSynchronizationPoint", response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is only logged, and the listener is not called.
                Log.d("BODY", String.valueOf(t.getMessage()));
            }
        });
    }
}
