package acti.xml.action;

import acti.tool.parser.DeviceNearEventTimeParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Asks a camera or video server for the previous (backward) recording time. The answer, a time in
 * milliseconds as text ("0" for none), is delivered through MyHandler, so the action must be
 * built on a Looper thread.
 */
public class DeviceNearRecordingTimeBackwardAction extends Action {
	private final int Call_Back = 0;
	private String result;

	private MyHandler myHandler = new MyHandler();

	public DeviceNearRecordingTimeBackwardAction() {}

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
		result = null;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DeviceNearEventTimeParser parser = new DeviceNearEventTimeParser();
				result = parser.parse(response.getEntity().getContent());
			}
		} catch (Exception e) {
			result = null;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		sendMessage(Call_Back, 0);
	}

	private void sendMessage(int what, long delayMillis) {
		myHandler.removeMessages(what);
		Message m = new Message();
		m.what = what;
		myHandler.sendMessageDelayed(m, delayMillis);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Call_Back:
				synchronized (listenerLock) {
					if (listener != null) {
						listener.onFinished(XmlHandler.XmlType.DeviceNearRecordingTimeBackward, result != null, result);
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
