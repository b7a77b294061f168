package acti.mobile.client.detail.view;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.xml.action.XmlHandler;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener {

    private Map map;
    private XmlHandler msgXmlHandler;
    private HashMap<String, String> videoLoss, recordStatus, networkLoss;
    private HashMap<String, HashMap<String, String>> networkDIOMsg = new HashMap<>();
    private HashMap<String, ArrayList<String>> sourceEventList;
    private HashMap<String, String> sourceNetworkLoss, sourceSendExceeded, sourceRecviceExceeded, sourceMemoryExceeded, sourceCPUExceeded, sourceDiskStatus;

    /**
     * access and plateEvent hold entries under both "<src>" and "<src>;<itemId>" keys.
     */
    private HashMap<String, TimeOutMsg> plateEvent, posEvent, access;
    private HashMap<String, HashMap<String, String>> parkEventlist;
    private HashMap<String, String> checkVideoLoss;

    /**
     * Each array holds three flags per source, one for each of the three CPU or memory codes.
     */
    private HashMap<String, Boolean[]> cpuEventList = new HashMap<>(), memoryEventList = new HashMap<>();
    private HashMap<String, HashMap<String, String>> networkSendEventList = new HashMap<>(), networkReceiveEventList = new HashMap<>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
    private String AccessMsgCode, AccessMsgSrc;
    /**
     * Starts true, so no event is parsed until a numeric Content-Length arrives.
     */
    boolean isContentLengthToobig = true;

    private boolean isNotificationMsg = false;
    private boolean isAccessMsg = false;

    /**
     * time is in milliseconds. It is 0 for access and POS entries and wall-clock time for park and
     * plate entries.
     */
    private class TimeOutMsg {
        long time; // milliseconds
        String code;
        boolean isNetworkLoss;
    }

    /**
     * Handles one chunk of the event stream. State carries over between calls in
     * isNotificationMsg, isAccessMsg, AccessMsgCode, AccessMsgSrc and isContentLengthToobig, so
     * the order in which chunks arrive matters.
     */
    public void getMessage(String msg) {
        if (msg.equals("Disconnection")) {
            // the message stream was dropped, restart it
            msgXmlHandler.stop();
            StartMessage();
        }

        if (msg.contains("Content-Length")) {

            // "Content-Length: " is 16 characters, so "Content-Length: 512" leaves "512". Any
            // trailing characters make parseInt fail, and the flag keeps its value.
            String sizeMessage = msg.substring(msg.indexOf("Content-Length: "));
            sizeMessage = sizeMessage.substring(16);
            try {
                Integer.parseInt(sizeMessage);
                isContentLengthToobig = false;
            } catch (Exception e) {

            }
        }
        if (msg.indexOf("<Event") >= 0 && (msg.indexOf(" id=") != -1)) {//is Event
            if (msg.contains("Notification")) {
                isNotificationMsg = true;
            }
        } else {
            if (msg.contains("/Message")) {
                isNotificationMsg = false;
                if (isAccessMsg) {
                    isAccessMsg = false;
                    AccessMsgCode = "";
                    AccessMsgSrc = "";
                }
            }
        }

        // While an access message is open, a chunk is read only for its <Interface> body and the
        // event parsing below is skipped. The code and source come from the AccessControl or DOOR
        // tag saved in AccessMsgCode and AccessMsgSrc.
        if (isAccessMsg) {
            if (msg.contains("<Interface>")) {
                String Interface = msg.substring(msg.indexOf("<Interface>") + 11);
                Interface = Interface.substring(0, Interface.indexOf("</Interface>"));
                String Src = AccessMsgSrc;
                if (Src.contains("Source")) {
                    Src = Src.replace("Source:", "");
                    Src = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + Src);
                }
                if (DataManager.getInstance().getExtendedDeviceConfig().get(Src) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(Src)).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                    Door door = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(Src);
                    TimeOutMsg item = new TimeOutMsg();
                    item.time = 0;
                    item.code = AccessMsgCode;

                    if (AccessMsgCode.equals("1005")) {
                        item.isNetworkLoss = true;
                    } else if (AccessMsgCode.equals("1004")) {
                        item.isNetworkLoss = false;
                    }
                    if (door.getItems().size() > 0) {
                        for (int i = 0; i < door.getItems().size(); i++) {
                            String ItemInterface = ((Reader) door.getItems().get(i)).getInterface();
                            if (ItemInterface.equals(Interface)) {
                                access.put(AccessMsgSrc + ";" + ((Item) door.getItems().get(i)).getId(), item);
                            }
                        }
                    }
                }
            }
        } else {
            // Events are parsed only after a chunk with a numeric Content-Length has been seen.
            // Nothing in this method sets isContentLengthToobig back to true.
            if (msg.indexOf("<Event") >= 0 && (msg.indexOf(" id=") != -1) && !isContentLengthToobig) {
                if (isNotificationMsg) {
                    return;
                }
                // " id=" plus the opening quote is 5 characters, so ` id="Motion3"` gives
                // "Motion3". Only the first event's id is checked here.
                String deviceEventId = msg.substring(msg.indexOf(" id="));
                deviceEventId = deviceEventId.substring(5);
                deviceEventId = deviceEventId.substring(0, deviceEventId.indexOf("\""));
                // If the first event has one of these ids, the whole chunk is dropped, including
                // any later events in it.
                if (deviceEventId.equals("TVWall:ScreenStatus") || deviceEventId.equals("OnlineUserCounts") || deviceEventId.equals("LiveCheck") ||
                        deviceEventId.equals("RecordStopped") || deviceEventId.equals("DiskAvailable")) {
                    return;
                }

                int position = 0;
                // deviceEvent runs from "<Event" to the next ">", so it holds only that tag's
                // attributes. position moves to that ">" so the next search starts past this tag.
                while ((position = msg.indexOf("<Event", position)) != -1) {
                    String deviceEvent = msg.substring(position, msg.indexOf(">", position));
                    position = msg.indexOf(">", position);
                    // port defaults to "0", so a VideoAnalytic event without a port attribute gets
                    // a key like "VideoAnalytic_0_57".
                    String id = null, src = null, srctype = null, active = null, port = "0";
                    id = deviceEvent.substring(deviceEvent.indexOf(" id="));
                    id = id.substring(5);
                    id = id.substring(0, id.indexOf("\""));

                    if (deviceEvent.indexOf("src=") != -1) {
                        src = deviceEvent.substring(deviceEvent.indexOf("src="));
                        src = src.substring(5);
                        src = src.substring(0, src.indexOf("\""));

                        // A "Device:" prefix, and anything before it, is stripped: "Device:12"
                        // becomes "12". A "Source:" prefix is kept and mapped later by each branch
                        // that needs it.
                        if (src.contains("Device:")) {
                            src = src.substring(src.indexOf("Device:")).substring(7);
                        }
                    }

                    if (deviceEvent.indexOf("srctype=") != -1) {
                        // "srctype=" plus the quote is 9 characters. The "src=" search above does
                        // not match inside "srctype=".
                        srctype = deviceEvent.substring(deviceEvent.indexOf("srctype="));
                        srctype = srctype.substring(9);
                        srctype = srctype.substring(0, srctype.indexOf("\""));
                    }

                    if (deviceEvent.indexOf(" active=") != -1) {
                        active = deviceEvent.substring(deviceEvent.indexOf(" active="));
                        active = active.substring(9);
                        active = active.substring(0, active.indexOf("\""));
                    }

                    if (id != null && id.contains("Motion") && !id.contains("MotionAlarm") && src != null && active != null) {
                        int channel;
                        // "Motion" is 6 characters, so "Motion3" gives channel 3. Only channels
                        // below 13 are forwarded, and MotionAlarm ids never reach this branch.
                        channel = Integer.parseInt(id.substring(6));
                        if (channel < 13)
                            changeEventlist(src, id, active, false);
                    } else if (id != null && id.equals("RecordStatus") && src != null && active != null) {
                        recordStatus.put(src, active);
                    } else if (id != null && id.equals("NetworkStatus") && src != null && active != null) {
                        networkLoss.put(src, active);
                        // Besides storing the status, "off" also closes the device's other events
                        // through closeDeviceEvent.
                        if (active.equals("off"))
                            closeDeviceEvent(src);
                    } else if (id != null && (id.equals("VideoLoss1") || id.equals("VideoLoss2") || id.equals("VideoLoss3") || id.equals("VideoLoss4")) && src != null) {
                        // Any of VideoLoss1 to VideoLoss4 marks the whole source as lost, whatever
                        // active says. The channel number is not kept.
                        videoLoss.put(src, "on");
                    } else if (id != null && (id.equals("VideoRecovery1") || id.equals("VideoRecovery2") || id.equals("VideoRecovery3") || id.equals("VideoRecovery4")) && src != null) {
                        videoLoss.put(src, "off");
                    } else if (id != null && id.equals("VideoStatus")) {
                        if (deviceEvent.indexOf(" port=") != -1) {
                            port = deviceEvent.substring(deviceEvent.indexOf(" port="));
                            port = port.substring(7);
                            port = port.substring(0, port.indexOf("\""));
                        } else {
                            port = null;
                        }
                        if (active != null && active.equals("off")) {
                            if (port == null)
                                videoLoss.put(src, "on");
                            else
                                checkVideoLoss.put(src + "_p" + port, "on");
                        } else {
                            if (port == null)
                                videoLoss.put(src, "off");
                            else if (checkVideoLoss.containsKey(src + "_p" + port)) {
                                checkVideoLoss.remove(src + "_p" + port);
                            }
                        }
                        // This recount runs after the writes above and overrides them. videoLoss
                        // for src ends "on" only while some key containing "<src>_p" is still in
                        // checkVideoLoss; otherwise it ends "off".
                        if (checkVideoLoss != null && checkVideoLoss.size() > 0) {
                            int count = 0;
                            Iterator iter = checkVideoLoss.keySet().iterator();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                if (key.contains(src + "_p")) {
                                    count++;
                                }
                            }
                            if (count > 0)
                                videoLoss.put(src, "on");
                            else
                                videoLoss.put(src, "off");
                        } else {
                            videoLoss.put(src, "off");
                        }
                    } else if (id != null && id.equals("PIR") && src != null && active != null) {
                        changeEventlist(src, id, active, false);
                    } else if (id != null && id.equals("PushVideo") && active != null) {
                        changeEventlist(src, id, active, false);
                    } else if (id != null && id.contains("DI") && !id.equals("NETWORKDIO")) {
                        if (id != null && src != null && active != null)
                            if (id.substring(2) != null && Integer.parseInt(id.substring(2)) < 17) // DI
                                changeEventlist(src, id, active, false);
                    } else if (id != null && id.equals("VideoAnalytic")) {
                        if (deviceEvent.indexOf(" code=") != -1) {
                            if (deviceEvent.indexOf(" port=") != -1) {
                                port = deviceEvent.substring(deviceEvent.indexOf(" port="));
                                port = port.substring(7);
                                port = port.substring(0, port.indexOf("\""));
                            }
                            String code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                            code = code.substring(7);
                            code = code.substring(0, code.indexOf("\""));
                            // A VideoAnalytic tag without active counts as "on".
                            if (active == null)
                                active = "on";
                            if (code.equals("57") || code.equals("62") || code.equals("63")) {
                                // Keys are id_port_code, for example "VideoAnalytic_1_57". This
                                // first group passes active through with false as the last
                                // argument.
                                changeEventlist(src, id + "_" + port + "_" + code, active, false);
                            } else if (code.equals("41") || code.equals("42") || code.equals("43") || code.equals("44") ||
                                    code.equals("45") || code.equals("46") || code.equals("47") || code.equals("48") ||
                                    code.equals("50") || code.equals("52") || code.equals("53") || code.equals("55") ||
                                    code.equals("64") || code.equals("66") || code.equals("74") || code.equals("79") ||
                                    code.equals("80") || code.equals("81")) {
                                // This second group is forwarded with true as the last argument,
                                // and only when active is not "off".
                                if (!active.equals("off"))
                                    changeEventlist(src, id + "_" + port + "_" + code, active, true);
                            }
                        }
                    } else if (id != null && id.equals("RFIDDetection") && active != null) {
                        String port_R = deviceEvent.substring(deviceEvent.indexOf(" port="));
                        port_R = port_R.substring(7);
                        port_R = port_R.substring(0, port_R.indexOf("\""));

                        String code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                        code = code.substring(7);
                        code = code.substring(0, code.indexOf("\""));

                        // active becomes part of the key and the value is always "on". So on and
                        // off reports for the same port and code go under different keys.
                        changeEventlist(src, id + "_" + port_R + "_" + code + "_" + active, "on", true);
                    } else if (id != null && id.equals("AccessControl") && srctype != null && srctype.equals("Camera")) {
                        String code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                        code = code.substring(7);
                        code = code.substring(0, code.indexOf("\""));
                        changeEventlist(src, id + "_" + code, "on", true);
                    } else if (id != null && id.equals("AudioIn") && active != null) { // Audio
                        changeEventlist(src, id, active, false);
                    } else if (id != null && id.equals("NETWORKDIO") && src != null) { // Networkdio
                        String deviceId = src;
                        if (src.contains("Source")) {
                            deviceId = src.replace("Source:", "");
                            deviceId = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + deviceId);
                        }
                        // Only sources configured as a NetworkDIO extended device are handled.
                        // "Source:"-prefixed ids are mapped to config ids first.
                        if (DataManager.getInstance().getExtendedDeviceConfig().get(deviceId) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId)).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                            String count = null;
                            String type = null;
                            String code = null;
                            if (deviceEvent.indexOf(" io=") != -1) {
                                count = deviceEvent.substring(deviceEvent.indexOf(" io="));
                                // " io=" plus the quote is 5 characters.
                                count = count.substring(5);
                                count = count.substring(0, count.indexOf("\""));
                            }
                            if (deviceEvent.indexOf(" port=") != -1) {
                                type = deviceEvent.substring(deviceEvent.indexOf(" port="));
                                type = type.substring(7);
                                type = type.substring(0, type.indexOf("\""));
                            }
                            if (deviceEvent.indexOf(" code=") != -1) {
                                code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                                code = code.substring(7);
                                code = code.substring(0, code.indexOf("\""));
                            }

                            // Codes other than 2, 3, 4 and 5 are stored per src under io and port
                            // joined with no separator: io "3" with port "1" gives key "31".
                            if (!code.equals("2") && !code.equals("3") && !code.equals("4") && !code.equals("5")) {
                                // set dio data
                                if (networkDIOMsg.get(src) == null) {
                                    HashMap<String, String> codage = new HashMap<String, String>();
                                    codage.put(count + type, code);
                                    networkDIOMsg.put(src, codage);
                                } else {
                                    HashMap<String, String> codage = new HashMap<String, String>();
                                    codage = networkDIOMsg.get(src);
                                    codage.put(count + type, code);
                                    networkDIOMsg.put(src, codage);
                                }
                            } else {
                                // Codes 4 and 5 without a port toggle a "DIO_"-prefixed entry in
                                // networkLoss, which keeps it apart from the NetworkStatus entries
                                // for the same src. Codes 2 and 3, and 4 or 5 with a port, change
                                // nothing.
                                if ((code.equals("4") || code.equals("5")) && type == null) { // Networkloss
                                    if (code.equals("5"))
                                        networkLoss.put("DIO_" + src, "on");
                                    else {
                                        if (networkLoss.containsKey("DIO_" + src)) {
                                            networkLoss.remove("DIO_" + src);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (id != null && (id.equals("DiskAvailable") || id.equals("DiskSmartPass"))) { // Disk OK
                        // A good-disk event resets the status to "off" only when the current value
                        // contains "on", which covers both "on" and "on_full".
                        if (sourceDiskStatus.containsKey(src))
                            if (sourceDiskStatus.get(src).contains("on"))
                                sourceDiskStatus.put(src, "off");
                        Log.d("MapEvents", id);
                    } else if (id != null && (id.equals("DiskFull") || id.equals("NoDisk") || id.equals("DiskSmartBad") || id.equals("DiskUnknowFileSystem") || id.equals("DiskWriteFailure"))) { // Disk bad
                        // For "Source"-prefixed sources, DiskFull stores "on_full" and the other
                        // bad-disk ids store "on". Plain sources store the raw active value
                        // instead.
                        if (src.contains("Source")) {
                            String part = msg.substring(msg.indexOf("source="));
                            part = part.substring(8);
                            part = part.substring(0, part.indexOf("\""));
                            if (id.equals("DiskFull")) {
                                sourceDiskStatus.put(src, "on_full");
                                Log.d("MapEvents", "disk full");
                            } else {
                                sourceDiskStatus.put(src, "on");
                                Log.d("MapEvents", "No disk");
                            }
                            Log.d("MapEvents", id);
                        } else {
                            sourceDiskStatus.put(src, active);
                            Log.d("MapEvents", "DiskWriteFailure");
                        }
                    } else if (id != null && id.equals("System")) { // system status
                        // code and name are taken from the first match in the whole chunk, not
                        // from the current tag. With several events per chunk, they come from the
                        // first one that carries them. "code=\"" is 6 characters.
                        String code = msg.substring(msg.indexOf("code=\""));
                        code = code.substring(6);
                        code = code.substring(0, code.indexOf("\""));

                        String name = "";
                        if (msg.contains("name=")) {
                            name = msg.substring(msg.indexOf("name=\""));
                            name = name.substring(6);
                            name = name.substring(0, name.indexOf("\""));
                        }
                        if (code.equals("102") || code.equals("106")) {
                            if (!src.contains("Source") && !src.contains("Device:")) {
                                // Bare sources are keyed with a "Device:" prefix so they match
                                // sources that already carry one.
                                src = "Device:" + src;
                            }

                            ArrayList<String> list = new ArrayList<>();
                            if (code.equals("102")) {
                                list.add("Timebackward");
                            } else {
                                String status = msg.substring(msg.indexOf(" status="));
                                status = status.substring(9);
                                status = status.substring(0, status.indexOf("\""));

                                // Any status other than exactly "Pass", including an empty one, is
                                // recorded as a failed scan.
                                if (status.equals("Pass")) {
                                    list.add("DatabaseScanPass");
                                } else {
                                    list.add("DatabaseScanFailed");
                                }
                            }
                            // The list replaces any earlier one for this src. The timer removes
                            // whatever entry is present after 10 * 1000 ms, so a newer entry
                            // posted inside that window is removed by the older timer.
                            sourceEventList.put(src, list);
                            final String finalSrc = src;
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sourceEventList.remove(finalSrc);
                                }
                            }, 10 * 1000);
                            Log.d("MapEvents", "Timebackward");
                        }
                        if (code.equals("100") || code.equals("200") || code.equals("300")) { // server cpu status
                            if (msg.contains(" src=")) {
                                // Each src keeps three flags, for codes 100, 200 and 300 at
                                // indexes 0, 1 and 2. The first event for a src only creates the
                                // all-false array; its own state is not applied.
                                if (cpuEventList.containsKey(src)) {
                                    Boolean[] list = cpuEventList.get(src);
                                    if (active.equals("on")) {
                                        if (code.equals("100"))
                                            list[0] = true;
                                        if (code.equals("200"))
                                            list[1] = true;
                                        if (code.equals("300"))
                                            list[2] = true;
                                    } else {
                                        if (code.equals("100"))
                                            list[0] = false;
                                        if (code.equals("200"))
                                            list[1] = false;
                                        if (code.equals("300"))
                                            list[2] = false;
                                    }
                                    cpuEventList.put(src, list);
                                    // Any true flag makes the source "on". For example, {false,
                                    // true, false} gives "on". Once all flags are false, an
                                    // existing "on" is replaced by the raw active value.
                                    for (int i = 0; i < list.length; i++) {
                                        if (list[i]) {
                                            sourceCPUExceeded.put(src, "on");
                                            break;
                                        } else if (i == list.length - 1) {
                                            if (sourceCPUExceeded.containsKey(src)) {
                                                if (sourceCPUExceeded.get(src).equals("on"))
                                                    sourceCPUExceeded.put(src, active);
                                            }
                                        }
                                    }
                                } else {
                                    cpuEventList.put(src, new Boolean[]{false, false, false});
                                }

                                Log.d("MapEvents", "Cpu Limit Exceeded : " + active);
                            }
                        } else if (code.equals("103") || code.equals("203") || code.equals("303")) { // server memory status
                            if (msg.contains(" src=")) {
                                // Same scheme as the CPU flags, with codes 103, 203 and 303 at
                                // indexes 0, 1 and 2. The first event only creates the array.
                                if (memoryEventList.containsKey(src)) {
                                    Boolean[] list = memoryEventList.get(src);
                                    if (active.equals("on")) {
                                        if (code.equals("103"))
                                            list[0] = true;
                                        if (code.equals("203"))
                                            list[1] = true;
                                        if (code.equals("303"))
                                            list[2] = true;
                                    } else {
                                        if (code.equals("103"))
                                            list[0] = false;
                                        if (code.equals("203"))
                                            list[1] = false;
                                        if (code.equals("303"))
                                            list[2] = false;
                                    }
                                    memoryEventList.put(src, list);
                                    for (int i = 0; i < list.length; i++) {
                                        if (list[i]) {
                                            sourceMemoryExceeded.put(src, "on");
                                            break;
                                        } else if (i == list.length - 1) {
                                            if (sourceMemoryExceeded.containsKey(src)) {
                                                if (sourceMemoryExceeded.get(src).equals("on"))
                                                    sourceMemoryExceeded.put(src, active);
                                            }
                                        }
                                    }
                                } else {
                                    memoryEventList.put(src, new Boolean[]{false, false, false});
                                }

                                Log.d("MapEvents", "Memory Limit Exceeded : " + active);
                            }

                        } else if (code.equals("104")) { // server network send status
                            if (msg.contains(" src=")) {
                                // Each src keeps one state per name. Without a name attribute the
                                // name is "", so all nameless events share one slot.
                                if (networkSendEventList.containsKey(src)) {
                                    HashMap<String, String> map = networkSendEventList.get(src);
                                    map.put(name, active);
                                    networkSendEventList.put(src, map);
                                } else {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put(name, active);
                                    networkSendEventList.put(src, map);
                                }
                                boolean isExceeded = false;
                                // The source is exceeded while any name is "on". For example,
                                // {"a":"off","b":"on"} gives "on". Once none is on, an existing
                                // "on" becomes "off".
                                for (String state : networkSendEventList.get(src).values()) {
                                    if (state.equals("on")) {
                                        isExceeded = true;
                                        break;
                                    }
                                }
                                if (isExceeded) {
                                    sourceSendExceeded.put(src, "on");
                                } else {
                                    if (sourceSendExceeded.containsKey(src)) {
                                        if (sourceSendExceeded.get(src).equals("on")) {
                                            sourceSendExceeded.put(src, "off");
                                        }
                                    }
                                }
                                Log.d("MapEvents", "Network Send Limit Exceeded : " + active);
                            }
                        } else if (code.equals("105")) { // server network receive status
                            if (msg.contains(" src=")) {
                                // Same per-name scheme as network send, stored in its own maps.
                                if (networkReceiveEventList.containsKey(src)) {
                                    HashMap<String, String> map = networkReceiveEventList.get(src);
                                    map.put(name, active);
                                    networkReceiveEventList.put(src, map);
                                } else {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put(name, active);
                                    networkReceiveEventList.put(src, map);
                                }
                                boolean isExceeded = false;
                                for (String state : networkReceiveEventList.get(src).values()) {
                                    if (state.equals("on")) {
                                        isExceeded = true;
                                        break;
                                    }
                                }
                                if (isExceeded) {
                                    sourceRecviceExceeded.put(src, "on");
                                } else {
                                    if (sourceRecviceExceeded.containsKey(src)) {
                                        if (sourceRecviceExceeded.get(src).equals("on")) {
                                            sourceRecviceExceeded.put(src, "off");
                                        }
                                    }
                                }


                                Log.d("MapEvents", "Network Recvice Limit Exceeded : " + active);
                            }
                        }
                    } else if (id != null && id.equals("NetworkLoss")) { // NetworkLoss
                        sourceNetworkLoss.put(src, "on");
                    } else if (id != null && id.equals("NetworkRecovery")) { // NetworkRecovery
                        sourceNetworkLoss.put(src, "off");
                    } else if (id != null && id.equals("PARK") && src != null) { // Park
                        String deviceId = src;
                        if (src.contains("Source")) {
                            deviceId = src.replace("Source:", "");
                            deviceId = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + deviceId);
                        }
                        if (DataManager.getInstance().getExtendedDeviceConfig().get(deviceId) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId)).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                            Park park = (Park) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);
                            // In Mode1, only code 101 is recorded. It is timestamped with
                            // wall-clock milliseconds per itemid under src, and other codes are
                            // ignored.
                            if (park.getMode().equals("Mode1")) {
                                String item = null, code = null;
                                ConcurrentHashMap<String, TimeOutMsg> parkmsg;
                                if (parkTimeOutEvent.containsKey(src))
                                    parkmsg = parkTimeOutEvent.get(src);
                                else
                                    parkmsg = new ConcurrentHashMap<>();

                                if (deviceEvent.indexOf(" itemid=") != -1) {
                                    item = deviceEvent.substring(deviceEvent.indexOf(" itemid="));
                                    // " itemid=" plus the quote is 9 characters.
                                    item = item.substring(9);
                                    item = item.substring(0, item.indexOf("\""));
                                }
                                if (deviceEvent.indexOf(" code=") != -1) {
                                    code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                                    code = code.substring(7);
                                    code = code.substring(0, code.indexOf("\""));
                                }
                                if (code != null && code.equals("101")) {
                                    TimeOutMsg timeOutMsg = new TimeOutMsg();
                                    timeOutMsg.code = code;
                                    timeOutMsg.time = System.currentTimeMillis();
                                    parkmsg.put(item, timeOutMsg);
                                    parkTimeOutEvent.put(src, parkmsg);
                                }
                            } else if (park.getMode().equals("Mode2")) {
                                HashMap<String, String> devId;
                                if (parkEventlist.containsKey(src)) {
                                    devId = parkEventlist.get(src);
                                } else {
                                    devId = new HashMap<String, String>();
                                }
                                // In Mode2, a missing itemid is stored under "noId". Code 400
                                // stores "0" and every other code stores "1".
                                String id_itemid = "noId";
                                if (deviceEvent.indexOf(" itemid=") != -1) {
                                    id_itemid = deviceEvent.substring(deviceEvent.indexOf(" itemid="));
                                    id_itemid = id_itemid.substring(9);
                                    id_itemid = id_itemid.substring(0, id_itemid.indexOf("\""));
                                }
                                String id_code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                                id_code = id_code.substring(7);
                                id_code = id_code.substring(0, id_code.indexOf("\""));

                                if (id_code.equals("400"))
                                    devId.put(id_itemid, "0");
                                else
                                    devId.put(id_itemid, "1");

                                parkEventlist.put(src, devId);
                            }
                        }
                    } else if (id != null && (id.equals("AccessControl") || id.equals("DOOR"))) { // AccessControl
                        if (deviceEvent.indexOf("code=") != -1) {
                            // Any AccessControl or DOOR tag with a code opens access-message mode.
                            // Later chunks then go to the <Interface> branch until a chunk without
                            // an Event id that contains "/Message" clears it.
                            isAccessMsg = true;
                            String code = deviceEvent.substring(deviceEvent.indexOf("code="));
                            code = code.substring(6);
                            code = code.substring(0, code.indexOf("\""));
                            TimeOutMsg timeOutMsg = new TimeOutMsg();
                            timeOutMsg.time = 0;
                            timeOutMsg.code = code;
                            AccessMsgCode = code;
                            AccessMsgSrc = src;

                            // 1004 and 1005 are applied per reader interface from the following lines
                            if (code.equals("1005") || code.equals("1004")) {
                                // Returning here also drops every later event in the same chunk.
                                // AccessMsgCode and AccessMsgSrc stay set for the <Interface>
                                // chunk that follows.
                                return;
                            }

                            String deviceId = src;
                            if (src.contains("Source")) {
                                deviceId = src.replace("Source:", "");
                                deviceId = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + deviceId);
                            }

                            if (DataManager.getInstance().getExtendedDeviceConfig().get(deviceId) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId)).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                                Door door = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);

                                // access keys are the raw src for the door itself and
                                // "<src>;<itemId>" for each reader.
                                if (access.get(src) != null) {
                                    if (access.get(src).code.equals("1005") && access.get(src).code.equals("5") || access.get(src).isNetworkLoss) {
                                        // While the stored door state has isNetworkLoss set, only
                                        // 1002, 1003, 1004 and 4 update it. 1004 and 4 clear the
                                        // loss but keep a stored 1003 code.
                                        if (code.equals("1002") || code.equals("1003") || code.equals("1004") || code.equals("4")) {
                                            if (code.equals("1004") || code.equals("4")) {
                                                if (access.get(src).code.equals("1003"))
                                                    timeOutMsg.code = "1003";

                                                timeOutMsg.isNetworkLoss = false;
                                            } else {
                                                timeOutMsg.isNetworkLoss = true;
                                            }
                                            access.put(src, timeOutMsg);
                                            if (door.getItems().size() > 0) {
                                                for (int i = 0; i < door.getItems().size(); i++) {
                                                    // The same TimeOutMsg instance goes under the door
                                                    // key and every reader key, so a later change to it
                                                    // shows under all of them.
                                                    access.put(src + ";" + ((Item) door.getItems().get(i)).getId(), timeOutMsg);
                                                }
                                            }
                                        }
                                    } else {

                                        if (code.equals("1005") || code.equals("5")) {
                                            timeOutMsg.isNetworkLoss = true;
                                        } else {
                                            // Codes other than 1005 and 5 inherit the loss flag
                                            // from the stored door state.
                                            timeOutMsg.isNetworkLoss = access.get(src).isNetworkLoss;
                                        }

                                        access.put(src, timeOutMsg);

                                        // Readers are all overwritten when the code is 1002, 1003,
                                        // 5 or 1005.
                                        if ((!access.get(src).code.equals("1003") && (code.equals("1003") || code.equals("5") || code.equals("1005")) ||
                                                code.equals("1002") || code.equals("1003") || code.equals("5") || code.equals("1005"))) {
                                            // set all door
                                            if (door.getItems().size() > 0) {
                                                for (int i = 0; i < door.getItems().size(); i++) {
                                                    access.put(src + ";" + ((Item) door.getItems().get(i)).getId(), timeOutMsg);
                                                }
                                            }
                                        }
                                        if (deviceEvent.indexOf("itemid=") != -1) {
                                            String itemId = deviceEvent.substring(deviceEvent.indexOf("itemid="));
                                            // "itemid=" plus the quote is 8 characters. The named
                                            // reader is set even when the door-wide update above
                                            // did not run.
                                            itemId = itemId.substring(8);
                                            itemId = itemId.substring(0, itemId.indexOf("\""));
                                            access.put(src + ";" + itemId, timeOutMsg);
                                        }
                                    }
                                } else {

                                    // For the first event of a door, only code 5 sets the loss
                                    // flag, and only 1003 or 5 overwrite all readers.
                                    if (code.equals("5")) {
                                        timeOutMsg.isNetworkLoss = true;
                                    } else {
                                        timeOutMsg.isNetworkLoss = false;
                                    }

                                    access.put(src, timeOutMsg);
                                    if ((code.equals("1003") || code.equals("5"))) {
                                        // set all door
                                        if (door.getItems().size() > 0) {
                                            for (int i = 0; i < door.getItems().size(); i++) {
                                                access.put(src + ";" + ((Item) door.getItems().get(i)).getId(), timeOutMsg);
                                            }
                                        }
                                    }
                                    if (deviceEvent.indexOf("itemid=") != -1) {
                                        if (code.equals("1005"))
                                            timeOutMsg.isNetworkLoss = true;
                                        String itemId = deviceEvent.substring(deviceEvent.indexOf("itemid="));
                                        itemId = itemId.substring(8);
                                        itemId = itemId.substring(0, itemId.indexOf("\""));
                                        access.put(src + ";" + itemId, timeOutMsg);
                                    }
                                }

                            }
                        }
                    } else if (id != null && id.equals("POS")) { // POS
                        String code = deviceEvent.substring(deviceEvent.indexOf("code="));
                        code = code.substring(6);
                        code = code.substring(0, code.indexOf("\""));
                        if (code.equals("1108") || code.equals("1109") || code.equals("1112") || code.equals("1202") || code.equals("1351") || code.equals("1352") || code.equals("1312") || code.equals("1002") || code.equals("1003")) {
                            TimeOutMsg timeOutMsg = new TimeOutMsg();
                            // The first entry for a src is created from any listed code except
                            // 1002.
                            if (posEvent.get(src) == null && !code.equals("1002")) {
                                timeOutMsg.time = 0;
                                timeOutMsg.code = code;
                                if (code.equals("1003")) {
                                    timeOutMsg.isNetworkLoss = true;
                                } else
                                    timeOutMsg.isNetworkLoss = false;
                                posEvent.put(src, timeOutMsg);
                            } else if (posEvent.get(src) != null && (posEvent.get(src).code.equals("1003") && code.equals("1002") || (!posEvent.get(src).code.equals("1003") && !posEvent.get(src).code.equals("1002")))) {
                                timeOutMsg.time = 0;
                                timeOutMsg.code = code;
                                timeOutMsg.isNetworkLoss = false;
                                posEvent.put(src, timeOutMsg);
                            }
                        }
                    } else if (id != null && id.equals("LicensePlate")) { // LPR
                        // The attributes are read from the first match in the whole chunk. "
                        // srctype=" plus the quote is 10 characters, " src=" is 6 and " type=" is
                        // 7.
                        String itemId = null; // change some param for CMS
                        String code = null;
                        if (msg.indexOf(" itemid=") != -1) {
                            itemId = msg.substring(msg.indexOf(" itemid="));
                            itemId = itemId.substring(9);
                            itemId = itemId.substring(0, itemId.indexOf("\""));
                        }
                        if (msg.indexOf(" code=") != -1) {
                            code = msg.substring(msg.indexOf(" code="));
                            code = code.substring(7);
                            code = code.substring(0, code.indexOf("\""));
                        }

                        if (msg.indexOf(" srctype=") != -1) {
                            srctype = msg.substring(msg.indexOf(" srctype="));
                            srctype = srctype.substring(10);
                            srctype = srctype.substring(0, srctype.indexOf("\""));
                        }

                        if (msg.indexOf(" src=") != -1) {
                            src = msg.substring(msg.indexOf(" src="));
                            src = src.substring(6);
                            src = src.substring(0, src.indexOf("\""));
                        }

                        String type = null;
                        if (msg.indexOf(" type=") != -1) {
                            type = msg.substring(msg.indexOf(" type="));
                            type = type.substring(7);
                            type = type.substring(0, type.indexOf("\""));
                        }
                        if (src != null && type.equals("Event")) {
                            // For CMS and BKS, src becomes "Device:<id>", with "Source:" ids
                            // mapped through getDeviceIdToID. For other products src stays as read
                            // here.
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                                if (src.contains("Source")) {
                                    src = src.replace("Source:", "");
                                    src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + src);
                                } else {
                                    src = "Device:" + src;
                                }
                            }
                            long time = System.currentTimeMillis();
                            // check type of extended device from src
                            if ((DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", ""))).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate)
                                    || (DataManager.getInstance().getDeviceConfig().get(src.replace("Device:", "")) != null && ((Device) DataManager.getInstance().getDeviceConfig().get(src.replace("Device:", ""))).getStructType() == Element.StructType.Device)) {
                                // Codes 100, 101, 4 and 5 become "VideoAnalytic_<code>", for
                                // example "VideoAnalytic_101". Camera sources go to
                                // changeEventlist; other sources are timestamped in plateEvent.
                                if (code.equals("100") || code.equals("101") || code.equals("4") || code.equals("5")) {
                                    code = "VideoAnalytic_" + code;
                                    if (srctype != null && srctype.equals("Camera"))
                                        changeEventlist(src, code, "on", true);
                                    else {
                                        if (plateEvent.get(src) == null) {
                                            TimeOutMsg timeOutMsg = new TimeOutMsg();
                                            timeOutMsg.time = time;
                                            timeOutMsg.code = code;
                                            // Only "VideoAnalytic_5" sets the loss flag.
                                            if (code.equals("VideoAnalytic_5"))
                                                timeOutMsg.isNetworkLoss = true;
                                            else
                                                timeOutMsg.isNetworkLoss = false;
                                            plateEvent.put(src, timeOutMsg);
                                            if (itemId != null)
                                                plateEvent.put(src + ";" + itemId, timeOutMsg);
                                        } else {
                                            // The existing instance is updated in place, so every
                                            // key already pointing at it, including item keys,
                                            // sees the new time and code.
                                            TimeOutMsg timeOutMsg = plateEvent.get(src);
                                            timeOutMsg.time = time;
                                            timeOutMsg.code = code;
                                            if (code.equals("VideoAnalytic_5"))
                                                timeOutMsg.isNetworkLoss = true;
                                            else
                                                timeOutMsg.isNetworkLoss = false;
                                            plateEvent.put(src, timeOutMsg);
                                            if (itemId != null)
                                                plateEvent.put(src + ";" + itemId, timeOutMsg);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (id != null && id.equals("FaceRecognition")) { // Face
                        // Parsed the same way as LicensePlate, with attributes from the first
                        // match in the whole chunk.
                        String itemId = null;
                        String code = null;
                        if (msg.indexOf(" itemid=") != -1) {
                            itemId = msg.substring(msg.indexOf(" itemid="));
                            itemId = itemId.substring(9);
                            itemId = itemId.substring(0, itemId.indexOf("\""));
                        }
                        if (msg.indexOf(" code=") != -1) {
                            code = msg.substring(msg.indexOf(" code="));
                            code = code.substring(7);
                            code = code.substring(0, code.indexOf("\""));
                        }
                        if (msg.indexOf(" srctype=") != -1) {
                            srctype = msg.substring(msg.indexOf(" srctype="));
                            srctype = srctype.substring(10);
                            srctype = srctype.substring(0, srctype.indexOf("\""));
                        }

                        if (msg.indexOf(" src=") != -1) {
                            src = msg.substring(msg.indexOf(" src="));
                            src = src.substring(6);
                            src = src.substring(0, src.indexOf("\""));
                        }

                        String type = null;
                        if (msg.indexOf(" type=") != -1) {
                            type = msg.substring(msg.indexOf(" type="));
                            type = type.substring(7);
                            type = type.substring(0, type.indexOf("\""));
                        }
                        if (src != null && type.equals("Event")) {
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                                if (src.contains("Source")) {
                                    src = src.replace("Source:", "");
                                    src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + src);
                                } else {
                                    src = "Device:" + src;
                                }
                            }
                            long time = System.currentTimeMillis();
                            // check type of extended device from src
                            if ((DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", ""))).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate)
                                    || (DataManager.getInstance().getDeviceConfig().get(src.replace("Device:", "")) != null && ((Device) DataManager.getInstance().getDeviceConfig().get(src.replace("Device:", ""))).getStructType() == Element.StructType.Device)) {
                                // Codes are forwarded without a prefix, and only for Camera
                                // sources; the rest are dropped.
                                if (code.equals("100") || code.equals("101") || code.equals("102") || code.equals("103") || code.equals("4") || code.equals("5")) {
                                    if (srctype != null && srctype.equals("Camera"))
                                        changeEventlist(src, code, "on", true);
                                }

                            }
                        }
                    }

                }
            }
        }
    }
}
