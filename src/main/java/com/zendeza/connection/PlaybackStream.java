/*
 * Runs one playback session of recorded video from a server over HTTP, through a native ActiStream
 * handle that the constructor opens on a SyncPlayback URL keyed by a timestamp session id. start()
 * launches three worker threads and a one-second timeout timer. The get-frame thread connects and
 * reads frames, the decode thread turns them into bitmaps in a two-slot buffer, and the audio
 * thread feeds an AudioTrack. Seek, play, pause and play-mode calls send HTTP commands through
 * HttpGetTool, whose results come back through onFinished. While decoding, the decode thread
 * reports frame times and connect status and, when an event listener is set, fetches nearby events
 * through getOSDEvent. Listeners, times, status, the event list and the bitmaps are shared across
 * these threads under four lock objects, and clearing isStart in stop() ends all three loops.
 */
package com.zendeza.connection;

import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.POSEvent;
import acti.data.struct.ParkEvent;
import acti.data.struct.PlateEvent;
import acti.data.struct.PlaybackAction;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;
import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.NetworkListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.POSListener;
import acti.tool.listener.PlateListener;
import acti.tool.parser.AccessEventParser;
import acti.tool.parser.CarParkEventParser;
import acti.tool.parser.NetworkDIOEventParser;
import acti.tool.parser.POSEventParser;
import acti.tool.parser.PlateEventParser;
import acti.tool.stream.ActiStream;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.zendeza.data.UrlManager;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class PlaybackStream extends Stream implements IPlayback,
        OnHttpGetListener {
    /**
     * Random tag appended only to the start and close log lines, so log output from different
     * instances can be told apart.
     */
    private final double instanceId=Math.random();
    // Notify Listeners
    private OnDataReceivedListener dataReceivedListener;
    private OnConnectStatusChangeListener ConnectStatusChangeListener;
    private OnTimeChangedListener TimeChangedListener;
    /**
     * Event listeners: each notify site calls only the first non-null one in its if-else chain, so
     * one kind of event is served at a time.
     */
    private CarParkListener CarParkListener;
    private POSListener POSListener;
    private PlateListener PlateListener;
    private AccessListener AccessListener;
    private NetworkListener networkDIOEventListener;
    /**
     * Holds Cell_Count event slots shown to the event listener, with placeholders whose deviceId
     * is null until results arrive. getOSDEvent shifts entries out at index 0 and appends new ones
     * at the end. Guarded by listenerLock[0].
     */
    private ArrayList<Event> eventlist = new ArrayList<Event>();

    /**
     * Outer listener that receives every command result from onFinished, after this class has
     * handled a failed command itself.
     */
    private OnHttpGetListener OnHttpGetListener;
    // for http command
    private HttpGetTool httpGetTool;
    // for status had been changed
    private ConnectStatus status;
    // timer for check current time for time out
    private Timer timer;
    // connection time out in milliseconds
    private long timeout;

    private String ip;
    private String httpPort;
    private String deviceId;
    private String sourceId;
    private String account;
    private String password;
    private String identify;
    /**
     * Identify value used for the older access door search and for the network DIO search, where
     * identify is used for the other searches.
     */
    private String identify_OldCommand;
    /**
     * Number of slots the decode loop puts into eventlist each time it rebuilds the event window.
     */
    private int Cell_Count;
    /**
     * Target playback time in milliseconds. A seek sets it, and the decode loop copies each
     * decoded frame time into it once bitmap callbacks are on again.
     */
    private long lastCurrentTime;

    /**
     * Wall-clock milliseconds of the last frame activity. TimeOutTask compares it against timeout,
     * and setPlay and start reset it so a fresh start is not treated as a stall.
     */
    private long lastGetFrameTime;
    /**
     * Whole-second start of the last event window fetched, in milliseconds. The value 0 means no
     * window has been fetched since the last seek.
     */
    private long lastGetOSDEventTime;

    private AudioTrack mAudioTrack;
    /**
     * Serialises building, flushing and stopping mAudioTrack between the audio thread and stop().
     */
    private final Object audioLock = new Object();
    private ProductInfo.ServerType serverType;

    /**
     * Passed to every ActiStream call, and used as the monitor around the final stopStreaming in
     * the get-frame thread.
     */
    private ByteBuffer handle;// The pointer address to C++(pu)

    private Bitmap[] bitmapBuf;//Allocate two buffers and swap them for double buffer.
    /**
     * Slot that the next decode writes into. It flips after each successful decode, so
     * (bitmapIndex + 1) % 2 holds the last completed frame.
     */
    private int bitmapIndex;//Bitmap index
    /**
     * Receives each chunk of decoded audio. It is zero-filled before every decodeAudio call and
     * written to the track only up to the returned length.
     */
    private byte[] audioOutput;
    // 0: bitmap and current time, 1: connect status, 2: play state and time listener, 3: bitmap buffer
    private Object[] listenerLock;
    /**
     * Set by a seek so the next event fetch rebuilds the slots with a window reaching five seconds
     * back. Cleared by setPlay and after that fetch.
     */
    private boolean getBack5sec;// check first discover or drag time bar for do it
    private boolean isPlay;
    /**
     * Cleared by a seek so frames from before the new position are not shown. The decode loop
     * turns it back on once a frame lands near lastCurrentTime.
     */
    private boolean canBitmapCallback;
    /**
     * When false, the decode loop skips stream.decode and uses result 1. setPause clears it;
     * setPlay and setCurrentTime set it.
     */
    private boolean canDecode;
    /**
     * The decode and audio threads are created in the constructor and started in start().
     * Thread.start throws IllegalThreadStateException if called twice, so start() can run only
     * once per instance.
     */
    private Thread decodeThread, getFrameThread, audioThread;

    private boolean isMute;

    /**
     * Last time handed to TimeChangedListener. Step mode compares against it so the reported time
     * does not move backwards, and resume replays it.
     */
    private long lastCallbackTime;
    /**
     * Millisecond value of 2099-12-31 23:59:59.999 in the default time zone. Frame times at or
     * past it skip the normal handling and raise onFrameTimeGreater while playing.
     */
    private long MaxTime;

    /**
     * Loop flag for the three worker threads and the timeout task. It is volatile because it is
     * written on the caller's thread and read on those threads.
     */
    private volatile boolean isStart = false;
    private byte mVideoRotation;
    /**
     * True while the get-frame thread is inside its inner read loop. During codec init, the decode
     * loop uses it to choose between result 1 and ERROR_NO_CONTENT.
     */
    private boolean isConnect;
    /**
     * Set by every seek and cleared once a decoded frame falls within tolerance of the target.
     * While it is set, callbacks are re-enabled only by that match.
     */
    private boolean isCheckTime;

    /**
     * Milliseconds since the epoch, as a string. It goes into the stream URL as syncsession and
     * into every command URL, tying the commands to this stream.
     */
    private String session;
    /**
     * Indexed by the stored play-rate index. Index 2 is "1.0", the one rate the get-frame thread
     * does not resend after connecting.
     */
    private String[] playRateArray = { "f", "0.5", "1.0", "2.0", "4.0", "8.0" };
    private String playRate;
    ExecutorService service = Executors.newFixedThreadPool(3);

    /**
     * Native stream wrapper. Every call on it passes handle.
     */
    private final ActiStream stream;

    /**
     * Builds the native stream handle and the two worker threads, which are not started yet, and
     * copies listeners and connection settings from the parameter. It also derives the timeout,
     * MaxTime and the starting play rate. Nothing connects until start().
     */
    public PlaybackStream(PlaybackStreamParameter parameter) {
        // The same session value must appear in the stream URL and in all later command URLs.
        this.session = String.valueOf(System.currentTimeMillis());

        decodeThread = new Thread(new DecodeRunnable());
        audioThread = new Thread(new AudioDecodeRunnable());

        stream = new ActiStream();

        // Notify Listeners
        this.dataReceivedListener = parameter.dataReceivedListener;
        this.ConnectStatusChangeListener = parameter.ConnectStatusChangeListener;
        this.TimeChangedListener = parameter.TimeChangedListener;

        this.CarParkListener = parameter.CarParkListener;
        this.POSListener = parameter.POSListener;
        this.PlateListener = parameter.PlateListener;
        this.AccessListener = parameter.AccessListener;
        this.networkDIOEventListener = parameter.networkDIOEventListener;

        this.OnHttpGetListener = parameter.OnHttpGetListener;

        this.ip = parameter.ip;
        this.httpPort = parameter.httpPort;
        this.deviceId = parameter.deviceId;
        this.sourceId = parameter.sourceId;
        this.account = parameter.account;
        this.password = parameter.password;
        this.lastCurrentTime = parameter.currentTime;
        this.identify = parameter.identify;
        this.identify_OldCommand = parameter.identify_OldCommand;
        this.Cell_Count = parameter.Cell_Count;

        // Server type captured once here. Other checks below still query DataManager each time.
        serverType = DataManager.getInstance().getProductInfo().getProduct();

        // Opens the sync playback stream for this device. The session id lets the later Play,
        // Pause and SetCurrentTime commands address this stream.
        String playbackUrl = "/Media/SyncPlayback" + "?deviceid="
                + parameter.deviceId + "&syncsession=" + session;
        /*CMS+連線local*/
        if ((DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS)
                && DataManager.getInstance().getSitesListData().isLocal.equals("true")) {
            // A CMS site reached locally takes its SSL choice from the source's UseSSL field ("1"
            // gives 1L, anything else 0L). Every other case uses the site-wide isSSL flag.
            Source source = DataManager.getInstance().getSource(sourceId);
            handle = stream.initHttpPreview(account, password, ip,
                    playbackUrl, Long.valueOf(httpPort),
                    Short.valueOf(parameter.connectTimeOut), true,source.getUseSSL().equals("1") ? 1l : 0l);
        }
        else {

            handle = stream.initHttpPreview(account, password, ip,
                    playbackUrl, Long.valueOf(httpPort),
                    Short.valueOf(parameter.connectTimeOut), true,DataManager.getInstance().getSitesListData().isSSL ? 1l : 0l);
        }

        // Both slots start null and are filled by resetBitmap once the codec reports a size.
        this.bitmapBuf = new Bitmap[2];
        this.bitmapIndex = 0;
        this.audioOutput = new byte[32768];

        // One monitor per role, as the comment on the field describes. The decode loop nests them
        // as 0, then 2, then 1.
        listenerLock = new Object[4];


        for (int i = 0; i < listenerLock.length; i++) {
            listenerLock[i] = new Object();
        }

        this.isPlay = false;
        this.canBitmapCallback = true;
        this.canDecode = true;
        // The connect timeout is given in seconds as a string and converted to milliseconds here,
        // e.g. "10" gives 10000. A non-numeric value throws NumberFormatException.
        this.timeout = Long.parseLong(parameter.connectTimeOut) * 1000L;
        this.isMute = false;
        this.mVideoRotation = 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss SSS");
        try {
            // The fixed string matches the pattern. If parsing did fail, the exception would only
            // be printed and MaxTime would keep its default of 0.
            Date d = dateFormat.parse("2099-12-31 23:59:59 999");
            MaxTime = d.getTime();
        } catch (ParseException e) {

            e.printStackTrace();
        }

        // Starting rate read from the stored index. An index outside 0..5 throws
        // ArrayIndexOutOfBoundsException.
        playRate = playRateArray[DataManager.getInstance()
                .getPlaybackParameter().getPlayRateIndex()];
    }

    /*
     * Called when User want to drag time bar
     */
    @Override
    public void setCurrentTime(long currentTime) {

        // Set before taking the lock, so the decode loop can start waiting for a frame near the
        // new target on its next pass.
        isCheckTime = true;
        // Taken under listenerLock[0] so the decode loop cannot copy a frame time into
        // lastCurrentTime, or read the event list, halfway through a seek.
        synchronized (listenerLock[0]) {

            // A value of -1 keeps the stored target, so the command resends the current position.
            // The get-frame thread uses this after each reconnect.
            if (currentTime != -1) {
                this.lastCurrentTime = currentTime;
            }
            // Callbacks stay off until the decode loop sees a frame within tolerance of the
            // target, which hides frames from the old position.
            setBitmapCallBack(false);
            // Drops queued frames from before the seek.
            stream.resetQueue(handle);
            // BKS servers and locally reached CMS sites get the URL without a source id. Remote
            // CMS sites include sourceId.
            String httpUrl = serverType == ServerType.BKS
                    || (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && DataManager
                    .getInstance().getSitesListData().isLocal.equals("true")) ? UrlManager
                    .getInstance().getPBSetCurrentTimeUrl(ip, httpPort,
                            session, String.valueOf(lastCurrentTime), null)
                    : UrlManager.getInstance().getPBSetCurrentTimeUrl(ip,
                    httpPort, session,
                    String.valueOf(lastCurrentTime),
                    sourceId);

            // A remote CMS site uses the SSL-aware overload, passing its site isSSL flag. Every
            // other case uses the plain overload.
            if ((DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && !DataManager
                    .getInstance().getSitesListData().isLocal.equals("true"))
            ) {

                if( DataManager.getInstance().getSitesListData().isSSL) {
                    executeHttp(true, httpUrl, account, password, String
                            .valueOf(PlaybackAction.Playback_SetCurrentTime));
                }
                else{
                    executeHttp(false, httpUrl, account, password, String
                            .valueOf(PlaybackAction.Playback_SetCurrentTime));
                }
            } else {
                executeHttp(httpUrl, account, password, String
                        .valueOf(PlaybackAction.Playback_SetCurrentTime));
            }
            // Decoding resumes even when paused, so the frame at the new position can be shown.
            canDecode = true;

            // Clean eventList

            if (CarParkListener != null || POSListener != null
                    || AccessListener != null || PlateListener != null || networkDIOEventListener!= null ) {
                // Zero with getBack5sec makes the decode loop rebuild the slots and fetch a fresh
                // window around the new time. Emptying eventlist also makes getOSDEvent discard a
                // search that was already running.
                lastGetOSDEventTime = 0;
                getBack5sec = true;
                eventlist.clear();
                // A null list tells the first listener set to clear what it shows.
                if (CarParkListener != null) {
                    CarParkListener.onCarParkEventReceived(null);
                } else if (POSListener != null) {
                    POSListener.onPOSEventReceived(null);
                } else if (AccessListener != null) {
                    AccessListener.onAccessListenerEventReceived(null);
                } else if (PlateListener != null) {
                    PlateListener.onPlateEventReceived(null);
                }else if (networkDIOEventListener != null) {
                    networkDIOEventListener.onNetworkDIOReceived(null);
                }

            }
        }
    }

    @Override
    public long getLastCurrentTime() {
        // Read under lock 0 because the decode thread writes this field.
        synchronized (listenerLock[0]) {
            return lastCurrentTime;
        }
    }

    @Override
    public void setPlay() {

        // Restarts the timeout clock so the first timer tick after resuming does not count the
        // paused time as a stall.
        lastGetFrameTime = System.currentTimeMillis();
        synchronized (listenerLock[2]) {
            isPlay = true;
            // Cancels any pending five-second look-back, so the decode loop falls back to its
            // rolling window while playing.
            getBack5sec = false;
        }
        String httpUrl = null;
        String requestSourceId = null;
        // The same source-id rule as the seek URL: null for BKS or a local CMS site, sourceId
        // otherwise.
        requestSourceId = serverType == ServerType.BKS
                || (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && DataManager
                .getInstance().getSitesListData().isLocal.equals("true")) ? null
                : sourceId;

        httpUrl = UrlManager.getInstance().getPBPlayUrl(ip, httpPort, session,
                requestSourceId);

        // At rate "f", play becomes a single step-next request, and the local frame queue is
        // emptied before it is sent.
        if (playRate != null && playRate.equals("f")) {
            clearStreamQueue();
            httpUrl = UrlManager.getInstance().getPBStepNextUrl(ip, httpPort,
                    session, requestSourceId);
        }
        // A remote CMS site with isSSL set uses the SSL overload. Every other case uses the plain
        // overload.
        if ((DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS
                && !DataManager.getInstance().getSitesListData().isLocal.equals("true"))
                ) {

            if(DataManager.getInstance().getSitesListData().isSSL){
                executeHttp(true, httpUrl, account, password, String
                        .valueOf(PlaybackAction.Playback_Play));
            }else {
                executeHttp(httpUrl, account, password, String
                        .valueOf(PlaybackAction.Playback_Play));
            }
        } else {
            executeHttp(httpUrl, account, password, String
                    .valueOf(PlaybackAction.Playback_Play));
        }
        // Re-enables decoding, which setPause turned off.
        canDecode = true;
    }

    /**
     * Turns native decoding and the bitmap callback flag on or off together. setBitmapCallBack
     * below changes only the flag.
     */
    @Override
    public void setBitmapCallBackAndDecode(boolean canBitmapCallback) {
        stream.setEnableDecode(canBitmapCallback, handle);
        this.canBitmapCallback = canBitmapCallback;
    }

    @Override
    public void setBitmapCallBack(boolean canBitmapCallback) {
        this.canBitmapCallback = canBitmapCallback;
    }

    @Override
    public void clearHttpQueue() {
        if (httpGetTool != null) {
            httpGetTool.clearQueue();
        }
    }

    public void clearStreamQueue() {
        stream.resetQueue(handle);
    }

    @Override
    public void setPause() {

        // Stops decode calls before the pause command is sent, so the last shown frame stays in
        // place.
        canDecode = false;
        synchronized (listenerLock[2]) {
            isPlay = false;
        }
        // The same source-id rule as setPlay and the seek command.
        String SourceId = serverType == ServerType.BKS
                || (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && DataManager
                .getInstance().getSitesListData().isLocal.equals("true")) ? null
                : sourceId;

        String httpUrl = UrlManager.getInstance().getPBPauseUrl(ip, httpPort,
                session, SourceId);
        if ((DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS
                && !DataManager.getInstance().getSitesListData().isLocal.equals("true"))){
            if(DataManager.getInstance().getSitesListData().isSSL){

                executeHttp(true, httpUrl, account, password, String
                        .valueOf(PlaybackAction.Playback_Pause));
            }else{
                executeHttp(httpUrl, account, password, String
                        .valueOf(PlaybackAction.Playback_Pause));
            }

        } else {
            executeHttp(httpUrl, account, password, String
                    .valueOf(PlaybackAction.Playback_Pause));
        }
    }

    @Override
    public boolean isPlay() {
        // Read without a lock. Writers change it under listenerLock[2].
        return isPlay;
    }

    @Override
    public void setPlayMode(String PlayDirection, String PlayRate) {

        // Stored before the command is sent, so the decode loop's tolerance and step-mode checks
        // use the new rate at once.
        playRate = PlayRate;
        String httpUrl = null;
        String BKS_CMS_sourceId = null;
        BKS_CMS_sourceId = serverType == ServerType.BKS
                || (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && DataManager
                .getInstance().getSitesListData().isLocal.equals("true")) ? null
                : sourceId;

        httpUrl = UrlManager.getInstance().getPBSetPlayModeUrl(ip, httpPort,
                session, PlayDirection, PlayRate, BKS_CMS_sourceId);
        // The step rate is stored locally as "f" but sent to the server as "F".
        if (PlayRate.equals("f")) {
            httpUrl = UrlManager.getInstance().getPBSetPlayModeUrl(ip,
                    httpPort, session, PlayDirection, "F", BKS_CMS_sourceId);
        }
        // A remote CMS site uses the SSL-aware overload, passing its site isSSL flag. Every other
        // case uses the plain overload.
        if ((DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && !DataManager
                .getInstance().getSitesListData().isLocal.equals("true"))
        ) {

            if(DataManager.getInstance().getSitesListData().isSSL){

                executeHttp(true, httpUrl, account, password, String
                        .valueOf(PlaybackAction.Playback_Set_PlayRate));
            }
            else{
                executeHttp(false, httpUrl, account, password, String
                        .valueOf(PlaybackAction.Playback_Set_PlayRate));
            }
        } else {
            executeHttp(httpUrl, account, password, String
                    .valueOf(PlaybackAction.Playback_Set_PlayRate));
        }
    }

    /**
     * Gets the shared HttpGetTool on first use and registers this object as its listener. It then
     * queues the request as url, account, password and action code; the action code comes back as
     * the command in onFinished.
     */
    private void executeHttp(String httpUrl, String account, String password,
                             String functionState) {
        if (httpGetTool == null) {
            httpGetTool = HttpGetTool.getInstance();
            httpGetTool.setOnHttpGetListener(this);
        }

        httpGetTool.execute(new String[] { httpUrl, account, password, functionState });
    }

    /**
     * Same as the overload above, but passes an SSL flag along with the request.
     */
    private void executeHttp(boolean useSSL,String httpUrl, String account, String password,
                             String functionState) {
        if (httpGetTool == null) {
            httpGetTool = HttpGetTool.getInstance();
            httpGetTool.setOnHttpGetListener(this);
        }

        httpGetTool.execute(useSSL, new String[] { httpUrl, account, password, functionState });
    }

    /**
     * Callback from HttpGetTool for each command. A failed connection blanks the picture and
     * reports Disconnection, and the result is then passed on to the outer listener either way.
     */
    @Override
    public void onFinished(String command, boolean success_connection) {

        // Each listener is notified under the lock that pause() and stop() take to clear it.
        if (!success_connection) {
            synchronized (listenerLock[0]) {
                if (dataReceivedListener != null) {
                    dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
                }
            }
            synchronized (listenerLock[1]) {
                if (ConnectStatusChangeListener != null) {
                    status = ConnectStatus.Disconnection;
                    ConnectStatusChangeListener.onConnectStatusChange(status);
                }
            }
        }
        if (OnHttpGetListener != null) {
            OnHttpGetListener.onFinished(command, success_connection);
        }

    }

    /*
     * Need to be called while start activity
     */
    @Override
    public void start() {
        // Tags the log with instanceId, so it can be matched to the CLOSED line the get-frame
        // thread writes on exit.
        Log.d("PLAYSTREAM","START"+instanceId);
        // Must be true before the threads start, or their loops would exit at once.
        isStart = true;

        // Starts as Disconnection, so the first decoded frame or no-content result triggers a
        // status change.
        status = ConnectStatus.Disconnection;

        // Starts at 8000 Hz mono. The audio thread rebuilds the track when the stream reports
        // another sample rate.
        initAudioTrack(8000, false, 1);
        decodeThread.start();
        audioThread.start();

        // Connects and reads frames. It also joins the other two threads and exits the native
        // handle once isStart goes false.
        getFrameThread = new Thread(new GetFrameRunnable());
        getFrameThread.start();

        // Starts the timeout clock fresh, so the timer does not fire before the first connect.
        lastGetFrameTime = System.currentTimeMillis();
        timer = new Timer();
        // First check runs at once, then every 1000 ms.
        timer.schedule(new TimeOutTask(), 0, 1000L);
    }

    /*
     * Need to be called while stop activity
     */
    @Override
    public void stop() {
        // Cancelled first so no timeout notice fires during teardown.
        timer.cancel();
        timer.purge();

        // Stops pending HTTP commands.
        if (httpGetTool != null)
            httpGetTool.stop();

        // Flushed and stopped under audioLock. The audio thread releases the track after its loop
        // ends.
        synchronized (audioLock) {
            mAudioTrack.flush();
            mAudioTrack.stop();
        }
        // Ends the three worker loops. The get-frame thread then stops streaming, joins the others
        // and exits the handle.
        isStart = false;
        service.shutdownNow();

        // Cleared under the same locks the decode loop holds while notifying, so no callback
        // reaches a listener after stop returns.
        synchronized (listenerLock[0]) {
            dataReceivedListener = null;
        }
        // A final Disconnection is reported only if some other status was the last one sent.
        synchronized (listenerLock[1]) {
            if (ConnectStatusChangeListener != null
                    && status != ConnectStatus.Disconnection) {
                status = ConnectStatus.Disconnection;
                ConnectStatusChangeListener.onConnectStatusChange(status);
            }

            ConnectStatusChangeListener = null;
        }
        synchronized (listenerLock[2]) {
            TimeChangedListener = null;
        }

    }
    /*
     * Need to be called while pause activity
     */
    @Override
    public void pause() {
        /*
         * Release Listeners while activity is paused.
         */
        synchronized (listenerLock[0]) {
            // Drops listeners while the worker threads keep running. networkDIOEventListener and
            // OnHttpGetListener are kept; resume() puts the rest back.
            dataReceivedListener = null;
            CarParkListener = null;
            POSListener = null;
            AccessListener = null;
            PlateListener = null;
        }
        synchronized (listenerLock[1]) {
            ConnectStatusChangeListener = null;
        }
        synchronized (listenerLock[2]) {
            TimeChangedListener = null;
        }

    }

    @Override
    public void setMute(boolean _isMute) {
        // Read by the audio thread. It decides whether decodeAudio produces sound and whether any
        // is written.
        isMute = _isMute;
    }

    /**
     * synchronized, so only one event search runs at a time on this stream. It is called from the
     * decode thread without listenerLock[0], which it takes only to update the event list. Only one
     * kind of event is searched, chosen by
     * which listener is set.
     */
    private synchronized void getOSDEvent(String startTime, String endTime,
                                          boolean isNewFrame) {

        // Stays empty if no event listener is set when the URL is chosen.
        String httpUrl = "";
        String IP = null;
        String Port = null;
        String Account = null;
        String Password = null;
        String isOld = null;
        // With a source id, the search goes to that source's own address and credentials from
        // DataManager. Without one, it uses the stream's own connection settings.
        if (sourceId != null) {
            Source source = DataManager.getInstance()
                    .getSource(sourceId);
            IP = source.getIP();
            Port = source.getHTTPPort();
            Account = source.getAccount();
            Password = source.getPassword();
        } else {
            IP = ip;
            Port = httpPort;
            Account = account;
            Password = password;
        }

        // The search URL comes from the first event listener set, in this order: car park, POS,
        // plate, access, network DIO.
        if (CarParkListener != null) {

            httpUrl = UrlManager.getInstance().getCarParkSearch(IP, Port,
                    identify, startTime, endTime, "101,201,300,301,302,400,500",
                    null);

        } else if (POSListener != null) {
            httpUrl = UrlManager
                    .getInstance()
                    .getPOSSearch(
                            IP,
                            Port,
                            identify,
                            startTime,
                            endTime,
                            "1100,1101,1102,1103,1104,1105,1106,1108,1109,1111,1112,1113,1114,1115,1202,1251,1301,1302,1303,1304,1305,1306,1312,1313,1314,1351,1352",
                            null);
        } else if (PlateListener != null) {

            httpUrl = UrlManager.getInstance().getPlateSearch(IP, Port,
                    identify, startTime, endTime, null, "", "");

        } else if (AccessListener != null) {

            // Cached flag saying whether the access command is the older door form, kept per
            // source on CMS and per server type otherwise. Null means it is not known yet.
            isOld = serverType == ServerType.CMS ? DataManager.getInstance()
                    .getAccessCommandIsOld(sourceId) : DataManager.getInstance()
                    .getAccessCommandIsOld(serverType.toString());
            // A cached "true" goes straight to the door search with identify_OldCommand.
            if (isOld != null && Boolean.valueOf(isOld)) {
                httpUrl = UrlManager
                        .getInstance()
                        .getAccessSearch_DOOR(
                                IP,
                                Port,
                                identify_OldCommand,
                                startTime,
                                endTime,
                                "1002,1101,1102,1103,2000",
                                null);

            } else {
                httpUrl = UrlManager
                        .getInstance()
                        .getAccessSearch(
                                IP,
                                Port,
                                identify,
                                startTime,
                                endTime,
                                "1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000",
                                null);
            }
        }else if (networkDIOEventListener != null) {

            httpUrl = UrlManager.getInstance().getNetworkDIOSearch(IP, Port,
                    identify_OldCommand, startTime, endTime, "101,102");

        }

        // When source connections use SSL, only the leading scheme is switched to https.
        if(UrlManager.UseSSLSourceConnection){
            httpUrl=httpUrl.replaceFirst("^http:","https:");
        }
        ArrayList<Event> buf = null;
        HttpClient httpClient = BaseConnection.getHttpClient(5);
        int statusCode = -1;
        HttpResponse httpResponse = null;
        HttpGet httpRequest = new HttpGet(httpUrl);
        // Replaces the request with one that carries an authentication header for the chosen
        // account.
        httpRequest = (HttpGet) new HttpAuthenticate(httpRequest, Account, Password, true)
                .getAuthHeader();

        // Any exception in the request or parsing leaves buf null, and the event list is then left
        // unchanged.
        try {
            httpResponse = httpClient.execute(httpRequest);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            // Parser chosen by the listener set, in this order: car park, POS, plate, network DIO,
            // access.
            if (CarParkListener != null) {
                CarParkEventParser carParkEventParser = new CarParkEventParser();
                buf = carParkEventParser.parse(httpResponse.getEntity()
                        .getContent());
            } else if (POSListener != null) {
                POSEventParser posEventParser = new POSEventParser();
                buf = posEventParser.parse(httpResponse.getEntity()
                        .getContent());
            } else if (PlateListener != null) {
                PlateEventParser plateEventParser = new PlateEventParser();
                buf = plateEventParser.parse(httpResponse.getEntity()
                        .getContent());
            }else if (networkDIOEventListener != null) {

                NetworkDIOEventParser networkDIOEventParser = new NetworkDIOEventParser();
                buf = networkDIOEventParser.parse(httpResponse.getEntity()
                        .getContent());

            } else if (AccessListener != null) {
                AccessEventParser accessEventParser = new AccessEventParser();
                // A 404 from the newer access search falls back to the door command. If that
                // returns 200 while the flag is unknown, "true" is cached, so later searches go
                // straight to the door form.
                if (statusCode != HttpStatus.SC_NOT_FOUND) {
                    buf = accessEventParser.parse(httpResponse.getEntity()
                            .getContent());
                } else {
                    HttpClient httpClient_OLD_VERSION = BaseConnection
                            .getHttpClient(5);
                    String httpUrl_OLD_VERSION = UrlManager
                            .getInstance()
                            .getAccessSearch_DOOR(
                                    IP,
                                    Port,
                                    identify_OldCommand,
                                    startTime,
                                    endTime,
                                    "1002,1101,1102,1103,2000",
                                    null);
                    HttpGet httpRequest_OLD_VERSION = new HttpGet(
                            httpUrl_OLD_VERSION);
                    httpRequest_OLD_VERSION = (HttpGet) new HttpAuthenticate(
                            httpRequest_OLD_VERSION, Account, Password, true)
                            .getAuthHeader();
                    // Stays -1 if the fallback request throws.
                    int oldVersionStatusCode = -1;
                    try {
                        httpResponse = httpClient_OLD_VERSION
                                .execute(httpRequest_OLD_VERSION);
                        oldVersionStatusCode = httpResponse.getStatusLine()
                                .getStatusCode();
                        accessEventParser = new AccessEventParser();
                        if (oldVersionStatusCode != HttpStatus.SC_NOT_FOUND) {
                            buf = accessEventParser.parse(httpResponse
                                    .getEntity().getContent());
                        }
                        if (oldVersionStatusCode == HttpStatus.SC_OK
                                && isOld == null) {
                            if (serverType == ServerType.CMS) {
                                DataManager.getInstance()
                                        .putAccessCommandIsOld(sourceId,
                                                String.valueOf(true));
                            } else {
                                DataManager
                                        .getInstance()
                                        .putAccessCommandIsOld(
                                                serverType.toString(),
                                                String.valueOf(true));
                            }
                        }
                    } catch (Exception e) {
                        // A failed fallback leaves no results, so the event list is left as it
                        // was.
                        buf = null;
                    }
                }

                // Only a first request that returned 200 caches "false". A request that fell back
                // had status 404, so this does not overwrite the "true" set above.
                if (statusCode == HttpStatus.SC_OK && isOld == null) {
                    if (serverType == ServerType.CMS) {
                        DataManager.getInstance().putAccessCommandIsOld(sourceId,
                                String.valueOf(false));
                    } else {
                        DataManager
                                .getInstance()
                                .putAccessCommandIsOld(serverType.toString(),
                                        String.valueOf(false));
                    }

                }
            }
        } catch (Exception e) {
            buf = null;
        }

        // Results are merged under lock 0, the lock the decode loop holds while it passes
        // eventlist to listeners.
        synchronized (listenerLock[0]) {
        // A seek during the search empties the list, and its results are then dropped.
        if (buf != null && !eventlist.isEmpty()) {
            // For a rebuilt window, each result shifts out one slot from the front and is appended
            // at the back, so the list keeps its length. With 4 slots and 2 results, 2
            // placeholders are followed by the 2 events.
            if (isNewFrame) {
                int size = buf.size();
                for (int i = 0; i < size; i++) {
                    eventlist.remove(0);
                    eventlist.add(buf.get(i));
                }
            } else {
                // For a rolling window, an empty result pushes a null slot in.
                if (buf.size() == 0) {
                    eventlist.remove(0);
                    eventlist.add(null);
                } else {
                    // Otherwise only results with a deviceId are shifted in, and only when
                    // TimeInUTC is less than 1000 ms after startTime. With startTime 14000, an
                    // event at 14500 enters, one at 15200 does not, and earlier ones, having a
                    // negative difference, also enter.
                    for (int i = 0; i < buf.size(); i++) {
                        if (buf.get(i).deviceId != null) {
                            if (Long.valueOf(buf.get(i).TimeInUTC)
                                    - Long.valueOf(startTime) < 1000L) {
                                eventlist.remove(0);
                                eventlist.add(buf.get(i));
                            }
                        }
                    }
                }
            }
        }
        }
    }

    @Override
    public void resume(ListenerGroup listenerGroup) {

        // Restores the listeners dropped by pause() and replays the current state to them: the
        // picture for the current status, the event list, the status and the last reported time.
        synchronized (listenerLock[0]) {
            this.dataReceivedListener = listenerGroup.dataReceivedListener;
            this.CarParkListener = listenerGroup.CarParkListener;
            this.POSListener = listenerGroup.POSListener;
            this.AccessListener = listenerGroup.AccessListener;
            this.PlateListener = listenerGroup.PlateListener;
            this.OnHttpGetListener = listenerGroup.OnHttpGetListener;
            // After a success the index has already flipped, so (bitmapIndex + 1) % 2 is the frame
            // just shown. For example, after slot 0 is written the index becomes 1, and (1 + 1) %
            // 2 = 0.
            if (status == ConnectStatus.Success) {
                this.dataReceivedListener.onBitmapReceived(
                        this.bitmapBuf[(bitmapIndex + 1) % 2], true, mVideoRotation);
            } else if (status == ConnectStatus.No_Content) {
                this.dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
            } else {
                this.dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
            }

            if (CarParkListener != null) {
                CarParkListener.onCarParkEventReceived(eventlist);
            } else if (POSListener != null) {
                POSListener.onPOSEventReceived(eventlist);
            } else if (PlateListener != null) {
                PlateListener.onPlateEventReceived(eventlist);
            } else if (AccessListener != null) {
                AccessListener.onAccessListenerEventReceived(eventlist);
            }
        }
        synchronized (listenerLock[1]) {
            ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
            // Replays the current status to the new listener.
            ConnectStatusChangeListener.onConnectStatusChange(status);
        }
        // Replays the last reported time and play state.
        synchronized (listenerLock[2]) {
            TimeChangedListener = listenerGroup.TimeChangedListener;
            TimeChangedListener.onFrameTimeChanged(lastCallbackTime, isPlay);
        }


    }

    /**
     * Builds a 16-bit PCM streaming track. When release is true, it first flushes, stops and
     * releases the old track under audioLock.
     */
    private void initAudioTrack(int sampleRate, boolean release,
                                int AudioChannel) {
        synchronized (audioLock) {
            if (release) {
                mAudioTrack.flush();
                mAudioTrack.stop();
                mAudioTrack.release();
            }

            // A channel count of 2 gives stereo; any other value gives mono.
            int channelSet = AudioChannel == 2 ? AudioFormat.CHANNEL_OUT_STEREO
                    : AudioFormat.CHANNEL_OUT_MONO;
            // The platform's minimum buffer size for this format is used as the track buffer size.
            int miniBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    channelSet, AudioFormat.ENCODING_PCM_16BIT);

            mAudioTrack = new AudioTrack.Builder()
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setAudioFormat(
                            new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(channelSet)
                                    .build())
                    .setBufferSizeInBytes(miniBufferSize)
                    .build();
        }
    }
    /**
     * Decode loop: it initialises the codec, decodes into the bitmap slots, tracks frame time,
     * fetches event windows, and reports frames, times and status until isStart goes false.
     */
    private class DecodeRunnable implements Runnable{
        @Override
        public void run() {
            int decodeSt;
            // Stays true until initCodec succeeds. While it is true, no decode is attempted.
            boolean h264ResetAble = true;
            // Last frame time seen, in milliseconds. The value 0 means none yet, which suppresses
            // event fetches and most time callbacks.
            long lastTime = 0;
            while (isStart) {
                if (h264ResetAble) {
                    // keep retrying until the codec has been initialised
                    int initSt = stream.initCodec(handle);
                    // Once the codec is ready, old bitmaps are dropped and new ones are sized to
                    // the stream.
                    if (initSt == ActiStream.INIT_CODEC_SUUCESS) {
                        h264ResetAble = false;
                        recycleBitmap();
                        resetBitmap();
                    }
                    // While the codec is initialising, the result is ERROR_NO_CONTENT if the frame
                    // thread is reading, so the waiting state is reported. It is 1 otherwise.
                    decodeSt = !isConnect ? 1 : ActiStream.ERROR_NO_CONTENT;
                    Thread.yield();
                } else if (canDecode) {
                    // Lock 3 keeps resetBitmap and recycleBitmap from swapping a slot during
                    // decode.
                    synchronized (listenerLock[3]) {
                        if (bitmapBuf[bitmapIndex] != null) {
                            decodeSt = stream.decode(
                                    bitmapBuf[bitmapIndex], false, handle);
                        } else {
                            // no bitmap buffer
                            decodeSt = ActiStream.ERROR_BITMAP;
                        }
                    }
                } else {
                    // Decoding is off, after setPause.
                    decodeSt = 1;
                }

                // Converts the frame time to milliseconds: 12 s and 250000 µs give 12000 + 250 =
                // 12250.
                long getFrameTime = stream.getFrameTimeSec(handle) * 1000L
                        + stream.getFrameTimeUSec(handle) / 1000L;

                // no new frame while paused
                if (decodeSt == ActiStream.ERROR_NO_CONTENT && (!isPlay) && lastTime == getFrameTime) {
                    // In this paused, unchanged case lastTime keeps its value. Every other result
                    // updates lastTime to the new frame time.
                    decodeSt = 6;
                } else {
                    lastTime = getFrameTime;
                }

                // Times at or past MaxTime skip all reporting and go to onFrameTimeGreater.
                if (lastTime < MaxTime) {

                    // Events are fetched only when an event listener is set and a frame time is
                    // known.
                    if (((networkDIOEventListener != null
                            || CarParkListener != null || POSListener != null
                            || AccessListener != null || PlateListener != null)
                            && lastTime != 0)) {
                        // Window bounds are chosen under lock 0, but the search runs after the
                        // lock is released.
                        String osdStart = null;
                        String osdEnd = null;
                        boolean osdNewFrame = false;
                        synchronized (listenerLock[0]) {
                            // Rounds down to the whole second: 12345 gives 12000.
                            long osdTime = lastTime / 1000L * 1000L;
                            // Because && binds tighter than ||, the slots are rebuilt when a
                            // pending seek meets a new second, when time went backwards, when
                            // nothing has been fetched yet, or when paused on a new second.
                            if (getBack5sec
                                    && osdTime != lastGetOSDEventTime
                                    || (lastTime - lastGetOSDEventTime < 0)
                                    || lastGetOSDEventTime == 0
                                    || (!isPlay && osdTime != lastGetOSDEventTime)) {
                                // Refills the list with Cell_Count placeholders whose deviceId is
                                // null, of the type the listener expects.
                                eventlist.clear();

                                for (int i = 0; i < Cell_Count; i++) {
                                    Event eve = null;
                                    if (CarParkListener != null) {
                                        eve = new ParkEvent();
                                    } else if (POSListener != null) {
                                        eve = new POSEvent();
                                    } else if (AccessListener != null) {
                                        eve = new AccessEvent();
                                    } else if (PlateListener != null) {
                                        eve = new PlateEvent();
                                    }else if (networkDIOEventListener != null) {
                                        eve = new NetworkDIOEvent();
                                    }
                                    eve.deviceId = null;
                                    eventlist.add(0, eve);
                                }
                                // The first fetch after a seek while playing centres on the seek
                                // target instead of the frame time.
                                if (isPlay && lastGetOSDEventTime == 0) {
                                    osdTime = lastCurrentTime / 1000L
                                            * 1000L;
                                }
                                // The rebuilt window runs from osdTime + 1000 - 5000 to osdTime +
                                // 999. For osdTime 12000 that is 8000 to 12999.
                                String start_time = String.valueOf((osdTime)
                                        + 1000L);
                                String end_time = String.valueOf((osdTime)
                                        + (1000L - 1));
                                osdStart = String.valueOf(Long
                                        .parseLong(start_time)
                                        - 1000L * 5);
                                osdEnd = end_time;
                                osdNewFrame = true;
                                lastGetOSDEventTime = osdTime;
                                getBack5sec = false;
                            } else if (isPlay
                                    && (lastTime - lastGetOSDEventTime) > 1000L) {
                                // While playing, once more than 1000 ms have passed since the last
                                // window start, the next window covers osdTime to osdTime + 4999
                                // (14000 to 18999 for osdTime 14000) and is merged as a rolling
                                // update.
                                String start_time = String.valueOf(osdTime);
                                String end_time = String.valueOf((osdTime)
                                        + (1000L * 5 - 1));
                                osdStart = start_time;
                                osdEnd = end_time;
                                lastGetOSDEventTime = Long.valueOf(start_time);
                            }
                        }
                        // The search runs without lock 0, so a seek or pause is not blocked by a
                        // slow HTTP request.
                        if (osdStart != null) {
                            getOSDEvent(osdStart, osdEnd, osdNewFrame);
                        }
                    }
                    /*
                     * Check and reset canBitmapCallback while drag the time bar.
                     */
                    if (canDecode) {
                        // After a seek, callbacks stay off until a decoded frame lands near the
                        // requested time, so frames from before the seek are not shown. The
                        // tolerance is 5000 ms, or 8000 ms when playRate is "8.0". Once
                        // callbacks are on, lastCurrentTime follows the decoded time.
                        synchronized (listenerLock[0]) {
                            if (!canBitmapCallback) {
                                // With no seek pending, callbacks come straight back on.
                                if (!isCheckTime) {
                                    setBitmapCallBackAndDecode(true);
                                } else if (isCheckTime
                                        && Math.abs(lastTime - lastCurrentTime) <= (playRate
                                        .equals("8.0") ? Double
                                        .parseDouble(playRate) * 1000L
                                        : 1000L * 5)) {
                                    // Example: a target of 60000 and a frame at 57000 differ by
                                    // 3000, which is within 5000, so callbacks resume. At rate
                                    // "8.0" the tolerance is 8.0 × 1000 = 8000.
                                    setBitmapCallBackAndDecode(true);
                                    isCheckTime = false;
                                }
                            } else if (canBitmapCallback && lastTime != 0) {
                                // With callbacks on, the target follows playback, so a later
                                // resend after a reconnect resumes from here.
                                lastCurrentTime = lastTime;
                            }
                        }
                    }

                    /*
                     * Bitmap decoded
                     */
                    if (decodeSt == ActiStream.SUCCESS) {
                        // The timeout clock counts this frame only while playing with callbacks
                        // on, or while paused. This lets a seek in progress time out if no near
                        // frame arrives.
                        if ((isPlay && canBitmapCallback) || !isPlay) {
                            lastGetFrameTime = System.currentTimeMillis();
                        }
                        // The time, bitmap, event and status callbacks all fire under lock 0, so a
                        // listener swap in pause() or resume() cannot interleave with them.
                        synchronized (listenerLock[0]) {
                            synchronized (listenerLock[2]) {
                                if (TimeChangedListener != null) {
                                    // While playing, the frame time is reported. While paused, it
                                    // is reported only within tolerance of the target, otherwise
                                    // the target is. Playing with callbacks off, as after a seek,
                                    // reports the target.
                                    if (isPlay && canBitmapCallback) {
                                        TimeChangedListener
                                                .onFrameTimeChanged(lastTime,
                                                        true);
                                        lastCallbackTime = lastTime;
                                    } else if (!isPlay) {
                                        // Tolerance in milliseconds: 8000 at rate "8.0", 5000
                                        // otherwise.
                                        double check = ((playRate.equals("8.0")) ? Double
                                                .parseDouble(playRate) * 1000L
                                                : 1000L * 5);

                                        if (Math.abs(lastTime - lastCurrentTime) <= check) {
                                            if (playRate.equals("f")
                                                    && lastTime < lastCallbackTime) {
                                                // stepping back frame by frame: keep the last reported time
                                            } else {
                                                TimeChangedListener
                                                        .onFrameTimeChanged(
                                                                lastTime, false);
                                                lastCallbackTime = lastTime;
                                            }
                                        } else {
                                            TimeChangedListener
                                                    .onFrameTimeChanged(
                                                            lastCurrentTime,
                                                            false);
                                            lastCallbackTime = lastCurrentTime;
                                        }
                                    } else {
                                        TimeChangedListener.onFrameTimeChanged(
                                                lastCurrentTime, false);
                                        lastCallbackTime = lastCurrentTime;
                                    }
                                }
                            }
                            // Rotation is read for every frame and passed with each bitmap
                            // callback.
                            mVideoRotation = stream.getVideoRotation(handle);
                            // The bitmap is handed out only after a seek has settled.
                            if (dataReceivedListener != null
                                    && canBitmapCallback) {
                                dataReceivedListener.onBitmapReceived(
                                        bitmapBuf[bitmapIndex], true, mVideoRotation);
                            }
                            // The current event slots go out with every frame.
                            if (CarParkListener != null) {
                                CarParkListener.onCarParkEventReceived(eventlist);
                            } else if (POSListener != null) {
                                POSListener.onPOSEventReceived(eventlist);
                            } else if (AccessListener != null) {
                                AccessListener.onAccessListenerEventReceived(eventlist);
                            } else if (PlateListener != null) {
                                PlateListener.onPlateEventReceived(eventlist);
                            }else if (networkDIOEventListener != null) {
                                networkDIOEventListener.onNetworkDIOReceived(eventlist);
                            }
                            // Success is reported once, and only after callbacks are back on after
                            // a seek.
                            synchronized (listenerLock[1]) {
                                if ((ConnectStatusChangeListener != null)
                                        && (status != ConnectStatus.Success)
                                        && canBitmapCallback) {
                                    status = ConnectStatus.Success;
                                    ConnectStatusChangeListener
                                            .onConnectStatusChange(status);
                                }
                            }
                        }
                        // The slot flips after the callback, so the next decode writes into the
                        // other bitmap while the listener still holds this one.
                        bitmapIndex = (bitmapIndex + 1) % 2;

                    }
                    /*
                     * Decode Failed or no bitmap buffer
                     */
                    else if ((decodeSt == ActiStream.ERROR_RESOLUTION)
                            || (decodeSt == ActiStream.ERROR_BITMAP)) {
                        // Reallocates both bitmaps at the codec's current size, for a resolution
                        // change or a missing buffer.
                        resetBitmap();
                    }
                    /*
                     * No Frame
                     */
                    else if (decodeSt == ActiStream.ERROR_NO_CONTENT) {
                        // Same timeout-clock rule as for a decoded frame.
                        if ((isPlay && canBitmapCallback) || !isPlay) {
                            lastGetFrameTime = System.currentTimeMillis();
                        }
                        synchronized (listenerLock[0]) {
                            synchronized (listenerLock[2]) {
                                if (TimeChangedListener != null) {
                                    // No time is reported until a frame time is known.
                                    if (lastTime != 0) {
                                        if (isPlay && canBitmapCallback) {
                                            TimeChangedListener
                                                    .onFrameTimeChanged(
                                                            lastTime, true);
                                            lastCallbackTime = lastTime;
                                        } else if (!isPlay) {
                                            double check = ((playRate
                                                    .equals("8.0")) ? Double
                                                    .parseDouble(playRate)
                                                    * 1000L
                                                    : 1000L * 5);
                                            if (Math.abs(lastTime
                                                    - lastCurrentTime) <= check) {
                                                TimeChangedListener
                                                        .onFrameTimeChanged(
                                                                lastTime, false);
                                                lastCallbackTime = lastTime;
                                            } else {
                                                TimeChangedListener
                                                        .onFrameTimeChanged(
                                                                lastCurrentTime,
                                                                false);
                                                lastCallbackTime = lastCurrentTime;
                                            }
                                        } else {
                                            TimeChangedListener
                                                    .onFrameTimeChanged(
                                                            lastCurrentTime,
                                                            false);
                                            lastCallbackTime = lastCurrentTime;
                                        }
                                    }
                                }

                            }
                            // A null bitmap with true marks a live connection that has no picture.
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
                            }

                            if (CarParkListener != null) {
                                CarParkListener.onCarParkEventReceived(eventlist);
                            } else if (POSListener != null) {
                                POSListener.onPOSEventReceived(eventlist);
                            } else if (AccessListener != null) {
                                AccessListener.onAccessListenerEventReceived(eventlist);
                            } else if (PlateListener != null) {
                                PlateListener.onPlateEventReceived(eventlist);
                            }else if (networkDIOEventListener != null) {
                                networkDIOEventListener.onNetworkDIOReceived(eventlist);
                            }
                            // No_Content is reported once per change.
                            synchronized (listenerLock[1]) {
                                if ((ConnectStatusChangeListener != null)
                                        && (status != ConnectStatus.No_Content)) {
                                    status = ConnectStatus.No_Content;
                                    ConnectStatusChangeListener
                                            .onConnectStatusChange(status);
                                }
                            }
                        }
                    }
                    /*
                     * End of Stream
                     */
                    else if ((decodeSt == 10)
                            || (playRate.equals("f"))) {
                        // Reached for end of stream, and for any other unmatched result while the
                        // rate is "f", so stepping moves the reported time. Only the time listener
                        // is called here.
                        synchronized (listenerLock[2]) {
                            if (TimeChangedListener != null) {
                                if (lastTime != 0) {
                                    if (isPlay && canBitmapCallback) {
                                        // In step mode, a time earlier than the last reported one
                                        // is skipped, so the time bar does not jump back.
                                        if ((playRate.equals("f")
                                                && lastTime < lastCallbackTime)) {
                                        } else {
                                            TimeChangedListener
                                                    .onFrameTimeChanged(
                                                            lastTime, true);
                                            lastCallbackTime = lastTime;
                                        }
                                    } else if (!isPlay) {

                                        double check = ((playRate
                                                .equals("8.0")) ? Double
                                                .parseDouble(playRate)
                                                * 1000L : 1000L * 5);
                                        if (Math.abs(lastTime
                                                - lastCurrentTime) <= check) {
                                            if ((playRate.equals("f")
                                                    && lastTime < lastCallbackTime)) {
                                            } else {
                                                TimeChangedListener
                                                        .onFrameTimeChanged(
                                                                lastTime, false);
                                                lastCallbackTime = lastTime;
                                            }
                                        } else {
                                            TimeChangedListener
                                                    .onFrameTimeChanged(
                                                            lastCurrentTime,
                                                            false);
                                            lastCallbackTime = lastCurrentTime;
                                        }
                                    } else {
                                        TimeChangedListener.onFrameTimeChanged(
                                                lastCurrentTime, false);
                                        lastCallbackTime = lastCurrentTime;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // While playing past MaxTime, onFrameTimeGreater fires on every pass of the
                    // loop.
                    if (isPlay) {

                        /*
                         * Time OUT Listener
                         */
                        synchronized (listenerLock[2]) {
                            if (TimeChangedListener != null) {

                                TimeChangedListener.onFrameTimeGreater();
                            }
                        }
                    }
                }
            }
            // The codec and bitmaps are released here, after the loop ends. The get-frame thread
            // joins this thread before exiting the handle.
            stream.codecRelease(handle);
            recycleBitmap();
        }

        /**
         * Allocates both slots at the codec's size and restarts at slot 0. With a zero width or
         * height the slots keep their previous contents, which may be null.
         */
        private void resetBitmap() {
            int w = stream.getWidth(handle);
            int h = stream.getHeight(handle);
            synchronized (listenerLock[3]) {
                if (w > 0 && h > 0) {
                    bitmapBuf[0] = Bitmap.createBitmap(w, h,
                            Bitmap.Config.ARGB_8888);
                    bitmapBuf[1] = Bitmap.createBitmap(w, h,
                            Bitmap.Config.ARGB_8888);
                    bitmapBuf[0].setHasAlpha(false);
                    bitmapBuf[1].setHasAlpha(false);
                }
                bitmapIndex = 0;
            }
            /*
             * for handle suddenly resolution change
             */
        }

        /**
         * Recycles and clears both slots under lock 3, so decode cannot use a recycled bitmap.
         */
        private void recycleBitmap() {
            synchronized (listenerLock[3]) {
                if (bitmapBuf[0] != null) {
                    bitmapBuf[0].recycle();
                    bitmapBuf[0] = null;
                }
                if (bitmapBuf[1] != null) {
                    bitmapBuf[1].recycle();
                    bitmapBuf[1] = null;
                }
            }
        }
    }


    /**
     * Audio loop: it decodes audio chunks and writes them to the track, rebuilding the track
     * whenever the stream's sample rate differs from the track's.
     */
    private class AudioDecodeRunnable implements Runnable {

        @Override
        public void run() {

            // Tracks whether the current track has been started. It is cleared after a rebuild so
            // the new track gets play() on the next pass.
            boolean needPlay = false;
            while (isStart) {
                if (!needPlay) {
                    mAudioTrack.play();
                    needPlay = true;
                }
                // Cleared each pass so no leftover samples from an earlier chunk can be written.
                Arrays.fill(audioOutput, (byte) 0);
                // The third argument asks for audio output only when not muted. The return value
                // is the number of bytes filled.
                int length=stream.decodeAudio(audioOutput, handle, !isMute);
                // Sample rate and channel count reported by the stream. A rate of 0 means none is
                // reported.
                int sFreq =stream.getAudiosamplerate(handle);
                int channel =stream.getAudioChannel(handle);
                // A rate change rebuilds the track, e.g. a stream reporting 16000 Hz while the
                // track runs at 8000 Hz.
                if (sFreq != 0 && mAudioTrack.getSampleRate() != sFreq) {
                    initAudioTrack(sFreq, needPlay, channel);
                    // the new track has to be started again
                    needPlay = false;
                } else if (sFreq == 0
                        && mAudioTrack.getSampleRate() != 8000) {
                    // With no rate reported, the track falls back to 8000 Hz.
                    initAudioTrack(8000, needPlay, channel);
                    needPlay = false;
                } else if (length > 0 && !isMute) {
                    // Written only when audio was decoded and not muted.
                    mAudioTrack.write(audioOutput, 0, length);
                }
            }
            // After the loop ends, the track and the audio codec are released.
            mAudioTrack.release();
            mAudioTrack = null;
            stream.audioCodecRelease(handle);

        }

    }

    /**
     * Connection loop: it connects, starts streaming, restores the position and play state, then
     * reads frames until a failure, and reconnects while isStart holds.
     */
    private class GetFrameRunnable implements Runnable{
        @Override
        public void run() {
            while (isStart) {
                // Cleared on each attempt, so the decode loop reports waiting only while the inner
                // loop is reading.
                isConnect = false;
                // A failed connect disconnects and retries on the next pass, with no delay.
                if (isStart && !stream.connect(handle)) {
                    stream.disconnect(handle);

                } else {
                    // Resends the current target time, so a reconnect resumes where playback was.
                    // It also turns callbacks off until a near frame arrives.
                    setCurrentTime(-1l);
                    // If streaming fails to start, the stream is torn down and retried after 500
                    // ms.
                    if (isStart && !stream.startStreaming(handle)) {
                        stream.stopStreaming(handle);
                        stream.disconnect(handle);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // retry on the next round
                        }
                        continue;
                    } else {
                        // Turns native decode and callbacks back on for the new connection.
                        setBitmapCallBackAndDecode(true);
                        int index = DataManager.getInstance()
                                .getPlaybackParameter().getPlayRateIndex();
                        // Index 2 is "1.0". Any other stored rate is sent again as forward
                        // playback.
                        if (index != 2) {
                            setPlayMode("Forward", playRateArray[index]);
                        }
                        // A session that was playing before the reconnect is told to play again.
                        if (isPlay) {
                            setPlay();
                        }
                        while (isStart) {
                            isConnect = true;
                            // Frames are read until FRAME_FAIL. The stream is then torn down and
                            // the outer loop reconnects if isStart still holds.
                            int isGetFrameOrTime = stream.getNextFrame(handle);
                            // -1: stream disconnected
                            if (isGetFrameOrTime == ActiStream.FRAME_FAIL) {
                                Log.d("TTTTTTTT","disconnect");
                                stream.stopStreaming(handle);
                                stream.disconnect(handle);
                                break;

                            }
                        }
                    }
                }
            }
            // Synchronised on handle around the final stopStreaming call.
            synchronized (handle) {
                stream.stopStreaming(handle);
            }
            // Waits for the audio and decode threads to release their codecs before the handle is
            // exited.
            try {
                audioThread.join();
                decodeThread.join();
            }catch (Exception e){

            }
            // Exits the native handle last, after all three threads are done with it.
            stream.exit(handle);
            Log.e("PLAYBACK STREAM","CLOSED"+instanceId);
            
        }

    }

    /**
     * Runs every second. If playing (not stepping) and no frame activity has occurred for timeout
     * ms, it blanks the picture and reports Disconnection.
     */
    private class TimeOutTask extends TimerTask {
        @Override
        public void run() {
            if (isStart) {
                // With a 10000 ms timeout and last activity at time t, the notice fires on the
                // first tick at or after t + 10000.
                if (System.currentTimeMillis() - lastGetFrameTime >= timeout) {
                    // A paused session or step mode does not time out.
                    if (isPlay && !playRate.equals("f")) {
                        synchronized (listenerLock[0]) {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
                            }
                        }
                        synchronized (listenerLock[1]) {
                            if (ConnectStatusChangeListener != null) {
                                status = ConnectStatus.Disconnection;
                                ConnectStatusChangeListener
                                        .onConnectStatusChange(status);
                                Log.e("TIMER", "time out ar");
                                // Streaming is stopped only when a status listener is set. The
                                // get-frame thread then sees the failure and reconnects.
                                stream.stopStreaming(handle);
                            }
                        }
                        // Restarts the clock, so another notice comes no sooner than one more
                        // timeout.
                        lastGetFrameTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }
}
