/*
 * Requests a device's location on a worker thread with its own HTTP client and reports the parsed
 * coordinates to the listener.
 */
package acti.xml.action;

import acti.tool.parser.DeviceLocationParser;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceLocationAction extends Action {
	public DeviceLocationAction() {}

	@Override
	public void start() {
		super.start();
		client = BaseConnection.getHttpClient(5, 5);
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
		DeviceLocationParser parser = new DeviceLocationParser();
		boolean success = false;
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
            // There is no status check here: success depends only on the parser, and an exception
            // leaves it false.
            success = parser.parse(response.getEntity().getContent());
		} catch (Exception e) {
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				// Coordinates are passed only on success; a failed parse or any exception gives
				// false with null.
				if (success) {
					listener.onFinished(XmlHandler.XmlType.GetDeviceLocation, true, parser.getLatLng());
				}else {
					listener.onFinished(XmlHandler.XmlType.GetDeviceLocation, false, null);
				}
			}
		}
	}
}
