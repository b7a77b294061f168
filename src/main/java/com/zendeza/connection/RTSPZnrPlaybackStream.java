/*
 * Plays recorded video and audio over RTSP through one native ActiStream handle, shared by three
 * worker threads and a timer. GetFrameRunnable connects the handle at currentTime and pulls
 * frames, and DecodeRunnable decodes them into two alternating bitmaps that it hands to the
 * listeners. AudioDecodeRunnable feeds an AudioTrack, and TimeOutTaskZNR runs every 300 ms to
 * check recording coverage, move the clock through gaps and report timeouts. Seeking, rate changes
 * and ZNR URL results set isRTSPReConnect, which halts frame fetching and decoding until a new
 * session starts. start() launches everything once; stop() clears isStart, after which
 * GetFrameRunnable waits for the other two threads and frees the handle.
 */
package com.zendeza.connection;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ProductInfo;
import acti.data.struct.RTSPPlaybackStreamParameter;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.stream.ActiStream;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrGetLiveViewURLAction;

import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.zendeza.data.UrlManager;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnActionFinishedListener so that the ZNR playback URL request started in
 * startZnrStreamUrlAction reports back through onFinished.
 */
public class RTSPZnrPlaybackStream extends Stream implements IPlayback, OnActionFinishedListener {
    /**
     * Last status sent to ConnectStatusChangeListener; most paths compare against it first, so a
     * status is announced once per change.
     */
    private OnConnectStatusChangeListener.ConnectStatus status;
    private ActiStream stream;
    /**
     * Native stream handle from initRTSPPreview, passed to every ActiStream call; exit(handle)
     * runs last, after both worker threads have been joined.
     */
    private ByteBuffer handle;
    /**
     * Double buffer: decode writes into bitmapBuf[bitmapIndex], then the index flips, so
     * (bitmapIndex + 1) % 2 holds the frame shown last.
     */
    private Bitmap[] bitmapBuf;
    private Thread  decodeThread;
    private Thread  audioThread;
    private int     bitmapIndex;
    /**
     * Playback speed multiplier; 1 is normal speed, and audio is only played at exactly 1.
     */
    private double  playRate;
    byte[] audioOutput;
    private String playFileName;
    /**
     * Run flag for every worker loop and the frame loop; set in start(), cleared in stop().
     */
    private volatile boolean isStart;
    private boolean isMute;
    private volatile boolean isPlay;
    /**
     * Cleared by pause(), stop() or a failed non-playback action result; while false no frames are
     * fetched or decoded.
     */
    private volatile boolean isConnect;
    /**
     * Skips the time-jump check for the first decoded frame after a ZNR URI session is set up.
     */
    private boolean firstShow = true;
    private byte mVideoRotation;
    /**
     * Playback position in epoch milliseconds, written by seek, decode, and the timer while
     * crossing gaps.
     */
    private long currentTime;
    /**
     * Last time handed to TimeChangedListener; resume() replays it to the new listener.
     */
    private long lastCallbackTime;
    /**
     * Wall-clock time of the last shown frame or handled gap; the timer reports loss once this is
     * older than timeout.
     */
    private long lastGetFrameTime;
    /**
     * Far-future cutoff in epoch ms; past it the timer stops advancing through gaps. Stays 0 if
     * parsing fails.
     */
    private long MaxTime;
    private Timer timer;
    /**
     * Timer period in ms, also the base step for moving through gaps: at rate 2 each tick adds 600
     * ms.
     */
    private final long Timer_Period = 300;
    private RTSPPlaybackStreamParameter rtspStreamParameter;
    private OnDataReceivedListener dataReceivedListener;
    private OnConnectStatusChangeListener ConnectStatusChangeListener;
    private OnTimeChangedListener TimeChangedListener;
    private AudioTrack mAudioTrack;
    private final Object audioLock = new Object();
    /**
     * Recording states from DeviceSearchTrackHandler for currentTime and for 2 s later; both start
     * at 1 so frames can show before the first timer tick.
     */
    private volatile byte recordingState;
    private byte nextRecordingState;
    private XmlHandler xmlHandler;
    /**
     * Halts frame fetching and decoding until GetFrameRunnable starts a new streaming session,
     * which clears it.
     */
    private volatile boolean isRTSPReConnect;

