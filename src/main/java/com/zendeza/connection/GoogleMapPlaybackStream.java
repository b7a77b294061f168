/*
 * Plays back GPS source data over time for a map view: it keeps a playback clock, asks each
 * configured source for GPS points in a time window around that clock, and passes the replies to
 * listeners. start() sends the first queries and schedules TimeOutTask every 300 ms. While
 * playing, the task moves the clock forward by playRate times the period and queries again once
 * the clock leaves the middle of the last window; while paused, it queries again every 6 s.
 * Replies come back through onFinished, which flags each source's current-position point, reports
 * a Success connection status and forwards the data. Four locks guard separate state: locks[0] the
 * clock and time listener, locks[1] the status listener, locks[2] the GPS listener, locks[3] the
 * parsed reply.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.GoogleMapPlaybackStreamParameter;
import acti.data.struct.ListenerGroup;
import acti.data.struct.SourceGPS;
import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.xml.action.GetSoursGPSAction;
import acti.xml.action.XmlHandler;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleMapPlaybackStream extends Stream implements IPlayback, OnActionFinishedListener
{
    // Listener
    private OnTimeChangedListener TimeChangedListener;
    private OnConnectStatusChangeListener ConnectStatusChangeListener;
    private GoogleMapSourceGPSListener googleMapSourceGPSListener;
    // Objects
    private ArrayList<GoogleMapPlaybackStreamParameter> googleMapPlaybackStreamList;
    /**
     * Latest reply keyed by source key; onFinished replaces each list with a copy that has no null
     * entries, and resume() sends it again to a newly attached listener.
     */
    private HashMap<String, ArrayList<SourceGPS>> eventList;
    /**
     * One request handler per stream parameter, at the same index as googleMapPlaybackStreamList;
     * created only when the first parameter has an ip, and left null otherwise.
     */
    public XmlHandler[] xmlHandlerArray;
    private Object[] locks;
    /**
     * Playback clock in epoch milliseconds, read and written under locks[0].
     */
    private long lastCurrentTime;
    /**
     * At or past this time, time listeners get onFrameTimeGreater instead of a frame time.
     */
    private long MaxTime;
    /**
     * Width in milliseconds of the query window, which is centred on lastCurrentTime.
     */
    private long rangeTime;
    /**
     * Bounds of the window of the last reply, as reported back in its parameters; TimeOutTask uses
     * them to decide when to query again.
     */
    private long lastStartQueryTime;
    private long lastEndQueryTime;
    /**
     * Base interval in milliseconds: a query during play needs the clock to move 1.5 times this
     * (4500 ms), and a query during pause needs 2 times this (6000 ms) of wall time.
     */
    private long updateTime;
    /**
     * Clock value at the last query that the timer started during play.
     */
    private long sendTime;
    /**
     * Wall-clock seconds of the last reply, start or play; the timeout check measures silence from
     * here.
     */
    private long lastGetEventTime;
    /**
     * Wall-clock milliseconds at which the current paused interval began; 0 means it is not yet
     * recorded.
     */
    private long pauseTime;
    /**
     * Seconds without a reply during play before Disconnection is reported.
     */
    private double connectTimeOut;
    private String returnId;
    public String currentPostionState;
    public int currentIndex;

    // ConnectStatue
    private OnConnectStatusChangeListener.ConnectStatus status;
    private boolean isPlay;

    // Playback
    private ArrayList<Event> returnList;
    private ArrayList<SourceGPS> gpsList;

    private Timer timer;

    /**
     * Multiplier on clock advance per tick; at 1, the clock gains 300 ms per 300 ms tick.
     */
    private double playRate;
    private final double Timer_Period = 300;

    public GoogleMapPlaybackStream(ArrayList<GoogleMapPlaybackStreamParameter> googleMapPlaybackStreamList)
    {
        this.googleMapPlaybackStreamList = googleMapPlaybackStreamList;
        // Rate 0 would add nothing to the clock on each tick, so a stored index of 0 becomes 1
        // (rate 0.5); the stored index must lie in 0 to 5.
        double[] rate = {0, 0.5, 1, 2, 4, 8};
        int rateIndex = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
        if (rateIndex == 0)
        {
            rateIndex = 1;
        }
        playRate = rate[rateIndex];

        // Lock
        locks = new Object[4];
        for (int i = 0; i < locks.length; i++)
        {
            locks[i] = new Object();
        }

        // The time listener, the starting clock and the range come from the first parameter only;
        // each parameter still supplies its own address, credentials and key when queried.
        if (googleMapPlaybackStreamList.size() > 0)
        {
            this.TimeChangedListener = googleMapPlaybackStreamList.get(0).TimeChangedListener;
            this.lastCurrentTime = googleMapPlaybackStreamList.get(0).currentTime;
            this.rangeTime = googleMapPlaybackStreamList.get(0).rangeTime;
            if (googleMapPlaybackStreamList.get(0).ip != null)
            {
                this.googleMapSourceGPSListener = googleMapPlaybackStreamList.get(0).googleMapSourceGPSListener;
                xmlHandlerArray = new XmlHandler[googleMapPlaybackStreamList.size()];
                ConnectStatusChangeListener = googleMapPlaybackStreamList.get(0).ConnectStatusChangeListener;
                // The timeout arrives as a string; a non-numeric value throws
                // NumberFormatException here.
                connectTimeOut = Double.parseDouble(googleMapPlaybackStreamList.get(0).connectTimeOut);
                for (int i = 0; i < googleMapPlaybackStreamList.size(); i++)
                {
                    xmlHandlerArray[i] = new XmlHandler();
                }
            }
        }
        isPlay = false;
        updateTime = 3000;
        timer = new Timer();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        try
        {
            // SimpleDateFormat uses the default time zone, so the exact millisecond bound depends
            // on the device's zone.
            MaxTime = formatter.parse("2099-12-31 23:59:59" + " " + "999").getTime();
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished(XmlHandler.XmlType xmlType, boolean result, Object obj)
    {
        // A failed reply changes nothing here; a lasting failure is reported only by the timer's
        // timeout check, which runs only while playing.
        if (result)
        {
            synchronized (locks[3])
            {
                HashMap<String, Object> returnParameters = (HashMap<String, Object>) obj;
                returnId = (String) returnParameters.get("googlemapKey");
                eventList = (HashMap<String, ArrayList<SourceGPS>>) returnParameters.get("gpsData");
                HashMap<String, Integer> currentPostionIndexList = (HashMap<String, Integer>) returnParameters.get("totalCurrentIndex");
                HashMap<String, String> currentPostionStateList = (HashMap<String, String>) returnParameters.get("totalCurrentPostionState");
                // Casting an Object to long unboxes a Long, so a missing key throws
                // NullPointerException.
                lastStartQueryTime = (long) returnParameters.get("startTime");
                lastEndQueryTime = (long) returnParameters.get("endTime");

                if (eventList != null && eventList.size() > 0)
                {
                    Iterator<String> iter = eventList.keySet().iterator();
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        gpsList = new ArrayList<SourceGPS>();
                        if (eventList != null && eventList.get(key) != null)
                        {
                            if (eventList.get(key).size() > 0)
                            {
                                // Mark the current position and drop null entries
                                for (int j = 0; j < eventList.get(key).size(); j++)
                                {
                                    // Each source key with a non-empty list needs an entry in the
                                    // index map, or unboxing throws; for a list of 5 points with
                                    // index 2, point 2 is flagged and given the state string, and
                                    // index -1 flags none.
                                    int resultCurrenPostionIndex = currentPostionIndexList.get(key);
                                    if (resultCurrenPostionIndex >= 0)
                                    {
                                        if (j == resultCurrenPostionIndex)
                                        {
                                            eventList.get(key).get(j).isCurrentPlaceMarker = true;
                                            eventList.get(key).get(j).CurrentPostionState = currentPostionStateList.get(key);
                                        }
                                    }
                                    // Null entries are dropped after the marking check, so the
                                    // index counts positions in the list as received.
                                    if (eventList.get(key).get(j) != null)
                                    {
                                        gpsList.add(eventList.get(key).get(j));
                                    }
                                }
                                // put on a key that already exists is not a structural change, so
                                // the key iterator stays valid.
                                eventList.put(key, gpsList);
                            }
                        }
                    }
                }
            }
            // Connection
            synchronized (locks[1])
            {
                if (ConnectStatusChangeListener != null)
                {
                    // The listener hears only changes, so a run of successful replies reports
                    // Success once.
                    if (status != OnConnectStatusChangeListener.ConnectStatus.Success)
                    {
                        status = OnConnectStatusChangeListener.ConnectStatus.Success;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                    }
                }
            }

            // Callback the event list
            synchronized (locks[2])
            {
                if (googleMapSourceGPSListener != null)
                {
                    if (returnId != null)
                    {
                        googleMapSourceGPSListener.onGoogleMapSourceGPSReceived(returnId, eventList, lastStartQueryTime, lastEndQueryTime);
                    }
                }
            }
            // Resets the timeout baseline so that silence is measured from this reply.
            lastGetEventTime = System.currentTimeMillis() / 1000;

            synchronized (locks[0])
            {
                if (TimeChangedListener != null)
                {
                    // Sends the current clock again after new data arrives so the listener can
                    // redraw at that time; past MaxTime, the end is reported only while playing.
                    if (lastCurrentTime < MaxTime)
                    {
                        TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
                    }
                    else if (isPlay)
                    {
                        TimeChangedListener.onFrameTimeGreater();
                    }
                }
            }
        }
    }

    @Override
    public void setCurrentTime(long time)
    {
        synchronized (locks[0])
        {
            this.lastCurrentTime = time;
        }
        // Seeking sends a new query around the new time at once instead of waiting for the timer.
        startPlaybackAction();
    }

    public void setRangeTime(long rangeTime)
    {
        synchronized (locks[0])
        {
            this.rangeTime = rangeTime;
        }
        startPlaybackAction();
    }

    private void startPlaybackAction()
    {
        synchronized (locks[0])
        {
            // Resetting this restarts the 6 s countdown for queries during pause.
            pauseTime = 0;
            if (googleMapPlaybackStreamList != null && googleMapPlaybackStreamList.size() > 0)
            {
                for (int i = 0; i < googleMapPlaybackStreamList.size(); i++)
                {
                    GetSoursGPSAction sendGetSoursGPSAction = new GetSoursGPSAction();
                    // Example: clock 1000000 and rangeTime 60000 give 970000 and 1030000, sent as
                    // "970000" and "1030999"; the start rounds down to its whole second and the
                    // end reaches the last millisecond of its second.
                    long tempStartTime = (lastCurrentTime - (rangeTime / 2));
                    long tempEndTime = (lastCurrentTime + (rangeTime / 2));
                    String queryStartTime = String.valueOf(tempStartTime / 1000) + "000";
                    String queryEndTime = String.valueOf(tempEndTime / 1000) + "999";

                    GoogleMapPlaybackStreamParameter parameter = googleMapPlaybackStreamList.get(i);
                    if (parameter.ip != null)
                    {
                        sendGetSoursGPSAction.setSourceKey(parameter.googlemapKey);
                        sendGetSoursGPSAction.setParameter((UrlManager.getInstance().getSourceGPS(parameter.ip, parameter.port, queryStartTime, queryEndTime)), parameter.userId, parameter.password, this);
                        sendGetSoursGPSAction.setStartTime(Long.parseLong(queryStartTime));
                        sendGetSoursGPSAction.setEndTime(Long.parseLong(queryEndTime));
                        sendGetSoursGPSAction.setLastCurrentTime(lastCurrentTime);
                        sendGetSoursGPSAction.setRangeTime(rangeTime);
                        // If a handler is still busy with an earlier request, this query for that
                        // source is dropped, not queued.
                        if (!xmlHandlerArray[i].isRunning())
                        {
                            xmlHandlerArray[i].start(sendGetSoursGPSAction);
                        }
                    }

                }
            }
        }

    }

    @Override
    public long getLastCurrentTime()
    {
        synchronized (locks[0])
        {
            return lastCurrentTime;
        }
    }

    @Override
    public void setPlay()
    {
        // Resets the timeout baseline so that time spent paused does not count as silence.
        lastGetEventTime = System.currentTimeMillis() / 1000;
        isPlay = true;
    }

    @Override
    public void setPause()
    {
        isPlay = false;
    }

    @Override
    public boolean isPlay()
    {
        return isPlay;
    }

    @Override
    public void setPlayMode(String PlayMode, String PlaylRateValue)
    {
        // PlayMode is ignored; "2.0" becomes "2" before parsing, and the new rate applies from the
        // next tick.
        playRate = Double.valueOf(PlaylRateValue.replace(".0", ""));
    }

    @Override
    public void setMute(boolean isMute)
    {
        // Do nothing
    }

    @Override
    public void start()
    {
        // Starting from Disconnection makes the first successful reply report a change to Success.
        status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
        startPlaybackAction();
        lastGetEventTime = System.currentTimeMillis() / 1000;
        // The first tick runs at once, then one every 300 ms.
        timer.schedule(new TimeOutTask(), 0, ((long) Timer_Period));
    }

    @Override
    public void stop()
    {
        // A cancelled java.util.Timer cannot take new tasks, so calling start() after stop()
        // throws IllegalStateException.
        timer.cancel();
        timer.purge();
        if (xmlHandlerArray != null)
        {
            for (int i = 0; i < xmlHandlerArray.length; i++)
            {
                // xmlHandlerArray is null when the first parameter had no ip, hence the check
                // above.
                xmlHandlerArray[i].stop();
            }
        }
    }

    @Override
    public void resume(ListenerGroup listener)
    {
        synchronized (locks[0])
        {
            this.TimeChangedListener = listener.TimeChangedListener;
        }

        synchronized (locks[1])
        {
            this.ConnectStatusChangeListener = listener.ConnectStatusChangeListener;
            // Also callback the connection status
            if (ConnectStatusChangeListener != null)
            {
                // Reports the current status at once so a newly attached listener starts in step;
                // this is null before start().
                ConnectStatusChangeListener.onConnectStatusChange(status);
            }

        }
        synchronized (locks[2])
        {
            this.googleMapSourceGPSListener = listener.GoogleMapSourceGPSListener;
            // Also callback the event list
            if (googleMapSourceGPSListener != null)
            {
                // Sends the last reply again; before any reply arrives, the key and data are null
                // and the times are 0.
                googleMapSourceGPSListener.onGoogleMapSourceGPSReceived(returnId, eventList, lastStartQueryTime, lastEndQueryTime);
            }
        }
    }

    @Override
    public void pause()
    {
        // Only the listeners are detached; the timer and queries go on, and the clock keeps moving
        // if playing.
        synchronized (locks[0])
        {
            TimeChangedListener = null;
        }
        synchronized (locks[1])
        {
            ConnectStatusChangeListener = null;
        }
        synchronized (locks[2])
        {
            googleMapSourceGPSListener = null;
        }
    }

    @Override
    public void clearHttpQueue()
    {
        // Do nothing
    }

    @Override
    public void setBitmapCallBack(boolean isBitmapCallBack)
    {
        // Do nothing
    }

    @Override
    public void setBitmapCallBackAndDecode(boolean isBitmapCallBack)
    {
        // Do nothing
    }

    private class TimeOutTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Detect connection
            if (isPlay)
            {
                synchronized (locks[0])
                {
                    // Example: at playRate 2, each tick adds 600 ms to the clock.
                    lastCurrentTime = lastCurrentTime + (long) (playRate * Timer_Period);
                    if (TimeChangedListener != null)
                    {
                        if (lastCurrentTime < MaxTime)
                        {
                            TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
                        }
                        else
                        {
                            TimeChangedListener.onFrameTimeGreater();
                        }
                    }

                    // Example: rangeTime 60000 and last window 970000 to 1030999 give buffer
                    // seconds 1000 to 1000, so leaving second 1000 starts a query, but at most
                    // once per 4500 ms of clock unless the clock is at or before sendTime after a
                    // backward seek.
                    long lastCurrentTimeSec = lastCurrentTime / 1000;
                    long queryBufferStartTime = (lastStartQueryTime + (rangeTime / 2)) / 1000;
                    long queryBufferEndTime = (lastEndQueryTime - (rangeTime / 2)) / 1000;
                    if ((lastCurrentTimeSec < queryBufferStartTime || lastCurrentTimeSec > queryBufferEndTime) && ((lastCurrentTime - sendTime) >= (updateTime * 1.5) || (lastCurrentTime - sendTime) <= 0))
                    {
                        sendTime = lastCurrentTime;
                        startPlaybackAction();
                    }
                }
                // Compared in whole seconds; resetting the baseline below spaces repeat timeout
                // reports by connectTimeOut.
                if ((System.currentTimeMillis() / 1000) - lastGetEventTime >= connectTimeOut)
                {
                    lastGetEventTime = System.currentTimeMillis() / 1000;
                    synchronized (locks[1])
                    {
                        if (ConnectStatusChangeListener != null)
                        {
                            if (status != OnConnectStatusChangeListener.ConnectStatus.Disconnection)
                            {
                                status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
                                ConnectStatusChangeListener.onConnectStatusChange(status);
                            }
                        }
                    }

                    // Callback the empty event list
                    synchronized (locks[2])
                    {
                        if (googleMapSourceGPSListener != null)
                        {
                            // Null data with zero times tells the listener there is nothing
                            // current to show.
                            googleMapSourceGPSListener.onGoogleMapSourceGPSReceived(null, null, 0, 0);
                        }
                    }
                }
            }
            else
            {
                long currentTime = System.currentTimeMillis();
                synchronized (locks[0])
                {
                    // The first paused tick only records when the pause began.
                    if (pauseTime == 0)
                    {
                        pauseTime = currentTime;
                    }
                    else
                    {
                        if ((currentTime - pauseTime) >= (updateTime * 2))
                        {
                            pauseTime = currentTime;
                            startPlaybackAction();
                        }
                    }
                }
            }
        }
    }
}
