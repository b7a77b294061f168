/*
 * Turns a line-by-line event stream into typed event objects, keeping state between calls to
 * parse. A line starting with "<Message" starts a new result map and, when park, access, POS or
 * plate parsing is on, stamps the message time. Later lines go to the first enabled category whose
 * test they pass. There a header line opens an event object only if its src attribute matches the
 * configured camera or device id, child-element lines fill its fields, and "</Event>" appends it
 * to the list stored under "Result". The map is returned at once for LiveCheck and PushVideo
 * messages, and otherwise on a line holding "</Message>" once messageType is not None. The setters
 * choose categories and ids, and setParseNetworkDIOEnable must precede setDeviceId for the port
 * maps to load.
 */
package acti.tool.parser;

import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Item;
import acti.data.struct.MobileMessageEvent;
import acti.data.struct.NetworkDIO;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.POSEvent;
import acti.data.struct.ParkEvent;
import acti.data.struct.PlateEvent;
import acti.data.struct.ProductInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Instances hold state between calls, so the lines of a message must reach the same instance in
 * their stream order.
 */
public class MessageParser {
    /**
     * Set between a "<Member " line and a "</Member>" line, so that Number and Name lines inside
     * that block fill the member fields of the open access event.
     */
    private boolean isMemberTag = false;
    private String cameraId;
    private String deviceId;
    /**
     * Map for the current message, replaced on every "<Message" line. It holds "Message Type" (a
     * MessageType) and "Result" (a list of events, a boolean array, or null), and is the object
     * handed back to the caller.
     */
    private HashMap<String, Object> result;
    /**
     * Access event being filled between its header line and "</Event>"; child lines write into it
     * only while accessMark is set.
     */
    private AccessEvent accessEvent;
    /**
     * True after a Notification line that does not itself start with "<Message". Until the next
     * "<Message" line, only lines containing "</Message>" are processed and all others are
     * ignored.
     */
    private boolean isNotificationMsg;
    private ParkEvent parkEvent;
    private POSEvent posEvent;
    /**
     * Milliseconds since the epoch, taken from the message Time attribute or from an access
     * header's own time attribute, and used to stamp each new event.
     */
    private long messageEventTime;
    /**
     * Working lists, each taken from the map's "Result" entry when a matching header arrives.
     * Events from one message therefore accumulate in the same list, which is put back under
     * "Result" when an event completes.
     */
    private ArrayList<PlateEvent> plateEventList = new ArrayList<PlateEvent>();
    private ArrayList<ParkEvent> parkEventList = new ArrayList<ParkEvent>();
    private ArrayList<AccessEvent> accessEventList = new ArrayList<AccessEvent>();
    private ArrayList<POSEvent> posEventList = new ArrayList<POSEvent>();
    private ArrayList<MobileMessageEvent> mobileEventList = new ArrayList<MobileMessageEvent>();
    /**
     * Port-to-item maps of the configured network DIO device, loaded by setDeviceId or
     * setCMSDeviceId; a DIO event's port is looked up in the input or output map to fill its
     * deviceId.
     */
    private HashMap<String, Item> DOPortToItem;
    private HashMap<String, Item> DIPortToItem;
    private PlateEvent plateEvent;

    /**
     * Two decimal places for every POS money value; for example 3.5 becomes "3.50".
     */
    private String format = "%.2f";
    /**
     * Renders messageEventTime in the JVM default time zone for each event's Time field.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Category switches set by the setters. In parse, the park, access, plate, POS and mobile
     * checks form one else-if chain, so once an earlier one is enabled it takes every non-closing
     * line and the later ones never run.
     */
    private boolean isParseRecordStatus = false;
    private boolean isParseNetworkDIO = false;
    private boolean isParsePark = false;
    private boolean isParseAccess = false;
    private boolean isParsePOS = false;

    /**
     * Per-category marks, true from a matching event header until its "</Event>", that route child
     * lines to the open event.
     */
    private boolean parkMark = false;
    private boolean accessMark = false;
    private boolean posMark = false;
    /**
     * posReceipt is true between "<Receipt>" and "</Receipt>". posReceipt_part3 turns on at the
     * first receipt line naming a payment or total keyword, after which each receipt line is kept
     * verbatim in transactionInfo.
     */
    private boolean posReceipt = false;
    private boolean posReceipt_part3 = false;
    private boolean mobileMark;

    /**
     * Category of what the current map collected; a value other than None makes the next
     * "</Message>" line return the map. Every path that returns the map resets it to None, so the
     * same map is not returned again by the closing line.
     */
    private MessageType messageType = MessageType.None;
    private boolean isParseMobile = false;
    private boolean isParsePlate = false;
    private boolean plateMark;

