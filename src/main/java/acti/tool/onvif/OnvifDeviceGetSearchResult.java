/*
 * Polls an ONVIF search service for the results of an event search named by a search token, and
 * collects the IsRecording value for each message time. run loops on this thread with blocking
 * calls. Each pass posts GetEventSearchResults and merges the parsed pairs into recordData. The
 * loop stops once the device reports the search state Completed, an error code that is not retried
 * arrives, or the transport fails. The listener gets "GetSearchResult" with the code and the map
 * gathered over every pass. A 401 swaps in a digest authorization for later passes.
 */
package acti.tool.onvif;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Response;

public class OnvifDeviceGetSearchResult extends Thread {

    private OnvifRequest onvifRequest;
    private OnvifRequestListener listener;
    private String authorization;
    private String url;
    /**
     * Maps each message UtcTime to its IsRecording value, accumulated over all polls; a repeated
     * time keeps its first position but takes the newer value.
     */
    private LinkedHashMap<String,String> recordData;
    private String getEventSearchResultsCommand;
    private String token;
    /**
     * Set when polling must stop; run's loop tests it before each pass.
     */
    private boolean isComplete = false;
    private boolean digestRetried;
    OnvifDeviceGetSearchResult(OnvifRequest request, OnvifRequestListener listener, String authorization, String token){
        // Asks for between 0 and 50 results per reply with a wait time of PT5S, an ISO 8601
        // duration of five seconds; the search token is inserted verbatim.
        this.getEventSearchResultsCommand = "<GetEventSearchResults xmlns=\"http://www.onvif.org/ver10/search/wsdl\">" +
                                                "<SearchToken>"+token+"</SearchToken>" +
                                                "<MinResults>0</MinResults>" +
                                                "<MaxResults>50</MaxResults>" +
                                                "<WaitTime>PT5S</WaitTime>" +
                                                "</GetEventSearchResults>";
        this.listener = listener;
        this.onvifRequest = request;
        this.authorization = authorization;
        this.token = token;
        recordData = new LinkedHashMap<>();
    }
    @Override
    public void run() {
        // Poll the search results until the device reports the search as completed
        while (!isComplete) {
            // While the service map is null, no request is made and the loop checks again at once,
            // without pausing.
            if(OnvifDeviceModel.getInstance().getServiceMap()!=null) {
                OnvifXMLBuilder xmlBuilder = new OnvifXMLBuilder();
                // The builder is given the account and password from the connection handler before
                // its header text is produced.
                xmlBuilder.setAccount(OnvifDeviceConnectionHandler.getInstance().getAccount());
                xmlBuilder.setPassword(OnvifDeviceConnectionHandler.getInstance().getPassword());
                MediaType mediaType = MediaType.parse("application/soap+xml; charset=utf-8;");
                RequestBody body = RequestBody.create(xmlBuilder.getAuthorizationHeader() + getEventSearchResultsCommand + xmlBuilder.getEnvelopeEnd(), mediaType);
                url = OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/search/wsdl");
                Call<ResponseBody> call = onvifRequest.getDeviceSearchService(body, authorization, url);
                try {
                    // execute blocks this thread until a reply or a transport failure arrives, so
                    // polls run strictly one after another.
                    Response response = call.execute();
                    if (response.code() == 200) {
                        // Clearing the flag after a success allows a fresh digest retry if the
                        // device challenges again on a later poll.
                        digestRetried = false;
                        Log.d(token,"get result");
                        InputStream inputStream = ((ResponseBody) response.body()).byteStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        try {
                            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                            parserFactory.setNamespaceAware(true);
                            XmlPullParser parser = parserFactory.newPullParser();
                            parser.setInput(bufferedReader);
                            int eventType = parser.getEventType();
                            String searchState = null;
                            String utcTime = null;
                            String state = null;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    if (parser.getName().equals("SearchState")) {
                                        parser.next();
                                        searchState = parser.getText();
                                    }else if(parser.getName().equals("Message")){
                                        utcTime = parser.getAttributeValue(null, "UtcTime");
                                    }else if (parser.getName().equals("Data")){
                                        // nextTag moves to the first child element of Data; when
                                        // that element's Name attribute is IsRecording, its Value
                                        // is kept.
                                        parser.nextTag();
                                        if(parser.getAttributeValue(null, "Name").equals("IsRecording"))
                                            state = parser.getAttributeValue(null, "Value");
                                    }

                                }

                                // A pair is stored once both a message time and an IsRecording
                                // value have been read. Example: a Message with UtcTime t1 whose
                                // Data holds IsRecording true stores t1 → true and clears both for
                                // the next message.
                                if(utcTime!=null&&state!=null){
                                    recordData.put(utcTime,state);
                                    utcTime = null;
                                    state = null;
                                }


                                eventType = parser.next();
                            }
                            ((ResponseBody) response.body()).byteStream().close();
                            // Only Completed ends polling from a 200; any other state leaves
                            // isComplete false, and the next pass asks again with the same token.
                            // Example: pass one returns Searching with two messages and pass two
                            // returns Completed with one more, so the listener gets 200 with three
                            // entries if the times differ.
                            if(searchState.equals("Completed")) {
                                isComplete = true;
                                listener.onOnvifRequestFinishListener("GetSearchResult", response.code(), recordData);
                            }


                        } catch (XmlPullParserException e) {
                            // A parse or read failure leaves isComplete false, so the loop polls
                            // again.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (response.code() == 401 && !digestRetried) {
                        // Retry on the next pass with a digest authorization built from the challenge; a
                        // 401 right after that retry is reported below like other codes
                        digestRetried = true;
                        Log.d("BODY", String.valueOf(response.headers().get("WWW-Authenticate")));
                        // The digest URI is the search service address with a slash prepended.
                        OnvifDigestInformation onvifDigestInformation = new OnvifDigestInformation("/" + url, response.headers().get("WWW-Authenticate"));
                        // The new digest header replaces authorization for all later polls in this thread.
                        authorization = onvifDigestInformation.getAuthorizationHeader();
                        // continue starts the next pass at once with the new header.
                        continue;
                    }else{
                        // Any other code ends polling and reports the code with what was gathered.
                        isComplete = true;
                        listener.onOnvifRequestFinishListener("GetSearchResult", response.code(), recordData);
                    }
                } catch (IOException e) {
                    // A transport failure ends polling and is reported with what was gathered.
                    e.printStackTrace();
                    isComplete = true;
                    listener.onOnvifRequestFinishListener("GetSearchResult", -1, recordData);
                }

            }
        }
    }

}
