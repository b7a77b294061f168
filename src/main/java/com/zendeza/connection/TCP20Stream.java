/*
 * Plays one live camera stream through a native ActiStream handle shared by three worker threads
 * and a timer. The frame thread connects, starts streaming and pulls frames and events (digital
 * input, motion, sound, video analytics). The decode thread turns frames into two alternating
 * bitmaps, and the audio thread plays decoded PCM through an AudioTrack. A once-per-second timer
 * ages latched analytics alerts and reports video loss or disconnection. Listeners are guarded by
 * five lock objects: pause and stop null them, and resume reattaches them and replays current
 * state. The threads are created at construction, so start may run only once, and stop must follow
 * it.
 */
package com.zendeza.connection;

import acti.data.struct.ListenerGroup;
import acti.data.struct.TCP20StreamParameter;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.stream.ActiStream;

import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.zendeza.data.IVSEventTable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the Stream lifecycle (start, stop, pause, resume, setMute) over a single handle;
 * worker threads check isStart to know when to exit.
 */
public class TCP20Stream extends Stream {
    /*===========================external listener interface===============================*/
    private OnDataReceivedListener dataReceivedListener;
    /**
     * After construction, each listener field is read and written only inside its listenerLock
     * entry: index 0 for digital input, 1 for motion, 2 for received data, 3 for connect status,
     * and 4 for both sound and analytics.
     */
    private OnMotionChangedListener motionChangedListener;
    private OnDIChangedListener DIChangedListener;
    private OnConnectStatusChangeListener ConnectStatusChangeListener;
    private OnSoundDetectedListener SoundDetectedListener;
    private OnIVSChangedListener IVSChangedListener;
    /**
     * Started by start(); calling start() a second time would throw IllegalThreadStateException,
     * because a Java Thread cannot be restarted.
     */
    private Thread decodeThread = new Thread(new DecodeRunnable());
    /**
     * The frame thread joins this thread before calling stream.exit, so the handle stays valid
     * until audio decoding ends.
     */
    private Thread audioThread = new Thread(new AudioDecodeRunnable());
    /*========================================================================================*/


    private byte mVideoRotation;
    /**
     * Last reported connection state. The decode thread sets Success, the timer sets VideoLoss or
     * Disconnection, and stop() resets it; resume() replays it to a new listener.
     */
    private OnConnectStatusChangeListener.ConnectStatus status;
    private Timer timer;
    /**
     * isStart is the loop condition of all three threads and is volatile so they see stop() clear
     * it. isConnect is true only while the frame thread is inside its receive loop; the timer uses
     * it to choose between VideoLoss and Disconnection.
     */
    private volatile boolean isStart = false, isConnect;
    private ActiStream stream;
    /**
     * Native handle passed to every ActiStream call, released by stream.exit once the frame thread
     * has joined the other two.
     */
    private ByteBuffer handle;
    /**
     * Two bitmap slots used alternately; bitmapIndex is the slot decoded into next, so slot
     * (bitmapIndex + 1) % 2 holds the last completed frame.
     */
    private Bitmap[] bitmapBuf;
    private int bitmapIndex;
    /**
     * Scratch PCM buffer of 32768 bytes, zeroed and refilled on every decodeAudio call.
     */
    byte[] audioOutput;
    private AudioTrack mAudioTrack;
    /**
     * Serializes use of mAudioTrack between the audio thread and stop(), including rebuilding the
     * track.
     */
    private final Object audioLock = new Object();
    /**
     * timeout is in milliseconds. lastGetFrameTime is refreshed by every decoded frame and by each
     * timeout report.
     */
    private long timeout, lastGetFrameTime;
    /**
     * Five monitors, one per listener group; see the index mapping on the listener fields.
     */
    private Object[] listenerLock;
    private boolean isMute;
    /**
     * Maps an analytics event index to last-alert times per slot (0 means inactive). The frame
     * thread fills it and the timer ages it, both under listenerLock[4].
     */
    private HashMap<Integer, long[]> mIVSEventTimer;
    /**
     * Indices of digital inputs currently at 1, kept across events in insertion order so resume()
     * can replay the state.
     */
    private ArrayList<Byte> mDIIndexList;

