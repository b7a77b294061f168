/*
 * Draws a timeline panel of recordings, events and bookmarks for one element, fetched from the
 * server through XML actions. setParameter picks the camera behind the element, and updateTrack
 * builds a search URL for the element's type and starts it on xmlHandler with this panel as
 * listener. onFinished stores each result, may chain a linked-camera track query and a bookmark
 * query, then calls setData and postInvalidate. On ZNR products, upDateZnrTrack and the
 * DeviceSearchTrack branch of onFinished keep per-second Recording/Motion/DI byte arrays in
 * camTrcakData instead. Track maps and painting share the eventData lock, and bookmarks use the
 * bookmarkList lock.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.ZnrUtil;
import acti.data.struct.Bookmark;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.TrackEvent;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.tool.listener.BlueLineClickListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.SearchBookmarkAction;
import acti.xml.action.SearchTrackAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrDeviceSearchTrackAction;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.MotionEvent;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerTimePanel extends TimePanel implements OnActionFinishedListener {

    /**
     * Camera whose track and bookmarks are queried, set in setParameter only when the display mode
     * is Camera; the linked-camera and bookmark branches of onFinished read it.
     */
    private Device device;
    /**
     * Toggles the two-pass query for a non-camera element shown in Camera mode: true while the
     * linked camera's track is being fetched, reset after bookmarks are requested. setData also
     * treats a true value as a plain device track.
     */
    private boolean isLinkedDevice;
    /**
     * Last successful SearchTrack result, keyed by category ("Record", "Motion", "DI",
     * "TimeTrack", ...), with each value a string that setTrackData splits on "-".
     */
    private HashMap<String, String> trackData;
    /**
     * ZNR per-second flags keyed "Recording", "DI" and "Motion"; index i is second startTime/1000
     * + i of the visible window, and each byte is 0 or 1.
     */
    private HashMap<String, byte[]> camTrcakData;
    /**
     * The element's own track result, held while the linked camera's track is fetched so its
     * "TimeTrack" entry can be copied into the camera's result.
     */
    private HashMap<String, String> extendedDevicetrackData;
    private BookmarkDetailDialogFragment dialog;
    private BookmarkListDialog listdialog;
    private Context context;

    public ServerTimePanel(Context context, int width, BlueLineClickListener blueLineClickListener) {
        super(context, width, blueLineClickListener);
        this.context = context;
        // Created up front so onSingleTapUp can call isVisible before any bookmark has been
        // tapped; a tap on one bookmark replaces it with a new instance.
        dialog = new BookmarkDetailDialogFragment();
        // One list dialog is reused for every multi-bookmark tap and is dismissed in stop.
        listdialog = new BookmarkListDialog(context, null, null);
    }

    @Override
    public void setParameter(final String account, final String password, final String ip, final String port,
                             final String deviceId, final Element element, final String channel, final ProductInfo.ServerType serverType, final DisplayMode displayMode) {
        super.setParameter(account, password, ip, port, deviceId, element, channel, serverType, displayMode);
        // Only Camera mode needs a device. Extended devices, items and POS elements take the id of
        // their first linked device, so those elements are expected to have at least one.
        if (displayMode == DisplayMode.Camera) {
            // Linked elements use the first linked camera
            String id = "";
            if (element.getStructType() == Element.StructType.ExtendedDevice) {
                id = ((ExtendedDevice) element).getLinkedDevices().get(0).id;
            } else if (element.getStructType() == Element.StructType.Item) {
                id = ((Item) element).getLinkedDevices().get(0).id;
            } else if (element.getStructType() == Element.StructType.POS) {
                id = ((POS) element).getLinkedDevices().get(0).id;
            } else if (element.getStructType() == Element.StructType.Device) {
                id = element.getId();
            } else if (element.getStructType() == Element.StructType.Onvif){
                id = element.getId();
            }

            device = DataManager.getInstance().getDevice(id);
        }
    }

    @Override
    public void init(float cellWidth, long oneCellTime, long onePixelToMSec, long onePanelTotalTime) {
        super.init(cellWidth, oneCellTime, onePixelToMSec, onePanelTotalTime);
        // Converts 5 dp into timeline milliseconds. The DeviceSearchTrack branch of onFinished
        // uses it as the minimum wall-clock gap between redraws. Example: 1000 ms per pixel and 5
        // dp = 10 px gives period 10000, so partial results repaint at most every 10 s.
        period = onePixelToMSec * JUtil.dip2px(getContext(), 5);
    }

    @Override
    protected void updateTrack() {
        // Map elements have no timeline track.
        if (element.getStructType() == Element.StructType.GoogleMap) {
            return;
        }

        SearchTrackAction action = new SearchTrackAction();
        String trackUrl = null;
        if (element.getStructType() == Element.StructType.Device) {
            // ZNR devices fill camTrcakData through upDateZnrTrack and leave trackUrl null; the
            // product check at the end keeps the generic action from starting for them.
            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR) {
                upDateZnrTrack();
            } else {
                // When the window has fewer seconds than pixels, more samples are requested and
                // the end is pushed out by one second. Example: startTime 0, endTime 200000 gives
                // 200 s; with width 400, newWidth = 400 + ceil(400 / 200) = 402, and the end
                // becomes 201000.
                if ((int) (endTime - startTime) / 1000 < width) {
                    int newWidth = width + (int) Math.ceil((double) width / ((int) (endTime - startTime) / 1000));
                    trackUrl = UrlManager.getInstance().getSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
                            String.valueOf(endTime + 1000), String.valueOf(newWidth));
                } else {
                    trackUrl = UrlManager.getInstance().getSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
                            String.valueOf(endTime), String.valueOf(width));
                }
            }

        } else if (element.getStructType() == Element.StructType.ExtendedDevice) {
            ExtendedDevice extendedDevice = (ExtendedDevice) element;
            if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                trackUrl = UrlManager.getInstance().getNetworkDIOSearchTrackUrl(
                        ip, port, deviceId, String.valueOf(startTime),
                        String.valueOf(endTime), String.valueOf(width));
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                trackUrl = UrlManager.getInstance().getCarParkSearchTrackUrl(
                        ip, port, deviceId, String.valueOf(startTime),
                        String.valueOf(endTime), String.valueOf(width), null);
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
                trackUrl = UrlManager.getInstance().getPlateSearchTrackUrl(
                        ip, port, deviceId, String.valueOf(startTime),
                        String.valueOf(endTime), String.valueOf(width), "3-" + deviceId);
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                // Whether the server needs the older access command is cached per source on CMS
                // and per server type elsewhere. onFinished writes that cache once a result
                // reports its SearchType.
                String oldStatus = null;
                if (this.serverType == ProductInfo.ServerType.CMS) {
                    oldStatus = DataManager.getInstance().getAccessCommandIsOld(extendedDevice.getSourceId());
                } else {
                    oldStatus = DataManager.getInstance().getAccessCommandIsOld(this.serverType.toString());
                }
                // Only a cached "true" picks the old command. Null (not yet known) tries the new
                // command first, and a 404 reply to it is retried with the old one in onFinished.
                if (oldStatus != null && Boolean.valueOf(oldStatus)) {
                    trackUrl = UrlManager.getInstance().getAccessSearchTrackUrl_DOOR(
                            ip, port, deviceId, String.valueOf(startTime),
                            String.valueOf(endTime), String.valueOf(width), null);
                    // The search type travels with the action, so onFinished can tell which
                    // command produced a result or a 404.
                    action.setSearchType("Access_Search_Old");
                } else {
                    trackUrl = UrlManager.getInstance().getAccessSearchTrackUrl(
                            ip, port, deviceId, String.valueOf(startTime),
                            String.valueOf(endTime), String.valueOf(width), null);

                    action.setSearchType("Access_Search");
                }
            }
        } else if (element.getStructType() == Element.StructType.Item) {
            Item item = (Item) element;
            // DI/DO, station and reader items query their parent device's track with a
            // "deviceId-itemId" filter.
            if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO) {
                trackUrl = UrlManager.getInstance().getNetworkDIOSearchTrackUrl(
                        ip, port, deviceId, String.valueOf(startTime),
                        String.valueOf(endTime), String.valueOf(width), deviceId + "-" + item.getId());
            } else if (item.getItemType() == Item.ItemType.Station) {
                trackUrl = UrlManager.getInstance().getCarParkSearchTrackUrl(
                        ip, port, deviceId, String.valueOf(startTime),
                        String.valueOf(endTime), String.valueOf(width), deviceId + "-" + item.getId());
            } else if (item.getItemType() == Item.ItemType.PlateCamera) {
                trackUrl = UrlManager.getInstance().getPlateSearchTrackUrl(
                        ip, port, deviceId, String.valueOf(startTime),
                        String.valueOf(endTime), String.valueOf(width), "3-" + deviceId + "-" + item.getId());
            } else if (item.getItemType() == Item.ItemType.Reader) {
                String oldStatus = null;
                if (this.serverType == ProductInfo.ServerType.CMS) {
                    oldStatus = DataManager.getInstance().getAccessCommandIsOld(item.getSourceId());
                } else {
                    oldStatus = DataManager.getInstance().getAccessCommandIsOld(this.serverType.toString());
                }

                if (oldStatus != null && Boolean.valueOf(oldStatus)) {
                    trackUrl = UrlManager.getInstance().getAccessSearchTrackUrl_DOOR(
                            ip, port, deviceId, String.valueOf(startTime),
                            String.valueOf(endTime), String.valueOf(width), deviceId + "-" + item.getId());
                    action.setSearchType("Access_Search_Old");
                } else {
                    trackUrl = UrlManager.getInstance().getAccessSearchTrackUrl(
                            ip, port, deviceId, String.valueOf(startTime),
                            String.valueOf(endTime), String.valueOf(width), "3-" + deviceId + "-" + item.getId());
                    action.setSearchType("Access_Search");
                }
            }
        } else if (element.getStructType() == Element.StructType.POS) {
            trackUrl = UrlManager.getInstance().getPOSSearchTrackUrl(ip, port, deviceId, String.valueOf(startTime),
                    String.valueOf(endTime), String.valueOf(width));

        }

        // ZNR products never reach the generic SearchTrack action; their requests are started
        // inside upDateZnrTrack.
        if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ZNR) {
            action.setParameter(trackUrl, account, password, this);
            xmlHandler.start(action);
        }
    }

    @Override
    public void updateTrack(long time) {
        // time1 and time2 are the right and left edges of a panel centred on time. Example:
        // onePanelTotalTime 600000 and time 1000000 give 1300000 and 700000.
        long time1 = time + onePanelTotalTime / 2;
        long time2 = time - onePanelTotalTime / 2;

        // Slack of 10 dp, in milliseconds, beyond endTime, so an edge just past the loaded window
        // still counts as inside it.
        long limitProll = JUtil.dip2px(getContext(), 10) * onePixelToMSec;

        // Updates keep running while either edge lies within [startTime, endTime + limitProll] and
        // stop once both fall outside.
        if ((time1 >= startTime && time1 <= endTime + limitProll)
                || (time2 >= startTime && time2 <= endTime + limitProll)) {
            startUpdateTrack();
        } else {
            stopUpdateTrack();
        }
    }

    @Override
    protected void setData() {
        // initEventData runs first on both product paths, before any color is laid over eventData.
        initEventData();

        if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ZNR) {

            if (trackData != null) {
                // Plain devices, the second pass of a linked-camera query, the listed
                // extended-device and item types, and POS elements are painted from trackData.
                // Other element types keep only what initEventData set.
                if (element.getStructType() == Element.StructType.Device || isLinkedDevice) {
                    setTrackData();
                } else if (element.getStructType() == Element.StructType.ExtendedDevice) {
                    ExtendedDevice extendedDevice = (ExtendedDevice) element;

                    if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO
                            || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park
                            || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door
                            || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
                        setTrackData();
                    }
                } else if (element.getStructType() == Element.StructType.Item) {
                    Item item = (Item) element;

                    if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO
                            || item.getItemType() == Item.ItemType.Station
                            || item.getItemType() == Item.ItemType.Reader
                            || item.getItemType() == Item.ItemType.PlateCamera) {
                        setTrackData();
                    }
                } else if (element.getStructType() == Element.StructType.POS) {
                    setTrackData();
                }
            }

        } else {
            // ZNR path: each pixel x covers the seconds from onePixelToMSec*x/1000 to
            // onePixelToMSec*(x+1)/1000 inclusive (the startTime terms cancel). Example: at 2000
            // ms per pixel, pixel 3 covers seconds 6 to 8.
            if (camTrcakData.size() > 0) {
                byte[] Recording = camTrcakData.get("Recording");
                byte[] DI = camTrcakData.get("DI");
                byte[] Motion = camTrcakData.get("Motion");

                for (int x = 0; x < eventData.length; x++) {
                    int starts = (int) (startTime + (onePixelToMSec * x) - startTime) / 1000;
                    int ends = (int) (startTime + (onePixelToMSec * (x + 1)) - startTime) / 1000;
                    for (int i = starts; i <= ends; i++) {
                        // Seconds past the end of any of the three arrays are skipped, so a pixel
                        // beyond the data keeps its initial value.
                        if (DI.length > i && Motion.length > i && Recording.length > i) {
                            // DI, when enabled, paints the motion color and ends the scan of this
                            // pixel. Enabled motion paints the same color, and recording paints
                            // the schedule color only while the pixel is not already
                            // motion-colored, so events win over plain recording.
                            if (isEventEnable[1] && DI[i] == 1) {
                                eventData[x] = getContext().getResources().getColor(R.color.timetracker_motion);
                                break;
                            } else if (isEventEnable[0] && Motion[i] == 1 && eventData[x] != getContext().getResources().getColor(R.color.timetracker_motion)) {
                                eventData[x] = getContext().getResources().getColor(R.color.timetracker_motion);
                            } else if (Recording[i] == 1 && eventData[x] != getContext().getResources().getColor(R.color.timetracker_motion)) {
                                eventData[x] = getContext().getResources().getColor(R.color.timetracker_schedule_record);
                            }
                        }
                    }
                }
            }
        }
    }

    private void upDateZnrTrack() {
        HashMap<String, byte[]> hashmap = null;

        long startTimeSecond = startTime / 1000;
        long endTimeSecond = endTime / 1000;
        // Once the full window has been queried, later requests cover only the last 60 seconds
        // before the device's current time.
        final long recordingSpan = 60;

        DeviceSearchTrackHandler instance = DeviceSearchTrackHandler.getInstance();
        long deviceCurrentTime = instance.getDeviceCurrentTime();

        ZnrUtil.Log("ZnrTrack", "deviceStartTime:" + startTimeSecond);
        ZnrUtil.Log("ZnrTrack", "deviceEndTime:" + endTimeSecond);

        ZnrDeviceSearchTrackAction deviceSearchTrackAction = new ZnrDeviceSearchTrackAction();
        if (!isQueryFinished) {
            deviceSearchTrackAction.setStartTime(startTimeSecond);
            deviceSearchTrackAction.setEndTime(endTimeSecond);
        } else {
            deviceSearchTrackAction.setStartTime(deviceCurrentTime - recordingSpan);
            deviceSearchTrackAction.setEndTime(deviceCurrentTime);
        }

        // The URL always covers the whole visible window; the start and end times set on the
        // action above are what narrow it.
        final String url = UrlManager.getInstance().getZNRPlayBackEventUrl(ip, port, deviceId, startTime / 1000, endTime / 1000);
        deviceSearchTrackAction.setParameter(url, account, password, this);
        deviceSearchTrackAction.setQueryTime(deviceCurrentTime);

        // Three cases, by where the device's current time lies: inside the window (decode cached
        // flags), unknown (0) or after the window (decode flags and check whether anything is
        // still missing), and before the window (all zeros, nothing recorded yet).
        if (deviceCurrentTime != 0 && deviceCurrentTime >= startTimeSecond && deviceCurrentTime <= endTimeSecond) {

            // Arrays are built only on the first pass. After that hashmap stays null, and only the
            // action is started to fetch updates.
            if (!isTrckInit) {
                hashmap = new HashMap<>();

                // One byte per second, both ends inclusive. Example: window seconds 1000 to 1599
                // give lenS = 600.
                int lenS = (int) (endTimeSecond - startTimeSecond + 1);
                byte[] Recording = new byte[lenS];
                byte[] DI = new byte[lenS];
                byte[] Motion = new byte[lenS];
                long lastIndex = -1;
                Integer track = null;

                for (int i = 0; i < lenS; i++) {
                    // A stop while the arrays are being built abandons the pass: camTrcakData is
                    // left unset, isTrckInit stays false and no request is started.
                    if (isStop) {
                        return;
                    }

                    // each cached int holds 8 seconds, 4 flag bits per second
                    long second = startTimeSecond + i;
                    // Example: second 1003 gives index 125 (1003 / 8) and slot 3, so its flags start
                    // at bit 12 of cached int 125.
                    int slot = (int) (second % 8L);
                    int bit = slot * 4;
                    long index = second / 8L;

                    // Eight consecutive seconds share one cached int, so the handler is asked
                    // again only when the index changes.
                    if (lastIndex != index) {
                        track = instance.getTrackByIndex(index);
                        lastIndex = index;
                    }

                    if (track == null) {
                        Recording[i] = 0;
                        DI[i] = 0;
                        Motion[i] = 0;
                    } else {
                        // Shifting by the slot's bit offset brings its four flags into the low
                        // bits of b. Example: slot 1 (bit 4) with track 0x50 gives b = 0x05, so
                        // Recording 1, Motion 0, DI 1.
                        byte b = (byte) ((int) track >>> bit);
                        Recording[i] = (byte) (b & 0x01);
                        Motion[i] = (byte) ((b & 0x02) >>> 1);
                        DI[i] = (byte) ((b & 0x04) >>> 2);
                    }
                }
                hashmap.put("Recording", Recording);
                hashmap.put("DI", DI);
                hashmap.put("Motion", Motion);
            }
        } else if (deviceCurrentTime == 0 || startTimeSecond <= deviceCurrentTime) {
            if (!isTrckInit) {
                hashmap = new HashMap<>();

                int lenS = (int) (endTimeSecond - startTimeSecond + 1);
                byte[] Recording = new byte[lenS];
                byte[] DI = new byte[lenS];
                byte[] Motion = new byte[lenS];
                byte[] isContinueQuery = new byte[1];
                isContinueQuery[0] = 0;
                long lastIndex = -1;
                Integer track = null;

                for (int i = 0; i < lenS; i++) {
                    if (isStop) {
                        return;
                    }
                    long second = startTimeSecond + i;
                    int slot = (int) (second % 8L);
                    int bit = slot * 4;
                    long index = second / 8L;

                    if (lastIndex != index) {
                        track = instance.getTrackByIndex(index);
                        lastIndex = index;
                    }

                    if (track == null) {
                        // A second with no cached int means part of the window still has to be
                        // queried.
                        isContinueQuery[0] = 1;
                        Recording[i] = 0;
                        DI[i] = 0;
                        Motion[i] = 0;
                    } else {
                        byte b = (byte) ((int) track >>> bit);
                        Recording[i] = (byte) (b & 0x01);
                        Motion[i] = (byte) ((b & 0x02) >>> 1);
                        DI[i] = (byte) ((b & 0x04) >>> 2);
                        // A cached second whose fourth flag bit (0x08) is clear also keeps the
                        // query going. Only when every second has a cached int with that bit set
                        // does the query count as finished.
                        if (isContinueQuery[0] == 0 && (b & 0x08) == 0) {
                            isContinueQuery[0] = 1;
                        }
                    }
                }
                hashmap.put("Recording", Recording);
                hashmap.put("DI", DI);
                hashmap.put("Motion", Motion);
                if (isContinueQuery[0] == 0) {
                    isQueryFinished = true;
                }
            }

            // With the window fully cached, the action is dropped and no request is started.
            if (isQueryFinished) {
                deviceSearchTrackAction = null;
            }
        } else {
            // Device time before the window start: all three arrays stay zero for the whole
            // window.
            if (!isTrckInit) {
                hashmap = new HashMap<>();

                int lenS = (int) (endTimeSecond - startTimeSecond + 1);
                byte[] Recording = new byte[lenS];
                byte[] DI = new byte[lenS];
                byte[] Motion = new byte[lenS];
                for (int i = 0; i < lenS; i++) {
                    if (isStop) {
                        return;
                    }
                    Recording[i] = 0;
                    DI[i] = 0;
                    Motion[i] = 0;
                }
                hashmap.put("Recording", Recording);
                hashmap.put("DI", DI);
                hashmap.put("Motion", Motion);
            }
        }

        if (!isTrckInit) {
            // The new map is published and painted under the eventData lock, which onFinished also
            // holds when it reads or writes camTrcakData and trackData.
            synchronized (eventData) {
                camTrcakData = hashmap;
                setData();
            }
            postInvalidate();
            // Marks the arrays as built, so later calls skip rebuilding and only start the
            // incremental request below.
            isTrckInit = true;
        }

        if (deviceSearchTrackAction != null) {
            xmlHandler.start(deviceSearchTrackAction);
        }
    }

    private void setTrackData() {
        if (trackData != null) {
            if (trackData.get("Record") != null) {
                // Every category is split on "-" and handed to setEventData with its color, in
                // this order: schedule record, manual record, then the event categories.
                String[] list = trackData.get("Record").split("-");
                setEventData(list, getContext().getResources().getColor(R.color.timetracker_schedule_record));
            }

            if (trackData.get("ManualRecord") != null) {
                String[] list = trackData.get("ManualRecord").split("-");
                setEventData(list, getContext().getResources().getColor(R.color.timetracker_manual_record));
            }

            // Motion, DI, Sound and Track are gated by isEventEnable[0] to [3] in that order;
            // Sound and Track are also limited to NVR, CMS and BKS servers.
            if (isEventEnable[0] && trackData.get("Motion") != null) {
                String[] list = trackData.get("Motion").split("-");
                setEventData(list, getContext().getResources().getColor(R.color.timetracker_motion));
            }

            if (isEventEnable[1] && trackData.get("DI") != null) {
                String[] list = trackData.get("DI").split("-");
                setEventData(list, getContext().getResources().getColor(R.color.timetracker_motion));
            }

            if (isEventEnable[2] && trackData.get("Sound") != null) {
                if (serverType == ProductInfo.ServerType.NVR || serverType == ProductInfo.ServerType.CMS || serverType == ProductInfo.ServerType.BKS
                ) {
                    String[] list = trackData.get("Sound").split("-");
                    setEventData(list, getContext().getResources().getColor(R.color.timetracker_motion));
                }
            }

            if (isEventEnable[3] && trackData.get("Track") != null) {
                if (serverType == ProductInfo.ServerType.NVR || serverType == ProductInfo.ServerType.CMS || serverType == ProductInfo.ServerType.BKS
                ) {
                    String[] list = trackData.get("Track").split("-");
                    setEventData(list, getContext().getResources().getColor(R.color.timetracker_motion));
                }
            }

            // TimeTrack is painted whatever the event switches say; in the linked-camera case it
            // is the entry copied from the element's own result.
            if (trackData.get("TimeTrack") != null) {
                String[] list = trackData.get("TimeTrack").split("-");
                setEventData(list, getContext().getResources().getColor(R.color.timetracker_motion));
            }
        }
    }

    @Override
    public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object result) {
        if (xmlType == XmlHandler.XmlType.SearchTrack) {
            if (isSuccess) {
                synchronized (eventData) {
                    trackData = (HashMap<String, String>) result;

                    // For doors and readers, the SearchType in the result records whether the
                    // server answered the new command. "true" (old command) is stored when it
                    // isn't "Access_Search", and updateTrack reads it back to skip the failing
                    // command next time.
                    if (element.getStructType() == Element.StructType.ExtendedDevice) {
                        if (((ExtendedDevice) element).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {

                            if (trackData.get("SearchType") != null) {
                                if (serverType == ProductInfo.ServerType.CMS) {
                                    DataManager.getInstance().putAccessCommandIsOld(element.getSourceId(), String.valueOf(!(trackData.get("SearchType").equals("Access_Search"))));
                                } else {
                                    DataManager.getInstance().putAccessCommandIsOld(serverType.toString(), String.valueOf(!(trackData.get("SearchType").equals("Access_Search"))));
                                }
                            }
                        }
                    } else if (element.getStructType() == Element.StructType.Item) {
                        if (((Item) element).getItemType() == Item.ItemType.Reader) {
                            if (trackData.get("SearchType") != null) {
                                if (serverType == ProductInfo.ServerType.CMS) {
                                    DataManager.getInstance().putAccessCommandIsOld(element.getSourceId(), String.valueOf(!(trackData.get("SearchType").equals("Access_Search"))));
                                } else {
                                    DataManager.getInstance().putAccessCommandIsOld(serverType.toString(), String.valueOf(!(trackData.get("SearchType").equals("Access_Search"))));
                                }
                            }

                        }
                    }

                    if (element.getStructType() == Element.StructType.Device) {
                        // ENR products get no bookmark query, so the panel is marked initialised
                        // at once.
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR) {
                            setData();
                            isTrckInit = true;
                        } else {
                            setData();

                            // The bookmark icon's width in milliseconds widens the query window on
                            // both sides, so icons that hang over an edge are still returned.
                            // Example: 500 ms per pixel and a 40 px icon widen it by 20000 ms each
                            // way.
                            Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timetrack_bookmark_2x);
                            long bitmapTimeIn1Pixel = onePixelToMSec * tempBitmap.getWidth();

                            SearchBookmarkAction action = new SearchBookmarkAction();
                            if (serverType == ProductInfo.ServerType.CMS) {
                                String sourceId = device.getSourceId();
                                String productId = DataManager.getInstance().getSource(sourceId).getProductId();

                                // CMS sources whose product id contains "ENR" skip bookmarks as
                                // well. Otherwise isTrckInit is set only when the bookmark result
                                // arrives.
                                if (!productId.contains("ENR")) {
                                    final String url = UrlManager.getInstance().getSearchBookmark(ip, port, deviceId,
                                            String.valueOf(startTime - bitmapTimeIn1Pixel), String.valueOf(endTime + bitmapTimeIn1Pixel));

                                    action.set_CMS_deviceId(device.getId());
                                    action.setParameter(url, account, password, this);
                                    xmlHandler.start(action);
                                } else {
                                    isTrckInit = true;
                                }
                            } else {
                                final String url = UrlManager.getInstance().getSearchBookmark(ip, port, deviceId,
                                        String.valueOf(startTime - bitmapTimeIn1Pixel), String.valueOf(endTime + bitmapTimeIn1Pixel));

                                action.setParameter(url, account, password, this);
                                xmlHandler.start(action);
                            }
                        }
                    } else if (element.getStructType() == Element.StructType.ExtendedDevice
                            || element.getStructType() == Element.StructType.Item
                            || (element.getStructType() == Element.StructType.POS)) {
                        // Outside Camera mode these elements are painted from their own track
                        // alone.
                        if (displayMode != null && displayMode == DisplayMode.Camera) {

                            // First pass: keep the element's own result, set isLinkedDevice, and
                            // query the linked camera's track. CMS addresses the camera by
                            // getDeviceId and other servers by getId.
                            if (!isLinkedDevice) {
                                extendedDevicetrackData = trackData;
                                isLinkedDevice = true;

                                SearchTrackAction action = new SearchTrackAction();
                                String trackUrl = "";
                                if (serverType == ProductInfo.ServerType.CMS) {
                                    trackUrl = UrlManager.getInstance().getSearchTrackUrl(ip, port, device.getDeviceId(), String.valueOf(startTime),
                                            String.valueOf(endTime), String.valueOf(width));
                                } else {
                                    trackUrl = UrlManager.getInstance().getSearchTrackUrl(ip, port, device.getId(), String.valueOf(startTime),
                                            String.valueOf(endTime), String.valueOf(width));
                                }
                                action.setParameter(trackUrl, account, password, this);
                                xmlHandler.start(action);
                            } else {
                                // Second pass: trackData now holds the camera's track. The
                                // element's TimeTrack is copied in before setData, which paints
                                // everything because isLinkedDevice is still true.
                                trackData.put("TimeTrack", extendedDevicetrackData.get("TimeTrack"));
                                setData();

                                Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timetrack_bookmark_2x);
                                long bitmapTimeIn1Pixel = onePixelToMSec * tempBitmap.getWidth();

                                SearchBookmarkAction action = new SearchBookmarkAction();
                                if (serverType == ProductInfo.ServerType.CMS) {
                                    String sourceId = device.getSourceId();
                                    String productId = DataManager.getInstance().getSource(sourceId).getProductId();

                                    if (!productId.contains("ENR")) {
                                        final String url = UrlManager.getInstance().getSearchBookmark(ip, port, device.getDeviceId(),
                                                String.valueOf(startTime - bitmapTimeIn1Pixel), String.valueOf(endTime + bitmapTimeIn1Pixel));
                                        action.set_CMS_deviceId(device.getId());
                                        action.setParameter(url, account, password, this);
                                        xmlHandler.start(action);
                                    } else {
                                        isTrckInit = true;
                                    }
                                } else {
                                    final String url = UrlManager.getInstance().getSearchBookmark(ip, port, device.getId(),
                                            String.valueOf(startTime - bitmapTimeIn1Pixel), String.valueOf(endTime + bitmapTimeIn1Pixel));
                                    action.setParameter(url, account, password, this);
                                    xmlHandler.start(action);
                                }

                                // Cleared only after setData has run, so the next refresh starts
                                // the two-pass sequence again.
                                isLinkedDevice = false;
                            }
                        } else {
                            setData();
                            isTrckInit = true;
                        }

                    } else {
                        setData();
                        isTrckInit = true;
                    }
                    postInvalidate();
                }
            } else {
                if (result != null) {
                    HashMap resultMap = (HashMap<String, Object>) result;
                    String statusCode = (String) resultMap.get("StatusCode");
                    String searchType = (String) resultMap.get("SearchType");
                    // A 404 for the new access command means the server only knows the old one, so
                    // the same door or reader query is reissued with "Access_Search_Old". Any
                    // other failure reissues the whole track request.
                    if (statusCode != null && statusCode.equals("404") && searchType.equals("Access_Search")) {
                        // Not Access_Search command
                        SearchTrackAction action = new SearchTrackAction();
                        action.setSearchType("Access_Search_Old");

                        String trackUrl = "";
                        if (element.getStructType() == Element.StructType.ExtendedDevice) {
                            ExtendedDevice extendedDevice = (ExtendedDevice) element;
                            if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                                trackUrl = UrlManager.getInstance().getAccessSearchTrackUrl_DOOR(
                                        ip, port, deviceId, String.valueOf(startTime),
                                        String.valueOf(endTime), String.valueOf(width), null);
                            }
                        } else if (element.getStructType() == Element.StructType.Item) {
                            Item item = (Item) element;
                            if (item.getItemType() == Item.ItemType.Reader) {
                                trackUrl = UrlManager.getInstance().getAccessSearchTrackUrl_DOOR(
                                        ip, port, deviceId, String.valueOf(startTime),
                                        String.valueOf(endTime), String.valueOf(width), deviceId + "-" + item.getId());
                            }
                        }

                        action.setParameter(trackUrl, account, password, this);
                        xmlHandler.start(action);
                    } else {
                        updateTrack();
                    }
                } else {
                    updateTrack();
                }
            }
        } else if (xmlType == XmlHandler.XmlType.SearchBookmark) {
            if (isSuccess) {
                synchronized (bookmarkList) {
                    // The bookmarks are drawn on the next invalidate, and their bounds fields are
                    // what onSingleTapUp hit-tests.
                    bookmarkList = (ArrayList<Bookmark>) result;
                    postInvalidate();
                    isTrckInit = true;
                }
            } else {
                updateTrack();
            }
        } else if (xmlType == XmlHandler.XmlType.DeviceSearchTrack) {
            // Merges a ZNR incremental result into the per-second arrays. These are the same array
            // objects held in camTrcakData, so they are edited in place.
            if (isSuccess && result != null) {
                HashMap<String, Object> hashmap = (HashMap<String, Object>) result;

                ArrayList<TrackEvent> trackEventRecordingData, trackEventList = null;
                if (hashmap.containsKey("Recording"))
                    trackEventRecordingData = (ArrayList<TrackEvent>) hashmap.get("Recording");
                else
                    trackEventRecordingData = null;

                if (hashmap.containsKey("Event"))
                    trackEventList = (ArrayList<TrackEvent>) hashmap.get("Event");

                boolean isRecordingFinished = false, isEventFinished = false;
                if (hashmap.containsKey("isRecordingFinished"))
                    isRecordingFinished = (boolean) hashmap.get("isRecordingFinished");

                if (hashmap.containsKey("isEventFinished"))
                    isEventFinished = (boolean) hashmap.get("isEventFinished");

                long queryTime = 0;
                if (hashmap.containsKey("QueryTime"))
                    queryTime = (long) hashmap.get("QueryTime");

                // A result without its own query time is stamped with the handler's current device
                // time.
                if (queryTime == 0) {
                    DeviceSearchTrackHandler trackHandler = DeviceSearchTrackHandler.getInstance();
                    queryTime = trackHandler.getDeviceCurrentTime();
                }

                byte[] DI;
                byte[] recording;
                byte[] motion;
                synchronized (eventData) {
                    recording = camTrcakData.get("Recording");
                    DI = camTrcakData.get("DI");
                    motion = camTrcakData.get("Motion");
                }
                int len = recording.length;

                long deviceStartTimeSecond = startTime / 1000;

                if (trackEventRecordingData != null && trackEventRecordingData.size() > 0) {
                    int initStartIndex = -1, initEndIndex = -1;

                    for (int i = 0; i < trackEventRecordingData.size(); i++) {
                        TrackEvent te = trackEventRecordingData.get(i);

                        // Event seconds become array indices relative to the window start and are
                        // clamped to [0, len - 1]. Example: window start 1000 s and an event from
                        // 990 to 1010 give indices 0 to 10.
                        int startIndex = (int) (te.startTime - deviceStartTimeSecond);
                        if (startIndex < 0) {
                            startIndex = 0;
                        }
                        if (initStartIndex == -1) {
                            initStartIndex = startIndex;
                        }
                        int endIndex = (int) (te.endTime - deviceStartTimeSecond);
                        if (endIndex >= len) {
                            endIndex = len - 1;
                        }
                        // The range reported to the handler runs from the first event's start
                        // index to the last event's end index.
                        initEndIndex = endIndex;

                        for (int k = startIndex; k <= endIndex; k++) {
                            recording[k] = 1;
                        }
                    }

                    // When recording results are complete, the whole window is reported as
                    // covered.
                    if (isRecordingFinished) {
                        initEndIndex = len - 1;
                        initStartIndex = 0;
                    }
                    DeviceSearchTrackHandler.getInstance().addRecording(deviceStartTimeSecond, queryTime, recording, initStartIndex, initEndIndex);
                }
                if (trackEventList != null && trackEventList.size() > 0) {
                    int initStartIndex = -1, initEndIndex = -1;

                    for (int i = 0; i < trackEventList.size(); i++) {
                        TrackEvent te = trackEventList.get(i);

                        int startIndex = (int) (te.startTime - deviceStartTimeSecond);
                        if (startIndex < 0) {
                            startIndex = 0;
                        }

                        if (initStartIndex == -1) {
                            initStartIndex = startIndex;
                        }

                        int endIndex = (int) (te.endTime - deviceStartTimeSecond);
                        if (endIndex >= len) {
                            endIndex = len - 1;
                        }
                        initEndIndex = endIndex;
                        for (int k = startIndex; k <= endIndex; k++) {
                            // Events are marked only on seconds that are recording. DI events set
                            // DI and every other type sets motion.
                            if (recording[k] == 1) {
                                if (te.eventType == TrackEvent.EventType.DI) {
                                    DI[k] = 1;
                                } else {
                                    motion[k] = 1;
                                }
                            }
                        }
                    }

                    if (isEventFinished) {
                        // Finished events also end the full-window query, so the next
                        // upDateZnrTrack asks only for the last 60 seconds.
                        isQueryFinished = true;
                        initEndIndex = len - 1;
                        initStartIndex = 0;
                    }

                    DeviceSearchTrackHandler.getInstance().addEvent(deviceStartTimeSecond, queryTime, recording, DI, motion, initStartIndex, initEndIndex);
                }

                synchronized (eventData) {
                    camTrcakData.put("Recording", recording);
                    camTrcakData.put("DI", DI);
                    camTrcakData.put("Motion", motion);
                }


                long drawTime = System.currentTimeMillis();
                // Partial results repaint at most once per period of wall-clock time, but the
                // final event batch always repaints.
                if (drawTime - lastReDrawTime >= period || isEventFinished) {
                    synchronized (eventData) {
                        setData();
                    }
                    postInvalidate();
                    lastReDrawTime = System.currentTimeMillis();
                }
                isTrckInit = true;
            } else {
                updateTrack();
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Cleared before super.onSingleTapUp, so only that call can set it for this tap; a tap on
        // the blue line then does not also open bookmarks.
        isBlueLineTrigger = false;
        super.onSingleTapUp(e);
        float x = e.getX();
        float y = e.getY();
        // Bookmark hit-testing is skipped while either dialog is already showing.
        if (!isBlueLineTrigger && bookmarkList.size() != 0
                && !dialog.isVisible() && !listdialog.isShow()) {
            ArrayList<Bookmark> tappedBookmarks = new ArrayList<>();

            // Every bookmark whose bounds contain the tap is collected, because icons can overlap.
            for (int i = 0; i < bookmarkList.size(); i++) {
                if (bookmarkList.get(i).left <= x && bookmarkList.get(i).right >= x && bookmarkList.get(i).top <= y
                        && bookmarkList.get(i).bottom >= y) {
                    tappedBookmarks.add(bookmarkList.get(i));
                }
            }

            if (tappedBookmarks.size() != 0) {
                if (tappedBookmarks.size() == 1) {
                    dialog = BookmarkDetailDialogFragment.newInstance(tappedBookmarks.get(0));
                    // The detail dialog is shown through the Activity's fragment manager, so the
                    // panel's context must be an Activity.
                    FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
                    dialog.show(ft, "dialog");
                } else {
                    listdialog.setData(tappedBookmarks);
                    Log.d("look", "BookmarkListDialog  show");
                    listdialog.show();
                }
                // Returns true only when a dialog was opened, so other taps are left to other
                // handlers.
                return true;
            }
        }
        return false;
    }


    @Override
    protected void updateOnvifTrack() {

    }

    @Override
    public void stop() {

        // The list dialog is dismissed and the handler stopped before bookmarks are cleared, so no
        // late bookmark result can repopulate the list after stop.
        listdialog.dismiss();

        if (xmlHandler != null) {
            xmlHandler.stop();
        }
        synchronized (bookmarkList) {
            bookmarkList.clear();
        }

        super.stop();
    }
}
