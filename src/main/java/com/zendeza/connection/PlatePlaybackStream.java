/*
 * Plays back license-plate events over a sliding time window. start() queries the plate events in
 * durationTime milliseconds ending at the playback clock, then runs a 300 ms timer. onFinished
 * expands each result into per-second slots, filling the gaps with placeholder events, and passes
 * them to the plate listener. It also reports the time and connection status. While playing, the
 * timer advances the clock by playRate times the period and re-queries once the clock leaves the
 * last returned window. If no result arrives within connectTimeOut, it reports Disconnection.
 * locks[0] guards the clock and time listener, locks[1] the status listener and locks[2] the plate
 * listener.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.PlateEvent;
import acti.data.struct.PlatePlaybackStramParameter;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.PlateListener;
import acti.xml.action.LicensePlatePlaybackAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PlatePlaybackStream extends Stream implements
		IPlayback,OnActionFinishedListener {
	private final long Timer_Period = 300;
	private Timer timer;
	private long durationTime;
	private String userId;
	private String password;
	private String ip;
	private String port;
	private String identify;
	private ArrayList<Event> returnList;
	private XmlHandler xmlHandler;
	private ConnectStatus status;
	private long connectTimeOut;
	private long lastGetEventTime;
	private long lastCurrentTime;
	private boolean isPlay;
	private long MaxTime;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private OnTimeChangedListener TimeChangedListener;
	private PlateListener PlateListener;
	private double playRate;
	private long lastStartQueryTime;
	private long lastEndQueryTime;
	
	private Object[] locks;

	public PlatePlaybackStream(PlatePlaybackStramParameter parm) {
		userId = parm.userId;
		password = parm.password;
		ip = parm.ip;
		port = parm.port;
		identify = parm.identify;
		// totalEvent is taken as seconds and converted to the window length in milliseconds.
		durationTime = parm.totalEvent * 1000;
		connectTimeOut = Long.valueOf(parm.connectTimeOut) * 1000;
		ConnectStatusChangeListener = parm.ConnectStatusChangeListener;
		TimeChangedListener = parm.TimeChangedListener;
		PlateListener = parm.PlateListener;
		double play_ratio[] = {0, 0.5, 1.0, 2, 4.0, 8.0 };
		int playRateIndex = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
		// A rate of 0 would leave the timer never advancing the clock, so index 0 is promoted to 1
		// (0.5x).
		if(playRateIndex==0) playRateIndex=1;
		playRate = play_ratio[playRateIndex];
		
		// Each listener field has its own monitor so the three callbacks never block one another;
		// locks[0] also serialises clock updates with query building.
		locks = new Object[3];
		for(int i = 0; i < locks.length; i++) locks[i] = new Object();
		
		lastCurrentTime = parm.currentTime;

		xmlHandler = new XmlHandler();
		isPlay = false;

		timer = new Timer();

		SimpleDateFormat sf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss SSS");
		try {
			// Far-future cap: once the clock reaches it, listeners get onFrameTimeGreater instead
			// of a frame time.
			MaxTime = sf.parse("2099-12-31 23:59:59 999").getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setMute(boolean mute) {

	}

	@Override
	public void setCurrentTime(long currentTime) {
		synchronized (locks[0]) {
			lastCurrentTime = currentTime;
		}
		// Jumping the clock issues a fresh query around the new time at once, without waiting for
		// the timer.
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
		// Resetting here keeps time spent paused from counting toward the connection timeout.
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
	public void setPlayMode(String playMode, String playRate) {
		// "2.0" becomes "2" and parses to 2.0, while "0.5" is left unchanged.
		this.playRate = Double.valueOf(playRate.replace(".0", ""));
	}

	@Override
	public void setBitmapCallBack(boolean isStart) {

	}

	@Override
	public void setBitmapCallBackAndDecode(boolean isStart) {

	}

	@Override
	public void clearHttpQueue() {

	}

	@Override
	public void start() {
		// Starting as Disconnection makes the first successful result fire a Success notification.
		status = ConnectStatus.Disconnection;
		startPlaybackAction();

		lastGetEventTime = System.currentTimeMillis();
		// The first tick runs immediately, then every 300 ms; a cancelled Timer cannot be
		// scheduled again.
		timer.schedule(new TimeOutTask(), 0, Timer_Period);
	}
	
	private void startPlaybackAction(){
		synchronized (locks[0]) {
			LicensePlatePlaybackAction action = new LicensePlatePlaybackAction();
			// Whole-second bounds: with a clock of 1700000123456 and a 60000 ms duration, the
			// start is "1700000063000" and the end is "1700000123999".
			String startTime = String.valueOf((lastCurrentTime - durationTime) / 1000) + "000";
			String endTime = String.valueOf(lastCurrentTime / 1000) + "999";
			String url = UrlManager
					.getInstance()
					.getPlateSearch(ip, port, identify, startTime, endTime,
							null, "", "");

			action.setParameter(url, userId, password, this);
			action.setStartTime(Long.valueOf(startTime));
			action.setEndTime(Long.valueOf(endTime));
			// The result arrives in onFinished because this stream was passed as the action's
			// listener.
			xmlHandler.start(action);
		}
	}

	@Override
	public void stop() {
		timer.cancel();
		timer.purge();
		xmlHandler.stop();
	}
	
	@Override
	public void pause() {
		synchronized (locks[0]) {
			// Only detaches callbacks; the timer and queries keep running, so resume() can report
			// current state.
			TimeChangedListener = null;
		}
		synchronized (locks[1]) {
			ConnectStatusChangeListener = null;
		}
		synchronized (locks[2]) {
			PlateListener = null;
		}
	}
	
	@Override
	public void onFinished(XmlType xmlType, boolean success, Object obj) {
		// Failed queries are ignored here; the timer's timeout path reports the lost connection.
		if (success) {

			HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;
			ArrayList<Event> eventList = (ArrayList<Event>) hashMap.get("eventList");
			lastStartQueryTime = (long) hashMap.get("startTime");
			lastEndQueryTime = (long) hashMap.get("endTime");
			// startQueryTime is the next second not yet filled. This expects eventList in ascending time order.
			long startQueryTime = lastStartQueryTime/1000;
			long endTime = lastEndQueryTime/1000;
			
			// one entry per second; seconds without an event get an empty placeholder
			returnList = new ArrayList<Event>();

			// Placeholders carry a null deviceId to mark seconds without an event; for seconds 100
			// to 104 with no events, range is 5.
			if (eventList.size() == 0) {
				int range = (int) (endTime - startQueryTime + 1);
				for (int i = 0; i < range; i++) {
					PlateEvent emptyEvent = new PlateEvent();
					emptyEvent.deviceId = null;
					returnList.add(emptyEvent);
				}
			} else {
				// With seconds 100 to 104 and events at 101, 101 and 103, the list becomes empty,
				// e101, e101, empty, e103, empty; the second event in the same second gets its own
				// slot.
				for (int i = 0; i < eventList.size(); i++) {
					long eventTime = ((PlateEvent) eventList.get(i)).TimeInUTC / 1000;
					if (startQueryTime < eventTime) {
						int range = (int) (eventTime - startQueryTime);
						for (int j = 0; j < range; j++) {
							PlateEvent emptyEvent = new PlateEvent();
							emptyEvent.deviceId = null;
							returnList.add(emptyEvent);
						}
						startQueryTime = eventTime + 1;
					} else if (startQueryTime == eventTime) {
						startQueryTime = eventTime + 1;
					}
					returnList.add(eventList.get(i));
				}
				// Pads the tail up to and including endTime.
				if (startQueryTime <= endTime) {
					int range = (int) (endTime - startQueryTime) + 1;
					for (int j = 0; j < range; j++) {
						PlateEvent emptyEvent = new PlateEvent();
						emptyEvent.deviceId = null;
						returnList.add(emptyEvent);
					}
				}
			}
			
			synchronized (locks[1]) {
				// Notifies only on the transition into Success, not on every result.
				if(ConnectStatusChangeListener!=null && status != ConnectStatus.Success){
					status = ConnectStatus.Success;
					ConnectStatusChangeListener.onConnectStatusChange(status);
				}				
			}
			synchronized (locks[2]) {
				if(PlateListener != null)
					PlateListener.onPlateEventReceived(returnList);
			}
			// Any successful result restarts the timeout countdown.
			lastGetEventTime = System.currentTimeMillis();

			long startTime = lastStartQueryTime/1000;
			
			synchronized (locks[0]) {
				if (TimeChangedListener != null) {
					// Once past MaxTime, onFrameTimeGreater is sent only while playing.
					if (lastCurrentTime < MaxTime)
						TimeChangedListener.onFrameTimeChanged(
								lastCurrentTime,
								isPlay);
					else {
						if (isPlay)
							TimeChangedListener
									.onFrameTimeGreater();
					}
				}
				long second = lastCurrentTime / 1000;
				// The clock may have moved beyond the answered window while the query ran, so a
				// new query is issued.
				if (second < startTime || second > endTime) {
					startPlaybackAction();
				}
			}
			
		}

	}

	private class TimeOutTask extends TimerTask {
		@Override
		public void run() {
			if (isPlay) {
				synchronized (locks[0]) {
					// At rate 2.0 each 300 ms tick advances the clock by 600 ms.
					lastCurrentTime += (long) (playRate * Timer_Period);
					if (TimeChangedListener != null) {
						if (lastCurrentTime < MaxTime)
							TimeChangedListener.onFrameTimeChanged(
									lastCurrentTime, isPlay);
						else
							TimeChangedListener.onFrameTimeGreater();
					}
					long second = lastCurrentTime / 1000;
					// Uses the window the last result reported; before any result both bounds are
					// 0, so each playing tick issues another query.
					if (second < lastStartQueryTime/1000 || second > lastEndQueryTime/1000) {
						startPlaybackAction();
					}
				}
				
				long diffEventTime = System.currentTimeMillis() - lastGetEventTime;
				// The timestamp is reset so the timeout fires again only after another full
				// period; a null list tells the plate listener there is no data.
				if (diffEventTime >= connectTimeOut) {
					lastGetEventTime = System.currentTimeMillis();
					
					synchronized (locks[1]) {
						if(ConnectStatusChangeListener!=null && status != ConnectStatus.Disconnection){
							status = ConnectStatus.Disconnection;
							ConnectStatusChangeListener.onConnectStatusChange(status);
						}				
					}
					synchronized (locks[2]) {
						if(PlateListener != null) 
							PlateListener.onPlateEventReceived(null);
					}
				}
			}
		}
	}

	@Override
	public void resume(ListenerGroup listenerGroup) {
		synchronized (locks[0]) {
			// Reattached listeners immediately receive the current status and the last list, which
			// is null before any result.
			TimeChangedListener = listenerGroup.TimeChangedListener;
		}
		synchronized (locks[1]) {
			ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
			if(ConnectStatusChangeListener!=null)
				ConnectStatusChangeListener.onConnectStatusChange(status);
		}
		synchronized (locks[2]) {
			PlateListener = listenerGroup.PlateListener;
			if(PlateListener != null)
				PlateListener.onPlateEventReceived(returnList);
		}
	}
}
