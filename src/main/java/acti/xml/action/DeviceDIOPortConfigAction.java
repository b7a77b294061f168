/*
 * Reads a device's digital I/O port configuration with an authenticated GET on a worker thread.
 * run() treats only an HTTP 200 reply with a parse code of 1 as carrying data, and hands the
 * listener a success flag plus the parsed map or null.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DeviceDIOPortConfigParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DeviceDIOPortConfigAction extends Action
{
	private String id = null;

	public DeviceDIOPortConfigAction() {}

	public void start()
	{
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Overload that also records id; callers that need id set must use this instead of the
	 * four-argument base version.
	 */
	public void setParameter(String url, String userId, String password,
			OnActionFinishedListener listener, String id)
	{
		super.setParameter(url, userId, password, listener);
		this.id = id;
	}

	public void stop()
	{
		super.stop();
	}

	public void run()
	{
		boolean success = true;
		HashMap<String, String> result = null;
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK)
            {
            	DeviceDIOPortConfigParser parser = new DeviceDIOPortConfigParser();
            	int parseResult = parser.parse(response.getEntity().getContent());
            	// Parse code 1 yields the map, 0 counts as success with a null map, and any other
            	// code, such as -1, reports failure with null.
            	switch(parseResult)
            	{
            	case 1:
            		result = parser.getResult();
            		break;
            	case 0:
            		break;
            	default:
            		success = false;
            	}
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
			if(listener != null)
				listener.onFinished(XmlHandler.XmlType.DeviceDIOPortConfig, success, result);
		}
	}
}
