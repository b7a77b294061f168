package acti.mobile.client;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.tool.MessageModel;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.xml.action.XmlHandler;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Map screen that also consumes the server's line-based event stream through getMessage. It keeps
 * per-source state maps and notifies its handler with numbered messages.
 */
public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener, GoogleMap.OnMarkerClickListener, OnActionItemClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher, GlobalMenuListListener,
        LocationListener,  GoogleMap.OnMyLocationChangeListener, NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener
{
    private Bundle bundle;
    public MyHandler handler;
    private int mapPage;
    private LatLng messagePosition;
    private XmlHandler messageHandler;
    private String messageSourceID,notificationSrc,AccessMsgSrc,AccessMsgCode;
    private boolean isAccessEvent;
    private HashMap<String, String> SourceEvent;//record self情況
    private HashMap<String, Element> DeviceHashMap;
    private HashMap<String, Boolean> VideoLoss;//record在哪個cam已經處理loss
    private HashMap<String, Boolean> cameraDiskWriteFailure;
    private HashMap<String, Boolean> isDiskStatusOn;//record在disk狀態是否已被處理
    private HashMap<String, Boolean> isDiskSmartFail;//record在disk狀態是否已被處理
    private HashMap<String, Boolean> isNetworkLoss;//record在網路狀態是否已被處理
    private HashMap<String, Boolean> isCPUEventOn;
    private HashMap<String, Boolean> isMemoryEventOn;
    private HashMap<String, Boolean> isNetworkSendEventOn;
    private HashMap<String, Boolean> isNetworkReceiveEventOn;
    private HashMap<String, Boolean[]> memoryEventList,cpuEventList;
    private HashMap<String, HashMap<String,String>> networkSendEventList,networkReceiveEventList;
    private String EastOrWest,NorthOrSouth;//nmea資料
    private Double lat,lng;//nmea資料
    private String notifyLat,notifyLng,notifyType;//notification用的資料
    private String notifyId;
    private boolean isNotification,isNotifyMarkerTag;
    private boolean isSelfEventOn,isGPSParser;

    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>
            > networkEvent;//存放network event的hashmap
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>
            > parkEvent;//存放park event的hashmap

    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>
            > parkTimeOutEvent;//存放park event的hashmap

    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg> > accessEvent;//存放access event的hashmap
    private ConcurrentHashMap<String,TimeOutMsg> plateEvent;//存放LicensePlate/FaceRecognition event的hashmap
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>
            > notifacationEvent;//存放通知放入makerHashmap
    private ConcurrentHashMap<String,TimeOutMsg> posEvent;//pos event的hashmap
    private String messageLine;
    /**
     * recordStatus is written by RecordStatus, NetworkStatus and page-3 network events, all keyed
     * by src.
     */
    private HashMap<String, Boolean>  recordStatus, checkVideoLoss;
    /**
     * Maps src to event key to the time that event was recorded.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent;
    /**
     * Pairs an event code with the System.currentTimeMillis() value taken when the event was
     * received.
     */
    private class TimeOutMsg
    {
        String code;
        long time;
    }
    private String PositionState;

    /**
     * Handles one line or fragment of the event stream. The result depends on mapPage (2, 3 or
     * other) and on state carried between calls in isNotification, isGPSParser, isAccessEvent and
     * messageLine.
     */
    public void getMessage(String messageIn) {
        String message = messageIn;
        // On page 2 the first "Disconnection" marks the server as lost and reports it once. The
        // next line of any other kind clears the mark and reports a null type.
        if (mapPage == 2) {
            if (message.equals("Disconnection")) {
                if (SourceEvent != null && (SourceEvent.get("server") == null || !SourceEvent.get("server").equals("Disconnection"))) {
                    isNetworkLoss.put("self", true);
                    SourceEvent.put("server", message);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "Disconnection");
                    sendMessage(25, bundle);
                }
            } else if (SourceEvent != null && SourceEvent.get("server") != null && SourceEvent.get("server").equals("Disconnection")) {
                isNetworkLoss.put("self", false);
                SourceEvent.remove("server");
                Bundle bundle = new Bundle();
                bundle.putString("type", null);
                sendMessage(25, bundle);
            }
        }
        // Any disconnection stops the handler and starts it again, on every page.
        if (message.equals("Disconnection")) {
            messageHandler.stop();
            StartMessage();
        }
        // Any line containing "Message" starts a new message and clears the pending access state.
        // An Interface line can therefore only be tied to the access event opened in the same
        // message.
        if (message.contains("Message"))
        {
            isAccessEvent = false;
            AccessMsgCode ="";
            AccessMsgSrc ="";
        }
        // isAccessEvent is set further down by an AccessControl or DOOR line that has no itemid
        // and has type="Event". The Interface line that follows names the reader, and the event's
        // stored code and src are then attached to every reader of that door whose interface
        // matches.
        if(isAccessEvent)
        {
            if (message.contains("<Interface>")) {
                // "<Interface>" is 11 characters long, so this keeps the text right after the
                // opening tag. The next line cuts it at the closing tag.
                String tempLine = message.substring(message.indexOf("<Interface>")+11);
                String interfac = tempLine.substring(0,tempLine.indexOf("</Interface>"));
                String src ="";
                if(AccessMsgSrc.contains("Source")) {
                    src = AccessMsgSrc.replace("Source:", "");
                    // A "Source:" id is mapped through DataManager using the ExtendedDevice struct
                    // type and the id joined by a comma.
                    src = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + src);
                }else{
                    src = AccessMsgSrc;
                }
                if(DataManager.getInstance().getExtendedDeviceConfig().get(src) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src)).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                    Door er = ((Door) DataManager.getInstance().getExtendedDeviceConfig().get(src));
                    // An existing per-door map is reused, so readers keep their earlier entries.
                    ConcurrentHashMap map = new ConcurrentHashMap();
                    if (accessEvent.get(src) != null)
                        map = accessEvent.get(src);
                    TimeOutMsg msg = new TimeOutMsg();
                    msg.time = System.currentTimeMillis();
                    msg.code = AccessMsgCode;
                    if(er.getItems().size()>0){
                        for(int i=0;i<er.getItems().size();i++){
                            Reader r= (Reader) er.getItems().get(i);
                            if (map != null && r.getInterface().equals(interfac)){
                                // Codes 1004 and 1005 are written under both the status_reader key
                                // and the plain reader key. Every other code only updates the
                                // reader key.
                                if (AccessMsgCode.equals("1005") || AccessMsgCode.equals("1004"))
                                    map.put("status_reader" + r.getId(), msg);
                                map.put("reader" + r.getId(), msg);
                                accessEvent.put(src, map);
                                sendMessage(18);
                            }
                        }
                    }
                }
            }
        }

        // Lines with no " id=" attribute, or any line while a notification block is open, are
        // handled as continuation lines. The closing "</Event></Message>" line always goes to the
        // else branch so that a buffered multi-line System event can be completed there.
        if (!message.equals("</Event></Message>") && (message.indexOf(" id=") == -1 || isNotification)) {
            if (isGPSParser)
            {
                gpsLineParser(message,0,null,null);
            }
            else if (isNotification)
            {
                if (!message.contains("<Target"))
                {
                    if(message.contains("<Event")) {
                        if (message.contains("src")) {
                            // " src=\"" is 6 characters, so substring(6) starts at the value. The
                            // other attributes follow the same pattern: " id=\"" 5, " itemid=\""
                            // 9, " srctype=\"" 10, " code=\"" 7.
                            String notificationSrcTmp = message.substring(message.indexOf(" src=")).substring(6);
                            notifyId = notificationSrcTmp.substring(0, notificationSrcTmp.indexOf("\""));
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                                notifyId = srcToSourceId(notifyId);
                                notifyType = "Source";
                            }
                        }
                        if(message.contains(" id=")) {
                            String tempNotifiyType = message.substring(message.indexOf(" id=")).substring(5);
                            tempNotifiyType = tempNotifiyType.substring(0, tempNotifiyType.indexOf("\""));
                            // id="System" sets the type only for non-CMS servers. A later srctype
                            // attribute overrides any type set here.
                            if(tempNotifiyType.equals("System")&&!DataManager.getInstance().getProductInfo().getProduct().equals(ProductInfo.ServerType.CMS)) {
                                notifyType = tempNotifiyType;
                            }
                        }

                        if(message.contains(" srctype="))
                        {
                            String tempnotifyType = message.substring(message.indexOf(" srctype=")).substring(10);
                            tempnotifyType = tempnotifyType.substring(0, tempnotifyType.indexOf("\""));
                            notifyType = tempnotifyType;
                        }

                        // The item id is appended with a comma. For example id "12" with itemid
                        // "3" gives "12,3".
                        if(message.contains(" itemid=")) {
                            String tempnotifyItemId = message.substring(message.indexOf(" itemid=")).substring(9);
                            tempnotifyItemId = tempnotifyItemId.substring(0, tempnotifyItemId.indexOf("\""));
                            notifyId += "," + tempnotifyItemId;
                        }

                    }else if (message.contains("Device type")) {
                        String tempLine = message.substring(0,message.indexOf(">",0));
                        String tempnotifyType = tempLine.substring(tempLine.indexOf(" type=")).substring(7);
                        notifyType = tempnotifyType.substring(0, tempnotifyType.indexOf("\""));
                        tempnotifyType = tempLine.substring(tempLine.indexOf(" id=")).substring(5);
                        notifyId = tempnotifyType.substring(0, tempnotifyType.indexOf("\""));
                        if(message.contains(" itemid=")) {
                            String tempnotifyItemId = tempLine.substring(tempLine.indexOf(" itemid=")).substring(9);
                            tempnotifyItemId = tempnotifyItemId.substring(0, tempnotifyItemId.indexOf("\""));
                            notifyId += "," + tempnotifyItemId;
                        }
                    } else if (isNotifyMarkerTag && message.contains("Source ")) //得到通知位置
                    {
                        String tempLine = message.substring(0,message.indexOf(">",0));
                        String tempnotifyType = null;
                        if(message.contains("type"))
                        {
                            tempnotifyType = tempLine.substring(tempLine.indexOf(" type=")).substring(7);
                            tempnotifyType = tempnotifyType.substring(0, tempnotifyType.indexOf("\""));
                        }
                        // A "Source " line inside a marker sets the notification target, unless
                        // its type is "User".
                        if(tempnotifyType==null||tempnotifyType!=null&&!tempnotifyType.equals("User")) {
                            notifyType = "Source";
                            tempnotifyType = tempLine.substring(tempLine.indexOf(" id=")).substring(5);
                            notifyId = tempnotifyType.substring(0, tempnotifyType.indexOf("\""));
                        }
                    }
                    else if (message.contains("Mark")&&!isNotifyMarkerTag)
                    {
                        isNotifyMarkerTag =true;
                    }
                    else if (message.contains("/Mark"))
                    {
                        isNotifyMarkerTag=false;
                    }
                    else if (!isNotifyMarkerTag && message.contains("Longitude"))
                    {
                        // Example: "<Longitude>121.5</Longitude>" is cut at the first '/' to
                        // "<Longitude>121.5<". The text after '>' and before '<' then gives
                        // "121.5".
                        String tempLine = message.substring(0,message.indexOf("/",0));
                        tempLine = tempLine.substring(tempLine.indexOf(">")).substring(1);
                        notifyLat = tempLine.substring(0,tempLine.indexOf("<"));
                    }
                    else if (!isNotifyMarkerTag && message.contains("Latitude"))
                    {
                        String tempLine = message.substring(0,message.indexOf("/",0));
                        tempLine = tempLine.substring(tempLine.indexOf(">")).substring(1);
                        notifyLng = tempLine.substring(0,tempLine.indexOf("<"));
                    }
                    else if (message.contains("<Item "))//取得notification的device srcid
                    {
                        String tempLine = message.substring(0,message.indexOf(">",0));
                        String tempnotifyId = tempLine.substring(tempLine.indexOf(" id=")).substring(5);
                        notifyId +="," +tempnotifyId.substring(0, tempnotifyId.indexOf("\""));
                    }
                    else if (!isNotifyMarkerTag && message.startsWith("</Event>")) //通知結束
                    {
                        // On page 2 only "Source" notifications are stored, and on page 3 only the
                        // others are. The block is closed below in either case.
                        if((mapPage==2&&notifyType.equals("Source"))||(mapPage==3&&!notifyType.equals("Source")))
                        {
                            TimeOutMsg msg= new TimeOutMsg();
                            msg.time =System.currentTimeMillis();
                            ConcurrentHashMap map = new ConcurrentHashMap();
                            // With no id parsed, the TimeOutMsg's own string form is used as the
                            // key, so the entry is still stored and sent.
                            if(notifyId == null)
                                notifyId = String.valueOf(msg);
                            if (notifacationEvent != null) {
                                if (notifacationEvent.get(notifyType) == null) {
                                    map.put(notifyId, msg);
                                } else {
                                    map = notifacationEvent.get(notifyType);
                                    map.put(notifyId, msg);
                                }
                                notifacationEvent.put(notifyType, map);
                                Bundle bundle = new Bundle();
                                bundle.putString("src", notifyId);
                                bundle.putString("type", notifyType);
                                bundle.putString("lat", notifyLat);
                                bundle.putString("lon", notifyLng);
                                bundle.putLong("timeOutMsg", msg.time);
                                sendMessage(26, bundle);
                            }
                        }
                        // Cleared whether or not the notification was stored, so the next lines go
                        // back to normal parsing.
                        isNotification = false;
                    }//end if
                }//end if(!message.contains("<Target"))
            }//end else if (isNotification)
        }else {
            String srctype = null;
            String id = "";
            if (message.indexOf(" id=") != -1) {
                id = message.substring(message.indexOf(" id=")).substring(5);
                id = id.substring(0, id.indexOf("\""));
            }
            if (message.indexOf("srctype=") != -1) {
                srctype = message.substring(message.indexOf("srctype=")).substring(9);
                srctype = srctype.substring(0, srctype.indexOf("\""));
            }
            // On pages other than 2, every id not handled by a dedicated branch below is parsed
            // here. AccessControl comes here only when srctype is absent or "Camera". Other
            // AccessControl sources go to the door branch.
            if (mapPage != 2 && (!id.equals("NETWORKDIO") && !id.equals("PARK") && !id.equals("DOOR") && (!id.equals("AccessControl") || (srctype==null || srctype.equals("Camera"))) && !id.equals("POS") && !id.equals("NetworkRecovery") && !id.equals("NetworkLoss") && !id.equals("Notification") && !id.equals("LicensePlate") && !id.equals("FaceRecognition"))) {
                int tempFrom = 0;
                // Walks every "<Event" tag on the line. The return when no tag is left ends
                // getMessage itself, so an id that reaches this loop never falls through to the
                // NETWORKDIO, PARK, DOOR or later branches below.
                while (true) {
                    tempFrom = message.indexOf("<Event", tempFrom);
                    if (tempFrom == -1) {
                        return;
                    }
                    String tempLine =message.substring(tempFrom, message.indexOf(">", tempFrom));
                    Log.d("",tempLine);
                    // Moves the search start to this tag's '>' so the next indexOf("<Event") finds
                    // the following tag instead of the same one.
                    tempFrom = message.indexOf(">", tempFrom);
                    id = tempLine.substring(tempLine.indexOf(" id=")).substring(5);
                    id = id.substring(0, id.indexOf("\""));
                    String src = null;
                    if (tempLine.indexOf(" src=") != -1) {
                        src = tempLine.substring(tempLine.indexOf(" src=")).substring(6);
                        src = src.substring(0, src.indexOf("\""));
                        // For CMS and BKS, a "Source:" src is mapped to a device id and every src
                        // is given the "Device:" prefix. Other products keep the src text
                        // unchanged.
                        if(DataManager.getInstance().getProductInfo() != null &&(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)) {
                            if(src.contains("Source")){
                                String sourceSrc = src.replace("Source:","");
                                src = "Device:"+DataManager.getInstance().getDeviceIdToID(Element.StructType.Device.toString() + "," + sourceSrc);
                            }else if(!src.contains("Device:")){
                                src = "Device:" + src;
                            }
                        }
                    }
                    String active = null;
                    if (tempLine.indexOf(" active=") != -1) {
                        active = tempLine.substring(tempLine.indexOf(" active=")).substring(9);
                        active = active.substring(0, active.indexOf("\""));
                    }
                    String port = null;
                    String code = null;
                    if (id != null && id.contains("Motion") && src != null) {
                        Log.e("EventTrace", "active:" + active);
                        changeEventlist(src, id, active, false);
                    } else if (id != null && id.contains("DiskWriteFailure") && src != null) {
                        if (active.equals("on"))
                            cameraDiskWriteFailure.put(src, true);
                        else
                            cameraDiskWriteFailure.put(src, false);
                        changeEventlist(src, id, active, false);
                    } else if (id != null && id.contains("PIR") && src != null) {
                        changeEventlist(src, id, active, false);
                    } else if (id != null && id.contains("DI") && !id.equals("NETWORKDIO") && src != null) {
                        // Only DI ids whose numeric suffix is below 17 update the list. For
                        // example "DI3" passes and "DI17" is ignored.
                        if (Integer.parseInt(id.substring(2)) < 17) {
                            changeEventlist(src, id, active, false);
                        }
                    } else if (id != null && id.contains("AccessControl") && src != null) {
                        // AccessControl from a camera is always forced "on" and timestamped per
                        // src in deviceTimeOutEvent.
                        changeEventlist(src, id, "on", true);
                        ConcurrentHashMap map = new ConcurrentHashMap();
                        TimeOutMsg msg = new TimeOutMsg();
                        msg.time = System.currentTimeMillis();
                        if (deviceTimeOutEvent != null && deviceTimeOutEvent.get(src) != null)
                            map = deviceTimeOutEvent.get(src);
                        map.put(id, msg);
                        deviceTimeOutEvent.put(src, map);
                    } else if (id != null && id.equals("VideoAnalytic") && src != null && tempLine.indexOf(" port=") != -1) {
                        port = tempLine.substring(tempLine.indexOf(" port=")).substring(7);
                        port = port.substring(0, port.indexOf("\""));
                        code = tempLine.substring(tempLine.indexOf(" code=")).substring(7);
                        code = code.substring(0, code.indexOf("\""));
                        // Codes 57, 62 and 63 pass their own active state through. The codes in
                        // the list below are recorded as "on" with a timestamp instead.
                        if (code.equals("57") || code.equals("62") || code.equals("63"))
                            changeEventlist(src, id + "_" + port + "_" + code, active, false);
                        else if (code.equals("41") || code.equals("42") || code.equals("43") || code.equals("44") ||
                                code.equals("45") || code.equals("46") || code.equals("47") || code.equals("48") ||
                                code.equals("50") || code.equals("52") || code.equals("53") || code.equals("55") ||
                                code.equals("66") || code.equals("64") || code.equals("74") || code.equals("79") ||
                                code.equals("80") || code.equals("81")) {
                            // Events whose active is "off" are not recorded. A missing active
                            // counts as on.
                            if (active == null ||(active!=null&&!active.equals("off"))) {
                                // The active value is part of the key. For example port 1, code 41
                                // and active "on" give "VideoAnalytic_1_41_on", and a missing
                                // active gives "VideoAnalytic_1_41_null". The timeout entry below
                                // uses the same key.
                                changeEventlist(src, id + "_" + port + "_" + code + "_" + active, "on", true);
                                ConcurrentHashMap map = new ConcurrentHashMap();
                                TimeOutMsg msg = new TimeOutMsg();
                                msg.time = System.currentTimeMillis();
                                if (deviceTimeOutEvent != null && deviceTimeOutEvent.get(src) != null)
                                    map = deviceTimeOutEvent.get(src);
                                map.put(id + "_" + port + "_" + code + "_" + active, msg);
                                deviceTimeOutEvent.put(src, map);
                            }
                        }

                    } else if (id != null && id.equals("RFIDDetection") && src != null) {
                        port = tempLine.substring(tempLine.indexOf(" port=")).substring(7);
                        port = port.substring(0, port.indexOf("\""));
                        code = tempLine.substring(tempLine.indexOf(" code=")).substring(7);
                        code = code.substring(0, code.indexOf("\""));
                        changeEventlist(src, id + "_" + port + "_" + code + "_" + active, "on", true);
                        ConcurrentHashMap map = new ConcurrentHashMap();
                        TimeOutMsg msg = new TimeOutMsg();
                        msg.time = System.currentTimeMillis();
                        if (deviceTimeOutEvent != null && deviceTimeOutEvent.get(src) != null)
                            map = deviceTimeOutEvent.get(src);
                        map.put(id + "_" + port + "_" + code + "_" + active, msg);
                        deviceTimeOutEvent.put(src, map);

                    } else if (id != null && (id.equals("AudioIn") || id.equals("AudioStatus")) && src != null) {
                        changeEventlist(src, "AudioIn", active, false);
                    } else if (id != null && id.equals("RecordStatus") && src != null && active!=null) {
                        // The record state is true only when the first comma-separated field of
                        // active is "0". For example "0,5" gives true and "1,5" gives false.
                        String[] Content = active.split(",");
                        boolean isNewRecord = false;
                        if (active != null && Content!=null && Content[0].equals("0")) {
                            isNewRecord = true;
                        }
                        // Reports only a change. A first sighting is reported only when the new
                        // value is true.
                        if ((recordStatus.containsKey(src)==false && isNewRecord==true) ||(recordStatus.containsKey(src)==true && recordStatus.get(src).booleanValue() != isNewRecord)) {
                            recordStatus.put(src, isNewRecord);
                            Bundle bundle = new Bundle();
                            bundle.putString("src", src);
                            bundle.putString("lossType", "recordStatus");
                            sendMessage(22, bundle);
                        }
                    } else if (id != null && id.equals("NetworkStatus") && src != null) {
                        // NetworkStatus writes into the same recordStatus map as RecordStatus,
                        // keyed by the same src. Whichever event arrives last decides the stored
                        // value.
                        boolean isNetworkStatus = false;
                        if (active != null && active.equals("off")) {
                            isNetworkStatus = true;
                        }
                        if ((recordStatus.containsKey(src)==false && isNetworkStatus==true) ||(recordStatus.containsKey(src)==true && recordStatus.get(src).booleanValue() != isNetworkStatus)) {
                            recordStatus.put(src, isNetworkStatus);
                            Bundle bundle = new Bundle();
                            bundle.putString("src", src);
                            bundle.putString("lossType", "recordStatus");
                            sendMessage(22, bundle);
                        }
                    } else if (id != null && (id.contains("VideoLoss") || id.contains("VideoRecovery")) && src != null) {
                        if (DeviceHashMap.containsKey(src))
                        {
                            boolean isRecorduing = false;
                            if (id.contains("VideoLoss")) {
                                // VideoLoss marks a source only while recordStatus does not
                                // already hold true for it. VideoRecovery always leaves the value
                                // false.
                                if (recordStatus != null && recordStatus.containsKey(src) && recordStatus.get(src).booleanValue() == true);
                                else
                                    isRecorduing = true;
                            }
                            // Message 22 is sent only when the state changes. A source with no
                            // entry yet is reported only if it goes to true, so an initial false
                            // raises nothing.
                            if ((VideoLoss.containsKey(src)==false && isRecorduing==true) ||(VideoLoss.containsKey(src)==true && VideoLoss.get(src).booleanValue() != isRecorduing)) {
                                VideoLoss.put(src, isRecorduing);
                                Bundle bundle = new Bundle();
                                bundle.putString("src", src);
                                bundle.putString("lossType", "videoLoss");
                                sendMessage(22, bundle);
                            }
                        }
                    } else if (id != null && id.equals("VideoStatus") && src != null) {
                        // VideoStatus is ignored for a source whose recordStatus is true.
                        if (recordStatus == null || !recordStatus.containsKey(src) || !recordStatus.get(src).booleanValue()) {
                            if (DeviceHashMap.containsKey(src)) {
                                boolean isRecorduing = false;
                                port=null;
                                if (tempLine.indexOf(" port=") != -1) {
                                    port = tempLine.substring(tempLine.indexOf(" port=")).substring(7);
                                    port = port.substring(0, port.indexOf("\""));
                                }

                                if (active != null && active.equals("off")) {
                                    if(port==null){
                                        isRecorduing = true;
                                    }else{
                                        // Per-port loss is tracked under src+"_p"+port, for
                                        // example "Device:3_p2". A port that reports anything
                                        // other than "off" has its key removed.
                                        String nowPort = src+ "_p" +port;
                                        checkVideoLoss.put(nowPort,true);
                                    }
                                }else{
                                    String nowPort = src+ "_p" +port;
                                    if(port!=null &&checkVideoLoss.containsKey(nowPort))
                                        checkVideoLoss.remove(nowPort);
                                }
                                // When checkVideoLoss holds any entries, the result for this src
                                // comes only from its own "_p" keys. Any one of them still present
                                // marks the source as lost.
                                if(checkVideoLoss!=null&&checkVideoLoss.size()>0){
                                    int tempCount=0;
                                    for(String CheckKey : checkVideoLoss.keySet()){
                                        if(CheckKey.contains(src+"_p")){
                                            tempCount++;
                                        }
                                    }
                                    if(tempCount >0){
                                        isRecorduing=true;
                                    }else{
                                        isRecorduing=false;
                                    }
                                }
                                if ((VideoLoss.containsKey(src) == false && isRecorduing == true) || (VideoLoss.containsKey(src) == true && VideoLoss.get(src).booleanValue() != isRecorduing)) {
                                    VideoLoss.put(src, isRecorduing);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("src", src);
                                    bundle.putString("lossType", "videoLoss");
                                    sendMessage(22, bundle);
                                }

                            }
                        }
                    }
                }
            }
            // NETWORKDIO lines are walked tag by tag like the loop above. The return when no tag
            // is left ends the method.
            if(mapPage != 2 && id.equals("NETWORKDIO")) {
                int tempFrom = 0;
                while (true) {
                    tempFrom = message.indexOf("<Event", tempFrom);
                    if (tempFrom == -1) {
                        return;
                    }
                    String tempLine = message.substring(tempFrom, message.indexOf(">", tempFrom));
                    tempFrom = message.indexOf(">", tempFrom);
                    id = tempLine.substring(tempLine.indexOf(" id=")).substring(5);
                    id = id.substring(0, id.indexOf("\""));
                    String src = null;
                    if (tempLine.indexOf(" src=") != -1) {
                        src = tempLine.substring(tempLine.indexOf(" src=")).substring(6);
                        src = src.substring(0, src.indexOf("\""));
                    }
                    if (id != null && id.equals("NETWORKDIO") && src != null) {
                        if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                            if(src.contains("Source")){
                                String sourceSrc = src.replace("Source:","");
                                src = "Device:"+DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceSrc);
                            }else{
                                src = "Device:" + src;
                            }
                        }
                        // String concatenation turns a null id lookup into "Device:null". Such an
                        // event is dropped, and the return also ends the whole method.
                        if(src.contains("null"))
                            return;
                        if(DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:",""))).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                            String io = null;
                            if (tempLine.indexOf(" io=") != -1) {
                                io = tempLine.substring(tempLine.indexOf(" io=")).substring(5);
                                io = io.substring(0, io.indexOf("\""));
                            }
                            String port = null;
                            if (tempLine.indexOf(" port=") != -1) {
                                port = tempLine.substring(tempLine.indexOf(" port=")).substring(7);
                                port = port.substring(0, port.indexOf("\""));
                            }
                            String code = null;
                            if (tempLine.indexOf(" code=") != -1) {
                                code = tempLine.substring(tempLine.indexOf(" code=")).substring(7);
                                code = code.substring(0, code.indexOf("\""));
                            }
                            if (networkEvent.get(src) == null) {
                                ConcurrentHashMap map = new ConcurrentHashMap();
                                // Codes other than 2, 3, 4 and 5 are kept per point under io+port.
                                // For example io "1" and port "3" give the key "13". Codes 2 to 5
                                // with no io value are device-wide status. Codes 2 to 5 that do
                                // carry an io value are not stored at all.
                                if(!code.equals("2")&&!code.equals("3")&&!code.equals("4")&&!code.equals("5"))
                                {
                                    map.put(io + port, code);
                                }
                                //如果code =3 or 2 or 4 or 5  io or port是空就是狀態 格式就跟status一樣
                                else if((io==null||(io!=null && io.equals("")))&&(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")))
                                {
                                    map.put("status",code);
                                }
                                networkEvent.put(src, map);
                            } else {
                                ConcurrentHashMap map = new ConcurrentHashMap();
                                map = networkEvent.get(src);
                                if(!code.equals("2")&&!code.equals("3")&&!code.equals("4")&&!code.equals("5"))
                                {
                                    map.put(io + port, code);
                                }
                                else if((io==null||(io!=null && io.equals("")))&&(code.equals("2")||code.equals("3")||code.equals("4")||code.equals("5")))
                                {
                                    String tempStatus = (String) map.get("status");
                                    // The device-wide status is replaced only when none is stored,
                                    // when 4 follows 5, or when 2 or 5 follows 3. Example: stored
                                    // "3" and incoming "4" leaves "3" in place.
                                    if (tempStatus == null || (tempStatus.equals("5") && code.equals("4")) || (tempStatus.equals("3") && (code.equals("2") || code.equals("5")))) {
                                        map.put("status", code);
                                    }
                                }
                                networkEvent.put(src, map);
                            }
                            sendMessage(8);
                        }
                    }
                }
            }else if(mapPage != 2 && id.equals("PARK") && message.indexOf(" itemid=")!=-1) {
                String itemid = null;
                String src = null;
                String code = null;
                if (message.indexOf(" itemid=") != -1) {
                    itemid = message.substring(message.indexOf(" itemid=")).substring(9);
                    itemid = itemid.substring(0, itemid.indexOf("\""));
                }
                if (message.indexOf(" code=") != -1) {
                    code = message.substring(message.indexOf(" code=")).substring(7);
                    code = code.substring(0, code.indexOf("\""));
                }
                if (message.indexOf(" src=") != -1) {
                    src = message.substring(message.indexOf(" src=")).substring(6);
                    src = src.substring(0, src.indexOf("\""));
                }
                if(src!=null) {
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                        if(src.contains("Source")){
                            String sourceSrc = src.replace("Source:","");
                            src = "Device:"+DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceSrc);
                        }else{
                            src = "Device:" + src;
                        }
                    }
                    if (DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:",""))).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                        Park pk = (Park) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:",""));
                        long time = System.currentTimeMillis();
                        // In Mode1 only code 101 is recorded, as a timestamped station entry. The
                        // return skips the Mode2 handling and ends getMessage.
                        if (pk != null && pk.getMode().equals("Mode1") && code.equals("101")) {
                            ConcurrentHashMap map;
                            if (parkTimeOutEvent.get(src) != null)
                                map = parkTimeOutEvent.get(src);
                            else
                                map = new ConcurrentHashMap();
                            TimeOutMsg msg = new TimeOutMsg();
                            msg.code = code;
                            msg.time = time;
                            map.put("station" + itemid, msg);
                            parkTimeOutEvent.put(src, map);
                            sendMessage(28);
                            return;
                        }
                        // Mode2 keeps the latest code per station, keyed "station"+itemid.
                        if(pk != null && pk.getMode().equals("Mode2"))
                        {
                            if (parkEvent.get(src) == null) {
                                ConcurrentHashMap map = new ConcurrentHashMap();
                                map.put("station" + itemid,code);
                                parkEvent.put(src, map);
                            } else {
                                ConcurrentHashMap map = new ConcurrentHashMap();
                                map = parkEvent.get(src);
                                map.put("station" + itemid,code);
                                parkEvent.put(src, map);
                            }
                            sendMessage(9);
                        }
                    }
                }
            }
            else if(mapPage != 2 && (id.equals("AccessControl")||id.equals("DOOR")))
            {
                String type = null;
                String itemid = null;
                String src = null;
                String code = null;
                if (message.indexOf(" itemid=") != -1) {
                    itemid = message.substring(message.indexOf(" itemid=")).substring(9);
                    itemid = itemid.substring(0, itemid.indexOf("\""));
                }
                if (message.indexOf(" code=") != -1) {
                    code = message.substring(message.indexOf(" code=")).substring(7);
                    code = code.substring(0, code.indexOf("\""));
                    AccessMsgCode = code;
                }
                if (message.indexOf(" src=") != -1) {
                    src = message.substring(message.indexOf(" src=")).substring(6);
                    src = src.substring(0, src.indexOf("\""));
                    AccessMsgSrc = src;
                }
                if (message.indexOf(" type=") != -1) {
                    type = message.substring(message.indexOf(" type=")).substring(7);
                    type = type.substring(0, type.indexOf("\""));
                }
                // An access line with no itemid and type "Event" opens the Interface lookup for
                // the lines that follow.
                if(itemid == null&&type.equals("Event")) {
                    isAccessEvent = true;
                }
                if(src!=null) {
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                        if(src.contains("Source")){
                            String sourceSrc = src.replace("Source:","");
                            src = "Device:"+DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceSrc);
                        }else{
                            src = "Device:" + src;
                        }
                    }
                    long time = System.currentTimeMillis();
                    if (DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:",""))).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                        //doorevent
                        if (accessEvent.get(src) == null) {
                            ConcurrentHashMap map = new ConcurrentHashMap();
                            TimeOutMsg msg = new TimeOutMsg();
                            msg.code=code;
                            msg.time = time;
                            // Key choice: with an itemid, codes other than 1002, 1003, 1004, 1005,
                            // 4 and 5 go under "reader"+itemid, and 1004 or 1005 go under
                            // "status_reader"+itemid. Codes 1002, 1003, 4 and 5 go under the
                            // door-wide "status" key.
                            if(itemid!=null&&!code.equals("1002")&&!code.equals("1003")&&!code.equals("1004")&&!code.equals("1005")&&!code.equals("4")&&!code.equals("5"))
                                map.put("reader" + itemid,msg);
                            else if(itemid!=null&&(code.equals("1004")||code.equals("1005")))
                                map.put("status_reader" + itemid,msg);
                            else if(code.equals("1002")||code.equals("1003")||code.equals("4")||code.equals("5")) {
                                map.put("status",msg);
                            }
                            // A 1004 or 1005 event without itemid is not stored here. It is stored
                            // once the following Interface line names the reader, via the
                            // isAccessEvent path above.
                            if(itemid!=null||(!code.equals("1004")&&!code.equals("1005")))
                                accessEvent.put(src,map);
                        } else {
                            ConcurrentHashMap map = new ConcurrentHashMap();
                            TimeOutMsg msg = new TimeOutMsg();
                            msg.code=code;
                            msg.time = time;
                            map = accessEvent.get(src);
                            if(itemid!=null&&!code.equals("1002")&&!code.equals("1003")&&!code.equals("1004")&&!code.equals("1005")&&!code.equals("4")&&!code.equals("5"))
                                map.put("reader" + itemid,msg);
                            else if(itemid!=null&&(code.equals("1004")||code.equals("1005")))
                                map.put("status_reader" + itemid,msg);
                            else if(code.equals("1002")||code.equals("1003")||code.equals("4")||code.equals("5")) {
                                TimeOutMsg tempStatus = (TimeOutMsg) map.get("status");
                                // The door status is replaced only when none is stored, when 4
                                // follows 5, or when 1002 follows 1003. Any other status code is
                                // dropped while one is already held.
                                if (tempStatus == null || (tempStatus.code.equals("5") && code.equals("4")) || (tempStatus.code.equals("1003") && code.equals("1002"))) {
                                    map.put("status",msg);
                                }
                            }
                            if(itemid!=null||(!code.equals("1004")&&!code.equals("1005")))
                                accessEvent.put(src,map);
                        }
                        sendMessage(18);
                    }
                }
            }else if(mapPage != 2 && id.equals("LicensePlate"))
            {
                String type = null;
                String itemid = null;
                String src = null;
                String code = null;
                if (message.indexOf(" itemid=") != -1) {
                    itemid = message.substring(message.indexOf(" itemid=")).substring(9);
                    itemid = itemid.substring(0, itemid.indexOf("\""));
                }
                if (message.indexOf(" code=") != -1) {
                    code = message.substring(message.indexOf(" code=")).substring(7);
                    code = code.substring(0, code.indexOf("\""));
                }
                if (message.indexOf(" srctype=") != -1) {
                    srctype = message.substring(message.indexOf(" srctype=")).substring(10);
                    srctype = srctype.substring(0, srctype.indexOf("\""));
                }
                if (message.indexOf(" src=") != -1) {
                    src = message.substring(message.indexOf(" src=")).substring(6);
                    src = src.substring(0, src.indexOf("\""));
                }
                if (message.indexOf(" type=") != -1) {
                    type = message.substring(message.indexOf(" type=")).substring(7);
                    type = type.substring(0, type.indexOf("\""));
                }
                if(src!=null) {
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                        if(src.contains("Source")){
                            String sourceSrc = src.replace("Source:","");
                            src = "Device:"+DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceSrc);
                        }else{
                            src = "Device:" + src;
                        }
                    }
                    long time = System.currentTimeMillis();
                    if ((DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:",""))).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) ||
                            (DataManager.getInstance().getDeviceConfig().get(src.replace("Device:","")) != null && ((Device) DataManager.getInstance().getDeviceConfig().get(src.replace("Device:",""))).getStructType() == Element.StructType.Device)) {
                        Log.e("EventTrace","code:" + code);
                        // Only codes 100 to 103 are handled. Each event replaces the stored
                        // plateEvent entry for its src and is sent as message 32. A camera source
                        // also gets a timed event-list entry keyed by the code.
                        if (code.equals("100") || code.equals("101")|| code.equals("102") || code.equals("103")) {
                            //licensePlate or FaceRecognition event
                            TimeOutMsg msg = new TimeOutMsg();
                            msg.time = time;
                            msg.code = code;
                            if (plateEvent.get(src) == null) {
                                plateEvent.put(src, msg);
                                Bundle bundle = new Bundle();
                                bundle.putString("src", src);
                                bundle.putString("code", code);
                                sendMessage(32, bundle);
                                if (srctype != null && srctype.equals("Camera"))
                                {
                                    changeEventlist(src, code, "on", true);
                                    ConcurrentHashMap map = new ConcurrentHashMap();
                                    TimeOutMsg msg2 = new TimeOutMsg();
                                    msg2.time = System.currentTimeMillis();
                                    if (deviceTimeOutEvent != null && deviceTimeOutEvent.get(src) != null)
                                        map = deviceTimeOutEvent.get(src);
                                    map.put(code, msg2);
                                    deviceTimeOutEvent.put(src, map);
                                }

                            } else {
                                plateEvent.put(src, msg);
                                Bundle bundle = new Bundle();
                                bundle.putString("src", src);
                                bundle.putString("code", code);
                                sendMessage(32, bundle);

                                if (srctype != null && srctype.equals("Camera"))
                                {
                                    changeEventlist(src, code, "on", true);
                                    ConcurrentHashMap map = new ConcurrentHashMap();
                                    TimeOutMsg msg2 = new TimeOutMsg();
                                    msg2.time = System.currentTimeMillis();
                                    if (deviceTimeOutEvent != null && deviceTimeOutEvent.get(src) != null)
                                        map = deviceTimeOutEvent.get(src);
                                    map.put(code, msg2);
                                    deviceTimeOutEvent.put(src, map);
                                }
                            }
                        }
                    }
                }
            }else if(mapPage != 2 && id.equals("FaceRecognition"))
            {
                String type = null;
                String itemid = null;
                String src = null;
                String code = null;
                if (message.indexOf(" itemid=") != -1) {
                    itemid = message.substring(message.indexOf(" itemid=")).substring(9);
                    itemid = itemid.substring(0, itemid.indexOf("\""));
                }
                if (message.indexOf(" code=") != -1) {
                    code = message.substring(message.indexOf(" code=")).substring(7);
                    code = code.substring(0, code.indexOf("\""));
                }
                if (message.indexOf(" srctype=") != -1) {
                    srctype = message.substring(message.indexOf(" srctype=")).substring(10);
                    srctype = srctype.substring(0, srctype.indexOf("\""));
                }
                if (message.indexOf(" src=") != -1) {
                    src = message.substring(message.indexOf(" src=")).substring(6);
                    src = src.substring(0, src.indexOf("\""));
                }
                if (message.indexOf(" type=") != -1) {
                    type = message.substring(message.indexOf(" type=")).substring(7);
                    type = type.substring(0, type.indexOf("\""));
                }
                // The type attribute is expected on every FaceRecognition line that has a src.
                if (src!=null && type.equals("Event")) {
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                        if(src.contains("Source")){
                            String sourceSrc = src.replace("Source:","");
                            src = "Device:"+DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceSrc);
                        }else{
                            src = "Device:" + src;
                        }
                    }
                    long time = System.currentTimeMillis();
                    // FaceRecognition also accepts codes 4 and 5, and it does not update
                    // plateEvent.
                    if (((DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && ((ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:",""))).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) ||
                            (DataManager.getInstance().getDeviceConfig().get(src.replace("Device:","")) != null && ((Device) DataManager.getInstance().getDeviceConfig().get(src.replace("Device:",""))).getStructType() == Element.StructType.Device)) && (code.equals("100") || code.equals("101")|| code.equals("102") || code.equals("103") || code.equals("4") || code.equals("5"))) {
                        //licensePlate or FaceRecognition event
                        TimeOutMsg msg = new TimeOutMsg();
                        msg.time = time;
                        msg.code = code;
                        Bundle bundle = new Bundle();
                        bundle.putString("src", src);
                        bundle.putString("code", code);
                        sendMessage(32,bundle);
                        if (srctype != null && srctype.equals("Camera"))
                        {
                            changeEventlist(src, code, "on", true);
                            ConcurrentHashMap map = new ConcurrentHashMap();
                            TimeOutMsg msg2 = new TimeOutMsg();
                            msg2.time = System.currentTimeMillis();
                            if (deviceTimeOutEvent != null && deviceTimeOutEvent.get(src) != null)
                                map = deviceTimeOutEvent.get(src);
                            map.put(code, msg2);
                            deviceTimeOutEvent.put(src, map);
                        }
                    }
                }
            }else if(id.equals("Notification"))
            {
                notificationSrc = null;
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                    if (message.contains("src")) {
                        notificationSrc = message.substring(message.indexOf(" src=")).substring(6);
                        notificationSrc = notificationSrc.substring(0, notificationSrc.indexOf("\""));
                    }
                }
                // For CMS and BKS, a notification whose src contains "Source:" does not start a
                // notification block. Otherwise the block opens with cleared coordinates and the
                // default type "Notify".
                if (notificationSrc==null || !notificationSrc.contains("Source:"))
                {
                    isNotification = true;
                    notifyLat =null;
                    notifyLng =null;
                    notifyType = "Notify";
                }
            }else if(mapPage == 2&& (id.equals("System") || message.equals("</Event></Message>")) )
            {
                String src = "self";
                if ( (message.indexOf(" src=\"Source:") != -1)|| message.equals("</Event></Message>")) {
                    if( message.equals("</Event></Message>"))
                    {
                        messageLine = messageLine.concat(message);
                        message = messageLine;
                    }else {
                        messageLine = messageLine.concat(message);
                    }
                    // An empty src marks a buffered event for a source. "self" is kept only for
                    // server events that have no Source: src and fit on one line.
                    src = "";
                }
                String code = "";
                if (message.indexOf(" code=") != -1)
                {
                    // id keeps the text after code=, it is stored as the server state below
                    id = message.substring(message.indexOf("code=")).substring(6);
                    code = id.substring(0, id.indexOf("\""));
                }
                // Code 106 empties the buffer.
                if(code.equals("106"))
                {
                    Log.d("SysEvent","Scan Raw Database");
                    messageLine = "";
                }
                //時間倒退
                if(code.equals("102") || code.equals("106"))
                {
                    if (message.indexOf(" src=\"Source:") != -1) {
                        String tempLine = message.substring(message.indexOf(" src=\"Source:")).substring(13);
                        Bundle bundle = new Bundle();
                        bundle.putString("src", tempLine.substring(0, tempLine.indexOf("\"")));
                        bundle.putBoolean("isNotifyOn",false);
                        bundle.putBoolean("removieEvent",false);
                        bundle.putString("type", "Timebackward");
                        sendMessage(23, bundle);
                        Log.d("SysEvent", "Timebackward");
                    }else if (message.indexOf(" src=") == -1)
                    {
                        if (SourceEvent != null  ) {
                            isSelfEventOn = true;
                                SourceEvent.put("server", id);
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "Timebackward");
                                sendMessage(25, bundle);
                                // This local Handler on the main looper shadows the handler field.
                                // After 10000 ms it clears isSelfEventOn and sends "normal" as
                                // message 25.
                                Handler handler = new Handler(getMainLooper());
                                //10秒後恢復normal
                                handler.postDelayed(new Runnable() {

                                    public void run() {
                                        isSelfEventOn=false;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("type", "normal");
                                        sendMessage(25, bundle);
                                    }
                                }, 10000);
                        }
                    }
                    messageLine = "";
                }
                else if (messageLine.endsWith("</Event></Message>") || src.equals("self") ) //對於server才需要判斷是不是最後一行 因為可能會是event或單純
                {
                    if (messageLine.contains(" src=\"Source:")) {
                        // "Source:" is 7 characters long, so the source id starts right after it.
                        String tempLine = message.substring(message.indexOf("Source:")).substring(7);
                        src = tempLine.substring(0, tempLine.indexOf("\""));
                    }
                    Serializer serializer = new Persister();
                    try {
                        // Any parse failure, or a missing field in a parsed event, is caught and
                        // printed. messageLine is still cleared afterwards, so a bad message never
                        // blocks the next one.
                        MessageModel msg = serializer.read(MessageModel.class, new StringReader(message));
                        for (MessageModel.Events events : msg.event) {
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("src", src);
                            bundle2.putBoolean("isNotifyOn",false);
                            if (events.code.equals("100") || events.code.equals("200") || events.code.equals("300"))
                            {
                                bundle2.putString("type", "CpuLimitExceeded");
                                // The CPU slots 0, 1 and 2 stand for codes 100, 200 and 300. A
                                // source is on while any slot is true.
                                if (cpuEventList.containsKey(src))
                                {
                                    Boolean[] cpuList = cpuEventList.get(src);
                                    if (events.active.equals("on")) {
                                        if (events.code.equals("100"))
                                            cpuList[0] = true;
                                        if (events.code.equals("200"))
                                            cpuList[1] = true;
                                        if (events.code.equals("300"))
                                            cpuList[2] = true;
                                    } else {
                                        if (events.code.equals("100"))
                                            cpuList[0] = false;
                                        if (events.code.equals("200"))
                                            cpuList[1] = false;
                                        if (events.code.equals("300"))
                                            cpuList[2] = false;
                                    }
                                    cpuEventList.put(src, cpuList);
                                    //判斷哪一個為false，當=true就記錄直到沒有true時才記錄false做更新
                                    for (int i = 0; i < cpuList.length; i++) {
                                        if (cpuList[i]) {
                                            isCPUEventOn.put(src, true);
                                            if (src.equals("self")) {
                                                sendMessage(25, bundle2);
                                            } else {
                                                sendMessage(23, bundle2);
                                            }
                                            break;
                                        } else if (isCPUEventOn.containsKey(src) && i == cpuList.length - 1 && isCPUEventOn.get(src).booleanValue()) {
                                            isCPUEventOn.put(src, false);
                                            bundle2.putBoolean("removieEvent",true);
                                            if (src.equals("self")) {
                                                sendMessage(25, bundle2);
                                            } else
                                                sendMessage(23, bundle2);
                                        }
                                    }
                                } else {
                                    cpuEventList.put(src, new Boolean[]{false, false, false});
                                }
                                Log.d("SysEvent", "src : " + src + "Cpu Limit Exceeded : " + events.active);
                            }
                            else if (events.code.equals("103") || events.code.equals("203") || events.code.equals("303"))
                            {
                                bundle2.putString("type", "MemoryLimitExceeded");
                                if (memoryEventList.containsKey(src))
                                {
                                    Boolean[] memoryList = memoryEventList.get(src);
                                    if (events.active.equals("on")) {
                                        if (events.code.equals("103"))
                                            memoryList[0] = true;
                                        if (events.code.equals("203"))
                                            memoryList[1] = true;
                                        if (events.code.equals("303"))
                                            memoryList[2] = true;
                                    } else {
                                        if (events.code.equals("103"))
                                            memoryList[0] = false;
                                        if (events.code.equals("203"))
                                            memoryList[1] = false;
                                        if (events.code.equals("303"))
                                            memoryList[2] = false;
                                    }
                                    //判斷哪一個為false，當=true就記錄直到沒有true時才記錄false做更新
                                    for (int i = 0; i < memoryList.length; i++) {
                                        if (memoryList[i]) {
                                            isMemoryEventOn.put(src, true);
                                            if (src.equals("self")) {
                                                sendMessage(25, bundle2);
                                            } else {
                                                sendMessage(23, bundle2);
                                            }
                                            break;
                                        } else if (isMemoryEventOn.containsKey(src) && i == memoryList.length - 1 && isMemoryEventOn.get(src).booleanValue()) {
                                            isMemoryEventOn.put(src, false);
                                            bundle2.putBoolean("removieEvent",true);
                                            if (src.equals("self")) {
                                                sendMessage(25, bundle2);
                                            } else
                                                sendMessage(23, bundle2);
                                        }
                                    }
                                } else {
                                    memoryEventList.put(src, new Boolean[]{false, false, false});
                                }
                                Log.d("SysEvent", "src : " + src + "Memory Limit Exceeded : " + events.active);
                            }
                            else if (events.code.equals("104") )
                            {
                                if (networkSendEventList.containsKey(src)){
                                    HashMap<String,String> networkList = networkSendEventList.get(src);
                                    // Send-limit state is kept per interface name. The source
                                    // counts as on while any name is still "on".
                                    networkList.put(events.name,events.active);
                                    networkSendEventList.put(src,networkList);
                                }else
                                {
                                    HashMap<String,String> networkList = new HashMap();
                                    networkList.put(events.name,events.active);
                                    networkSendEventList.put(src,networkList);
                                }
                                bundle2.putString("type", "NetworkSendLimitExceeded");
                                for (String active :networkSendEventList.get(src).values()) {
                                    if (active.equals("on")) {
                                        isNetworkSendEventOn.put(src, true);
                                        break;
                                    } else{
                                        isNetworkSendEventOn.put(src, false);
                                    }
                                }
                                // When no name is "on", the bundle asks for removal. The message
                                // is sent either way.
                                if (isNetworkSendEventOn.containsKey(src) && !isNetworkSendEventOn.get(src).booleanValue())
                                        bundle2.putBoolean("removieEvent", true);
                                if (src.equals("self")) {
                                    sendMessage(25, bundle2);
                                } else {
                                    sendMessage(23, bundle2);
                                }
                                Log.d("SysEvent", "src : " + src + "NetworkSendLimitExceeded : " + events.active);
                            }
                            else if (events.code.equals("105") )
                            {
                                if (networkReceiveEventList.containsKey(src)){
                                    HashMap<String,String> networkList = networkReceiveEventList.get(src);
                                    networkList.put(events.name,events.active);
                                    networkReceiveEventList.put(src,networkList);
                                }else
                                {
                                    HashMap<String,String> networkList = new HashMap();
                                    networkList.put(events.name,events.active);
                                    networkReceiveEventList.put(src,networkList);
                                }
                                bundle2.putString("type", "NetworkReceiveLimitExceeded");
                                for (String active :networkReceiveEventList.get(src).values()) {
                                    if (active.equals("on")) {
                                        isNetworkReceiveEventOn.put(src, true);
                                        break;
                                    } else{
                                        isNetworkReceiveEventOn.put(src, false);
                                    }
                                }

                                // When no name is "on", the bundle asks for removal. The message
                                // is sent either way.
                                if (isNetworkReceiveEventOn.containsKey(src) && !isNetworkReceiveEventOn.get(src).booleanValue())
                                    bundle2.putBoolean("removieEvent", true);
                                if (src.equals("self")) {
                                    sendMessage(25, bundle2);
                                } else {
                                    sendMessage(23, bundle2);
                                }
                                Log.d("SysEvent", "src : " + src + "NetworkReceiveLimitExceeded : " + events.active);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    messageLine = "";
                }
            }
            else if(mapPage != 2 && id.equals("POS"))
            {
                String src = null;
                String code = null;
                String tempLine ;
                tempLine = message.substring(message.indexOf("code=")).substring(6);
                code = tempLine.substring(0,tempLine.indexOf("\""));
                if(message.contains("src"))
                {
                    tempLine = message.substring(message.indexOf(" src=")).substring(6);
                    src = tempLine.substring(0,tempLine.indexOf("\""));
                }
                else {
                    return;
                }
                long time = System.currentTimeMillis();
                if(code.equals("1108")||code.equals("1109")
                        ||code.equals("1112")
                        ||code.equals("1202")
                        ||code.equals("1351")
                        ||code.equals("1352")
                        ||code.equals("1312")
                        ||code.equals("1002")
                        ||code.equals("1003"))
                {
                    TimeOutMsg msg= new TimeOutMsg();
                    msg.time =time;
                    msg.code =code;
                    // Only the codes listed above are tracked. Each accepted code replaces the
                    // stored entry for its src and is forwarded as message 27.
                    if(posEvent.get(src) == null){
                        posEvent.put(src,msg);

                        Bundle bundle2 = new Bundle();
                        bundle2.putString("src", src);
                        bundle2.putString("code", code);
                        sendMessage(27, bundle2);

                    }else if(posEvent.get(src).code.equals("1003")&&code.equals("1002")||!posEvent.get(src).code.equals("1003")){
                        posEvent.put(src,msg);

                        Bundle bundle2 = new Bundle();
                        bundle2.putString("src", src);
                        bundle2.putString("code", code);
                        sendMessage(27, bundle2);
                    }
                }
            }
            else if(mapPage == 2 && id.equals("GPS") )
            {
                // Opens GPS mode. Later lines without an id are sent to gpsLineParser until it
                // sees "</Event>". The opening line itself is parsed right away, with the code or
                // command read from it.
                isGPSParser = true;
                if(message.indexOf(" src=\"Source:") != -1){
                    String tempLine = message.substring(message.indexOf(" src=\"Source:")).substring(13);
                    messageSourceID = tempLine.substring(0,tempLine.indexOf("\""));
                    String code = null,command =null;
                    if(message.indexOf(" code=")!=-1)
                    {
                        tempLine = message.substring(message.indexOf(" code=")).substring(7);
                        code = tempLine.substring(0,tempLine.indexOf("\""));
                    }
                    else if(message.indexOf(" command=")!=-1)
                    {
                        tempLine = message.substring(message.indexOf(" command=")).substring(10);
                        command = tempLine.substring(0,tempLine.indexOf("\""));
                    }
                    gpsLineParser(message,0,code,command);
                }
            }
            else if(mapPage == 2 && (id.equals("DiskAvailable") || id.equals("DiskFull") || id.equals("NoDisk") || id.equals("NetworkRecovery") || id.equals("NetworkLoss") || id.equals("DiskSmartBad") || id.equals("DiskSmartPass") || id.equals("DiskUnknowFileSystem") || id.equals("DiskWriteFailure")  ))
            {
                String src =null;
                int msgId=-1;
                // A source event reads its id from the "source=\"" attribute (8 characters) and
                // reports as message 23. An event with no src at all is the server's own, reported
                // as message 25.
                if(message.contains(" src=\"Source:")){
                    src = message.substring(message.indexOf("source=\"")).substring(8);
                    src = src.substring(0,src.indexOf("\""));
                    msgId =23;
                }else if (message.contains("src=")==false)
                {
                    src = "self";
                    msgId =25;
                }
                Bundle bundle2 = new Bundle();
                bundle2.putString("src", src);
                bundle2.putString("type",id);
                bundle2.putBoolean("isNotifyOn",false);
                switch (id){
                    case "DiskAvailable"://磁碟已回復
                        // DiskAvailable is reported only when a disk problem was flagged for this
                        // src. This avoids a recovery message without a prior failure.
                        if(isDiskStatusOn.containsKey(src) && isDiskStatusOn.get(src).booleanValue())
                        {
                            isDiskStatusOn.put(src,false);
                            sendMessage(msgId, bundle2);
                        }
                        break;
                    case "DiskFull"://磁碟已全滿
                        bundle2.putString("type",id);
                        isDiskStatusOn.put(src,true);
                        sendMessage(msgId, bundle2);
                        break;
                    case "NoDisk"://磁碟已移除
                    // These three ids are all reported with the type "NoDisk".
                    case "DiskWriteFailure"://磁碟寫入失敗
                    case "DiskUnknowFileSystem"://未知檔案系統
                        bundle2.putString("type","NoDisk");
                        isDiskStatusOn.put(src,true);
                        sendMessage(msgId, bundle2);
                        break;
                    case "DiskSmartPass":
                        isDiskSmartFail.put(src,false);
                        sendMessage(msgId, bundle2);
                        break;
                    case "DiskSmartBad":
                        bundle2.putString("type",id);
                        isDiskSmartFail.put(src,true);
                        sendMessage(msgId, bundle2);
                        break;
                    case "NetworkRecovery":
                        // NetworkRecovery is reported only after a recorded NetworkLoss for the
                        // same src.
                        if(isNetworkLoss.containsKey(src) && isNetworkLoss.get(src).booleanValue())
                        {
                            isNetworkLoss.put(src,false);
                            sendMessage(msgId, bundle2);
                        }
                        break;
                    case "NetworkLoss":
                        isNetworkLoss.put(src,true);
                        sendMessage(msgId, bundle2);
                        break;
                }
                Log.d("SysEvent", "src : " + src + id);
            }else if(mapPage == 3 && (id.equals("NetworkRecovery") || id.equals("NetworkLoss")))//記錄是否有rec unrec的item
            {
                // On page 3 a Source network event is forwarded as message 24. For a known device,
                // NetworkLoss instead sets its recordStatus to true and NetworkRecovery sets it to
                // false, and message 22 is sent only when the value changes.
                if(message.indexOf(" src=\"Source:") != -1) {

                    String tempLine = message.substring(message.indexOf(" src=\"Source:")).substring(13);
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("src", tempLine.substring(0,tempLine.indexOf("\"")));
                    bundle3.putString("type",id);
                    sendMessage(24, bundle3);
                }else{
                    String tempLine = message.substring(message.indexOf(" src=")).substring(6);
                    String tsrc = tempLine.substring(0,tempLine.indexOf("\""));
                    if (DeviceHashMap.containsKey(tsrc))
                    {
                        boolean isRecorduing = false;
                        if (id != null && id.equals("NetworkLoss"))
                            isRecorduing = true;
                        if ((recordStatus.containsKey(tsrc)==false && isRecorduing==true) ||(recordStatus.containsKey(tsrc)==true && recordStatus.get(tsrc).booleanValue() != isRecorduing)) {
                            recordStatus.put(tsrc, isRecorduing);
                            Bundle bundle = new Bundle();
                            bundle.putString("src", tsrc);
                            bundle.putString("lossType", "recordStatus");
                            sendMessage(22, bundle);
                        }
                    }
                }
            }
        }
    }
    /**
     * Tags are consumed in a fixed order: PositionState, Latitude, NorthOrSouth, Longitude,
     * EastOrWest. tempLine is cut forward after each one, so a tag placed before one already
     * consumed is not found. Values persist in fields, so an event can arrive over several lines.
     */
    private void gpsLineParser(String message, int tempFrom, String code,String command){
        String tempLine = message;
        if(tempLine.indexOf("<PositionState>") != -1) {
            tempLine = tempLine.substring(tempLine.indexOf("<PositionState>") + "<PositionState>".length());
            PositionState = tempLine.substring(0, tempLine.indexOf("</PositionState>"));
        }
        if(tempLine.indexOf("<Latitude>") != -1) {
            tempLine = tempLine.substring(tempLine.indexOf("<Latitude>") + "<Latitude>".length());
            lat = Double.parseDouble(tempLine.substring(0, tempLine.indexOf("</Latitude>")));
        }
        if(tempLine.indexOf("<NorthOrSouth>") != -1) {
            tempLine = tempLine.substring(tempLine.indexOf("<NorthOrSouth>") + "<NorthOrSouth>".length());
            NorthOrSouth = tempLine.substring(0,tempLine.indexOf("</NorthOrSouth>"));
        }
        if(tempLine.indexOf("<Longitude>") != -1) {
            tempLine = tempLine.substring(tempLine.indexOf("<Longitude>") + "<Longitude>".length());
            lng = Double.parseDouble(tempLine.substring(0, tempLine.indexOf("</Longitude>")));
        }
        if(tempLine.indexOf("<EastOrWest>") != -1) {
            tempLine = tempLine.substring(tempLine.indexOf("<EastOrWest>") + "<EastOrWest>".length());
            EastOrWest = tempLine.substring(0,tempLine.indexOf("</EastOrWest>"));
        }
        if(tempLine.indexOf("</Event>") != -1) {
            isGPSParser = false;
            // A position is sent only when a source id and both coordinates are present. Otherwise
            // GPS mode just ends.
            if (messageSourceID != null && lat !=null && lng !=null) {
                double[] position = new double[]{lat, lng};
                // && binds tighter than ||. Code 101 or command GPGGA means NMEA conversion, codes
                // 105 or 106 mean a hemisphere check, and anything else is used as is.
                if (code != null && code.equals("101") || command != null && command.equals("GPGGA")) {
                    double[] temp = changeNMEAToWGS84(position,NorthOrSouth,EastOrWest);
                    messagePosition = new LatLng(temp[0], temp[1]);
                } else if (code != null && (code.equals("105") || code.equals("106"))) {
                    messagePosition = checklatlon(new LatLng(lat, lng),NorthOrSouth,EastOrWest);
                } else
                    messagePosition = new LatLng(lat, lng);

                handler.setSourceId(messageSourceID);
                handler.setLatLng(messagePosition);
                Bundle bundle2 = new Bundle();
                bundle2.putString("PositionState",PositionState);
                sendMessage(10, bundle2);
                // Only the source and coordinates are reset. PositionState and both hemispheres
                // carry over to the next event unless it sends them again.
                messageSourceID = null;
                lat = null;
                lng = null;
            }
        }
    }
}
