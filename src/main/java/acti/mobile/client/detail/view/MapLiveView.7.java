package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.View;
import com.zendeza.data.MapIcon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener {

    /**
     * Per-event state for timed highlights. A time of 0 means the event has not been drawn yet.
     * The draw loop stamps the current time on first sight and keeps the highlight for 10 s after
     * that.
     */
    private class TimeOutMsg {
        long time;
        String code;
        boolean isNetworkLoss;
    }

    // 參數
    private HashMap<String, ArrayList<String>> sourceEventList;
    private HashMap<String, ArrayList<String>> deviceEventList;
    private HashMap<String, TimeOutMsg> plateEvent;
    private HashMap<String, TimeOutMsg> access;
    private HashMap<String, TimeOutMsg> posEvent;
    private HashMap<String, String> networkLoss;
    private HashMap<String, String> videoLoss;
    private HashMap<String, String> recordStatus;

    private ArrayList<Map.MapExtendedDevicesChild> MapExtendedDevicesChild;
    private HashMap<String, HashMap<String, String>> networkDIOMsg = new HashMap<>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
    private HashMap<String, HashMap<String, String>> parkEventlist;
    private HashMap<String, String> sourceNetworkLoss;
    private HashMap<String, String> sourceDiskStatus;
    private HashMap<String, String> sourceCPUExceeded;
    private HashMap<String, String> sourceMemoryExceeded;
    private HashMap<String, String> sourceSendExceeded;
    private HashMap<String, String> sourceRecviceExceeded;

    private Map map;
    private String mapUrl;
    private Bitmap mapBitmap;
    private boolean isBack;
    private boolean firstScale;  //如果從別頁進來要重新刷新
    private TreeMap<Integer, Map.MapData> mapData;
    private ArrayList<Map.MapPOSChild> MapPOSChild;

    private Matrix matrix = new Matrix(), beforMatrix = new Matrix();


    float touchX, touchY;
    private float deviceIconWidth, deviceIconHeight;
    private float extendDevicewidth, extendDeviceHeight;


    private boolean isThreadRunning;

    private float MinScale, saveScale, scaleX, scaleY, scaleMin, firstx, firsty;

    private float viewWidth, viewHeight;

    private MyHandler myHandler;

    private int mode = 0;

    public class DrawMapBitmap implements Runnable {
        /**
         * The holder is captured when the runnable is built. A later change to mapHolder does not
         * reach this loop.
         */
        SurfaceHolder getHolder = mapHolder;
        Canvas c;

        @Override
        public void run() {
            while (isThreadRunning) {
                // After returning to the screen, wait 300 ms once before drawing. If the sleep is
                // interrupted, the flag stays set and the next pass sleeps again.
                if (isBack) {
                    try {
                        Thread.sleep(300);
                        isBack = false;
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                // The map is fetched only while mapBitmap is null, so a failed fetch is retried on
                // every pass. The scale math sits in a try because a null bitmap throws there and
                // leaves the old scales untouched. For example, view 1080x1920 with bitmap
                // 2000x1000 gives scaleX 0.54, scaleY 1.92 and scaleMin 0.54. The cap at 1 means a
                // small map is never enlarged.
                if (mapBitmap == null) {
                    mapBitmap = getBitmapFromURL(mapUrl);

                    try {
                        scaleX = viewWidth / ((float) mapBitmap.getWidth());
                        scaleY = viewHeight / ((float) mapBitmap.getHeight());
                        scaleMin = Math.min(scaleX, scaleY);
                        if (scaleMin > 1) {
                            scaleMin = 1;
                        }
                    } catch (Exception ex) {

                    }

                    if (mapBitmap != null) {
                        Message message = new Message();
                        message.what = 3;
                        myHandler.sendMessageDelayed(message, 0);
                    }
                }


                if (getHolder != null) {
                    if (mapBitmap != null) {
                        try {
                            // c is reset on every pass so the finally block never unlocks a canvas
                            // from an earlier frame.
                            c = null;
                            if (MapMatrixData.getInstance().getIsEmap()) {
                                c = getHolder.lockCanvas();
                                Paint paint = new Paint();
                                // CLEAR wipes the surface, then the black fill gives the partly
                                // transparent map a fixed backdrop.
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                c.drawPaint(paint);

                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                c.drawColor(Color.BLACK);
                                // Transparency is a percent string turned into alpha. 0 gives 255,
                                // 40 gives 153 and 100 gives 0. A non-numeric value throws, and
                                // the outer catch drops the frame.
                                float s = Float.parseFloat(map.getTransparency());
                                paint.setAlpha((int) (255 - (s * 255) / 100));
                                // Fit and center the map once per entry. With the example above,
                                // the scaled size is 1080x540, so firstx is 0 and firsty is
                                // (1920-540)/2 = 690. All three branches give the same numbers,
                                // because a scaled side equal to the view leaves a half-difference
                                // of 0.
                                if (firstScale) {


                                    if (mapBitmap.getHeight() * scaleMin < viewHeight && mapBitmap.getWidth() * scaleMin == viewWidth) {
                                        //按照比例再填滿會超過mask，就縮放到符合mask
                                        firstx = 0;
                                        firsty = Math.abs(viewHeight - mapBitmap.getHeight() * scaleMin) / 2;
                                    } else if (mapBitmap.getWidth() * scaleMin < viewWidth && mapBitmap.getHeight() * scaleMin == viewHeight) {
                                        firstx = Math.abs(viewWidth - mapBitmap.getWidth() * scaleMin) / 2;
                                        firsty = 0;
                                    } else {
                                        firstx = Math.abs(viewWidth - mapBitmap.getWidth() * scaleMin) / 2;
                                        firsty = Math.abs(viewHeight - mapBitmap.getHeight() * scaleMin) / 2;
                                    }

                                    saveScale = scaleMin;
                                    MinScale = scaleMin;

                                    float[] values = new float[9];
                                    beforMatrix.getValues(values);
                                    // Both branches reset the matrix to the fitted scale and
                                    // offset. The only difference is that saveScale keeps the
                                    // earlier zoom factor when coming back into a map that was
                                    // zoomed past the minimum.
                                    if (!MapMatrixData.getInstance().getFirstInMap() && values[Matrix.MSCALE_X] > MinScale) {
                                        float transx = values[Matrix.MTRANS_X];
                                        float transy = values[Matrix.MTRANS_Y];

                                        float viewWidth1 = mapBitmap.getWidth() * values[Matrix.MSCALE_X];
                                        float viewHeight1 = mapBitmap.getHeight() * values[Matrix.MSCALE_Y];
                                        float AddsX = viewWidth * MapMatrixData.getInstance().getCenterX();
                                        float AddsY = viewHeight * MapMatrixData.getInstance().getCenterY();

                                        matrix.reset();
                                        matrix.setScale(MinScale, MinScale);

                                        matrix.postTranslate(firstx, firsty);
                                        saveScale = values[Matrix.MSCALE_X];
                                    } else {
                                        matrix.reset();
                                        matrix.setScale(MinScale, MinScale);

                                        matrix.postTranslate(firstx, firsty);
                                    }
                                    checkCenter();

                                    // Clearing both flags makes the fit run only once. A later
                                    // pass draws with whatever matrix is current.
                                    firstScale = false;
                                    MapMatrixData.getInstance().setIsFirstIn(false);
                                }

                                c.drawBitmap(mapBitmap, matrix, paint);

                                float[] value = new float[9];
                                matrix.getValues(value);

                                float x = value[Matrix.MTRANS_X], y = value[Matrix.MTRANS_Y];
                                // width holds the scaled bitmap height and height holds the scaled
                                // bitmap width. Every marker below uses height for horizontal
                                // offsets and width for vertical ones, so a 2000x1000 bitmap at
                                // scale 0.5 gives height 1000 for X and width 500 for Y. Keep this
                                // pairing if either name is touched.
                                float width = mapBitmap.getHeight() * value[Matrix.MSCALE_Y];
                                float height = mapBitmap.getWidth() * value[Matrix.MSCALE_X];

                                // mapData is a TreeMap, so objects are drawn in ascending key
                                // order and higher keys land on top. The same order decides which
                                // object wins a tap.
                                Iterator iter = mapData.keySet().iterator();
                                while (iter.hasNext()) {
                                    Integer mapKey = (Integer) iter.next();
                                    Map.MapData val = mapData.get(mapKey);
                                    if (val.objectType.equals("Device")) {
                                        Map.MapDeviceChild child = (Map.MapDeviceChild) val;

                                        int MapIconResource = MapIcon.getInstance().deviceAngleDirection(child.angle, child.direction);
                                        Bitmap angleBitmap = BitmapFactory.decodeResource(getResources(), MapIconResource);
                                        int XLength = child.x.length();
                                        int YLength = child.y.length();

                                        // substring(0, length) is the whole string, so the
                                        // coordinate is the percentage as stored. With x origin
                                        // 100, scaled width 800 and "25", XPoint is 100 +
                                        // 25*800/100 = 300. Values over 100 pin to the far edge,
                                        // and negative values leave the point at the origin.
                                        float StringX = Float.parseFloat(child.x.substring(0, XLength));
                                        float StringY = Float.parseFloat(child.y.substring(0, YLength));

                                        float XPoint = x, YPoint = y;
                                        if (StringX >= 0 && StringX <= 100) {
                                            float X = StringX * height;
                                            XPoint= x + X / 100;
                                        } else if (StringX > 100) {
                                            float X = 100 * height;
                                            XPoint = x + X / 100;
                                        }
                                        if (StringY >= 0 && StringY <= 100) {
                                            float Y = StringY * width;
                                            YPoint = y + Y / 100;
                                        } else if (StringY > 100) {
                                            float Y = 100 * width;
                                            YPoint = y + Y / 100;
                                        }

                                        Device device = DataManager.getInstance().getDevice(child.deviceId);

                                        boolean loss = false;
                                        // In networkLoss the value "off" marks the device as lost.
                                        // The three key forms are checked in turn: bare id,
                                        // "Device:" plus id, and "Source:sourceId,deviceId". The
                                        // source form is skipped when the device has no source. If
                                        // none says "off", recordStatus is consulted in the same
                                        // key order through getNetworkLoss.
                                        if (networkLoss.get(child.deviceId) == null || !networkLoss.get(child.deviceId).equals("off")) {
                                            if (networkLoss.get("Device:" + child.deviceId) == null || !networkLoss.get("Device:" + child.deviceId).equals("off")) {
                                                if(device.getSourceId() == null || networkLoss.get("Source:" + device.getSourceId() + "," + device.getDeviceId()) == null || !networkLoss.get("Source:" + device.getSourceId() + "," + device.getDeviceId()).equals("off")) {
                                                    if(recordStatus.get(child.deviceId)!= null && getNetworkLoss(recordStatus.get(child.deviceId))){
                                                        loss = true;
                                                    }else if(recordStatus.get("Device:" + child.deviceId)!= null && getNetworkLoss(recordStatus.get("Device:" + child.deviceId))){
                                                        loss = true;
                                                    }else if(recordStatus.get("Source:" + device.getSourceId() + "," + device.getDeviceId())!= null && device.getSourceId() != null && getNetworkLoss(recordStatus.get("Source:" + device.getSourceId() + "," + device.getDeviceId()))){
                                                        loss = true;
                                                    }
                                                }else{
                                                    loss = true;
                                                }
                                            } else {
                                                loss = true;
                                            }
                                        } else {
                                            loss = true;
                                        }


                                        boolean hasEvent = false;
                                        // An event highlight needs at least one event source and
                                        // no loss. A lost device therefore never shows event
                                        // badges or posts an event message.
                                        if ((getDeviceTimeOutEvent(child.deviceId) ||
                                                getDeviceEvent("Device:" + child.deviceId) ||
                                                getDeviceEvent(child.deviceId) ||
                                                getDeviceEvent("Source:" + device.getSourceId() + "," + device.getDeviceId()))
                                                && !loss) {
                                            hasEvent = true;
                                        }

                                        // A tap is claimed by the first object in key order whose
                                        // box contains it. Resetting touchX and touchY to -1 stops
                                        // any later object in the same frame from taking it. A
                                        // value of 0 also counts as no tap here, and modes 1 and 2
                                        // never register taps. The box uses deviceIconHeight for
                                        // its horizontal half-extent and deviceIconWidth for its
                                        // vertical one.
                                        boolean touch = false;
                                        if (touchX != 0 && touchY != 0 && mode != 2 && mode != 1 && touchX > XPoint - deviceIconHeight / 2
                                                && touchX < deviceIconHeight / 2 + XPoint && touchY > YPoint - deviceIconWidth / 2
                                                && touchY < deviceIconWidth / 2 + YPoint && touchX != -1 && touchY != -1) {
                                            touchX = -1;
                                            touchY = -1;
                                            touch = true;
                                        }
                                        int deviceIcon;
                                        if (hasEvent) {
                                            deviceIcon = MapIcon.getInstance().deviceIcon(child.deviceId, 1);
                                        } else {
                                            deviceIcon = MapIcon.getInstance().deviceIcon(child.deviceId, 0);
                                        }

                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), deviceIcon);

                                        // Keep the icon inside the scaled map rectangle, using
                                        // half the icon size. getWidth()/2 is integer division, so
                                        // odd sizes round down.
                                        if (XPoint -
                                                bitmap.getWidth() / 2 < x)
                                            XPoint = x +
                                                    bitmap.getWidth() / 2;
                                        else if (XPoint +
                                                bitmap.getWidth() / 2 > x +
                                                height)
                                            XPoint = (x +
                                                    height) -
                                                    bitmap.getWidth() / 2;

                                        if (YPoint -
                                                bitmap.getHeight() / 2 < y)
                                            YPoint = y +
                                                    bitmap.getHeight() / 2;
                                        else if (YPoint +
                                                bitmap.getHeight() / 2 > y +
                                                width)
                                            YPoint = (y +
                                                    width) -
                                                    bitmap.getHeight() / 2;

                                        // Mobile units get no direction arrow. The arrow bitmap is
                                        // still decoded above and recycled below.
                                        if (!DataManager.getInstance().getDevice(child.deviceId).getUnitType().equals("Mobile"))
                                            c.drawBitmap(angleBitmap, XPoint - angleBitmap.getWidth() / 2, YPoint - angleBitmap.getHeight() / 2, null);

                                        c.drawBitmap(bitmap, XPoint -
                                                bitmap.getWidth() / 2, (YPoint -
                                                bitmap.getHeight() / 2), null);
                                        // Only one status overlay is drawn, in this priority:
                                        // network loss, then video loss, then disk not found.
                                        // Video and disk use "on" as the active value, unlike
                                        // networkLoss.
                                        int iconResource = 0;
                                        if (loss) {
                                            iconResource = R.drawable.map_status_network_loss;
                                            if (hasEvent) {
                                                hasEvent = false;
                                            }
                                        } else if ((videoLoss.get(child.deviceId) != null && videoLoss.get(child.deviceId).equals("on")) || (videoLoss.get("Device:" + child.deviceId) != null && videoLoss.get("Device:" + child.deviceId).equals("on")) || (device.getSourceId() != null && videoLoss.get("Source:" + device.getSourceId() + "," + device.getDeviceId()) != null && videoLoss.get("Source:" + device.getSourceId() + "," + device.getDeviceId()).equals("on"))) {
                                            iconResource = R.drawable.map_status_video_loss;
                                        } else if ((sourceDiskStatus.get(child.deviceId) != null && sourceDiskStatus.get(child.deviceId).equals("on")) || (sourceDiskStatus.get("Device:" + child.deviceId) != null && sourceDiskStatus.get("Device:" + child.deviceId).equals("on")) || (device.getSourceId() != null && sourceDiskStatus.get("Source:" + device.getSourceId() + "," + device.getDeviceId()) != null && sourceDiskStatus.get("Source:" + device.getSourceId() + "," + device.getDeviceId()).equals("on"))) {
                                            iconResource = R.drawable.map_status_disk_not_found;
                                        }

                                        if (iconResource != 0) {
                                            Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                            c.drawBitmap(status, XPoint -
                                                    bitmap.getWidth() / 2, (YPoint -
                                                    bitmap.getHeight() / 2), null);
                                            bitmapRecycle(status);
                                        }
                                        // The message is posted on every pass while hasEvent stays
                                        // true, not only when the event starts. The handler
                                        // receives repeated what=1 messages for as long as the
                                        // event lasts.
                                        if (hasEvent || touch) {
                                            myHandler.setNewSequence(child.sequence);
                                            myHandler.setDeviceId(child.deviceId);
                                            myHandler.setElementType("device");

                                            Message m = new Message();
                                            m.what = 1;
                                            myHandler.sendMessageDelayed(m, 0);
                                        }

                                        if (device.getSourceId() != null) {
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            // The label goes half an icon below the icon center,
                                            // at YPoint + h/2. A device with a source shows
                                            // "sourceId sourceName deviceId name", otherwise "id
                                            // name".
                                            setName(device.getSourceId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName(), c, XPoint, YPoint - bitmap.getHeight() / 2 + bitmap.getHeight());
                                        } else
                                            setName(device.getId() + " " + device.getName(), c, XPoint, YPoint - bitmap.getHeight() / 2 + bitmap.getHeight());

                                        // Badge lookup checks the source key first, then
                                        // "Device:", then the bare id. This is the reverse of the
                                        // loss lookup above. At most the first 8 messages get a
                                        // badge, with indexes 1 to 8.
                                        if (hasEvent) {
                                            String key = null;

                                            if (device.getSourceId() != null && deviceEventList.get("Source:" + device.getSourceId() + "," + device.getDeviceId()) != null) {
                                                key = "Source:" + device.getSourceId() + "," + device.getDeviceId();
                                            } else if (deviceEventList.get("Device:" + child.deviceId) != null) {
                                                key = "Device:" + child.deviceId;
                                            } else if (deviceEventList.get(child.deviceId) != null) {
                                                key = child.deviceId;
                                            }
                                            if (key != null) {
                                                ArrayList<String> messages = deviceEventList.get(key);
                                                for (int i = 0; i < messages.size(); i++) {
                                                    if (i < 8) {
                                                        MapIcon.getInstance().evenIcon(c, mapBitmap, bitmap, XPoint, (YPoint), messages.get(i), getResources(), i + 1);
                                                    }
                                                }
                                            }
                                        }


                                        bitmapRecycle(bitmap);
                                        bitmapRecycle(angleBitmap);

                                    } else if (val.objectType.equals("Views")) {
                                        Map.MapViewsChild child = (Map.MapViewsChild) val;

                                        // A view missing from DataManager is neither drawn nor
                                        // tappable.
                                        if (DataManager.getInstance().getView(child.viewId) != null) {
                                            float mapX = getPoint(child.x, x, height, x, deviceIconWidth);
                                            float mapY = getPoint(child.y, y, width, y, deviceIconHeight);

                                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.view_linker_enable);
                                            c.drawBitmap(bitmap, mapX -
                                                    bitmap.getWidth() / 2, (mapY -
                                                    bitmap.getHeight() / 2), null);

                                            boolean touch = false;
                                            if (mode != 2 && mode != 1 && touchX > mapX - deviceIconHeight / 2
                                                    && touchX < deviceIconHeight / 2 + mapX && touchY > mapY - deviceIconWidth / 2
                                                    && touchY < deviceIconWidth / 2 + mapY && touchX != -1 && touchY != -1) {
                                                touchX = -1;
                                                touchY = -1;
                                                touch = true;
                                            }

                                            if (touch) {
                                                myHandler.setId(child.viewId);
                                                myHandler.setType(DataManager.Type.View);

                                                Message m = new Message();
                                                m.what = 2;
                                                myHandler.sendMessageDelayed(m, 0);
                                            }

                                            setName(DataManager.getInstance().getView(child.viewId).getName(), c, mapX, mapY - bitmap.getHeight() / 2 + bitmap.getHeight());
                                            bitmapRecycle(bitmap);
                                        }

                                    } else if (val.objectType.equals("Source")) {
                                        Map.MapSourceLinkChild child = (Map.MapSourceLinkChild) val;

                                        if (DataManager.getInstance().getSource(child.sourcesId) != null) {
                                            float mapX = getPoint(child.x, x, height, x, deviceIconWidth);
                                            float mapY = getPoint(child.y, y, width, y, deviceIconHeight);
                                            Bitmap bitmap;
                                            boolean touch = false;
                                            // Source icons look the same whether tapped or not. A
                                            // tap only adds the what=2 message.
                                            if (mode != 2 && mode != 1 && touchX > mapX - deviceIconHeight / 2
                                                    && touchX < deviceIconHeight / 2 + mapX && touchY > mapY - deviceIconWidth / 2
                                                    && touchY < deviceIconWidth / 2 + mapY && touchX != -1 && touchY != -1) {
                                                touchX = -1;
                                                touchY = -1;
                                                touch = true;

                                                int resId = R.drawable.source_enable;


                                                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                                                c.drawBitmap(bitmap, mapX -
                                                        bitmap.getWidth() / 2, (mapY -
                                                        bitmap.getHeight() / 2), null);


                                                myHandler.setId(child.sourcesId);
                                                myHandler.setType(DataManager.Type.Source);

                                                Message m = new Message();
                                                m.what = 2;
                                                myHandler.sendMessageDelayed(m, 0);
                                            } else {
                                                int resId = R.drawable.source_enable;
                                                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                                                c.drawBitmap(bitmap, mapX -
                                                        bitmap.getWidth() / 2, (mapY -
                                                        bitmap.getHeight() / 2), null);
                                            }

                                            //source event
                                            if (sourceEventList.get("Source:" + child.sourcesId) != null) {
                                                // Only the first event message gets a badge. The
                                                // event icon then replaces bitmap, so the status
                                                // overlays and label below are placed by the event
                                                // icon's size. An empty list throws here, and the
                                                // outer catch drops the rest of the frame.
                                                String first = sourceEventList.get("Source:" + child.sourcesId).get(0);
                                                MapIcon.getInstance().evenIcon(c, mapBitmap, bitmap, mapX, (mapY), first, getResources(), 1);

                                                int resId = R.drawable.map_source_event;
                                                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                                                c.drawBitmap(bitmap, mapX -
                                                        bitmap.getWidth() / 2, (mapY -
                                                        bitmap.getHeight() / 2), null);
                                            }


                                            //loss
                                            int iconResource = 0;
                                            // Source overlays follow a strict priority: network
                                            // loss, disk, CPU, memory, send, then receive. Only
                                            // the first match is drawn. The disk check uses
                                            // contains, so a value with "on" and "full" shows disk
                                            // full and any other "on" value shows disk not found.
                                            if (sourceNetworkLoss.get("Source:" + child.sourcesId) != null && sourceNetworkLoss.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_network_loss;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceDiskStatus.get("Source:" + child.sourcesId) != null && sourceDiskStatus.get("Source:" + child.sourcesId).contains("on")) {

                                                String type = sourceDiskStatus.get("Source:" + child.sourcesId);
                                                if (type.contains("full")) {
                                                    iconResource = R.drawable.map_status_disk_full;
                                                } else {
                                                    iconResource = R.drawable.map_status_disk_not_found;
                                                }

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceCPUExceeded.get("Source:" + child.sourcesId) != null && sourceCPUExceeded.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_cpu_limit_exceeded;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceMemoryExceeded.get("Source:" + child.sourcesId) != null && sourceMemoryExceeded.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_memory_limit_exceeded;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceSendExceeded.get("Source:" + child.sourcesId) != null && sourceSendExceeded.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_network_rsend_limit_exceeded;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceRecviceExceeded.get("Source:" + child.sourcesId) != null && sourceRecviceExceeded.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_network_reveive_limit_exceeded;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }
                                            }
                                            String name = DataManager.getInstance().getSource(child.sourcesId).getName();
                                            setName(child.sourcesId + " " + name, c, mapX, mapY - bitmap.getHeight() / 2 + bitmap.getHeight());
                                            bitmapRecycle(bitmap);
                                        }
                                    } else if (val.objectType.equals("Extended")) {
                                        Map.MapExtendedDevicesChild child = (Map.MapExtendedDevicesChild) val;
                                        int status = 0;
                                        boolean loss = false;

                                        // Extended children of any other type are skipped before
                                        // any config lookup.
                                        if (!child.type.equals("NetworkDIO")
                                                && !child.type.equals("DI")
                                                && !child.type.equals("DO")
                                                && !child.type.equals("Station")
                                                && !child.type.equals("Door")
                                                && !child.type.equals("LicensePlate")
                                                && !child.type.equals("PlateCamera")
                                                && !child.type.equals("Reader")
                                                && !child.type.equals("Park")) {
                                            continue;
                                        }
                                        float XCenter = getPoint(child.x, x, height, x, extendDevicewidth);
                                        float YCenter = getPoint(child.y, y, width, y, extendDeviceHeight);

                                        HashMap<String, ExtendedDevice> extendedDevices = DataManager.getInstance().getExtendedDeviceConfig();
                                        // A child whose extendedDevicesId is not in the config
                                        // throws on the next lines. The outer catch then drops the
                                        // rest of the frame.
                                        ExtendedDevice e1 = extendedDevices.get(child.extendedDevicesId);
                                        String extendedDevicesId = child.extendedDevicesId;
                                        String itemId = child.itemid;
                                        String type = child.type;
                                        ExtendedDevice e = extendedDevices.get(extendedDevicesId);

                                        int itemsNum = e1.getItems().size();
                                        String sourceId = e.getSourceId();
                                        String deviceId = e.getDeviceId();

                                        String name = null;
                                        if (type.equals("NetworkDIO")) {
                                            status = R.drawable.networkdio_map_icon;
                                            // For DIO types, any "DIO_" loss entry counts as lost
                                            // whatever its value, unlike the "off" test used for
                                            // cameras.
                                            if (networkLoss.get("DIO_" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Device:" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Source:" + sourceId + "," + deviceId) != null) {
                                                loss = true;
                                            }

                                            if (!loss && (networkDIOMsg.get(extendedDevicesId) != null || networkDIOMsg.get("Device:" + extendedDevicesId) != null || networkDIOMsg.get("Source:" + sourceId + "," + deviceId) != null)) {
                                                // The bare and "Device:" maps are tested first. The
                                                // source map is read only when neither of them
                                                // reports on.
                                                if ((networkDIOMsg.get(extendedDevicesId) != null && isNetworkDIOOn(networkDIOMsg.get(extendedDevicesId))) || (networkDIOMsg.get("Device:" + extendedDevicesId) != null && isNetworkDIOOn(networkDIOMsg.get("Device:" + extendedDevicesId)))) {
                                                    status = R.drawable.networkdio_map_icon_press;
                                                } else if (networkDIOMsg.get("Source:" + sourceId + "," + deviceId) != null) {

                                                    if (isNetworkDIOOn(networkDIOMsg.get("Source:" + sourceId + "," + deviceId))) {
                                                        status = R.drawable.networkdio_map_icon_press;
                                                    }
                                                }
                                            }
                                        } else if (type.equals("Park")) {
                                            status = R.drawable.carpark_icon;

                                            // Once any park event map exists for this device, the
                                            // timeout maps are never consulted. Timeouts only
                                            // matter while parkEventlist has no entry.
                                            if (parkEventlist.get(extendedDevicesId) != null || parkEventlist.get("Device:" + extendedDevicesId) != null || parkEventlist.get("Source:" + sourceId + "," + deviceId) != null) {
                                                if ((parkEventlist.get(extendedDevicesId) != null && hasParkEvent(parkEventlist.get(extendedDevicesId))) || (parkEventlist.get("Device:" + extendedDevicesId) != null && hasParkEvent(parkEventlist.get("Device:" + extendedDevicesId)))) {
                                                    status = R.drawable.carpark_icon_press;
                                                } else if ((parkEventlist.get("Source:" + sourceId + "," + deviceId) != null && hasParkEvent(parkEventlist.get("Source:" + sourceId + "," + deviceId)))) {
                                                    status = R.drawable.carpark_icon_press;
                                                }
                                            } else if (parkTimeOutEvent.get(extendedDevicesId) != null || parkTimeOutEvent.get("Device:" + extendedDevicesId) != null || parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId) != null) {
                                                if ((parkTimeOutEvent.get(extendedDevicesId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get(extendedDevicesId))) || (parkTimeOutEvent.get("Device:" + extendedDevicesId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get("Device:" + extendedDevicesId)))) {
                                                    status = R.drawable.carpark_icon_press;
                                                } else if ((parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId)))) {
                                                    status = R.drawable.carpark_icon_press;
                                                }
                                            }
                                        } else if (type.equals("Station")) {
                                            Item item = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                            String key = item.getParent().getId() + ";" + item.getId();
                                            name = item.getName();


                                            status = R.drawable.station_icon;
                                            if (parkEventlist.get(extendedDevicesId) != null || parkEventlist.get("Device:" + extendedDevicesId) != null || parkEventlist.get("Source:" + sourceId + "," + deviceId) != null) {
                                                HashMap<String, String> events = null;
                                                if (parkEventlist.get(extendedDevicesId) != null) {
                                                    events = parkEventlist.get(extendedDevicesId);
                                                } else if (parkEventlist.get("Device:" + extendedDevicesId) != null) {
                                                    events = parkEventlist.get("Device:" + extendedDevicesId);
                                                } else if (parkEventlist.get("Source:" + sourceId + "," + deviceId) != null) {
                                                    events = parkEventlist.get("Source:" + sourceId + "," + deviceId);
                                                }


                                                // The events map is picked by key priority: bare,
                                                // then "Device:", then source. An item with no entry
                                                // or "0" stays idle, and any other value shows
                                                // pressed.
                                                if (events != null && (events.get(item.getId()) == null || events.get(item.getId()).equals("0")))
                                                    status = R.drawable.station_icon;
                                                else
                                                    status = R.drawable.station_icon_press;
                                            } else if (parkTimeOutEvent.get(extendedDevicesId) != null || parkTimeOutEvent.get("Device:" + extendedDevicesId) != null || parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId) != null) {
                                                ConcurrentHashMap<String, TimeOutMsg> timeOutMsgHashMap = null;
                                                if (parkTimeOutEvent.get(extendedDevicesId) != null) {
                                                    timeOutMsgHashMap = parkTimeOutEvent.get(extendedDevicesId);
                                                } else if (parkTimeOutEvent.get("Device:" + extendedDevicesId) != null) {
                                                    timeOutMsgHashMap = parkTimeOutEvent.get("Device:" + extendedDevicesId);
                                                } else if (parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId) != null) {
                                                    timeOutMsgHashMap = parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId);
                                                }

                                                // A station item stays pressed for 10 s from its
                                                // timeout stamp. Each item on a station is drawn and
                                                // lit on its own.
                                                if (timeOutMsgHashMap != null && timeOutMsgHashMap.get(item.getId()) != null && System.currentTimeMillis() - timeOutMsgHashMap.get(item.getId()).time < 10 * 1000) {
                                                    status = R.drawable.station_icon_press; //於station 中 item有四個那就會有4個station_icon，依照每個的event變化
                                                } else {
                                                    status = R.drawable.station_icon;
                                                }
                                            }
                                        } else if (type.equals("DI")) {
                                            Item item = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                            name = item.getName();
                                            status = R.drawable.networkdio_map_di_off;
                                            if (networkLoss.get("DIO_" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Device:" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Source:" + sourceId + "," + deviceId) != null) {
                                                loss = true;
                                            }

                                            HashMap<String, String> DIMsg = new HashMap<>();
                                            if (!loss && (networkDIOMsg.get(extendedDevicesId) != null || networkDIOMsg.get("Device:" + extendedDevicesId) != null || networkDIOMsg.get("Source:" + sourceId + "," + deviceId) != null)) {


                                                if (networkDIOMsg.get(extendedDevicesId) != null) {
                                                    DIMsg = networkDIOMsg.get(extendedDevicesId);
                                                } else if (networkDIOMsg.get("Device:" + extendedDevicesId) != null) {
                                                    DIMsg = networkDIOMsg.get("Device:" + extendedDevicesId);
                                                } else {
                                                    DIMsg = networkDIOMsg.get("Source:" + sourceId + "," + deviceId);
                                                }

                                                DI di = (DI) DataManager.getInstance().getExtendedDeviceConfig().get(extendedDevicesId).getItem(itemId);
                                                // The DI state is read from row "input" plus the
                                                // port, and "101" means on. For example, port 2
                                                // reads "input2".
                                                String diRow = "input" + di.getPort();
                                                if (DIMsg.get(diRow) != null && DIMsg.get(diRow).equals("101"))
                                                    status = R.drawable.networkdio_map_di_on;
                                            }


                                        } else if (type.equals("DO")) {
                                            status = R.drawable.networkdio_map_do_off;
                                            if (networkLoss.get("DIO_" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Device:" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Source:" + sourceId + "," + deviceId) != null) {

                                                loss = true;
                                            }

                                            HashMap<String, String> DIMsg = new HashMap<>();
                                            if (!loss && (networkDIOMsg.get(extendedDevicesId) != null || networkDIOMsg.get("Device:" + extendedDevicesId) != null || networkDIOMsg.get("Source:" + sourceId + "," + deviceId) != null)) {

                                                if (networkDIOMsg.get(extendedDevicesId) != null) {
                                                    DIMsg = networkDIOMsg.get(extendedDevicesId);
                                                } else if (networkDIOMsg.get("Device:" + extendedDevicesId) != null) {
                                                    DIMsg = networkDIOMsg.get("Device:" + extendedDevicesId);
                                                } else {
                                                    DIMsg = networkDIOMsg.get("Source:" + sourceId + "," + deviceId);
                                                }

                                                DO d = (DO) DataManager.getInstance().getExtendedDeviceConfig().get(extendedDevicesId).getItem(itemId);
                                                // DO uses the same rule with row "output" plus the
                                                // port.
                                                String doRow = "output" + d.getPort();
                                                if (DIMsg.get(doRow) != null && DIMsg.get(doRow).equals("101"))
                                                    status = R.drawable.networkdio_map_do_on;
                                            }
                                        } else if (type.equals("Door")) {
                                            long nowTime = System.currentTimeMillis();
                                            status = R.drawable.map_access;
                                            if (access.get(child.extendedDevicesId) != null || access.get("Device:" + child.extendedDevicesId) != null || access.get("Source:" + sourceId + "," + deviceId) != null) {
                                                String key = null;
                                                if (access.get(child.extendedDevicesId) != null) {
                                                    key = child.extendedDevicesId;
                                                } else if (access.get("Device:" + child.extendedDevicesId) != null) {
                                                    key = "Device:" + child.extendedDevicesId;
                                                } else if (access.get("Source:" + sourceId + "," + deviceId) != null) {
                                                    key = "Source:" + sourceId + "," + deviceId;
                                                }

                                                String errorCode = access.get(key).code;
                                                // A network-loss entry counts as loss unless its
                                                // code is "1003", which shows the stop icon instead.
                                                // Among the timed codes only "1101" shows pressed,
                                                // and the rest show denied.
                                                if ((access.get(key).isNetworkLoss && !access.get(key).code.equals("1003"))) {
                                                    loss = true;
                                                } else if (access.get(key).code.equals("1101")
                                                        || access.get(key).code.equals("1102")
                                                        || access.get(key).code.equals("1103")
                                                        || access.get(key).code.equals("1104")
                                                        || access.get(key).code.equals("1105")
                                                        || access.get(key).code.equals("1106")
                                                        || access.get(key).code.equals("1107")
                                                        || access.get(key).code.equals("1108")
                                                        || access.get(key).code.equals("1200")
                                                        || access.get(key).code.equals("1202")
                                                        || access.get(key).code.equals("1203")
                                                        ) {
                                                    // The first frame that sees this code replaces the
                                                    // entry with a fresh TimeOutMsg stamped now. The new
                                                    // entry has isNetworkLoss false, so the loss branch
                                                    // above no longer fires for it. The 10 s window
                                                    // counts from the first draw, not from when the
                                                    // event arrived.
                                                    if (access.get(key).time == 0) {
                                                        TimeOutMsg timeOutMsg = new TimeOutMsg();
                                                        timeOutMsg.time = nowTime;
                                                        timeOutMsg.code = access.get(key).code;
                                                        access.put(key, timeOutMsg);
                                                    }
                                                    TimeOutMsg timeOutMsg = access.get(key);
                                                    if (nowTime - timeOutMsg.time < 10 * 1000) {
                                                        if (errorCode.equals("1101"))
                                                            status = R.drawable.map_access_press;
                                                        else
                                                            status = R.drawable.map_access_denied;
                                                    }
                                                } else if (access.get(key).code.equals("1003")) {
                                                    status = R.drawable.extended_device_stop;
                                                }
                                            }


                                        } else if (type.equals("Reader")) {
                                            long nowTime = System.currentTimeMillis();
                                            status = R.drawable.map_reader;
                                            // Reader keys carry ";" plus itemId, so each reader
                                            // item keeps its own access state.
                                            if (access.get(child.extendedDevicesId + ";" + itemId) != null || access.get("Device:" + child.extendedDevicesId + ";" + itemId) != null || access.get("Source:" + sourceId + "," + deviceId + ";" + itemId) != null) {
                                                String key = null;
                                                if (access.get(child.extendedDevicesId + ";" + itemId) != null) {
                                                    key = child.extendedDevicesId + ";" + itemId;
                                                } else if (access.get("Device:" + child.extendedDevicesId + ";" + itemId) != null) {
                                                    key = "Device:" + child.extendedDevicesId + ";" + itemId;
                                                } else if (access.get("Source:" + sourceId + "," + deviceId + ";" + itemId) != null) {
                                                    key = "Source:" + sourceId + "," + deviceId + ";" + itemId;
                                                }

                                                if ((access.get(key).isNetworkLoss && !access.get(key).code.equals("1003"))) {
                                                    loss = true;
                                                } else if (access.get(key).code.equals("1101")
                                                        || access.get(key).code.equals("1102")
                                                        || access.get(key).code.equals("1103")
                                                        || access.get(key).code.equals("1104")
                                                        || access.get(key).code.equals("1105")
                                                        || access.get(key).code.equals("1106")
                                                        || access.get(key).code.equals("1107")
                                                        || access.get(key).code.equals("1108")
                                                        || access.get(key).code.equals("1200")
                                                        || access.get(key).code.equals("1202")
                                                        || access.get(key).code.equals("1203")
                                                        ) {
                                                    String errorCode = access.get(key).code;
                                                    if (access.get(key).time == 0) {
                                                        TimeOutMsg timeOutMsg = new TimeOutMsg();
                                                        timeOutMsg.time = nowTime;
                                                        timeOutMsg.code = access.get(key).code;
                                                        access.put(key, timeOutMsg);
                                                    }
                                                    TimeOutMsg timeOutMsg = access.get(key);
                                                    if (nowTime - timeOutMsg.time < 10 * 1000) {
                                                        if (errorCode.equals("1101"))
                                                            status = R.drawable.map_reader_press;
                                                        else
                                                            status = R.drawable.map_reader_denied;
                                                    }

                                                } else if (access.get(key).code.equals("1003")) {
                                                    status = R.drawable.extended_device_stop;
                                                }
                                            }

                                            Item item = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                            name = item.getName();
                                        } else if (type.equals("LicensePlate")) {
                                            long nowTime = System.currentTimeMillis();
                                            status = R.drawable.map_plate;
                                            // Plate keys use only the source id, with no device
                                            // id, unlike the other extended types.
                                            if (plateEvent.get(child.extendedDevicesId) != null || plateEvent.get("Device:" + child.extendedDevicesId) != null || plateEvent.get("Source:" + sourceId) != null) {
                                                String key = null;
                                                if (plateEvent.get(child.extendedDevicesId) != null) {
                                                    key = child.extendedDevicesId;
                                                } else if (plateEvent.get("Device:" + child.extendedDevicesId) != null) {
                                                    key = "Device:" + child.extendedDevicesId;
                                                } else if (plateEvent.get("Source:" + sourceId) != null) {
                                                    key = "Source:" + sourceId;
                                                }

                                                if (plateEvent.get(key) != null && !plateEvent.get(key).isNetworkLoss) {
                                                    if (plateEvent.get(key).code.equals("100") || plateEvent.get(key).code.equals("101") || plateEvent.get(key).code.equals("102") || plateEvent.get(key).code.equals("103")) {
                                                        // Plate entries are never stamped here. Their time
                                                        // must be set by whoever stores them, because a time
                                                        // of 0 makes nowTime - 0 far larger than 10 s and
                                                        // the event is never shown.
                                                        if (nowTime - plateEvent.get(key).time < 10 * 1000) {
                                                            status = R.drawable.map_plate_event;
                                                        }
                                                    }
                                                } else if (plateEvent.get(key) != null && plateEvent.get(key).isNetworkLoss) {
                                                    loss = true;
                                                }
                                            }
                                        } else if (type.equals("PlateCamera")) {
                                            long nowTime = System.currentTimeMillis();
                                            status = R.drawable.map_camera_enable;
                                            // Plate camera keys also add ";" plus itemId after the
                                            // source id.
                                            if (plateEvent.get(child.extendedDevicesId + ";" + itemId) != null || plateEvent.get("Device:" + child.extendedDevicesId + ";" + itemId) != null || plateEvent.get("Source:" + sourceId + ";" + itemId) != null) {
                                                String key = null;
                                                if (plateEvent.get(child.extendedDevicesId + ";" + itemId) != null) {
                                                    key = child.extendedDevicesId + ";" + itemId;
                                                } else if (plateEvent.get("Device:" + child.extendedDevicesId + ";" + itemId) != null) {
                                                    key = "Device:" + child.extendedDevicesId + ";" + itemId;
                                                } else if (plateEvent.get("Source:" + sourceId + ";" + itemId) != null) {
                                                    key = "Source:" + sourceId + ";" + itemId;
                                                }

                                                if (plateEvent.get(key) != null && !plateEvent.get(key).isNetworkLoss) {
                                                    if (plateEvent.get(key).code.equals("100") || plateEvent.get(key).code.equals("101") || plateEvent.get(key).code.equals("102") || plateEvent.get(key).code.equals("103")) {
                                                        if (nowTime - plateEvent.get(key).time < 10 * 1000) {
                                                            status = R.drawable.map_camera_event;
                                                        }
                                                    }
                                                } else if (plateEvent.get(key) != null && plateEvent.get(key).isNetworkLoss) {
                                                    loss = true;
                                                }
                                            }
                                            if (itemId != null) {
                                                Item item = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                                if (item != null) {
                                                    name = item.getName();
                                                }
                                            }
                                        }

                                        if (status != 0) {
                                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), status);
                                            c.drawBitmap(bitmap, XCenter -
                                                    bitmap.getWidth() / 2, (YCenter -
                                                    bitmap.getHeight() / 2), null);

                                            // The loss overlay is placed by the base icon's size
                                            // so it sits over the same corner.
                                            if (loss) {
                                                int map_status_network_loss = R.drawable.map_status_network_loss;
                                                Bitmap loss1 = BitmapFactory.decodeResource(getResources(), map_status_network_loss);
                                                c.drawBitmap(loss1, XCenter -
                                                        bitmap.getWidth() / 2, (YCenter -
                                                        bitmap.getHeight() / 2), null);
                                                bitmapRecycle(loss1);
                                            }
                                            boolean touch = false;
                                            int i = 0;
                                            if (type.equals("DO")) {
                                                // The DO itemid must be numeric or parsing throws
                                                // and the frame is dropped. For example, "3" gives
                                                // position 2, the third item in the list.
                                                i = Integer.parseInt(child.itemid);
                                            }

                                            // only DO items take their label from the item list
                                            int position = i - 1;
                                            String itemName = null;
                                            if (position >= 0)
                                                itemName = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItems().get(position).getName();
                                            // Extended hits use extendDeviceHeight horizontally
                                            // and extendDevicewidth vertically. Unlike the device
                                            // branch, there is no check for a zero tap here.
                                            if (mode != 2 && mode != 1 && touchX > XCenter - extendDeviceHeight / 2
                                                    && touchX < XCenter + extendDeviceHeight / 2 && touchY > YCenter - extendDevicewidth / 2
                                                    && touchY < YCenter + extendDevicewidth / 2 && touchX != -1 && touchY != -1) {
                                                touchX = -1;
                                                touchY = -1;
                                                touch = true;
                                            }

                                            if (touch) {
                                                myHandler.setExtendedType(type);
                                                myHandler.setNewSequence(child.sequence);
                                                myHandler.setDeviceId(extendedDevicesId);
                                                myHandler.setItemId(itemId);
                                                myHandler.setElementType("extendedDevice");

                                                Message m = new Message();
                                                m.what = 1;
                                                myHandler.sendMessageDelayed(m, 0);
                                            }

                                            String MapText = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getName();
                                            // A label with a source reads "sourceId sourceName
                                            // deviceId name [item]". Without a source it reads
                                            // "extendedDevicesId name [item]".
                                            if (position >= 0) {
                                                if (DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getSourceId() == null)
                                                    MapText = child.extendedDevicesId + " " + MapText + " " + itemName;
                                                else {
                                                    String DeviceId = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getDeviceId();
                                                    String SourceId = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getSourceId();
                                                    String sourceName = DataManager.getInstance().getSource(SourceId).getName();
                                                    MapText = SourceId + " " + sourceName + " " + DeviceId + " " + MapText + " " + itemName;
                                                }
                                            } else {
                                                if (DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getSourceId() == null) {
                                                    if (name == null)
                                                        MapText = child.extendedDevicesId + " " + MapText;
                                                    else
                                                        MapText = child.extendedDevicesId + " " + MapText + " " + name;
                                                } else {
                                                    String DeviceId = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getDeviceId();
                                                    String SourceId = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getSourceId();
                                                    String sourceName = DataManager.getInstance().getSource(SourceId).getName();
                                                    if (name == null)
                                                        MapText = SourceId + " " + sourceName + " " + DeviceId + " " + MapText;
                                                    else

                                                        MapText = SourceId + " " + sourceName + " " + DeviceId + " " + MapText + " " + name;
                                                }
                                            }
                                            setName(MapText, c, XCenter, YCenter - bitmap.getHeight() / 2 + bitmap.getHeight());

                                            bitmapRecycle(bitmap);
                                        }

                                    } else if (val.objectType.equals("POS")) {
                                        Map.MapPOSChild child = (Map.MapPOSChild) val;
                                        float mapX = getPoint(child.x, x, height, x, deviceIconWidth);
                                        float mapY = getPoint(child.y, y, width, y, deviceIconHeight);

                                        String sequence = child.eventAlert;
                                        long nowTime = System.currentTimeMillis();

                                        int posIcon = R.drawable.map_pos;
                                        if (posEvent.get(child.POSId) != null) {
                                            String key = child.POSId;
                                            // Only these POS codes light the icon. Each is stamped
                                            // on first sight and then shown for 10 s.
                                            if (posEvent.get(key).code.equals("1112")
                                                    || posEvent.get(key).code.equals("1108")
                                                    || posEvent.get(key).code.equals("1109")
                                                    || posEvent.get(key).code.equals("1202")
                                                    || posEvent.get(key).code.equals("1351")
                                                    || posEvent.get(key).code.equals("1352")
                                                    || posEvent.get(key).code.equals("1312")) {
                                                if (posEvent.get(key).time == 0) {
                                                    TimeOutMsg timeOutMsg = new TimeOutMsg();
                                                    timeOutMsg.time = nowTime;
                                                    timeOutMsg.code = posEvent.get(key).code;
                                                    posEvent.put(key, timeOutMsg);
                                                }
                                                TimeOutMsg timeOutMsg = posEvent.get(key);
                                                if (nowTime - timeOutMsg.time < 10 * 1000) {
                                                    posIcon = R.drawable.map_pos_press;
                                                }
                                            }
                                        }
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), posIcon);
                                        c.drawBitmap(bitmap, mapX -
                                                bitmap.getWidth() / 2, (mapY -
                                                bitmap.getHeight() / 2), null);
                                        // The loss overlay is independent of the highlight, so a
                                        // lost POS can still show pressed.
                                        if (posEvent.get(child.POSId) != null && posEvent.get(child.POSId).isNetworkLoss) {
                                            Bitmap loss = BitmapFactory.decodeResource(getResources(), R.drawable.map_status_network_loss);
                                            c.drawBitmap(loss, mapX -
                                                    bitmap.getWidth() / 2, (mapY -
                                                    bitmap.getHeight() / 2), null);
                                            bitmapRecycle(loss);
                                        }


                                        boolean touch = false;
                                        if (mode != 2 && mode != 1 && touchX > mapX - deviceIconHeight / 2
                                                && touchX < deviceIconHeight / 2 + mapX && touchY > mapY - deviceIconWidth / 2
                                                && touchY < deviceIconWidth / 2 + mapY && touchX != -1 && touchY != -1) {
                                            touchX = -1;
                                            touchY = -1;
                                            touch = true;
                                        }
                                        if (touch) {
                                            myHandler.setNewSequence(child.sequence);
                                            myHandler.setDeviceId(child.POSId);
                                            myHandler.setElementType("pos");

                                            Message m = new Message();
                                            m.what = 1;
                                            myHandler.sendMessageDelayed(m, 0);
                                        }

                                        POS pos = (POS) DataManager.getInstance().getPOSConfig().get(child.POSId);
                                        String mapText;

                                        if (pos.getSourceId() == null) {
                                            mapText = child.POSId + " " + pos.getName();
                                        } else {
                                            String sourceId = pos.getSourceId();
                                            String name = DataManager.getInstance().getSource(sourceId).getName();
                                            mapText = sourceId + " " + name + " " + pos.getDeviceId() + " " + pos.getName();
                                        }
                                        setName(mapText, c, mapX, mapY - bitmap.getHeight() / 2 + bitmap.getHeight());
                                        bitmapRecycle(bitmap);
                                    }

                                }
                            } else {
                                // the map is no longer shown: stop the drawing thread
                                return;
                            }
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        } catch (OutOfMemoryError om) {
                        } finally {
                            if (c != null)
                                getHolder.unlockCanvasAndPost(c);
                        }
                    }
                }
                // There is no sleep in the loop, so it redraws as fast as the scheduler allows.
                Thread.yield();
            }
        }

        /**
         * Draws white 12-unit text with a black shadow, wrapped at 160 units. With center
         * alignment each line is centered on mapX. save and restore undo the translate for the
         * next draw.
         */
        public void setName(String newMapText, Canvas c, float mapX, float mapY) {

            TextPaint tp = new TextPaint();
            tp.setTextSize((float) MapLiveView.this.getDPFromPixels(12));
            tp.setColor(Color.WHITE);
            tp.setShadowLayer(2, 0, 0, Color.BLACK);
            tp.setTextAlign(Paint.Align.CENTER);
            StaticLayout sl = new StaticLayout(newMapText, tp, (int) MapLiveView.this.getDPFromPixels(160), Layout.Alignment.ALIGN_NORMAL,
                    1.0F, 0.0F, true);
            c.save();
            c.translate(mapX, mapY);
            sl.draw(c);
            c.restore();
        }

        /**
         * Turns a percent string into a pixel coordinate and keeps an icon of the given size
         * inside [max, max + height]. With x 100, height 800 and icon 64: "50" gives 500, and "0"
         * gives 100, then clamped to 132. Values over 100 pin to the far edge, and a non-numeric
         * string throws.
         */
        public float getPoint(String position, float x, float height, float max, float deviceIconWidth) {
            float mapCoord;
            int XLength = position.length();
            float StringX = Float.parseFloat(position.substring(0, XLength));
            if (StringX >= 0 && StringX <= 100) {
                float X = StringX * height;
                mapCoord = x + X / 100;
            } else if (StringX > 100) {
                float X = 100 * height;
                mapCoord = x + X / 100;
            } else {
                mapCoord = x;
            }
            if (mapCoord - deviceIconWidth / 2 < max) {
                mapCoord = max + deviceIconWidth / 2;
            } else if (mapCoord + deviceIconWidth / 2 > max + height) {
                mapCoord = (max + height) - (deviceIconWidth / 2);
            }
            return mapCoord;
        }

    }


}
