package acti.xml.action;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Asks a camera for its highest pan and tilt speeds. The reply is camera text with a
 * KEY='PAN,TILT' line; the listener gets String[]{pan, tilt}. A line with ERROR, no such line, or
 * a status other than 200 is a failure.
 */
public class DeviceMoveMaxSpeedAction extends Action
{
	public DeviceMoveMaxSpeedAction() {}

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
		String[] speeds = null;
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line;
				while ((line = reader.readLine()) != null)
				{
					if (line.contains("ERROR"))
					{
						speeds = null;
						break;
					}
					int index = line.indexOf('=');
					if (index == -1 || speeds != null)
						continue;
					String[] values = line.substring(index + 1).replace("'", "").trim().split(",");
					if (values.length >= 2)
						speeds = new String[] { values[0].trim(), values[1].trim() };
				}
				reader.close();
			}
		}
		catch (Exception e)
		{
			speeds = null;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock)
		{
			if(listener != null)
				listener.onFinished(XmlHandler.XmlType.GetDeviceMoveMaxSpeed, speeds != null, speeds);
		}
	}
}
