package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.LinkedDevice;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the POS device config with an authenticated GET and completes the POS entries that the
 * user config already created in DataManager:
 * {@code <Devices><Device id><Name/><StationID/><Mode/><LinkedDevices><Device id uid type nvr_deviceid/>}.
 * Devices the user has no permission for are not in DataManager and are skipped.
 */
public class POSDeviceConfigAction extends Action
{
    public POSDeviceConfigAction()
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
                    listener.onFinished(XmlHandler.XmlType.GetPOSDeviceConfig, result, null);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetPOSDeviceConfig, result, map);
                }
            }
        }
    }

    private boolean parse(InputStream inputStream)
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(inputStream, new POSDeviceConfigHandler());
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private class POSDeviceConfigHandler extends DefaultHandler
    {
        private POS pos;
        private boolean isLinkedDevices;
        private StringBuilder value = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            value.setLength(0);
            if (qName.equals("LinkedDevices"))
            {
                isLinkedDevices = true;
            }
            else if (qName.equals("Device") && !isLinkedDevices)
            {
                pos = DataManager.getInstance().getPOSConfig().get(attributes.getValue("id"));
                if (pos != null && attributes.getValue("uid") != null)
                {
                    pos.setUID(attributes.getValue("uid"));
                }
            }
            else if (qName.equals("Device") && pos != null)
            {
                LinkedDevice linkedDevice = new LinkedDevice();
                if (attributes.getValue("uid") != null && !attributes.getValue("uid").equals(""))
                {
                    linkedDevice.id = DataManager.getInstance().UIDtoID(attributes.getValue("uid"));
                }
                else
                {
                    linkedDevice.id = attributes.getValue("id");
                }
                linkedDevice.type = attributes.getValue("type");
                linkedDevice.nvr_deviceid = attributes.getValue("nvr_deviceid");

                Device device = DataManager.getInstance().getDevice(linkedDevice.id);
                if (device != null && (device.getDevicePermission().getLive() || device.getDevicePermission().getPlayback()))
                {
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
                    {
                        linkedDevice.nvr_deviceid = device.getDeviceId();
                    }
                    pos.getLinkedDevices().add(linkedDevice);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (qName.equals("LinkedDevices"))
            {
                isLinkedDevices = false;
            }
            else if (qName.equals("Device") && !isLinkedDevices)
            {
                pos = null;
            }
            else if (pos != null)
            {
                String text = value.toString().trim();
                if (qName.equals("Name"))
                {
                    pos.setName(text);
                }
                else if (qName.equals("StationID"))
                {
                    pos.setStationId(text);
                }
                else if (qName.equals("Mode"))
                {
                    pos.setMode(text);
                }
            }
            value.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            value.append(ch, start, length);
        }
    }
}
