/*
 * Runs a paged device search on a background thread, fetching recordings, then events, or only one
 * of the two. Each GET appends the URL-encoded query type and an offset to url. The recording or
 * event parser returns the next offset, -1 on the last page, or -2 for a page it cannot parse. At
 * the end, events are appended to the recordings and sorted. The merged list goes to a handler,
 * which reports it to the listener. run reads deviceId, the times and the two types as it begins,
 * so the setters come before start.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.DeviceSearchEventParser;
import acti.tool.parser.DeviceSearchRecordingParser;
import acti.tool.sort.Sort;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendeza.connection.BaseConnection;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceSearchEventBeforeAction extends Action {
	/**
	 * Written by run on the worker thread and read by handleMessage on the handler's thread; null
	 * signals failure to the listener.
	 */
	private ArrayList<Event> result;
	/**
	 * Message code used both to post the result and, in stop, to cancel a post that is still
	 * queued.
	 */
	private final int Call_Back = 0;
	private String recordingType = null;
	private String eventType = null;
	private String deviceId;
	
	public void setRecordingType(String recordingType)
	{
		this.recordingType = recordingType;
	}
	
	public void setEventType(String eventType)
	{
		this.eventType = eventType;
	}
	
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	 
	@Override
	public void start() {
		super.start();
		
		request = new HttpGet(url);
        client = BaseConnection.getHttpClient(120,5); 
        thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
		// Drops a result that run has already posted but the handler has not yet delivered.
		myHandler.removeMessages(Call_Back);
	}

	private long startTime;
	private long endTime;
	
	public void setTime(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public void run() {

		// A recording type takes precedence. For example, recordingType "RECORDING" with eventType
		// "DI1" fetches recordings first and then DI1 events.
		String eventQueryType = recordingType != null? recordingType:eventType;
		int mOffset = 0;
		HashMap<String, Object> resultMap = new HashMap<String, Object>();	
		DeviceSearchRecordingParser recordingCommand = new DeviceSearchRecordingParser(deviceId);
		DeviceSearchEventParser eventCommand = new DeviceSearchEventParser(deviceId);
		recordingCommand.setTime(startTime, endTime);
		eventCommand.setTime(startTime, endTime);
		// Reset so that a failed run reports false rather than the list from an earlier run.
		result = null;
		
		request = addAuthHeader(request);		
		// A -1 or -2 from a parser, a non-200 status or an exception ends the loop from inside.
		while(isRuning) {
			try {
				
				request = new HttpGet(url);
				request = addAuthHeader(request);
				// For example, type RECORDING at offset 20 requests url + "RECORDING,20".
				request.setURI(new URI(url+ URLEncoder.encode(eventQueryType) + "," + String.valueOf(mOffset)));
				Log.e("search", "DeviceSearchEventBeforeAction : " + url +   eventQueryType+ "," + String.valueOf(mOffset));

				HttpResponse httpResponse = client.execute(request);
				if(httpResponse.getStatusLine().getStatusCode() == 200) {
					
					// Only the exact type "RECORDING" uses the recording parser; every other
					// string is parsed as events.
					if(eventQueryType.equals("RECORDING")){
							
						int index = recordingCommand.parse(httpResponse.getEntity().getContent());							
						// -1 marks the last page, and -2 (a page that does not parse) ends
						// recording paging without changing the offset.
						mOffset = index >= -1?index:mOffset;
						if(mOffset==-1 || index==-2) { 
							resultMap.put("Recording", recordingCommand.getResult());										
							// Resetting the offset to 0 makes the event phase start from its first
							// page.
							if(eventType!=null){
								eventQueryType = eventType;
								mOffset = 0;
							}
							else {
								isRuning = false;
							}
					    }
						
					}
					else {
							int index =  eventCommand.parse(httpResponse.getEntity().getContent());
							// The event phase is always the last one, so storing its list ends the
							// loop.
							mOffset = index >= -1?index:mOffset;
							if(mOffset==-1 || index==-2) {
								resultMap.put("Event", eventCommand.getResult());
								isRuning = false;
							}																										
						}
				}											
				else {
					// A non-200 reply ends the search with only the lists already stored; a phase
					// still in progress stores nothing.
					isRuning = false;
				}
			}catch(Exception ex) {
				// Discards lists gathered so far, so that result stays null and the listener is
				// told the search failed.
				resultMap.clear();
				isRuning = false;
			}
		}
		client.getConnectionManager().shutdown();
		// The events are added to the recording list itself, and the combined list is sorted only
		// when both lists exist. With no recording list, result is the event list or null.
		if((result = (ArrayList<Event>)resultMap.get("Recording"))!=null) {
			ArrayList<Event> tmpEvent =  (ArrayList<Event>)resultMap.get("Event") ;							
			if(tmpEvent != null) {
				for(int i=0;i<tmpEvent.size();i++)
				result.add(tmpEvent.get(i));					
				Sort.EventSort(result);							
			}			
		}
		else result = (ArrayList<Event>)resultMap.get("Event");
		sendMessage(Call_Back,0);
	}

	// capture call back
	private void sendMessage(int what, long delayMillis) {
		// Removing queued messages with the same code keeps at most one result delivery pending.
		myHandler.removeMessages(what);
		Message msg = new Message();
		msg.what = what;
		myHandler.sendMessageDelayed(msg, delayMillis);
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == Call_Back) {
				synchronized (listenerLock){	
					if(listener != null) {			
						// Success depends only on result being non-null, so an empty list still
						// reports true.
						if(result != null)
						listener.onFinished(XmlHandler.XmlType.DeviceSearchEventBefore, true, result);
						else
						listener.onFinished(XmlHandler.XmlType.DeviceSearchEventBefore, false, result);
					}				
				}	
			}
		}	 
	}
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * this action, and handleMessage runs there.
     */
    private MyHandler myHandler = new MyHandler();
}
