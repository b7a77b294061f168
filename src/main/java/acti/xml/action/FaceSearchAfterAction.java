/*
 * Runs one face-event query on a background thread and parses the reply into an event list. The
 * outcome goes to a handler bound to the looper of the thread that created the action. On failure
 * the handler separates a 404 reply from other failures, passing deviceInfoIndex if it is set or
 * else the status code. The source id, device map and index are read when run and the handler
 * execute, so they are set before start.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.FaceEventParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class FaceSearchAfterAction extends Action {
	private ArrayList<Event> result;
	private final int Call_Back = 0;

	@Override
	public void start() {
		super.start();
		client = BaseConnection.getHttpClient(120,5); 
		request = new HttpGet(url);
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
		result = null;

		try {
			request = addAuthHeader(request);
			HttpResponse httpResponse = client.execute(request);
			// Kept in a field for the handler. It stays 0 if the request throws before any reply
			// arrives.
			statusCode = httpResponse.getStatusLine().getStatusCode();
			if(statusCode == 200) {
				// When a sourceId is set, the parser gets it together with the device map;
				// otherwise the no-argument parser is used.
				FaceEventParser faceSearchCommand = sourceId != null ? new FaceEventParser(sourceId,mDeviceInfoMap):new FaceEventParser();
				result = faceSearchCommand.parse(httpResponse.getEntity().getContent());
			}
		} catch(Exception ex) {
			result = null;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		// Posted with zero delay, so the listener is called on the handler's thread.
		sendMessage(Call_Back, 0);
	}

	// capture call back
	private void sendMessage(int what, long delayMillis) {
		// Removing earlier messages keeps at most one result delivery pending.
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
						// Any non-null list counts as success, even an empty one.
						if(result != null){
							listener.onFinished(XmlHandler.XmlType.FaceSearchAfter,true,result);
						} else if(!isOldCommand && statusCode == 404) {
							// For example, a 404 with deviceInfoIndex 3 reports false with 3; with
							// no index set, it reports false with 404.
							if (deviceInfoIndex != -1)
								listener.onFinished(XmlHandler.XmlType.FaceSearchAfter, false, deviceInfoIndex);
							else
								listener.onFinished(XmlHandler.XmlType.FaceSearchAfter, false, statusCode);
						} else
							listener.onFinished(XmlHandler.XmlType.FaceSearchAfter,false,null);
					}
				}	
			}
		}
	}
	private MyHandler myHandler = new MyHandler();
	private int statusCode = 0;
	private boolean isOldCommand;
	private String sourceId;

	public void set_sourceId(String source){
		sourceId = source;
	}


	/**
	 * -1 means no index was set.
	 */
	private int deviceInfoIndex = -1;
	public void set_deviceInfoIndex(int index){
		deviceInfoIndex = index;
	}

	private HashMap<String,String> mDeviceInfoMap;
	public void setDeviceIdMap(HashMap<String,String> map){
		mDeviceInfoMap = map;
	}
}
