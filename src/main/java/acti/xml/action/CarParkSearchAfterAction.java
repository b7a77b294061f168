package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.CarParkEventParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs one page of the car park event search on a worker thread and delivers the
 * ArrayList&lt;Event&gt; through MyHandler, so the action must be built on a Looper thread.
 */
public class CarParkSearchAfterAction extends Action {
	private final int Call_Back = 0;
	private ArrayList<Event> result;
	private String sourceId;
	private HashMap<String, String> deviceIdMap;

	private MyHandler myHandler = new MyHandler();

	public CarParkSearchAfterAction() {
		super();
	}

	public void set_sourceId(String id) {
		sourceId = id;
	}

	public void setDeviceIdMap(HashMap<String, String> deviceIdMap) {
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
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				CarParkEventParser parser = (sourceId != null) ? new CarParkEventParser(sourceId, deviceIdMap) : new CarParkEventParser();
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
							listener.onFinished(XmlHandler.XmlType.CarParkSearchAfter, true, result);
						} else {
							listener.onFinished(XmlHandler.XmlType.CarParkSearchAfter, false, null);
						}
					}
				}
				break;
			}
		}
	}

	private void sendMessage(int what, long delayMillis) {
		myHandler.removeMessages(what);
		Message message = new Message();
		message.what = what;
		myHandler.sendMessageDelayed(message, delayMillis);
	}
}
