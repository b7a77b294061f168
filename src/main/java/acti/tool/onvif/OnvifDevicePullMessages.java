/*
 * Polls an ONVIF event subscription and turns the notifications in each reply into digital input,
 * motion and sound callbacks. The constructor builds a PullMessages request for the model's
 * subscription address and hands it to the connection handler with this object as the callback, so
 * the request goes out as soon as the object exists. onResponse parses a 200 reply with a
 * namespace-aware pull parser, keeps the model's DI status map current and passes the results to
 * the listeners taken from the stream parameter. Every reply except a first 401 is reported to the
 * request listener under "PullMessages", which decides whether to pull again.
 */
package acti.tool.onvif;

import acti.data.struct.DataManager;
import acti.data.struct.RTSPStreamParameter;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifDevicePullMessages extends Thread implements Callback<ResponseBody>{
    protected Object listenerLock;
    private HashMap<Integer, Integer> diStatus = new HashMap<>();
    private byte[] diState;
    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    /**
     * Starts as the header given by the caller and is replaced by the digest header after a 401,
     * so every request that createRequest builds afterwards carries it.
     */
    private String authorization;
    /**
     * Set by createRequest to the subscription address the request went to; the 401 branch uses it
     * as the digest URI.
     */
    private String url;
    /**
     * Set on the first 401 and never cleared, so each instance answers at most one digest
     * challenge.
     */
    private boolean digestSent;
    private RTSPStreamParameter rtspStreamParameter;
    private final OnDIChangedListener diChangedListener;
    private final OnSoundDetectedListener soundDetectedListener;
    private final OnMotionChangedListener motionChangedListener;

    OnvifXMLBuilder onvifXMLBuilder;
    private boolean hasMsg = false;


    OnvifDevicePullMessages(OnvifRequest onvifRequest, OnvifRequestListener listener, String authorization, RTSPStreamParameter rtspStreamParameter) {
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
        this.rtspStreamParameter = rtspStreamParameter;
        this.diChangedListener = rtspStreamParameter.DIChangedListener;
        this.soundDetectedListener = rtspStreamParameter.SoundDetectedListener;
        this.motionChangedListener = rtspStreamParameter.motionChangedListener;
        onvifXMLBuilder = new OnvifXMLBuilder();
        // This call comes last so that every field the callback reads is already set.
        OnvifDeviceConnectionHandler.getInstance().httpRequest(this,createRequest());
    }

    /**
     * The body is the pull request built for the site list's login host. The subscription address
     * is read again on each call, so the digest resend uses whatever address the model holds at
     * that moment.
     */
    private Call<ResponseBody> createRequest(){
        RequestBody body = RequestBody.create(
                MediaType.parse("application/soap+xml; charset=utf-8;"),
                onvifXMLBuilder.buildPullMsgRequest(DataManager.getInstance().getSitesListData().LoginHost));

        url = OnvifDeviceModel.getInstance().getSubscriptionAddr();
        return onvifRequest.pullMessages(body,authorization,url);
    }

    /**
     * Sends a renew request for the subscription synchronously on the calling thread with the
     * current header and returns the HTTP status; a network error is rethrown unchecked, so the
     * caller gets a RuntimeException rather than a status.
     */
    private int RenewRequest(){
        RequestBody body = RequestBody.create(
                MediaType.parse("application/soap+xml; charset=utf-8;"),
                onvifXMLBuilder.buildReNewRequest(DataManager.getInstance().getSitesListData().LoginHost));

        Call<ResponseBody> rePull = onvifRequest.pullMessages(body,authorization,OnvifDeviceModel.getInstance().getSubscriptionAddr());

        try {
            Response<ResponseBody> response = rePull.execute();
            if (response.code()==200){
                Log.d("PULL MSG", "RENEW DONE");
            }
            return response.code();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The listener is told of the 200 before the body is parsed, so it hears of the reply
        // before any DI, motion or sound callback for it.
        if (response.code() == 200) {
            listener.onOnvifRequestFinishListener("PullMessages",response.code(),null);
            Log.d("PULL MSG", "REQUEST SENDED");

            InputStreamReader isr = new InputStreamReader(response.body().byteStream());
            BufferedReader reader = new BufferedReader(isr);

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);

                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(reader);

                int event = xpp.getEventType();
                // topic and inputIndex carry across elements. A Topic sets the context for the
                // SimpleItems after it, and an InputToken must come before its LogicalState.
                // inputIndex starts at 0 and keeps its previous value when a token is not found.
                String topic = "";
                int inputIndex = 0;
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("NotificationMessage")){
                            hasMsg = true;
                        }

                        // next() steps onto the element's text, so the loop's own next() moves
                        // past it without it being read.
                        if (xpp.getName().equals("TerminationTime")) {
                            xpp.next();
                        }
                        else if (xpp.getName().equals("Topic")) {
                            // The Topic's text is the context for the following SimpleItems until
                            // the next Topic; it is matched below by substring, so any topic path
                            // containing DigitalInput or MotionDetection qualifies.
                            xpp.next();
                            topic=xpp.getText();
                        }
                        else if (xpp.getName().equals("SimpleItem")) {
                            String itemName = xpp.getAttributeValue("", "Name");
                            String itemValue = xpp.getAttributeValue("", "Value");
                            Log.d("EVENT",topic + " : "+itemName+" : "+ itemValue);

                            if(topic.contains("DigitalInput")){
                                if(itemName.equals("InputToken")){
                                    LinkedList<String> diToken = OnvifDeviceModel.getInstance().getDiList();
                                    // inputIndex is the index of the token in getDiList(), not
                                    // the token itself. For example, the list [A, B, C] with token
                                    // C gives 2.
                                    for (int i = 0;i <diToken.size();i++){
                                        // The first matching token wins.
                                        if (diToken.get(i).equals(itemValue)) {
                                            inputIndex = i;
                                            break;
                                        }
                                    }
                                }else if(itemName.equals("LogicalState")){
                                    // diStatus is the model's own map, so the put below already
                                    // changes the model before setDiStatus writes it back.
                                    diStatus = OnvifDeviceModel.getInstance().getDiStatus();

                                    if (itemValue.equals("true")){
                                        diStatus.put(inputIndex, 1);
                                    }else if(itemValue.equals("false")){
                                        diStatus.put(inputIndex, 0);
                                    }
                                    OnvifDeviceModel.getInstance().setDiStatus(diStatus);

                                    // diState lists, one byte each, the indexes whose status is 1,
                                    // in the map's iteration order. For example the map {0=1, 1=0,
                                    // 2=1} gives the bytes 0 and 2; an index above 255 keeps only
                                    // its low eight bits.
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    for (Map.Entry<Integer, Integer> entry : OnvifDeviceModel.getInstance().getDiStatus().entrySet()) {
                                        if (entry.getValue().equals(1)) {
                                            baos.write(entry.getKey());
                                        }
                                    }
                                    diState = baos.toByteArray();
                                    diChangedListener.onDIChanged(diState);
                                }
                            }else if (topic.contains("MotionDetection")) {
                                if (itemName.equals("State")){
                                    // A State of 1 or true reports motion as {1}; any other value,
                                    // including 0 or false, reports {0}.
                                    if (itemValue.equals("1") || itemValue.equals("true")){
                                        motionChangedListener.onMotionChanged(new byte[]{1});
                                    }else {
                                        motionChangedListener.onMotionChanged(new byte[]{0});
                                    }
                                }
                            }
                            // The switch runs for every SimpleItem whatever the topic, so an
                            // IsMotion item also drives the motion listener.
                            switch (itemName) {
                                case "IsMotion":
                                    if (itemValue.equals("true")) {
                                        motionChangedListener.onMotionChanged(new byte[]{1});
                                    }else {
                                        motionChangedListener.onMotionChanged(new byte[]{0});
                                    }
                                    break;
                                case "isSoundDetected":
                                    if (itemValue.equals("true")){
                                        // Sound is carried by the array's length, not its content:
                                        // true sends a one-byte array and anything else an empty
                                        // one.
                                        soundDetectedListener.onSoundDetectedChanged(new byte[1]);
                                    }else {
                                        soundDetectedListener.onSoundDetectedChanged(new byte[0]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    event = xpp.next();
                }
                // The readers are closed here when parsing completes. The body is also closed
                // below in every case.
                reader.close();
                isr.close();
                Log.d("PULL MSG","FINISHED");

            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            } finally {
                response.body().close();
            }
        } else if (response.code() == 401 && !digestSent) {
            // The flag is set before resending so that a second 401 on the resend falls through to
            // the final branch and is reported.
            digestSent = true;
            Log.d("BODY", String.valueOf(response.headers().get("WWW-Authenticate")));
            // The digest is computed for the stored url as it stands, with no leading slash added.
            OnvifDigestInformation onvifDigestInformation = new OnvifDigestInformation(url,
                    response.headers().get("WWW-Authenticate"));
            authorization = onvifDigestInformation.getAuthorizationHeader();
            // The resend builds a new call with the new header and uses this object as its
            // callback again, so its reply comes back through onResponse.
            OnvifDeviceConnectionHandler.getInstance().httpRequest(this,createRequest());
        } else if (response.code() == 400) {
            // The code is handed to the listener, which decides whether to pull again.
            listener.onOnvifRequestFinishListener("PullMessages",response.code(),null);
        } else if (response.code() == 500){
            listener.onOnvifRequestFinishListener("PullMessages",response.code(),null);
        }
        else {
            listener.onOnvifRequestFinishListener("PullMessages",response.code(),null);
        }

    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
        Log.d("BODY", String.valueOf(throwable.getMessage()));

        // While a subscription address is set, a failure is handed to the listener as -1, which
        // decides whether to pull again, as for a 400 or 500.
        if (OnvifDeviceModel.getInstance().getSubscriptionAddr() != null){//如果此时还未取消订阅
            listener.onOnvifRequestFinishListener("PullMessages",-1,null);
        }
    }

    @Override
    public void run() {

    }

}
