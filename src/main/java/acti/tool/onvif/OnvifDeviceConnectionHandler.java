/*
 * A lazily created singleton that keeps the camera's host, port, account, password and an
 * authorization string, and builds the Retrofit OnvifRequest service passed to every request
 * object. init must run first, because each request method hands the onvifRequest field to a new
 * request object. Most methods start a new thread per request and return at once, and results
 * arrive later through the listener. PTZ move, zoom and stop are instead queued on one
 * single-thread executor, so they reach the camera in the order they were issued. Some requests
 * receive the stored authorization and others an empty string.
 */
package acti.tool.onvif;

import acti.data.struct.RTSPStreamParameter;
import acti.tool.listener.DeviceConnectedListener;
import acti.tool.listener.OnActionFinishedListener;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Single holder of the connection settings, the Retrofit service and the current authorization. Request
 * methods either start their own thread or queue work on the single executor.
 */
public class OnvifDeviceConnectionHandler {

    public String getAccount() {
        return this.account;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Changes only what later request objects receive. Requests that are already running keep the
     * value they were constructed with.
     */
    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    private static OnvifDeviceConnectionHandler instance;

    private OnvifDeviceConnectionHandler() {
    }

    String ip;
    String port;
    String account;
    String password;
    /**
     * Assigned by getDeviceMediaProfile and interrupted by stop.
     */
    Thread currentThread;
    private OnvifRequestListener onvifRequestListener;
    OnvifRequest onvifRequest;
    /**
     * Starts empty, so requests that take the stored authorization send an empty value until
     * setAuthorization is called.
     */
    String authorization = "";
    /**
     * Has a single worker thread, so queued PTZ commands run one at a time in submission order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    OnActionFinishedListener onActionFinishedListener;
    private DeviceConnectedListener listener;
    boolean isRunning = false;

    public void setOnActionFinishedListener(
            OnActionFinishedListener onActionFinishedListener) {
        this.onActionFinishedListener = onActionFinishedListener;
    }

    public void setListener(OnvifRequestListener listener) {
        this.onvifRequestListener = listener;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static OnvifDeviceConnectionHandler getInstance() {

        if (instance == null) {
            instance = new OnvifDeviceConnectionHandler();
        }

        return instance;
    }

    /**
     * Rebuilds the Retrofit service on every call and returns it. The stored authorization is not
     * reset, so a newly set device keeps the previous header until setAuthorization replaces it.
     */
    public OnvifRequest init(String ip, String port, String account,
                         String password) {
        this.ip = ip;
        this.port = port;
        this.account = account;
        this.password = password;

        // Connecting waits up to 60 seconds. A read timeout of 0 disables OkHttp's read timeout,
        // so a reply may take any length of time.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS).build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://" + this.ip + ":"+port+"/")
                .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(new Persister(new AnnotationStrategy())))
                .client(httpClient).build();

        onvifRequest = retrofit.create(OnvifRequest.class);
        return onvifRequest;
    }

    public void stop() {

        currentThread.interrupt();
    }

    public void getDeviceServices(OnvifRequestListener listener) {
        new OnvifDeviceGetServices(onvifRequest, listener, "").start();
    }

    public void getDeviceInformation(OnvifRequestListener listener) {
        new OnvifGetDeviceInformation(onvifRequest, listener, "").start();
    }

    public void getDeviceMediaProfile(OnvifRequestListener listener) {
        currentThread = new OnvifDeviceMediaProfile(onvifRequest, listener, account, password, "");
    }

    public void getDeviceStreamUri(OnvifRequestListener listener, String token) {
        new OnvifDeviceStreamUri(onvifRequest, listener, token, "").start();
    }

    public void getDeviceReplayUri(OnvifRequestListener listener, String recordingToken) {
        new OnvifDeviceReplayUri(onvifRequest, listener, authorization, recordingToken).start();
    }

    public void getRecordings(OnvifRequestListener listener) {
        new OnvifDeviceGetRecordings(onvifRequest, listener, authorization).start();
    }

    public void getRecordingInformation(OnvifRequestListener listener, String recToken) {
        new OnvifDeviceRecordingInformation(onvifRequest, listener, authorization, recToken).start();
    }

    /**
     * A stopTime of 0 selects the FindEvents form that has no EndPoint. Otherwise both
     * epoch-second values are converted to UTC ISO text.
     */
    public void findEvents(OnvifRequestListener listener, String recToken, long startTime, long stopTime) {
        if (stopTime == 0) {
            new OnvifDeviceFindEvents(onvifRequest, listener, toUtcIsoTime(startTime), "", recToken).start();
        }
        else {
            new OnvifDeviceFindEvents(onvifRequest, listener, toUtcIsoTime(startTime), toUtcIsoTime(stopTime), "", recToken).start();
        }
    }

