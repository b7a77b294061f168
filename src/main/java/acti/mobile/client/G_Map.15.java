package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.MapFilterDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class G_Map extends JActivity  implements View.OnClickListener,
OnActionFinishedListener, GoogleMap.OnMarkerClickListener,OnActionItemClickListener,
AdapterView.OnItemClickListener,View.OnTouchListener,View.OnKeyListener,
TextWatcher,GlobalMenuListListener,LocationListener,GoogleMap.OnMyLocationChangeListener,
NotificationSendedListener,OnMapReadyCallback,DialogFragmentReturnListener{

    private final int getNextSiteLocation;
    private final int AllNetworkEventChange;
    private final int ServerMarkerChange;

    // Map page
    private int mapPage;
    private boolean[] initFilter, newFilter;
    private EditText searchAutoComplete;
    private ListView searchDropDownList;
    private Object GPSLock;
    private String AutoCompleteText;
    private ArrayList<MarkerData> searchList;
    private RelativeLayout dropDownLaout;
    private Double lng;
    private boolean canAction, isToLiveView;
    private boolean[] isSiteFilterEnable;
    private Marker searchMarker;
    private MapFilterDialog mapFilterDialog;
    private List<HashMap<String,Object>> data;
    private ProgressDialog progressDialog;
    private HashMap<String, String> deviceMap;
    private Bundle bundle;
    private FilterListener2 filterListener2;
    private Drawable clear;
    private GoogleMap mapV2;
    private SharedPreferences sharedPreferences;
    private InputMethodManager keyboardManager;

    // getOverViewToMap
    private HashMap<String,Element> DeviceHashMap;
    private HashMap<String, Marker> deviceMarker;
    // drawDeviceEvent
    private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
    // network and parking events
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
    // press event
    private HashMap<String, Marker> pressMarker;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;

    public class MarkerData{
        public String markKey,name,type;
        public LatLng node;
        public int index;
    }
    /**
     * Applies or discards the filter dialog's choices. initFilter holds the choices being edited
     * and newFilter holds the ones last applied. Both arrays need at least 8 entries, and
     * isSiteFilterEnable needs at least 7.
     */
    public class FilterListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A fresh array is built on each click, so after either button initFilter and
            // newFilter never share one array. Later edits to one cannot leak into the other.
            boolean[] isFilterChange=new boolean[8];
            if(which==DialogInterface.BUTTON_POSITIVE){
                isFilterChange[0]=initFilter[0];
                isFilterChange[1]=initFilter[1];
                isFilterChange[2]=initFilter[2];
                isFilterChange[3]=initFilter[3];
                isFilterChange[4]=initFilter[4];
                isFilterChange[5]=initFilter[5];
                isFilterChange[6]=initFilter[6];
                isFilterChange[7]=initFilter[7];
                // The map is redrawn only when at least one of the eight flags differs. Confirming
                // an unchanged dialog does nothing.
                if(		isFilterChange[0]!=newFilter[0]||
                        isFilterChange[1]!=newFilter[1]||
                        isFilterChange[2]!=newFilter[2]||
                        isFilterChange[3]!=newFilter[3]||
                        isFilterChange[4]!=newFilter[4]||
                        isFilterChange[5]!=newFilter[5]||
                        isFilterChange[6]!=newFilter[6]||
                        isFilterChange[7]!=newFilter[7]
                        ){
                    newFilter=isFilterChange;
                    // This removes every marker from the map, so the code below has to rebuild all
                    // markers for the current page.
                    G_Map.this.mapV2.clear();
                    // Page 1 only reads flags 3 and 4, and page 3 only reads flags 0, 1, 2, 5 and
                    // 6. On any other page the map is left cleared.
                    if(mapPage==1){
                        isSiteFilterEnable[3]=newFilter[3];
                        isSiteFilterEnable[4]=newFilter[4];
                        G_Map.this.reMarkSiteOnMap();
                    }else if(mapPage==3){
                        isSiteFilterEnable[0]=newFilter[0];
                        if(!newFilter[0]){
                            // When flag 0 is off, the device maps are emptied before
                            // getOverViewToMap runs.
                            G_Map.this.DeviceHashMap.clear();
                            G_Map.this.deviceMarker.clear();
                        }
                        isSiteFilterEnable[1]=newFilter[1];
                        isSiteFilterEnable[2]=newFilter[2];
                        isSiteFilterEnable[5]=newFilter[5];
                        isSiteFilterEnable[6]=newFilter[6];
                        // The Marker objects stored here belong to the cleared map, so they are
                        // dropped before events are drawn again.
                        pressMarker.clear();
                        G_Map.this.getOverViewToMap(DataManager.getInstance().getElementList());
                        // These codes match the handler cases that redraw network (8), parking
                        // (9), parking time-out (28) and access (18) events. Each case checks
                        // initFilter again.
                        G_Map.this.sendMessage(8);
                        G_Map.this.sendMessage(9);
                        G_Map.this.sendMessage(28);
                        G_Map.this.sendMessage(18);
                    }

                }
            }else if(which==DialogInterface.BUTTON_NEGATIVE){
                // Cancel resets the edited choices to the last applied ones.
                isFilterChange[0]=newFilter[0];
                isFilterChange[1]=newFilter[1];
                isFilterChange[2]=newFilter[2];
                isFilterChange[3]=newFilter[3];
                isFilterChange[4]=newFilter[4];
                isFilterChange[5]=newFilter[5];
                isFilterChange[6]=newFilter[6];
                isFilterChange[7]=newFilter[7];
                initFilter=isFilterChange;
            }
        }};
    /**
     * The public fields are inputs for particular message codes. Case 10 reads sourceId and
     * position, case 12 reads title, position and type, case 14 reads sitesData and case 15 reads
     * data. They must be set before the message is sent. They are shared, so setting them again
     * before an earlier message is handled overwrites that message's input.
     */
    public class MyHandler extends Handler{

        public String  title,type,sourceId,removeKey;
        public LatLng position;
        public Bundle bundle;
        public SitesListData data;
        public HashMap<String, SitesListData> sitesData;
        public void setSourceId(String sourceId){
            this.sourceId=sourceId;
        }
        public void setLatLng(LatLng position){
            this.position=position;
        }
        public void setTitle(String title){
            this.title=title;
        }
        public void setType(String type){
            this.type=type;
        }

        public void setSitesData(HashMap<String, SitesListData> sitesData){
            this.sitesData=sitesData;
        }
        public void setData(SitesListData data){
            this.data=data;
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    showErrorMessage(getString(R.string.loginFailErrorTitle),
                            getString(R.string.InvalidServerType),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    G_Map.this.cancelLoading();
                                }
                            });
                    break;
                case 401:
                    // show dialog
                    showErrorMessage(getString(R.string.loginFailErrorTitle),
                            getString(R.string.loginfailContentMsgStr),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    G_Map.this.cancelLoading();
                                }
                            });
                    break;
                case 400:
                    // show dialog
                    Intent intent2 = new Intent(G_Map.this, ActivityDispatcher.class);
                    // The ActivityDispatcher service is stopped before the network error is shown.
                    stopService(intent2);
                    showErrorMessage(getString(R.string.loginFailErrorTitle),
                            getString(R.string.loginNetworkfailMsgStr)+" ("+String.valueOf(msg.getData().getString("ErrorCode")+")"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    G_Map.this.cancelLoading();
                                }
                            });
                    break;
                case 3:
                    // Case 3 refreshes the site data, resets the search box and its saved text,
                    // and switches to page 2 on a cleared map.
                    updateData(DataManager.getInstance().getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                    searchAutoComplete.setText("");
                    searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0 , 0);
                    if(sharedPreferences.getString("searchAutoComplete", "").equals("")==false){
                        sharedPreferences.edit().remove("searchAutoComplete").commit();
                    }
                    mapPage=2;
                    mapV2.clear();
                    checkMapPage(mapPage);
                    // The camera stays where it is when either stored coordinate equals 404.0.
                    if(DataManager.getInstance().getSitesListData().latitude!=404.0&&DataManager.getInstance().getSitesListData().longitude!=404.0)
                    {
                        mapV2.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(DataManager.getInstance().getSitesListData().latitude, DataManager.getInstance().getSitesListData().longitude)));
                    }
                    cancelLoading();
                    // The service is started only after loading has been cancelled.
                    Intent intent = new Intent(G_Map.this, acti.mobile.client.GetModificationDataService.class);
                    startService(intent);
                    break;
                case 5:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    checkMapPage(mapPage);
                    canAction = true;
                    break;
                case 17:
                    getNextSiteLocation();
                    break;
                case 2:
                    if(searchAutoComplete.getText().length() >0){
                        searchAutoComplete.setText("");
                        searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0 , 0);
                    }
                    if(searchMarker!=null){
                        searchMarker.remove();
                        searchMarker=null;
                    }
                    isToLiveView = true;
                    // The single-channel settings are cleared before DetailView opens. The
                    // SourceId is taken from this activity's own intent, and request code 1
                    // identifies the result.
                    DataManager.getInstance().setSingleChannelSettingList(null);
                    intent = new Intent(G_Map.this,DetailView.class);
                    intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
                    startActivityForResult(intent,1);
                    cancelLoading();
                    break;
                case 14:
                    // The rebuild holds GPSLock, so it does not interleave with other code
                    // synchronized on the same lock.
                    synchronized (GPSLock) {
                        getSiteToMap(sitesData);
                        reMarkSiteOnMap();
                    }
                    break;
                case 6:
                    if (keyboardManager != null) {
                        keyboardManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
                    }
                    break;
                case 4:
                    dropDownLaout.setVisibility(View.VISIBLE);
                    searchDropDownList.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);
                    searchAutoComplete.setText(AutoCompleteText);
                    break;
                case 12:
                    addSearchMarkerIconOnMap(title, position, type, false);
                    break;
                case 13:
                    if (searchAutoComplete.getText().length() > 0) {
                        searchAutoComplete.setText("");
                    }
                    // Index 2 is the right-hand drawable, which is the clear icon set in case 11.
                    // It is reset only when it is shown.
                    if (searchAutoComplete.getCompoundDrawables()[2] != null) {
                        searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
                    }
                    if (searchDropDownList.getVisibility() == View.VISIBLE) {
                        searchDropDownList.setVisibility(View.GONE);
                        dropDownLaout.setVisibility(View.GONE);
                    }
                    if (searchMarker != null) {
                        searchMarker.remove();
                        searchMarker = null;
                    }
                    // The saved search text and the saved marker are removed, so the search does
                    // not return.
                    if (sharedPreferences.getString("searchAutoComplete", "").equals("") == false) {
                        sharedPreferences.edit().remove("searchAutoComplete").commit();
                    }
                    // The title is checked as a marker for the whole group, so lat, lng and type
                    // are removed only when a title is stored.
                    if (sharedPreferences.getString("searchMarkerTitle", "").equals("") == false) {
                        sharedPreferences.edit().remove("searchMarkerTitle").commit();
                        sharedPreferences.edit().remove("searchMarkerLat").commit();
                        sharedPreferences.edit().remove("searchMarkerLng").commit();
                        sharedPreferences.edit().remove("searchMarkerType").commit();
                    }
                    break;
                case 15:
                    MarkerData markData = new MarkerData();
                    markData.node = new LatLng(
                            data.latitude,
                            data.longitude
                    );
                    markData.name = data.name;
                    markData.type = data.type_id;
                    // A site is added to the search list, the same-GPS dialog data and the map. It
                    // is then looked up by name, so a second site with the same name replaces the
                    // first one's SITE_ID in deviceMap.
                    searchList.add(markData);
                    setSameGPSDialogData(markData);
                    deviceMap.put(data.name, data.SITE_ID);
                    addMarkOnMap(new LatLng(data.latitude,data.longitude),data.SITE_ID,data.type_id,data.name);
                    reflashSearchList();
                    break;
                case 8:
                    // Turning the filter off only drops the stored marker references. Markers
                    // already drawn are not removed here.
                    if (initFilter[1]) {
                        pressEvent(networkEvent, null);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                case 9:
                    if (initFilter[2]) {
                        pressEvent(parkEvent, null);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                case 28:
                    // The time-out events share flag 2 with parking events. When that flag is off,
                    // the pending time-outs themselves are discarded rather than the markers.
                    if (initFilter[2]) {
                        pressEvent(null, parkTimeOutEvent);
                    } else {
                        parkTimeOutEvent.clear();
                    }
                    break;
                case 18:
                    if (initFilter[5]) {
                        pressEvent(null, accessEvent);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                case 30:
                    // A new dialog is built each time from initFilter, which is the array
                    // FilterListener compares against newFilter.
                    mapFilterDialog=new MapFilterDialog(G_Map.this, filterListener2, String.valueOf(mapPage));
                    mapFilterDialog.setData(initFilter);
                    mapFilterDialog.show();
                    break;
                case 29:
                    cancelLoading();
                    handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
                    break;
                case 16:
                    cancelLoading();
                    break;
                case 31:
                    cancelLoading();
                    break;
                case 20:
                    if (initFilter[0]) {
                        // Device events are drawn only while flag 0 is set.
                        drawDeviceEvent(devcieEvent, msg.getData().getString("src"), msg.getData().getBoolean("isNotify"));
                    }
                    break;
                case 19:
                    bundle = msg.getData();
                    // The marker is removed from the map and its entry is dropped, so the key
                    // cannot point at a removed marker. Unknown keys are ignored.
                    if (pressMarker != null && pressMarker.containsKey(bundle.getString("removieKey"))) {
                        pressMarker.get(bundle.getString("removieKey")).remove();
                        pressMarker.remove(bundle.getString("removieKey"));
                    }
                    break;
                case 10:
                    synchronized (GPSLock) {
                        bundle = msg.getData();
                        // The new position comes from the position field, not from the bundle.
                        // Only the state string is read from the message.
                        changeSourcePosition(sourceId, position, bundle.getString("PositionState"));
                    }
                    break;
                case 23:
                    bundle = msg.getData();
                    // A missing "type" reads as null and a missing "removieEvent" reads as false.
                    drawSourceEvent(bundle.getString("src"), bundle.getString("type", null), bundle.getBoolean("isNotifyOn"), bundle.getBoolean("removieEvent", false));
                    break;
                case 21:
                    removeDeviceEvent(msg.getData().getString("DeviceRemoveKey"), msg.getData().getString("lossType"));
                    break;
                case 24:
                    bundle=msg.getData();
                    AllNetworkEventChange(bundle.getString("src"), bundle.getString("type"));
                    break;
                case 25:
                    bundle=msg.getData();
                    ServerMarkerChange(bundle.getString("type"));
                    break;
                case 22:
                    changeIcon(msg.getData().getString("lossType"), msg.getData().getString("src"));
                    break;
                case 32:
                    // Plate events are shown only while flag 7 is set.
                    if (initFilter[7]) {
                        bundle=msg.getData();
                        PlateChangeIcon(bundle.getString("src"), bundle.getString("code"));
                    }
                    break;
                case 26:
                    bundle=msg.getData();
                    NotifiyMsgData(bundle.getString("src"),
                            bundle.getString("type"),
                            bundle.getLong("timeOutMsg"),
                            bundle.getString("lat"),
                            bundle.getString("lon"));
                    break;
                case 27:
                    bundle=msg.getData();
                    POSChangeIcon(bundle.getString("src"), bundle.getString("code"));
                    break;
                default:
                    break;
            }
            // This runs after every message code, including unknown ones. The map UI is re-enabled
            // and actions are allowed again.
            setMapUiSetting(true);
            canAction = true;
        }

    }

}
