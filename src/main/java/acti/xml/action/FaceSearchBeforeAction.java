/*
 * Runs one face-event query on a background thread and parses the reply into an event list. The
 * outcome goes to a handler bound to the looper of the thread that created the action. On failure
 * the handler separates a 404 reply from other failures, passing deviceInfoIndex when it is set or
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

public class FaceSearchBeforeAction extends Action {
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
			// Stored for the handler. It stays 0 if the request throws before a reply.
			statusCode = httpResponse.getStatusLine().getStatusCode();
			if(statusCode == 200) {
				// With a sourceId, the parser receives it and the device map; without one, the
				// no-argument parser is used.
				FaceEventParser faceSearchCommand = sourceId != null ? new FaceEventParser(sourceId,mDeviceInfoMap):new FaceEventParser();
				result = faceSearchCommand.parse(httpResponse.getEntity().getContent());
			}
		} catch(Exception ex) {
			result = null;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		// Posted with no delay, so the listener is called on the handler's thread.
		sendMessage(Call_Back, 0);
	}

	// capture call back
	private void sendMessage(int what, long delayMillis) {
		// Removing queued messages keeps at most one delivery pending.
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
						// A non-null list reports success, even if it is empty.
						if(result != null){
							listener.onFinished(XmlHandler.XmlType.FaceSearchBefore,true,result);
						} else if(!isOldCommand && statusCode == 404){
							// For example, a 404 with deviceInfoIndex 5 reports false with 5; with
							// no index set, it reports false with 404.
							if (deviceInfoIndex != -1)
								listener.onFinished(XmlHandler.XmlType.FaceSearchBefore, false, deviceInfoIndex);
							else
								listener.onFinished(XmlHandler.XmlType.FaceSearchBefore, false, statusCode);
						} else
							listener.onFinished(XmlHandler.XmlType.FaceSearchBefore,false,null);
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
	 * -1 marks that no index has been set.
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
