/*
 * Searches a device for recordings, events, or both within a time window on a worker thread,
 * paging through results with an offset cursor. A set recording type is queried first; once its
 * pages end, the event type, if set, is queried from offset 0. The two lists are merged and
 * sorted, then a Handler posts the combined list to the listener, reporting false when nothing was
 * collected.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.DeviceSearchEventParser;
import acti.tool.parser.DeviceSearchRecordingParser;
import acti.tool.sort.Sort;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DeviceSearchEventAfterAction extends Action {
	private final int Call_Back = 0;
	/**
	 * Takes precedence over eventType as the first query type.
	 */
	private String recordingType = null;
	private String eventType = null;
	private String deviceId;
	private long startTime;
	private long endTime;
	private ArrayList<Event> result ;
	/**
	 * Created with the no-argument Handler constructor, so the callback runs on the Looper of the
	 * constructing thread.
	 */
	private MyHandler myHandler = new MyHandler();
	
	public DeviceSearchEventAfterAction() {}
	
	public void setRecordingType(String type) {
		recordingType = type;
	}
	
	public void setEventType(String type) {
		eventType = type;
	}
	
	public void setDeviceId(String str) {
		deviceId = str;
	}
	
	public void setTime(long start,long end) {
		startTime = start;
		endTime = end;
	}

	@Override
	public void start() {
		super.start();
		request = new HttpGet(url);
		client = BaseConnection.getHttpClient(120, 5);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
		myHandler.removeMessages(Call_Back);
	}
		
	@Override
	public void run() {
		// If both types are null, building the URI throws, the catch stops the loop, and the
		// listener gets false with null.
		String eventQueryType;
		if (recordingType != null) {
			eventQueryType = recordingType;
		}else {
			eventQueryType = eventType;
		}
		HashMap<String, ArrayList<Event>> resultMap = new HashMap<String, ArrayList<Event>>();
		DeviceSearchRecordingParser recordingParser = new DeviceSearchRecordingParser(deviceId);
		DeviceSearchEventParser eventParser = new DeviceSearchEventParser(deviceId);
		recordingParser.setTime(startTime, endTime);
		eventParser.setTime(startTime, endTime);
		result = null;
		HttpResponse response;
		request = addAuthHeader(request);
		int offset = 0;
		while (isRuning) {
			try {
				request = new HttpGet(url);
				request = addAuthHeader(request);
				// Each page URL is url plus the encoded type, a comma and the offset; for example,
				// url + "RECORDING,0", then url + "RECORDING,50" after a parse that returns 50.
				request.setURI(new URI(url + URLEncoder.encode(eventQueryType) + "," + String.valueOf(offset)));
				response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Only the exact string RECORDING uses the recording parser; any other type
					// goes to the event parser.
					if (eventQueryType.equals("RECORDING")) {
						int num = recordingParser.parse(response.getEntity().getContent());
						// The parse result is the next cursor. -1 means the last page, and -2 ends
						// paging (here and for events) without changing the cursor. Lower values keep
						// the old cursor and repeat the request.
						if (num >= -1) offset = num;
						if (offset == -1 || num == -2) {
							resultMap.put("Recording", recordingParser.getResult());
							// When the recording pages end and an event type is set, the loop
							// continues with events from offset 0; otherwise the search stops.
							if (eventType != null) {
								eventQueryType = eventType;
								offset = 0;
							}else {
								isRuning = false;
							}
						}
					}else {
						int num = eventParser.parse(response.getEntity().getContent());
						if (num >= -1) offset = num;
						if (offset == -1 || num == -2) {
							resultMap.put("Event", eventParser.getResult());
							isRuning = false;
						}
					}
				} else {
					// A non-200 reply, like an exception below, ends the search; lists already
					// stored in resultMap are still reported.
					isRuning = false;
				}
			} catch (Exception e) {
				isRuning = false;
			}
		}
		client.getConnectionManager().shutdown();
		// Events are appended to the recording list and sorted together; when there is no
		// recording list, result is the event list or null.
		result = resultMap.get("Recording"); 
		if (result != null) {
			ArrayList<Event> event = resultMap.get("Event");
			if (event != null) {
				for (int i = 0; i < event.size(); i++) {
					result.add(event.get(i));
				}
			}
			Sort.EventSort(result);
		}else {
			result = resultMap.get("Event");
		}
		sendMessage(Call_Back, 0);
	}
	
	private void sendMessage(int what,long delayMillis){
		// Removing pending messages of the same kind first keeps at most one callback queued.
		myHandler.removeMessages(what);
		Message m =new Message();
		m.what = what;
		myHandler.sendMessageDelayed(m, delayMillis);
	}
	
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Call_Back:
				synchronized (listenerLock) {
					if(listener != null) {
						if (result != null ) {
							listener.onFinished(XmlHandler.XmlType.DeviceSearchEventAfter, true, result);
						}else {
							listener.onFinished(XmlHandler.XmlType.DeviceSearchEventAfter, false, result);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