    /**
     * Returns the result map only from the LiveCheck, PushVideo and closing-line paths, and null
     * from every other line, including one whose parsing throws.
     */
    public HashMap<String, Object> parse(String message) {
    	try {
	        if(message != null){
	            // A new message replaces the previous map, so events collected in it but not yet
	            // returned are dropped here.
	            if(message.startsWith("<Message")){
	                isNotificationMsg = false;
	                result = new HashMap<>();
	
	                // Turns the Time attribute into milliseconds by dropping the dot and
	                // right-padding with zeros to 13 digits: Time="1234567890.12" gives
	                // "123456789012", padded to "1234567890120".
	                if(isParsePark || isParseAccess || isParsePOS || isParsePlate) {
	                    int index = message.indexOf("Time=\"") + 6;
	                    String sub = message.substring(index);
	                    index = sub.indexOf("\"");
	                    sub = sub.substring(0, index);
	                    sub = sub.replace(".", "");
	                    while(sub.length() < 13)
	                    	sub += "0";
	                    messageEventTime = Long.valueOf(sub);
	                }
	                // LiveCheck messages return at once with an empty list. The category is picked
	                // by priority NetworkDIO, Park, POS, LicensePlate, with Door as the fallback,
	                // and messageType is cleared so the later "</Message>" line returns null.
	                if(!isParseRecordStatus && message.contains("id=\"LiveCheck\"")){
	                    ArrayList result_l = new ArrayList();
	                    if (isParseNetworkDIO) messageType = MessageType.NetworkDIO;
	                    else if(isParsePark) messageType = MessageType.Park;
	                    else if(isParsePOS) messageType = MessageType.POS;
	                    else if(isParsePlate) messageType = MessageType.LicensePlate;
	                    else messageType = MessageType.Door;
	                    result.put("Message Type", messageType);
	                    result.put("Result", result_l);
	                    messageType = MessageType.None;
	                    return result;
	                }
	            }else if(message.contains("id=\"Notification\"")){
	                isNotificationMsg = true;
	            }else if(message.contains("</Message>") || !isNotificationMsg){
	                // Same LiveCheck reply for a LiveCheck id that appears on a later line of the
	                // message, using the map created by the last "<Message" line.
	                if(!isParseRecordStatus && message.contains("id=\"LiveCheck\"")){
	                    ArrayList result_l = new ArrayList();
	                    if (isParseNetworkDIO) messageType = MessageType.NetworkDIO;
	                    else if(isParsePark) messageType = MessageType.Park;
	                    else if(isParsePOS) messageType = MessageType.POS;
	                    else if(isParsePlate) messageType = MessageType.LicensePlate;
	                    else messageType = MessageType.Door;
	                    result.put("Message Type", messageType);
	                    result.put("Result", result_l);
	                    messageType = MessageType.None;
	                    return result;
	                }
	                // One network DIO event per line: src must equal deviceId, then the io, port
	                // and code attributes are read. An io of "input" maps the port through
	                // DIPortToItem, and "output" through DOPortToItem, to the item id stored as
	                // the event's deviceId.
	                if(isParseNetworkDIO && message.contains("id=\"NETWORKDIO\"")) {
	                    NetworkDIOEvent event = new NetworkDIOEvent();
	                    String sub = message.substring(message.indexOf("src=\"") + 5);
	                    sub = sub.substring(0, sub.indexOf("\""));
	                    if (sub.equals(deviceId)) {
	                        // Reuses any list already in the map so several DIO events of one
	                        // message are returned together.
	                        ArrayList result_l = (ArrayList<NetworkDIOEvent>) result.get("Result");
	                        if (result_l == null) result_l = new ArrayList<>();
	                        messageType = MessageType.NetworkDIO;
	
	                        sub = message.substring(message.indexOf("io=\"") + 4);
	                        event.io = sub.substring(0, sub.indexOf("\""));
	                        sub = message.substring(message.indexOf("port=\"") + 6);
	                        event.port = sub.substring(0, sub.indexOf("\""));
	                        sub = message.substring(message.indexOf("code=\"") + 6);
	                        event.code = sub.substring(0, sub.indexOf("\""));
	
	                        if (event.io.equals("input"))
	                            event.deviceId = DIPortToItem.get(event.port).getId();
	                        else if (event.io.equals("output"))
	                            event.deviceId = DOPortToItem.get(event.port).getId();
	
	                        // Codes 101, 102 and 4 add the event, and code 5 sets "Result" to
	                        // null. Any other code adds nothing, yet messageType is already
	                        // NetworkDIO, so the closing line still returns the map.
	                        if(event.code != null && (event.code.equals("101") || event.code.equals("102"))){
	                            result_l.add(event);
	                            result.put("Message Type", messageType);
	                            result.put("Result", result_l);
	                        }else if(event.code != null && event.code.equals("4")){
	                            result_l.add(event);
	                            result.put("Message Type", messageType);
	                            result.put("Result", result_l);
	                        }else if(event.code != null && event.code.equals("5")){
	                            result.put("Message Type", messageType);
	                            result.put("Result", null);
	                        }
	                    }
	                }else if(isParseRecordStatus && message.contains("id=\"RecordStatus\"")){
	                    // indexOf treats a negative start as 0, so the first search covers the
	                    // whole line; afterwards pos is the end of the previous tag.
	                    int pos = -1;
	                    while(true){
	                        int index = message.indexOf("<Event", pos);
	                        // This path always ends here with null. The status flags stay in the
	                        // map with messageType RecordStatus and are returned by a later line
	                        // holding "</Message>".
	                        if(index == -1){
	                            return null;
	                        }
	
	                        // The tag text runs from "<Event" up to, but not including, its first
	                        // ">", so attributes are read only from the opening tag.
	                        String tag = message.substring(index, message.indexOf(">", index));
	                        pos = message.indexOf(">", index);
	
	                        String sub = tag.substring(tag.indexOf("src=\"") + 5);
	                        sub = sub.substring(0, sub.indexOf("\""));
	                        // Reads active, or value when active is absent, as comma-separated
	                        // flags in the order record, motion, alarm input, where "1" is true:
	                        // active="1,0,1" yields {true, false, true}. A later matching tag on
	                        // the same line overwrites the earlier result.
	                        if(sub.equals(cameraId) && (tag.indexOf("active=\"") != -1 || tag.indexOf("value=\"") != -1)){
	                            if(tag.indexOf("active=\"") != -1)
	                                sub = tag.substring(tag.indexOf("active=\"") + 8);
	                            else
	                                sub = tag.substring(tag.indexOf("value=\"") + 7);
	                            sub = sub.substring(0, sub.indexOf("\""));
	                            String[] status = sub.split(",");
	
	                            messageType = MessageType.RecordStatus;
	                            result.put("Message Type", messageType);
	                            boolean record = status[0].equals("1");
	                            boolean motion = status[1].equals("1");
	                            boolean alarmInput = status[2].equals("1");
	                            result.put("Result", new boolean[]{record, motion, alarmInput});
	                        }
	                    }
	                }else if(isParsePark && !message.startsWith("</Message>")){
	                    // A park header always creates a ParkEvent, but only a src equal to
	                    // deviceId sets parkMark and starts collecting. The type, itemid and code
	                    // attributes are each optional and are read from their first occurrence on
	                    // the line.
	                    if(message.contains("id=\"PARK\"")){
	                        parkEvent = new ParkEvent();
	                        parkEvent.Time = sdf.format(messageEventTime);
	                        parkEvent.TimeInUTC = messageEventTime;
	                        String sub = message.substring(message.indexOf("src=\"") + 5);
	                        parkEvent.deviceId = sub.substring(0, sub.indexOf("\""));
	                        if(parkEvent.deviceId.equals(deviceId)){
	                            parkMark = true;
	                            // Continues the list already under "Result" so several park events
	                            // in one message end up in one list.
	                            parkEventList = (ArrayList<ParkEvent>) result.get("Result");
	                            if(parkEventList == null) parkEventList = new ArrayList<>();
	                            messageType = MessageType.Park;
	                            int index;
	                            if((index = message.indexOf("type=\"")) != -1){
	                                sub = message.substring(index + 6);
	                                sub = sub.substring(0, sub.indexOf("\""));
	                                parkEvent.type = sub;
	                            }
	                            if((index = message.indexOf("itemid=\"")) != -1){
	                                sub = message.substring(index + 8);
	                                sub = sub.substring(0, sub.indexOf("\""));
	                                parkEvent.itemId = sub;
	                            }
	                            if((index = message.indexOf("code=\"")) != -1){
	                                sub = message.substring(index + 6);
	                                sub = sub.substring(0, sub.indexOf("\""));
	                                parkEvent.code = sub;
	                            }

	                            // Passes the code, which stays null when the attribute is absent,
	                            // to setEventString.
	                            parkEvent.setEventString(parkEvent.code);
	                        }
	                    }else if(parkMark){
	                        String sub;
	                        // The offsets 9, 8 and 13 are the lengths of the opening tags, so each
	                        // value runs from just after its tag to the matching closing tag.
	                        if(message.contains("<Station>")){
	                            sub = message.substring(message.indexOf("<Station>") + 9);
	                            sub = sub.substring(0, sub.indexOf("</Station>"));
	                            parkEvent.station = sub;
	                        }else if(message.contains("<Number>")){
	                            sub = message.substring(message.indexOf("<Number>") + 8);
	                            sub = sub.substring(0, sub.indexOf("</Number>"));
	                            parkEvent.number = sub;
	                        }else if(message.contains("<Description>")){
	                            sub = message.substring(message.indexOf("<Description>") + 13);
	                            sub = sub.substring(0, sub.indexOf("</Description>"));
	                            parkEvent.description = sub;
	                        }else if(message.startsWith("</Event>")){
	                            parkEventList.add(parkEvent);
	                            result.put("Message Type", messageType);
	                            result.put("Result", parkEventList);
	                            parkMark = false;
	                        }
	                    }
	                }else if(isParseAccess && !message.startsWith("</Message>")){
	                    // Door and AccessControl headers open an access event unless the line
	                    // carries a Status type. The leading space in " type=" keeps the test from
	                    // matching attributes whose names merely end in "type".
	                    if ((message.contains("id=\"DOOR\"") || message.contains("id=\"AccessControl\"")) && !message.contains(" type=\"Status\"")) {
                            accessEvent = new AccessEvent();
                            accessEvent.Time = sdf.format(messageEventTime);
                            accessEvent.TimeInUTC = messageEventTime;
                            String sub = message.substring(message.indexOf("src=\"") + 5);
                            accessEvent.deviceId = sub.substring(0, sub.indexOf("\""));
                            // From here the flow matches the park header: the mark is set, the
                            // list is continued from "Result", and type, itemid and code are
                            // optional.
                            if(accessEvent.deviceId.equals(deviceId)){
                                accessMark = true;
                                accessEventList = (ArrayList<AccessEvent>) result.get("Result");
                                if(accessEventList == null) accessEventList = new ArrayList<>();
                                messageType = MessageType.Door;
                                int index;
                                if((index = message.indexOf("type=\"")) != -1){
                                    sub = message.substring(index + 6);
                                    sub = sub.substring(0, sub.indexOf("\""));
                                    accessEvent.type = sub;
                                }
                                if((index = message.indexOf("itemid=\"")) != -1){
                                    sub = message.substring(index + 8);
                                    sub = sub.substring(0, sub.indexOf("\""));
                                    accessEvent.itemId = sub;
                                }
                                if((index = message.indexOf("code=\"")) != -1){
                                    sub = message.substring(index + 6);
                                    sub = sub.substring(0, sub.indexOf("\""));
                                    accessEvent.code = sub;
                                }

                                accessEvent.setEventString(accessEvent.code);

                                // A lowercase time attribute on the header overrides the message
                                // Time, using the same dot removal and 13-digit padding; an empty
                                // value keeps the message time. Because messageEventTime itself is
                                // overwritten, later events of the same message without their own
                                // time inherit this one.
                                if((index = message.indexOf("time=\"")) != -1){
                                    sub = message.substring(index + 6);
                                    sub = sub.substring(0, sub.indexOf("\""));
                                    sub = sub.replace(".", "");
                                    if(sub.length() > 0){
                                    	while(sub.length() < 13)
                                    		sub += "0";
                                        messageEventTime = Long.valueOf(sub);
                                        accessEvent.Time = sdf.format(messageEventTime);
                                        accessEvent.TimeInUTC = messageEventTime;
                                    }
                                }
                            }
                        } else if (accessMark) {
                            String sub;
                            if(message.contains("<Address>")){
                                sub = message.substring(message.indexOf("<Address>") + 9);
                                sub = sub.substring(0, sub.indexOf("</Address>"));
                                accessEvent.address = sub;
                            }else if(message.contains("<Interface>")){
                                sub = message.substring(message.indexOf("<Interface>") + 11);
                                sub = sub.substring(0, sub.indexOf("</Interface>"));
                                accessEvent.access_interface = sub;
                            }else if(message.contains("<Site>")){
                                sub = message.substring(message.indexOf("<Site>") + 6);
                                sub = sub.substring(0, sub.indexOf("</Site>"));
                                accessEvent.site = sub;
                            }else if(message.contains("<Description>")){
                                sub = message.substring(message.indexOf("<Description>") + 13);
                                sub = sub.substring(0, sub.indexOf("</Description>"));
                                accessEvent.description = sub;
                            }else if(message.contains("<IDNumber>")){
                                // Offset 10 is the length of "<IDNumber>"; the value runs to the
                                // closing tag.
                                sub = message.substring(message.indexOf("<IDNumber>"));
                                sub = sub.substring(10);
                                sub = sub.substring(0, sub.indexOf("</IDNumber>"));
                                accessEvent.IDNumber = sub;
                            }else if(message.contains("<Member ")){
                                isMemberTag = true;
                            }else if(message.contains("</Member>")){
                                isMemberTag = false;
                            }else if(isMemberTag && message.contains("<Number>") && !message.contains("<Number/>")){
                                sub = message.substring(message.indexOf("<Number>"));
                                sub = sub.substring(8);
                                sub = sub.substring(0, sub.indexOf("</Number>"));
                                accessEvent.memberNum = sub;
                            }else if(isMemberTag &&  message.contains("<Name>")){
                                sub = message.substring(message.indexOf("<Name>"));
                                sub = sub.substring(6);
                                sub = sub.substring(0, sub.indexOf("</Name>"));
                                accessEvent.memberName = sub;
                            }else if(message.contains("<CardNumber ")){
                                sub = message.substring(message.indexOf(">"));
                                sub = sub.substring(1);
                                sub = sub.substring(0, sub.indexOf("</CardNumber>"));
                                accessEvent.CardNumber = sub;
                            }else if(message.contains("</Event>")){
                                if(accessEvent != null && accessEvent.code != null && (accessEvent.code.equals("1101") || accessEvent.code.equals("1102") || accessEvent.code.equals("1103") || accessEvent.code.equals("1104") || accessEvent.code.equals("1105") ||
                                        accessEvent.code.equals("1106") || accessEvent.code.equals("1107") || accessEvent.code.equals("1108") || accessEvent.code.equals("1200") ||
                                        accessEvent.code.equals("1202") ||
                                        accessEvent.code.equals("1203") ||
                                        accessEvent.code.equals("1002") || accessEvent.code.equals("1004") || accessEvent.code.equals("1005") ||
                                        accessEvent.code.equals("2000") || accessEvent.code.equals("5")||accessEvent.code.equals("4")) ){
                                    accessEventList.add(accessEvent);
                                    result.put("Message Type", messageType);
                                    result.put("Result", accessEventList);
                                }
                                accessMark = false;
                            }
                        }
	                }else if(isParsePlate && !message.startsWith("</Message>")){
	                    // Plate headers follow the park pattern and skip lines with a Status type.
	                    if(message.contains("id=\"LicensePlate\"") && !message.contains(" type=\"Status\"")){
	                        plateEvent = new PlateEvent();
	                        plateEvent.Time = sdf.format(messageEventTime);
	                        plateEvent.TimeInUTC = messageEventTime;
	                        String sub = message.substring(message.indexOf("src=\"") + 5);
	                        plateEvent.deviceId = sub.substring(0, sub.indexOf("\""));
	                        if(plateEvent.deviceId.equals(deviceId)){
	                            plateMark = true;
	                            plateEventList = (ArrayList<PlateEvent>) result.get("Result");
	                            if(plateEventList == null) plateEventList = new ArrayList<>();
	                            messageType = MessageType.LicensePlate;
	                            int index;
	                            if((index = message.indexOf("type=\"")) != -1){
	                                sub = message.substring(index + 6);
	                                sub = sub.substring(0, sub.indexOf("\""));
	                                plateEvent.type = sub;
	                            }
	                            if((index = message.indexOf("itemid=\"")) != -1){
	                                sub = message.substring(index + 8);
	                                sub = sub.substring(0, sub.indexOf("\""));
	                                plateEvent.itemId = sub;
	                            }
	                            if((index = message.indexOf("code=\"")) != -1){
	                                sub = message.substring(index + 6);
	                                sub = sub.substring(0, sub.indexOf("\""));
	                                plateEvent.code = sub;
	                            }
	
	                            plateEvent.setEventString(plateEvent.code);
	                        }
	                    }else if(plateMark){
	                        String sub;
	                        // Confidence keeps only the part before the first dot after the
	                        // attribute, and the plate number is the text between the next ">" and
	                        // "<": confidence="87.5">ABC123</LicensePlateNumber> gives "87" and
	                        // "ABC123".
	                        if(message.contains("<LicensePlateNumber ")){
	                            sub = message.substring(message.indexOf("confidence=\"") + 12);
	                            plateEvent.confidence = sub.substring(0, sub.indexOf("."));
	                            plateEvent.licensePlateNumber = sub.substring(sub.indexOf(">") + 1, sub.indexOf("<"));
	                        }else if(message.startsWith("</Event>")){
	                            plateEventList.add(plateEvent);
	                            result.put("Message Type", messageType);
	                            result.put("Result", plateEventList);
	                            plateMark = false;
	                        }
	                    }
	                }else if(isParsePOS && !message.startsWith("</Message>")){
	                    // POS headers default the currency symbol to "$". A header without a code
	                    // attribute, or with a code outside the accepted list, clears posMark and
	                    // returns null, so that event's child lines are ignored.
	                    if(message.contains("id=\"POS\"")){
	                        posEvent = new POSEvent();
	                        posEvent.Time = sdf.format(messageEventTime);
	                        posEvent.TimeInUTC = messageEventTime;
	                        String sub = message.substring(message.indexOf("src=\"") + 5);
	                        posEvent.deviceId = sub.substring(0, sub.indexOf("\""));
	                        if(posEvent.deviceId.equals(deviceId)){
	                            posMark = true;
	                            posEvent.currencyUnitSymbol = "$";
	                            posEventList = (ArrayList<POSEvent>) result.get("Result");
	                            if(posEventList == null) posEventList = new ArrayList<>();
	                            messageType = MessageType.POS;
	                            int index;
	                            if((index = message.indexOf("code=\"")) != -1){
	                                sub = message.substring(index + 6);
	                                sub = sub.substring(0, sub.indexOf("\""));
	                                posEvent.code = sub;
	                            }else{ posMark = false; return null; }
	
	                            posEvent.setEventString(posEvent.code);
	                            if(!posEvent.code.equals("1100") && !posEvent.code.equals("1101") && !posEvent.code.equals("1102") && !posEvent.code.equals("1103") && !posEvent.code.equals("1104") && !posEvent.code.equals("1105") &&
                                    !posEvent.code.equals("1106") && !posEvent.code.equals("1107") && !posEvent.code.equals("1108") && !posEvent.code.equals("1109") && !posEvent.code.equals("1111") &&
                                    !posEvent.code.equals("1112") && !posEvent.code.equals("1113") && !posEvent.code.equals("1114") && !posEvent.code.equals("1115") && !posEvent.code.equals("1202") &&
                                    !posEvent.code.equals("1251") && !posEvent.code.equals("1301") && !posEvent.code.equals("1302") && !posEvent.code.equals("1303") && !posEvent.code.equals("1304") &&
                                    !posEvent.code.equals("1305") && !posEvent.code.equals("1306") && !posEvent.code.equals("1312") && !posEvent.code.equals("1313") && !posEvent.code.equals("1314") && 
                                    !posEvent.code.equals("1351") && !posEvent.code.equals("1352") ){
                                    posMark = false;
                                    return null;
                                }
	                        }
	                    }else if(posMark){
	                        String sub;
	                        if(message.contains("<InvoiceNumber>")){
	                            sub = message.substring(message.indexOf("<InvoiceNumber>") + 15);
	                            sub = sub.substring(0, sub.indexOf("</InvoiceNumber>"));
	                            posEvent.InvoiceNumber = sub;
	                        }else if(message.contains("<CurrencyUnitSymbol>")){
	                            sub = message.substring(message.indexOf("<CurrencyUnitSymbol>") + 20);
	                            sub = sub.substring(0, sub.indexOf("</CurrencyUnitSymbol>"));
	                            posEvent.currencyUnitSymbol = sub;
	                        }else if(message.contains("<Description>")){
	                            sub = message.substring(message.indexOf("<Description>") + 13);
	                            sub = sub.substring(0, sub.indexOf("</Description>"));
	                            posEvent.description = sub;
	                        }else if(message.contains("<Quantity>")){
	                            sub = message.substring(message.indexOf("<Quantity>") + 10);
	                            sub = sub.substring(0, sub.indexOf("</Quantity>"));
	                            posEvent.quantity = sub;
	                        }else if(message.contains("<Price>")){
	                            sub = message.substring(message.indexOf("<Price>") + 7);
	                            double price = Double.valueOf(sub.substring(0, sub.indexOf("</Price>")));
	                            posEvent.price = String.format(format, price);
	                        }else if(message.contains("<ExtendedPrice>")){
	                            sub = message.substring(message.indexOf("<ExtendedPrice>") + 15);
	                            double extendedPrice = Double.valueOf(sub.substring(0, sub.indexOf("</ExtendedPrice>")));
	                            posEvent.extendedPrice = String.format(format, extendedPrice);
	                        }else if(message.contains("<OriginalPrice>")){
	                            sub = message.substring(message.indexOf("<OriginalPrice>") + 15);
	                            double originalPrice = Double.valueOf(sub.substring(0, sub.indexOf("</OriginalPrice>")));
	                            posEvent.originalPrice = String.format(format, originalPrice);
	                        }else if(message.contains("<NewPrice>")){
	                            sub = message.substring(message.indexOf("<NewPrice>") + 10);
	                            double newPrice = Double.valueOf(sub.substring(0, sub.indexOf("</NewPrice>")));
	                            posEvent.newPrice = String.format(format, newPrice);
	                        }else if(message.contains("<DiscountPercentage>")){
	                            sub = message.substring(message.indexOf("<DiscountPercentage>") + 20);
	                            // The percentage is kept as text with "%" appended, not
	                            // reformatted.
	                            sub = sub.substring(0, sub.indexOf("</DiscountPercentage>")) + "%";
	                            posEvent.discountPercentage = sub;
	                        }else if(message.contains("<DiscountAmount>")){
	                            sub = message.substring(message.indexOf("<DiscountAmount>") + 16);
	                            double discountAmount = Double.valueOf(sub.substring(0, sub.indexOf("</DiscountAmount>")));
	                            posEvent.discountAmount = String.format(format, discountAmount);
	                        }else if(message.contains("<PaymentMethod>")){
	                            sub = message.substring(message.indexOf("<PaymentMethod>") + 15);
	                            sub = sub.substring(0, sub.indexOf("</PaymentMethod>"));
	                            posEvent.paymentMethod = sub;
	                        }else if(message.contains("<PaymentAmount>")){
	                            sub = message.substring(message.indexOf("<PaymentAmount>") + 15);
	                            double paymentAmount = Double.valueOf(sub.substring(0, sub.indexOf("</PaymentAmount>")));
	                            posEvent.paymentAmount = String.format(format, paymentAmount);
	                        }else if(message.contains("<TenderAmount>")){
	                            sub = message.substring(message.indexOf("<TenderAmount>") + 14);
	                            double tenderAmount = Double.valueOf(sub.substring(0, sub.indexOf("</TenderAmount>")));
	                            posEvent.tenderAmount = String.format(format, tenderAmount);
	                        }else if(message.contains("<TotalCounted>")){
	                            sub = message.substring(message.indexOf("<TotalCounted>") + 14);
	                            double totalCounted = Double.valueOf(sub.substring(0, sub.indexOf("</TotalCounted>")));
	                            posEvent.totalCounted = String.format(format, totalCounted);
	                        }else if(message.contains("<TimeStamp>")){
	                            sub = message.substring(message.indexOf("<TimeStamp>") + 11);
	                            posEvent.timeStamp = sub.substring(0, sub.indexOf("</TimeStamp>"));
	                        }else if(message.contains("<CashierID>")){
	                            sub = message.substring(message.indexOf("<CashierID>") + 11);
	                            posEvent.cashierID = sub.substring(0, sub.indexOf("</CashierID>"));
	                        }else if(message.contains("<StationID>")){
	                            sub = message.substring(message.indexOf("<StationID>") + 11);
	                            posEvent.stationID = sub.substring(0, sub.indexOf("</StationID>"));
	                        }else if(message.contains("<Receipt>")){
	                            posReceipt = true;
	                            posReceipt_part3 = false;
	                            sub = message.substring(message.indexOf("Invoice:") + 8);
	                            if(sub.contains("-")){
	                                sub = sub.substring(0, sub.indexOf("-"));
	                                posEvent.InvoiceNumber = sub.trim();
	                            }else
	                                posEvent.InvoiceNumber = sub.trim();
	                            posEvent.transactionInfo = new ArrayList<>();
	                        }else if(message.contains("</Receipt>")){
	                            posReceipt = false;
	                            posReceipt_part3 = false;
	                        }else if(posReceipt && message.contains("SubCheck")){
	                            sub = message.substring(message.indexOf("SubCheck:") + 9);
	                            posEvent.subCheck = sub.trim();
	                        }else if(posReceipt && message.contains("Cashier:")){
	                            sub = message.substring(message.indexOf("Cashier:") + 8);
	                            posEvent.cashierID = sub.trim();
	                        }else if(posReceipt && message.contains("Table:")){
	                            sub = message.substring(message.indexOf("Table:") + 6);
	                            posEvent.posTable = sub.trim();
	                        }else if(posReceipt_part3){
	                            posEvent.transactionInfo.add(message);
	                        }else if(posReceipt){
	                            String[] payments = {"cash", "credit card", "check", "gift card", "visa", "m/c", "amex", "debit", "credit", "coupon", "subtotal", "sub total", "tax", "grand total", "amount tendered", "change", "other"};
	                            for(int i = 0; i < payments.length; i++){
	                                if(message.toLowerCase().contains(payments[i])){
	                                    posReceipt_part3 = true;
	                                    posEvent.transactionInfo.add(message);
	                                    return null;
	                                }
	                            }
	                            return null;
	                        }else if(message.contains("</Event>")){
	                            if(posEvent.price != null)
	                                posEvent.price = posEvent.currencyUnitSymbol + posEvent.price;
	                            if(posEvent.extendedPrice != null)
	                                posEvent.extendedPrice = posEvent.currencyUnitSymbol + posEvent.extendedPrice;
	                            if(posEvent.originalPrice != null)
	                                posEvent.originalPrice = posEvent.currencyUnitSymbol + posEvent.originalPrice;
	                            if(posEvent.newPrice != null)
	                                posEvent.newPrice = posEvent.currencyUnitSymbol + posEvent.newPrice;
	                            if(posEvent.discountAmount != null)
	                                posEvent.discountAmount = posEvent.currencyUnitSymbol + posEvent.discountAmount;
	                            if(posEvent.paymentAmount != null)
	                                posEvent.paymentAmount = posEvent.currencyUnitSymbol + posEvent.paymentAmount;
	                            if(posEvent.tenderAmount != null)
	                                posEvent.tenderAmount = posEvent.currencyUnitSymbol + posEvent.tenderAmount;
	                            if(posEvent.totalCounted != null)
	                                posEvent.totalCounted = posEvent.currencyUnitSymbol + posEvent.totalCounted;
	                            posEventList.add(posEvent);
	                            result.put("Message Type", messageType);
	                            result.put("Result", posEventList);
	                            posMark = false;
	                        }
	                    }
	                }else if(isParseMobile && !message.startsWith("</Message>")){
                        if(message.contains("id=\"PushVideo\"")){
                            MobileMessageEvent mobileMsgEvent = new MobileMessageEvent();
                            String tmp;
                            int index = message.indexOf("src=\"");
                            if (index!=-1){
                                tmp = message.substring(index+5);
                                tmp = tmp.substring(0, tmp.indexOf("\""));
                                if(tmp.equals(cameraId)){
                                    // Continues any list in the map, then returns the map right
                                    // away with every PushVideo event of this message so far;
                                    // messageType is reset so the closing line does not return it
                                    // again.
                                    mobileEventList = (ArrayList<MobileMessageEvent>) result.get("Result");
                                    if(mobileEventList == null) mobileEventList = new ArrayList<>();
                                    messageType = MessageType.Mobile;

                                    mobileMsgEvent.deviceID = tmp;
                                    tmp = message.substring(message.indexOf("active=\"") + 8);
                                    tmp = tmp.substring(0, tmp.indexOf("\""));
                                    mobileMsgEvent.eventActive = tmp;

                                    tmp = message.substring(message.indexOf("<Longitude>") + 11);	// 11: "<Longitude>".length()
                                    tmp = tmp.substring(0, tmp.indexOf("</Longitude>"));
                                    mobileMsgEvent.Longitude = tmp;

                                    tmp = message.substring(message.indexOf("<Latitude>") + 10);		// 10: "<Latitude>".length()
                                    tmp = tmp.substring(0, tmp.indexOf("</Latitude>"));
                                    mobileMsgEvent.Latitude = tmp;

                                    mobileEventList.add(mobileMsgEvent);
                                    result.put("Message Type", messageType);
                                    result.put("Result", mobileEventList);
                                    messageType = MessageType.None;
                                    return result;
                                }
                            }
                        }
                    }else if(message.contains("</Message>")){
	                    // With messageType still None, null is returned and the map is replaced at
	                    // the next "<Message" line.
	                    if(messageType != MessageType.None){
	                        // return when a message end and product filter exists
	                        messageType = MessageType.None;
	                        return result;
	                    }
	                }
	            }
	        }
    	}catch(Exception e) {
    	    // A map still missing its type or result entries is not returned on "</Message>".
    	    if(result == null || !result.containsKey("Message Type") || !result.containsKey("Result"))
    	        messageType = MessageType.None;
    	}

        // just skip when exception occurs
        return null;
    }

