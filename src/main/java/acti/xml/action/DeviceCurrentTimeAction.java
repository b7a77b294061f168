/*
 * Fetches a device's current time with an authenticated GET on a worker thread and reports it
 * through the listener. start() builds the request and client, then run() executes the request,
 * parses the reply, shuts the client down and calls back.
 */
package acti.xml.action;

import acti.tool.parser.DeviceCurrentTimeParser;

import com.zendeza.connection.BaseConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceCurrentTimeAction extends Action
{
	public DeviceCurrentTimeAction() {}

	public void start()
	{
		super.start();
		request = new HttpGet(url);
		client = BaseConnection.getHttpClient(120, 5);
		thread = new Thread(this);
		thread.start();
	}

	public void stop()
	{
		super.stop();
	}

	public void run()
	{
		DeviceCurrentTimeParser parser = new DeviceCurrentTimeParser();
		boolean success = false;
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
            // Any exception here is swallowed and leaves success false; the listener still gets
            // whatever parser.getCurrentTime() holds.
            success = parser.parse(response.getEntity().getContent());
		}
		catch (Exception e) {}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if(listener != null)
				listener.onFinished(XmlHandler.XmlType.GetDeviceCurrentTime, success, parser.getCurrentTime());
		}
	}
}
