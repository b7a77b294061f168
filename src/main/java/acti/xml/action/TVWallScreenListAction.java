package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.ScreenInList;

import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the screens of one TV wall and stores them, in reply order and keyed by id, with
 * DataManager.setScreenInList. The reply lists
 * {@code <Screen id number name layoutproto left top right bottom/>}. Success needs a 200 reply with
 * at least one screen; on failure the stored list is cleared.
 */
public class TVWallScreenListAction extends Action
{
    public TVWallScreenListAction()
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
        LinkedHashMap<String, ScreenInList> screens = null;
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200)
            {
                screens = parse(response.getEntity().getContent());
            }
        }
        catch (Exception e)
        {
            screens = null;
        }
        client.getConnectionManager().shutdown();
        isRuning = false;

        boolean result = screens != null && screens.size() > 0;
        DataManager.getInstance().setScreenInList(result ? screens : new LinkedHashMap<String, ScreenInList>());

        synchronized (listenerLock)
        {
            if (listener != null)
                listener.onFinished(XmlHandler.XmlType.TVWallScreenList, result, null);
        }
    }

    private LinkedHashMap<String, ScreenInList> parse(InputStream inputStream)
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            ScreenListHandler handler = new ScreenListHandler();
            saxParser.parse(inputStream, handler);
            return handler.screens;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private class ScreenListHandler extends DefaultHandler
    {
        private LinkedHashMap<String, ScreenInList> screens = new LinkedHashMap<String, ScreenInList>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if (qName.equals("Screen"))
            {
                ScreenInList screen = new ScreenInList();
                screen.id = attributes.getValue("id");
                screen.screenNumber = Integer.parseInt(attributes.getValue("number"));
                screen.screenName = attributes.getValue("name");
                screen.layoutproto = attributes.getValue("layoutproto");
                screen.leftInScreen = Float.parseFloat(attributes.getValue("left"));
                screen.topInScreen = Float.parseFloat(attributes.getValue("top"));
                screen.rightInScreen = Float.parseFloat(attributes.getValue("right"));
                screen.bottomInScreen = Float.parseFloat(attributes.getValue("bottom"));
                screens.put(screen.id, screen);
            }
        }
    }
}
