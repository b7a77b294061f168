package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSendFragmentDialog;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.xml.action.MessageAction;
import acti.xml.action.XmlHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import com.zendeza.data.UrlManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Map live view: event bookkeeping for map devices, zoom and pan limits for
 * the map image, touch geometry helpers, and the per-element dialog that
 * offers live, playback, TV wall and notification actions.
 */
public class MapLiveView extends JActivity implements View.OnClickListener,
        OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener,
        OnActionFinishedListener, DialogFragmentReturnListener {

    private SingleDialog singleDialog;

    private XmlHandler msgXmlHandler;
    private Matrix matrix = new Matrix(), savedMatrix = new Matrix();

    // Zoom limits for the map image
    private float MaxScale = 1.0f;
    private float MinScale;
    private float viewWidth, viewHeight;
    private float anglewidth, angleHeight;
    private float firstx, firsty;
    private boolean isMaxScale;

    // Touch modes
    private static final int NONE = 0;
    private static final int ZOOM = 2;
    private int mode = NONE;

    private Bitmap mapBitmap;

    private Map map;

    private String mapId;

    /**
     * Synchronized, so updates to both event maps go through one lock. With bPattern set, it
     * stamps the event's time in deviceTimeOutEvent. Otherwise it edits the device's list of
     * active events in deviceEventList.
     */
    public synchronized void changeEventlist(String deviceId, String eventId,
                                        String eventStatus, boolean bPattern) {

        if (bPattern) {
            ConcurrentHashMap<String, TimeOutMsg> eventList = new ConcurrentHashMap<String, TimeOutMsg>();
            TimeOutMsg timeOutMsg = new TimeOutMsg();
            timeOutMsg.time = System.currentTimeMillis();

            // The existing per-device map is reused, so events already stamped for the device
            // stay. A repeat eventId/status pair replaces its earlier timestamp.
            if (deviceTimeOutEvent != null && deviceTimeOutEvent.get(deviceId) != null) {
                eventList = deviceTimeOutEvent.get(deviceId);
            }

            eventList.put(eventId + "_" + eventStatus, timeOutMsg);
            deviceTimeOutEvent.put(deviceId, eventList);
        } else if (deviceEventList.get(deviceId) != null) {
            ArrayList<String> eventList = new ArrayList<String>();
            eventList = deviceEventList.get(deviceId);

            // "off" removes only the first entry equal to eventId. Statuses other than "on" and
            // "off" leave the list as it was.
            if (eventStatus.equals("off")) {
                for (int i = 0; i < eventList.size(); i++) {
                    if (eventList.get(i).equals(eventId)) {
                        eventList.remove(i);
                        break;
                    }
                }
            } else if (eventStatus.equals("on")) {
                boolean hasEvent = false;
                for (int i = 0; i < eventList.size(); i++) {
                    if (eventList.get(i).equals(eventId)) {
                        hasEvent = true;
                        break;
                    }
                }
                // Each device holds at most 32 entries. Further events are dropped once the list
                // is full.
                if (eventList.size() < 32
                        && !hasEvent)
                    eventList.add(eventId + "_" + eventStatus);
            }

            deviceEventList.put(deviceId, eventList);
        } else {
            // A device with no list gets one only from an "on" event. An "off" for such a device
            // changes nothing.
            if (eventStatus.equals("on")) {
                ArrayList<String> eventList = new ArrayList<String>();
                eventList.add(eventId);

                deviceEventList.put(deviceId, eventList);

                if (bPattern) {
                    Bundle bundle = new Bundle();
                    bundle.putString("src", deviceId);
                    bundle.putString("eventId", eventId);

                    Message message = new Message();
                    message.what = 5;
                    message.setData(bundle);
                    myHandler.sendMessageDelayed(message, 10000);
                }

            }
        }
    }

    /**
     * Builds a new client each call, so the pool of at most 5 connections is not shared between
     * calls. Connecting and each read wait at most 1000 ms. Only plain http on port 80 is
     * registered, so a URL with another scheme has no scheme to use.
     */
    public static DefaultHttpClient getHttpClient() {
        BasicHttpParams httpParameters = new BasicHttpParams();
        int timeOut = 1000;
        // Timeout in milliseconds until a connection is established
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
        // Socket timeout in milliseconds while waiting for data
        HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        ConnManagerParams.setMaxTotalConnections(httpParameters, 5); // Max total connections
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                httpParameters, schemeRegistry);
        DefaultHttpClient httpclient = new DefaultHttpClient(cm, httpParameters);
        return httpclient;
    }

    // Keeps the zoom level between MinScale and MaxScale
    public void checkScale() {
        float mapScale[] = new float[9];
        matrix.getValues(mapScale);
        // Clamping applies only during a pinch. The values were read before any change, so both
        // checks compare against the gesture's raw scale.
        if (mode == ZOOM) {
            // Below the minimum, the scale snaps back to MinScale and the position resets to
            // firstx/firsty, not the current translation.
            if (mapScale[Matrix.MSCALE_X] < MinScale) {
                matrix.setScale(MinScale, MinScale);
                matrix.postTranslate(firstx, firsty);
            }
            if (mapScale[Matrix.MSCALE_X] > MaxScale) {
                // isMaxScale makes the clamp happen once. Later over-scaled frames leave the
                // matrix alone. savedMatrix is updated so later moves start from the clamped
                // matrix.
                if (!isMaxScale) {
                    isMaxScale = true;
                    matrix.setScale(MaxScale, MaxScale);
                    matrix.postTranslate(mapScale[Matrix.MTRANS_X],
                            mapScale[Matrix.MTRANS_Y]);
                    savedMatrix.set(matrix);
                }
            }
        }
    }

    /**
     * Keeps the scaled map from drifting off screen. Only the scale and translation entries are
     * read, so this assumes the matrix holds no rotation or skew. mapBitmap must be non-null.
     */
    public void checkCenter() {

        float mapScale[] = new float[9];
        matrix.getValues(mapScale);
        float left = mapScale[Matrix.MTRANS_X];
        float top = mapScale[Matrix.MTRANS_Y];
        float right = mapBitmap.getWidth() * mapScale[Matrix.MSCALE_X]
                + mapScale[Matrix.MTRANS_X];
        float bottom = mapBitmap.getHeight() * mapScale[Matrix.MSCALE_Y]
                + mapScale[Matrix.MTRANS_Y];
        float topOffset = angleHeight / 2;
        float leftOffset = anglewidth / 2;

        // Recentres or clamps the map using the edges read above. Each edge pair is the bitmap
        // size times its scale plus the translation. Example: bitmap height 400 at scale 1.5 is
        // 600 tall, so in a 1000 high view the centring gap is 200. If MTRANS_Y is 50, the image
        // shifts down by 150 so its top sits at 200. This branch applies when that gap exceeds
        // half of angleHeight and the scaled width still fills the view.
        if (((viewHeight - mapBitmap.getHeight()
                * mapScale[Matrix.MSCALE_Y]) / 2) > topOffset
                && viewWidth <= mapBitmap.getWidth()
                * mapScale[Matrix.MSCALE_X]) {
            matrix.postTranslate(0, ((viewHeight
                    - mapBitmap.getHeight() * mapScale[Matrix.MSCALE_Y]) / 2)
                    - mapScale[Matrix.MTRANS_Y]);

            // left and right were read before the vertical shift, which does not move x, so they
            // still hold. The right edge may not come further in than leftOffset from the view's
            // right side. Example: viewWidth 800, leftOffset 20, right 700 gives a shift of 80, so
            // right lands on 780.
            if (left < leftOffset && right < viewWidth - leftOffset) {
                matrix.postTranslate(viewWidth - leftOffset - right, 0);
            }

            // Mirror rule for the left edge: it may sit no further right than leftOffset, so it is
            // pulled back to exactly leftOffset.
            if (left > leftOffset && right > viewWidth - leftOffset) {
                matrix.postTranslate(leftOffset - left, 0);
            }

        } else if (((viewWidth - mapBitmap.getWidth()
                * mapScale[Matrix.MSCALE_X]) / 2) > leftOffset
                && viewHeight <= mapBitmap.getHeight()
                * mapScale[Matrix.MSCALE_Y]) {
            matrix.postTranslate(
                    ((viewWidth - mapBitmap.getWidth()
                            * mapScale[Matrix.MSCALE_X]) / 2)
                            - mapScale[Matrix.MTRANS_X], 0);

            if (top > topOffset && bottom > viewHeight - topOffset) {
                matrix.postTranslate(0, topOffset - top);
            }

            if (top < topOffset && bottom < viewHeight - topOffset) {
                matrix.postTranslate(0, viewHeight - topOffset - bottom);
            }

        } else {
            if (left < leftOffset && right < viewWidth - leftOffset) {
                matrix.postTranslate(viewWidth - leftOffset - right, 0);
            }

            if (left > leftOffset && right > viewWidth - leftOffset) {
                matrix.postTranslate(leftOffset - left, 0);
            }

            if (top > topOffset && bottom > viewHeight - topOffset) {
                matrix.postTranslate(0, topOffset - top);
            }

            if (top < topOffset && bottom < viewHeight - topOffset) {
                matrix.postTranslate(0, viewHeight - topOffset - bottom);
            }
        }

    }

    /**
     * Distance between the first two pointers. The event must carry at least two. Example:
     * pointers at (0,0) and (3,4) give 5.
     */
    public float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of the first two pointers into the caller's point. Example: (100,200)
     * and (300,400) give (200,300).
     */
    public void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * time is the System.currentTimeMillis() value when the event was recorded.
     */
    private class TimeOutMsg {
        long time;
        String code;
        boolean isNetworkLoss;

    }

    /**
     * Hit test against the scaled bitmap's screen bounds. Points on an edge count as inside. Like
     * checkCenter, it reads only scale and translation.
     */
    private boolean isPointInImage(float x, float y) {
        float mapScale[] = new float[9];
        matrix.getValues(mapScale);
        float left = mapScale[Matrix.MTRANS_X];
        float top = mapScale[Matrix.MTRANS_Y];
        float right = mapBitmap.getWidth() * mapScale[Matrix.MSCALE_X]
                + mapScale[Matrix.MTRANS_X];
        float bottom = mapBitmap.getHeight() * mapScale[Matrix.MSCALE_Y]
                + mapScale[Matrix.MTRANS_Y];

        if (x < left || x > right)
            return false;

        if (y < top || y > bottom)
            return false;

        return true;
    }

    /**
     * Builds the event-message request from the logged-in site's host, port, account and password,
     * then starts it on msgXmlHandler with this activity as listener.
     */
    private void StartMessage() {
        MessageAction messageAction = new MessageAction();
        messageAction.setCMSSourceParameter(
                UrlManager.getInstance().getDeviceEventMessageUrl(
                        DataManager.getInstance().getSitesListData().LoginHost,
                        DataManager.getInstance().getSitesListData().LoginPort),
                DataManager.getInstance().getSitesListData().LoginAccount,
                DataManager.getInstance().getSitesListData().LoginPassword,
                this);
        msgXmlHandler.start(messageAction);

        msgXmlHandler.setListener(this);
    }

    /**
     * Keyed by device id, then by "eventId_status", giving the time each event was recorded.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();

    /**
     * Safe to call with null or an already recycled bitmap, so repeat calls do nothing.
     */
    public void bitmapRecycle(Bitmap draw) {
        if (draw != null && !draw.isRecycled()) {
            draw.recycle();
        }
    }

    /**
     * Device id to its active event ids. Only changeEventlist in this class modifies it, under the
     * instance lock.
     */
    private HashMap<String, ArrayList<String>> deviceEventList;

    private MyHandler myHandler;

    public void mapDialog(final String deviceID, String name,
            final String deviceType, final String extendedType,
            final String eventID) {

        // menuList and menuEnable are parallel lists: every label added needs exactly one enabled
        // flag at the same position. The order is Live, Playback, then notification if the site
        // has SNS, then TV wall on a CMS that has a TV wall list.
        final ArrayList<String> menuList = new ArrayList<String>();
        final ArrayList<Boolean> menuEnable = new ArrayList<Boolean>();
        // Computed before the dialog opens. The click handler uses this value as the DetailView
        // page.
        final int newSequence = setMapElementList(name);

        // deviceID must be in the config map for deviceType, since the lookup result is used
        // directly. Any other deviceType leaves both lists empty.
        if (deviceType.equals("device")) {
            Device device = DataManager.getInstance().getDeviceConfig()
                    .get(deviceID);
            menuList.add(getResources().getString(
                    R.string.ListAlertDialogLiveItemStr));
            menuEnable.add(device.getDevicePermission().getLive());
            menuList.add(getResources().getString(R.string.playback));
            // For cameras, playback stays enabled on an ERCServer even without playback
            // permission. Extended and POS devices follow their own Playback flag.
            if (!device.getDevicePermission().getPlayback()
                    && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer)
                menuEnable.add(false);
            else
                menuEnable.add(true);

            if (DataManager.getInstance().getSitesListData().bHasSNS) {
                menuList.add(getResources().getString(
                        R.string.notification_send));
                // Sending a notification needs live permission on the element and server
                // permission code 1.
                menuEnable.add(device.getDevicePermission().getLive()
                        && DataManager.getInstance().getServerPermission().PermitSendNotification == 1);
            }

            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    && JUtil.hasTvWallList()) {
                menuList.add(getResources()
                        .getString(R.string.send_to_tv_wall));
                menuEnable.add(JUtil.hasTvWallPermission()
                        && device.getDevicePermission().getLive());
            }
        }

        else if (deviceType.equals("extendedDevice")) {
            ExtendedDevice extendedDevice = DataManager.getInstance()
                    .getExtendedDeviceConfig().get(deviceID);
            menuList.add(getResources().getString(
                    R.string.ListAlertDialogLiveItemStr));
            menuEnable.add(extendedDevice.getExtendedDevicePermission().Live);
            menuList.add(getResources().getString(R.string.playback));
            menuEnable
                    .add(extendedDevice.getExtendedDevicePermission().Playback);

            if (DataManager.getInstance().getSitesListData().bHasSNS) {
                menuList.add(getResources().getString(
                        R.string.notification_send));
                menuEnable.add(extendedDevice.getExtendedDevicePermission().Live
                        && DataManager.getInstance().getServerPermission().PermitSendNotification == 1);
            }

            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    && JUtil.hasTvWallList()) {
                menuList.add(getResources()
                        .getString(R.string.send_to_tv_wall));
                menuEnable.add(JUtil.hasTvWallPermission()
                        && extendedDevice.getExtendedDevicePermission().Live);
            }
        }

        else if (deviceType.equals("pos")) {
            POS POSDevice = DataManager.getInstance().getPOSConfig()
                    .get(deviceID);
            menuList.add(getResources().getString(
                    R.string.ListAlertDialogLiveItemStr));
            menuEnable.add(POSDevice.getPOSPermission().Live);
            menuList.add(getResources().getString(R.string.playback));
            menuEnable.add(POSDevice.getPOSPermission().Playback);

            if (DataManager.getInstance().getSitesListData().bHasSNS) {
                menuList.add(getResources().getString(
                        R.string.notification_send));
                menuEnable.add(POSDevice.getPOSPermission().Live
                        && DataManager.getInstance().getServerPermission().PermitSendNotification == 1);
            }

            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    && JUtil.hasTvWallList()) {
                menuList.add(getResources()
                        .getString(R.string.send_to_tv_wall));
                menuEnable.add(JUtil.hasTvWallPermission()
                        && POSDevice.getPOSPermission().Live);
            }
        }

        singleDialog.showListDialog(R.string.ListAlertDialogTitle,
                menuList.toArray(new String[0]), menuEnable,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // The dialog is dismissed first, so even an out-of-range index closes it.
                        dialog.dismiss();

                        Intent intent = null;

                        // The selection is matched by label text rather than position, so the
                        // optional entries can come and go without shifting dispatch. The labels
                        // must stay distinct.
                        if (index < 0 || index >= menuList.size())
                            return;

                        if (menuList.get(index)
                                .equals(getResources()
                                        .getString(
                                                R.string.ListAlertDialogLiveItemStr))) {
                            intent = new Intent();
                            intent.setClass(getApplicationContext(),
                                    DetailView.class);
                            intent.putExtra("Current Page", newSequence);
                            intent.putExtra("Mode Index",
                                    DetailView.Mode.Live.ordinal());
                            // Passes this map's own page index, or -1 if it was started without
                            // one.
                            intent.putExtra("Map Index", getIntent()
                                    .getIntExtra("Current Page", -1));
                            intent.putExtra("eMapID", mapId);

                        } else if (menuList.get(index).equals(
                                getResources().getString(R.string.playback))) {
                            intent = new Intent();
                            intent.setClass(getApplicationContext(),
                                    DetailView.class);
                            intent.putExtra("Current Page", newSequence);
                            intent.putExtra("Mode Index",
                                    DetailView.Mode.Playback.ordinal());
                            intent.putExtra("Map Index", getIntent()
                                    .getIntExtra("Current Page", -1));
                            intent.putExtra("eMapID", mapId);

                        } else if (menuList.get(index).equals(
                                getResources()
                                        .getString(R.string.send_to_tv_wall))) {
                            if (deviceType.equals("device")) {
                                Device device = DataManager.getInstance()
                                        .getDeviceConfig().get(deviceID);

                                if (device != null) {
                                    DataManager.getInstance().setTVWallData(
                                            device,
                                            device.getDefaultDisplayMode());
                                    // The device id is stored on this activity's intent before
                                    // getTvWallSettingXml is called.
                                    getIntent()
                                            .putExtra("TVWallDeviceId",
                                                    device.getId());
                                    getTvWallSettingXml();
                                }
                            } else if (deviceType.equals("extendedDevice")) {
                                // These extended types are sent as whole devices. The item types
                                // below send the single item chosen by eventID, and nothing is
                                // sent if the device has no such item.
                                if (extendedType.equals("NetworkDIO")
                                        || extendedType.equals("Park")
                                        || extendedType.equals("Door")
                                        || extendedType.equals("LicensePlate")) {
                                    ExtendedDevice extendedDevice = DataManager
                                            .getInstance()
                                            .getExtendedDeviceConfig()
                                            .get(deviceID);
                                    DataManager.getInstance()
                                            .setTVWallData(
                                                    extendedDevice,
                                                    extendedDevice
                                                            .getDefaultDisplayMode());
                                    getIntent()
                                            .putExtra("TVWallDeviceId",
                                                    extendedDevice.getId());
                                    getTvWallSettingXml();
                                } else if (extendedType.equals("DO")
                                        || extendedType.equals("DI")
                                        || extendedType.equals("Station")
                                        || extendedType.equals("Reader")
                                        || extendedType.equals("PlateCamera")) {
                                    ExtendedDevice noDevice = DataManager
                                            .getInstance()
                                            .getExtendedDeviceConfig()
                                            .get(deviceID);
                                    Item item = noDevice.getItem(eventID);
                                    if (item != null) {
                                        DataManager.getInstance()
                                                .setTVWallData(
                                                        item,
                                                        item.getDefaultDisplayMode());
                                        getIntent().putExtra("TVWallDeviceId",
                                                item.getId());
                                        getTvWallSettingXml();
                                    }
                                }
                            } else if (deviceType.equals("pos")) {
                                POS POSDevice = DataManager.getInstance()
                                        .getPOSConfig().get(deviceID);

                                if (POSDevice != null) {
                                    DataManager.getInstance().setTVWallData(
                                            POSDevice,
                                            POSDevice
                                                    .getDefaultDisplayMode());
                                    getIntent().putExtra("TVWallDeviceId",
                                            POSDevice.getId());
                                    getTvWallSettingXml();
                                }
                            }

                        } else if (menuList.get(index)
                                .equals(getResources()
                                        .getString(R.string.notification_send))) {
                            // Each topic, group and user gets a fresh Filter of its own type
                            // before the send dialog opens.
                            for (int i = 0; i < NotificationHandler
                                    .getInstance().getTopicList().size(); i++) {
                                NotificationHandler.getInstance()
                                        .getTopicList().get(i)
                                        .setFilter(new Filter(Element.StructType.Topic));
                            }
                            for (int i = 0; i < NotificationHandler
                                    .getInstance().getGroupList().size(); i++) {
                                NotificationHandler
                                        .getInstance()
                                        .getGroupList()
                                        .get(i)
                                        .setFilter(
                                                new Filter(
                                                        Element.StructType.UserGroup));
                            }
                            for (int i = 0; i < NotificationHandler
                                    .getInstance().getUserList().size(); i++) {
                                NotificationHandler.getInstance()
                                        .getUserList().get(i)
                                        .setFilter(new Filter(Element.StructType.User));
                            }

                            NotificationSendFragmentDialog df = new NotificationSendFragmentDialog();
                            Bundle bundle = new Bundle();

                            // Item-type elements report their parent device's id and UID, plus the
                            // item's own id and UID.
                            if (extendedType != null
                                    && (extendedType.equals("DO")
                                            || extendedType.equals("DI")
                                            || extendedType.equals("Station")
                                            || extendedType.equals("Reader") || extendedType
                                                .equals("PlateCamera"))) {
                                ExtendedDevice extDevice = DataManager
                                        .getInstance().getExtendedDeviceConfig()
                                        .get(deviceID);
                                Item item = extDevice.getItem(eventID);

                                bundle.putString("deviceId", item.getParent()
                                        .getId());
                                bundle.putString("deviceUID", item.getParent()
                                        .getUID());
                                bundle.putString("itemId", item.getId());
                                bundle.putString("itemUID", item.getUID());

                                bundle.putString("deviceType",
                                        "ExtendedDevice");

                            } else {
                                Element device = null;
                                if (deviceType.equals("device")) {
                                    device = DataManager.getInstance()
                                            .getDeviceConfig().get(deviceID);
                                    bundle.putString("deviceType", "Camera");

                                } else if (extendedType != null
                                        && (extendedType.equals("NetworkDIO")
                                                || extendedType.equals("Park")
                                                || extendedType.equals("Door") || extendedType
                                                    .equals("LicensePlate"))) {
                                    device = DataManager.getInstance()
                                            .getExtendedDeviceConfig()
                                            .get(deviceID);
                                    bundle.putString("deviceType",
                                            "ExtendedDevice");

                                } else if (deviceType.equals("pos")) {
                                    device = DataManager.getInstance()
                                            .getPOSConfig().get(deviceID);
                                    bundle.putString("deviceType", "POS");
                                }

                                bundle.putString("deviceId", device.getId());
                                bundle.putString("deviceUID", device.getUID());

                            }

                            df.setArguments(bundle);
                            df.show(getFragmentManager().beginTransaction(),
                                    "NotificationSendDialog");

                        }

                        // Only the Live and Playback choices set intent. The stored device event
                        // is cleared before DetailView starts.
                        if (intent != null) {
                            MapMatrixData.getInstance().setDeviceEvent(null);
                            startActivityForResult(intent, 0);
                        }
                    }

                });

    }

}
