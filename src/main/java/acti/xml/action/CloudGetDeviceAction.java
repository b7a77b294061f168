package acti.xml.action;

import acti.data.struct.CloudGroup;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.Element;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the cameras of a cloud project ({@code <Devices><Device id uid group><Name/><HostName/>
 * <HTTPPort/><UserID/><Password/><Channel/></Device>}) and places them in the groups that
 * CloudGetGroupAction built: each in its own group, in every "All Camera" group above it, and in
 * "No Group" when its group is unknown. Failure sends {httpStatusCode, errorCode}.
 */
public class CloudGetDeviceAction extends Action
{
    private HashMap<String, CloudGroup> groupMap;

    public CloudGetDeviceAction()
    {
        super();
    }

    public void setGroupMap(HashMap<String, CloudGroup> groupMap)
    {
        this.groupMap = groupMap;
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
                    listener.onFinished(XmlHandler.XmlType.CloudGetDevice, result, null);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.CloudGetDevice, result, map);
                }
            }
        }
    }

    private boolean parse(InputStream inputStream)
    {
        try
        {
            DeviceHandler handler = new DeviceHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(inputStream, handler);

            CloudGroup allCamera = groupMap.get(CloudGetGroupAction.ALL_CAMERA);
            CloudGroup noGroup = groupMap.get(CloudGetGroupAction.NO_GROUP);
            for (int i = 0; i < handler.devices.size(); i++)
            {
                Device device = handler.devices.get(i);
                String groupId = handler.deviceGroups.get(i);
                DataManager.getInstance().getDeviceConfig().put(device.getId(), device);
                if (allCamera != null)
                {
                    allCamera.getDeviceList().add(device);
                }
                CloudGroup group = groupId != null ? groupMap.get(groupId) : null;
                if (group != null && group != allCamera && group != noGroup)
                {
                    group.getDeviceList().add(device);
                }
                else if (noGroup != null)
                {
                    noGroup.getDeviceList().add(device);
                }
            }
            ArrayList<CloudGroup> topList = DataManager.getInstance().getCloudGroupList();
            if (topList != null)
            {
                for (CloudGroup group : topList)
                {
                    if (group != allCamera && group != noGroup)
                    {
                        fillAllCamera(group);
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Gives the group's "All Camera" child (its first child) the devices of the group and of all
     * groups below it, and returns that list.
     */
    private ArrayList<Element> fillAllCamera(CloudGroup group)
    {
        ArrayList<Element> devices = new ArrayList<Element>(group.getDeviceList());
        ArrayList<CloudGroup> children = group.getChildGroupList();
        for (int i = 1; i < children.size(); i++)
        {
            devices.addAll(fillAllCamera(children.get(i)));
        }
        if (!children.isEmpty())
        {
            children.get(0).setDeviceList(devices);
        }
        return devices;
    }

    private class DeviceHandler extends DefaultHandler
    {
        private ArrayList<Device> devices = new ArrayList<Device>();
        private ArrayList<String> deviceGroups = new ArrayList<String>();
        private Device device;
        private String preTag;
        private String value;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("Device"))
            {
                device = new Device();
                device.setId(attributes.getValue("id"));
                device.setUID(attributes.getValue("uid"));
                DevicePermission permission = new DevicePermission();
                permission.setLive(true);
                permission.setPlayback(true);
                device.setDevicePermission(permission);
                deviceGroups.add(attributes.getValue("group"));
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
                devices.add(device);
                device = null;
            }
            else if (device != null && preTag != null && value != null)
            {
                String text = value.trim();
                if (preTag.equals("Name"))
                    device.setName(text);
                else if (preTag.equals("HostName"))
                    device.setIP(text);
                else if (preTag.equals("HTTPPort"))
                    device.setHTTPPort(text);
                else if (preTag.equals("UserID"))
                    device.setAccount(text);
                else if (preTag.equals("Password"))
                    device.setPassword(text);
                else if (preTag.equals("Channel"))
                    device.setChannel(text);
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
                value = (value == null) ? s : value + s;
            }
        }
    }
}
