/*
 * Runs one plate event search over GET on a worker thread and hands the outcome to the listener
 * through an Android Handler. run() stores the parsed list and HTTP status in fields, then posts
 * Call_Back. MyHandler reads those fields on the thread whose Looper it was created with, so the
 * action has to be built on a Looper thread. A failure is reported with deviceInfoIndex, the
 * status code or null, as handleMessage chooses.
 */
package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.PlateEventParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class PlateSearchAfterAction extends Action {
	private final int Call_Back=0;
	private ArrayList<Event> result;
	/**
	 * Stays 0 if execute throws, so that case falls to the null report.
	 */
	private int statusCode=0;
	private String sourceId;
	private HashMap<String,String> deviceIdMap;
	private boolean isOldCommand;
	/**
	 * -1 means no index was set; only then is a 404 reported as the status code itself.
	 */
	private int deviceInfoIndex=-1;
	
	private MyHandler myHandler = new MyHandler();
	
	public PlateSearchAfterAction() {
		super();
	}

	public void set_sourceId(String id){
		sourceId = id;
	}
	
	public void set_deviceInfoIndex(int deviceInfoIndex){
		this.deviceInfoIndex=deviceInfoIndex;
	}
	
	public void setDeviceIdMap(HashMap<String,String> deviceIdMap){
		this.deviceIdMap = deviceIdMap;
	}
	
	@Override
	public void start() {
		super.start();
		client = BaseConnection.getHttpClient(120, 5);
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
		// Drops a callback that was posted but not yet handled, so a stopped action does not
		// report.
		myHandler.removeMessages(Call_Back);
	}

	@Override
	public void run() {

		result = null;

		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			this.statusCode=response.getStatusLine().getStatusCode();
			if (statusCode==HttpStatus.SC_OK) {
				// With a sourceId the parser also gets deviceIdMap; otherwise the no-argument
				// parser is used.
				PlateEventParser parser = (sourceId != null) ? new PlateEventParser(sourceId, deviceIdMap) : new PlateEventParser();
				result = parser.parse(response.getEntity().getContent());
			}
		} catch (Exception e) {
			result = null;
		}

		client.getConnectionManager().shutdown();

		isRuning = false;
		sendMessage(Call_Back, 0);

	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Call_Back:
				synchronized (listenerLock) {
					if (listener != null) {
						if (result != null) {
							listener.onFinished(XmlHandler.XmlType.PlateSearchAfter, true, result);
						} else {
							// isOldCommand keeps its default false here. Example: 404 with
							// deviceInfoIndex 3 reports (false, 3); 404 with -1 reports (false,
							// 404); a 500 or an exception reports (false, null).
							if(!isOldCommand && statusCode==HttpStatus.SC_NOT_FOUND){
								if(deviceInfoIndex!=-1){
									listener.onFinished(XmlHandler.XmlType.PlateSearchAfter, false, deviceInfoIndex);
								}
								else listener.onFinished(XmlHandler.XmlType.PlateSearchAfter, false, statusCode);
							} else listener.onFinished(XmlHandler.XmlType.PlateSearchAfter, false, null);
						}
					}
				}
				break;
			}
		}
	};

	private void sendMessage(int what, long delayMillis) {
		// Only one Call_Back is kept queued; an earlier pending one is removed first.
		myHandler.removeMessages(what);
		Message message = new Message();
		message.what = what;
		myHandler.sendMessageDelayed(message, delayMillis);
	}
}
