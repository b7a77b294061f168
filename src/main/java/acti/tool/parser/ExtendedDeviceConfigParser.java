/*
 * Reads an XML stream of extended devices with SAX and merges each device into `DataManager`'s
 * extended device config map. A `Device` element means a top-level device or a linked camera,
 * depending on the flags `isItem`, `isLinkedDevices` and `isLinkedDevicesInItem`. Those flags
 * track whether parsing is inside an `Item` or a `LinkedDevices` block. A top-level device reuses
 * an existing entry with the same id. Its `Type` text swaps the object for a subtype and sets
 * `isSupportDevice`, which decides whether its items are read and whether its closing work runs.
 * When a device ends, its items are finished and the device is kept or removed by permission; when
 * `Devices` ends, entries with no name or type are purged.
 */
package acti.tool.parser;

import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Door;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevicePermission;
import acti.data.struct.FontStyle;
import acti.data.struct.GPSAttribute;
import acti.data.struct.Item;
import acti.data.struct.LicensePlate;
import acti.data.struct.LinkedDevice;
import acti.data.struct.NetworkDIO;
import acti.data.struct.Park;
import acti.data.struct.PlateCamera;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.data.struct.Station;

import android.graphics.Color;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExtendedDeviceConfigParser {

    /**
     * Returns true only if the whole document was handled; any exception, including a number or
     * color format error in a value, gives false after earlier devices may already be stored.
     */
    public boolean parse(InputStream inputStream) {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(inputStream, new ExtendedDeviceConfigHandler());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private class ExtendedDeviceConfigHandler extends DefaultHandler {
        /**
         * Top-level device being built; handling its `Type` text replaces this reference with a
         * wrapping subtype object partway through the element.
         */
        private ExtendedDevice extendedDevice;
        private String preTag;
        private String value;
        /**
         * Item currently open; its class is chosen from the `type` attribute of `Item`.
         */
        private Item item;
        /**
         * Only assigned when a `Type` element ends, so it keeps the previous device's value until
         * the current device's `Type` is read.
         */
        private boolean isSupportDevice;
        private boolean isItem = false;
        private boolean isLinkedDevicesInItem;
        private boolean isLinkedDevices;
        /**
         * Created with defaults when `Style` starts, filled by the child elements, and attached to
         * the device when `Style` ends.
         */
        private FontStyle fontStyle;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            // A top-level `Device`: outside any item and any `LinkedDevices` block.
            if (!isItem && !isLinkedDevicesInItem && !isLinkedDevices && localName.equals("Device")) {
                String id = attributes.getValue("id");
                String uid = attributes.getValue("uid");

                // Reusing the stored entry merges this document into data already held; a new
                // device gets a fresh permission object.
                if (DataManager.getInstance().getExtendedDeviceConfig()
                        .containsKey(id)) {
                    extendedDevice = DataManager.getInstance()
                            .getExtendedDeviceConfig().get(id);

                } else {
                    extendedDevice = new ExtendedDevice();
                    extendedDevice.setId(id);

                    ExtendedDevicePermission extendedDevicePermission = new ExtendedDevicePermission();
                    extendedDevice
                            .setExtendedDevicePermission(extendedDevicePermission);
                }

                extendedDevice.setUID(uid);
                // The uid-to-id mapping is only registered when a `uid` attribute is present.
                if (uid != null) {
                    DataManager.getInstance().putUIDList(uid, id);
                }
                extendedDevice.setDefaultDisplayMode(DisplayMode.Event);
            } else if (isItem && isLinkedDevicesInItem && localName.equals("Device")) {

                String deviceId;

                // A non-empty `uid` takes priority and is translated to an id; otherwise the `id`
                // attribute is used as is.
                if (attributes.getValue("uid") != null
                        && !attributes.getValue("uid").equals(""))
                    deviceId = DataManager.getInstance().UIDtoID(
                            attributes.getValue("uid"));
                else
                    deviceId = attributes.getValue("id");

                LinkedDevice linkedDevice = new LinkedDevice();
                linkedDevice.id = deviceId;
                linkedDevice.type = attributes.getValue("type");
                linkedDevice.nvr_deviceid = attributes.getValue("nvr_deviceid");    // for CMS

                Device device = DataManager.getInstance().getDevice(
                        linkedDevice.id);
                // A linked camera is kept only if the device is known and has live or playback
                // permission. On a CMS server its `nvr_deviceid` is replaced by the device's own
                // device id.
                if (device != null
                        && (device.getDevicePermission().getLive() || device
                        .getDevicePermission().getPlayback())) {

                    if (DataManager.getInstance().getProductInfo()
                            .getProduct() == ProductInfo.ServerType.CMS)
                        linkedDevice.nvr_deviceid = device.getDeviceId();

                    // The item switches to Camera display as soon as one linked camera is
                    // accepted.
                    item.setDisplayMode(DisplayMode.Camera);
                    item.getLinkedDevices().add(linkedDevice);
                }
            } else if (!isItem && isLinkedDevices && localName.equals("Device")) {
                // Same rules as for linked cameras inside an item, but the result is attached to
                // the device itself.
                LinkedDevice linkedDevice = new LinkedDevice();
                if (attributes.getValue("uid") != null
                        && !attributes.getValue("uid").equals(""))
                    linkedDevice.id = DataManager.getInstance().UIDtoID(
                            attributes.getValue("uid"));
                else
                    linkedDevice.id = attributes.getValue("id");
                linkedDevice.type = attributes.getValue("type");
                linkedDevice.nvr_deviceid = attributes
                        .getValue("nvr_deviceid");  // for CMS

                Device device = DataManager.getInstance().getDevice(
                        linkedDevice.id);
                if (device != null
                        && (device.getDevicePermission().getLive() || device
                        .getDevicePermission().getPlayback())) {

                    if (DataManager.getInstance().getProductInfo()
                            .getProduct() == ProductInfo.ServerType.CMS)
                        linkedDevice.nvr_deviceid = device.getDeviceId();

                    extendedDevice.getLinkedDevices().add(linkedDevice);
                }
            } else if (localName.equals("Item") && isSupportDevice) {
                String type = attributes.getValue("type");
                isItem = true;

                if (type.equals("DI")) {
                    item = new DI();
                } else if (type.equals("DO")) {
                    item = new DO();
                } else if (type.equals("Reader")) {
                    item = new Reader();
                } else if (type.equals("PlateCamera")) {
                    item = new PlateCamera();
                } else if (type.equals("Station")) {
                    item = new Station();
                } else {
                    // An item of an unknown type is read into an item that is not stored.
                    item = new Item();
                }

                // The item copies the device's source id and default display mode as they stand
                // now; the display mode is set again when the device ends.
                item.setParent(extendedDevice);
                item.setName(attributes.getValue("name"));
                item.setId(attributes.getValue("id"));
                item.setUID(attributes.getValue("uid"));
                item.setSourceId(extendedDevice.getSourceId());
                item.setDisplayMode(DisplayMode.Event);
                item.setDefaultDisplayMode(extendedDevice.getDefaultDisplayMode());
            } else if (isItem && localName.equals("LinkedDevices")) {
                isLinkedDevicesInItem = true;
            } else if (!isItem && localName.equals("LinkedDevices")) {
                isLinkedDevices = true;
            } else if (localName.equals("Source")) {
                // The `Source` element supplies both the source id and the device id.
                extendedDevice.setSourceId(attributes.getValue("id"));
                extendedDevice.setDeviceId(attributes.getValue("deviceid"));
            } else if (localName.equals("Style")) {
                // Defaults are 5 rows, white, size 16, and a dwell time of 5 for Park or 10
                // otherwise. The Park check only takes effect if `Type` was read before `Style`.
                fontStyle = new FontStyle();
                fontStyle.DisplayRow = 5;
                if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
                    fontStyle.DisplayDwellTime = 5; // default 5 seconds
                else
                    fontStyle.DisplayDwellTime = 10; // default 10 seconds

                fontStyle.FontColor = Color.WHITE;
                fontStyle.FontSize = 16;
            }

            this.preTag = localName;
            this.value = null;
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);

            // Closing work runs only for a supported device type.
            if (!isItem && !isLinkedDevicesInItem && !isLinkedDevices && localName.equals("Device")
                    && isSupportDevice) {

                // For NetworkDIO, the DI and DO items are indexed by port; a duplicate port keeps
                // the last item. Each item in both branches takes the device's final default
                // display mode.
                if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                    HashMap<String, Item> portToDI = new HashMap<String, Item>();
                    HashMap<String, Item> portToDO = new HashMap<String, Item>();

                    ArrayList<Item> children = extendedDevice
                            .getItems();
                    for (int i = 0; i < children.size(); i++) {
                        Item item = children.get(i);

                        if (item.getItemType() == Item.ItemType.DO) {
                            portToDO.put(((DO) item).getPort(), item);
                        } else if (item.getItemType() == Item.ItemType.DI) {
                            portToDI.put(((DI) item).getPort(), item);
                        }

                        item.setDefaultDisplayMode(extendedDevice
                                .getDefaultDisplayMode());
                    }
                    ((NetworkDIO) extendedDevice).setDIPortToItem(portToDI);
                    ((NetworkDIO) extendedDevice).setDOPortToItem(portToDO);
                } else {
                    ArrayList<Item> children = extendedDevice
                            .getItems();
                    for (int i = 0; i < children.size(); i++) {
                        Item item = children.get(i);
                        item.setDefaultDisplayMode(extendedDevice
                                .getDefaultDisplayMode());
                    }
                }

                // Manual GPS with neither coordinate is switched off; one coordinate alone leaves
                // it on.
                if (extendedDevice.getGPSEnable() && extendedDevice.getGPSMode() == GPSAttribute.GPSMode.Manual && extendedDevice.getLatitude() == null && extendedDevice.getLongitude() == null) {
                    extendedDevice.setGPSEnable(false);
                }

                ExtendedDevicePermission permission = extendedDevice
                        .getExtendedDevicePermission();
                // A device without live or playback permission is removed, even if an earlier load
                // stored it.
                if (permission.Live || permission.Playback)
                    DataManager
                            .getInstance()
                            .getExtendedDeviceConfig()
                            .put(
                                    extendedDevice
                                            .getId(), extendedDevice);
                else
                    DataManager
                            .getInstance()
                            .getExtendedDeviceConfig()
                            .remove(
                                    extendedDevice
                                            .getId());
            } else if (isItem && localName.equals("Item")) {

                // Same GPS rule as for devices, applied per item.
                if (item.getGPSEnable() && item.getGPSMode() == GPSAttribute.GPSMode.Manual && item.getLatitude() == null && item.getLongitude() == null) {
                    item.setGPSEnable(false);
                }

                if (item.getItemType() != null)
                    extendedDevice.addSubItem(item);
                // Cleared whether or not the item was stored, so later tags apply to the device
                // again.
                isItem = false;
            } else if (isItem && isLinkedDevicesInItem && localName.equals("LinkedDevices")) {
                isLinkedDevicesInItem = false;
            } else if (!isItem && isLinkedDevices && localName.equals("LinkedDevices")) {
                isLinkedDevices = false;
            } else if (localName.equals("Style")) {
                extendedDevice.setFontStyle(fontStyle);
            } else if (localName.equals("Devices")) {
                // Remove invalid Extended Device
                Iterator<String> iterator = DataManager.getInstance()
                        .getExtendedDeviceConfig().keySet().iterator();
                while (iterator.hasNext()) {
                    String extenedDeviceID = iterator.next();
                    if (DataManager.getInstance().getExtendedDeviceConfig().get(extenedDeviceID).getName() == null
                            || DataManager.getInstance().getExtendedDeviceConfig().get(extenedDeviceID).getName().equals("")
                            || DataManager.getInstance().getExtendedDeviceConfig().get(extenedDeviceID).getExtendedDeviceType() == null) {
                        iterator.remove();
                        DataManager.getInstance().getExtendedDeviceConfig().remove(extenedDeviceID);
                    }
                }
            } else if (preTag != null && value != null) {
                if (preTag.equals("Name")) {
                    extendedDevice.setName(value);
                } else if (preTag.equals("Type")) {
                    // The subtype is built from the current object and replaces it; an unknown
                    // type leaves a plain device and marks it unsupported.
                    isSupportDevice = true;

                    if (value.equals("NetworkDIO")) {
                        extendedDevice = new NetworkDIO(extendedDevice);
                    } else if (value.equals("Door")) {
                        extendedDevice = new Door(extendedDevice);
                    } else if(value.equals("LicensePlate")) {
                        extendedDevice = new LicensePlate(extendedDevice);
                    } else if (value.equals("Park")) {
                        extendedDevice = new Park(extendedDevice);
                    } else {
                        isSupportDevice = false;
                    }
                } else if (!isItem && preTag.equals("GPSEnable")) {
                    if (value.equals("1"))
                        extendedDevice.setGPSEnable(true);
                    else
                        extendedDevice.setGPSEnable(false);
                } else if (!isItem && preTag.equals("GPSLatitude")) {
                    extendedDevice.setLatitude(value);
                } else if (!isItem && preTag.equals("GPSLongitude")) {
                    extendedDevice.setLongitude(value);
                } else if (isItem && preTag.equals("GPSEnable")) {
                    if (value.equals("1"))
                        item.setGPSEnable(true);
                    else
                        item.setGPSEnable(false);
                } else if (isItem && preTag.equals("GPSLatitude")) {
                    item.setLatitude(value);
                } else if (isItem && preTag.equals("GPSLongitude")) {
                    item.setLongitude(value);
                } else if (isItem && preTag.equals("Port")
                        && item.getItemType() == Item.ItemType.DI) {
                    ((DI) item).setPort(value);
                } else if (isItem && preTag.equals("Port")
                        && item.getItemType() == Item.ItemType.DO) {
                    ((DO) item).setPort(value);
                } else if (isItem && preTag.equals("StationID")
                        && item.getItemType() == Item.ItemType.Station) {
                    ((Station) item).setStationID(value);
                } else if (isItem && preTag.equals("Interface")
                        && item.getItemType() == Item.ItemType.Reader) {
                    ((Reader) item).setInterface(value);
                } else if (isItem && preTag.equals("Site")
                        && item.getItemType() == Item.ItemType.Reader) {
                    ((Reader) item).setSite(value);
                } else if (preTag.equals("DisplayRow")) {
                    // A non-numeric or out-of-range value, such as "300" for a byte, throws
                    // `NumberFormatException` and aborts the parse.
                    fontStyle.DisplayRow = Byte.valueOf(value);
                } else if (preTag.equals("DisplayDwellTime")) {
                    fontStyle.DisplayDwellTime = Short.valueOf(value);
                } else if (preTag.equals("Position")) {
                    // An unrecognised position leaves `Position` as it was.
                    if (value.equals("Top-Left"))
                        fontStyle.Position = FontStyle.FontPosition.Top_Left;
                    else if (value.equals("Top-Center"))
                        fontStyle.Position = FontStyle.FontPosition.Top;
                    else if (value.equals("Top-Right"))
                        fontStyle.Position = FontStyle.FontPosition.Top_Right;
                    else if (value.equals("Bottom-Left"))
                        fontStyle.Position = FontStyle.FontPosition.Bottom_Left;
                    else if (value.equals("Bottom-Center"))
                        fontStyle.Position = FontStyle.FontPosition.Bottom;
                    else if (value.equals("Bottom-Right"))
                        fontStyle.Position = FontStyle.FontPosition.Bottom_Right;
                } else if (preTag.equals("FontSize")) {
                    fontStyle.FontSize = Short.valueOf(value);
                } else if (preTag.equals("FontColor")) {
                    // `Color.parseColor` accepts forms like "#RRGGBB"; anything it rejects throws
                    // and aborts the parse.
                    fontStyle.FontColor = Color.parseColor(value);
                } else if (preTag.equals("Mode")) {
                    extendedDevice.setMode(value);
                } else if (preTag.equals("DefaultDisplayMode")) {
                    // Other values leave the default display mode unchanged.
                    if (value.equals("Event"))
                        extendedDevice
                                .setDefaultDisplayMode(DisplayMode.Event);
                    else if (value.equals("Map"))
                        extendedDevice
                                .setDefaultDisplayMode(DisplayMode.Map);
                    else if (value.equals("Camera"))
                        extendedDevice
                                .setDefaultDisplayMode(DisplayMode.Camera);
                }
            }


            // Only `preTag` is cleared here; `value` is reset at the next start tag.
            preTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);

            // Text chunks of the current element are joined, since SAX may deliver them in pieces.
            if (preTag != null) {
                String s = new String(ch, start, length);
                if (value == null)
                    value = s;
                else
                    value += s;
            }
        }
    }
}
