/*
 * Plays back access-control events for a time window around a moving playback clock, polling the
 * server over HTTP rather than receiving a media stream. start() sends the first query and starts
 * a 300 ms timer that advances the clock while playing. Each result comes back through onFinished,
 * which pads the events into one slot per second and hands that list to the access listener. A new
 * query is sent whenever the clock leaves the last queried window. locks[0] guards the clock and
 * the time listener, locks[1] the status listener and locks[2] the access listener; pause()
 * detaches all three and resume() reattaches them.
 */
package com.zendeza.connection;

import acti.data.struct.AccessEvent;
import acti.data.struct.AccessPlaybackStramParameter;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ProductInfo.ServerType;
import acti.tool.listener.AccessListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnTimeChangedListener;
import acti.xml.action.AccessPlaybackAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AccessPlaybackStream extends Stream implements IPlayback,OnActionFinishedListener
{
	/**
	 * Length of the query window in ms, taken from totalEvent seconds.
	 */
	private long durationTime;
	/**
	 * Milliseconds without a successful result before the stream reports Disconnection.
	 */
	private long connectTimeOut;
	private String userId,password,ip,port,identify,identify_OldCommand;
	private OnTimeChangedListener TimeChangedListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private AccessListener AccessListener;
	private ServerType serverType;
	private double playRate;
	private Timer timer;
	/**
	 * lastCurrentTime is the playback clock in ms; lastGetEventTime is the moment of the last
	 * result, used for the timeout; the two query times bound the window last answered.
	 */
	private long lastCurrentTime,lastGetEventTime,lastStartQueryTime,lastEndQueryTime;
	private boolean isPlay;
	private final long Timer_Period = 300;//(ms)
	private ArrayList<Event> returnList;
	private long MaxTime;
	private Object[] locks;
	private String extendedDeviceID;
	
	private ConnectStatus status;
	private XmlHandler xmlHandler;
	
	public AccessPlaybackStream(AccessPlaybackStramParameter accessPlaybackStramParameter)
	{
		this.userId = accessPlaybackStramParameter.userId;
		this.password = accessPlaybackStramParameter.password;
		this.ip = accessPlaybackStramParameter.ip;
		this.port = accessPlaybackStramParameter.port;
		this.identify = accessPlaybackStramParameter.identify;
		this.identify_OldCommand = accessPlaybackStramParameter.identify_OldCommand;
		this.durationTime = accessPlaybackStramParameter.totalEvent * 1000;
		this.connectTimeOut = Long.valueOf(accessPlaybackStramParameter.connectTimeOut) * 1000;
		this.ConnectStatusChangeListener = accessPlaybackStramParameter.ConnectStatusChangeListener;
		this.TimeChangedListener = accessPlaybackStramParameter.TimeChangedListener;
		this.AccessListener = accessPlaybackStramParameter.AccessListener;
		this.serverType = DataManager.getInstance().getProductInfo().getProduct();
		// Index 0 (a rate of 0) is mapped to index 1, so playback starts at 0.5x and the clock
		// always moves.
		double[] playRateSet = {0,0.5,1,2,4,8};
		int playRateIndex = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
		if(playRateIndex == 0)
		{
			playRateIndex = 1;
		}
		playRate = playRateSet[playRateIndex];
		locks = new Object[3];
		for (int i = 0; i < locks.length; i++) 
		{
			locks[i] = new Object();
		}
		lastCurrentTime = accessPlaybackStramParameter.currentTime;
		xmlHandler = new XmlHandler();
		isPlay = false;
		timer = new Timer();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		try 
		{
			// Parsed in the default time zone; clock values at or beyond it raise
			// onFrameTimeGreater instead of a time change.
			MaxTime = simpleDateFormat.parse("2099-12-31 23:59:59 999").getTime();
		} catch (ParseException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void setExtendedDeviceID(String extendedDeviceID)
	{
		this.extendedDeviceID = extendedDeviceID;
	}
	
	/**
	 * Moving the clock always sends a new query for the window ending at the new time.
	 */
	public void setCurrentTime(long currentTime) 
	{
		synchronized(locks[0])
		{
			this.lastCurrentTime = currentTime;
		}
		startPlaybackAction();
	}
	
	public long getLastCurrentTime()
	{
		synchronized (locks[0])
		{
			return lastCurrentTime;
		}
	}
	
	/**
	 * Resets the timeout reference so paused time does not count toward a disconnection.
	 */
	public void setPlay() 
	{
		lastGetEventTime = System.currentTimeMillis();
		isPlay = true;
	}
	
	public void setPause() 
	{
		isPlay = false;
	}

	@Override
	public void setMute(boolean isMuted) 
	{
		
	}
	
	@Override
	public boolean isPlay() 
	{
		return isPlay;
	}

	@Override
	public void setPlayMode(String mode, String value) 
	{
		// Strips ".0" so "2.0" becomes "2"; "0.5" has no ".0" and parses as 0.5.
		playRate = Double.valueOf(value.replace(".0", ""));
	}
	
	@Override
	public void start() 
	{
		// Starting in Disconnection makes the first successful result raise Success.
		status = ConnectStatus.Disconnection;
		startPlaybackAction();
		lastGetEventTime = System.currentTimeMillis();
		timer.schedule(new TimeOutTask(), 0, Timer_Period);
	}
	
	/**
	 * The cached "is old command" flag is keyed by the extended device's source id on CMS with an
	 * extended device, otherwise by server type. When no flag is cached yet, the newer query is
	 * used.
	 */
	private void startPlaybackAction()
	{
		String isOldAccessCommandStr = null;
		synchronized(locks[0])
		{
			long startTime, endTime;
			if(serverType == ServerType.CMS&&extendedDeviceID!=null)
			{
				ExtendedDevice extendedDevice  = DataManager.getInstance().getExtendedDeviceConfig().get(extendedDeviceID);
				isOldAccessCommandStr = DataManager.getInstance().getAccessCommandIsOld(extendedDevice.getSourceId());
			}
			else
			{
				isOldAccessCommandStr = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());
			}
			final AccessPlaybackAction action = new AccessPlaybackAction();
			startTime = lastCurrentTime - durationTime;
			endTime  = lastCurrentTime;
			// Start is floored to its second and end filled to the last ms of its second. With
			// clock 1700000005432 and a 60000 ms window this gives 1699999945000 to 1700000005999.
			String strStartTime = String.valueOf(startTime / 1000) + "000";
			String strEndTime = String.valueOf(endTime / 1000) + "999";
			String url;
			if(isOldAccessCommandStr!=null&&Boolean.valueOf(isOldAccessCommandStr))
			{
				String GPIO_KEY = "1002,1101,1102,1103,2000";
				url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, identify_OldCommand, strStartTime, strEndTime, GPIO_KEY, null);
				action.setIsOldCommand(true);
			}
			else
			{
				String MODBUS_KEY = "1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203";
				String GPIO_KEY = "1002,1004,1005";
				String EVENT_KEY =  "2000";
				String HEARTBEAT_KEY = "4,5";
				String DIO_KEY = MODBUS_KEY + "," + GPIO_KEY + "," + EVENT_KEY + "," + HEARTBEAT_KEY;
				url = UrlManager.getInstance().getAccessSearch(ip, port, identify, strStartTime, strEndTime, DIO_KEY, null);
				action.setIsOldCommand(false);
			}
			
			action.setParameter(url,userId, password, this);
			action.setStartTime(Long.valueOf(strStartTime));
			action.setEndTime(Long.valueOf(strEndTime));
			if(extendedDeviceID!=null)
			{
				action.setExtendedDeviceID(extendedDeviceID);
			}
			xmlHandler.start(action);
		}
	}

	@Override
	public void stop() 
	{
		// The cancelled timer cannot be rescheduled, so a stopped stream cannot be started again.
		timer.cancel();
		timer.purge();
		xmlHandler.stop();
	}
	
	/**
	 * Only detaches listeners; the timer and queries keep running, and resume() reattaches them.
	 */
	@Override
	public void pause() 
	{
		synchronized(locks[0])
		{
			TimeChangedListener = null;
		}
		synchronized(locks[1])
		{
			ConnectStatusChangeListener = null;
		}
		synchronized(locks[2])
		{
			AccessListener = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onFinished(XmlType type, boolean isSuccess, Object data) 
	{
		if(isSuccess)
		{
			HashMap<String, Object> map = (HashMap<String, Object>)data;
			ArrayList<AccessEvent> eventList = (ArrayList<AccessEvent>)map.get("eventList");
			// The key format used is remembered per device so later queries in startPlaybackAction
			// pick it directly.
			boolean isOldCommand = (Boolean)map.get("isOldCommand");
			if(serverType == ServerType.CMS&&extendedDeviceID!=null)
			{
				ExtendedDevice extendedDevice  = DataManager.getInstance().getExtendedDeviceConfig().get(extendedDeviceID);
				DataManager.getInstance().putAccessCommandIsOld(extendedDevice.getSourceId(), String.valueOf(isOldCommand));
			}
			else
			{
				DataManager.getInstance().putAccessCommandIsOld(serverType.toString(), String.valueOf(isOldCommand));
			}
			lastStartQueryTime = (Long)map.get("startTime");
			lastEndQueryTime = (Long)map.get("endTime");
			
			long startQueryTime = lastStartQueryTime / 1000;
			long endQueryTime = lastEndQueryTime / 1000;
			
			returnList = new ArrayList<Event>();
			
			// With no events, the list holds one empty slot per second of the window; a 60000 ms
			// window gives 61 slots.
			if(eventList.size() == 0)
			{
				int durationSec = (int)(endQueryTime - startQueryTime + 1);
				for (int i = 0; i < durationSec; i++) 
				{
					AccessEvent accessEvent = new AccessEvent();
					accessEvent.deviceId = null;
					returnList.add(accessEvent);
				}
			}
			else
			{
				// Fills empty slots for seconds before each event. For seconds 100 to 104 with two
				// events at 102, the loop gives two fillers, event, event (the second event is not
				// padded because startQueryTime is already 103), then two fillers after it: six
				// entries.
				for (int i = 0; i < eventList.size(); i++) 
				{
					long eventTime = eventList.get(i).TimeInUTC / 1000;
					if(startQueryTime < eventTime)
					{
						int durationSec = (int)(eventTime - startQueryTime);
						for (int j = 0; j < durationSec; j++) 
						{
							AccessEvent accessEvent = new AccessEvent();
							accessEvent.deviceId = null;
							returnList.add(accessEvent);
						}
						startQueryTime = eventTime + 1;
					}
					else if(startQueryTime == eventTime)
					{
						startQueryTime = eventTime + 1;
					}
					returnList.add(eventList.get(i));
				}
				if(startQueryTime <= endQueryTime)
				{
					int durationSec = (int)(endQueryTime - startQueryTime) + 1;
					for (int j = 0; j < durationSec; j++)
					{
						AccessEvent accessEvent = new AccessEvent();
						accessEvent.deviceId = null;
						returnList.add(accessEvent);
					}
				}
			}

			synchronized(locks[1])
			{
				// Success is reported only on a change of status, not on every result.
				if(ConnectStatusChangeListener != null && status != ConnectStatus.Success)
				{
					status = ConnectStatus.Success;
					ConnectStatusChangeListener.onConnectStatusChange(status);
				}
			}
			
			synchronized(locks[2])
			{
				if(AccessListener != null)
					AccessListener.onAccessListenerEventReceived(returnList);
			}
		
			// Any successful result restarts the connection timeout.
			lastGetEventTime = System.currentTimeMillis();
			long query_startTime = lastStartQueryTime / 1000;
			
			synchronized(locks[0])
			{
				if(TimeChangedListener != null)
				{
					if(lastCurrentTime < MaxTime)
					{
						TimeChangedListener.onFrameTimeChanged(lastCurrentTime,isPlay);
					}
					else
					{
						if(isPlay)
						{
							TimeChangedListener.onFrameTimeGreater();
						}
					}
				}
				long currentTime = lastCurrentTime / 1000;
				// Requeries when the clock has left the queried seconds, for example after a seek
				// between results.
				if (currentTime < query_startTime || currentTime > endQueryTime) 
				{
					startPlaybackAction();
				}
			}
		}
		else if(data != null && !(Boolean)data)
		{
			AccessPlaybackAction action = new AccessPlaybackAction();
			String url;
			String strStartTime, strEndTime;
			String GPIO_KEY = "1002,1101,1102,1103,2000";
			long startTime = lastCurrentTime - durationTime;
			long endTime = lastCurrentTime;
			strStartTime = String.valueOf(startTime/1000) + "000";
			strEndTime = String.valueOf(endTime/1000) + "999";
			action.setIsOldCommand(true);
			url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, identify_OldCommand, strStartTime, strEndTime, GPIO_KEY, null);
			action.setParameter(url, userId, password, this);
			action.setStartTime(Long.valueOf(strStartTime));
			action.setEndTime(Long.valueOf(strEndTime));
			if(extendedDeviceID!=null)
			{
				action.setExtendedDeviceID(extendedDeviceID);
			}
			xmlHandler.start(action);
		}
		else
		{
			startPlaybackAction();
		}
	}
	
	@Override
	public void clearHttpQueue() 
	{
		
	}
	
	/**
	 * Runs on the Timer thread every Timer_Period ms and does nothing while paused.
	 */
	private class TimeOutTask extends TimerTask
	{
		@Override
		public void run() 
		{
			if(isPlay)
			{
				synchronized(locks[0])
				{
					// The clock advances by 300 ms times the rate, so at 2x it moves 600 ms per
					// tick.
					lastCurrentTime = lastCurrentTime + (long)(Timer_Period * playRate);
					if(TimeChangedListener != null)
					{
						if(lastCurrentTime < MaxTime)
						{
							TimeChangedListener.onFrameTimeChanged(lastCurrentTime,isPlay);
						}
						else
						{
							TimeChangedListener.onFrameTimeGreater();
						}
					}
					long currentTime = lastCurrentTime / 1000;
					long query_startTime = lastStartQueryTime / 1000;
					long endQueryTime = lastEndQueryTime / 1000;
					if (currentTime < query_startTime || currentTime > endQueryTime) 
					{
						startPlaybackAction();
					}
				}
				
				long diffEventTime = System.currentTimeMillis() - lastGetEventTime;
				// After the timeout, the reference is reset so the null list is sent at most once
				// per timeout period, and Disconnection only on a change.
				if(diffEventTime >= connectTimeOut)
				{	
					lastGetEventTime = System.currentTimeMillis();
					synchronized(locks[1])
					{
						if(ConnectStatusChangeListener != null && status != ConnectStatus.Disconnection)
						{
							status = ConnectStatus.Disconnection;
							ConnectStatusChangeListener.onConnectStatusChange(status);
						}
					}
					synchronized(locks[2])
					{
						if(AccessListener != null)
							AccessListener.onAccessListenerEventReceived(null);
					}
					
				}
			}
		}
	}

	@Override
	public void setBitmapCallBackAndDecode(boolean isDecode) 
	{

	}
	
	@Override
	public void setBitmapCallBack(boolean isEnable) 
	{
		
	}
	/**
	 * Replays the current status and the last event list to the new listeners so they show state
	 * at once.
	 */
	@Override
	public void resume(ListenerGroup lg)
	{
		synchronized(locks[0])
		{
			TimeChangedListener = lg.TimeChangedListener;
		}
		synchronized(locks[1])
		{
			ConnectStatusChangeListener = lg.ConnectStatusChangeListener;
			if(ConnectStatusChangeListener != null)
			{
				ConnectStatusChangeListener.onConnectStatusChange(status);
			}
		}
		synchronized(locks[2])
		{
			AccessListener = lg.AccessListener;
			if(AccessListener != null)
			{
				AccessListener.onAccessListenerEventReceived(returnList);
			}
		}
	}
}
