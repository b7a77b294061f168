/*
 * Plays back POS transaction events for one device as a strip of per-second display cells. A clock
 * advances while playing, and events are fetched for the window that ends at that clock. A Timer
 * task moves lastCurrentTime forward every Timer_Period milliseconds and calls startPlaybackAction
 * whenever the current second leaves the last queried window. Query results arrive asynchronously
 * in onFinished, which may chain up to two single-event lookups, one before and one after the
 * window, to learn which invoice the window continues from and into. adjustReturnList then builds
 * the cell list and pushes it, the connection status and the time to the listeners. Three lock
 * objects guard, in order, the clock with its time listener, the status listener, and the POS
 * listener together with result processing.
 */
package com.zendeza.connection;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.POSEvent;
import acti.data.struct.PlaybackStreamParameter;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.POSListener;
import acti.xml.action.POSPlaybackAction;
import acti.xml.action.POSPlaybackOneAction;
import acti.xml.action.XmlHandler;

import android.content.Context;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class POSPlaybackStream extends Stream implements IPlayback, OnActionFinishedListener {
    private Timer timer;
    /**
     * Multiplier applied to each timer tick's advance of lastCurrentTime; a rate of 0.5 moves the
     * clock 150 ms per 300 ms tick.
     */
    private double playRate;
    private OnTimeChangedListener TimeChangedListener;
    private OnConnectStatusChangeListener ConnectStatusChangeListener;
    private POSListener POSListener;
    /**
     * Most recently built cell list; resume replays it, and it stays null until adjustReturnList
     * first runs.
     */
    private ArrayList<Event> returnList;
    private boolean isPlay;
    /**
     * Events from the last window query, read again by adjustReturnList and by the after-window
     * skip test in the single-event handler.
     */
    private ArrayList<POSEvent> eventList;
    /**
     * Wall-clock millis of the last delivered list or play start; the timer compares its age with
     * connectTimeOut to report a disconnection.
     */
    private long lastGetEventTime;
    private XmlHandler xmlHandler;
    private ConnectStatus status;
    /**
     * Invoice the strip is currently inside: null when unknown, or the InvoiceStatusChanged
     * sentinel after a 1112 or 1114 event. It decides whether cells are drawn as continuation or
     * separated.
     */
    private String LastInvoiceNumber;
    /**
     * Invoice and time of the first event found after the window; NextEventTime is 0 when no such
     * event was found.
     */
    private String NextInvoiceNumber;
    private Long NextEventTime;
    private String userId;
    private String password;
    private String ip;
    private String port;
    private String deviceId;
    private int Cell_Count;
    /**
     * Tick length in milliseconds for both clock advance and timeout checks.
     */
    private final long Timer_Period = 300;
    private long lastCurrentTime;
    private long connectTimeOut;
    /**
     * Window length in milliseconds, Cell_Count seconds before the current time.
     */
    private long durationTime;
    /**
     * Window bounds in milliseconds reported back with the last window query result.
     */
    private long lastStartQueryTime;
    private long lastEndQueryTime;
    /**
     * Index 0 guards lastCurrentTime and TimeChangedListener, index 1 ConnectStatusChangeListener
     * and status, index 2 POSListener and result handling.
     */
    private Object[] locks;
    private String InvoiceStatusChanged = "Invoice Status Changed";
    
    private Context context;

    public POSPlaybackStream(PlaybackStreamParameter vars) {
        userId = vars.account;
        password = vars.password;
        ip = vars.ip;
        port = vars.httpPort;
        deviceId = vars.deviceId;
        Cell_Count = vars.Cell_Count;
        durationTime = vars.Cell_Count * 1000;
        // connectTimeOut arrives in seconds and is kept in milliseconds.
        connectTimeOut = Long.valueOf(vars.connectTimeOut) * 1000;
        ConnectStatusChangeListener = vars.ConnectStatusChangeListener;
        TimeChangedListener = vars.TimeChangedListener;
        POSListener = vars.POSListener;
        double[] rate = {0.0, 0.5, 1, 2, 4, 8};
        int index = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
        // Index 0 would give rate 0.0 and freeze the clock, so it is raised to index 1; index 0
        // therefore plays at 0.5, and index 3 at 2.
        index = index == 0 ? 1 : index;
        playRate = rate[index];
        locks = new Object[3];
        for(int i = 0 ; i < locks.length ; i++)
            locks[i] = new Object();
        lastCurrentTime = vars.currentTime;
        xmlHandler = new XmlHandler();
        isPlay = false;
        timer = new Timer();
    }
    
    public void setContext(Context context) {
        this.context = context;
    }
    
    @Override
    public void setCurrentTime(long time) {
        synchronized (locks[0]) {
            lastCurrentTime = time;
        }
        // Clearing the invoice context stops a seek from drawing continuation cells against
        // invoices from the old position; the new query rebuilds it.
        LastInvoiceNumber = null;
        NextInvoiceNumber = null;
        NextEventTime = 0L;
        startPlaybackAction();
    }
    
    @Override
    public long getLastCurrentTime() {
        synchronized (locks[0]) {
            return lastCurrentTime;
        }
    }
    
    @Override
    public void setPlay() {
        // Restarts the timeout measurement so paused time does not count as a silent connection.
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
    public void clearHttpQueue() {
    }
    
    @Override
    public void setMute(boolean isMute) {
    }
    
    @Override
    public void setBitmapCallBack(boolean isOpen) {
    }

    @Override
    public void setBitmapCallBackAndDecode(boolean isOpen) {
    }

    @Override
    public void setPlayMode(String method, String parameter) {
        // Strips ".0" so a value such as "2.0" parses as 2; the new rate applies from the next
        // timer tick.
        parameter = parameter.replace(".0", "");
        playRate = Double.valueOf(parameter);
    }

    @Override
    public void start() {
        // Starting at Disconnection makes the first successfully built list report Success to the
        // status listener.
        status = ConnectStatus.Disconnection;
        startPlaybackAction();
        lastGetEventTime = System.currentTimeMillis();
        // Ticks start immediately and repeat every Timer_Period ms.
        timer.schedule(new TimeOutTask(), 0, Timer_Period);
    }
    
    private void startPlaybackAction() {
        synchronized (locks[0]) {
            POSPlaybackAction action = new POSPlaybackAction();
            // Window bounds are whole seconds. With lastCurrentTime 125400 and durationTime 10000,
            // startTime is "115000" and endTime "125999", covering seconds 115 to 125.
            String startTime = String.valueOf(((lastCurrentTime - durationTime) / 1000)) + "000";
            String endTime = String.valueOf((lastCurrentTime / 1000)) + "999";
            // Cell_Count + 1 matches the number of whole seconds in the window, 11 in the example
            // above; the start bound is attached to the action rather than the query.
            String query = UrlManager.getInstance().getPOSSearch(ip, port, deviceId, null, endTime, "1100,1101,1102,1103,1104,1105,1106,1108,1109,1111,1112,1113,1114,1115,1202,1251,1301,1302,1303,1304,1305,1306,1312,1313,1314,1351,1352", String.valueOf(Cell_Count + 1));
            action.setParameter(query, userId, password, this);
            action.setStartTime(Long.valueOf(startTime));
            action.setEndTime(Long.valueOf(endTime));
            xmlHandler.start(action);
        }
    }
    
    @Override
    public void stop() {
        // A cancelled Timer accepts no new tasks, so start cannot follow stop on the same
        // instance.
        timer.cancel();
        timer.purge();
        xmlHandler.stop();
    }
    
    @Override
    public void pause() {
        // Only listeners are detached; the timer keeps advancing the clock and fetching while
        // playing, and resume reattaches them.
        synchronized (locks[0]) {
            TimeChangedListener = null;
        }
        synchronized (locks[1]) {
            ConnectStatusChangeListener = null;
        }
        synchronized (locks[2]) {
            POSListener = null;
        }
    }

    @Override
    public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object data) {
        synchronized (locks[2]) {
            if(isSuccess)
            {
                if(type == XmlHandler.XmlType.POSPlayback)
                {

                    HashMap<String, Object> hash = (HashMap<String, Object>)data;
                    eventList = (ArrayList<POSEvent>)hash.get("eventList");
                    lastStartQueryTime = (Long)hash.get("startTime");
                    lastEndQueryTime = (Long)hash.get("endTime");
                    // An empty window skips both lookups and is filled with blank cells.
                    if(eventList.size() == 0)
                        adjustReturnList();
                    else if(LastInvoiceNumber == null && (eventList.get(0).code.equals("1108") ||
                                                          eventList.get(0).code.equals("1109") || 
                                                          eventList.get(0).code.equals("1202") ||
                                                          eventList.get(0).code.equals("1251") ||
                                                          eventList.get(0).code.equals("1351") ||
                                                          eventList.get(0).code.equals("1352"))){
                        // look up the last event before the queried range
                        POSPlaybackOneAction action = new POSPlaybackOneAction();
                        // The window opens on one of these six codes with no invoice context
                        // known. The last event strictly before the window, searched over a
                        // narrower code list that excludes them, supplies the invoice in progress.
                        String endTime = String.valueOf(lastStartQueryTime - 1);
                        action.isGetLast(true);
                        String query = UrlManager.getInstance().getPOSSearch(ip, port, deviceId, null, endTime, "1100,1101,1102,1103,1104,1105,1106,1111,1112,1113,1114,1115,1301,1302,1303,1304,1305,1306,1312,1313,1314", "1");
                        action.setParameter(query, userId, password, this);
                        xmlHandler.start(action);
                    }
                    else
                    {
                        // A first event timed before the window start gives the invoice in
                        // progress, unless it is a 1112 or 1114 event.
                        if(lastStartQueryTime > eventList.get(0).TimeInUTC && !(eventList.get(0).code.equals("1112") || eventList.get(0).code.equals("1114")))
                            LastInvoiceNumber = eventList.get(0).InvoiceNumber;
                        else
                            LastInvoiceNumber = null;
                        // The after-window lookup is skipped in three cases: the next invoice is
                        // already known and the window end is 0 or has not passed NextEventTime,
                        // or the last event falls in the window's final second.
                        if(NextInvoiceNumber != null && (lastEndQueryTime == 0 || lastEndQueryTime <= NextEventTime || ((eventList.get(eventList.size() - 1).TimeInUTC / 1000) == (lastEndQueryTime / 1000))))
                        {
                            adjustReturnList();
                            return;
                        }
                        POSPlaybackOneAction action = new POSPlaybackOneAction();
                        // A one-event search starting just before the window end supplies
                        // NextInvoiceNumber and NextEventTime.
                        String startTime = String.valueOf(lastEndQueryTime - 1);
                        action.isGetLast(false);
                        String query = UrlManager.getInstance().getPOSSearch(ip, port, deviceId, startTime, null, "1100,1101,1102,1103,1104,1105,1106,1108,1109,1111,1112,1113,1114,1115,1202,1251,1301,1302,1303,1304,1305,1306,1312,1313,1314,1351,1352", "1");
                        action.setParameter(query, userId, password, this);
                        xmlHandler.start(action);
                    }
                }
                else if(type == XmlHandler.XmlType.POSPlaybackOne)
                {

                    HashMap<String, Object> hash = (HashMap<String, Object>)data;
                    // isGetLast tells whether this answer is the before-window or after-window
                    // lookup.
                    boolean isGetLast = (Boolean)hash.get("isGetLast");
                    POSEvent result = (POSEvent)hash.get("eventList");
                    if(isGetLast)
                    {
                        // No earlier event, or one with code 1112 or 1114, sets the sentinel, so
                        // the window opens with a separator.
                        if(result != null && !(result.code.equals("1112") || result.code.equals("1114")))
                            LastInvoiceNumber = result.InvoiceNumber;
                        else
                            LastInvoiceNumber = InvoiceStatusChanged;
                        // Same skip test as in the window branch, but with a strict comparison
                        // against NextEventTime.
                        if(NextInvoiceNumber != null && (lastEndQueryTime == 0 || lastEndQueryTime < NextEventTime || (eventList.get(eventList.size() - 1).TimeInUTC / 1000) == (lastEndQueryTime / 1000)))
                        {
                            adjustReturnList();
                            return;
                        }
                        POSPlaybackOneAction action = new POSPlaybackOneAction();
                        String startTime = String.valueOf(lastEndQueryTime - 1);
                        action.isGetLast(false);
                        String query = UrlManager.getInstance().getPOSSearch(ip, port, deviceId, startTime, null, "1100,1101,1102,1103,1104,1105,1106,1108,1109,1111,1112,1113,1114,1115,1202,1251,1301,1302,1303,1304,1305,1306,1312,1313,1314,1351,1352", "1");
                        action.setParameter(query, userId, password, this);
                        xmlHandler.start(action);
                    }
                    else
                    {
                        if(result != null)
                        {
                            NextInvoiceNumber = result.InvoiceNumber;
                            NextEventTime = result.TimeInUTC;
                        }
                        else
                        {
                            // No event after the window clears the next invoice, so trailing cells
                            // are drawn blank rather than as continuation.
                            NextInvoiceNumber = null;
                            NextEventTime = 0L;
                        }
                        adjustReturnList();
                    }
                }
            }
            else
                startPlaybackAction();
        }
    }
    
    /**
     * Builds returnList by walking the window second by second. deviceId null marks an empty
     * second, code 4 opens an invoice, codes 0 to 3 carry text rows, 5 separates invoices and 6
     * continues one, followed by the events themselves. It then notifies listeners and re-queries
     * if the clock has left the window.
     */
    private void adjustReturnList() {
        // queryTime is the cursor: the first second not yet covered by a cell.
        long queryTime = lastStartQueryTime / 1000;
        long end = lastEndQueryTime / 1000;
        returnList = new ArrayList<Event>();
        if(eventList.size() == 0)
        {
            // Window seconds 115 to 125 yield 11 blank cells.
            int count = (int)(end - queryTime + 1);
            for(int i = 0 ; i < count ; i++)
            {
                POSEvent unit = new POSEvent();
                unit.deviceId = null;
                returnList.add(unit);
            }
        }
        else
        {
            for(int i = 0 ; i < eventList.size() ; i++)
            {
                POSEvent unit = eventList.get(i);
                // Events before the window produce no cells and only update the invoice context;
                // the six codes in the inner list leave it unchanged.
                if(lastStartQueryTime / 1000 > eventList.get(i).TimeInUTC / 1000)
                {
                    if(unit.code.equals("1112") || unit.code.equals("1114"))
                        LastInvoiceNumber = InvoiceStatusChanged;
                    else if(!(unit.code.equals("1108") || 
                              unit.code.equals("1109") || 
                              unit.code.equals("1202") ||
                              unit.code.equals("1251") ||
                              unit.code.equals("1351") ||
                              unit.code.equals("1352")))
                        LastInvoiceNumber = unit.InvoiceNumber;
                }
                else
                {
                    // A separator goes before an event after a status change, or when the event's
                    // invoice differs from the current one; null and "0" invoices never count as
                    // different.
                    if(LastInvoiceNumber != null && 
                        (LastInvoiceNumber.equals(InvoiceStatusChanged) || (unit.InvoiceNumber != null && !unit.InvoiceNumber.equals("0") && !unit.InvoiceNumber.equals(LastInvoiceNumber))))
                    {
                        POSEvent pos_gray = new POSEvent();
                        pos_gray.deviceId = deviceId;
                        pos_gray.code = "5";
                        returnList.add(pos_gray);
                    }
                    if(queryTime < eventList.get(i).TimeInUTC / 1000)
                    {
                        // With the cursor at 115 and an event at second 118, distance is 3. Inside
                        // the same invoice, or with invoice "0", three continuation cells fill
                        // seconds 115 to 117; otherwise two blank cells are added, one fewer.
                        int distance = (int)(eventList.get(i).TimeInUTC / 1000 - queryTime);
                        if(LastInvoiceNumber != null && !LastInvoiceNumber.equals(InvoiceStatusChanged) && (unit.InvoiceNumber.equals("0") || unit.InvoiceNumber.equals(LastInvoiceNumber)))
                        {
                            for(int j = 0 ; j < distance ; j++)
                            {
                                POSEvent pos_gray = new POSEvent();
                                pos_gray.deviceId = deviceId;
                                pos_gray.code = "6";
                                returnList.add(pos_gray);
                            }
                        }
                        else
                        {
                            distance--;
                            for(int j = 0 ; j < distance ; j++)
                            {
                                POSEvent pos_gray = new POSEvent();
                                pos_gray.deviceId = null;
                                returnList.add(pos_gray);
                            }
                        }
                        // The cursor moves past the event's second; a later event in a second
                        // already passed leaves it unchanged, so several events can share one
                        // second.
                        queryTime = eventList.get(i).TimeInUTC / 1000 + 1;
                    }
                    else if(queryTime == eventList.get(i).TimeInUTC / 1000)
                        queryTime++;
                    // A header opens when no invoice is current, after a status change, or when
                    // the event starts a new non-"0" invoice. Info rows follow only for codes
                    // outside the listed status codes, and only then does the event's invoice
                    // become current.
                    if(LastInvoiceNumber == null || LastInvoiceNumber == InvoiceStatusChanged || (!unit.InvoiceNumber.equals("0") && !unit.InvoiceNumber.equals(LastInvoiceNumber)))
                    {
                        POSEvent pos_head = new POSEvent();
                        pos_head.deviceId = eventList.get(i).deviceId;
                        pos_head.code = "4";
                        returnList.add(pos_head);
                        if(!unit.code.equals("1108") &&
                            !unit.code.equals("1109") && 
                            !unit.code.equals("1112") && 
                            !unit.code.equals("1114") && 
                            !unit.code.equals("1115") &&
                            !unit.code.equals("1202") && 
                            !unit.code.equals("1251") &&
                            !unit.code.equals("1351") &&
                            !unit.code.equals("1352"))
                        {  
                            POSEvent pos_info = new POSEvent();
                            pos_info.deviceId = eventList.get(i).deviceId;
                            pos_info.code = "0";
                            // The labels come from context, so setContext must be called before a
                            // result that needs info rows arrives.
                            pos_info.infoString = context.getString(R.string.invoice) + " : " + eventList.get(i).InvoiceNumber;
                            returnList.add(pos_info);
                            pos_info = new POSEvent();
                            pos_info.deviceId = eventList.get(i).deviceId;
                            pos_info.code = "1";
                            pos_info.infoString = context.getString(R.string.date_time) + " : " + eventList.get(i).Time;
                            returnList.add(pos_info);
                            pos_info = new POSEvent();
                            pos_info.deviceId = eventList.get(i).deviceId;
                            pos_info.code = "2";
                            pos_info.infoString = context.getString(R.string.cashier) + " : " + eventList.get(i).cashierID;
                            returnList.add(pos_info);
                            pos_info = new POSEvent();
                            pos_info.deviceId = eventList.get(i).deviceId;
                            pos_info.code = "3";
                            pos_info.infoString = context.getString(R.string.station) + " : " + eventList.get(i).stationID;
                            returnList.add(pos_info);
                            LastInvoiceNumber = unit.InvoiceNumber;
                        }
                    }
                    // A 1112 or 1114 event sets the sentinel, forcing a separator and a header
                    // before the next in-window event.
                    if(unit.code.equals("1112") || unit.code.equals("1114"))
                        LastInvoiceNumber = InvoiceStatusChanged;
                    // Every in-window event except 1113 is added after its header cells.
                    if(!unit.code.equals("1113"))
                        returnList.add(unit);
                }
            }
            if(queryTime <= end)
            {
                // Remaining seconds up to the window end: cursor 123 and end 125 give 3 cells.
                int count = (int)(end - queryTime) + 1;
                // Trailing cells are continuation only when the current invoice carries on into
                // the next invoice found after the window, or that next invoice is "0".
                if(LastInvoiceNumber != null && !LastInvoiceNumber.equals(InvoiceStatusChanged) && NextInvoiceNumber != null && 
                            (LastInvoiceNumber.equals(NextInvoiceNumber) || (NextInvoiceNumber.equals("0"))))
                {
                    for(int i = 0 ; i < count ; i++)
                    {
                        POSEvent pos_gray = new POSEvent();
                        pos_gray.deviceId = deviceId;
                        pos_gray.code = "6";
                        returnList.add(pos_gray);
                    }
                }
                else
                {
                    // Otherwise a separator takes the first trailing cell, unless the list is
                    // still empty, and the rest are blank.
                    if(returnList.size() != 0)
                    {
                        POSEvent pos_gray = new POSEvent();
                        pos_gray.deviceId = deviceId;
                        pos_gray.code = "5";
                        returnList.add(pos_gray);
                        count--;
                    }
                    for(int i = 0 ; i < count ; i++)
                    {
                        POSEvent pos_gray = new POSEvent();
                        pos_gray.deviceId = null;
                        returnList.add(pos_gray);
                    }
                }
            }
        }
        synchronized (locks[1]) {
            // Success is reported only on a change of status, so repeated lists do not repeat the
            // notification.
            if(ConnectStatusChangeListener != null && status != ConnectStatus.Success)
            {
                status = ConnectStatus.Success;
                ConnectStatusChangeListener.onConnectStatusChange(status);
            }
        }
        synchronized (locks[2]) {
            if(POSListener != null)
                POSListener.onPOSEventReceived(returnList);
        }
        // Delivering a list resets the age that the timer's timeout check measures.
        lastGetEventTime = System.currentTimeMillis();
        // queryTime is reused to hold the window start second for the range check below.
        queryTime = lastStartQueryTime / 1000;
        synchronized (locks[0]) {
            if(TimeChangedListener != null)
                TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
            long current = lastCurrentTime / 1000;
            // If the clock moved out of the window while the queries ran, a new window query
            // starts.
            if(current < queryTime || current > end)
                startPlaybackAction();
        }
    }
    
    @Override
    public void resume(ListenerGroup listenerGroup) {
        synchronized (locks[0]) {
            TimeChangedListener = listenerGroup.TimeChangedListener;
        }
        synchronized (locks[1]) {
            ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
            if(ConnectStatusChangeListener != null)
                ConnectStatusChangeListener.onConnectStatusChange(status);
        }
        synchronized (locks[2]) {
            POSListener = listenerGroup.POSListener;
            if(POSListener != null)
                POSListener.onPOSEventReceived(returnList);
        }
    }
    
    /**
     * Runs every Timer_Period ms on the Timer's thread and does nothing while playback is paused.
     */
    private class TimeOutTask extends TimerTask
    {
        @Override
        public void run() {
            if(isPlay)
            {
                synchronized (locks[0]) {
                    // At rate 2 the clock moves 600 ms per tick; at 0.5 it moves 150 ms.
                    lastCurrentTime += (long) (playRate * Timer_Period);
                    if(TimeChangedListener != null)
                        TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
                    long current = lastCurrentTime / 1000;
                    // Leaving the last queried window in either direction triggers a new window
                    // query.
                    if(current < lastStartQueryTime / 1000 || current > lastEndQueryTime / 1000)
                        startPlaybackAction();
                }
                // If no list is delivered within connectTimeOut, Disconnection is reported once
                // and a null list is sent. The time is reset, so the check fires again only after
                // another full timeout.
                if((System.currentTimeMillis() - lastGetEventTime) >= connectTimeOut)
                {
                    lastGetEventTime = System.currentTimeMillis();
                    synchronized (locks[1]) {
                        if(ConnectStatusChangeListener != null && status != ConnectStatus.Disconnection)
                        {
                            status = ConnectStatus.Disconnection;
                            ConnectStatusChangeListener.onConnectStatusChange(status);
                        }
                    }
                    synchronized (locks[2]) {
                        if(POSListener != null)
                            POSListener.onPOSEventReceived(null);
                    }
                }
            }
        }
    }
}
