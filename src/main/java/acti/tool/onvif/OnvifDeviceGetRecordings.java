/*
 * Lists the recordings held on an ONVIF device and appends their tokens to the recording list kept
 * by OnvifDeviceModel. run posts a GetRecordings SOAP request asynchronously to the recording
 * service address. The callback parses the reply, updates the model and reports the HTTP status
 * under "GetRecordings". A 401 with a challenge and a first 400 each start a new thread of this
 * class. The two flags are copied onto each retry and allow at most one retry of each kind, so a
 * chain sends at most three requests.
 */
package acti.tool.onvif;

import acti.data.struct.DataManager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class OnvifDeviceGetRecordings extends Thread {
    /**
     * Recording service address; with a leading slash it also serves as the URI for the digest
     * challenge.
     */
    private String url;
    private OnvifRequest onvifRequest;
    private OnvifRequestListener listener;
    private String authorization;
    private String getRecordingsUriCommand;
    /**
     * True on a thread started after a 400; on that thread a further 400 is reported instead of
     * retried.
     */
    private boolean retriedAfter400;
    /**
     * True on a thread started after a 401 challenge; on that thread a further 401 is reported
     * instead of retried.
     */
    private boolean digestRetried;
    /**
     * list and item hold parse state across tags: list is the model's list, and item is the
     * recording being filled.
     */
    List<RecordingItem> list;
    RecordingItem item;
    OnvifDeviceGetRecordings(OnvifRequest request, OnvifRequestListener listener, String authorization){
        this.getRecordingsUriCommand = "<GetRecordings xmlns=\"http://www.onvif.org/ver10/recording/wsdl\"/>";
        this.listener = listener;
        this.onvifRequest = request;
        this.authorization = authorization;
    }
    @Override
    public void run() {
        OnvifXMLBuilder xmlBuilder = new OnvifXMLBuilder();
        RequestBody body = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"), xmlBuilder.getAuthorizationHeader() + getRecordingsUriCommand + xmlBuilder.getEnvelopeEnd());
        // Looked up from the service map by the recording namespace URI and kept in the field for
        // a possible digest retry.
        url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/recording/wsdl");
        Call<ResponseBody> call = onvifRequest.getDeviceRecordingService(body, authorization,url );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    InputStream inputStream = response.body().byteStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    try {
                        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                        parserFactory.setNamespaceAware(true);
                        XmlPullParser parser = parserFactory.newPullParser();
                        parser.setInput(bufferedReader);
                        int eventType = parser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                // Each RecordingItem start tag fetches the model's current list
                                // and begins a new item, so items are appended to whatever the
                                // model already holds.
                                if (parser.getName().equals("RecordingItem")){
                                    list = OnvifDeviceModel.getInstance().getRecordingItem();
                                    item = new RecordingItem();
                                }else if (parser.getName().equals("RecordingToken")) {
                                    // Moves to the text event of RecordingToken.
                                    parser.next();
                                    item.setRecordingToken(parser.getText());
                                    // The item is added only once its token is read, and the list
                                    // is then written back to the model; a RecordingItem without a
                                    // RecordingToken adds nothing.
                                    list.add(item);
                                    OnvifDeviceModel.getInstance().setRecordingItem(list);
                                }
                            }
                            eventType = parser.next();
                        }
                        // Reached only after a full parse; a parse or read exception is reported
                        // from the catch blocks.
                        listener.onOnvifRequestFinishListener("GetRecordings", response.code(), null);


                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        // On a parse or read failure the listener still gets response.code(),
                        // which is 200 here; items added before the failure stay in the model.
                        listener.onOnvifRequestFinishListener("GetRecordings", response.code(), null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.onOnvifRequestFinishListener("GetRecordings", response.code(), null);
                    }
                } else if (response.code() == 401) {
                    // Retry with a digest authorization built from the challenge
                    if (response.headers().get("WWW-Authenticate") == null || digestRetried) {
                        listener.onOnvifRequestFinishListener("GetRecordings", response.code(), null);
                        return;
                    }
                    Log.d("BODY", response.headers().get("WWW-Authenticate"));
                    // A missing challenge header is reported to the listener above.
                    OnvifDigestInformation onvifDigestInformation = new OnvifDigestInformation("/"+url, response.headers().get("WWW-Authenticate"));

                    // The retry carries the digest header and keeps retriedAfter400, so an earlier
                    // 400 retry still counts against the chain.
                    OnvifDeviceGetRecordings onvifDeviceGetRecordings = new OnvifDeviceGetRecordings(onvifRequest, listener, onvifDigestInformation.getAuthorizationHeader());
                    onvifDeviceGetRecordings.digestRetried = true;
                    onvifDeviceGetRecordings.retriedAfter400 = retriedAfter400;
                    onvifDeviceGetRecordings.start();
                }else if(response.code() == 400){
                    // A first 400 starts one more attempt with the same authorization value.
                    if (retriedAfter400) {
                        listener.onOnvifRequestFinishListener("GetRecordings", response.code(), null);
                        return;
                    }
                    // Same authorization, with digestRetried copied across. Example chain: a 401
                    // leads to a digest retry, which gets a 400, then one more try with the digest
                    // header; a 400 on that third request is reported.
                    OnvifDeviceGetRecordings onvifDeviceGetRecordings = new OnvifDeviceGetRecordings(onvifRequest, listener,authorization);
                    onvifDeviceGetRecordings.retriedAfter400 = true;
                    onvifDeviceGetRecordings.digestRetried = digestRetried;
                    onvifDeviceGetRecordings.start();
                }else if(response.code() == 500) {
                    // A 500 turns off the playback permission of device "0" before the code is
                    // reported.
                    DataManager.getInstance().getDevice("0").getDevicePermission().setPlayback(false);
                    listener.onOnvifRequestFinishListener("GetRecordings", response.code(), null);
                }else {
                    // Any other code reaches the listener unchanged.
                    listener.onOnvifRequestFinishListener("GetRecordings", response.code(), null);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onOnvifRequestFinishListener("GetRecordings", -1, null);
            }
        });
    }


}
