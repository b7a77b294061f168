/*
 * Reads an XML stream of views with SAX, builds a map of `View` objects keyed by id, and hands
 * that map to `DataManager` only when the whole parse succeeds. The inner handler creates a `View`
 * when a `View` element starts and fills it from the text of its `Name` and `Order` elements. It
 * turns each device id in `Order` into a `Child`, then sorts the children and stores the view when
 * the `View` element ends. Text is gathered between a start tag and its end tag through the
 * handler's `preTag` and `value` fields. `views` and `childList` belong to the outer object and
 * are filled by the handler.
 */
package acti.tool.parser;

import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Filter;
import acti.data.struct.View;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ENRViewInfoParser
{
    /**
     * Keyed by view id and created anew at the start of each document, so a later parse never
     * merges with an earlier one.
     */
    private HashMap<String, View> views;
    /**
     * Children of the `View` element currently open; a fresh list is made for each `View` element.
     */
    private ArrayList<Child> childList;

    /**
     * Any parse or I/O exception skips `setViews` and returns false, so `DataManager` is only
     * updated after a complete document.
     */
    public boolean parse(InputStream inputStream)
    {
        try
        {
            SAXParserFactory.newInstance().newSAXParser().parse(inputStream, new ENRViewInfoHandler());

            DataManager.getInstance().setViews(views);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private class ENRViewInfoHandler extends DefaultHandler
    {
        /**
         * Local name of the latest start tag; cleared at every end tag, so text is only gathered
         * inside the innermost open element.
         */
        private String preTag;
        private String value;
        private View view;
        private String deviceIdArray[];

        @Override
        public void startDocument() throws SAXException
        {
            super.startDocument();

            views = new HashMap<String, View>();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);

            // Type defaults to "Public" and is replaced only when a `type` attribute is present.
            if (localName.equals("View"))
            {
                view = new View();
                view.setType("Public");
                view.setId(attributes.getValue("id"));
                if (attributes.getValue("type") != null)
                    view.setType(attributes.getValue("type"));

                childList = new ArrayList<Child>();
            }

            this.value = null;
            this.preTag = localName;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);

            if (localName.equals("View"))
            {
                // A view with no resolvable devices is not stored; a later view with the same id
                // replaces an earlier one in the map.
                if (childList.size() > 0)
                {
                    // The sort is given the inclusive index range, from 0 to `size() - 1`.
                    Sort.ElementSortBySequence(childList, 0, childList.size() - 1);
                    view.addChildList(childList);
                    views.put(view.getId(), view);
                }
            }
            else if(preTag != null)
            {
                if (preTag.equals("Name"))
                {
                    if (value != null)
                        view.setName(value.trim());
                }
                else if(preTag.equals("Order"))
                {
                    if(value != null) {
                        // The position in the list becomes the sequence, so "5,0,12" yields
                        // children for devices 5 and 12 with sequences "0" and "2".
                        deviceIdArray = value.split(",");

                        for (int i = 0; i < deviceIdArray.length; i++) {
                            // Entries equal to "0" and ids unknown to `DataManager` add no child
                            // but still use up an index.
                            if (!deviceIdArray[i].equals("0")) {
                                Device device = DataManager.getInstance().getDevice(deviceIdArray[i]);
                                if (device != null) {
                                    Child child = new Child();
                                    child.setDefaultDisplayMode(DisplayMode.Camera);
                                    child.setSequence(String.valueOf(i));
                                    child.setElement(device);
                                    child.setFilter(new Filter(device));
                                    childList.add(child);
                                }
                            }
                        }
                    }
                }
            }

            // Reset so text after this end tag is not credited to the element just closed.
            value = null;
            preTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            super.characters(ch, start, length);

            // SAX may split one text node across several calls, so the chunks are joined.
            if(preTag != null)
            {
                String s = new String(ch, start, length);
                if(value == null)
                    value = s;
                else
                    value += s;
            }
        }
    }
}
