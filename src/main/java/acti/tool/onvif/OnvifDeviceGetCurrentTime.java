/*
 * Asks an ONVIF device for its system date and time on a background thread, then turns the
 * returned UTC fields into epoch milliseconds for the listener. run builds the SOAP envelope and
 * sends it asynchronously to the device-management address held by the shared OnvifDeviceModel.
 * The callback uses a pull parser to read the TZ text and the UTCDateTime fields from the reply.
 * The TZ string is stored on the model, while the date parts pass through per-instance fields into
 * a UTC parse. A 401 that carries a challenge is answered by starting a second instance with the
 * challenged flag set, so at most two requests are sent.
 */
package acti.tool.onvif;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each instance carries out one request; because a Thread can be started only once, the digest
 * retry builds a new instance instead of restarting this one.
 */
public class OnvifDeviceGetCurrentTime extends Thread {
    private OnvifRequest onvifRequest;
    private List<MediaProfile> mediaProfiles;
    private String deviceGetTime = "<GetSystemDateAndTime xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
    private OnvifRequestListener listener;
    private String authorization;
    /**
     * Raw text of the six UTC fields, set while parsing and then joined into one string; a field
     * the reply lacks stays null, reaches the formatter as the word null, and makes the later
     * parse fail.
     */
    private String year, month, day, hour, min, sec;
    /**
     * Set only on the instance created for the digest retry, so that its own 401 is reported
     * instead of answered again.
     */
    private boolean challenged;

    OnvifDeviceGetCurrentTime(OnvifRequest onvifRequest, OnvifRequestListener listener, String authorization){
        this.listener = listener;
        this.onvifRequest = onvifRequest;
        this.authorization = authorization;
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        // The body is the builder's envelope head, then the request element, then the envelope
        // end. The Authorization value travels separately, as a header.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"),
                onvifXMLBuilder.getAuthorizationHeader() + deviceGetTime + onvifXMLBuilder.getEnvelopeEnd());

        // The address comes from the model's service map under the device-management namespace;
        // enqueue returns at once, so run ends before any reply arrives and all handling happens
        // in the callback.
        onvifRequest.getDeviceService(requestBody, authorization, OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver10/device/wsdl"))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only 200 is parsed and only a first challenged 401 is retried. Any
                        // other 401 is reported; other statuses end without a listener call.
                        // Transport failures are reported with -1.
                        if (response.code() == 200){
                            InputStreamReader is = new InputStreamReader(response.body().byteStream());
                            BufferedReader br = new BufferedReader(is);
                            try {
                                XmlPullParserFactory pullParserFactory = null;
                                pullParserFactory = XmlPullParserFactory.newInstance();
                                // Namespace awareness makes getName return local names such as TZ
                                // or Year, whatever prefix the device puts on them.
                                pullParserFactory.setNamespaceAware(true);
                                XmlPullParser parser = pullParserFactory.newPullParser();
                                parser.setInput(br);

                                int eventType = parser.getEventType();

                                while (eventType!=XmlPullParser.END_DOCUMENT){
                                    if (eventType==XmlPullParser.START_TAG && parser.getName().equals("TZ")){

                                        // Moves from the TZ start tag onto its text; the string is
                                        // kept on the shared model and is not passed to the
                                        // listener.
                                        parser.next();
                                        OnvifDeviceModel.getInstance().setTz(parser.getText());
                                    }else if(eventType==XmlPullParser.START_TAG && parser.getName().equals("UTCDateTime")){

                                        // For a reply that nests Year, Month and Day inside Date,
                                        // and Hour, Minute and Second inside Time, the nine
                                        // nextTag steps land in turn on Date, Year, Month, Day,
                                        // the Date end tag, Time, Hour, Minute and Second; names
                                        // with no case are passed over.
                                        for (int i = 0; i < 9; i++){
                                            parser.nextTag();
                                            switch (parser.getName()){
                                                case "Year":
                                                    // next moves onto the text and nextTag onto the
                                                    // closing tag, so the loop's next step starts from a
                                                    // known position; every case follows the same
                                                    // pattern.
                                                    parser.next();
                                                    year = parser.getText();
                                                    parser.nextTag();
                                                    break;
                                                case "Month":
                                                    parser.next();
                                                    month = parser.getText();
                                                    parser.nextTag();
                                                    break;
                                                case "Day":
                                                    parser.next();
                                                    day = parser.getText();
                                                    parser.nextTag();
                                                    break;
                                                case "Hour":
                                                    parser.next();
                                                    hour = parser.getText();
                                                    parser.nextTag();
                                                    break;
                                                case "Minute":
                                                    parser.next();
                                                    min = parser.getText();
                                                    parser.nextTag();
                                                    break;
                                                case "Second":
                                                    parser.next();
                                                    sec = parser.getText();
                                                    parser.nextTag();
                                                    break;
                                            }
                                        }
                                    }
                                    eventType = parser.next();
                                }
                                // The fields are joined without padding, so month 3 and second 7
                                // appear as -3- and :7; SimpleDateFormat still accepts single
                                // digits when parsing.
                                String currentTimeOfDevice = String.format("%s-%s-%s %s:%s:%s", year,month,day,hour,min,sec);
                                SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // The device's fields are read as UTC, so dateUTC holds the right
                                // instant whatever the phone's zone is.
                                dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

                                Date dateUTC = dateFormatUTC.parse(currentTimeOfDevice);

                                // The same formatter, switched to the local zone, produces local
                                // wall-clock text, and Timestamp.valueOf reads that back in the
                                // local zone, so getTime gives the same epoch milliseconds as
                                // dateUTC.
                                dateFormatUTC.setTimeZone(TimeZone.getDefault());

                                Timestamp timestamp = Timestamp.valueOf(dateFormatUTC.format(dateUTC));

                                // The third argument is the device time in epoch milliseconds;
                                // this is the only path that passes a value.
                                listener.onOnvifRequestFinishListener("GetCurrentTime",response.code(),timestamp.getTime());

                            } catch (XmlPullParserException e) {
                                // Parse and read errors, here and in the catches below, are only
                                // printed, and the listener gets no call for this request.
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } finally {
                                // The body is closed both on success and on every caught error.
                                response.body().close();
                            }
                        }else if (response.code()==401 && !challenged && response.headers().get("WWW-Authenticate") != null){
                            Log.d("BODY", response.headers().get("WWW-Authenticate"));
                            // The digest URI is the fixed device_service path, not the address
                            // from the service map that the request used.
                            OnvifDigestInformation information = new OnvifDigestInformation("/onvif/device_service",response.headers().get("WWW-Authenticate"));

                            // The first 401 starts a fresh instance carrying a header built from that
                            // response's challenge; a 401 to that answer ends the request.
                            OnvifDeviceGetCurrentTime retry = new OnvifDeviceGetCurrentTime(onvifRequest,listener,information.getAuthorizationHeader());
                            // Set before start so that the retry's callback sees it; the retry
                            // reuses the same request client and listener.
                            retry.challenged = true;
                            retry.start();
                        }else if (response.code()==401){
                            // Reached for a second 401, or for a first 401 with no
                            // WWW-Authenticate header; the value argument is null.
                            listener.onOnvifRequestFinishListener("GetCurrentTime",response.code(),null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        listener.onOnvifRequestFinishListener("GetCurrentTime",-1,null);
                    }
                });

    }
}
