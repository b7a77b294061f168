/*
 * Turns one XML live-message string into a list of LiveMessageEvent objects by walking it with a
 * pull parser. parse drives the loop: start tags go to SetAndCheckStartTag, which builds the
 * current event from an Event element's attributes and child elements and checks it against the
 * DataManager configuration. End tags go to EndTag, which, when a top-level Event closes, lets
 * SetAndCheckData derive the event's keys and labels before adding it to the list. The current
 * event, its coordinates, deviceType, the message time and the Mark/Item/Member flags live in
 * fields shared by these methods, so calls must happen in document order. A false result from the
 * start-tag handler ends the whole parse early.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.LicensePlate;
import acti.data.struct.LiveMessageEvent;
import acti.data.struct.NetworkDIO;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.Station;

import android.util.Log;

import com.zendeza.data.CodeTable;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapMessageXMLPullParser {
    /**
     * Events accepted so far in the current parse; parse returns this list, and it is replaced
     * with a new list at every START_DOCUMENT.
     */
    private ArrayList<LiveMessageEvent> EventList = new ArrayList<>();
    /**
     * The event being built; created at each top-level Event start tag and then filled in by later
     * child tags until its end tag is handled.
     */
    private LiveMessageEvent event;
    /**
     * Raw coordinates read from Latitude/Longitude tags; reset to null at each top-level Event so
     * that SetAndCheckData can tell whether a position was present.
     */
    private Double latitude, longitude;

    /**
     * Hemisphere letters from the GPS child tags; SetAndCheckData compares them with "S" and "W"
     * to make a coordinate negative.
     */
    private String NorthOrSouth, EastOrWest;
    /**
     * Keys computed by the most recent SetAndCheckData call, reset to "" at its start; the getters
     * expose them after a parse, so they describe the last event that reached that method, whether
     * or not it was added.
     */
    private String key,extendedkey;

    /**
     * Message time in milliseconds and its HH:mm:ss text, taken once from the root Message element
     * and copied into every event that follows.
     */
    private long TimeInUTC;
    private String Time;
    /**
     * Formats with the device's default time zone; SimpleDateFormat is not thread-safe, which the
     * synchronized parse covers for this instance.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    /**
     * Last Target type seen; read back only inside the Target branches.
     */
    private String targetType;
    /**
     * Source kind of the current event; it carries over between events, so an unrecognised srctype
     * keeps the previous event's value.
     */
    private Element.StructType deviceType;

    /**
     * bIsMark marks being inside a Mark element, bIsEventInMark an Event nested in that Mark,
     * bIsItem an Item element and bIsAccessMember an access-control Member element; each changes
     * how later tags are read.
     */
    private boolean bIsMark = false;
    private boolean bIsItem = false;
    private boolean bIsEventInMark = false;
    private boolean bIsAccessMember = false;

    /**
     * Synchronized because every parse writes the shared fields above; any exception from the
     * parser or from a handler makes the result null instead of a partial list.
     */
    public synchronized ArrayList<LiveMessageEvent> parse(StringBuilder xmlStr){
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // The handlers read attributes with a null namespace, which matches unprefixed
            // attributes on a namespace-aware parser.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlStr.toString()));

            // The first event reported is START_DOCUMENT, so the loop always starts by giving
            // EventList a fresh list.
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        EventList = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        // A rejected event stops the whole document, not just that event: events
                        // that follow are never read, and the list gathered so far is returned.
                        if (!SetAndCheckStartTag(parser)) return EventList;
                        break;
                    case XmlPullParser.END_TAG:
                        EndTag(parser);
                        break;
                }

                // When a handler consumed an element's text through nextText, the parser is
                // already on that element's END_TAG, so this call steps past it and EndTag never
                // sees that closing tag.
                eventType = parser.next();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }

        return EventList;
    }

    public String getKey() {
        return key;
    }

    public String getExtendedKey() {
        return extendedkey;
    }

    /**
     * Handles one start tag and returns false to end the parse. Branch order matters because
     * several tag names are tested under different flags, e.g. Event inside versus outside a Mark.
     */
    private boolean SetAndCheckStartTag(XmlPullParser parser) {
        String tag = parser.getName();
        //root node
        if (tag.equals("Message")) {
            // The root Message tag sets the time for all its events and clears every context flag,
            // so state from an earlier message cannot leak in.
            String time = parser.getAttributeValue(null, "Time");
            if (time != null) {
                // The dot is removed and zeros are padded up to 13 digits so the value reads as
                // milliseconds: "1600000000.25" becomes "160000000025", and after one more zero it
                // is 1600000000250.
                String timeAddZero = time.replace(".", "");
                while (timeAddZero.length() < 13) {
                    timeAddZero = timeAddZero + "0";
                }
                TimeInUTC = Long.valueOf(timeAddZero);
                Time = sdf.format(TimeInUTC);
            }
            bIsMark = false;
            bIsItem = false;
            bIsEventInMark = false;
            bIsAccessMember = false;
        }
        else if (tag.equals("Event") && !bIsMark) {
            // A top-level Event starts a new event; string fields are set to "" up front so that
            // later equals and contains calls on them need no null checks.
            event = new LiveMessageEvent();
            event.Time = Time;
            event.TimeInUTC = TimeInUTC;
            event.eventKey = "";
            event.subItemName = "";
            event.identify = "";
            event.memberName = "";
            event.memberNum = "";
            event.interFace = "";
            event.sender = "";
            event.isMyNotification = false;

            // Coordinates and hemispheres are cleared per event, because Latitude, Longitude and
            // hemisphere tags may be absent and SetAndCheckData treats null as no position.
            latitude = null;
            longitude = null;
            NorthOrSouth = null;
            EastOrWest = null;

            String id = parser.getAttributeValue(null, "id");
            String uid = parser.getAttributeValue(null, "uid");
            String port = parser.getAttributeValue(null, "port");
            String active = parser.getAttributeValue(null, "active");
            String value = parser.getAttributeValue(null, "value");
            String io = parser.getAttributeValue(null, "io");
            String code = parser.getAttributeValue(null, "code");
            String src = parser.getAttributeValue(null, "src");
            String itemid = parser.getAttributeValue(null, "itemid");
            String channel = parser.getAttributeValue(null, "channel");
            String srcType = parser.getAttributeValue(null, "srctype");
            String type = parser.getAttributeValue(null, "type");
            String name = parser.getAttributeValue(null, "name");
            String status = parser.getAttributeValue(null,"status");

            // For the CMS product, a Notification whose src names a single Source (no comma) makes
            // this method return false, which ends the parse.
            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                //刪除notification event中的device, sources 1=xx 情況
                if(id.equals("Notification") && src != null){
                    if(src.contains("Source") && !src.contains(",")) return false;
                }
            }

            if (id == null) event.id = "";
            else event.id = id;
            // src values such as "Source:12" or "Device:7" are cut after the seven-character
            // prefix; a Source value without a comma is also kept as sourceId. With no src, the
            // channel attribute, or "", becomes deviceId.
            if(src != null) {
                if (src.contains("Source:")) {
                    src = src.substring(src.indexOf("Source:") + 7);
                    if (!src.contains(",")) event.sourceId = src;
                }else if (src.contains("Device:")) {
                    src = src.substring(src.indexOf("Device:") + 7);
                }
                event.deviceId = src;
            }else{
                if (channel == null) event.deviceId = "";
                else event.deviceId = channel;
            }

            // With no usable srctype, the kind is inferred from the event id: extended-device ids,
            // POS, a fixed list of system and disk ids (only when a sourceId was found), and
            // Device otherwise.
            if (srcType == null || srcType.equals("") || srcType.equals("Null")) {
                if(id.equals("NETWORKDIO") || id.equals("DOOR") ||
                   id.equals("AccessControl") || id.equals("PARK"))
                    deviceType = Element.StructType.ExtendedDevice;
                //pos event
                else if(id.equals("POS"))
                    deviceType = Element.StructType.POS;
                else if (event.sourceId != null &&
                        (id.toLowerCase().equals("gps") || id.toLowerCase().equals("diskfull") || id.toLowerCase().equals("diskavailable") || id.toLowerCase().equals("nodisk")
                        || id.toLowerCase().equals("disksmartpass") || id.toLowerCase().equals("disksmartbad") || id.toLowerCase().equals("diskunknowfilesystem") ||id.toLowerCase().equals("diskwritefailure")
                        || id.toLowerCase().equals("system") || id.toLowerCase().equals("scheduleservicestart") || id.toLowerCase().equals("scheduleservicestop")
                        || id.toLowerCase().equals("networkloss") || id.toLowerCase().equals("networkrecovery"))
                ){
                    deviceType = Element.StructType.Source;
                }
                else
                    deviceType = Element.StructType.Device;
            } else if(srcType.equals("Camera") || srcType.equals("2")){
                deviceType = Element.StructType.Device;
            } else if(srcType.equals("ExtendedDevice") || srcType.equals("3")){
                deviceType = Element.StructType.ExtendedDevice;
            } else if(srcType.equals("POS") || srcType.equals("4")){
                deviceType = Element.StructType.POS;
            } else if(srcType.equals("Source") || srcType.equals("1")){
                deviceType = Element.StructType.Source;
            }

            // A comma-separated device reference is turned into a single ID by DataManager, looked
            // up under a key made of the kind name, a comma and the raw value; no match ends the
            // parse.
            if (event.deviceId.contains(",")) {
                event.deviceId = DataManager.getInstance().getDeviceIdToID(deviceType.toString()+","+event.deviceId);
                if(event.deviceId == null) return false;
            }

            // Events other than Notification must point at a configured source, device, extended
            // device or POS entry; for extended devices the configured subtype must also match the
            // event id, e.g. a DOOR or AccessControl event needs a Door entry.
            if (!id.equals("Notification")) {
                if (deviceType.equals(Element.StructType.Source)) {
                    if (DataManager.getInstance().getSourceConfig() == null || DataManager.getInstance().getSource(event.deviceId) == null)
                        return false;
                } else if (deviceType.equals(Element.StructType.Device)) {
                    if (DataManager.getInstance().getDeviceConfig() == null || DataManager.getInstance().getDevice(event.deviceId) == null)
                        return false;
                } else if (deviceType.equals(Element.StructType.ExtendedDevice)) {
                    if (DataManager.getInstance().getExtendedDeviceConfig() == null || DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId) == null)
                        return false;
                    else if (id.equals("NETWORKDIO") && DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                        return false;
                    } else if ((id.equals("DOOR") || id.equals("AccessControl")) && (DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.Door)) {
                        return false;
                    } else if (id.equals("LicensePlate") && (DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.LicensePlate)) {
                        return false;
                    } else if (id.equals("PARK") && (DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.Park)) {
                        return false;
                    } else if("Status".equals(type) && ("1004".equals(code) || "1005".equals(code)))
                        return false;
                } else if (deviceType.equals(Element.StructType.POS)) {
                    if (DataManager.getInstance().getPOSConfig() == null || DataManager.getInstance().getPOSConfig().get(event.deviceId) == null)
                        return false;
                }
            }

            // Missing attributes become "", and active and value are lower-cased, so later
            // comparisons such as the RecordStatus split work on consistent text.
            if (uid == null) event.uid = "";
            else event.uid = uid;
            if (port == null) event.port = "";
            else event.port = port;
            if (active == null) event.active = "";
            else event.active = active.toLowerCase();
            if (value == null) event.value = "";
            else event.value = value.toLowerCase();
            if (code == null) event.code = "";
            else event.code = code;
            if (itemid == null) event.itemId = "";
            else event.itemId = itemid;
            if (name == null) event.name = "";
            else event.name = name;
            if (status == null) event.status = "";
            else event.status = status;
            if (io == null) event.io = "";
            else{
                // io is only kept when the device is configured as a NetworkDIO; "output" and
                // "input" become the DO and DI item types, and the item id is replaced by the one
                // mapped to the event's port, if any.
                Object extendedconfig = DataManager.getInstance().getExtendedDeviceConfig() == null ? null : DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
                NetworkDIO extendeddevice = extendedconfig instanceof NetworkDIO ? (NetworkDIO) extendedconfig : null;
                if(extendeddevice!=null){
                    if (io.equals("output")) {
                        event.io = Item.ItemType.DO.toString();
                        if (extendeddevice.getDOPortToItem().get(event.port) != null) event.itemId = extendeddevice.getDOPortToItem().get(event.port).getId();
                    } else if (io.equals("input")) {
                        event.io = Item.ItemType.DI.toString();
                        if (extendeddevice.getDIPortToItem().get(event.port) != null) event.itemId = extendeddevice.getDIPortToItem().get(event.port).getId();
                    } else event.io = io;
                }else{
                    // An io attribute on a device that is not a NetworkDIO is dropped.
                    event.io = "";
                }


            }

            // Motion and DI ids get their port appended unless it is already part of the id, so id
            // "Motion" with port "2" looks up "Motion2" in the code table.
            String key = event.id;
            if(!event.port.equals("") && event.id.indexOf(event.port) == -1 && (event.id.equals("Motion") ||event.id.equals("DI"))) key = key + event.port;
            // The display name comes from the code table, using the id key together with code,
            // port, active, io and status.
            event.eventName = CodeTable.getInstance().getNotificationInfo(key,event.code,event.port,event.active,event.io,event.status);

            //netwrok dio status event狀態不為IO上報廢棄為False
            if(id.equals("NETWORKDIO") && !event.io.equals("") && (event.code.equals("2") || event.code.equals("3") || event.code.equals("4") || event.code.equals("5"))) return false;

        }else if (tag.equals("Event") && bIsMark) {
            // An Event nested in a Mark does not create a new event; it adds item, source, device
            // and kind to the current one and runs the same configuration checks, but without the
            // Notification exemption.
            bIsEventInMark = true;
            String id = parser.getAttributeValue(null, "id");
            String src = parser.getAttributeValue(null, "src");
            String srcType = parser.getAttributeValue(null, "srctype");
            String itemid = parser.getAttributeValue(null, "itemid");

            // The nested itemid always overwrites the current item id, and becomes "" when absent.
            if (itemid == null) event.itemId = "";
            else event.itemId = itemid;

            if(src != null) {
                if (src.contains("Source:")) {
                    src = src.substring(src.indexOf("Source:") + 7);
                    if (!src.contains(",")) event.sourceId = src;
                } else if (src.contains("Device:")) {
                    src = src.substring(src.indexOf("Device:") + 7);
                }
                event.deviceId = src;
            }else{
                // Unlike the top-level case, there is no channel fallback here; a missing src
                // clears deviceId.
                event.deviceId = "";
            }

            // Same srctype inference as for top-level events, except that the system-id list here
            // does not include gps.
            if (srcType == null || srcType.equals("") || srcType.equals("Null")) {
                if(id.equals("NETWORKDIO") || id.equals("DOOR") ||
                   id.equals("AccessControl") || id.equals("PARK"))
                    deviceType = Element.StructType.ExtendedDevice;
                //pos event
                else if(id.equals("POS"))
                    deviceType = Element.StructType.POS;
                else if (event.sourceId != null && (id.toLowerCase().equals("diskfull") || id.toLowerCase().equals("diskavailable") || id.toLowerCase().equals("nodisk")
                        || id.toLowerCase().equals("disksmartpass") || id.toLowerCase().equals("disksmartbad") || id.toLowerCase().equals("diskunknowfilesystem") ||id.toLowerCase().equals("diskwritefailure")
                        || id.toLowerCase().equals("system") || id.toLowerCase().equals("scheduleservicestart") || id.toLowerCase().equals("scheduleservicestop")
                        || id.toLowerCase().equals("networkloss") || id.toLowerCase().equals("networkrecovery"))
                ){
                     deviceType = Element.StructType.Source;
                }
                else
                    deviceType = Element.StructType.Device;
            } else if(srcType.equals("Camera") || srcType.equals("2")){
                deviceType = Element.StructType.Device;
            } else if(srcType.equals("ExtendedDevice") || srcType.equals("3")){
                deviceType = Element.StructType.ExtendedDevice;
            } else if(srcType.equals("POS") || srcType.equals("4")){
                deviceType = Element.StructType.POS;
            } else if(srcType.equals("Source") || srcType.equals("1")){
                deviceType = Element.StructType.Source;
            }

            // Same comma resolution as above; an unknown combination ends the parse.
            if (event.deviceId.contains(",")) {
                event.deviceId = DataManager.getInstance().getDeviceIdToID(deviceType.toString()+","+event.deviceId);
                if(event.deviceId == null) return false;
            }

            // Same configuration checks as for top-level events, without the LicensePlate and
            // Status-code rules.
            if (deviceType.equals(Element.StructType.Source)) {
                if (DataManager.getInstance().getSourceConfig() == null || DataManager.getInstance().getSource(event.deviceId) == null)
                    return false;
            } else if (deviceType.equals(Element.StructType.Device)) {
                if (DataManager.getInstance().getDeviceConfig() == null || DataManager.getInstance().getDevice(event.deviceId) == null)
                    return false;
            } else if (deviceType.equals(Element.StructType.ExtendedDevice)) {
                if (DataManager.getInstance().getExtendedDeviceConfig() == null || DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId) == null)
                    return false;
                else if(id.equals("NETWORKDIO") && DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.NetworkDIO){
                    return false;
                }
                else if ((id.equals("DOOR") || id.equals("AccessControl")) && (DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.Door)) {
                    return false;
                }
                else if(id.equals("PARK") && (DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.Park)){
                    return false;
                }
            } else if (deviceType.equals(Element.StructType.POS)) {
                if (DataManager.getInstance().getPOSConfig() == null || DataManager.getInstance().getPOSConfig().get(event.deviceId) == null)
                    return false;
            }
        }else if (tag.equals("Source") && bIsMark) {
            //source ID unless the source is a user
            String id = parser.getAttributeValue(null, "id");
            // Inside a Mark, the Source id becomes sourceId unless the type is "user", compared
            // case-insensitively; a missing type also counts as a source.
            String type = parser.getAttributeValue(null, "type");
            if(id!= null && (type == null  || (type!=null && !type.toLowerCase().equals("user")))) event.sourceId = id;
        }else if (tag.equals("Source") && !bIsMark) { //Notification ,UserAlarm push belong source
            //get sender ID
            String id = parser.getAttributeValue(null, "id");

            // Outside a Mark, a Source or Sender id names the sender, but only for events whose id
            // contains Notification or UserAlarm; SetAndCheckData later copies it into identify.
            if(id!= null && (event.id.contains("Notification") || event.id.contains("UserAlarm"))) event.sender = id;
        }else if (tag.equals("Sender") && !bIsMark) { //Notification ,UserAlarm push belong source
            String id = parser.getAttributeValue(null, "id");

            if(id!= null && (event.id.contains("Notification") || event.id.contains("UserAlarm"))) event.sender = id;
        }
        else if (tag.equals("Target") && !Element.StructType.UserGroup.toString().equals(parser.getAttributeValue(null, "type"))
                && !Element.StructType.User.toString().equals(parser.getAttributeValue(null, "type"))) {
            // This branch only sees Target types other than UserGroup and User, including a
            // missing type; a Topic uid found in the site's topic list marks the event as the
            // user's own notification.
            String type = parser.getAttributeValue(null, "type");
            String uid = parser.getAttributeValue(null, "uid");
            if(type != null){
                targetType = type;
                if(targetType.equals(Element.StructType.Topic.toString()) && uid != null){
                    if(DataManager.getInstance().getSitesListData().topicList != null && DataManager.getInstance().getSitesListData().topicList.get(uid) != null)
                        event.isMyNotification = true;
                }
            }


        }else if (tag.equals("Device") && !bIsItem) {
            // Outside an Item, a Device element with both id and type overrides deviceId; only
            // Camera, ExtendedDevice and POS change the kind, and other types keep the current
            // one.
            String id = parser.getAttributeValue(null, "id");
            String type = parser.getAttributeValue(null, "type");
            String itemid = parser.getAttributeValue(null, "itemid");
            if(id!=null && type!=null) {
                event.deviceId = id;
                if(type.equals("Camera")) deviceType = Element.StructType.Device;
                else if(type.equals("ExtendedDevice")) deviceType = Element.StructType.ExtendedDevice;
                else if(type.equals("POS")) deviceType = Element.StructType.POS;
            }
            // An itemid on Device is applied even when id or type is missing.
            if(itemid != null) event.itemId = itemid;
        }else if (tag.equals("Item")) {
            // bIsItem stays true until the Item end tag, so Device tags inside an Item do not
            // override the event's device.
            bIsItem = true;
            String itemid = parser.getAttributeValue(null, "id");
            if(itemid != null) event.itemId = itemid;
        }
        else if (tag.equals("LicensePlateNumber")){
            // Confidence is cut at the decimal point, so "87.6" becomes "87"; a missing value
            // becomes "".
            String confidence = parser.getAttributeValue(null, "confidence");
            if(confidence != null){
                if(confidence.indexOf(".") != -1)
                    confidence = confidence.substring(0,confidence.indexOf("."));
            }else confidence = "";
            // Reading the text moves the parser to this element's end tag, as in every getNextText
            // branch below.
            String number = getNextText(parser);

            // Only codes 100 to 103 use the plate: identify becomes "ABC123 (87%)" for number
            // ABC123 with confidence 87.6, and the bare number when the confidence is "" or "0".
            if (event.code.equals("100") || event.code.equals("101") || event.code.equals("102") || event.code.equals("103")) {
                if (!number.equals("")) {
                    event.licensePlateNumber = number;
                }
                if (!confidence.equals("") && !confidence.equals("0")) {
                    event.identify = number + " (" + confidence + "%)";
                } else {
                    event.identify = number;
                }
            }
        }
        else if (tag.equals("SubjectNumber")) {
            event.SubjectNumber = getNextText(parser);
        }
        else if (tag.equals("SubjectName")) {
            event.SubjectName = getNextText(parser);
        }
        else if (tag.equals("Confidence")) {
            event.confidence = getNextText(parser);
        }
        else if (tag.equals("Unit")){
            // Any unit text other than "Celsius", including "" on a read failure, is shown with
            // the Fahrenheit sign.
            if(getNextText(parser).equals("Celsius")) event.unit= " ℃";
            else event.unit= " ℉";
        }
        else if (tag.equals("Temperature")){
            event.temperature = getNextText(parser);
        }
        else if (tag.equals("Station") || tag.equals("StationID")){
            // Both element names fill stationId, which PARK and POS events later use as labels.
            event.stationId = getNextText(parser);
        }
        else if (tag.equals("Number") && event.id.equals("PARK")){
            event.identify = getNextText(parser);
        }
        else if (tag.equals("CashierID") && event.id.equals("POS")){
            event.cashierID = getNextText(parser);
        }
        else if (tag.equals("InvoiceNumber") && event.id.equals("POS")) {
            event.invoiceNumber = getNextText(parser);
        }
        else if (tag.equals("PositionState") && event.id.equals("GPS")){
            // GPS state "A" sets GPSStatus true and "V" sets it false; any other value ends the
            // parse.
            String state = getNextText(parser);
            if(state.equals("A")) event.GPSStatus = true;
            else if(state.equals("V")) event.GPSStatus = false;
            else return false;
        }else if (tag.equals("NorthOrSouth") && event.id.equals("GPS")){
            NorthOrSouth = getNextText(parser);
        }else if (tag.equals("EastOrWest") && event.id.equals("GPS")){
            EastOrWest = getNextText(parser);
        }
        else if (tag.equals("Latitude")) {
            // An empty coordinate counts as 0; for Notification events only a coordinate inside a
            // Mark is kept, so a Notification outside a Mark keeps whatever was read inside one.
            String lat = getNextText(parser);
            if(lat.equals("")) lat = "0";
            if(event.id.equals("Notification")){
                if(bIsMark)
                    latitude = Double.valueOf(lat);
            }else
                latitude = Double.valueOf(lat);

        } else if (tag.equals("Longitude")) {
            String lng = getNextText(parser);
            if(lng.equals("")) lng = "0";
            if(event.id.equals("Notification")){
                if(bIsMark)
                    longitude = Double.valueOf(lng);
            }else
                longitude = Double.valueOf(lng);

        } else if (tag.equals("Target")){
            // Only UserGroup and User types can reach this branch, because the earlier Target
            // branch takes every other type, so targetType is not null here.
            targetType = parser.getAttributeValue(null, "type");
            if(targetType.equals(Element.StructType.UserGroup.toString())) {
                if(DataManager.getInstance().getSitesListData().userGroupID != null) {
                    // The element text is a group id; membership in the site's user-group map
                    // marks the notification as the user's own.
                    if (DataManager.getInstance().getSitesListData().userGroupID.get(getNextText(parser)) != null) {
                        event.isMyNotification = true;
                    }
                }
            }else if(targetType.equals(Element.StructType.User.toString())) {
                if (DataManager.getInstance().getSitesListData().userID != null) {
                    // For a User target, the element text must equal the signed-in user id stored
                    // in the site data.
                    if (getNextText(parser).equals(DataManager.getInstance().getSitesListData().userID)) {
                        event.isMyNotification = true;
                    }
                }
            }
        }else if (tag.equals("SN") && event.id.equals("RFIDDetection")){
                // RFID serial and access-control ID numbers become identify, the label shown with
                // the event.
                event.identify = getNextText(parser);
        }
        else if (tag.equals("IDNumber") && event.id.equals("AccessControl")){
            event.identify = getNextText(parser);
        }
        else if (tag.equals("Interface") && event.id.equals("AccessControl")){
            event.interFace = getNextText(parser);
        }
        else if (tag.equals("Member") && event.id.equals("AccessControl")){
            // Member opens a block in which Number and Name mean the member's number and name; the
            // flag is cleared at the Member end tag.
            bIsAccessMember = true;
        }
        else if(tag.equals("Number") && bIsAccessMember){
            // Listed after the PARK Number branch, so a Number inside a Member of a PARK event is
            // read as the PARK identify instead.
            event.memberNum = getNextText(parser);
        }
        else if(tag.equals("Name") && bIsAccessMember){
            event.memberName = getNextText(parser);
        }
        else if (tag.equals("CardNumber") && event.id.equals("AccessControl")){
            event.cardNumber = getNextText(parser);
        }
        else if (tag.equals("Mark") && !bIsEventInMark) {
            bIsMark = true;
        }

        return true;
    }

    /**
     * Reads the element's text and leaves the parser on its end tag; a read failure is printed and
     * gives "", so callers never get null from here.
     */
    private String getNextText(XmlPullParser parser){
        String str = "";
        try {
            str = parser.nextText();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return str;

    }

    /**
     * Closing tags undo the flags set by SetAndCheckStartTag and finish top-level events; tags
     * whose text was read by getNextText never reach here.
     */
    private void EndTag(XmlPullParser parser) {
        String tag = parser.getName();
        if (tag.equals("Event") && bIsEventInMark) {
            // The end of an Event nested in a Mark only clears its flag; the outer event stays
            // open.
            bIsEventInMark = false;
        }else if (tag.equals("Event") && !bIsMark) {
            // A NETWORKDIO event with code 101 or 102 and no resolved item is dropped quietly, and
            // parsing goes on.
            if(event.id.contains("NETWORKDIO") && event.itemId.equals("") && (event.code.equals("101") || event.code.equals("102"))) return;
            // The event is added only if SetAndCheckData accepts it; a false result there drops
            // this event alone, unlike a false result from the start-tag handler.
            if(SetAndCheckData()) EventList.add(event);
        }else if (tag.equals("Mark") && !bIsEventInMark) {
            bIsMark = false;
        }else if(tag.equals("Item")){
            bIsItem = false;
        }else if(tag.equals("Member")){
            bIsAccessMember = false;
        }
    }

    /**
     * Sets key, extendedkey, eventKey and display labels from the event id, then returns false to
     * drop the event. Branches test ids with contains in a fixed order, so an id matching several
     * patterns takes the first branch; ids matching none keep an empty key and the eventKey "" set
     * when the event was created.
     */
    private boolean SetAndCheckData() {
        key = "";
        extendedkey = "";
        String id = event.id;

        //該類型的event需要判斷gps 號
        if (id.contains("GPS")) {
            // A GPS event is keyed by item when it has one, e.g. "Item 7 3" for device 7 and item
            // 3, and otherwise by kind and device.
            if(!event.itemId.equals(""))
                key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
            else
                key = deviceType + " " + event.deviceId;

            event.eventKey = event.id;
            // Code 101 carries NMEA-style coordinates; they are converted to decimal degrees and
            // the event is accepted right away.
            if (event.code.equals("101")) {
                if(latitude != null && longitude!=null) {
                    double newLatLng[] = changeNMEAToWGS84(new double[]{latitude, longitude}, NorthOrSouth, EastOrWest);
                    event.lng = new LatLng(newLatLng[0], newLatLng[1]);
                    return true;
                }
            }
            // Other GPS coordinates are already decimal; only a positive value is negated for S or
            // W, so a value that is already negative is not flipped again.
            if (latitude != null && longitude != null) {
                //設定成負的
                //south latitude
                //west longitude
                if (NorthOrSouth != null && NorthOrSouth.equals("S") && latitude > 0) latitude *= -1;
                if (EastOrWest != null && EastOrWest.equals("W") && longitude > 0) longitude *= -1;

                event.lng = new LatLng(latitude, longitude);
            }
        } else if(id.equals("System")){
            // A System event gets a key only when its source is a Source; otherwise key stays "".
            if(deviceType == Element.StructType.Source) key = Element.StructType.Source.toString() + " " + event.deviceId;
            event.eventKey = event.id;
        }else if (id.contains("NetworkStatus") || id.contains("NetworkLoss") || id.contains("NetworkRecovery")) {
            if(deviceType == Element.StructType.Source) key = Element.StructType.Source.toString() + " " + event.deviceId;
            else key = Element.StructType.Device.toString() + " " + event.deviceId;
            event.eventKey = event.id;
        } else if (id.contains("RecordStatus")) {
            // RecordStatus is reported as a NetworkStatus event: with active or value "1,0,0"
            // (more than two parts) the id becomes NetworkStatus and active "on"; a first part of
            // "0" gives "off". Anything else drops the event.
            key = Element.StructType.Device.toString() + " " + event.deviceId;

            String[] data = null;
            if(event.active.contains(",")) data = event.active.split(",");
            else if(event.value.contains(",")) data = event.value.split(",");
            if (data != null && data.length > 2) {
                event.id = "NetworkStatus";
                event.eventKey = event.id;
                if (data[0].equals("1")) {
                    event.active = "on";
                    return true;
                } else if (data[0].equals("0")) {
                    event.active = "off";
                    return true;
                }
            }
            // Reached when the split has two parts or fewer, or its first part is neither "1" nor
            // "0".
            return false;
        } else if (id.contains("Motion" + event.port) || id.equals("DI" + event.port) || (event.port.equals("") && id.startsWith("DI")) || id.contains("PIR") || id.contains("AudioIn")
                || id.contains("AudioStatus") || id.contains("VideoStatus") || id.contains("VideoRecovery") || id.contains("VideoLoss") || id.contains("VideoAnalytic") || id.contains("RFIDDetection")) {
            key = Element.StructType.Device.toString() + " " + event.deviceId;

            // Motion and DI events are grouped under their name without the state words: a name
            // "DI1On" becomes the key "DI1"; every "On" and "Off" in the name is removed.
            if (id.contains("Motion" + event.port) || id.equals("DI" + event.port) || (event.port.equals("") && id.startsWith("DI"))) {
                String notificationName = event.eventName;
                notificationName = notificationName.replace("On", "").replace("Off", "");
                event.eventKey = notificationName;
            }else{
                if (id.contains("VideoAnalytic")){
                    // Only the listed analytic codes are kept, with the code as eventKey; any
                    // other VideoAnalytic code drops the event.
                    if(event.code.equals("42") || event.code.equals("43") ||
                            event.code.equals("47") || event.code.equals("48") ||
                            event.code.equals("44") || event.code.equals("45") || event.code.equals("46") ||
                            event.code.equals("41") || event.code.equals("50") || event.code.equals("53") ||
                            event.code.equals("55") || event.code.equals("57") || event.code.equals("52") ||
                            event.code.equals("62") || event.code.equals("63") || event.code.equals("64") || event.code.equals("66") ||
                            event.code.equals("74") || event.code.equals("81")) {
                        event.eventKey = event.code;
                    }
                    else
                        return false;
                }else
                if (id.contains("RFIDDetection")) {
                    event.eventKey = event.eventName;
                }else
                if (id.equals("AudioStatus")) {
                    // AudioStatus shares the AudioIn eventKey so both group together.
                    event.eventKey = "AudioIn";
                }else{
                    event.eventKey = event.id;
                }

            }

        } else if (deviceType == Element.StructType.Device && id.contains("DiskWriteFailure")) {
            key = Element.StructType.Device.toString() + " " + event.deviceId;
            event.eventKey = "DiskWriteFailure";
        }else if (id.contains("NETWORKDIO")){
            // Only codes 101 and 102 with an item get item keys; other codes key the whole
            // extended device, and 101 or 102 with no item leave key "", although EndTag already
            // drops that case.
            if (event.code.equals("101") || event.code.equals("102")) {
                if(!event.itemId.equals("")){
                    key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
                    extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;

                    // The cast expects a NetworkDIO entry under this device id; the item's
                    // configured name becomes subItemName, or "" when the item is unknown.
                    NetworkDIO extendeddevice = (NetworkDIO) DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
                    if (extendeddevice.getItem(event.itemId) != null)
                        event.subItemName = extendeddevice.getItem(event.itemId).getName();
                    else event.subItemName = "";

                    event.eventKey = key;
                }
            } else {
                key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
            }
        } else if (id.contains("LicensePlate")) {
            // Codes 100 and 101 from a camera get a "Plate " prefix on their name, which also
            // serves as eventKey; other codes leave key "".
            if (event.code.equals("100") || event.code.equals("101")) {
                if (deviceType == Element.StructType.Device) {
                    key = Element.StructType.Device.toString() + " " + event.deviceId;
                    event.eventName = "Plate " + event.eventName;
                    event.eventKey = event.eventName;
                } else {
                    key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
                }
            } else if(event.itemId.equals("")) {
            }
        } else if (id.contains("PARK")){
            // subItemName joins the station id and the item name, e.g. "S1 Gate" for station S1
            // and item name Gate; a missing station gives "null Gate".
            if(event.stationId != null) event.subItemName = event.stationId;
            if(!event.itemId.equals("")){
                key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
                extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;

                Park extendeddevice = (Park) DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
                if (extendeddevice.getItem(event.itemId) != null)
                    event.subItemName = event.subItemName + " " + extendeddevice.getItem(event.itemId).getName();
            }
            else
                key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
            // PARK, DOOR and extended AccessControl events use key plus name as eventKey, so each
            // device or item and name pair groups separately.
            event.eventKey = key + " " + event.eventName;
        } else if (id.contains("DOOR")) {
            if(!event.itemId.equals("")) {
                key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
                extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;

                // The cast expects a Door entry under this device id.
                Door extendeddevice = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
                if (extendeddevice.getItem(event.itemId) != null)
                    event.subItemName = extendeddevice.getItem(event.itemId).getName();
            }
            else {
                key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
                // Without an item, the access interface, when present, is shown as "Interface "
                // followed by its value.
                if(!event.interFace.equals("")) event.subItemName = "Interface " + event.interFace;
            }
            event.eventKey = key + " " + event.eventName;

        } else if (id.contains("AccessControl")) {
            // Access-control events on extended devices follow the DOOR rules; on cameras they are
            // keyed by device and grouped by name; any other kind leaves key "" and eventKey "".
            if (deviceType == Element.StructType.ExtendedDevice) {
                if(!event.itemId.equals("")) {
                    key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
                    extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;

                    Door extendeddevice = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
                    if (extendeddevice.getItem(event.itemId) != null)
                        event.subItemName = extendeddevice.getItem(event.itemId).getName();
                }
                else {
                    key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
                    if(!event.interFace.equals("")) event.subItemName = "Interface " + event.interFace;
                }
                event.eventKey = key + " " + event.eventName;
            } else if (deviceType == Element.StructType.Device) {
                key = Element.StructType.Device.toString() + " " + event.deviceId;
                event.eventKey = event.eventName;
            }


        } else if (id.contains("FaceRecognition")) {
            if (deviceType == Element.StructType.Device) {
                key = Element.StructType.Device.toString() + " " + event.deviceId;
                // For a camera whose media type is not "ONVIF", the port is appended to the name,
                // so each port groups separately; an unknown device keeps the plain name.
                Device device = DataManager.getInstance().getDevice(event.deviceId);
                if (device != null) {
                    if (!device.getMediaType().equals("ONVIF"))
                        event.eventName = event.eventName + " " + event.port;
                    event.eventKey = event.eventName;
                }else{
                    event.eventKey = event.eventName;
                }

            }
        } else if (id.contains("POS")) {
            // identify starts from the station id, then gets the cashier id for the listed codes
            // or else the invoice number, e.g. "S2 C15"; with no station the text begins with
            // "null".
            key = Element.StructType.POS + " " + event.deviceId;
            event.eventKey = key + " " + event.eventName;
            if(event.stationId != null) event.identify = event.stationId;

            if(event.cashierID != null && (event.code.equals("1108") || event.code.equals("1109") || event.code.equals("1202")
                    || event.code.equals("1351") || event.code.equals("1352"))) event.identify = event.identify + " " + event.cashierID;
            else if(event.invoiceNumber != null && !event.invoiceNumber.equals("")) event.identify = event.identify + " " + event.invoiceNumber;
        } else if (id.contains("Notification")) {
            // A Notification tied to a Source is keyed by sourceId, and one tied to a device by
            // kind and device id; the sender is shown as identify.
            if(deviceType == Element.StructType.Source){
                event.eventKey = Element.StructType.Notification.toString() + " " + event.uid;
                event.identify = event.sender;
                key = Element.StructType.Source.toString() + " " + event.sourceId;
            } else if(!event.deviceId.equals("")){
                event.eventKey = Element.StructType.Notification.toString() + " " + event.uid;
                event.identify = event.sender;
                if(deviceType == Element.StructType.Device)
                    key = Element.StructType.Device.toString() + " " + event.deviceId;
                else if(deviceType == Element.StructType.ExtendedDevice){
                    if(event.itemId==null || event.itemId.equals("")){
                        key = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;
                    }else{
                        key = Element.StructType.Item.toString() + " " + event.deviceId + " " + event.itemId;
                        extendedkey = Element.StructType.ExtendedDevice.toString() + " " + event.deviceId;

                        // For an item on an extended device, subItemName depends on the configured
                        // subtype, with Park items shown as station id and name; an unknown
                        // subtype or missing entry drops the event.
                        ExtendedDevice extendeddevice = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
                        if(extendeddevice!=null) {
                            if (extendeddevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                                NetworkDIO networkdio = (NetworkDIO) extendeddevice;
                                if (networkdio.getItem(event.itemId) != null)
                                    event.subItemName = networkdio.getItem(event.itemId).getName();
                                else event.subItemName = "";
                            } else if (extendeddevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                                Park park = (Park) extendeddevice;
                                if (park.getItem(event.itemId) != null)
                                    event.subItemName = ((Station) park.getItem(event.itemId)).getStationID() + " " + park.getItem(event.itemId).getName();
                                else event.subItemName = "";
                            } else if (extendeddevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                                Door door = (Door) extendeddevice;
                                if (door.getItem(event.itemId) != null)
                                    event.subItemName = door.getItem(event.itemId).getName();
                                else event.subItemName = "";
                            } else if(extendeddevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate){
                                LicensePlate licensePlate = (LicensePlate) extendeddevice;
                                if (licensePlate.getItem(event.itemId) != null)
                                    event.subItemName = licensePlate.getItem(event.itemId).getName();
                                else event.subItemName = "";
                            }
                            else return false;
                        }
                        else return false;

                    }
                }else if(deviceType == Element.StructType.POS)
                    key = Element.StructType.POS.toString() + " " + event.deviceId;
                else return false;
            } else{
                // A Notification with no device needs a position from its Mark with both values
                // non-zero; it is keyed by its uid and dropped otherwise.
                if(latitude != null && longitude != null && latitude != 0d && longitude != 0d) {
                    event.lng = new LatLng(latitude, longitude);
                    key = Element.StructType.Notification.toString() + " " + event.uid;
                    event.eventKey = Element.StructType.Notification.toString();
                }
                else
                    return false;
            }
        }else if(id.contains("PushVideo")){
            // PushVideo and UserAlarm events get a location only when both coordinates were read,
            // and they keep their key even without one.
            key = Element.StructType.Device + " " + event.deviceId;
            event.eventKey = Element.StructType.Device.toString();
            if(latitude != null && longitude != null) event.lng = new LatLng(latitude, longitude);
        }else if(id.contains("UserAlarm")){
            key = Element.StructType.UserAlarm + " " + event.uid;
            event.eventKey = Element.StructType.UserAlarm.toString();
            if(latitude != null && longitude != null) event.lng = new LatLng(latitude, longitude);
        }else if(deviceType == Element.StructType.Source && (id.contains("DiskAvailable") || id.contains("DiskFull") || id.contains("NoDisk") || id.contains("DiskSmartBad") ||
                id.contains("DiskSmartPass") || id.contains("DiskUnknowFileSystem") || id.contains("DiskWriteFailure"))){
            if(id.equals("DiskSmartBad")){  //for log
                Log.d("RIVEN","DiskSmartBad");
            }
            if(id.equals("DiskUnknowFileSystem")){  //for log
                Log.d("RIVEN","DiskUnknowFileSystem");
            }
            if(id.equals("DiskWriteFailure")){  //for log
                Log.d("RIVEN","DiskWriteFailure");
            }
            if(id.contains("DiskSmartBad") || id.contains("DiskUnknowFileSystem") || id.contains("DiskWriteFailure")){
                event.id = "NoDisk";
                event.eventName = CodeTable.getInstance().getNotificationInfo(event.id,event.code,event.port,event.active,event.io,event.status);
            }
            key = Element.StructType.Source.toString() + " " + event.deviceId;
            event.eventKey = event.id;
        }

        return true;
    }

    //NMEA format to decimal degrees
    //example: ddmm.mmmmm
    private double[] changeNMEAToWGS84(double[] coordinate, String NorthOrSouth, String EastOrWest){
        // A missing hemisphere string leaves that coordinate positive.
        double[] result = new double[2];
        double tmp = coordinate[0]/100;
        result[0] = (int)tmp;
        result[0] += (tmp - (int)tmp) * 100 / 60;
        if("S".equals(NorthOrSouth)) result[0] *= -1;

        // Longitude uses the same split, so 12130.0 gives 121 degrees plus 30 minutes, 121.5, and
        // "W" negates it.
        tmp = coordinate[1]/100;
        result[1] = (int)tmp;
        result[1] += (tmp - (int)tmp) * 100 / 60;
        if("W".equals(EastOrWest)) result[1] *= -1;

        return result;
    }


}