    /**
     * Copies the listeners and creates the native handle; no thread runs until start().
     */
    public TCP20Stream(TCP20StreamParameter para) {

        /*======================set listener===============================*/
        dataReceivedListener = para.dataReceivedListener;
        motionChangedListener = para.motionChangedListener;
        DIChangedListener = para.DIChangedListener;
        ConnectStatusChangeListener = para.ConnectStatusChangeListener;
        SoundDetectedListener = para.SoundDetectedListener;
        IVSChangedListener = para.IVSChangedListener;
        /*=================================================================*/


        stream = new ActiStream();

        // The handle returned here is used for the object's whole life and is released only at the
        // end of the frame thread.
        handle = stream.initTCP20Preview(para.account, para.password, para.ip, para.channel,
                Long.valueOf(para.httpPort), Long.valueOf(para.streamingPort), Long.valueOf(para.controlPort),
                Short.valueOf(para.connectTimeOut), para.streamId);
        // Slots stay null until the decode thread learns the frame size from the codec.
        bitmapBuf = new Bitmap[2];

        bitmapIndex = 0;

        audioOutput = new byte[32 * 1024];

        // connectTimeOut is in seconds; for example, 10 gives 10000 ms without a decoded frame
        // before the timer reports a problem.
        timeout = Long.valueOf(para.connectTimeOut) * 1000L;

        // Monitors are created before any thread starts, so every synchronized block finds a
        // non-null lock.
        listenerLock = new Object[5];
        for (int i = 0; i < listenerLock.length; i++) {
            listenerLock[i] = new Object();
        }

        isMute = false;

        // Replaced from the stream on each decoded frame and passed along with every bitmap
        // callback.
        mVideoRotation = 0;

        mDIIndexList = new ArrayList<>();

        mIVSEventTimer = new HashMap<>();
    }

