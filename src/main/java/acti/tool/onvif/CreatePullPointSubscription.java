/*
 * Sends an ONVIF CreatePullPointSubscription SOAP request on its own thread to the events service
 * URL held in the device model's service map. It builds the body from the site list's login host,
 * waits for the reply, and reduces the reply's SubscriptionReference Address to a path that it
 * stores in OnvifDeviceModel. The outcome reaches the listener as a request name and HTTP status,
 * or -1 when an exception escapes the call. A 401 reply is retried once on a new thread with a
 * digest header, and a 400 once with the same header. Two flags are copied onto each retry so that
 * neither kind of retry can repeat.
 */
package acti.tool.onvif;

import acti.data.struct.DataManager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Each instance sends one request, and every retry is a new instance because a Thread can only be
 * started once.
 */
public class CreatePullPointSubscription extends Thread {

    private OnvifRequest onvifRequest;
    private OnvifRequestListener listener;
    private String authorization;
    private String url;
    /**
     * Set only on the retry built after a 401. When it is true, a further 401 is reported instead
     * of being answered again.
     */
    private boolean digestSent;
    /**
     * Set on the retry built after a 400, so a second 400 is reported. Both flags travel with
     * every retry: a digest retry that then gets a 400 still gets its one rerun, and a rerun that
     * then gets a 401 still gets its digest retry.
     */
    private boolean resent;

    CreatePullPointSubscription(OnvifRequest onvifRequest, OnvifRequestListener listener, String authorization) {
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        final RequestBody soapRequest = RequestBody.create (MediaType.parse("application/soap+xml; charset=utf-8;"),
                onvifXMLBuilder.buildCreatePullPointRequest(DataManager.getInstance().getSitesListData().LoginHost));
        // Looked up by the events namespace. The same URL, prefixed with "/", is the path the
        // digest challenge is computed for on a 401.
        this.url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/events/wsdl");
        Call<ResponseBody> responseBodyCall = onvifRequest.getDeviceService(soapRequest, authorization, this.url);
        try {
            // execute blocks this thread until the reply arrives. Exceptions that escape, such as
            // network errors or a failed substring below, reach the outer catch, which reports -1.
            Response response = responseBodyCall.execute();
            if (response.code() == 200) {
                InputStream inputStream = ((ResponseBody) response.body()).byteStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
                    xmlPullParser.setInput(reader);

                    int event = xmlPullParser.getEventType();

                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            String name = xmlPullParser.getName();
                            // Only an Address that directly follows the SubscriptionReference
                            // start tag is read. nextTag skips whitespace to that child tag, and
                            // next moves onto its text.
                            if (name.equals("SubscriptionReference")) {
                                xmlPullParser.nextTag();
                                if (xmlPullParser.getName().equals("Address")) {
                                    xmlPullParser.next();
                                    String subscriptionAddress;
                                    if (xmlPullParser.getText().contains("Idx=")) {
                                        // Strip scheme, host and port so only the path remains
                                        subscriptionAddress = xmlPullParser.getText().replace(
                                                "http://" + DataManager.getInstance().getSitesListData().LoginHost, "");
                                        if (subscriptionAddress.contains(":")) {
                                            subscriptionAddress = subscriptionAddress.replace(
                                                    ":" + DataManager.getInstance().getSitesListData().LoginPort, "");
                                        }

                                    }
                                    else {
                                        // Keeps everything from the first "/onvif". If that text
                                        // is absent, indexOf gives -1, substring throws, and the
                                        // outer catch reports the failure with -1.
                                        subscriptionAddress = xmlPullParser.getText().substring(xmlPullParser.getText().indexOf("/onvif"));
                                    }
                                    // Stored on the shared model singleton. If the reply holds
                                    // several matching SubscriptionReference elements, the last
                                    // one processed is the one kept.
                                    OnvifDeviceModel.getInstance().setSubscriptionAddr(subscriptionAddress);
                                }
                            }
                        }
                        event = xmlPullParser.next();
                    }
                    reader.close();
                    inputStreamReader.close();
                    // Success is reported only after the whole document has been parsed. When the
                    // inner catches handle a parse or read exception, they print the trace and do
                    // not call the listener.
                    listener.onOnvifRequestFinishListener("CreatePullPointSubscription",response.code(), null);
                    Log.d("PULL MSG","CreatePullPointSubscription");
                } catch (XmlPullParserException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    ((ResponseBody) response.body()).close();
                }
            }
            else if(response.code() == 401){
                Log.d("BODY", String.valueOf(response.headers().get("WWW-Authenticate")) );
                if (digestSent) {
                    listener.onOnvifRequestFinishListener("CreatePullPointSubscription", response.code(), null);
                    return;
                }
                // The WWW-Authenticate challenge is turned into a digest header. The retry runs on
                // a new thread while this one returns, so the listener hears only from the retry.
                OnvifDigestInformation digestInformation = new OnvifDigestInformation("/" + this.url, response.headers().get("WWW-Authenticate"));
                CreatePullPointSubscription retry = new CreatePullPointSubscription(onvifRequest, listener, digestInformation.getAuthorizationHeader());
                retry.digestSent = true;
                retry.resent = resent;
                retry.start();
            }
            else if(response.code() == 400){
                // A 400 reply reruns the same request once with the same authorization.
                if (resent) {
                    listener.onOnvifRequestFinishListener("CreatePullPointSubscription", response.code(), null);
                    return;
                }
                CreatePullPointSubscription retry = new CreatePullPointSubscription(onvifRequest, listener, authorization);
                retry.resent = true;
                retry.digestSent = digestSent;
                retry.start();
            }
            else if(response.code() == 500){
                // A 500 reply, like any status not handled above, goes straight to the listener
                // without a retry.
                listener.onOnvifRequestFinishListener("CreatePullPointSubscription", response.code(), null);
            }
            else{
                listener.onOnvifRequestFinishListener("CreatePullPointSubscription", response.code(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onOnvifRequestFinishListener("CreatePullPointSubscription", -1, null);
        }
    }
}
