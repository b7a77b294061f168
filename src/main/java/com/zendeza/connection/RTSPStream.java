/*
 * Plays one RTSP source. The constructor opens a preview handle on ActiStream and sets the request
 * path; start() then launches three worker threads and a one-second watchdog timer.
 * GetFrameRunnable connects, streams and reads frame events, pushing DI, motion and sound states
 * to listeners. DecodeRunnable decodes video into a pair of bitmaps and reports each frame and the
 * Success status, while AudioDecodeRunnable feeds an AudioTrack that it rebuilds when the format
 * changes. The threads share handle, the volatile isStart flag and lastGetFrameTime, and each
 * listener has its own lock in listenerLock, so pause(), resume() and stop() can swap listeners
 * while events arrive.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.RTSPStreamParameter;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.stream.ActiStream;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RTSPStream extends Stream {
    private ActiStream stream;
    RTSPStreamParameter RTSPStreamParameter;
    ExecutorService executor;
    private ConnectStatus status;
    private OnDataReceivedListener dataReceivedListener;
    private OnConnectStatusChangeListener ConnectStatusChangeListener;
    private OnMotionChangedListener motionChangedListener;
    private OnDIChangedListener DIChangedListener;
    private OnSoundDetectedListener SoundDetectedListener;
    private Thread decodeThread;
    /**
     * Native stream handle returned by initRTSPPreview; every ActiStream call in this class takes
     * it, and it is passed to exit only after all three worker threads have finished.
     */
    private ByteBuffer handle;
    /**
     * Volatile because it is written by start() and stop() on the caller's thread and polled by
     * the three worker threads and the timer as their loop condition.
     */
    private volatile boolean isStart;
    /**
     * Two decode targets used in turn: a frame is decoded into bitmapBuf[bitmapIndex], published,
     * and then the index flips, so the next decode writes into the other bitmap.
     */
    private Bitmap[] bitmapBuf;
    private int bitmapIndex;
    private Thread audioThread;
    private AudioTrack mAudioTrack;
    private final Object audioLock = new Object();
    /**
     * Scratch buffer of 8192 bytes for decoded PCM; only the audio thread uses it, and it is
     * zeroed before each decode.
     */
    byte[] audioOutput;
    private Thread frameThread;
    /**
     * Time of the last successful video decode, or of the last watchdog report; TimeOutTask
     * compares it with timeout.
     */
    private long lastGetFrameTime;
    /**
     * Timeout in milliseconds, for example a connectTimeOut of 10 gives 10000.
     */
    private long timeout;
    /**
     * One monitor per listener: index 0 DI, 1 motion, 2 bitmap data, 3 connect status (which also
     * guards status changes), 4 sound.
     */
    private Object[] listenerLock;
    private Timer timer;
    /**
     * True once streaming has started and frames are being read; the watchdog uses it to choose
     * VideoLoss over Disconnection.
     */
    private boolean isConnect;
    private boolean isMute;
    private byte mVideoRotation;
    /**
     * DI input indices that are currently active, in the order in which they became active; it
     * persists across DI events so resume() can replay it.
     */
    private ArrayList<Byte> mDIIndexList;

    public RTSPStream(RTSPStreamParameter RTSPStreamParameter) {
        this.RTSPStreamParameter = RTSPStreamParameter;
        // The threads are only created here. Java allows a Thread to be started once, so start()
        // can run only once for each instance.
        decodeThread = new Thread(new DecodeRunnable());
        audioThread = new Thread(new AudioDecodeRunnable());

        isStart = false;
        stream = new ActiStream();

        executor = Executors.newSingleThreadExecutor();

        this.dataReceivedListener = RTSPStreamParameter.dataReceivedListener;
        this.motionChangedListener = RTSPStreamParameter.motionChangedListener;
        this.DIChangedListener = RTSPStreamParameter.DIChangedListener;
        this.ConnectStatusChangeListener = RTSPStreamParameter.ConnectStatusChangeListener;
        this.SoundDetectedListener = RTSPStreamParameter.SoundDetectedListener;

        stream = new ActiStream();

        if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cloud) {
            // For cloud products the configured streamId is passed and the path is "/channel" plus
            // channel plus uri; for example, channel 3 with uri "/live" gives "/channel3/live",
            // and a null part becomes an empty string.
            handle = stream.initRTSPPreview(RTSPStreamParameter.account, RTSPStreamParameter.password, RTSPStreamParameter.ip, Long.valueOf(RTSPStreamParameter.rtspPort), Long.valueOf(RTSPStreamParameter.controlPort), RTSPStreamParameter.streamId, Short.valueOf(RTSPStreamParameter.connectTimeOut), "", RTSPStreamParameter.protocol);
            String channel = RTSPStreamParameter.channel != null ? "/channel" + RTSPStreamParameter.channel : "";
            String rtspUrl = channel + (RTSPStreamParameter.uri != null ? RTSPStreamParameter.uri : "");
            stream.setRTSPPlayFileName(handle, rtspUrl);
        } else {
            // Other products pass stream id 0 and use only the uri as the path, or an empty path
            // when uri is null.
            handle = stream.initRTSPPreview(RTSPStreamParameter.account, RTSPStreamParameter.password, RTSPStreamParameter.ip, Long.valueOf(RTSPStreamParameter.rtspPort), Long.valueOf(RTSPStreamParameter.controlPort), (byte) 0, Short.valueOf(RTSPStreamParameter.connectTimeOut), "", RTSPStreamParameter.protocol);
            String rtspUrl = (RTSPStreamParameter.uri != null ? "" + RTSPStreamParameter.uri : "");
            stream.setRTSPPlayFileName(handle, rtspUrl);
        }

        bitmapBuf = new Bitmap[2];
        bitmapIndex = 0;
        audioOutput = new byte[1024 * 8];
        this.timeout = Long.valueOf(RTSPStreamParameter.connectTimeOut) * 1000L;
        listenerLock = new Object[5];
        for (int i = 0; i < listenerLock.length; i++) {
            listenerLock[i] = new Object();
        }
        isMute = false;
        mVideoRotation = 0;
        mDIIndexList = new ArrayList<>();
    }

    @Override
    public void start() {
        // isStart must be true before the threads start, because each thread's loop exits at once
        // while it is false.
        isStart = true;
        isConnect = false;
        status = ConnectStatus.Disconnection;
        // The track is built as 8000 Hz mono before the audio thread starts, because that thread
        // calls play() on it immediately; playing is false, so there is no earlier track to
        // release.
        initAudioTrack(1, 8000, false);
        decodeThread.start();
        audioThread.start();
        frameThread = new Thread(new GetFrameRunnable());
        frameThread.start();
        // Sets the timestamp before the timer's first run at delay 0; otherwise the initial zero
        // would look like a long silence and trigger an immediate loss report.
        lastGetFrameTime = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimeOutTask(), 0, 1000);
    }

    /**
     * Tears down without joining: clearing isStart lets each worker loop end, and the frame thread
     * then joins the others and exits the handle.
     */
    @Override
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // Under audioLock so the flush and stop cannot overlap a write or a track rebuild on the
        // audio thread.
        synchronized (audioLock) {
            if (mAudioTrack != null) {
                mAudioTrack.flush();
                mAudioTrack.stop();
            }
        }
        isStart = false;
        // Each listener is cleared under its own lock, so a callback already in progress finishes
        // before the reference is dropped.
        synchronized (listenerLock[0]) {
            this.DIChangedListener = null;
        }
        synchronized (listenerLock[1]) {
            this.motionChangedListener = null;
        }
        synchronized (listenerLock[2]) {
            this.dataReceivedListener = null;
        }
        synchronized (listenerLock[3]) {
            // A live Success state is reported once more as Disconnection before the listener is
            // detached; other states are left unreported.
            if (status == ConnectStatus.Success) {
                status = ConnectStatus.Disconnection;
                if (ConnectStatusChangeListener != null) {
                    ConnectStatusChangeListener.onConnectStatusChange(status);
                }
            }
            this.ConnectStatusChangeListener = null;
        }
        synchronized (listenerLock[4]) {
            this.SoundDetectedListener = null;
        }
    }

    @Override
    public void pause() {
        synchronized (listenerLock[0]) {
            this.DIChangedListener = null;
        }
        synchronized (listenerLock[1]) {
            this.motionChangedListener = null;
        }
        synchronized (listenerLock[2]) {
            this.dataReceivedListener = null;
        }
        synchronized (listenerLock[3]) {
            this.ConnectStatusChangeListener = null;
        }
        synchronized (listenerLock[4]) {
            this.SoundDetectedListener = null;
        }
    }

    @Override
    public void setMute(boolean mute){
        isMute = mute;
    }

    @Override
    public void resume(ListenerGroup listenerGroup) {
        synchronized (listenerLock[0]) {
            this.DIChangedListener = listenerGroup.DIChangedListener;
            byte[] diByte = new byte[mDIIndexList.size()];
            // For Onvif products the active DI indices come from the device model map, using each
            // key whose value is 1, with ByteArrayOutputStream keeping the low byte of the key;
            // other products replay mDIIndexList.
            if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.Onvif) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                for (Map.Entry<Integer, Integer> entry : OnvifDeviceModel.getInstance().getDiStatus().entrySet()) {
                    if (entry.getValue().equals(1)) {
                        outputStream.write(entry.getKey());
                    }
                }
                diByte = outputStream.toByteArray();
            } else {
                for (int i = 0; i < mDIIndexList.size(); i++) {
                    diByte[i] = mDIIndexList.get(i);
                }
            }
            DIChangedListener.onDIChanged(diByte);
        }
        synchronized (listenerLock[1]) {
            this.motionChangedListener = listenerGroup.motionChangedListener;
            byte[] motion = new byte[16];
            Arrays.fill(motion,(byte)0);
            // Motion and PIR are read fresh from the handle into zeroed arrays of 16 and 1 bytes,
            // the same sizes the frame thread uses.
            stream.getAllMD(motion, handle);
            motionChangedListener.onMotionChanged(motion);
            byte[] pir = new byte[1];
            Arrays.fill(pir,(byte)0);
            stream.getPIR(pir, handle);
            motionChangedListener.onPIRChanged(pir);
        }
        synchronized (listenerLock[2]) {
            this.dataReceivedListener = listenerGroup.dataReceivedListener;
            // bitmapIndex has already advanced past the last published frame, so (bitmapIndex + 1)
            // % 2 picks that frame; for example, after decoding into slot 0 the index is 1 and
            // this reads slot 0. Without Success a null bitmap is sent.
            if (status == ConnectStatus.Success)
                dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2], stream.getStreamId(handle), mVideoRotation);
            else
                dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle), mVideoRotation);
        }
        synchronized (listenerLock[3]) {
            this.ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
            this.ConnectStatusChangeListener.onConnectStatusChange(status);
        }
        synchronized (listenerLock[4]) {
            this.SoundDetectedListener = listenerGroup.SoundDetectedListener;
            // The sound state is one byte, so the list is either [0] when it is 1 or empty
            // otherwise; the list is new each time, so the remove branch never finds an entry.
            byte[] data = new byte[1];
            Arrays.fill(data,(byte)0);
            stream.getSoundDetected(data,handle);
            ArrayList<Byte> soundDetectList = new ArrayList<>();
            for(int i = 0;i < data.length ;i++){
                if(data[i] == 1 && !soundDetectList.contains((byte)i)){
                    soundDetectList.add((byte)i);
                }
                else if(data[i] == 0 && soundDetectList.contains((byte)i)){
                    soundDetectList.remove((Byte)((byte)i));
                }
            }
            byte[] dataByte = new byte[soundDetectList.size()];
            for(int i = 0; i< soundDetectList.size();i++){
                dataByte[i] = soundDetectList.get(i);
            }
            SoundDetectedListener.onSoundDetectedChanged(dataByte);
        }
    }

    private class TimeOutTask extends TimerTask {
        /**
         * Runs once a second. When no frame has been decoded for timeout milliseconds, it blanks
         * the picture, clears the sound state and sets the status.
         */
        @Override
        public void run() {
            if (isStart && (System.currentTimeMillis() - lastGetFrameTime) >= timeout) {
                synchronized (listenerLock[2]) {
                    if (dataReceivedListener != null) {
                        dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle),mVideoRotation);
                    }
                }
                synchronized (listenerLock[3]) {
                    // VideoLoss means the stream is connected but silent, Disconnection means no
                    // connection; each is reported only when the status actually changes.
                    if (ConnectStatusChangeListener != null && isConnect && status != ConnectStatus.VideoLoss) {
                        status = ConnectStatus.VideoLoss;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                    } else if (ConnectStatusChangeListener != null && !isConnect && status != ConnectStatus.Disconnection) {
                        status = ConnectStatus.Disconnection;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                    }
                }
                synchronized (listenerLock[4]) {
                    if(SoundDetectedListener != null)
                        SoundDetectedListener.onSoundDetectedChanged(new byte[0]);
                }
                // Resetting the timestamp spaces repeated reports one full timeout apart rather
                // than one a second.
                lastGetFrameTime = System.currentTimeMillis();
            }
        }
    }

    private class GetFrameRunnable implements Runnable {

        @Override
        public void run() {
            while (isStart) {
                isConnect = false;
                // Retries with no delay, calling disconnect after each failed attempt, until a
                // connection succeeds or the stream is stopped.
                while (isStart && !stream.connect(handle)) {
                    stream.disconnect(handle);
                }
                if (isStart && !stream.startStreaming(handle)) {
                    synchronized (listenerLock[3]) {
                        // When streaming cannot start, a status code of 503 is reported as Occupy
                        // without changing status; the handle is then torn down and the outer loop
                        // reconnects.
                        if (stream.getStatusCode(handle) == 503 && ConnectStatusChangeListener != null) {
                            ConnectStatusChangeListener.onConnectStatusChange(ConnectStatus.Occupy);
                        }
                    }
                    stream.stopStreaming(handle);
                    stream.disconnect(handle);
                } else {
                    while (isStart) {
                        isConnect = true;
                        int streamType = stream.getNextFrame(handle);
                        // A failed frame read tears down the session and breaks to the outer loop,
                        // which reconnects; isConnect stays true until that loop resets it.
                        if (streamType == ActiStream.FRAME_FAIL) {
                            stream.stopStreaming(handle);
                            stream.disconnect(handle);
                            break;
                        } else if (streamType == ActiStream.DI_CHANGE) {//IVS_IO_TYPE
                            synchronized (listenerLock[0]) {
                                {
                                    // Reads 17 DI states and applies them to mDIIndexList, adding
                                    // newly set indices and removing cleared ones; for example,
                                    // states 2 and 5 set give [2, 5], and clearing 2 later gives
                                    // [5]. The list is updated even when no listener is attached.
                                    byte[] diStatus = new byte[17];
                                    byte[] diByte;
                                    Arrays.fill(diStatus,(byte)0);
                                    stream.getAllDI(diStatus,handle);
                                    for(int i = 0; i < 17 ; i ++){
                                        if(diStatus[i] == 1 && !mDIIndexList.contains((byte)i)){
                                            mDIIndexList.add((byte)i);
                                        }
                                        else if(diStatus[i] == 0 && mDIIndexList.contains((byte)i)){
                                            // The cast to Byte makes remove drop the matching
                                            // element rather than the element at position i.
                                            mDIIndexList.remove((Byte)((byte)i));
                                        }
                                    }

                                    diByte = new byte[mDIIndexList.size()];

                                    for(int i = 0; i < mDIIndexList.size() ; i ++){
                                        diByte[i] = mDIIndexList.get(i);
                                    }
                                    if (DIChangedListener != null)
                                        DIChangedListener.onDIChanged(diByte);
                                }
                            }
                        } else if (streamType == ActiStream.MOTION_CHANGE) {//IVS_MD_TYPE
                            // Motion and PIR are read only while a listener is attached, so events
                            // during pause() are skipped.
                            synchronized (listenerLock[1]) {
                                if (motionChangedListener != null) {
                                    byte[] motion = new byte[16];
                                    Arrays.fill(motion,(byte)0);
                                    stream.getAllMD(motion, handle);
                                    motionChangedListener.onMotionChanged(motion);
                                    byte[] pir = new byte[1];
                                    Arrays.fill(pir,(byte)0);
                                    stream.getPIR(pir, handle);
                                    motionChangedListener.onPIRChanged(pir);
                                }
                            }
                        } else if (streamType == ActiStream.SOUND_DETECTED) {//IVS_SOUND_DETECT_TYPE
                            synchronized (listenerLock[4]) {
                                if (SoundDetectedListener != null){
                                    byte[] data = new byte[1];
                                    Arrays.fill(data,(byte)0);
                                    stream.getSoundDetected(data,handle);
                                    ArrayList<Byte> soundDetectList = new ArrayList<>();
                                    for(int i = 0;i < data.length ;i++){
                                        if(data[i] == 1 && !soundDetectList.contains((byte)i)){
                                            soundDetectList.add((byte)i);
                                        }
                                        else if(data[i] == 0 && soundDetectList.contains((byte)i)){
                                            soundDetectList.remove((Byte)((byte)i));
                                        }
                                    }
                                    byte[] dataByte = new byte[soundDetectList.size()];
                                    for(int i = 0; i< soundDetectList.size();i++){
                                        dataByte[i] = soundDetectList.get(i);
                                    }
                                    SoundDetectedListener.onSoundDetectedChanged(dataByte);
                                }
                            }
                        } else if(streamType == ActiStream.IVS_CHANGE) { //IVS_CHANGE
                            // IVS changes are only logged.
                            Log.d("TAG", "run: .IVS_CHANGE");
                        }
                    }
                }
            }

            // Runs after isStart clears; the joins make sure the audio and decode threads have
            // released their codecs before exit frees the handle.
            stream.stopStreaming(handle);
            stream.disconnect(handle);

            try {
                audioThread.join();
                decodeThread.join();
            } catch (Exception e) {
                //Do nothing
            }
            stream.exit(handle);
            Log.d("TEST", "Stream end here");
        }
    }

    private class AudioDecodeRunnable implements Runnable {
        /**
         * The outer loop exists so that a rebuilt track is started again: breaking out of the
         * inner loop resets playing, and the next pass calls play() on the new track.
         */
        @Override
        public void run() {
            while (true) {
                boolean playing = false;
                while (isStart) {
                    if (!playing) {
                        mAudioTrack.play();
                        playing = true;
                    }
                    Arrays.fill(audioOutput, (byte) 0);
                    int size = stream.decodeAudio(audioOutput, handle, !isMute);
                    // The rate and channel count are read after every decode, so a format change
                    // in the stream is picked up on the next pass.
                    int samplerate = stream.getAudiosamplerate(handle);
                    int channel = stream.getAudioChannel(handle);
                    // A rate or channel count change rebuilds the track with the stream's channel
                    // count. A rate of 0 falls back to 8000 Hz.
                    if (samplerate != 0 && (mAudioTrack.getSampleRate() != samplerate
                            || (channel == 2) != (mAudioTrack.getChannelCount() == 2))) {
                        // Any channel count other than 2 is treated as mono; for example, an 8000
                        // Hz mono track that meets 16000 Hz with 2 channels is rebuilt as 16000 Hz
                        // stereo.
                        synchronized (audioLock) {
                            initAudioTrack(channel, samplerate, playing);
                        }
                        break;
                    } else if (samplerate == 0 && mAudioTrack.getSampleRate() != 8000) {
                        synchronized (audioLock) {
                            initAudioTrack(channel, 8000, playing);
                        }
                        break;
                    }
                    // While muted, decoded bytes are dropped rather than written, so the track
                    // keeps its format but plays nothing.
                    if (size > 0 && !isMute) {
                        synchronized (audioLock) {
                            mAudioTrack.write(audioOutput, 0, size);
                        }
                    }
                }
                // Reached only after isStart clears; it releases the track and the audio codec and
                // ends the thread.
                if (!isStart) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    stream.audioCodecRelease(handle);
                    break;
                }
            }
        }
    }

    private void initAudioTrack(int channel, int samplerate, boolean playing) {
        // When playing is true the old track is flushed, stopped and released before being
        // replaced; start() passes false because no track exists yet.
        if (playing) {
            mAudioTrack.flush();
            mAudioTrack.stop();
            mAudioTrack.release();
        }
        int channelFormat = channel == 2 ? android.media.AudioFormat.CHANNEL_OUT_STEREO : android.media.AudioFormat.CHANNEL_OUT_MONO;
        // The buffer is four times the platform minimum for this rate and channel layout, with
        // 16-bit PCM.
        int bufsize = android.media.AudioTrack.getMinBufferSize(samplerate, channelFormat, android.media.AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack.Builder()
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(samplerate)
                        .setChannelMask(channelFormat)
                        .build())
                .setBufferSizeInBytes(bufsize * 4)
                .build();
    }

    private class DecodeRunnable implements Runnable {
        @Override
        public void run() {
            // Retries codec setup, yielding between attempts, until it succeeds or the stream is
            // stopped.
            while (isStart && stream.initCodec(handle) != ActiStream.INIT_CODEC_SUUCESS) {
                Thread.yield();
            }
            if (isStart) {
                resetBitmap();
            }
            while (isStart) {
                int result = ActiStream.ERROR_BITMAP;
                // While the buffers are unallocated, for example before the size is known, the
                // result stays ERROR_BITMAP, and resetBitmap is retried on every pass.
                if (bitmapBuf[bitmapIndex] != null) {
                    result = stream.decode(bitmapBuf[bitmapIndex], false, handle);
                }
                if (result == ActiStream.SUCCESS) {
                    mVideoRotation = stream.getVideoRotation(handle);
                    // Refreshing the timestamp on each decoded frame is what keeps TimeOutTask
                    // from reporting a loss.
                    lastGetFrameTime = System.currentTimeMillis();
                    synchronized (listenerLock[2]) {
                        if (dataReceivedListener != null) {
                            dataReceivedListener.onBitmapReceived(bitmapBuf[bitmapIndex], stream
                                    .getStreamId(handle), mVideoRotation);
                        }
                    }
                    synchronized (listenerLock[3]) {
                        // Success is reported once, on the first frame after any other status, and
                        // only while a listener is attached.
                        if (ConnectStatusChangeListener != null && status != ConnectStatus.Success) {
                            status = ConnectStatus.Success;
                            ConnectStatusChangeListener.onConnectStatusChange(status);
                        }
                    }
                    bitmapIndex = (bitmapIndex + 1) % 2;
                } else if (result == ActiStream.ERROR_RESOLUTION || result == ActiStream.ERROR_BITMAP) {
                    resetBitmap();
                }
            }
            stream.codecRelease(handle);
            recycleBitmap();
        }

        private void resetBitmap() {
            recycleBitmap();
            int width = stream.getWidth(handle);
            int height = stream.getHeight(handle);
            
            // When either dimension is not positive, both slots stay null and the index is still
            // reset to 0.
            if (width > 0 && height > 0) {
                bitmapBuf[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmapBuf[1] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmapBuf[0].setHasAlpha(false);
                bitmapBuf[1].setHasAlpha(false);
            }
            bitmapIndex = 0;
        }

        private void recycleBitmap() {
            if (bitmapBuf[0] != null) {
                // Each bitmap is recycled under its own monitor before its slot is cleared to
                // null.
                synchronized (bitmapBuf[0]) {
                    bitmapBuf[0].recycle();
                    bitmapBuf[0] = null;
                }
            }
            if (bitmapBuf[1] != null) {
                synchronized (bitmapBuf[1]) {
                    bitmapBuf[1].recycle();
                    bitmapBuf[1] = null;
                }
            }
        }
    }
}
