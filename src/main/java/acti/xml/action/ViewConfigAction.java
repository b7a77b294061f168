package acti.xml.action;

import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the views with an authenticated GET and stores them in DataManager. Each
 * {@code <View id type groupid><Name/><Order>5,0,7</Order></View>} becomes a View whose children
 * are the listed devices in that order; a "0" entry is an empty cell. Children of other kinds
 * follow the order, each an element of the view in turn: {@code <ExtendedDevice id itemid display/>}
 * (an extended device, or its item; display Event or Camera), {@code <POS id display/>},
 * {@code <Map id/>} (an e-map the log-in loaded) and {@code <GoogleMap id name mode target
 * latitude longitude zoom/>} (mode Tracking follows the device {@code target}). A view none of whose
 * children is known is left out.
 */
public class ViewConfigAction extends Action
{
    public ViewConfigAction()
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
                    listener.onFinished(XmlHandler.XmlType.GetViewConfig, result, null);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetViewConfig, result, map);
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
            ViewConfigHandler handler = new ViewConfigHandler();
            saxParser.parse(inputStream, handler);
            DataManager.getInstance().setViews(handler.views);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private class ViewConfigHandler extends DefaultHandler
    {
        private HashMap<String, View> views = new HashMap<String, View>();
        private View view;
        private ArrayList<Child> childList;
        private int slot;
        private StringBuilder value = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            value.setLength(0);
            if (qName.equals("View"))
            {
                view = new View();
                view.setId(attributes.getValue("id"));
                view.setType(attributes.getValue("type"));
                view.setGroupId(attributes.getValue("groupid"));
                if (attributes.getValue("name") != null)
                {
                    view.setName(attributes.getValue("name"));
                }
                childList = new ArrayList<Child>();
                slot = 0;
            }
            else if (view != null)
            {
                readChild(qName, attributes);
            }
        }

        private void readChild(String kind, Attributes attributes)
        {
            DataManager dataManager = DataManager.getInstance();
            String id = attributes.getValue("id");
            String display = attributes.getValue("display");
            DisplayMode mode = "Camera".equals(display) ? DisplayMode.Camera : DisplayMode.Event;
            Element element = null;
            if (kind.equals("ExtendedDevice"))
            {
                ExtendedDevice device = dataManager.getExtendedDeviceConfig().get(id);
                element = device == null || attributes.getValue("itemid") == null ? device : device.getItem(attributes.getValue("itemid"));
            }
            else if (kind.equals("POS"))
            {
                element = dataManager.getPOSConfig().get(id);
            }
            else if (kind.equals("Map"))
            {
                element = dataManager.getMap(id);
                mode = DisplayMode.Map;
            }
            else if (kind.equals("GoogleMap"))
            {
                GoogleMapView map = new GoogleMapView();
                map.setId(id);
                map.setName(attributes.getValue("name"));
                if (attributes.getValue("latitude") != null && attributes.getValue("longitude") != null)
                {
                    map.setLatitude(attributes.getValue("latitude"));
                    map.setLongitude(attributes.getValue("longitude"));
                    map.setZoom(attributes.getValue("zoom"));
                }
                // A target the account can't see leaves a plain Google map.
                Device target = dataManager.getDevice(attributes.getValue("target"));
                if ("Tracking".equals(attributes.getValue("mode")) && target != null)
                {
                    map.setGoogleMapMode(GoogleMapMode.Tracking);
                    map.setTrackingTarget(target);
                }
                element = map;
                mode = DisplayMode.Map;
            }
            else
            {
                return;
            }
            if (element != null)
            {
                addChild(element, mode, slot);
            }
            slot++;
        }

        private void addChild(Element element, DisplayMode mode, int sequence)
        {
            Child child = new Child();
            child.setDefaultDisplayMode(mode);
            child.setSequence(String.valueOf(sequence));
            child.setElement(element);
            child.setFilter(new Filter(element));
            childList.add(child);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (view == null)
            {
                return;
            }
            if (qName.equals("Name"))
            {
                view.setName(value.toString().trim());
            }
            else if (qName.equals("Order"))
            {
                String[] deviceIds = value.toString().trim().split(",");
                slot += deviceIds.length;
                for (int i = 0; i < deviceIds.length; i++)
                {
                    String deviceId = deviceIds[i].trim();
                    if (deviceId.equals("") || deviceId.equals("0"))
                    {
                        continue;
                    }
                    Device device = DataManager.getInstance().getDevice(deviceId);
                    if (device != null)
                    {
                        addChild(device, DisplayMode.Camera, i);
                    }
                }
            }
            else if (qName.equals("View"))
            {
                if (childList.size() > 0)
                {
                    view.addChildList(childList);
                    views.put(view.getId(), view);
                }
                view = null;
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
