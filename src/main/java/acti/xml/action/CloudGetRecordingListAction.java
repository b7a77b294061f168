package acti.xml.action;

import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Asks the cloud for the recordings of one camera from the search time on. The query adds
 * projectuid, uid and time (ms) to the URL; the reply lists {@code <Recording>} elements whose
 * child elements (StartTime, EndTime, StreamUrl) become one map each, queued in reply order.
 */
public class CloudGetRecordingListAction extends Action
{
    private String projectUID;
    private String uid;
    private long searchTime;

    public CloudGetRecordingListAction()
    {
        super();
    }

    public void setProjectUID(String projectUID)
    {
        this.projectUID = projectUID;
    }

    public void setUID(String uid)
    {
        this.uid = uid;
    }

    public void setSearchTime(long searchTime)
    {
        this.searchTime = searchTime;
    }

    @Override
    public void start()
    {
        super.start();

        String query = "projectuid=" + Uri.encode(projectUID) + "&uid=" + Uri.encode(uid) + "&time=" + searchTime;
        request = new HttpGet(url + (url.contains("?") ? "&" : "?") + query);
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
        Queue<HashMap<String, String>> recordings = null;
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200)
            {
                recordings = parse(response.getEntity().getContent());
            }
        }
        catch (Exception e)
        {
            recordings = null;
        }

        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock)
        {
            if (listener != null)
            {
                listener.onFinished(XmlHandler.XmlType.CloudGetRecordingList, recordings != null, recordings);
            }
        }
    }

    private Queue<HashMap<String, String>> parse(InputStream inputStream)
    {
        try
        {
            RecordingHandler handler = new RecordingHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(inputStream, handler);
            return handler.recordings;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private class RecordingHandler extends DefaultHandler
    {
        private Queue<HashMap<String, String>> recordings = new LinkedList<HashMap<String, String>>();
        private HashMap<String, String> recording;
        private String preTag;
        private String value;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("Recording"))
            {
                recording = new HashMap<String, String>();
            }
            preTag = localName;
            value = null;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);

            if (recording != null && localName.equals("Recording"))
            {
                recordings.add(recording);
                recording = null;
            }
            else if (recording != null && preTag != null && value != null)
            {
                recording.put(preTag, value.trim());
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
