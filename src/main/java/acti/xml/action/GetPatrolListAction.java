package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the server's patrol (preset tour) list, {@code <Patrol deviceid id active/>} elements, and
 * reports the position of the running tour of the device set with setId in that device's preset
 * tour list as an Integer (0, the "Stop" entry, when none runs). The data is null when the request
 * fails or the device or its tour is unknown.
 */
public class GetPatrolListAction extends Action
{
	private String id = null;

	public GetPatrolListAction() {}

	public void setId(String id)
	{
		this.id = id;
	}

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
		Integer position = null;
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				PatrolListHandler handler = new PatrolListHandler();
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.newSAXParser().parse(response.getEntity().getContent(), handler);
				success = true;
				position = getTourPosition(handler.activeTourId);
			}
		}
		catch (Exception e)
		{
			success = false;
			position = null;
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock)
		{
			if(listener != null)
				listener.onFinished(XmlHandler.XmlType.GetPatrolList, success, position);
		}
	}

	private Integer getTourPosition(String activeTourId)
	{
		if (activeTourId == null)
			return 0;

		Device device = DataManager.getInstance().getDevice(id);
		if (device == null)
		{
			for (Device d : DataManager.getInstance().getDeviceConfig().values())
			{
				if (id != null && id.equals(d.getDeviceId()))
				{
					device = d;
					break;
				}
			}
		}
		if (device == null || device.getPresetTours() == null)
			return null;

		ArrayList<Device.Tour> tours = device.getPresetTours();
		for (int i = 0; i < tours.size(); i++)
		{
			if (activeTourId.equals(tours.get(i).id))
				return i;
		}
		return null;
	}

	private class PatrolListHandler extends DefaultHandler
	{
		private String activeTourId = null;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("Patrol") && id != null && id.equals(attributes.getValue("deviceid"))
					&& "1".equals(attributes.getValue("active")))
			{
				activeTourId = attributes.getValue("id");
			}
		}
	}
}
