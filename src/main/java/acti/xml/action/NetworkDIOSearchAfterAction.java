package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.tool.parser.NetworkDIOEventParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs one page of the network DIO event search on a worker thread and delivers the events through
 * MyHandler. With a source id (CMS) each event's device id is mapped from the recorder's id to the
 * CMS id.
 */
public class NetworkDIOSearchAfterAction extends Action {
	private final int Call_Back=0;
	private ArrayList<Event> result;
	private int statusCode=0;
	private String sourceId;
	private HashMap<String,String> deviceIdMap;
	
	/**
	 * Handler() binds to the Looper of the constructing thread, so the action must be created on a
	 * thread that has a Looper.
	 */
	private MyHandler myHandler = new MyHandler();
	
	public NetworkDIOSearchAfterAction() {
		super();
	}

	public void set_sourceId(String id){
		sourceId = id;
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
				NetworkDIOEventParser parser = new NetworkDIOEventParser();
				result = parser.parse(response.getEntity().getContent());
				if (result != null && sourceId != null) {
					for (Event event : result) {
						String id = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceId + "," + event.deviceId);
						if (id == null && deviceIdMap != null) {
							id = deviceIdMap.get(sourceId + "," + event.deviceId);
						}
						event.deviceId = id;
					}
				}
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
							listener.onFinished(XmlHandler.XmlType.NetworkDIOSearchAfter, true, result);
						} else {
							// A 404 sends the status code; other failures send null.
							if (statusCode == HttpStatus.SC_NOT_FOUND) {
								listener.onFinished(XmlHandler.XmlType.NetworkDIOSearchAfter, false, statusCode);
							} else listener.onFinished(XmlHandler.XmlType.NetworkDIOSearchAfter, false, null);
						}
					}
				}
				break;
			}
		}
	};

	private void sendMessage(int what, long delayMillis) {
		// Clearing first keeps at most one pending message of this kind.
		myHandler.removeMessages(what);
		Message message = new Message();
		message.what = what;
		myHandler.sendMessageDelayed(message, delayMillis);
	}
}
