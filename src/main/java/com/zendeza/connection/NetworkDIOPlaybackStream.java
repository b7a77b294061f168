/*
 * Plays back network digital I/O events over time: the constructor reads connection settings,
 * `start` sends the first event query and schedules a 300 ms timer, and each timer tick advances
 * `lastCurrentTime` by `playRate` while playback is on. Each query asks for the window of
 * `durationTime` ending at the current time, and `onFinished` turns the reply into one entry per
 * second for the listener, then queries again if the current time has left that window. Three
 * monitor objects guard separate state: `locks[0]` guards the current time, the time listener and
 * query dispatch; `locks[1]` guards connect status and its listener; `locks[2]` guards the event
 * listener. `pause` only detaches listeners while the timer keeps running, `resume` reattaches
 * them and replays the last status and event list, and `stop` also cancels the timer and the XML
 * handler.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.NetworkDIOPlaybackStreamParameter;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnTimeChangedListener;
import acti.xml.action.NetworkDIOPlaybackAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkDIOPlaybackStream extends Stream implements IPlayback, OnActionFinishedListener {
    private double playRate;
    private final long Timer_Period = 300;
    private XmlHandler xmlHandler;
    private String userId;
    private String password;
    private String ip;
    private String port;
    private String identify;
    private ConnectStatus status;
    private Timer timer;
    private long lastCurrentTime;
    private boolean isPlay;
    private long MaxTime;
    private long connectTimeOut;
    private OnConnectStatusChangeListener ConnectStatusChangeListener;
    private OnTimeChangedListener TimeChangedListener;
    private ArrayList<NetworkDIOEvent> returnList;
    private long durationTime;
    private long lastStartQueryTime;
    private long lastEndQueryTime;
    private NetworkDIOEventListener NetworkDIOPlaybackListener;
    private long lastGetEventTime;
    private Object[] locks;

    public NetworkDIOPlaybackStream(NetworkDIOPlaybackStreamParameter parameter) {
        /* Initialize the stream information. */
        this.userId = parameter.userId;
        this.password = parameter.password;
        this.ip = parameter.ip;
        this.port = parameter.port;
        this.identify = parameter.identify;
        // `totalEvent` is scaled by 1000, so the query window is that many seconds in
        // milliseconds.
        this.durationTime = parameter.totalEvent * 1000;
        this.connectTimeOut = Long.valueOf(parameter.connectTimeOut) * 1000;

        /* Initialize callback listeners. */
        this.ConnectStatusChangeListener = parameter.ConnectStatusChangeListener;
        this.TimeChangedListener = parameter.TimeChangedListener;
        this.NetworkDIOPlaybackListener = parameter.NetworkDIOPlaybackListener;
        // Index 0 maps to a rate of 0, so it is raised to 1; the stream therefore always starts at
        // a nonzero rate. For example, index 3 gives 2x and index 0 gives 0.5x.
        double mPlayRate[] = { 0, 0.5, 1, 2, 4, 8 };
        int mPlayRateIndex = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
        if (mPlayRateIndex == 0)
            mPlayRateIndex = 1;
        this.playRate = mPlayRate[mPlayRateIndex];

        /* Synchronize object. */
        this.locks = new Object[3];
        for (int i = 0; i < locks.length; i++) {
            locks[i] = new Object();
        }

        /* Initialize current time. */
        lastCurrentTime = parameter.currentTime;
        this.xmlHandler = new XmlHandler();
        this.isPlay = false;
        this.timer = new Timer();
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        try {
            // Upper bound for the playback clock; at or past it, listeners get
            // `onFrameTimeGreater` instead of a frame time.
            MaxTime = mFormat.parse("2099-12-31 23:59:59 999").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBitmapCallBackAndDecode(boolean isbmpcallback) {
    }

    @Override
    public void setBitmapCallBack(boolean isbmpcallback) {
    }

    @Override
    public void setMute(boolean isMute) {
    }

    @Override
    public void clearHttpQueue() {
    }

    @Override
    public void setCurrentTime(long CurrentTime) {
        synchronized (locks[0]) {
            this.lastCurrentTime = CurrentTime;
        }
        // Moving the clock immediately re-queries the window that ends at the new time.
        startPlaybackAction();
    }

    @Override
    public long getLastCurrentTime() {
        synchronized (locks[0]) {
            return this.lastCurrentTime;
        }
    }

    @Override
    public void setPlay() {
        // Resetting the event timestamp here keeps time spent paused from counting toward the
        // connect timeout.
        lastGetEventTime = System.currentTimeMillis();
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

    @Override
    public void setPlayMode(String seekMode, String rate) {
        // Strips ".0" before parsing, so "2.0" becomes "2"; the parsed value then scales each 300
        // ms tick.
        playRate = Double.valueOf(rate.replace(".0", ""));
    }

    @Override
    public void start() {
        // Starting as Disconnection makes the first successful reply report Success to the status
        // listener.
        status = ConnectStatus.Disconnection;
        startPlaybackAction();

        lastGetEventTime = System.currentTimeMillis();
        timer.schedule(new TimeOutTask(), 0, Timer_Period);
    }

    /**
     * Each call sends a new query for the second-aligned window ending at `lastCurrentTime`;
     * callers hold or take `locks[0]`, so the window is built from a consistent time.
     */
    private void startPlaybackAction() {
        synchronized (locks[0]) {
            NetworkDIOPlaybackAction action = new NetworkDIOPlaybackAction();
            long mStartTime = lastCurrentTime - durationTime;
            long mEndTime = lastCurrentTime;

            // Truncates to whole seconds and pads the milliseconds. With current time 12345678 and
            // duration 60000, start is "12285000" and end is "12345999".
            String asStartString = String.valueOf(mStartTime / 1000) + "000";
            String asEndString = String.valueOf(mEndTime / 1000) + "999";
            action.setParameter(UrlManager.getInstance().getNetworkDIOPBUrl(this.ip, this.port, this.identify,
                    asStartString, asEndString), this.userId, this.password, this);
            action.setStartTime(Long.valueOf(asStartString));
            action.setEndTime(Long.valueOf(asEndString));
            xmlHandler.start(action);
        }
    }

    @Override
    public void stop() {
        synchronized (locks[0]) {
            this.TimeChangedListener = null;
        }
        synchronized (locks[1]) {
            this.ConnectStatusChangeListener = null;
        }
        synchronized (locks[2]) {
            this.NetworkDIOPlaybackListener = null;
        }
        // Unlike `pause`, this ends time advancement and request handling for good, because a
        // cancelled `Timer` cannot schedule again.
        timer.cancel();
        timer.purge();
        xmlHandler.stop();
    }

    @Override
    public void pause() {
        synchronized (locks[0]) {
            this.TimeChangedListener = null;
        }
        synchronized (locks[1]) {
            this.ConnectStatusChangeListener = null;
        }
        synchronized (locks[2]) {
            this.NetworkDIOPlaybackListener = null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFinished(XmlType type, boolean result, Object data) {
        // A failed reply falls through to the else branch, which re-sends the same query at once.
        if (result)
        {
            HashMap<String, Object> mHashMap = (HashMap<String, Object>) data;
            ArrayList<NetworkDIOEvent> mList = (ArrayList<NetworkDIOEvent>) mHashMap.get("eventList");
            lastStartQueryTime = (Long) mHashMap.get("startTime");
            lastEndQueryTime = (Long) mHashMap.get("endTime");
            // Works in whole seconds so that each entry of `returnList` stands for one second of
            // the queried range.
            long mQueryStartTime = lastStartQueryTime / 1000;
            long mQueryEndTime = lastEndQueryTime / 1000;
            returnList = new ArrayList<NetworkDIOEvent>();

            /* Fill every second of the queried range, using empty events where nothing happened. */
            if (mList.size() == 0) {
                int mForLoopTime = (int) (mQueryEndTime - mQueryStartTime + 1);
                for (int i = 0; i < mForLoopTime; i++) {
                    NetworkDIOEvent mEvent = new NetworkDIOEvent();
                    mEvent.deviceId = null;
                    returnList.add(mEvent);
                }
            } else {
                // Events are assumed to be in time order. For the range 100..104 with one event at
                // 102, two placeholders are added, then the event, then placeholders for 103 and
                // 104: five entries in all. An event in a second already filled is appended with
                // no padding.
                for (int i = 0; i < mList.size(); i++) {
                    long mEventTime = mList.get(i).TimeInUTC / 1000;
                    if (mQueryStartTime < mEventTime) {
                        int mForLoopCount = (int) (mEventTime - mQueryStartTime);
                        for (int j = 0; j < mForLoopCount; j++) {
                            NetworkDIOEvent mEvent = new NetworkDIOEvent();
                            mEvent.deviceId = null;
                            returnList.add(mEvent);
                        }
                        mQueryStartTime = mEventTime + 1;
                    } else if (mQueryStartTime == mEventTime) {
                        mQueryStartTime = mEventTime + 1;
                    }
                    returnList.add(mList.get(i));
                }
                // Pads the seconds after the last event through the end of the range.
                if (mQueryStartTime <= mQueryEndTime) {
                    int mForLoopTime = (int) (mQueryEndTime - mQueryStartTime) + 1;
                    for (int i = 0; i < mForLoopTime; i++) {
                        NetworkDIOEvent mEvent = new NetworkDIOEvent();
                        mEvent.deviceId = null;
                        returnList.add(mEvent);
                    }
                }
            }
            synchronized (locks[1]) {
                // Reports Success only on the transition, so repeated replies do not fire the
                // status listener again.
                if (ConnectStatusChangeListener != null && status != ConnectStatus.Success) {
                    status = ConnectStatus.Success;
                    ConnectStatusChangeListener.onConnectStatusChange(status);
                }
            }
            synchronized (locks[2]) {
                if (NetworkDIOPlaybackListener != null) {
                    NetworkDIOPlaybackListener.onNetworkDIOEventReceived(returnList);
                }
            }
            // Refreshes the timestamp the timeout task compares against `connectTimeOut`.
            lastGetEventTime = System.currentTimeMillis();

            // The padding loop advanced this variable, so it is reset to the query's true first
            // second before the range check below.
            mQueryStartTime = lastStartQueryTime / 1000;
            synchronized (locks[0]) {
                if (TimeChangedListener != null) {
                    if (lastCurrentTime < MaxTime) {
                        TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
                    } else if (isPlay) {
                        TimeChangedListener.onFrameTimeGreater();
                    }
                }
                long mCurrent = lastCurrentTime / 1000;
                // If the clock has moved outside the range just answered, a new query is sent at
                // once.
                if (mCurrent < mQueryStartTime || mCurrent > mQueryEndTime) {
                    startPlaybackAction();
                }
            }
        } else
        {
            startPlaybackAction();
        }
    }

    @Override
    public void resume(ListenerGroup mListenerGroup) {
        synchronized (locks[0]) {
            this.TimeChangedListener = mListenerGroup.TimeChangedListener;
        }
        synchronized (locks[1]) {
            this.ConnectStatusChangeListener = mListenerGroup.ConnectStatusChangeListener;
            if (this.ConnectStatusChangeListener != null) {
                // Replays the stored status so a newly attached listener learns the current state.
                // Before the first reply this status is Disconnection.
                this.ConnectStatusChangeListener.onConnectStatusChange(status);
            }
        }
        synchronized (locks[2]) {
            this.NetworkDIOPlaybackListener = mListenerGroup.NetworkDIOEventListener;
            if (this.NetworkDIOPlaybackListener != null) {
                // Redelivers the last built list, which is null if no successful reply has arrived
                // yet.
                this.NetworkDIOPlaybackListener.onNetworkDIOEventReceived(returnList);
            }
        }
    }

    private class TimeOutTask extends TimerTask {
        @Override
        public void run() {
            if (isPlay) {
                synchronized (locks[0]) {
                    // Each tick advances the clock by rate times period; at 2x that is 600 ms per
                    // 300 ms tick.
                    lastCurrentTime = lastCurrentTime + (long) (playRate * Timer_Period);
                    if (TimeChangedListener != null) {
                        if (lastCurrentTime < MaxTime) {
                            TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
                        } else {
                            TimeChangedListener.onFrameTimeGreater();
                        }
                    }
                    long mCurrent = lastCurrentTime / 1000;
                    // Compares against the bounds of the last completed query, so the next query
                    // is sent once playback crosses either edge.
                    if (mCurrent < lastStartQueryTime / 1000 || mCurrent > lastEndQueryTime / 1000) {
                        startPlaybackAction();
                    }
                }
                // If no reply arrives within `connectTimeOut` while playing, the task reports
                // Disconnection and a null event list. It then resets the timestamp, so this fires
                // at most once per timeout period.
                if (System.currentTimeMillis() - lastGetEventTime >= connectTimeOut) {
                    lastGetEventTime = System.currentTimeMillis();
                    synchronized (locks[1]) {
                        if (ConnectStatusChangeListener != null && status != ConnectStatus.Disconnection) {
                            status = ConnectStatus.Disconnection;
                            ConnectStatusChangeListener.onConnectStatusChange(status);
                        }
                    }
                    synchronized (locks[2]) {
                        if (NetworkDIOPlaybackListener != null) {
                            NetworkDIOPlaybackListener.onNetworkDIOEventReceived(null);
                        }
                    }
                }
            }
        }
    }
}
