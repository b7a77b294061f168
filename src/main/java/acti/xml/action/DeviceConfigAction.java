package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.DisplayMode;
import acti.data.struct.Preset;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the server's camera list and merges each Device into DataManager's device map, reusing
 * the entries (and permissions) that the user config created. A device without live or playback
 * permission is dropped.
 */
public class DeviceConfigAction extends Action
{
	public DeviceConfigAction()
	{
		super();
	}

	@Override
	public void start()
	{
		super.start();

		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop()
	{
		super.stop();
	}

	@Override
	public void run()
	{
		boolean result = false;
		int httpStatusCode = 0;
		String errorCode = "";
		try
		{
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode == 200)
			{
				result = parse(response.getEntity().getContent());
			}
			else
			{
				String content = getStringFromInputStream(response.getEntity().getContent());
				int index = content.indexOf("=");
				if (index != -1)
				{
					errorCode = content.substring(index + 1);
				}
			}
		}
		catch (Exception e)
		{
			result = false;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;

		synchronized (listenerLock)
		{
			if (listener != null)
			{
				if (result)
				{
					listener.onFinished(XmlHandler.XmlType.GetDeviceConfig, result, null);
				}
				else
				{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("httpStatusCode", String.valueOf(httpStatusCode));
					map.put("errorCode", errorCode);
					listener.onFinished(XmlHandler.XmlType.GetDeviceConfig, result, map);
				}
			}
		}
	}

	private boolean parse(InputStream inputStream)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(inputStream, new DeviceConfigHandler());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Reads {@code <Devices><Device id uid>} with a {@code <Source id deviceid/>}, text elements
	 * (Name, UnitType, MediaType, Channel, HostName, HTTPPort, UserID, Password, UseSSL, SSLPort,
	 * RTSPPort, VideoPort, ControlPort, DefaultLive, EnlargedLive, Sequence, DI, DO, Motions,
	 * PTZEnable, AudioOut, Record, CompanyName, MobileUUID, GPSEnable, GPSLatitude, GPSLongitude,
	 * DefaultDisplayMode) and {@code <Presets><Preset id name/>}, {@code <PresetTours><Tour id name/>}.
	 */
	private class DeviceConfigHandler extends DefaultHandler
	{
		private Device device;
		private String preTag;
		private String value;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);

			if (localName.equals("Device"))
			{
				String id = attributes.getValue("id");
				String uid = attributes.getValue("uid");

				device = DataManager.getInstance().getDeviceConfig().get(id);
				if (device == null)
				{
					device = new Device();
					device.setId(id);
					device.setDevicePermission(new DevicePermission());
				}
				if (uid != null)
				{
					device.setUID(uid);
					DataManager.getInstance().putUIDList(uid, id);
				}
			}
			else if (device != null && localName.equals("Source"))
			{
				device.setSourceId(attributes.getValue("id"));
				device.setDeviceId(attributes.getValue("deviceid"));
			}
			else if (device != null && localName.equals("Preset"))
			{
				Preset preset = new Preset();
				preset.id = Integer.parseInt(attributes.getValue("id").trim());
				preset.Name = attributes.getValue("name");
				device.addPTZPreset(preset);
			}
			else if (device != null && localName.equals("Tour"))
			{
				Device.Tour tour = new Device.Tour();
				tour.id = attributes.getValue("id");
				tour.Name = attributes.getValue("name");
				device.addPresetTour(tour);
			}

			preTag = localName;
			value = null;
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);

			if (device != null && localName.equals("Device"))
			{
				if (device.getDeviceId() == null)
				{
					device.setDeviceId(device.getId());
				}
				DevicePermission permission = device.getDevicePermission();
				if (permission.getLive() || permission.getPlayback())
				{
					DataManager.getInstance().getDeviceConfig().put(device.getId(), device);
				}
				else
				{
					DataManager.getInstance().getDeviceConfig().remove(device.getId());
				}
				device = null;
			}
			else if (device != null && preTag != null && value != null)
			{
				setField(preTag, value.trim());
			}
			preTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);

			if (preTag != null)
			{
				String s = new String(ch, start, length);
				if (value == null)
					value = s;
				else
					value += s;
			}
		}

		private void setField(String tag, String text)
		{
			if (tag.equals("Name"))
				device.setName(text);
			else if (tag.equals("UnitType"))
				device.setUnitType(text);
			else if (tag.equals("MediaType"))
				device.setMediaType(text);
			else if (tag.equals("Channel"))
				device.setChannel(text);
			else if (tag.equals("HostName"))
				device.setIP(text);
			else if (tag.equals("HTTPPort"))
				device.setHTTPPort(text);
			else if (tag.equals("UserID"))
				device.setAccount(text);
			else if (tag.equals("Password"))
				device.setPassword(text);
			else if (tag.equals("UseSSL"))
				device.setUseSSL(text);
			else if (tag.equals("SSLPort"))
				device.setSSLPort(text);
			else if (tag.equals("RTSPPort"))
				device.setRTSPPort(text);
			else if (tag.equals("VideoPort"))
				device.setVideoPort(text);
			else if (tag.equals("ControlPort"))
				device.setControlPort(text);
			else if (tag.equals("DefaultLive"))
				device.setDefaultLive(text);
			else if (tag.equals("EnlargedLive"))
				device.setEnlargedLive(text);
			else if (tag.equals("Sequence"))
				device.setSequence(text);
			else if (tag.equals("DI"))
				device.setInput(Integer.parseInt(text));
			else if (tag.equals("DO"))
				device.setOutput(Integer.parseInt(text));
			else if (tag.equals("Motions"))
				device.setMotions(Integer.parseInt(text));
			else if (tag.equals("PTZEnable"))
				device.setPTZEnable(text.equals("1"));
			else if (tag.equals("AudioOut"))
				device.setSupportAudioOut(text.equals("1"));
			else if (tag.equals("Record"))
				device.setRecord(text.equals("1"));
			else if (tag.equals("CompanyName"))
				device.setCompanyName(text);
			else if (tag.equals("MobileUUID"))
				device.setMoblieUUID(text);
			else if (tag.equals("GPSEnable"))
				device.setGPSEnable(text.equals("1"));
			else if (tag.equals("GPSLatitude"))
				device.setLatitude(text);
			else if (tag.equals("GPSLongitude"))
				device.setLongitude(text);
			else if (tag.equals("DefaultDisplayMode"))
			{
				if (text.equals("Event"))
					device.setDefaultDisplayMode(DisplayMode.Event);
				else if (text.equals("Map"))
					device.setDefaultDisplayMode(DisplayMode.Map);
				else if (text.equals("Camera"))
					device.setDefaultDisplayMode(DisplayMode.Camera);
			}
		}
	}
}
