/*
 * Fetches recorded network DIO events with one GET, parses the whole body with
 * NetworkDIOEventParser and reports them once. The result map pairs the event list with the
 * startTime and endTime given through the setters. Those times are echoed back but not used to
 * build the request.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.NetworkDIOEventParser;

import com.zendeza.connection.BaseConnection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class NetworkDIOPlaybackAction extends Action{
	private long startTime;
	private long endTime;
	public NetworkDIOPlaybackAction(){
		super();
	}
	
	@Override
	public void start(){
		super.start();
		request = new HttpGet(url);
		// Replaces client with one from BaseConnection before the worker thread runs.
		client = BaseConnection.getHttpClient(120, 5);
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void stop(){
		super.stop();
	}
	public void setStartTime(long start) {
		startTime = start;
	}
	public void setEndTime(long end) {
		endTime = end;
	}
	
	@Override
	public void run() {
		ArrayList<Event> list = null;
		try{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			
			InputStream inputStream = response.getEntity().getContent();
			NetworkDIOEventParser networkDIOEventParser = new NetworkDIOEventParser();
			// Any exception leaves list null, which is then reported as failure with a null
			// payload.
			list = networkDIOEventParser.parse(inputStream);
		} catch (Exception e) {
			
		}
		// The connection is shut down before the listener is called.
		client.getConnectionManager().shutdown();
		isRuning = false;
		
		synchronized (listenerLock) {
			if(listener != null){
				if(list != null){
					HashMap<String, Object> hashMap=new HashMap<String, Object>();
					hashMap.put("eventList",list);
					hashMap.put("startTime", startTime);
					hashMap.put("endTime", endTime);
					listener.onFinished(XmlHandler.XmlType.NetworkDIOPlayback, true, hashMap);
				}else{
					listener.onFinished(XmlHandler.XmlType.NetworkDIOPlayback, false, null);
				}
			}
		}
	}
}
