package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.GoogleMap;
import acti.data.struct.LiveMessageEvent;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.parser.MapMessageXMLPullParser;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Keeps the live event-message GET open for the map on view. Every {@code <Message>...</Message>}
 * block is parsed with MapMessageXMLPullParser; its events are added to the GoogleMap entry of
 * their element key in DataManager, and the listener gets {what: EVENT_RECEIVED, bundle: {key,
 * extendedKey}}. No message for 15 s, or a lost socket, ends the stream with Disconnection.
 */
public class MapLiveMessageAction extends Action {

	static final int EVENT_RECEIVED = 0;

	private final long ConnectTimeOut = 15000;
	private MapMessageXMLPullParser parser = new MapMessageXMLPullParser();
	private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;

	public MapLiveMessageAction() {
	}

	public void setDeviceHasGPSDBHelper(DeviceHasGPSDBHelper mDeviceHasGPSDBHelper) {
		this.mDeviceHasGPSDBHelper = mDeviceHasGPSDBHelper;
	}

	@Override
	public void start() {
		super.start();
		client.getParams().setIntParameter("http.socket.timeout", (int) ConnectTimeOut);
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void run() {
		Object failure = null;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				long lastMessageTime = System.currentTimeMillis();
				StringBuilder message = null;
				String line;
				while (isRuning && (line = reader.readLine()) != null) {
					if (line.contains("<Message")) {
						message = new StringBuilder();
					}
					if (message != null) {
						message.append(line).append('\n');
						if (line.contains("</Message>")) {
							lastMessageTime = System.currentTimeMillis();
							onMessage(message);
							message = null;
						}
					}
					if (System.currentTimeMillis() - lastMessageTime > ConnectTimeOut) {
						break;
					}
				}
			}
			failure = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		} catch (SocketException e) {
			failure = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		} catch (SocketTimeoutException e) {
			failure = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		} catch (Exception e) {
			failure = null;
		}

		synchronized (listenerLock) {
			client.getConnectionManager().shutdown();
			boolean wasRunning = isRuning;
			isRuning = false;
			if (listener != null && wasRunning) {
				listener.onFinished(XmlHandler.XmlType.LiveMessage, false, failure);
			}
		}
	}

	private void onMessage(StringBuilder message) {
		ArrayList<LiveMessageEvent> events = parser.parse(message);
		if (events == null || events.isEmpty()) {
			return;
		}
		String key = parser.getKey();
		String extendedKey = parser.getExtendedKey();

		HashMap<String, GoogleMap> mapOnView = DataManager.getInstance().getMapOnViewConfig();
		GoogleMap googleMap = (mapOnView != null && key != null) ? mapOnView.get(key) : null;
		if (googleMap != null) {
			for (LiveMessageEvent event : events) {
				googleMap.addEventList(event, false);
			}
		}

		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		bundle.putString("extendedKey", extendedKey);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("what", EVENT_RECEIVED);
		data.put("bundle", bundle);
		synchronized (listenerLock) {
			if (listener != null) {
				listener.onFinished(XmlHandler.XmlType.LiveMessage, true, data);
			}
		}
	}
}