    /**
     * Milliseconds without a shown frame before VideoLoss or Disconnection; connectTimeOut 10
     * gives 10000.
     */
    private long timeout;
    /**
     * Counts startStreaming failures with status 503; past 10 the Occupy status is sent and the
     * count restarts.
     */
    private int occupyNum = 0;
    /**
     * Four monitors: [0] data listener and bitmaps, [1] status listener, [2] time listener, [3]
     * currentTime and reconnect flag.
     */
    private Object[] listenerLock;

    public RTSPZnrPlaybackStream(RTSPPlaybackStreamParameter rtspParam) {
        rtspStreamParameter = rtspParam;
        // Threads are only created here; start() starts them, so one instance can be started only
        // once.
        decodeThread = new Thread(new DecodeRunnable());
        audioThread = new Thread(new AudioDecodeRunnable());
        isStart = false;
        stream = new ActiStream();
        // Maps the stored index to a rate: index 3 gives 2.0. The index must be 0 to 5.
        playRate = new double[]{0, 0.5, 1, 2, 4, 8}[DataManager.getInstance().getPlaybackParameter().getPlayRateIndex()];
        this.dataReceivedListener = rtspParam.dataReceivedListener;
        this.ConnectStatusChangeListener = rtspParam.ConnectStatusChangeListener;
        this.TimeChangedListener = rtspParam.TimeChangedListener;
        // The initial rate goes to the native session as a string, such as "1.0".
        handle = stream.initRTSPPreview(rtspParam.account, rtspParam.password, rtspParam.ip, Long.valueOf(rtspParam.rtspPort), 0L, (byte) 0, Short.valueOf(rtspParam.connectTimeOut), String.valueOf(playRate), rtspParam.protocol);
        bitmapBuf = new Bitmap[2];
        bitmapIndex = 0;
        // Reused PCM output buffer; AudioDecodeRunnable zeroes it before each decodeAudio call.
        audioOutput = new byte[32768];
        timeout = Long.valueOf(rtspParam.connectTimeOut) * 1000L;
        listenerLock = new Object[4];
        for (int i = 0; i < listenerLock.length; i++) {
            listenerLock[i] = new Object();
        }
        isMute = false;
        isPlay = false;
        isRTSPReConnect = false;
        isConnect = true;
        recordingState = 1;
        nextRecordingState = 1;
        currentTime = rtspParam.currentTime;
        // A given uri is used as-is; otherwise the path is built from channel and streamId, e.g.
        // streamId 1 with no channel gives "/playback/video1&audio".
        if(rtspParam.uri == null){
            if(rtspParam.channel == null){
                playFileName = "/playback/video" + rtspParam.streamId + "&audio";
            }else{
                playFileName = "/playback/channel"+rtspParam.channel + "&video" + rtspParam.streamId + "&audio";
            }
        }else{
            playFileName = rtspParam.uri;
            ZnrUtil.Log("playback","XXXXXXplayFileNameUri"+playFileName);
        }

        this.mVideoRotation = 0;
        final String format = "yyyy-MM-dd HH:mm:ss SSS";
        SimpleDateFormat simpleDateformat = new SimpleDateFormat(format);
        try {
            // Compared with currentTime in the timer's gap branch.
            MaxTime = simpleDateformat.parse("2099-12-31 23:59:59 999").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBitmapCallBack(boolean result) {

    }

    @Override
    public void setBitmapCallBackAndDecode(boolean result) {

    }

    /**
     * Seeks by setting the time and clearing uri under listenerLock[3], so the ZNR branch fetches
     * a fresh URL for the new position. The reconnect flag halts decoding.
     */
    @Override
    public void setCurrentTime(long time) {
        synchronized (listenerLock[3]) {
            currentTime = time;
            rtspStreamParameter.uri = null;
            isRTSPReConnect = true;
        }
        // Reports No_Content until the next shown frame switches the status back to Success.
        if(status != OnConnectStatusChangeListener.ConnectStatus.No_Content) {
            status = OnConnectStatusChangeListener.ConnectStatus.No_Content;
            if (ConnectStatusChangeListener != null) {
                ConnectStatusChangeListener.onConnectStatusChange(status);
            }
        }
    }

    /**
     * Sets up the codec, then decodes each fetched frame and delivers it only when its timestamp
     * fits the recording state and the previous position.
     */
    private class DecodeRunnable implements Runnable {

        @Override
        public void run() {
            // Retries codec setup until it succeeds or the stream is stopped.
            while (isStart) {
                if (stream.initCodec(handle) == ActiStream.INIT_CODEC_SUUCESS) {
                    break;
                }
                Thread.yield();
            }
            // Bitmaps are allocated only if still running, since the loop can also exit on stop.
            if (isStart) {
                resetBitmap();
            }

            while (isStart) {
                // While any condition fails the loop spins without decoding.
                if (isConnect && isPlay && !isRTSPReConnect) {
                    int result;
                    // Decoding under listenerLock[0] keeps it from overlapping delivery of the
                    // same bitmap in resume() or the timer.
                    synchronized (listenerLock[0]) {
                        if (bitmapBuf[bitmapIndex] != null) {
                            result = stream.decode(bitmapBuf[bitmapIndex], false, handle);
                        } else {
                            result = ActiStream.ERROR_BITMAP;
                        }
                    }
                    if (result == ActiStream.SUCCESS) {
                        mVideoRotation = stream.getVideoRotation(handle);
                        synchronized (listenerLock[3]) {
                            if (!isRTSPReConnect && isPlay) {
                                long lastTime = currentTime;
                                // Combines seconds and microseconds into ms: 1000 s and 250000 µs
                                // give 1000250.
                                currentTime = stream.getFrameTimeSec(handle) * 1000L + stream.getFrameTimeUSec(handle) / 1000L;
                                boolean isSetLiveCurrent=false;
                                // Shows the frame only if both recording states allow it and it is
                                // the first frame or within 8000 ms of the previous time; the
                                // expression gives 8000 at every rate.
                                if ((recordingState == 1) && nextRecordingState != 0 && (firstShow || Math.abs(lastTime - currentTime) <= (playRate == 8 ? playRate : 8) * 1000)) {
                                    firstShow = false;
                                    lastGetFrameTime = System.currentTimeMillis();
                                    synchronized (listenerLock[0]) {
                                        if (dataReceivedListener != null) {
                                            dataReceivedListener.onBitmapReceived(bitmapBuf[bitmapIndex], stream.getStreamId(handle), mVideoRotation);
                                        }
                                    }
                                    synchronized (listenerLock[1]) {
                                        if (ConnectStatusChangeListener != null &&status != OnConnectStatusChangeListener.ConnectStatus.Success) {
                                            status = OnConnectStatusChangeListener.ConnectStatus.Success;
                                            ConnectStatusChangeListener.onConnectStatusChange(status);
                                        }
                                    }
                                    synchronized (listenerLock[2]) {
                                        if (TimeChangedListener != null) {
                                            TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
                                            lastCallbackTime = currentTime;
                                        }
                                    }
                                    // Flips 0 to 1 or 1 to 0, so the frame just shown becomes
                                    // (bitmapIndex + 1) % 2.
                                    bitmapIndex = ++bitmapIndex % 2;
                                } else {
                                    isSetLiveCurrent = true;
                                }
                                // A rejected frame moves the position 2000 ms past the previous
                                // time and requests a new session: lastTime 50000 with a frame at
                                // 70000 gives 52000.
                                if(isSetLiveCurrent){
                                    currentTime=lastTime+2000;
                                    rtspStreamParameter.uri = null;
                                    isRTSPReConnect = true;
                                }
                            }
                        }
                    } else if (result == ActiStream.ERROR_RESOLUTION || result == ActiStream.ERROR_BITMAP) {
                        // A size change or missing buffer reallocates both bitmaps at the stream's
                        // current size.
                        resetBitmap();
                    }
                }
            }

            // Runs only after isStart is cleared; frees codec and bitmaps on this thread.
            stream.codecRelease(handle);
            recycleBitmap();
        }

        /**
         * If the size is not known yet the buffers stay as they are, so a null buffer gives
         * ERROR_BITMAP again and this is retried.
         */
        private void resetBitmap() {
            int width = stream.getWidth(handle);
            int height = stream.getHeight(handle);
            if (width > 0 && height > 0) {
                bitmapBuf[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmapBuf[1] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmapBuf[0].setHasAlpha(false);
                bitmapBuf[1].setHasAlpha(false);
            }
            bitmapIndex = 0;
        }
    }

    /**
     * Runs every Timer_Period ms after a 3 s delay. It updates the recording states and, depending
     * on them, replays the paused frame, clears the view and moves through gaps, or reports
     * timeouts.
     */
    private class TimeOutTaskZNR extends TimerTask {
        @Override
        public void run() {

            //判断此时是否有录像
            if (isConnect) {
                DeviceSearchTrackHandler deviceSearchTrackHandler = DeviceSearchTrackHandler.getInstance();
                if (deviceSearchTrackHandler != null) {
                    // States are looked up by second, for now and 2 s ahead, so a gap just ahead
                    // also counts as a gap.
                    recordingState = deviceSearchTrackHandler.getRecordingState(currentTime / 1000);
                    nextRecordingState = deviceSearchTrackHandler.getRecordingState((currentTime + 2000) / 1000);
                } else {
                    recordingState = 0;
                    nextRecordingState = 0;
                }
                Log.e("playback", currentTime + "----recordingState" + recordingState);
                Log.e("playback", "nextRecordingState" + nextRecordingState);
                // Inside a recording while paused: re-deliver the last shown bitmap and time, and
                // report No_Content if none exists yet.
                if ((recordingState == 1) && nextRecordingState != 0) {
                    if (!isPlay) {
                        synchronized (listenerLock[0]) {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2], true, mVideoRotation);
                            }
                        }
                        lastGetFrameTime = System.currentTimeMillis();
                        synchronized (listenerLock[2]) {
                            if (TimeChangedListener != null) {
                                // Skips repeating the same time to the listener while paused.
                                if (lastCallbackTime != currentTime) {
                                    TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
                                }
                                lastCallbackTime = currentTime;
                            }
                        }
                        if (status != OnConnectStatusChangeListener.ConnectStatus.No_Content && bitmapBuf[(bitmapIndex + 1) % 2] == null) {
                            status = OnConnectStatusChangeListener.ConnectStatus.No_Content;
                            synchronized (listenerLock[1]) {
                                if (ConnectStatusChangeListener != null) {
                                    ConnectStatusChangeListener.onConnectStatusChange(status);
                                }
                            }
                        }
                    }
                } else if (recordingState == 0 || nextRecordingState == 0) {
                    synchronized (listenerLock[0]) {
                        if (dataReceivedListener != null) {
                            dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
                        }
                    }
                    if (status != OnConnectStatusChangeListener.ConnectStatus.No_Content) {
                        status = OnConnectStatusChangeListener.ConnectStatus.No_Content;
                        synchronized (listenerLock[1]) {
                            if (ConnectStatusChangeListener != null) {
                                ConnectStatusChangeListener.onConnectStatusChange(status);
                            }
                        }
                    }

                    if (currentTime < MaxTime) {
                        synchronized (listenerLock[2]) {
                            if (TimeChangedListener != null) {
                                TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
                                lastCallbackTime = currentTime;
                            }
                        }
                        if (isPlay) {
                            synchronized (listenerLock[3]) {
                                currentTime += (long) (playRate * Timer_Period);
                            }
                        }

                    } else {
                        // Past MaxTime the position no longer moves; the listener only hears
                        // onFrameTimeGreater.
                        if (isPlay) {
                            synchronized (listenerLock[2]) {
                                if (TimeChangedListener != null) {
                                    TimeChangedListener.onFrameTimeGreater();
                                }
                            }
                        }
                    }

                    // Gap handling counts as activity, so a long gap does not trigger the timeout
                    // below.
                    lastGetFrameTime = System.currentTimeMillis();

                } else if (recordingState == -1) {
                    if (!isPlay) {
                        synchronized (listenerLock[0]) {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
                            }
                        }
                        if (status != OnConnectStatusChangeListener.ConnectStatus.No_Content) {
                            status = OnConnectStatusChangeListener.ConnectStatus.No_Content;
                            synchronized (listenerLock[1]) {
                                if (ConnectStatusChangeListener != null) {
                                    ConnectStatusChangeListener.onConnectStatusChange(status);
                                }
                            }
                        }

                        synchronized (listenerLock[2]) {
                            if (TimeChangedListener != null) {
                                TimeChangedListener.onFrameTimeChanged(currentTime, false);
                                lastCallbackTime = currentTime;
                            }
                        }

                        lastGetFrameTime = System.currentTimeMillis();
                    }
                }
            }

            // Timeout applies whether or not connected: VideoLoss when connected, else
            // Disconnection plus a reconnect request.
            if (System.currentTimeMillis() - lastGetFrameTime >= timeout) {
                synchronized (listenerLock[0]) {
                    if (dataReceivedListener != null) {
                        dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
                    }
                }
                synchronized (listenerLock[1]) {
                    if (ConnectStatusChangeListener != null && isConnect && status != OnConnectStatusChangeListener.ConnectStatus.VideoLoss) {
                        status = OnConnectStatusChangeListener.ConnectStatus.VideoLoss;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                    } else if (ConnectStatusChangeListener != null && !isConnect && status != OnConnectStatusChangeListener.ConnectStatus.Disconnection) {
                        status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                        isRTSPReConnect = true;
                    }
                }
                // Restarts the clock so the next loss report needs another full timeout.
                lastGetFrameTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Decodes audio in a loop and writes it to mAudioTrack, rebuilding the track when the stream's
     * sample rate differs from the track's.
     */
    private class AudioDecodeRunnable implements Runnable {
        @Override
        public void run() {
            boolean isStartPlay = false;
            while (isStart) {
                // The first pass starts the track made in start(); each pass after a rebuild
                // starts the new one.
                if (!isStartPlay) {
                    mAudioTrack.play();
                    isStartPlay = true;
                }

                Arrays.fill(audioOutput, (byte) 0);
                // Audio is written only when unmuted at rate 1; decodeAudio gets the same flag.
                boolean enable = !isMute && playRate == 1;
                int result = stream.decodeAudio(audioOutput, handle, enable);
                int audioSampleRate = stream.getAudiosamplerate(handle);
                int audioChannelCount = stream.getAudioChannel(handle);
                // a recreated track has to be started again
                if ((audioSampleRate != 0) && mAudioTrack.getSampleRate() != audioSampleRate) {
                    initAudioTrack(audioChannelCount, audioSampleRate, isStartPlay);
                    isStartPlay = false;
                    continue;
                } else if (audioSampleRate == 0 && mAudioTrack.getSampleRate() != 8000) {
                    initAudioTrack(audioChannelCount, 8000, isStartPlay);
                    isStartPlay = false;
                    continue;
                }

                if (result > 0) {
                    if (enable) {
                        // Writes only the number of bytes decodeAudio returned.
                        mAudioTrack.write(audioOutput, 0, result);
                    }
                }
            }
            // Runs after isStart is cleared; the track is freed here rather than in stop().
            mAudioTrack.release();
            mAudioTrack = null;
            stream.audioCodecRelease(handle);
        }
    }

    /**
     * Owns the network session: it connects or reconnects at currentTime, starts streaming and
     * pulls frames until a frame fails, then repeats while running.
     */
    private class GetFrameRunnable implements Runnable {
        @Override
        public void run() {
            while (isStart) {
                // A new session is only opened when connected, playing and inside a recording.
                if (isConnect && isPlay && recordingState == 1) {
                    // Snapshot of the position; if a seek changes currentTime during connect or
                    // start, this attempt is dropped and retried.
                    final long oldTime = currentTime;
                    synchronized (listenerLock[0]) {
                        if (dataReceivedListener != null) {
                            // The picture is cleared and Disconnection reported while a session is
                            // being set up.
                            dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
                        }
                    }

                    if (ConnectStatusChangeListener != null) {
                        status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                    }

                    // ONVIF sessions send the start time in seconds and the rate as replay
                    // parameters.
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Onvif) { //ONVIF
                        stream.setRTSPPlayFileName(handle, playFileName);
                        stream.setParam(handle, "OnvifReplay", "1");
                        stream.setParam(handle, "OnvifRateControl", "1");
                        stream.setParam(handle, "ReplayStartTime", "" + (currentTime / 1000));
                        stream.setParam(handle, "ReplayScale", "" + playRate);
                    } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR) { //ZNR
                        //ZNR playFileName要动态改变   先获取FilePath
                        if (rtspStreamParameter.uri != null) {
                            long startTime = oldTime / 1000;
                            long endTime = (oldTime + 2880 * 2000) / 1000;
                            playFileName = "/c" + rtspStreamParameter.deviceId + "/b" + startTime + "/e" + endTime + "/replay/type0/and/s0/";
                            stream.setRTSPPlayFileName(handle, playFileName);
                            firstShow = true;
                        } else {
                            startZnrStreamUrlAction(oldTime);
                        }
                    }
                    // A failed connect or a moved position disconnects and restarts the outer
                    // loop.
                    if (isStart && (!stream.connect(handle) || oldTime != currentTime)) {
                        stream.disconnect(handle);
                        continue;
                    }

                    // Up to 10 busy (503) failures are retried; after that Occupy is reported, the
                    // count resets and the code continues into the frame loop.
                    if (isStart && (!stream.startStreaming(handle) || oldTime != currentTime)) {
                        if (stream.getStatusCode(handle) == 503) {
                            occupyNum++;
                        }

                        if (occupyNum <= 10) {
                            stream.stopStreaming(handle);
                            stream.disconnect(handle);
                            continue;
                        } else {
                            ConnectStatusChangeListener.onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus.Occupy);
                            occupyNum = 0;
                        }
                    }
                    stream.setUniViewCamera(handle, true);
                    // Clearing the flag here lets decoding resume for the new session.
                    isRTSPReConnect=false;
                    long time = System.currentTimeMillis();
                    // Frames are pulled only while connected, playing and not reconnecting;
                    // otherwise result stays -1.
                    while (isStart) {
                        int result = -1;
                        if (isConnect && isPlay && !isRTSPReConnect) {
                            result = stream.getNextFrame(handle);
                        }

                        if (result == ActiStream.VIDEO_FRAME && (System.currentTimeMillis() - time) >= 1000) {
                            time = System.currentTimeMillis();
                        }

                        // A failed frame ends the session and goes back to the outer loop to
                        // reconnect.
                        if (result == ActiStream.FRAME_FAIL) {
                            occupyNum = 0;
                            // When the failure comes during a reconnect or pause, queued frames
                            // are dropped so no stale frames play.
                            if (isRTSPReConnect || !isPlay) {
                                stream.resetQueue(handle);
                            }
                            stream.stopStreaming(handle);
                            stream.disconnect(handle);
                            break;
                        }
                    }
                }
            }
            // After stop, the session is closed and both worker threads joined before exit
            // releases the handle they use.
            stream.stopStreaming(handle);
            stream.disconnect(handle);
            try {
                audioThread.join();
                decodeThread.join();
            } catch (Exception e) {
            }
            stream.exit(handle);
        }
    }

    @Override
    public void clearHttpQueue() {

    }

    /**
     * Each buffer that is set and not yet recycled is recycled and cleared.
     */
    private void recycleBitmap() {
        if (bitmapBuf[0] != null && !bitmapBuf[0].isRecycled()) {
            bitmapBuf[0].recycle();
            bitmapBuf[0] = null;
        }
        if (bitmapBuf[1] != null && !bitmapBuf[1].isRecycled()) {
            bitmapBuf[1].recycle();
            bitmapBuf[1] = null;
        }
    }

    @Override
    public void start() {
        status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
        isStart = true;
        initAudioTrack(1, 8000, false);
        lastGetFrameTime = System.currentTimeMillis();
        timer = new Timer();
        // First tick after 3000 ms, then every 300 ms.
        timer.schedule(new TimeOutTaskZNR(), 3000, Timer_Period);
        decodeThread.start();
        audioThread.start();
        new Thread(new GetFrameRunnable()).start();
        xmlHandler = new XmlHandler();
    }

    /**
     * Stops the XML handler, timer and audio output, then clears the flags; the threads end their
     * own loops and free native resources.
     */
    @Override
    public void stop() {
        if (xmlHandler != null) {
            xmlHandler.stop();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        // Under audioLock so a track being rebuilt by initAudioTrack is not stopped midway.
        synchronized (audioLock) {
            if (mAudioTrack != null) {
                mAudioTrack.flush();
                mAudioTrack.stop();
            }
        }

        isConnect = false;
        isPlay = false;
        isStart = false;
    }

    /**
     * Only clears isConnect; threads keep running but idle, and after timeout the timer reports
     * Disconnection.
     */
    @Override
    public void pause() {
        isConnect = false;

    }

    /**
     * Swaps in a new listener group and replays state: the last shown bitmap if status is Success,
     * otherwise null, then the status and the last reported time. All three listeners must be
     * non-null.
     */
    @Override
    public void resume(ListenerGroup group) {
        isConnect = true;
        synchronized (listenerLock[0]) {
            dataReceivedListener = group.dataReceivedListener;
            if (status == OnConnectStatusChangeListener.ConnectStatus.Success) {
                dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2], stream.getStreamId(handle), mVideoRotation);
            } else {
                dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle), mVideoRotation);
            }
        }
        synchronized (listenerLock[1]) {
            ConnectStatusChangeListener = group.ConnectStatusChangeListener;
            ConnectStatusChangeListener.onConnectStatusChange(status);
        }
        synchronized (listenerLock[2]) {
            TimeChangedListener = group.TimeChangedListener;
            TimeChangedListener.onFrameTimeChanged(lastCallbackTime, isPlay);
        }
    }

    @Override
    public long getLastCurrentTime() {
        return currentTime;
    }

    @Override
    public void setPlay() {
        isPlay = true;

    }

    @Override
    public void setPause() {
        isPlay = false;
    }

    @Override
    public boolean isPlay() {
        return isPlay;
    }

    /**
     * Removes ".0" before parsing, so "2.0" becomes 2.0 and "0.5" stays 0.5.
     */
    @Override
    public void setPlayMode(String playMode, String playRate) {
        this.playRate = Double.valueOf(playRate.replace(".0", ""));
        // Non-ONVIF servers get the rate on the handle now; ONVIF sends it as ReplayScale on the
        // next connect.
        if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.Onvif) { //非ONVIF
            stream.setRTSPPlayrate(handle, playRate.replace(".0", ""));
        }
        // Requests a new session so the rate takes effect.
        isRTSPReConnect = true;
    }

    @Override
    public void setMute(boolean isMute) {
        this.isMute = isMute;
    }

    /**
     * The old track is released only when release is true. The new buffer is six times the platform
     * minimum.
     */
    private void initAudioTrack(int channelCount, int rate, boolean release) {
        // Held so stop() cannot flush a track while it is being replaced.
        synchronized (audioLock) {
            if (release) {
                mAudioTrack.flush();
                mAudioTrack.stop();
                mAudioTrack.release();
            }
            // Two channels give stereo, any other count mono.
            int channelConfig = (channelCount == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int bufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(channelConfig)
                            .build())
                    .setBufferSizeInBytes(bufferSize * 6)
                    .build();
        }
    }

    /**
     * Requests a ZNR playback URL for a window of oldTime to oldTime + 2880 minutes, in seconds:
     * oldTime 1000000 gives start 1000 and end 173800. It needs xmlHandler from start() and
     * answers through onFinished.
     */
    private void startZnrStreamUrlAction(long oldTime) {
        ZnrGetLiveViewURLAction action = new ZnrGetLiveViewURLAction();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long startTime = oldTime / 1000;
        long endTime = (oldTime + 2880 * 60000L) / 1000;
        ZnrUtil.Log("playback", "startTime:" + startTime);
        ZnrUtil.Log("playback", "startTime:" + df.format(new Timestamp(oldTime)));
        ZnrUtil.Log("playback", "EndTime:" + endTime);
        ZnrUtil.Log("playback", "EndTime:" + df.format(new Timestamp(oldTime + 999999999)));
        String playbackUrl = UrlManager.getInstance().getZNRPlayBackStreamUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, rtspStreamParameter.deviceId, startTime, endTime);
        ZnrUtil.Log("playback", "playbackUrl:" + playbackUrl);
        // Uses the site's login host, port and credentials, and passes this object as the
        // callback.
        action.setParameter(playbackUrl, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword, this, true);
        xmlHandler.start(action);
    }

    /**
     * For a playback URL result, splits the URL on ':' to take the path as the new uri and play
     * file. Any other action result sets isConnect.
     */
    @Override
    public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object result) {
        if (type == XmlHandler.XmlType.ZnrGetPlayBackViewURL) {
            if (isSuccess) {
                ZnrUtil.Log("playback", "XXXXXXplaybackSuccess");
                String url;
                HashMap resultMap = (HashMap) result;

                url = (String) resultMap.get("URL");
                ZnrUtil.Log("playback", "result:" + url);

                String[] subString = url.split(":");
                int partCount = subString.length;


                String rtspPort = null;
                String ip = null;
                String fileName = null;
                // With fewer than three parts fileName stays null, so uri becomes null and the
                // next reconnect requests a URL again.
                if (partCount > 2) {
                    String[] separatorStr = subString[2].split("/");
                    rtspPort = separatorStr[0];
                    ip = subString[1].replace("//", "");
                    fileName = subString[2].replaceFirst(rtspPort, "");
                }

                ZnrUtil.Log("playback", "rtspPort:" + rtspPort);
                ZnrUtil.Log("playback", "ip:" + ip);
                ZnrUtil.Log("playback", "fileName:" + fileName);
                rtspStreamParameter.uri = fileName;
                playFileName = fileName;
                // Requests a new session so GetFrameRunnable builds its path from the new uri.
                isRTSPReConnect = true;
            }
        } else {
            // Any other action type counts as a connection check: true sets isConnect, false or
            // failure clears it.
            if (isSuccess && (Boolean) result) {
                isConnect = true;
            } else {
                isConnect = false;
            }
        }
    }
}
