/*
 * Pages through a stream's recordings and then through events. Each page is reported to the
 * listener as soon as it arrives, rather than once at the end. Each GET appends the URL-encoded
 * query type and an offset to url. The parser returns the next offset, or -1 on the last page. One
 * HashMap is reused for every callback, carrying QueryTime, Recording, Event and two finished
 * flags. run reads streamId, queryTime and EventQueryType, so these setters come before start.
 */
package acti.xml.action;

import acti.tool.parser.DeviceRecordingParser;
import acti.tool.parser.DeviceSearchTrackParser;

import android.util.Log;

import com.zendeza.connection.BaseConnection;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceSearchTrackAction extends Action {
	private long startTime;
	private long endTime;
	private long queryTime;
	private String streamId;
	/**
	 * Pipe-separated event filter used once recordings are complete; it stays null until
	 * setEventQueryType is called.
	 */
	private String EventQueryType;
	
	@Override
	public void start() {
		super.start();
		request = new HttpGet(url);
        client = BaseConnection.getHttpClient(120,5); 
        thread = new Thread(this);
		thread.start();
	}
	
	public void setStreamId(String streamId)
	{
		this.streamId = streamId;
	}
	
	public void setQueryTime(long queryTime)
	{
		this.queryTime = queryTime;
	}
	
	public void setStartTime(long startTime) {		
		this.startTime = startTime;
	}
	
	public void setEndTime(long endTime) {		
		this.endTime = endTime;
	}

	public long getStartTime() {		
		return startTime;
	}
	
	public long getEndTime() {		
		return endTime;
	}
	
	public void setEventQueryType(String input){
		
		// A null input falls back to the five default types, so the event phase always has a
		// filter.
		if(input==null) input = "DI1|DI2|MD1|MD2|MD3";		
		EventQueryType = input;
		
	}
	
	@Override
	public void stop() {
		super.stop();		
		// Clearing the flag lets the loop end after its current request finishes.
		isRuning = false;
	}
	
	@Override
	public void run() {
		// Never set to true; it serves only as the "not finished" value in the flags.
		boolean isFinished = false;
		// For example, streamId "2" gives "RECORDING2".
		String queryTypeCommand = "RECORDING"+streamId;
		int mOffset = 0;
		HashMap<String, Object> deviceResultHashMap = new HashMap<String, Object>();
		// QueryTime is echoed in every callback, so the listener can tell which request a page
		// belongs to.
		deviceResultHashMap.put("QueryTime", queryTime);
		DeviceRecordingParser recordingCommand = new DeviceRecordingParser();
        DeviceSearchTrackParser eventCommand = new DeviceSearchTrackParser();
        HttpResponse httpResponse;
		
		while(isRuning) {
			try {
				
				request = new HttpGet(url);	
				request = addAuthHeader( request);
				request.setURI(new URI(url+ URLEncoder.encode(queryTypeCommand, "UTF-8") + "," + String.valueOf(mOffset)));		
		        httpResponse = client.execute(request); 				       	    
		        
		        if(httpResponse.getStatusLine().getStatusCode() == 200) {
		        	 		        	 		         	 
		        	// contains rather than equals is needed because the stream id is appended; the
		        	// event filter must not contain "RECORDING".
		        	if(queryTypeCommand.contains("RECORDING")) {
		            	
		        		int index =  recordingCommand.parse(httpResponse.getEntity().getContent());
		        		
		        		// An index below -1 leaves the offset unchanged and reports nothing, so
		        		// the same page is requested again.
		        		if(index >= -1) {
		        			if(index==-1) {
		        				// recordings are complete, go on with the event query
		        				queryTypeCommand = EventQueryType;
		        				mOffset = 0;
		        				deviceResultHashMap.put("isRecordingFinished", true);
		        			}
		        			else {
		        				mOffset = index;
		        				deviceResultHashMap.put("isRecordingFinished", isFinished);
		        			}
		        			deviceResultHashMap.put("isEventFinished", isFinished);
		        			deviceResultHashMap.put("Recording", recordingCommand.getResult());
		        			
		        			synchronized (listenerLock){	
		        				if(listener != null ) {		
		        					listener.onFinished(XmlHandler.XmlType.DeviceSearchTrack, true, deviceResultHashMap);
		        				} 
		        			}
		        		}
		        	}
		        	else {
		        		
		        		int index =  eventCommand.parse(httpResponse.getEntity().getContent());
		        		
		        		if(index >= -1) {
		        			mOffset = index;
		        			// Recording is set to null for event pages, so the listener does not
		        			// receive the recording list a second time.
		        			deviceResultHashMap.put("Recording", null);
		        			deviceResultHashMap.put("Event",eventCommand.getResult());
		        			if(index == -1) {
		        				isRuning = false;
		        				deviceResultHashMap.put("isEventFinished", true);
		        			}
		        			else {
		        				deviceResultHashMap.put("isEventFinished", isFinished);
		        			}
		        			
		        			synchronized (listenerLock){	
		        				if(listener != null ) {		
		        					listener.onFinished(XmlHandler.XmlType.DeviceSearchTrack, true, deviceResultHashMap);
		        				} 
		        			}
		        		}
		        	}	
				}						
				else {
					// The panel's track timer asks again in its next period.
					isRuning = false;
				}
			}	
			catch (Exception e) {
				// An exception, like a non-200 reply, ends the loop without any callback to the
				// listener.
				Log.e("peter", "Exception:" +e.getMessage());
				isRuning = false;
			}
		}
		// Shutting down the connection manager makes the client single-use; start builds a new
		// one.
		client.getConnectionManager().shutdown();
	}
}
