/*
 * Fetches a device's preset tours page by page on a worker thread. Each request appends a running
 * counter to url, and the loop stops when the parser reports there is no next page.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DevicePresetTourParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DevicePresetTourAction extends Action
{
	private String id = null;
	/**
	 * Counter appended to url; it is never reset, so starting the same instance again continues
	 * from the last number reached.
	 */
	private int times = 1;

	public DevicePresetTourAction() {}

	public void start()
	{
		super.start();
		request = new HttpGet(url + times);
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
		boolean next = true;
		while(next)
		{
			// Cleared on each pass so that an exception, which breaks out of the loop below,
			// reports failure.
			success = false;
			try
			{
				request = addAuthHeader(request);
				HttpResponse response = client.execute(request);
		        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		        {
		        	DevicePresetTourParser parser = new DevicePresetTourParser(id);
		        	// For example, a true parse for the request ending in 1 makes the next request
		        	// end in 2, and a false parse ends the loop with success true.
		        	next = parser.parse(response.getEntity().getContent());
		        	if(next)
		        	{
		        		times++;
		        		request = new HttpGet(url + times);
		        	}
		        	success = true;
		        }
		        else
		        {
		        	// A non-200 reply stops paging and reports failure, even if earlier pages
		        	// parsed.
		        	next = false;
		        	success = false;
		        }
			}
			catch (Exception e)
			{
				break;
			}
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock)
		{
			if(listener != null)
				listener.onFinished(XmlHandler.XmlType.GetDevicePresetTour, success, null);
		}
	}
}
