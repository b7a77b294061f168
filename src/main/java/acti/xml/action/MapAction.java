package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Map;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches every e-map with its placed objects and stores them in DataManager's map config.
 * Format: {@code <Maps><Map id type><Name/><FileName/><Transparency/>} with object elements
 * {@code <Device id angle direction video x y centercoordinate sequence/>},
 * {@code <View id x y centercoordinate sequence/>}, {@code <Source id x y centercoordinate sequence/>},
 * {@code <ExtendedDevice id itemid type x y centercoordinate sequence eventalert/>} and
 * {@code <POS id x y centercoordinate sequence eventalert/>}.
 */
public class MapAction extends Action
{
    public MapAction()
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
                    listener.onFinished(XmlHandler.XmlType.GetMap, result, null);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetMap, result, map);
                }
            }
        }
    }

    private boolean parse(InputStream inputStream)
    {
        try
        {
            MapConfigHandler handler = new MapConfigHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(inputStream, handler);
            DataManager.getInstance().setMapConfig(handler.mapConfig);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private class MapConfigHandler extends DefaultHandler
    {
        private HashMap<String, Map> mapConfig = new HashMap<String, Map>();
        private Map map;
        private String preTag;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("Map"))
            {
                map = new Map();
                map.setId(attributes.getValue("id"));
                map.setType(attributes.getValue("type"));
            }
            // A device the account can't see is left out: the data manager holds none to filter it by.
            else if (map != null && localName.equals("Device") && DataManager.getInstance().getDevice(attributes.getValue("id")) != null)
            {
                String id = attributes.getValue("id");
                map.addDevice(id);
                map.addDeviceChild(id, attributes.getValue("angle"), attributes.getValue("direction"),
                        attributes.getValue("video"), attributes.getValue("x"), attributes.getValue("y"),
                        attributes.getValue("centercoordinate"), attributes.getValue("sequence"));
            }
            else if (map != null && localName.equals("View"))
            {
                String id = attributes.getValue("id");
                map.addView(id);
                map.addViewsChild(id, attributes.getValue("x"), attributes.getValue("y"),
                        attributes.getValue("centercoordinate"), attributes.getValue("sequence"));
            }
            else if (map != null && localName.equals("Source"))
            {
                map.addSourceLinkChild(attributes.getValue("id"), attributes.getValue("x"), attributes.getValue("y"),
                        attributes.getValue("centercoordinate"), attributes.getValue("sequence"));
            }
            else if (map != null && localName.equals("ExtendedDevice"))
            {
                map.addExtendedDevicesLinkChild(attributes.getValue("id"), attributes.getValue("x"), attributes.getValue("y"),
                        attributes.getValue("itemid"), attributes.getValue("type"), attributes.getValue("centercoordinate"),
                        attributes.getValue("sequence"), attributes.getValue("eventalert"));
            }
            else if (map != null && localName.equals("POS"))
            {
                map.addPOSChild(attributes.getValue("id"), attributes.getValue("sequence"), attributes.getValue("centercoordinate"),
                        attributes.getValue("x"), attributes.getValue("y"), attributes.getValue("eventalert"));
            }
            preTag = localName;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);

            if (map != null && localName.equals("Map"))
            {
                TreeMap<Integer, Map.MapData> mapData = new TreeMap<Integer, Map.MapData>();
                addMapData(mapData, map.getDeviceChildList());
                addMapData(mapData, map.getViewsChildList());
                addMapData(mapData, map.getSourceLinkChildList());
                addMapData(mapData, map.getExtendedDevicesChildList());
                addMapData(mapData, map.getPOSChildList());
                map.setMapData(mapData);
                mapConfig.put(map.getId(), map);
                map = null;
            }
            preTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            super.characters(ch, start, length);

            if (map != null && preTag != null)
            {
                String text = new String(ch, start, length);
                if (preTag.equals("Name"))
                {
                    map.setName(map.getName() == null ? text : map.getName() + text);
                }
                else if (preTag.equals("FileName"))
                {
                    map.setFileName(text);
                }
                else if (preTag.equals("Transparency"))
                {
                    map.setTransparency(map.getTransparency() == null ? text : map.getTransparency() + text);
                }
            }
        }

        /**
         * Objects are keyed by their sequence; one without a usable sequence goes after the
         * highest key so far.
         */
        private void addMapData(TreeMap<Integer, Map.MapData> mapData, ArrayList<? extends Map.MapData> children)
        {
            if (children == null)
            {
                return;
            }
            for (Map.MapData child : children)
            {
                int key;
                try
                {
                    key = Integer.parseInt(child.sequence.trim());
                }
                catch (Exception e)
                {
                    key = mapData.isEmpty() ? 0 : mapData.lastKey() + 1;
                }
                while (mapData.containsKey(key))
                {
                    key++;
                }
                mapData.put(key, child);
            }
        }
    }
}
