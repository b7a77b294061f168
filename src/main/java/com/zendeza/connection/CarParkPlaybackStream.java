/*
 * Plays back car park events against a clock instead of a media stream. Each query asks for events
 * in a window of durationTime ending at the playback clock and sends it through XmlHandler. The
 * result comes back in onFinished, which pads it into one entry per second before passing it to
 * the listener. A 300 ms timer advances the clock by playRate while playing, reports the time and
 * re-queries once the clock leaves the last window. If no result arrives within connectTimeOut,
 * the timer reports disconnection and a null list. locks[0] guards the clock and time listener,
 * locks[1] the status listener, and locks[2] the car park listener.
 */
package com.zendeza.connection;

import acti.data.struct.CarParkPlaybackStramParameter;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ParkEvent;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.xml.action.CarParkPlaybackAction;
import acti.xml.action.XmlHandler;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CarParkPlaybackStream extends Stream implements IPlayback,OnActionFinishedListener{

	final private long Timer_Period = 300;
	
	private String userId;
	private String password;
	private String ip;
	private String port;
	private String identify;
	private long durationTime;
	private long connectTimeOut;
	private Timer timer;
	private XmlHandler xmlHandler;
	private OnConnectStatusChangeListener.ConnectStatus status;
	private OnConnectStatusChangeListener CarParkConnectStatusChangeListener;
	private OnTimeChangedListener TimeChangedListener;
	private CarParkListener CarParkListener;
	private ArrayList<Event> returnList;
	private boolean isPlay;
	private double playRate;
	private long lastGetEventTime;
	private Object locks[];
	private long lastStartQueryTime;
	private long lastEndQueryTime;
	private long MaxTime;
	private long lastCurrentTime;
	

	public CarParkPlaybackStream(CarParkPlaybackStramParameter para)
	{
		 userId = para.userId;
		 password = para.password;
		 ip = para.ip;
		 port = para.port;
		 identify = para.identify;
		 // totalEvent is in seconds; 60 gives a 60000 ms query window.
		 durationTime = para.totalEvent * 1000;
		 connectTimeOut = Long.valueOf(para.connectTimeOut) * 1000; 
		 CarParkConnectStatusChangeListener = para.ConnectStatusChangeListener;
		 TimeChangedListener = para.TimeChangedListener;
		 CarParkListener = para.CarParkListener;
		 double[] playrate= {0,0.5,1,2,4,8};
		 int playRateIndex=DataManager.getInstance().getPlaybackParameter().getPlayRateIndex(); 
		 // Index 0 (rate 0) is replaced by index 1, so it plays at 0.5; index 3 gives 2.0, and an
		 // index outside 0..5 throws.
		 playRate=playrate[playRateIndex!=0?playRateIndex:1];

		 locks = new Object[3];
		 for (int i = 0; i < locks.length; i++) {
			locks[i] = new Object();
		}

		 lastCurrentTime = para.currentTime;
		 xmlHandler = new XmlHandler();		 
		 isPlay = false;
		 timer = new Timer();
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");	
		 try {
			 // This is the ceiling for the clock, parsed in the default time zone; if parsing
			 // failed it would stay 0.
			 MaxTime = df.parse("2099-12-31 23:59:59 999").getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void start() 
	{
		// Starting as Disconnection makes the first successful result report Success.
		status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		startPlaybackAction();
		lastGetEventTime = System.currentTimeMillis();
		
   	    // The first tick runs at once and then every 300 ms on the timer thread.
   	    timer.schedule(new TimeOutTask(),0, Timer_Period);  

	}

	private void startPlaybackAction(){ 
		synchronized(locks[0]){
		 CarParkPlaybackAction action=new CarParkPlaybackAction();

		 // Bounds are whole seconds padded to ms. With lastCurrentTime 125400 and durationTime
		 // 60000, start is "65000" and end is "125999".
		 String startTime = String.valueOf((lastCurrentTime - durationTime)/1000) + "000";
		 String endTime = String.valueOf(lastCurrentTime/1000) + "999";
		 String url = UrlManager.getInstance().getCarParkSearch(ip, port, identify, startTime, endTime, "101,201,300,301,302,400,500",null); 
		 action.setParameter(url, userId, password, this);
		 action.setStartTime(Long.valueOf(startTime));
		 action.setEndTime(Long.valueOf(endTime));

		 
		 // Each call starts a new request; results arrive in onFinished.
		 xmlHandler.start(action);
		}
	}
	
	
	@Override
	public void stop() {
		// A cancelled Timer cannot be rescheduled, so start cannot be called again after stop.
		timer.cancel();
	    timer.purge();
	    xmlHandler.stop();
	}


	@Override
	public void pause() {
		// Only the listeners are detached; the timer and queries keep running.
		synchronized (locks[0]){
			this.TimeChangedListener = null;
		}
		
		synchronized (locks[1]){
			this.CarParkConnectStatusChangeListener = null;
		}
		
		synchronized (locks[2]){
			this.CarParkListener = null;
		}
		

	}

	@Override
	public void resume(ListenerGroup listenerGroup) {
		synchronized (locks[0]){
			this.TimeChangedListener = listenerGroup.TimeChangedListener;
		}

		synchronized (locks[1]){
			this.CarParkConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
			if(this.CarParkConnectStatusChangeListener != null)
			{
				// The status is replayed on resume so the reattached listener is in sync.
				this.CarParkConnectStatusChangeListener.onConnectStatusChange(status);
			}
		}
		
    	synchronized(locks[2]){
	    	this.CarParkListener = listenerGroup.CarParkListener;
	    	if(CarParkListener!=null)
	    	{
	    		// The last list is replayed, which is still null if no query has succeeded yet.
	    		CarParkListener.onCarParkEventReceived(returnList);
	    	}
    	}		

	}

	@Override
	public void setCurrentTime(long currentTime) {
		synchronized(locks[0]){
			lastCurrentTime = currentTime;
		}
		// The new position is queried at once, outside the lock.
		startPlaybackAction();
	}

	@Override
	public long getLastCurrentTime() {
		synchronized(locks[0]){
			return lastCurrentTime;
		}
	}

	@Override
	public void setPlay() {
		// Resetting this starts the timeout countdown when playback begins.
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
	public void setPlayMode(String playMode,String PlayRate) {
	    // playMode is ignored; "2.0" becomes "2" before parsing.
	    playRate=Double.valueOf(PlayRate.replace(".0", ""));
	}

	@Override
	public void clearHttpQueue() {

	}

	@Override
	public void setBitmapCallBack(boolean isBitmapCallBack) {

	}
	
	@Override
	public void setBitmapCallBackAndDecode(boolean isBitmapCallBackAndDecode) {

	}

	@Override
	public void setMute(boolean isMute) {

	}

	private class TimeOutTask extends TimerTask{

		 @Override
		 public void run() {
			 if(isPlay){
				    synchronized (locks[0]){
					 // Each tick adds playRate * 300 ms, so at rate 2 the clock moves 600 ms.
					 lastCurrentTime += (long)(playRate*Timer_Period);
					 //check time change
					 if(TimeChangedListener!=null)
						{
							//force to stop at largest time
							if(lastCurrentTime<MaxTime)
							{
							   TimeChangedListener.onFrameTimeChanged(lastCurrentTime,isPlay);
							}
							else
							{
								TimeChangedListener.onFrameTimeGreater();
							}
						}

					 long queryEndTime = lastEndQueryTime/1000;
					 long queryStartTime = lastStartQueryTime/1000;
					 long currentTime = lastCurrentTime/1000;
					 // The check is done in whole seconds against the last window that succeeded.
					 if((currentTime < queryStartTime) || (currentTime > queryEndTime)){
						 startPlaybackAction();
					 }
				    }

					long CurrentTime = System.currentTimeMillis();
					// Disconnection is reported once until the next success, but the null list is
					// sent on every timeout.
					if((CurrentTime - lastGetEventTime) >= connectTimeOut)
					{ 
						 lastGetEventTime = CurrentTime;
						
						 synchronized (locks[1]){
							 if( CarParkConnectStatusChangeListener != null
									 && status != OnConnectStatusChangeListener.ConnectStatus.Disconnection)
								{
								   status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
								   CarParkConnectStatusChangeListener.onConnectStatusChange(status);
								}
						 }
						 
						 synchronized(locks[2]){
						    //stop CarPark listener
							if( CarParkListener != null)
							{
								CarParkListener.onCarParkEventReceived(null);
							}
						 }


					}
				
			 }
		}
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object data) {
		
		if(isSuccess)
		{
		
		// The action returns the event list and the window it actually queried.
		HashMap<String, Object> result = (HashMap<String, Object>)data;
		ArrayList<ParkEvent> list=(ArrayList<ParkEvent>)result.get("eventList");
		lastStartQueryTime = (Long)result.get("startTime");
		lastEndQueryTime =  (Long)result.get("endTime");
		long lastTime = lastStartQueryTime/1000;
		long endTime = lastEndQueryTime/1000;
		returnList = new ArrayList<Event>();
		// An empty result becomes one placeholder per second, both ends included; a window of
		// 65..125 gives 61 entries.
		if(list.size()==0)
		{
			//filling the list with one empty event per second from start to end time
			int loopcount = (int)(endTime - lastTime+1);
			for(int i=0; i < loopcount; i++)
			 {
				ParkEvent event = new ParkEvent();
				event.deviceId = null;
				returnList.add(event);
			 }
		}
		else
		{	
			//processing the list
			 for(int j=0;j < list.size();j++)
			 {
				 // Gaps before an event are filled. With lastTime 65 and an event at 68, three
				 // placeholders are added and lastTime becomes 69. Events earlier than lastTime
				 // are appended without advancing it.
				 long eventTime=list.get(j).TimeInUTC/1000;
				 if(lastTime < eventTime)
				 {
				  //processing vacant between time
				  for(int i=0; i < (int)(eventTime-lastTime); i++)
				  {
						ParkEvent event = new ParkEvent();
						event.deviceId = null;
						returnList.add(event);
				  }		
					lastTime = eventTime+1;
				 }
				 else if (lastTime == eventTime)
				 {
					 lastTime++;
				 }
				 returnList.add(list.get(j));
				}
			 // add the remaining vacant
			 if(lastTime<=endTime)
			 {
				 for(int i=0;i<(int)(endTime-lastTime)+1;i++)
				 {
						ParkEvent event = new ParkEvent();
						event.deviceId = null;
						returnList.add(event);
				 }
			}
		 }
	
		 synchronized(locks[1])
			 {
			 	// Success is reported only on a change of status.
			 	if(CarParkConnectStatusChangeListener != null
			 			&& status != OnConnectStatusChangeListener.ConnectStatus.Success)
				{
			 		status = OnConnectStatusChangeListener.ConnectStatus.Success;
					CarParkConnectStatusChangeListener.onConnectStatusChange(status);
				}
			 }
		
				synchronized(locks[2])
				{
			    	if(CarParkListener!=null )
				    {
						CarParkListener.onCarParkEventReceived(returnList);
				    }
				}			
				
         // A successful result restarts the timeout.
         lastGetEventTime = System.currentTimeMillis();
         long StartTime=lastStartQueryTime/1000;
         //check time change
       	 synchronized(locks[0]){		 	       	 				
    	 if(TimeChangedListener!=null)
    	 {
    			if(lastCurrentTime < MaxTime)
    			{
    				TimeChangedListener.onFrameTimeChanged(lastCurrentTime,isPlay);
    			}
    			else	
    			{
    				// At the ceiling, onFrameTimeGreater is raised only while playing.
    				if(isPlay)
    				{
    					TimeChangedListener.onFrameTimeGreater();
    				}
    			}
    	 }
    	 long currentTime = lastCurrentTime/1000;
    	 // If the clock already lies outside the returned window, a new query is started.
    	 if((currentTime < StartTime ) || (currentTime > endTime)){
    				 startPlaybackAction();
    	    }
       	 }

	 }
		else
		{
			// A failed query is retried at once.
			startPlaybackAction();
		}
   }
}