    public void getSearchResult(OnvifRequestListener listener, String searchToken) {
        new OnvifDeviceGetSearchResult(onvifRequest, listener, "", searchToken).start();
    }

    public void getCurrentTime(OnvifRequestListener listener, String token) {
        new OnvifDeviceGetCurrentTime(onvifRequest, listener, authorization).start();
    }

    public void getPTZNodes(OnvifRequestListener listener) {
        new OnvifDeviceGetPTZNodes(onvifRequest, listener, "").start();
    }

    /**
     * The direction goes in the slot where ptzMove passes "PanTilt", with empty x and y, and the
     * speed goes in the slot ptzMove uses for z.
     */
    public void ptzZoom(String direction, String speed) {
        executor.execute(new OnvifDevicePTZ(onvifRequest, direction, "", "", speed, authorization));
    }

    public void ptzMove(String x, String y, String z) {
        executor.execute(new OnvifDevicePTZ(onvifRequest, "PanTilt", x, y, z, authorization));
    }

    /**
     * A type of 2 stops zoom, and any other value stops pan/tilt.
     */
    public void ptzStop(int type, String media) {
        if (type == 2) {
            executor.execute(new OnvifDevicePTZStop(onvifRequest, "Zoom", media, authorization));
        }
        else {
            executor.execute(new OnvifDevicePTZStop(onvifRequest, "PanTilt", media, authorization));
        }

    }

    public void getPresets(OnvifRequestListener listener, String media) {
        new OnvifDeviceGetPreset(onvifRequest, listener, media, authorization).start();
    }

    public void getPresetTours(OnvifRequestListener listener, String media) {
        new OnvifDeviceGetPresetTour(onvifRequest, listener, media, authorization).start();
    }

    public void getRelayOutputs(OnvifRequestListener listener) {
        new OnvifDeviceGetRelayOutputs(onvifRequest, listener, authorization).start();
    }

    public void getAudioOutputs(OnvifRequestListener listener) {
        new OnvifDeviceGetAudioOutputs(onvifRequest, listener, authorization).start();
    }

    /**
     * Reports through the listener stored by setListener rather than one passed in. pullMessages
     * does the same.
     */
    public void goToPresets(String media, String presetToken) {
        new OnvifDeviceGoToPreset(onvifRequest, onvifRequestListener, media, presetToken, authorization).start();
    }

    public void operatePresetTour(String media, String presetTourToken, String operation) {
        new OnvifDeviceOperatePresetTour(onvifRequest, media, presetTourToken, operation, authorization).start();
    }

    public void getDigitalInputs(OnvifRequestListener listener) {
        new OnvifDeviceGetDigitalInputs(onvifRequest, listener, authorization).start();
    }

    public void setRelayOutputState(OnvifRequestListener listener, String state) {
        new OnvifDeviceSetRelayOutputState(onvifRequest, listener, state, authorization).start();
    }

    public void createSubscription(OnvifRequestListener listener) {
        new CreatePullPointSubscription(onvifRequest, listener, authorization).start();
    }

    public void unsubscribe(OnvifRequestListener listener) {
        new OnvifDeviceUnsubscribe(onvifRequest, listener, authorization).start();
    }

    public void pullMessages(RTSPStreamParameter rtspStreamParameter) {
        new OnvifDevicePullMessages(onvifRequest, onvifRequestListener, authorization, rtspStreamParameter).start();
    }

    public void setSynchronizationPoint(OnvifRequestListener listener) {
        new SetSynchronizationPoint(onvifRequest, listener, authorization).start();
    }

    /**
     * Example: 86400 seconds becomes 86400000 ms, which formats as "1970-01-02 00:00:00" in UTC
     * and ends as "1970-01-02T00:00:00Z".
     */
    private String toUtcIsoTime(long seconds) {

        Timestamp stamp = new Timestamp(seconds * 1000L);
        SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String gmtTime = gmtDateFormat.format(stamp);
        gmtTime = gmtTime.replace(" ", "T");
        gmtTime = gmtTime.concat("Z");

        return gmtTime;
    }

    /**
     * Returns at once, and Retrofit delivers the result to the callback later.
     */
    public void httpRequest(Callback<ResponseBody> resultMessageCallback, Call<ResponseBody> responseBodyCall) {
        responseBodyCall.enqueue(resultMessageCallback);
    }
}
