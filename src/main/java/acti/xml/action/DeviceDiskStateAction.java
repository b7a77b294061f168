package acti.xml.action;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Asks a camera for the state of its storage. The reply is camera text, one KEY='VALUE' line per
 * disk; the listener gets Boolean true when a disk reports READY or MOUNTED, so playback and export
 * can use it. A line with ERROR, or a status other than 200, is a failure.
 */
public class DeviceDiskStateAction extends Action
{
	public DeviceDiskStateAction() {}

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

	public void run()
	{
		boolean success = false;
		boolean diskReady = false;
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				success = true;
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line;
				while ((line = reader.readLine()) != null)
				{
					if (line.contains("ERROR"))
					{
						success = false;
						break;
					}
					int index = line.indexOf('=');
					if (index == -1)
						continue;
					String value = line.substring(index + 1).replace("'", "").trim();
					if (value.equalsIgnoreCase("READY") || value.equalsIgnoreCase("MOUNTED"))
						diskReady = true;
				}
				reader.close();
			}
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
				listener.onFinished(XmlHandler.XmlType.DeviceDiskState, success, success && diskReady);
		}
	}
}