    /**
     * Id matched against src in RecordStatus and PushVideo lines.
     */
    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Id matched against src in DIO, park, access, plate and POS headers. With DIO parsing on and
     * a product other than CMS, it also loads that device's port maps from the extended device
     * config, so setParseNetworkDIOEnable(true) has to be called first.
     */
    public void setDeviceId(String deviceId) {
    	this.deviceId = deviceId;
        if(isParseNetworkDIO && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS) {
            NetworkDIO networkDIO = (NetworkDIO) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);
            DOPortToItem = networkDIO.getDOPortToItem();
            DIPortToItem = networkDIO.getDIPortToItem();
        }
    }

    /**
     * Loads the port maps for the given id regardless of product type, only while DIO parsing is
     * on and without changing the id that DIO events are matched against; a null id leaves the
     * maps as they were.
     */
    public void setCMSDeviceId(String deviceId){
	    if(isParseNetworkDIO){
            if(deviceId != null){
                NetworkDIO networkDIO = (NetworkDIO) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);
                DOPortToItem = networkDIO.getDOPortToItem();
                DIPortToItem = networkDIO.getDIPortToItem();
            }
        }
    }

    /**
     * Enables the RecordStatus path and also turns off LiveCheck replies, which are produced only
     * while this is false.
     */
    public void setParseRecordStatusEnable(boolean enable) {
        isParseRecordStatus = enable;
    }

    public void setParseNetworkDIOEnable(boolean enable) {
        isParseNetworkDIO = enable;
    }

    public void setParseParkEnable(boolean enable) {
        isParsePark = enable;
    }

    public void setParseAccessEnable(boolean enable) {
        isParseAccess = enable;
    }

    public void setParsePOSEnable(boolean isParsePOS) {
        this.isParsePOS = isParsePOS;
    }

    public void setParseMobileEnable(boolean enable){ isParseMobile = enable; }

    public void setParsePlateEnable(boolean enable){ isParsePlate = enable; }
		    
    /**
     * None means the current map has nothing to return; the other values name the category
     * recorded under "Message Type".
     */
    public enum MessageType{None, RecordStatus, NetworkDIO, Park, POS, Door, Mobile, LicensePlate}
}
