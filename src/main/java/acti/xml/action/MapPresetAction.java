package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.Preset;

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
 * Fetches the map presets ({@code <Preset id name/>} elements) and stores them in DataManager.
 */
public class MapPresetAction extends Action
{
    public MapPresetAction()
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
                    listener.onFinished(XmlHandler.XmlType.GetMapPreset, result, null);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.GetMapPreset, result, map);
                }
            }
        }
    }

    private boolean parse(InputStream inputStream)
    {
        try
        {
            MapPresetHandler handler = new MapPresetHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(inputStream, handler);
            DataManager.getInstance().setMapPresetList(handler.presets);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private class MapPresetHandler extends DefaultHandler
    {
        private ArrayList<Preset> presets = new ArrayList<Preset>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("Preset"))
            {
                Preset preset = new Preset();
                preset.id = Integer.parseInt(attributes.getValue("id").trim());
                preset.Name = attributes.getValue("name");
                presets.add(preset);
            }
        }
    }
}
