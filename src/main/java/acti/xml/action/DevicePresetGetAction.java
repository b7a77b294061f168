/*
 * Loads PTZ preset configuration for a device on a worker thread. It sends an authenticated GET,
 * parses the reply keyed by id on HTTP 200, then makes a success-only callback with null data.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.PTZPresetConfigParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DevicePresetGetAction extends Action
{
	private String id = null;

	public DevicePresetGetAction() {}

	public void start()
	{
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	public void stop()
	{
		super.stop();
	}

	public void setParameter(String url, String userId, String password, OnActionFinishedListener listener, String id)
	{
		super.setParameter(url, userId, password, listener);
		this.id = id;
	}

	public void run()
	{
		boolean success = true;
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			// A non-200 reply, such as 404, skips parsing and reports false; an exception does the
			// same through the catch.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
            	PTZPresetConfigParser parser = new PTZPresetConfigParser(id);
            	success = parser.parse(response.getEntity().getContent());
            }
            else
            	success = false;
		}
		catch (Exception e)
		{
			success = false;
		}
		// Shutdown comes before isRuning is cleared and before the callback, so the client is
		// closed by the time the listener runs.
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock)
		{
			if(listener != null)
				listener.onFinished(XmlHandler.XmlType.GetDevicePresetGet, success, null);
		}
	}
}
