/*
 * Runs an ONVIF FindEvents search on the search service for one recording, over a window from a
 * start time to an optional end time, and hands the returned search token to the listener. The
 * constructors build the FindEvents element. run wraps that element in a SOAP envelope using the
 * handler's account and password and sends it asynchronously, so run returns before the reply is
 * handled. The token is saved in OnvifDeviceModel and also passed to the listener. A 401 reply
 * gets one retry with a digest header. Other outcomes are reported with their status, with 500 for
 * parse errors or -1 when no response arrives.
 */
package acti.tool.onvif;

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

public class OnvifDeviceFindEvents extends Thread {

    /**
     * The FindEvents element without the envelope, fixed at construction and reused unchanged by
     * run.
     */
    private String findEventsUriCommand;
    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String searchToken;
    private String authorization;
    private String url;
    List<RecordingItem> list;
    RecordingItem item;

    private String startTime;
    private String endTime;
    private String recordToken;
    /**
     * True only on the digest retry, so a second 401 is reported instead of being retried.
     */
    private boolean digestRetried;

    OnvifDeviceFindEvents(OnvifRequest onvifRequest, OnvifRequestListener listener, String startTime, String endTime, String authorization, String token) {
        // Times and token are inserted into the XML as given. Times are expected in toUtcIsoTime's
        // form, e.g. "1970-01-01T00:00:00Z".
        findEventsUriCommand =
                "<FindEvents xmlns=\"http://www.onvif.org/ver10/search/wsdl\"><StartPoint>"
                + startTime + "</StartPoint>" + "<EndPoint>" + endTime + "</EndPoint>\n" +
                        "<Scope><IncludedRecordings xmlns=\"http://www.onvif.org/ver10/schema\">" + token + "</IncludedRecordings></Scope><SearchFilter/>" +
                        "<IncludeStartState>false</IncludeStartState><KeepAliveTime>PT10S</KeepAliveTime></FindEvents>";
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
        this.startTime = startTime;
        this.endTime = endTime;
        this.recordToken = token;
    }

    /**
     * The form used when there is no stop time. It has no EndPoint element and a 30-second
     * keep-alive instead of 10. endTime is set to "0" as the marker the 401 retry checks to choose
     * this constructor again.
     */
    OnvifDeviceFindEvents(OnvifRequest onvifRequest, OnvifRequestListener listener, String startTime, String authorization, String token) {
        findEventsUriCommand =
                "<FindEvents xmlns=\"http://www.onvif.org/ver10/search/wsdl\"><StartPoint>"
                        + startTime + "</StartPoint>" +
                        "<Scope><IncludedRecordings xmlns=\"http://www.onvif.org/ver10/schema\">" + token + "</IncludedRecordings></Scope><SearchFilter/>" +
                        "<IncludeStartState>false</IncludeStartState><KeepAliveTime>PT30S</KeepAliveTime></FindEvents>";
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
        this.startTime = startTime;
        this.endTime = "0";
        this.recordToken = token;

    }

    @Override
    public void run() {

        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        // These credentials are the values the handler received in init.
        onvifXMLBuilder.setAccount(OnvifDeviceConnectionHandler.getInstance().getAccount());
        onvifXMLBuilder.setPassword(OnvifDeviceConnectionHandler.getInstance().getPassword());
        MediaType MEDIA_TYPE = MediaType.parse("application/soap+xml; charset=utf-8;");
        // The body is the envelope start, then the FindEvents element, then the closing tags.
        RequestBody readRequest = RequestBody.create(onvifXMLBuilder.getAuthorizationHeader() + findEventsUriCommand + onvifXMLBuilder.getEnvelopeEnd(), MEDIA_TYPE);
        this.url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/search/wsdl");
        Call<ResponseBody> responseBodyCall = onvifRequest.getDeviceSearchService(readRequest, authorization, this.url);
        // enqueue returns immediately, so this thread ends before onResponse runs on Retrofit's
        // callback thread.
        responseBodyCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.code() == 200) {
                    InputStream inputStream = response.body().byteStream();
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
                                // Each SearchToken element found overwrites the saved token. If
                                // there is none, searchToken stays null and the listener gets 200
                                // with null.
                                if (name.equals("SearchToken")){
                                    xmlPullParser.next();
                                    OnvifDeviceModel.getInstance().setSearchToken(xmlPullParser.getText());
                                    searchToken = xmlPullParser.getText();
                                }
                            }
                            event = xmlPullParser.next();
                        }

                        Log.d(searchToken, "find events");
                        listener.onOnvifRequestFinishListener("FindEvents", response.code(), searchToken);
                    } catch (XmlPullParserException ex) {
                        // Parse and read errors are reported as 500 whatever the HTTP status was.
                        ex.printStackTrace();
                        listener.onOnvifRequestFinishListener("FindEvents", 500, null);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        listener.onOnvifRequestFinishListener("FindEvents", 500, null);
                    } finally {
                        response.body().close();
                    }
                }
                else if(response.code() == 401 && digestRetried){
                    listener.onOnvifRequestFinishListener("FindEvents", response.code(), null);
                }
                else if(response.code() == 401){
                    Log.d("BODY", String.valueOf(response.headers().get("WWW-Authenticate")) );
                    // The digest is computed for the path "/" plus the search service URL.
                    OnvifDigestInformation digestInformation = new OnvifDigestInformation("/" + url, response.headers().get("WWW-Authenticate"));
                    // Retries through the matching constructor with the digest header, keeping
                    // the same times and recording token.
                    OnvifDeviceFindEvents retry = "0".equals(endTime)
                            ? new OnvifDeviceFindEvents(onvifRequest, listener, startTime, digestInformation.getAuthorizationHeader(), recordToken)
                            : new OnvifDeviceFindEvents(onvifRequest, listener, startTime, endTime, digestInformation.getAuthorizationHeader(), recordToken);
                    retry.digestRetried = true;
                    retry.start();
                }
                else if(response.code() == 500){
                    listener.onOnvifRequestFinishListener("FindEvents", response.code(), null);
                }
                else{
                    listener.onOnvifRequestFinishListener("FindEvents", response.code(), null);

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // -1 means that no HTTP response was received at all.
                listener.onOnvifRequestFinishListener("FindEvents", -1, null);
            }
        });
    }
}
