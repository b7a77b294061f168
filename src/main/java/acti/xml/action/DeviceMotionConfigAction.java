/*
 * Loads a device's motion configuration with an authenticated GET on a worker thread and reports
 * success along with the HTTP status code. The parser receives the id passed to the five-argument
 * setParameter.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.MotionConfigParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DeviceMotionConfigAction extends Action
{
	private String id = null;
	/**
	 * Last HTTP status seen. An exception before any response leaves the earlier value, which is 0
	 * on a fresh instance.
	 */
	private int statusCode = 0;

	public DeviceMotionConfigAction() {}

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
			statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK)
            {
            	MotionConfigParser parser = new MotionConfigParser(id);
            	success = parser.parse(response.getEntity().getContent());
            }
            else
            	success = false;
		}
		catch (Exception e)
		{
			success = false;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock)
		{
			// The third argument is the status, not parsed data: a 401 reply gives false with 401,
			// and a parsed 200 gives the parser's flag with 200.
			if(listener != null)
				listener.onFinished(XmlHandler.XmlType.DeviceMotionConfig, success, statusCode);
		}
	}
}
