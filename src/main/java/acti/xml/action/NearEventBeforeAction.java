package acti.xml.action;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Asks the server for the time of the nearest event before the given time. The reply body is a time in epoch milliseconds, "0" when there is none, and is passed on
 * as a String. The callback is posted to the Looper of the thread that built the action.
 */
public class NearEventBeforeAction extends Action {
	private final int Call_Back = 0;
	private String result;
	private MyHandler myHandler = new MyHandler();

	public NearEventBeforeAction() {
		super();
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
				String content = getStringFromInputStream(response.getEntity().getContent()).trim();
				result = String.valueOf(Long.parseLong(content));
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
		Message message = new Message();
		message.what = what;
		myHandler.sendMessageDelayed(message, delayMillis);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Call_Back:
				synchronized (listenerLock) {
					if (listener != null) {
						if (result != null) {
							listener.onFinished(XmlHandler.XmlType.GetNearEventBefore, true, result);
						} else {
							listener.onFinished(XmlHandler.XmlType.GetNearEventBefore, false, null);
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
