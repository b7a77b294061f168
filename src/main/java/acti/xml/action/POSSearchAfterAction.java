package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.POSEventParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs one page of the POS event search, by invoice or by action, on a worker thread and delivers
 * the events through MyHandler.
 */
public class POSSearchAfterAction extends Action {
	private final int Call_Back=0;
	private ArrayList<Event> result;
	private int statusCode=0;
	private String sourceId;
	private HashMap<String,String> deviceIdMap;
	private boolean isInvoiceSearch;
	
	/**
	 * Handler() binds to the Looper of the constructing thread, so the action must be created on a
	 * thread that has a Looper.
	 */
	private MyHandler myHandler = new MyHandler();
	
	public POSSearchAfterAction() {
		super();
	}

	public void set_sourceId(String id){
		sourceId = id;
	}

	public void setDeviceIdMap(HashMap<String,String> deviceIdMap){
		this.deviceIdMap = deviceIdMap;
	}

	/**
	 * True when the URL is an invoice search, false for a search by action codes; both replies
	 * have the same form.
	 */
	public void setSearchMode(boolean isInvoiceSearch){
		this.isInvoiceSearch = isInvoiceSearch;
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
				POSEventParser parser = (sourceId != null) ? new POSEventParser(sourceId, deviceIdMap) : new POSEventParser();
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
							listener.onFinished(XmlHandler.XmlType.POSSearchAfter, true, result);
						} else {
							// A 404 sends the status code; other failures send null.
							if (statusCode == HttpStatus.SC_NOT_FOUND) {
								listener.onFinished(XmlHandler.XmlType.POSSearchAfter, false, statusCode);
							} else listener.onFinished(XmlHandler.XmlType.POSSearchAfter, false, null);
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