    /**
     * Flags and status are set before the threads start, so each loop sees isStart as true on its
     * first check.
     */
    @Override
    public void start() {
        isStart = true;
        isConnect = false;

        status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;

        // Starts with a mono 8 kHz track; the audio thread rebuilds it once the stream reports a
        // different rate or channel count.
        initAudioTrack(1, 8000, false);

        decodeThread.start();
        audioThread.start();
        new Thread(new GetFrameRunnable()).start();

        // Counts the first timeout from start rather than from an old timestamp; the timer fires
        // immediately, then every 1000 ms.
        lastGetFrameTime = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimeOutTask(), 0, 1000);
    }

    /**
     * Tears down in order: the timer first, so no new timeout ticks are scheduled; then audio
     * output; then isStart, so the workers leave their loops and release the handle themselves;
     * then the listeners, so callbacks still running on worker threads find null and skip.
     */
    @Override
    public void stop() {
        timer.cancel();
        timer.purge();
        // Stopping under audioLock keeps this from interleaving with a write or rebuild on the
        // audio thread.
        synchronized (audioLock) {
            mAudioTrack.flush();
            mAudioTrack.stop();
        }
        isStart = false;

        synchronized (listenerLock[0]) {
            DIChangedListener = null;
        }

        synchronized (listenerLock[1]) {
            motionChangedListener = null;
        }

        synchronized (listenerLock[2]) {
            dataReceivedListener = null;
        }

        synchronized (listenerLock[3]) {
            // Disconnection is reported only if the stream had reached Success; other states are
            // dropped without a callback.
            if (status == OnConnectStatusChangeListener.ConnectStatus.Success) {
                status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;

                if (ConnectStatusChangeListener!=null)
                    ConnectStatusChangeListener.onConnectStatusChange(status);
            }

            ConnectStatusChangeListener = null;
        }

        synchronized (listenerLock[4]) {
            SoundDetectedListener = null;
            IVSChangedListener = null;
        }
    }

    /**
     * Detaches every listener but leaves all threads running, so connection, decoding, status and
     * the digital-input list keep updating for resume() to replay.
     */
    @Override
    public void pause() {
        synchronized (listenerLock[0]) {
            DIChangedListener = null;
        }

        synchronized (listenerLock[1]) {
            motionChangedListener = null;
        }

        synchronized (listenerLock[2]) {
            dataReceivedListener = null;
        }

        synchronized (listenerLock[3]) {
            ConnectStatusChangeListener = null;
        }

        synchronized (listenerLock[4]) {
            SoundDetectedListener = null;
            IVSChangedListener = null;
        }
    }

    @Override
    public void setMute(boolean mute) {
        isMute = mute;
    }

    /**
     * Reattaches listeners and immediately pushes current state to each one. Every listener in lg
     * must be non-null, since each is called here without a check.
     */
    @Override
    public void resume(ListenerGroup lg) {

        synchronized (listenerLock[0]) {
            DIChangedListener = lg.DIChangedListener;

            // The list is copied under listenerLock[0], the same lock the frame thread holds while
            // it updates the list.
            byte[] di = new byte[mDIIndexList.size()];
            for (int i = 0; i < mDIIndexList.size(); i++) {
                di[i] = mDIIndexList.get(i);
            }

            DIChangedListener.onDIChanged(di);
        }


        synchronized (listenerLock[1]) {
            motionChangedListener = lg.motionChangedListener;
            // 16 motion bytes and 1 PIR byte are filled by the stream from its current state, as
            // the frame thread does on a motion event.
            byte[] md = new byte[16];
            Arrays.fill(md, (byte) 0);
            stream.getAllMD(md, handle);
            motionChangedListener.onMotionChanged(md);

            byte[] pir = new byte[1];
            Arrays.fill(pir, (byte) 0);
            stream.getPIR(pir, handle);
            motionChangedListener.onPIRChanged(pir);

        }

        synchronized (listenerLock[2]) {
            dataReceivedListener = lg.dataReceivedListener;
            // Shows the last completed frame when connected. For example, if bitmapIndex is 0,
            // slot 1 is sent; otherwise null is sent so the view shows no picture.
            if (status == OnConnectStatusChangeListener.ConnectStatus.Success)
                dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2], stream.getStreamId(handle), mVideoRotation);
            else
                dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle), mVideoRotation);
        }

        synchronized (listenerLock[3]) {
            ConnectStatusChangeListener = lg.ConnectStatusChangeListener;
            ConnectStatusChangeListener.onConnectStatusChange(status);
        }

        synchronized (listenerLock[4]) {
            SoundDetectedListener = lg.SoundDetectedListener;
            IVSChangedListener = lg.IVSChangedListener;

            // With a one-byte buffer, the array sent is either empty or [0] when byte 0 equals 1.
            byte[] sound = new byte[1];
            Arrays.fill(sound, (byte) 0);
            stream.getSoundDetected(sound, handle);

            ArrayList<Byte> soundDetectList = new ArrayList<>();
            for (int i = 0; i < sound.length; i++) {
                if (sound[i] == 1 && !soundDetectList.contains((byte) i)) {
                    soundDetectList.add((byte) i);
                } else if (sound[i] == 0 && soundDetectList.contains((byte) i)) {
                    soundDetectList.remove(Byte.valueOf((byte) i));
                }
            }
            byte[] dataByte = new byte[soundDetectList.size()];
            for (int i = 0; i < dataByte.length; i++) {
                dataByte[i] = soundDetectList.get(i);
            }
            SoundDetectedListener.onSoundDetectedChanged(dataByte);
        }
    }

    /**
     * Builds a 16-bit PCM track. When isRelease is true, the existing track is flushed, stopped
     * and released first. The new track is not playing, so the audio thread calls play() after
     * each rebuild.
     */
    private void initAudioTrack(int channelOut, int sampleRate, boolean isRelease) {
        if (isRelease) {
            mAudioTrack.flush();
            mAudioTrack.stop();
            mAudioTrack.release();
        }

        // Only 2 selects stereo; any other count, including 0, builds a mono track.
        int channelConFig = channelOut == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConFig,
                AudioFormat.ENCODING_PCM_16BIT
        );

        // The buffer is the platform minimum for this rate and channel mask, which keeps playback
        // latency low.
        mAudioTrack = new AudioTrack.Builder()
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                )
                .setAudioFormat(
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(channelConFig)
                                .build()
                )
                .setBufferSizeInBytes(minBufferSize)
                .build();
    }

    /**
     * True for event types whose alerts arrive as explicit on and off states. These are not
     * latched by the frame thread and are skipped by the timer's aging.
     */
    private boolean hasOnOffEvent(int event) {
        return (
                event == IVSEventTable.QUERY_CROWD_DETECTION_STATUS ||
                        event == IVSEventTable.QUERY_LONG_QUEUE_STATUS ||
                        event == IVSEventTable.QUERY_SMOKE_STATUS ||
                        event == IVSEventTable.QUERY_SHOCK_STATUS ||
                        event == IVSEventTable.QUERY_TRACKING_STATUS ||
                        event == IVSEventTable.QUERY_FIRE_DETECTION_STATUS ||
                        event == IVSEventTable.REQ_CROWD_DETECTION_NOTIFICATIONS ||
                        event == IVSEventTable.REQ_LONG_QUEUE_NOTIFICATIONS ||
                        event == IVSEventTable.REQ_SMOKE_NOTIFICATIONS ||
                        event == IVSEventTable.REQ_SHOCK_NOTIFICATIONS ||
                        event == IVSEventTable.REQ_TRACKING_NOTIFICATIONS
        );
    }

    /**
     * Decodes frames into the two bitmap slots, reports each frame and the first Success, and
     * rebuilds the slots when the frame size changes.
     */
    private class DecodeRunnable implements Runnable {
        @Override
        public void run() {
            int nDecRet;
            // codec_init
            while (isStart && stream.initCodec(handle) != ActiStream.INIT_CODEC_SUUCESS) {
                Thread.yield();
            }

            if (isStart) resetBitmap();

            while (isStart) {
                // A null slot means the size was unknown at the last allocation; treating it as
                // ERROR_BITMAP makes the next step retry allocation.
                if (bitmapBuf[bitmapIndex] != null) {
                    nDecRet = stream.decode(bitmapBuf[bitmapIndex], false, handle);
                } else {
                    nDecRet = ActiStream.ERROR_BITMAP;
                }

                switch (nDecRet) {
                    case ActiStream.SUCCESS: {
                        // Refreshing lastGetFrameTime on every good frame is what keeps the timer
                        // from reporting video loss.
                        mVideoRotation = stream.getVideoRotation(handle);
                        lastGetFrameTime = System.currentTimeMillis();
                        synchronized (listenerLock[2]) {
                            if (dataReceivedListener != null)
                                dataReceivedListener.onBitmapReceived(
                                        bitmapBuf[bitmapIndex],
                                        stream.getStreamId(handle),
                                        mVideoRotation
                                );
                        }

                        synchronized (listenerLock[3]) {
                            // Success is reported once per transition. While paused the listener
                            // is null, so status stays unchanged and the next frame after resume
                            // reports it.
                            if (ConnectStatusChangeListener != null && status != OnConnectStatusChangeListener.ConnectStatus.Success) {
                                status = OnConnectStatusChangeListener.ConnectStatus.Success;
                                ConnectStatusChangeListener.onConnectStatusChange(status);
                            }
                        }

                        // Alternates slots (0, 1, 0, ...) so the next decode writes into the
                        // bitmap the listener did not just receive.
                        bitmapIndex = (bitmapIndex + 1) % bitmapBuf.length;
                        break;
                    }

                    // reallocate the bitmaps for the current frame size
                    case ActiStream.ERROR_RESOLUTION: {
                        resetBitmap();
                        break;
                    }

                    case ActiStream.ERROR_BITMAP: {
                        resetBitmap();
                        break;
                    }
                }
            }

            // Runs only after isStart is cleared; the codec is released before the bitmaps are
            // recycled.
            stream.codecRelease(handle);
            recycleBitmap();
        }

        /**
         * If the codec does not yet report a positive width and height, both slots stay null and
         * the loop retries through ERROR_BITMAP.
         */
        private void resetBitmap() {
            recycleBitmap();
            int w = stream.getWidth(handle);
            int h = stream.getHeight(handle);

            if (w > 0 && h > 0) {
                bitmapBuf[0] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapBuf[1] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapBuf[0].setHasAlpha(false);
                bitmapBuf[1].setHasAlpha(false);
            }
            bitmapIndex = 0;
        }

        /**
         * Locks on each bitmap object before recycling it and nulling its slot.
         */
        private void recycleBitmap() {
            if (bitmapBuf[0] != null) {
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

    /**
     * Decodes audio, rebuilds the track whenever the reported format changes, and writes PCM
     * unless muted.
     */
    private class AudioDecodeRunnable implements Runnable {

        @Override
        public void run() {
            // Fallback rate used when the stream reports a sample rate of 0.
            int minSR = 8000;

            // restarted whenever the audio track is rebuilt for a new sample rate or channel count
            sampleRateLoop:
            for (; ; ) {
                // Reset on every pass of the labeled loop, because a rebuilt track must be started
                // with play() again.
                boolean isAudioPlaying = false;
                while (isStart) {
                    if (!isAudioPlaying) {
                        mAudioTrack.play();
                        isAudioPlaying = true;
                    }
                    Arrays.fill(audioOutput, (byte) 0);

                    int size = stream.decodeAudio(audioOutput, handle, !isMute);

                    int sampleRate = stream.getAudiosamplerate(handle);
                    int channels = stream.getAudioChannel(handle);

                    synchronized (audioLock) {
                        // Rebuilds when the rate differs or stereo status differs; only 2 counts
                        // as stereo. For example, an 8000 mono track with a stream at 16000 and 1
                        // channel is rebuilt at 16000 mono, releasing the old track because it was
                        // playing.
                        if (channels != 0 && sampleRate != 0 && (mAudioTrack.getSampleRate() != sampleRate
                                || (channels == 2) != (mAudioTrack.getChannelCount() == 2))) {
                            initAudioTrack(channels, sampleRate, isAudioPlaying);
                            continue sampleRateLoop;
                        } else if (sampleRate == 0 && mAudioTrack.getSampleRate() != minSR) {
                            initAudioTrack(channels, minSR, isAudioPlaying);
                            continue sampleRateLoop;
                        }
                    }

                    // Audio is still decoded while muted, so the stream keeps being drained, but
                    // nothing is written.
                    if (size <= 0 || isMute) {
                        continue;
                    }
                    synchronized (audioLock) {
                        mAudioTrack.write(audioOutput, 0, size);
                    }
                }
                // After isStart is cleared, the track is stopped and released, and then the audio
                // codec is freed; the break leaves the outer loop for good.
                synchronized (audioLock) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                }
                stream.audioCodecRelease(handle);
                break sampleRateLoop;
            }


        }
    }

    /**
     * Keeps a connection alive: it connects, starts streaming, then reads frames and events until
     * a frame fails, and reconnects while isStart holds.
     */
    private class GetFrameRunnable implements Runnable {
        @Override
        public void run() {
            int nRetGetNext = 3;
            while (isStart) {
                isConnect = false;

                //check connect
                if (isStart && !stream.connect(handle)) {
                    stream.disconnect(handle);
                    continue;
                }

                //start streaming
                if (isStart && !stream.startStreaming(handle)) {
                    stream.stopStreaming(handle);
                    stream.disconnect(handle);
                    continue;
                }

                //start receiving stream data
                while (isStart) {
                    // Set on each pass, so isConnect is true only while in this loop; failures
                    // send control back to the outer loop, which clears it.
                    isConnect = true;
                    nRetGetNext = stream.getNextFrame(handle);

                    // Tears down the session; the outer loop then reconnects from scratch.
                    if (nRetGetNext == ActiStream.FRAME_FAIL) {
                        stream.stopStreaming(handle);
                        stream.disconnect(handle);
                        break;

                    } else if (nRetGetNext == ActiStream.DI_CHANGE) {  // digital input changed
                        synchronized (listenerLock[0]) {
                            {
                                // The stream fills 17 digital-input bytes. The list adds newly set
                                // indices and drops cleared ones; for example, inputs 2 and 5 at 1
                                // give [2, 5], and input 2 later at 0 gives [5].
                                byte[] di = new byte[17];
                                Arrays.fill(di, (byte) 0);
                                stream.getAllDI(di, handle);

                                for (int i = 0; i < di.length; i++) {
                                    if (di[i] == 1 && !mDIIndexList.contains((byte) i)) {
                                        mDIIndexList.add((byte) i);
                                    } else if (di[i] == 0 && mDIIndexList.contains((byte) i)) {
                                        mDIIndexList.remove(Byte.valueOf((byte) i));
                                    }
                                }
                                byte[] diByte = new byte[mDIIndexList.size()];
                                for (int i = 0; i < diByte.length; i++) {
                                    diByte[i] = mDIIndexList.get(i);
                                }

                                // The list is updated even while detached, so resume() can still
                                // replay it.
                                if (DIChangedListener != null)
                                    DIChangedListener.onDIChanged(diByte);
                            }
                        }

                    } else if (nRetGetNext == ActiStream.MOTION_CHANGE) {  // motion detection changed
                        synchronized (listenerLock[1]) {
                            if (motionChangedListener != null) {
                                // Reads fresh motion and PIR state only when a listener is
                                // attached.
                                byte[] md = new byte[16];
                                Arrays.fill(md, (byte) 0);
                                stream.getAllMD(md, handle);
                                motionChangedListener.onMotionChanged(md);

                                byte[] pir = new byte[1];
                                Arrays.fill(pir, (byte) 0);
                                stream.getPIR(pir, handle);
                                motionChangedListener.onPIRChanged(pir);
                            }
                        }
                    } else if (nRetGetNext == ActiStream.SOUND_DETECTED) {    // sound detection
                        synchronized (listenerLock[4]) {
                            if (SoundDetectedListener != null) {
                                byte[] sound = new byte[1];
                                Arrays.fill(sound, (byte) 0);
                                stream.getSoundDetected(sound, handle);

                                ArrayList<Byte> soundDetectList = new ArrayList<>();
                                for (int i = 0; i < sound.length; i++) {
                                    if (sound[i] == 1 && !soundDetectList.contains((byte) i)) {
                                        soundDetectList.add((byte) i);
                                    } else if (sound[i] == 0 && soundDetectList.contains((byte) i)) {
                                        soundDetectList.remove(Byte.valueOf((byte) i));
                                    }
                                }

                                byte[] dataByte = new byte[soundDetectList.size()];
                                for (int i = 0; i < dataByte.length; i++) {
                                    dataByte[i] = soundDetectList.get(i);
                                }

                                SoundDetectedListener.onSoundDetectedChanged(dataByte);
                            }
                        }
                    } else if (nRetGetNext == ActiStream.IVS_CHANGE) { // video analytics changed
                        synchronized (listenerLock[4]) {
                            if (IVSChangedListener != null) {
                                // Eight per-slot flags plus one byte naming the event type.
                                byte[] ivs = new byte[8];
                                byte[] eventIndex = new byte[1];
                                Arrays.fill(ivs, (byte) 0);
                                Arrays.fill(eventIndex, (byte) 0);
                                stream.getIVSData(ivs, eventIndex, handle);

                                // The byte is sign-extended, so event indices above 127 become
                                // negative ints and map keys.
                                int eventIdx = eventIndex[0];
                                // Reuses earlier timestamps for this event type, so alerts raised
                                // in earlier events stay latched.
                                long[] eventTime = mIVSEventTimer.get(eventIdx);
                                if (eventTime == null) {
                                    eventTime = new long[ivs.length];
                                    Arrays.fill(eventTime, 0);
                                }

                                ArrayList<Byte> alertedIdx = new ArrayList<>();
                                boolean isUpdate = false;
                                // A set slot gets a fresh timestamp and is recorded as alerted. A
                                // clear slot with a stored time on a type that is not on/off is
                                // forced back to 1, staying latched until the timer ages it out
                                // after 15 seconds.
                                for (int i = 0; i < ivs.length; i++) {
                                    if (ivs[i] == 1) {
                                        eventTime[i] = System.currentTimeMillis();
                                        alertedIdx.add((byte) i);
                                        isUpdate = true;
                                    } else if (eventTime[i] != 0 && !hasOnOffEvent(eventIdx)) {
                                        ivs[i] = 1;
                                        isUpdate = true;
                                    }
                                }

                                // For these event types the flag array is replaced by a list of
                                // alerted slot indices.
                                if (eventIdx == IVSEventTable.REQ_TAMPERING_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_SMOKE_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_SHOCK_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_TRACKING_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_ALPR_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_FACE_RECOGNITION_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_UNATTEND_OBJ_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_ENTER_AREA_ENTERING_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_ENTER_AREA_LEAVING_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_MISSING_OBJ_NOTIFICATIONS ||
                                        eventIdx == IVSEventTable.REQ_FIRE_DETECTION_NOTIFICATIONS
                                ) {
                                    int length = alertedIdx.size();
                                    // These four types always send exactly one entry. With no
                                    // alert, a time is stamped on slot 0 and 1 is sent for fire, 0
                                    // for the others. Otherwise the first entry is forced to 0;
                                    // for example, slots 3 and 5 give [3, 5], then [0, 5], sent as
                                    // [0].
                                    if (eventIdx == IVSEventTable.REQ_ALPR_NOTIFICATIONS ||
                                            eventIdx == IVSEventTable.REQ_FACE_RECOGNITION_NOTIFICATIONS ||
                                            eventIdx == IVSEventTable.REQ_FIRE_DETECTION_NOTIFICATIONS ||
                                            eventIdx == IVSEventTable.REQ_MISSING_OBJ_NOTIFICATIONS) {
                                        if (alertedIdx.size() == 0) {
                                            eventTime[0] = System.currentTimeMillis();
                                            if (eventIdx == IVSEventTable.REQ_FIRE_DETECTION_NOTIFICATIONS) {
                                                alertedIdx.add((byte) 1);
                                            } else {
                                                alertedIdx.add((byte) 0);
                                            }
                                            length = alertedIdx.size();
                                            isUpdate = true;
                                        } else {
                                            if (alertedIdx.get(0) != 0) {
                                                alertedIdx.set(0, (byte) 0);
                                            }
                                        }
                                        if (alertedIdx.size() > 1) {
                                            length = 1;
                                        }
                                    }
                                    int newLength = length;

                                    // Copies alertedIdx into the new array, dropping entries
                                    // beyond newLength.
                                    ivs = new byte[newLength];

                                    for (int i = 0; i < alertedIdx.size(); i++) {
                                        if (newLength > i)
                                            ivs[i] = alertedIdx.get(i);
                                    }
                                }

                                // Timestamps are stored whenever something is active. Smoke, shock
                                // and tracking entries are dropped on a fully clear event.
                                if (isUpdate) {
                                    mIVSEventTimer.put(eventIdx, eventTime);
                                } else {
                                    if (
                                            eventIdx == IVSEventTable.REQ_SMOKE_NOTIFICATIONS ||
                                                    eventIdx == IVSEventTable.REQ_SHOCK_NOTIFICATIONS ||
                                                    eventIdx == IVSEventTable.REQ_TRACKING_NOTIFICATIONS){
                                        mIVSEventTimer.remove(eventIdx);
                                    }
                                }

                                IVSChangedListener.onIVSChanged(ivs, eventIdx);
                            }
                        }

                        // Runs for every analytics event, even when no listener is attached.
                        Log.d("TAG", "run: .IVS_CHANGE");
                    }
                }
            }

            // Reached only after stop(). Streaming and the connection are closed first, then the
            // audio and decode threads are joined, so the handle is released by exit only once no
            // thread uses it. Interrupts and other failures from join are ignored.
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

    /**
     * Runs on the Timer thread every second. It expires latched analytics alerts and reports
     * missing video.
     */
    private class TimeOutTask extends TimerTask {
        @Override
        public void run() {
            // The size check is outside the lock; iteration and changes happen under
            // listenerLock[4], like the frame thread's updates.
            if (mIVSEventTimer.size() > 0) {
                synchronized (listenerLock[4]) {
                    Iterator<Integer> iterator = mIVSEventTimer.keySet().iterator();
                    long curTime = System.currentTimeMillis();
                    while (iterator.hasNext()) {
                        Integer eventIdx = iterator.next();
                        // On/off event types are never aged here.
                        if (!hasOnOffEvent(eventIdx)) {
                            long[] eventTime = mIVSEventTimer.get(eventIdx);
                            byte[] ivs = new byte[eventTime.length];
                            Arrays.fill(ivs, (byte) 0);
                            boolean isContinue = false;
                            for (int i = 0; i < eventTime.length; i++) {
                                // A slot stays active for 15000 ms after its last alert. For
                                // example, an alert at time t is sent as 1 on each tick until a
                                // tick at t + 15000 or later clears it.
                                if (eventTime[i] != 0 && curTime - eventTime[i] >= 15000) {
                                    eventTime[i] = 0;
                                } else if (eventTime[i] != 0) {
                                    ivs[i] = 1;
                                    isContinue = true;
                                }
                            }

                            // An event with no active slot left is removed from the map.
                            if (!isContinue) {
                                iterator.remove();
                                mIVSEventTimer.remove(eventIdx);
                            }

                            // List-style types send a single empty array once all their slots have
                            // expired. Other types send their current flags on every tick.
                            if (eventIdx == IVSEventTable.REQ_TAMPERING_NOTIFICATIONS ||
                                    eventIdx == IVSEventTable.REQ_ALPR_NOTIFICATIONS ||
                                    eventIdx == IVSEventTable.REQ_FACE_RECOGNITION_NOTIFICATIONS ||
                                    eventIdx == IVSEventTable.REQ_FACE_DETECT_NOTIFICATIONS ||
                                    eventIdx == IVSEventTable.REQ_MISSING_OBJ_NOTIFICATIONS ||
                                    eventIdx == IVSEventTable.REQ_UNATTEND_OBJ_NOTIFICATIONS ||
                                    eventIdx == IVSEventTable.REQ_LPR_DETECT_NOTIFICATIONS
                            ) {
                                if (!isContinue && IVSChangedListener != null) {
                                    IVSChangedListener.onIVSChanged(new byte[0], eventIdx);
                                }
                            } else if (IVSChangedListener != null) {
                                IVSChangedListener.onIVSChanged(ivs, eventIdx);
                            }
                        }
                    }
                }

            }

            // Fires when no frame has decoded for timeout ms. It clears the picture, reports
            // status, clears sound, and then resets the timestamp. With a 10000 ms timeout and
            // frames stopping at t, reports come at or after t + 10000, then no earlier than t +
            // 20000.
            if (isStart && System.currentTimeMillis() - lastGetFrameTime >= timeout) {
                synchronized (listenerLock[2]) {
                    if (dataReceivedListener != null)
                        dataReceivedListener.onBitmapReceived(
                                null,
                                stream.getStreamId(handle),
                                mVideoRotation
                        );
                }

                synchronized (listenerLock[3]) {
                    // VideoLoss is reported while the receive loop runs, and Disconnection
                    // otherwise; each is sent only when the status actually changes.
                    if (ConnectStatusChangeListener != null && isConnect && status != OnConnectStatusChangeListener.ConnectStatus.VideoLoss) {
                        status = OnConnectStatusChangeListener.ConnectStatus.VideoLoss;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                    } else if (ConnectStatusChangeListener != null && !isConnect && status != OnConnectStatusChangeListener.ConnectStatus.Disconnection) {
                        status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                    }
                }

                synchronized (listenerLock[4]) {
                    if (SoundDetectedListener != null) {
                        SoundDetectedListener.onSoundDetectedChanged(new byte[0]);
                    }

                }

                lastGetFrameTime = System.currentTimeMillis();
            }

        }
    }

}
