package acti.xml.action;

import acti.data.struct.Bookmark;

import android.util.Log;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the bookmarks of one device in a time range with an authenticated GET and reports them
 * as an ArrayList of Bookmark. The reply lists
 * {@code <Bookmark><Name/><Description/><Channel/><BookmarkTime/><BookmarkStartTime/><BookmarkEndTime/><Creator/><CreatorSource/></Bookmark>},
 * the form a bookmark is added with plus its creator; times are epoch milliseconds, "0" when unset.
 */
public class SearchBookmarkAction extends Action
{
    private String cmsDeviceId;

    public SearchBookmarkAction()
    {
        super();
    }

    /**
     * On CMS the reply names the recorder's device, so the bookmarks get this CMS device id instead.
     */
    public void set_CMS_deviceId(String cmsDeviceId)
    {
        this.cmsDeviceId = cmsDeviceId;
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
        ArrayList<Bookmark> result = null;
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200)
            {
                result = parseBookmarks(response.getEntity().getContent());
                if (result != null && cmsDeviceId != null)
                {
                    for (Bookmark bookmark : result)
                    {
                        bookmark.deviceId = cmsDeviceId;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("devtag", "Exception:" + e.getMessage());
            result = null;
        }

        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock)
        {
            if (listener != null)
            {
                listener.onFinished(XmlHandler.XmlType.SearchBookmark, result != null, result);
            }
        }
    }

    /**
     * Returns the bookmarks in reply order, or null when the reply is not well formed.
     */
    static ArrayList<Bookmark> parseBookmarks(InputStream inputStream)
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            BookmarkHandler handler = new BookmarkHandler();
            saxParser.parse(inputStream, handler);
            return handler.bookmarks;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static class BookmarkHandler extends DefaultHandler
    {
        private ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        private Bookmark bookmark;
        private StringBuilder value = new StringBuilder();
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            value.setLength(0);
            if (qName.equals("Bookmark"))
            {
                bookmark = new Bookmark();
                bookmark.name = "";
                bookmark.creator = "";
                bookmark.creator_src = "";
                bookmark.bookmarkstarttime = "0";
                bookmark.bookmarkendtime = "0";
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (bookmark == null)
            {
                return;
            }
            String text = value.toString().trim();
            if (qName.equals("Bookmark"))
            {
                bookmarks.add(bookmark);
                bookmark = null;
            }
            else if (qName.equals("Name"))
            {
                bookmark.name = text;
            }
            else if (qName.equals("Description"))
            {
                bookmark.description = text;
            }
            else if (qName.equals("Channel"))
            {
                bookmark.deviceId = text;
            }
            else if (qName.equals("BookmarkTime"))
            {
                bookmark.TimeInUTC = Long.parseLong(text);
                bookmark.Time = sdf.format(new Date(bookmark.TimeInUTC));
            }
            else if (qName.equals("BookmarkStartTime"))
            {
                bookmark.bookmarkstarttime = text.equals("") ? "0" : String.valueOf(Long.parseLong(text));
            }
            else if (qName.equals("BookmarkEndTime"))
            {
                bookmark.bookmarkendtime = text.equals("") ? "0" : String.valueOf(Long.parseLong(text));
            }
            else if (qName.equals("Creator"))
            {
                bookmark.creator = text;
            }
            else if (qName.equals("CreatorSource"))
            {
                bookmark.creator_src = text;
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
