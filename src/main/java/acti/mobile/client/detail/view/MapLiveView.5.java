package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.xml.action.XmlHandler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.data.UrlManager;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapLiveView extends JActivity implements
        android.view.View.OnClickListener, OnHttpGetListener,
        android.view.View.OnTouchListener, GlobalMenuListListener,
        OnActionFinishedListener, DialogFragmentReturnListener {
    private static final int networkDIODialog = 4;

    private class TimeOutMsg {
        String code;
        boolean isNetworkLoss;
        /**
         * Milliseconds from System.currentTimeMillis, compared against the current time for the
         * 10-second expiry.
         */
        long time;
    }

    private ArrayList<Map.MapDeviceChild> mapDeviceChild;
    private ArrayList<Map.MapExtendedDevicesChild> MapExtendedDevicesChild;
    private ArrayList<Map.MapPOSChild> MapPOSChild;
    private String mapId = null;
    /**
     * The outer key is the device key, and each inner map holds that device's pending time-out
     * entries. ConcurrentHashMap lets getDeviceTimeOutEvent remove entries while iterating.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
    private HashMap<String, ArrayList<String>> deviceEventList;
    private Map map;
    private MyHandler myHandler;
    private XmlHandler msgXmlHandler;
    private SingleDialog singleDialog;
    private HttpGetTool httpGetTool = new HttpGetTool();
    private static ArrayList<Element> mapElementList;
    private static ArrayList<Filter> filterList;
    private static String viewTitleName;
    private DrawMapBitmap drawMap;
    private boolean isView;
    private String currentType;
    private String goToId;

    /**
     * Show the dialog when user click event element.The dialog show function
     * include switching the DO, show live,playback or send to TVWall.
     */
    private void networkDIODialog(final String eDOID, final String state, final String ip,
                                  final String port, final String accountName, final String password,
                                  final String itemid, final String sequence7,
                                  final String DOItemKey, final String CMSNetworkDIOId,
                                  final String NetworkDIOKey) {
        // list and isEnableList are parallel: entry i of isEnableList enables row i. Every
        // list.add needs a matching isEnableList.add, or getView reads the wrong flag or goes out
        // of range.
        final ArrayList<String> list = new ArrayList<String>();
        final ArrayList<Boolean> isEnableList = new ArrayList<Boolean>();
        boolean isEnable = false;

        ExtendedDevice data = null;
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
            data = DataManager.getInstance().getExtendedDeviceConfig().get(CMSNetworkDIOId);
        } else {
            data = DataManager.getInstance().getExtendedDeviceConfig().get(eDOID);
        }

        // DO item
        list.add(DOItemKey);
        isEnableList.add(true);
        // live
        list.add(this.getResources().getString(R.string.ListAlertDialogLiveItemStr));
        isEnable = data.getExtendedDevicePermission().Live;
        isEnableList.add(isEnable);
        // playback
        list.add(this.getResources().getString(R.string.playback));
        isEnable = data.getExtendedDevicePermission().Playback;
        isEnableList.add(isEnable);
        // send to tv wall
        boolean canViewExtend = true;
        // The TV wall row exists only for CMS with a TV wall list, otherwise the dialog has three
        // rows. It needs TV wall permission plus Live on the extended device.
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                && JUtil.hasTvWallList()) {
            if (JUtil.hasTvWallPermission() && data.getExtendedDevicePermission().Live) {
                canViewExtend = true;
            } else {
                canViewExtend = false;
            }

            boolean canSendToTVWall = false;
            // In camera display mode, sending also needs Live on the first linked device.
            if (data.getDefaultDisplayMode() == DisplayMode.Camera) {
                if (canViewExtend) {
                    String linkDeviceId = data.getLinkedDevices().get(0).id;
                    Device linkdev = DataManager.getInstance().getDevice(linkDeviceId);
                    if (linkdev.getDevicePermission().getLive()) {
                        canSendToTVWall = true;
                    } else
                        canSendToTVWall = false;
                } else
                    canSendToTVWall = false;
            } else {
                canSendToTVWall = canViewExtend;
            }

            list.add(this.getResources().getString(R.string.send_to_tv_wall));
            isEnableList.add(canSendToTVWall);
        }

        // This rebuilds the static element and filter lists, then returns where sequence7 lands in
        // the sorted order. It runs before the dialog, so Live and Playback carry that index as
        // "Current Page".
        final int newSequence = setMapElementList(sequence7);

        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
                getApplicationContext(), R.layout.dialog_list_with_icon, list) {
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowview = inflater.inflate(R.layout.dialog_list_with_icon, null);
                ImageView imageView = (ImageView) rowview.findViewById(R.id.ckecker);
                TextView textView = (TextView) rowview.findViewById(R.id.text);
                // The switch icon reflects the state passed in when the dialog opened. It is not
                // refreshed after a toggle.
                final int resId = (state.equals("101")) ? R.drawable.switch_on_2x
                        : R.drawable.switch_off_2x;
                Drawable switchDrawable = getResources().getDrawable(resId);
                textView.setText(list.get(position));
                textView.setPadding(10, 0, 0, 0);
                if (list.get(position).equals(DOItemKey)) {
                    imageView.setImageDrawable(switchDrawable);
                }
                else {
                    imageView.setImageDrawable(getResources().getDrawable(
                            android.R.color.transparent));
                }
                // A disabled row is greyed out and has its click listener cleared.
                if (!isEnableList.get(position)) {
                    textView.setEnabled(false);
                    rowview.setEnabled(false);
                    rowview.setOnClickListener(null);
                }
                return rowview;
            }
        };
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ListAlertDialogTitle);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                // Rows are told apart by their label text, not their position, so the DO label
                // must differ from the menu strings. A row whose label matches none of them starts
                // nothing.
                if (which >= 0 && which < list.size()) {
                    String str = list.get(which);
                    if (str.equals(DOItemKey)) {
                        intent = null;
                        String queryCommand = "";
                        String url = "";
                        // State "102" is taken as off, so this branch turns the output on, with
                        // "101" in the query and "1" in the URL. Any other state, not only "101",
                        // takes the turn-off branch.
                        if (state.equals("102"))// turn on
                        {
                            // The query command uses CMSNetworkDIOId when one is given, but the
                            // URL is always built from eDOID.
                            if (CMSNetworkDIOId != null)
                                queryCommand = CMSNetworkDIOId + "," + itemid + "," + "101";
                            else
                                queryCommand = eDOID + "," + itemid + "," + "101";
                            url = UrlManager.getInstance().getExtendedDOUrl(ip, port, eDOID,
                                    itemid, "1");
                        } else {
                            if (CMSNetworkDIOId != null)
                                queryCommand = CMSNetworkDIOId + "," + itemid + "," + "102";
                            else
                                queryCommand = eDOID + "," + itemid + "," + "102";
                            url = UrlManager.getInstance().getExtendedDOUrl(ip, port, eDOID,
                                    itemid, "0");
                        }
                        httpGetTool.execute(
                                url, accountName, password, queryCommand
                        );
                    } else if (str.equals(MapLiveView.this.getResources().getString(
                            R.string.ListAlertDialogLiveItemStr))) {
                        intent = new Intent();
                        intent.setClass(getApplicationContext(), DetailView.class);
                        intent.putExtra("Current Page", newSequence);
                        intent.putExtra("Mode Index", DetailView.Mode.Live.ordinal());
                        // "Map Index" forwards this activity's own "Current Page" extra, with -1
                        // when it was not given.
                        intent.putExtra("Map Index",
                                getIntent().getIntExtra("Current Page", -1));
                        intent.putExtra("eMapID", mapId);
                    } else if (list.get(which).equals(
                            MapLiveView.this.getResources().getString(R.string.playback))) {
                        intent = new Intent();
                        intent.setClass(getApplicationContext(), DetailView.class);
                        intent.putExtra("Current Page", newSequence);
                        intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
                        intent.putExtra("Map Index",
                                getIntent().getIntExtra("Current Page", -1));
                        intent.putExtra("eMapID", mapId);
                    } else if (list
                            .get(which)
                            .equals(MapLiveView.this.getResources().getString(
                                    R.string.send_to_tv_wall))) {
                        Item sel = null;
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                            ExtendedDevice extenedDevice = null;
                            extenedDevice = DataManager.getInstance().getExtendedDeviceConfig()
                                    .get(CMSNetworkDIOId);
                            sel = extenedDevice.getItem(NetworkDIOKey);
                            if (sel != null) {
                                DataManager.getInstance().setTVWallData(sel,
                                        sel.getDefaultDisplayMode());
                                // The target id is stored on this activity's intent before the TV
                                // wall settings request is made.
                                getIntent().putExtra("TVWallDeviceId", sel.getId());
                                getTvWallSettingXml();
                            }
                        } else {
                            ExtendedDevice extenedDevice = null;
                            extenedDevice = DataManager.getInstance().getExtendedDeviceConfig()
                                    .get(eDOID);
                            sel = extenedDevice.getItem(NetworkDIOKey);
                            if (sel != null) {
                                DataManager.getInstance().setTVWallData(sel,
                                        sel.getDefaultDisplayMode());
                                getIntent().putExtra("TVWallDeviceId", sel.getId());
                                getTvWallSettingXml();
                            }
                        }
                    }
                } else {
                    intent = null;
                }

                if (intent != null) {
                    // The device event is cleared before DetailView starts. The cancel path and
                    // the DO toggle leave it as it is.
                    MapMatrixData.getInstance().setDeviceEvent(null);
                    startActivityForResult(intent, 0);
                }
                // Inside this listener, dialog is the onClick parameter, which shadows the outer
                // Dialog local; the outer local is only assigned after create().
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogi, int which) {
                        dialogi.dismiss();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    private void viewDialog(final acti.data.struct.View view, final String type) {
        final ArrayList<String> list = new ArrayList<String>();
        final ArrayList<Boolean> isEnableList = new ArrayList<Boolean>();

        boolean isEnable = false;

        // view
        list.add(this.getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
        isEnable = true;
        isEnableList.add(isEnable);

        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                && JUtil.hasTvWallList()) {
            // A view that already has a TV wall gets no send row. The row is shown disabled
            // without TV wall permission or when the view cannot be sent.
            if (!view.getHasTVWall()) {
                list.add(this.getResources().getString(R.string.send_to_tv_wall));
                isEnable = true;
                if (!JUtil.hasTvWallPermission() || !view.getCanSendToTVWall()) {
                    isEnable = false;
                }
                isEnableList.add(isEnable);
            }
        }

        singleDialog.showListDialog(
                R.string.ListAlertDialogTitle,
                list.toArray(new String[0]),
                isEnableList,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which >= 0 && which < list.size()) {
                            final String str = list.get(which);
                            if (str.equals(getResources().getString(
                                    R.string.ChannelPreviewMenu_Item_Str))) {
                                // isView is set just before its own check, so goToId is always set
                                // on this path. currentType, goToId and viewTitleName are set
                                // before finish().
                                isView = true;
                                DataManager.getInstance()
                                        .setDevicesList(DataManager.Type.View, view.getId());

                                currentType = type.toString();
                                if (isView) {
                                    goToId = view.getId();
                                }
                                viewTitleName = new String();
                                // viewTitleName is static, so the name outlives this activity
                                // instance.
                                viewTitleName = view.getName();
                                finish();
                            } else if (str.equals(getResources().getString(
                                    R.string.send_to_tv_wall))) {
                                // Views and sources go to the TV wall with DisplayMode.Unknow.
                                // Extended items use their own default display mode.
                                DataManager.getInstance().setTVWallData(view, DisplayMode.Unknow);
                                getIntent().putExtra("TVWallDeviceId", view.getId());
                                getTvWallSettingXml();
                            }
                        }
                    }
                }
        );

    }

    private void sourceDialog(final Source source, final String type) {
        final ArrayList<String> list = new ArrayList<String>();
        final ArrayList<Boolean> isEnableList = new ArrayList<Boolean>();
        boolean isEnable = false;

        // view
        list.add(this.getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
        isEnable = true;
        isEnableList.add(isEnable);

        // For sources the send row is always added under CMS with a TV wall list. It is enabled
        // only with permission and when the source can be sent.
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                && JUtil.hasTvWallList()) {
            list.add(this.getResources().getString(R.string.send_to_tv_wall));
            isEnable = true;
            if (!JUtil.hasTvWallPermission() || !source.getCanSendToTVWall()) {
                isEnable = false;
            }
            isEnableList.add(isEnable);
        }
        singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]),
                isEnableList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which >= 0 && which < list.size()) {
                            String str = list.get(which);
                            if (str.equals(getResources().getString(
                                    R.string.ChannelPreviewMenu_Item_Str))) {
                                isView = true;
                                DataManager.getInstance().setDevicesList(
                                        DataManager.Type.Source, source.getId());

                                currentType = type.toString();
                                if (isView) {
                                    goToId = source.getId();
                                }
                                viewTitleName = new String();
                                viewTitleName = source.getName();
                                finish();
                            } else if (str.equals(getResources().getString(
                                    R.string.send_to_tv_wall))) {
                                DataManager.getInstance()
                                        .setTVWallData(source, DisplayMode.Unknow);
                                getIntent().putExtra("TVWallDeviceId", source.getId());
                                getTvWallSettingXml();
                            }
                        }
                    }
                });
    }

    private void removeMessage() {
        myHandler.removeMessages(1);
        myHandler.removeMessages(2);
    }

    private void startThread() {
        // Messaging starts only if the XML handler is not already running. Each call still starts
        // a new drawing thread.
        if (!msgXmlHandler.isRunning())
            StartMessage();
        new Thread(drawMap).start();
    }

    /**
     * value is comma-separated, and loss needs at least two fields with "0" first. "0,5" gives
     * true, while "0" and "1,0" give false. Null gives false.
     */
    private boolean getNetworkLoss(String value) {
        boolean isLoss = false;
        if (value != null) {
            String[] values = value.split(",");
            if (values.length > 1) {
                if (values[0].equals("0")) {
                    isLoss = true;
                }
            }
        }
        return isLoss;
    }

    /**
     * True while every time-out entry of the device is younger than ten seconds;
     * the first expired entry is removed and false is returned.
     */
    private boolean getDeviceTimeOutEvent(String key) {
        if (deviceTimeOutEvent.get(key) != null && deviceTimeOutEvent.get(key).size() > 0) {
            ConcurrentHashMap<String, TimeOutMsg> timeOutMap = deviceTimeOutEvent.get(key);
            Set<String> keySet = ((AbstractMap<String, TimeOutMsg>) timeOutMap).keySet();
            // Removing from a ConcurrentHashMap while iterating its keySet does not throw
            // ConcurrentModificationException. Each call removes at most one expired entry, then
            // returns.
            for (String timeOutKey : keySet) {
                long time = timeOutMap.get(timeOutKey).time;
                long currentTime = System.currentTimeMillis();
                // Entries expire 10000 ms after the time they record, measured with the wall
                // clock.
                if ((currentTime - time) >= 10000) {
                    deviceTimeOutEvent.get(key).remove(timeOutKey);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean getDeviceEvent(String key) {
        boolean flag = false;
        // True only when the key maps to a non-empty list. A missing key and an empty list both
        // give false.
        if (deviceEventList.get(key) != null && deviceEventList.get(key).size() > 0) {
            flag = true;
        }

        return flag;
    }

    private void closeDeviceEvent(String key) {
        // The key is removed only when its list is non-empty, so an entry with an empty list stays
        // in the map.
        if (deviceEventList.get(key) != null && deviceEventList.get(key).size() > 0) {
            deviceEventList.remove(key);
        }
    }

    /**
     * Returns the index of the last "on" value, or null if there is none.
     */
    private String showEvent(String[] values) {
        // The result is the index as a string, searching from the end. {"off","on","on","off"}
        // gives "2".
        String number = null;
        // last one event
        for (int i = values.length - 1; i >= 0; i--) {
            if (values[i] != null && values[i].equals("on")) {
                number = String.valueOf(i);
                break;
            }
        }
        return number;
    }

    /**
     * True as soon as any entry equals "101". An empty map gives false.
     */
    private boolean isNetworkDIOOn(HashMap<String, String> diList) {
        boolean On = false;
        for (String key : diList.keySet()) {
            String position = diList.get(key);
            if (position.equals("101")) {
                On = true;
                break;
            }
        }

        return On;
    }

    /**
     * True as soon as any entry equals "1". An empty map gives false.
     */
    private boolean hasParkEvent(HashMap<String, String> diList) {
        boolean On = false;
        for (String key : diList.keySet()) {
            String position = diList.get(key);
            if (position.equals("1")) {
                On = true;
                break;
            }
        }

        return On;
    }

    private boolean hasParkTimeOutEvent(ConcurrentHashMap<String, TimeOutMsg> PLATEList) {
        boolean On = false;
        for (String key : ((AbstractMap<String, TimeOutMsg>) PLATEList).keySet()) {
            long time = PLATEList.get(key).time;
            // An entry counts here while it is under 10 seconds old. Unlike getDeviceTimeOutEvent,
            // nothing expired is removed.
            if ((System.currentTimeMillis() - time) < 10000) {
                On = true;
                break;
            }
        }

        return On;
    }

    /**
     * Set the sequence of element on the map.
     */
    private int setMapElementList(String sequenceStr) {
        // Both lists are static and replaced on every call, so every instance of this activity
        // shares the last result.
        mapElementList = new ArrayList<Element>();
        filterList = new ArrayList<Filter>();

        // Sort map element by sequence number.
        TreeMap<Integer, Element> elementMap = new TreeMap<Integer, Element>();
        TreeMap<Integer, Filter> filterMap = new TreeMap<Integer, Filter>();

        if (mapDeviceChild != null && mapDeviceChild.size() > 0) {
            for (int i = 0; i < mapDeviceChild.size(); i++) {
                // get device.
                Device device = DataManager.getInstance().getDeviceConfig()
                        .get(mapDeviceChild.get(i).deviceId);
                // The TreeMap keys on the parsed sequence, so elements come out in ascending
                // order. A repeated sequence overwrites the earlier entry, later children winning.
                // A non-numeric sequence throws NumberFormatException.
                elementMap.put(Integer.parseInt(mapDeviceChild.get(i).sequence), device);
                filterMap.put(Integer.parseInt(mapDeviceChild.get(i).sequence),
                        mapDeviceChild.get(i).filter);
            }
        }

        if (MapExtendedDevicesChild != null && MapExtendedDevicesChild.size() > 0) {
            HashMap<String, ExtendedDevice> mExtendedDeviceMap = DataManager.getInstance()
                    .getExtendedDeviceConfig();

            for (int i = 0; i < MapExtendedDevicesChild.size(); i++) {
                // These types place the whole extended device on the map. The group below places a
                // single item of it. Any other type is left out of both lists.
                if (MapExtendedDevicesChild.get(i).type.equals("NetworkDIO")
                        || MapExtendedDevicesChild.get(i).type.equals("Park")
                        || MapExtendedDevicesChild.get(i).type.equals("Door")
                        || MapExtendedDevicesChild.get(i).type.equals("LicensePlate")) {
                    ExtendedDevice extendedDevice = mExtendedDeviceMap
                            .get(MapExtendedDevicesChild.get(i).extendedDevicesId);
                    if (extendedDevice != null) {
                        elementMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence),
                                extendedDevice);
                        filterMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence),
                                MapExtendedDevicesChild.get(i).filter);
                    }
                } else if (MapExtendedDevicesChild.get(i).type.equals("DO")
                        || MapExtendedDevicesChild.get(i).type.equals("DI")
                        || MapExtendedDevicesChild.get(i).type.equals("Station")
                        || MapExtendedDevicesChild.get(i).type.equals("Reader")
                        || MapExtendedDevicesChild.get(i).type.equals("PlateCamera")) {

                    String extendedDevicesItem = MapExtendedDevicesChild.get(i).itemid;
                    // The item id is parsed and re-stringified before the lookup, so "07" is
                    // looked up as "7". A non-numeric id throws.
                    int extendedDevicesItemInt = Integer.parseInt(extendedDevicesItem);
                    ExtendedDevice device = mExtendedDeviceMap
                            .get(MapExtendedDevicesChild.get(i).extendedDevicesId);
                    Item item = device.getItem(String.valueOf(extendedDevicesItemInt));
                    elementMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence), item);
                    filterMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence),
                            MapExtendedDevicesChild.get(i).filter);
                }
            }
        }

        if (MapPOSChild != null && MapPOSChild.size() > 0) {
            for (int i = 0; i < MapPOSChild.size(); i++) {
                // get POS.
                POS posInfo = DataManager.getInstance().getPOSConfig()
                        .get(MapPOSChild.get(i).POSId);
                elementMap.put(Integer.parseInt(MapPOSChild.get(i).sequence), posInfo);
                filterMap.put(Integer.parseInt(MapPOSChild.get(i).sequence),
                        MapPOSChild.get(i).filter);
            }
        }

        // Sort map element by sequence number.
        int newSequence = 0;
        int count = 0;
        for (Integer key : elementMap.keySet()) {

            elementMap.get(key).getStructType();

            mapElementList.add(elementMap.get(key));
            // newSequence is a position in ascending sequence order, not the sequence itself. With
            // sequences 3, 7 and 12 and sequenceStr "12", it returns 2. If no key matches, it
            // stays 0.
            if (key == Integer.parseInt(sequenceStr)) {
                newSequence = count;
            }
            count++;
        }
        // Filters are keyed by the same sequences as the elements, so filterList stays
        // index-aligned with mapElementList.
        for (Integer key : filterMap.keySet()) {
            filterList.add(filterMap.get(key));
        }
        return newSequence;
    }

    double getDPFromPixels(double value){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // The value is scaled by densityDpi / 160, the dp-to-pixel factor. At 480 dpi, 10 becomes
        // 30.
        return value * (displayMetrics.densityDpi / 160D);
    }
}
