package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.xml.action.XmlHandler;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.data.MapIcon;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener, GoogleMap.OnMarkerClickListener,
        OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher,
        GlobalMenuListListener, LocationListener, GoogleMap.OnMyLocationChangeListener, NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener {

    private HashMap<String, Boolean> isNetworkLoss, isDiskStatusOn, isCPUEventOn;
    private HashMap<String, Boolean[]> cpuEventList;
    private HashMap<String, Boolean[]> memoryEventList;
    private HashMap<String, String> deviceMap;
    private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup;
    private ArrayList<MarkerData> searchList;
    private HashMap<String, Marker> SourceMarker;
    private HashMap<String, LatLng> SourcePositionData;
    private HashMap<String, SitesListData> noGPSDataMap;
    private Iterator<String> noGPSDataKeySet;
    private List <HashMap <String, Object>> data;
    private LatLng currentDevice;
    private int firstInListNum, num , mapPage;
    private boolean update, canAction, getNoGPSData;
    private ImageView tIcon, statusIcon;
    private String siteDataKey, noGPSDataKey;
    private double anchor;

    private Bundle bundle;
    private Drawable clear;

    public MyHandler handler;
    private SiteDBHelper helper;
    private HashMap<String, SitesListData> sitesDataMap;
    private HashMap<String, DataManager.Type> selectServer;
    private boolean firstIn;
    private TextView iconName;
    private GoogleMap mapV2;
    private Double lng;
    private ProgressDialog progressDialog;
    private final int getNextSiteLocation;

    @Override
    public void onFinished(XmlHandler.XmlType xmlType, boolean isDone, Object result) {
        if(xmlType == XmlHandler.XmlType.GetDeviceLocation || xmlType == XmlHandler.XmlType.GetServerLocation) {
            double latitude, longitude ;
            // During the first load, every location result counts toward sitesDataMap's size and
            // clears update, so it continues the site-by-site chain. firstIn turns false once one
            // result per site has arrived.
            if (firstIn){
                firstInListNum++;
                if(firstInListNum == sitesDataMap.size()){
                    firstIn=false;
                }
                update = false;
            }
            if(!update)
                if(progressDialog!=null) progressDialog.incrementProgressBy(1);

            ContentValues values = new ContentValues();
            SitesListData siteData = new SitesListData();
            // getNoGPSData picks which map and key the result belongs to: the queued 410 sites, or
            // the current site of the first-load chain.
            if(!getNoGPSData){
                siteData=sitesDataMap.get(siteDataKey);
            }else{
                siteData=noGPSDataMap.get(noGPSDataKey);
            }
            if(isDone){
                double []position = (double [])result;
                latitude = position[0];
                longitude = position[1];
                siteData.latitude = latitude;
                siteData.longitude = longitude;
            }else{
                latitude=404d;
                longitude=404d;
                siteData.latitude = latitude;
                siteData.longitude = longitude;
            }
            values.put("LATITUDE", siteData.latitude);
            values.put("LONGITUDE", siteData.longitude);
            helper.update(values, siteData.SITE_ID);
            if(!update){
                getNextSiteLocation();
            }
            else{
                // num counts queued 410 sites still waiting for a result. A marker is only sent
                // for coordinates other than 404 and 410.
                num--;
                update=false;
                if(siteData.latitude != 404d && siteData.longitude != 404d && siteData.latitude != 410d && siteData.longitude != 410d){
                    Message message = new Message();
                    message.what = 15;
                    handler.setData(siteData);
                    handler.sendMessage(message);
                }
                if(num==0){
                    getNoGPSData=false;
                    Message msg = new Message();
                    msg.what = 16;
                    handler.sendMessage(msg);
                }else if(getNoGPSData){
                    if(num>0){
                        update = true;
                        getNextNoGPSData();
                        return;
                    }
                }
            }

        } else if (xmlType == XmlHandler.XmlType.TVWallSetting) {
            // canAction is set back to true on both success and failure.
            if(isDone) {
                getIntent().putExtra("BackMapView",mapPage);
                TvWallIntentData data = new TvWallIntentData();
                data.fromActivity = TvWallSettingPlace.OverView;
                data.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
                data.pageNumberInActivity = 0;
                // When no TV wall target is set yet, the SourceId extra takes precedence over
                // ViewId, and its ID replaces TVWallDeviceId as the device ID.
                if(DataManager.getInstance().getTVWallTarget() == null){
                    if (getIntent().getStringExtra("SourceId") != null){
                        Source source = DataManager.getInstance().getSource(getIntent().getStringExtra("SourceId"));
                        DataManager.getInstance().setTVWallData(source, DisplayMode.Unknow);
                        data.deviceIdInCMS = getIntent().getStringExtra("SourceId");
                    } else if (getIntent().getStringExtra("ViewId") != null){
                        acti.data.struct.View view = DataManager.getInstance().getView(getIntent().getStringExtra("ViewId"));
                        DataManager.getInstance().setTVWallData(view, DisplayMode.Unknow);
                        data.deviceIdInCMS = getIntent().getStringExtra("ViewId");
                    }
                }
                canAction = true;
                Bundle b = new Bundle();
                b.putParcelable("TVWall Data",data);
                Message msg = new Message();
                msg.what = 31;
                msg.setData(b);
                handler.sendMessage(msg);
                Intent intent = new Intent(this, TvWallList.class);
                intent.putExtra("TVWall Data",data);
                this.startActivityForResult(intent, 0);
            } else {
                canAction = true;
                Message msg = new Message();
                msg.what = 29;
                handler.sendMessage(msg);
            }
        } else if (xmlType == XmlHandler.XmlType.MessageEvent) {
            // Only non-null results are passed on.
            if(isDone) {
                if (result != null)
                    getMessage((String) result);
            }
        }
    }


    public class MarkerData{
        public LatLng node;
        public int index;
        public String name;
        public String markKey;
        public String type;
    }

    /**
     * This always shows the name and keeps no reference to the marker. Nothing is drawn when the
     * map is not ready or the type has no icon (0).
     */
    public void addMarkOnMap(LatLng node, String markKey,String type,String name){
        if(mapV2!=null && MapIcon.getInstance().googleMapDeviceIcon(type)!=0) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View mIconView = inflater.inflate(R.layout.map_icon_view, null);
            Bitmap bitmap=convertViewToBitmap(mIconView, MapIcon.getInstance().googleMapDeviceIcon(type),name,true,null);

            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

            // The anchor field is set by convertViewToBitmap just above, so the bitmap must be
            // built before these options are made.
            MarkerOptions markerOpt = new MarkerOptions().position(node).title(markKey).icon(icon).anchor(0.5f, (float) (anchor));
            mapV2.addMarker(markerOpt);
            bitmap.recycle();
        }
    }
    /**
     * Returns null when the map is not ready or the type has no icon, so callers may store null
     * markers.
     */
    public Marker makeMark(LatLng node, String markKey,String type,String name,boolean showName){
        Marker marker_V2 = null;
        if(mapV2!=null && MapIcon.getInstance().googleMapDeviceIcon(type)!=0) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View mIconView = inflater.inflate(R.layout.map_icon_view, null);
            Bitmap bitmap=convertViewToBitmap(mIconView, MapIcon.getInstance().googleMapDeviceIcon(type),name,showName,null);

            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            MarkerOptions markerOpt = new MarkerOptions().position(node).title(markKey).icon(icon).anchor(0.5f, (float) (anchor));
            marker_V2 = (Marker) mapV2.addMarker(markerOpt);
            bitmap.recycle();
        }
        return marker_V2;
    }


    /**
     * isOnTv only controls whether the name is written; the text size is set either way. The found
     * views are kept in fields that each call overwrites.
     */
    public Bitmap convertViewToBitmap(View view, int viewIcon , String name , boolean isOnTv ,String status){
        boolean showText = isOnTv;
        iconName=(TextView)view.findViewById(R.id.map_textView1);
        if(showText){
            iconName.setText(name);
            iconName.setShadowLayer(2,0 ,0 ,Color.BLACK);
        }
        iconName.setTextSize(12);

        tIcon=(ImageView)view.findViewById(R.id.map_imageView1);
        tIcon.setImageResource(viewIcon);
        // A null status leaves the status icon as the layout defines it. Strings not listed below
        // also leave it unchanged.
        if (status!=null){
            statusIcon=(ImageView)view.findViewById(R.id.map_status);

            switch (status){
                case "VideoLoss":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("Video"));
                    break;
                case "NetworkLoss":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("Network"));
                    break;
                case "Stop":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("Stop"));
                    break;
                case "GPS":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("GPS"));
                    break;
                case "NoDisk":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("NoDisk"));
                    break;
                // Several disk faults share the NoDisk icon.
                case "DiskSmartBad":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("NoDisk"));
                    break;
                case "DiskUnknowFileSystem":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("NoDisk"));
                    break;
                case "DiskWriteFailure":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("NoDisk"));
                    break;
                case "DiskFull":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("DiskFull"));
                    break;
                case "CpuLimitExceeded":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("CpuLimitExceeded"));
                    break;
                case "MemoryLimitExceeded":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("MemoryLimitExceeded"));
                    break;
                case "NetworkSendLimitExceeded":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("NetworkSendLimitExceeded"));
                    break;
                case "NetworkReceiveLimitExceeded":
                    statusIcon.setImageResource(MapIcon.getInstance().googleMapStatusIcon("NetworkReceiveLimitExceeded"));
                    break;
            }
        }
        //將view攤開，會根據他所在的xml來
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        // The anchor is the icon's half-height as a fraction of the whole view, so the marker's
        // map point sits at the icon's middle, not under the label. The half-height uses integer
        // division first: an icon 41 px high in a 60 px view gives 20/60 ≈ 0.333. A zero result
        // falls back to 0.45.
        anchor = ((float)(tIcon.getHeight()/2)/(float)view.getHeight());
        if(anchor==0){
            anchor = 0.45;
        }
        //將view加工完的成果現在轉成bitmap，這個bitmap就是我們要設定在marker上的icon
        return view.getDrawingCache();
    }


    /**
     * A null map does nothing; the lists are not cleared. Only searchList and sameGPSGroup are
     * cleared, not markers already on the map or deviceMap.
     */
    public void getSiteToMap(HashMap<String, SitesListData> value) {
        if (value != null) {
            searchList.clear();
            sameGPSGroup.clear();
            ArrayList<MarkerData> markList = new ArrayList<>();
            Iterator<String> keys = value.keySet().iterator();
            noGPSDataMap = new HashMap<>();
            int dataSize = value.size();
            while (keys.hasNext()) {
                String key = keys.next();
                // A site with both coordinates at 410 is queued for a location lookup instead of
                // drawn. num is not reset here, so it adds to any count left from earlier calls.
                if(value.get(key).latitude==410d && value.get(key).longitude==410d){
                    int count = ++num;
                    update=true;
                    // siteDataKey ends at the last queued key.
                    siteDataKey = key;
                    // The cancelable loading view is shown once, for the first queued site only.
                    if(count==1){
                        showCancelLoading(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                canAction = true;
                                cancelLoading();
                            }
                        });
                    }
                    noGPSDataMap.put(key,value.get(key));

                } else if (value.get(key).latitude != 404d && value.get(key).longitude != 404d
                        && value.get(key).latitude != 410d && value.get(key).longitude != 410d) {
                    // Event and status flags start false for every placed site.
                    cpuEventList.put(value.get(key).SITE_ID, new Boolean[]{false, false, false});
                    memoryEventList.put(value.get(key).SITE_ID, new Boolean[]{false, false, false});
                    isNetworkLoss.put(value.get(key).SITE_ID, false);
                    isDiskStatusOn.put(value.get(key).SITE_ID, false);
                    isCPUEventOn.put(value.get(key).SITE_ID, false);
                    MarkerData markerData = new MarkerData();
                    markerData.node = new LatLng(value.get(key).latitude, value.get(key).longitude);
                    markerData.name = value.get(key).name;
                    markerData.type = value.get(key).type_id;
                    searchList.add(markerData);
                    setSameGPSDialogData(markerData);
                    // Keyed by name, so sites with the same name keep only the last SITE_ID.
                    deviceMap.put(value.get(key).name, value.get(key).SITE_ID);
                    addMarkOnMap(new LatLng(value.get(key).latitude, value.get(key).longitude), value.get(key).SITE_ID, value.get(key).type_id, value.get(key).name);
                }
            }
            // Queued sites are fetched only after the first load; during it, they are only
            // collected.
            if(num>0 && !firstIn){
                noGPSDataKeySet = noGPSDataMap.keySet().iterator();
                getNoGPSData = true;
                getNextNoGPSData();
            }
            reflashSearchList();
        }
    }


    public void getViewSelectToMap(ArrayList<UserDefinedItem> _view){

        searchList.clear();
        sameGPSGroup.clear();
        // The group map is seeded with a "current" entry at currentDevice before any selected item
        // is added.
        MarkerData markerData1= new MarkerData();
        markerData1.node = currentDevice;
        markerData1.name = "current";

        ArrayList<MarkerData> markList = new ArrayList<>();
        markList.add(markerData1);
        sameGPSGroup.put(markerData1.node , markList);
        // Items are placed only when mapPage is 2. Otherwise only the seeded entry and the search
        // refresh remain.
        if (_view != null && mapPage == 2) {
            for (int i = 0 ; i < _view.size(); i++){
                if(_view.get(i).getType().toString().equals("Source")){
                    Source s = DataManager.getInstance().getSource(_view.get(i).getId());
                    if(s.getGPSEnable()) {
                        try {
                            LatLng point = new LatLng(Double.parseDouble(s.getLatitude()), Double.parseDouble(s.getLongitude()));
                            MarkerData markerData = new MarkerData();
                            markerData.node = point;
                            // Source names are prefixed with their ID; View names are used as they
                            // are.
                            markerData.name = _view.get(i).getId() + " " + _view.get(i).getName();
                            markerData.type = _view.get(i).getType().toString();
                            searchList.add(markerData);
                            setSameGPSDialogData(markerData);
                            // For selected items, the key is the list index as text. deviceMap
                            // maps display name to index, and selectServer maps index to type.
                            deviceMap.put(_view.get(i).getId() + " " + _view.get(i).getName(), String.valueOf(i));
                            selectServer.put(String.valueOf(i), _view.get(i).getType());
                            Marker mapMark = makeMark(point, String.valueOf(i), _view.get(i).getType().toString(), _view.get(i).getId() + " " + _view.get(i).getName(), true);
                            SourceMarker.put(s.getId(), mapMark);
                            SourcePositionData.put(markerData.name, markerData.node);
                        }catch (NumberFormatException e){

                        }
                    }
                }else if (_view.get(i).getType().toString().equals("View")) {
                    acti.data.struct.View view = DataManager.getInstance().getView(_view.get(i).getId());
                    try {
                        if (view.getGPSEnable() && view.getLatitude() != null && view.getLongitude() != null) {
                            LatLng point = new LatLng(Double.parseDouble(view.getLatitude()), Double.parseDouble(view.getLongitude()));
                            MarkerData markerData = new MarkerData();
                            markerData.node = point;
                            markerData.name = _view.get(i).getName();
                            markerData.type = _view.get(i).getType().toString();
                            searchList.add(markerData);
                            setSameGPSDialogData(markerData);
                            deviceMap.put(_view.get(i).getName(), String.valueOf(i));
                            selectServer.put(String.valueOf(i), _view.get(i).getType());
                            Marker mapMark = makeMark(point, String.valueOf(i), _view.get(i).getType().toString(), _view.get(i).getName(), true);
                            // View markers get a "view_" prefix so their keys cannot collide with
                            // source IDs.
                            SourceMarker.put("view_" + view.getId(), mapMark);
                            SourcePositionData.put(markerData.name, markerData.node);
                        }
                    } catch (NumberFormatException e) {

                    }
                }
            }
        }

        // The ViewId extra is removed after use, so a later call does not see it again.
        if(getIntent().getStringExtra("ViewId")!=null) {
            getIntent().removeExtra("ViewId");
        }

        reflashSearchList();
    }


}
