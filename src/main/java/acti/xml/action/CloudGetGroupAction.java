package acti.xml.action;

import acti.data.struct.CloudGroup;
import acti.data.struct.DataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the device groups of a cloud project, nested {@code <Group id><Name/><Group .../></Group>}
 * elements, and stores the tree in DataManager. The top level starts with an "All Camera" group and
 * ends with a "No Group" group, and every group's children start with an "All Camera" group named
 * after it; CloudGetDeviceAction fills their devices. Success sends the map of every group by id
 * (the two top-level extras under their names); failure sends {httpStatusCode, errorCode}.
 */
public class CloudGetGroupAction extends Action
{
    static final String ALL_CAMERA = "All Camera";
    static final String NO_GROUP = "No Group";

    public CloudGetGroupAction()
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
        HashMap<String, CloudGroup> groupMap = null;
        int httpStatusCode = 0;
        String errorCode = "";
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200)
            {
                groupMap = parse(response.getEntity().getContent());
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
            groupMap = null;
        }

        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock)
        {
            if (listener != null)
            {
                if (groupMap != null)
                {
                    listener.onFinished(XmlHandler.XmlType.CloudGetGroup, true, groupMap);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.CloudGetGroup, false, map);
                }
            }
        }
    }

    private HashMap<String, CloudGroup> parse(InputStream inputStream)
    {
        try
        {
            GroupHandler handler = new GroupHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(inputStream, handler);

            CloudGroup allCamera = newGroup(ALL_CAMERA, ALL_CAMERA);
            CloudGroup noGroup = newGroup(NO_GROUP, NO_GROUP);
            handler.topList.add(0, allCamera);
            handler.topList.add(noGroup);
            handler.groupMap.put(ALL_CAMERA, allCamera);
            handler.groupMap.put(NO_GROUP, noGroup);

            DataManager.getInstance().setCloudGroupList(handler.topList);
            return handler.groupMap;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static CloudGroup newGroup(String id, String name)
    {
        CloudGroup group = new CloudGroup();
        group.setId(id);
        group.setName(name);
        return group;
    }

    private class GroupHandler extends DefaultHandler
    {
        private ArrayList<CloudGroup> topList = new ArrayList<CloudGroup>();
        private HashMap<String, CloudGroup> groupMap = new HashMap<String, CloudGroup>();
        private Stack<CloudGroup> openGroups = new Stack<CloudGroup>();
        private String preTag;
        private String value;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("Group"))
            {
                CloudGroup group = new CloudGroup();
                group.setId(attributes.getValue("id"));
                group.setName("");
                if (openGroups.isEmpty())
                {
                    topList.add(group);
                }
                else
                {
                    openGroups.peek().getChildGroupList().add(group);
                }
                groupMap.put(group.getId(), group);
                openGroups.push(group);
            }
            preTag = localName;
            value = null;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);

            if (localName.equals("Group"))
            {
                CloudGroup group = openGroups.pop();
                group.getChildGroupList().add(0, newGroup(group.getName(), ALL_CAMERA));
            }
            else if (!openGroups.isEmpty() && "Name".equals(preTag) && value != null)
            {
                openGroups.peek().setName(value);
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
