/*
 * Runs a playback test request against a device on a worker thread and reports only a success
 * flag, with no data, to the listener. The parser is built with the id from the five-argument
 * setParameter.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DevicePlaybackTestParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DevicePlaybackTestAction extends Action
{
	private String id = null;

	public DevicePlaybackTestAction() {}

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
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
            	DevicePlaybackTestParser parser = new DevicePlaybackTestParser(id);
            	int result = parser.parse(response.getEntity().getContent());
            	// Negative parse codes mean failure, while 0 and positive codes count as success;
            	// for example, -1 fails and 2 passes.
            	if(result < 0)
            		success = false;
            }
            else
            	success = false;
		}
		catch (Exception e) {success = false;}
		// The client is shut down after every outcome, including non-200 replies and exceptions,
		// before the callback runs.
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock)
		{
			if(listener != null)
				listener.onFinished(XmlHandler.XmlType.DevicePlaybackTest, success, null);
		}
	}
}
