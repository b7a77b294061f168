package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.XmlHandler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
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

public class G_Map extends JActivity implements View.OnClickListener,
OnActionFinishedListener,GoogleMap.OnMarkerClickListener,OnActionItemClickListener,AdapterView.OnItemClickListener,
View.OnTouchListener,View.OnKeyListener,TextWatcher,
GlobalMenuListListener, LocationListener,GoogleMap.OnMyLocationChangeListener,
NotificationSendedListener,OnMapReadyCallback,DialogFragmentReturnListener {
    private final int getNextSiteLocation;
    private int UpdateNum;
    private double anchor;
    private Double lng;

    private GoogleMap mapV2;
    private View search_view;
    private LinearLayout infoBtn_container;
    private ImageView menu;
    private ImageView BackBtn;
    private TextView ManagerTitle;
    private ImageView switchBtn;
    private boolean ismyplace;
    private ArrayList<MarkerData> saveMark;
    private ArrayList<MarkerData> searchList;
    private int mapPage;
    public MyHandler handler;
    private LocationManager locationManager;
    private boolean canAction;
    private ProgressDialog progressDialog;
    private LatLng currentDevice;
    private Marker serverMark;
    private HashMap<String, SitesListData> sitesDataMap;
    private int progressUpdateNum;
    private String siteDataKey;
    private boolean[] isSiteFilterEnable;
    private Iterator<String> siteDataKeySet;
    private SiteDBHelper helper;
    private EditText searchAutoComplete;
    private Drawable clear;

    private ListView searchDropDownList;
    private String AutoCompleteText;
    private RelativeLayout dropDownLaout;

    private UserDefinedItem mUserDefinedItem;
    private Bundle bundle;
    private LatLng latLng;
    private HashMap<String,Marker> deviceMarker;
    private InputMethodManager keyboardManager;

    private ProductInfo.ServerType loginServerType;
    private GlobalMenuList mGlobalMenuList;
    private XmlHandler messageHandler;

    private boolean isContentNextPage;

    private ArrayList<Element> D_ElementList;

    private SharedPreferences sharedPreferences;
    private String toOverviewTitle;

    private List<HashMap<String,Object>> data;

    private int filterResultSize;

    private int siteToMapPage;

    private Marker searchMarker;

    private HashMap<String,String> SourceEvent;
    private HashMap<String,String> SourcePositionState;

    private Object canActionLock;

@Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The popup is shown against infoBtn_container, so it is dismissed instead of being left
        // positioned for the old layout.
        if (mGlobalMenuList != null) {
            mGlobalMenuList.dismiss();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.global_menu) {
            // A menu with one item runs that item directly instead of opening a list. This assumes
            // checkMapPage has already created mGlobalMenuList.
            if (mGlobalMenuList.getData().size()==1) {
                onItemClick(mGlobalMenuList.getData().get(0).itemId);
            } else if (!mGlobalMenuList.isShow()) {
                mGlobalMenuList.show(infoBtn_container, true);
            } else {
                mGlobalMenuList.dismiss();
            }
        } else {
            if(mGlobalMenuList!=null){
                mGlobalMenuList.dismiss();
            }
            if (id == R.id.mylocation) {
                        // Nothing happens while canAction is false. When both the GPS and the
                        // network providers are off, the user is sent to the location settings.
                        // Otherwise the camera moves only once a position is known.
                        if (canAction) {
                            if ((!locationManager.isProviderEnabled("gps")) && (!locationManager.isProviderEnabled("network"))) {
                                new AlertDialog.Builder(G_Map.this,4)
                                        .setTitle(R.string.location_services_disable)
                                        .setMessage(R.string.google_map_Location_dialog)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.map_Location_setting, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                            }
                                        })
                                        .setNegativeButton(R.string.map_Location_dialog_ignore, new
                                                DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                        .show();
                            } else {
                                if (ismyplace) {
                                    mapV2.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,14.636328F));
                                }
                            }
                        }
            } else if (id == R.id.BackBtn) {
                    // Back on page 1 does nothing. Each tap moves up exactly one page.
                    if(mapPage>1) {
                        bundle.clear();
                        mapV2.clear();
                        mapPage--;
                        // The saved search text is dropped before checkMapPage, which would
                        // otherwise restore that search on the page being left.
                        if (!sharedPreferences.getString("searchAutoComplete","").equals("")) {
                            sharedPreferences.edit().remove("searchAutoComplete").commit();
                        }
                        searchAutoComplete.setText("");


                        // SourceId and ViewId are removed before checkMapPage, because
                        // checkMapPage builds the menu for the new page from these extras.
                        if (getIntent().getStringExtra("SourceId") != null) {
                            getIntent().removeExtra("SourceId");
                        }
                        if (getIntent().getStringExtra("ViewId") != null) {
                            getIntent().removeExtra("ViewId");
                        }
                        checkMapPage(mapPage);
                        CloseSearchView(true);
                        if(keyboardManager!=null) {
                            if (keyboardManager.isActive()) {
                                sendMessageCloseKeyboard();
                            }
                        }
                        searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
                        if (searchDropDownList.getVisibility() == View.VISIBLE) {
                            searchDropDownList.setVisibility(View.INVISIBLE);
                            dropDownLaout.setVisibility(View.INVISIBLE);
                        }
                        // siteToMapPage is kept only while the page it names is still shown.
                        if(siteToMapPage>0) {
                            if (siteToMapPage!=mapPage) {
                                siteToMapPage = 0;
                            }
                        }
                        // True only when the page just became 1. Leaving the view list resets the
                        // view selection flag.
                        if (mapPage+1 == 2) {
                            if(sharedPreferences.getBoolean("isViewSelect",false)) {
                                sharedPreferences.edit().putBoolean("isViewSelect",false).commit();
                            }
                        }
                    }
            } else if (id == R.id.switch_btn) {
                    // canAction is cleared whether or not the mode changed, so further taps are
                    // ignored until it is set true again elsewhere.
                    synchronized (canActionLock) {
                        if (canAction) {
                            clickChangeMode();
                        }
                        canAction = false;
                    }
            }
        }
    }

    /**
     * The progress maximum is the number of sites, and a fresh key iterator is taken before the
     * first step. With an empty map, max and progress are both 0, so the first step finishes at
     * once.
     */
    private void refreshSite() {
        progressDialog = new ProgressDialog(G_Map.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.loading_data));
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setMax(sitesDataMap.size());
        siteDataKeySet = sitesDataMap.keySet().iterator();
        getNextSiteLocation();
    }

    private void sendMessage(int what) {
        Message message = new Message();
        message.what = what;
        handler.sendMessage(message);
    }
    /**
     * A new Message is built for each send, with the bundle attached as its data.
     */
    private void sendMessage(int what, Bundle bundle) {
        Message message = new Message();
        message.what = what;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Advances the site iterator by one step per call. While progressUpdateNum > 0, the first
     * progressUpdateNum keys are only counted and skipped, with no location request. Example with
     * progressUpdateNum = 3: calls 1 to 3 skip keys 1 to 3 and each sends message 17. Call 4 finds
     * UpdateNum == 3, adds 3 to the progress bar once, and requests key 4. After that UpdateNum is
     * 4, so this branch never runs again.
     */
    private void getNextSiteLocation() {
        if (siteDataKeySet.hasNext()) {
            if ((progressUpdateNum > 0) && (UpdateNum < progressUpdateNum)) {
                siteDataKey = siteDataKeySet.next();
                UpdateNum++;
            } else {
                // UpdateNum is raised past progressUpdateNum here, so the skipped batch is added
                // to the progress bar only once.
                if ((progressUpdateNum > 0) && (UpdateNum == progressUpdateNum)) {
                    UpdateNum++;
                    progressDialog.incrementProgressBy(progressUpdateNum);
                }
                siteDataKey = siteDataKeySet.next();
                SitesListData sitesListData = sitesDataMap.get(siteDataKey);
                ProductInfo.ServerType type = ProductInfo.ServerType.getType(sitesListData.type_id);
                // The SSL flag is a single static setting, so it must be set for this site before
                // its request is built. It keeps the value of the last site processed.
                UrlManager.UseSSLConnection = sitesListData.isSSL;
                Log.e("peter","sitesListData.isSSL:"+sitesListData.isSSL);
                if (type == ProductInfo.ServerType.Device || type == ProductInfo.ServerType.Cam) {
                    DeviceGPSParser(sitesListData.LoginHost, sitesListData.LoginPort, sitesListData.LoginAccount,sitesListData.LoginPassword);
                } else if (type == ProductInfo.ServerType.VideoServer) {
                    // For a video server the request needs a key taken from the first joined row.
                    // When the site has no row, no request is made for it. The cursor and helper
                    // are closed before the network call.
                    SiteDBHelper helper = new SiteDBHelper(this);
                    Cursor cursor = helper.selectWithJoin(sitesListData.SITE_ID);
                    String key = null;
                    if (cursor.getCount() > 0) {
                        cursor.moveToPosition(0);
                        key = cursor.getString(cursor.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3]));
                    }
                    cursor.close();
                    helper.close();
                    if (key != null) {
                        DeviceGPSParser(sitesListData.LoginHost, sitesListData.LoginPort, sitesListData.LoginAccount, sitesListData.LoginPassword, key);
                    }
                } else {
                    ServerGPSParser(sitesListData.LoginHost, sitesListData.LoginPort, sitesListData.LoginAccount, sitesListData.LoginPassword);
                }
            }
        }
        // This is checked even when the iterator is exhausted. Once progress reaches the site
        // count, the counters are reset so the next refresh starts with no skipped batch, and
        // message 5 is sent.
        if (progressDialog.getProgress() == progressDialog.getMax()) {
            progressUpdateNum = 0;
            UpdateNum = 0;
            sendMessage(5);
        } else {
            // Only the skip phase schedules its own next step through message 17. Once a real
            // request has been issued, this method does not queue another step itself.
            if ((progressUpdateNum > 0) && (UpdateNum <= progressUpdateNum)) {
                sendMessage(17);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, and auto-repeats fall through.
        if ((keyCode==KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount()==0)) {
            if (mGlobalMenuList.isShow()) {
                mGlobalMenuList.dismiss();
            }
            // When the search view is hidden and the page is above 1, Back moves up one page and
            // consumes the key.
            if ((mapPage > 1) && (search_view.getVisibility() == View.GONE)) {
                bundle.clear();
                mapV2.clear();
                if (!sharedPreferences.getString("searchAutoComplete","").equals("")) {
                    sharedPreferences.edit().remove("searchAutoComplete").commit();
                }
                searchAutoComplete.setText("");
                mapPage--;

                if (getIntent().getStringExtra("SourceId") != null) {
                    getIntent().removeExtra("SourceId");
                }
                if (getIntent().getStringExtra("ViewId") != null) {
                    getIntent().removeExtra("ViewId");
                }

                checkMapPage(mapPage);
                if(siteToMapPage>0) {
                    if (siteToMapPage != mapPage) {
                        siteToMapPage = 0;
                    }
                }
                if (mapPage+1 == 2) {
                    if(sharedPreferences.getBoolean("isViewSelect",false)) {
                        sharedPreferences.edit().putBoolean("isViewSelect",false).commit();
                    }
                }
                return true;
            } else {
                // On page 1 with search hidden, the main client activity is finished and the key
                // falls through to the default back handling.
                if ((mapPage == 1) && (search_view.getVisibility() == View.GONE)) {
                    AppManager.finishActivity(MainMobileClientActivity.class);
                } else {
                    // When search is open, Back closes it and removes the search marker instead of
                    // leaving the page.
                    if (searchMarker != null) {
                        searchMarker.remove();
                        searchMarker = null;
                    }
                    CloseSearchView(true);
                    if(keyboardManager!=null) {
                        if (keyboardManager.isActive()) {
                            sendMessageCloseKeyboard();
                        }
                    }
                    // The text is cleared only when the right-hand clear icon is showing.
                    if (searchAutoComplete.getCompoundDrawables()[2] != null) {
                        searchAutoComplete.setText("");
                    }
                    searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
                    if (searchDropDownList.getVisibility() == View.VISIBLE) {
                        searchDropDownList.setVisibility(View.INVISIBLE);
                        dropDownLaout.setVisibility(View.INVISIBLE);
                    }

                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the back button and title for pages 1 to 3. Any other page number leaves both
     * unchanged.
     */
    private void adjustTitleBar(int mapPage) {
        BackBtn = (ImageView) findViewById(R.id.BackBtn);
        ManagerTitle = (TextView) findViewById(R.id.ManagerTitle);
        switch (mapPage) {
            case 1:
                BackBtn.setVisibility(View.INVISIBLE);
                ManagerTitle.setText(R.string.SitesLoginStr);
                break;

            case 2:
                BackBtn.setVisibility(View.VISIBLE);
                ManagerTitle.setText(R.string.ViewSectionTitleStr);
                break;

            case 3:
                BackBtn.setVisibility(View.VISIBLE);
                if (mUserDefinedItem != null) {
                    ManagerTitle.setText(mUserDefinedItem.getName());
                } else {
                    ManagerTitle.setText("Map View");
                }
                break;
        }
    }

    public void checkMapPage(int mapPage) {
        // The login server type is fetched once from product info and then cached. It stays null
        // while no product info exists.
        if(loginServerType==null){
            if(DataManager.getInstance().getProductInfo()!=null){
                loginServerType=DataManager.getInstance().getProductInfo().getProduct();
            }
        }
        // The menu is rebuilt on every page change, from the page number, the server type and the
        // current SourceId/ViewId extras.
        mGlobalMenuList = GlobalMenuFactory.getInstance().createGMapMenu(this, this, mapPage, loginServerType,getIntent().getStringExtra("SourceId"),getIntent().getStringExtra("ViewId"));
        if (searchAutoComplete.getText().length() > 0) {
            searchAutoComplete.setText("");
            searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
        }
        menu.setVisibility(View.VISIBLE);
        Log.e("peter","mapPage"+mapPage);
        switch (mapPage) {
            case 1:
                switchBtn.setVisibility(View.VISIBLE);
                // With no items the menu button is hidden. With one item it shows that item's
                // icon, matching the click handler that runs a single item directly. With more
                // items it shows the overflow icon.
                if(mGlobalMenuList.getData()==null||mGlobalMenuList.getData().size()==0){
                    menu.setVisibility(View.GONE);
                }else if( mGlobalMenuList.getData().size()==1){
                    menu.setBackgroundResource(mGlobalMenuList.getData().get(0).icon);
                }else{
                    menu.setBackgroundResource(R.drawable.ic_global_menu_overflow_menu);
                }

                BackBtn.setVisibility(View.INVISIBLE);
                if (mapV2 != null) {
                    mapV2.clear();
                }
                saveMark.clear();
                ManagerTitle.setText(R.string.SitesLoginStr);
                searchAutoComplete.setHint("Search Server / Device");
                handler.setSitesData(sitesDataMap);
                sendMessage(14);

                sharedPreferences.edit().putBoolean("isViewSelect",false).commit();

                finishTheEndActivity(mapPage);

                // Site filters 0, 1, 2 and 5 are re-enabled on page 1. Other filter entries keep
                // their values.
                isSiteFilterEnable[0] = true;
                isSiteFilterEnable[1] = true;
                isSiteFilterEnable[2] = true;
                isSiteFilterEnable[5] = true;

                if (deviceMarker != null && !deviceMarker.isEmpty()) {
                    deviceMarker.clear();
                }

                if (getIntent().getStringExtra("SourceId") != null) {
                    getIntent().removeExtra("SourceId");
                }
                break;

            case 2:
                switchBtn.setVisibility(View.VISIBLE);
                if(mGlobalMenuList.getData()==null||mGlobalMenuList.getData().size()==0){
                    Log.e("peter","menu.setVisibility(View.GONE);");
                    menu.setVisibility(View.GONE);
                }else if( mGlobalMenuList.getData().size()==1){
                    menu.setBackgroundResource(mGlobalMenuList.getData().get(0).icon);
                }else{
                    menu.setBackgroundResource(R.drawable.ic_global_menu_overflow_menu);
                }
                BackBtn.setVisibility(View.VISIBLE);
                ManagerTitle.setText(DataManager.getInstance().getSitesListData().name);

                    finishTheEndActivity(mapPage);

                searchAutoComplete.setHint("Search Source / View");
                if (mapV2 != null) {
                    mapV2.clear();
                }
                searchList.clear();

                double lat = sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).latitude;
                double lng = sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).longitude;
                String markerId = "current";
                // The old marker is already gone after mapV2.clear(). Only the reference is
                // dropped here, so serverMark stays null when no position is shown.
                if (serverMark != null) {
                    serverMark = null;
                }
                // Only upper bounds are checked. A site whose latitude is above 90 or longitude
                // above 180 gets no marker, and currentDevice keeps its previous value.
                if((lat<=90) && (lng<=180)) {
                    LatLng serverLatLng1 = new LatLng(lat,lng);
                    Integer id;
                    String iconId = null;
                    // The icon prefix and the marker title both depend on whether device data
                    // exists: "self"/"current" when it does, "lock"/"lockCurrent" when it does
                    // not.
                    if (DataManager.getInstance().hasDeviceData()) {
                        iconId = "self"+sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
                        markerId = "current";
                    } else {
                        iconId = "lock"+sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
                        markerId = "lockCurrent";
                    }
                    currentDevice = serverLatLng1;
                    id = MapIcon.getInstance().googleMapDeviceIcon(iconId);
                    View siteView = LayoutInflater.from(G_Map.this).inflate(R.layout.map_icon_view, null);

                    BitmapDescriptor decodI = BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(siteView,id,sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).name, true,null));

                    // add site marker
                    serverMark =  mapV2.addMarker(new MarkerOptions().position(serverLatLng1).title(markerId).snippet(sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).name)
                            .icon(decodI).anchor(0.5f, (float)anchor));
                    serverMark.hideInfoWindow();
                }
                getViewSelectToMap(DataManager.getInstance().getUserDefinedList(this));
                    if (!messageHandler.isRunning()) {
                        StartMessage();
                    }

                if (deviceMarker != null && !deviceMarker.isEmpty()) {
                    deviceMarker.clear();
                }

                cleanEventData();

                break;
            case 3:
                switchBtn.setVisibility(View.VISIBLE);
                if(mGlobalMenuList.getData()==null||mGlobalMenuList.getData().size()==0){
                    menu.setVisibility(View.GONE);
                }else if( mGlobalMenuList.getData().size()==1){
                    menu.setBackgroundResource(mGlobalMenuList.getData().get(0).icon);
                }else{
                    menu.setBackgroundResource(R.drawable.ic_global_menu_overflow_menu);
                }
                D_ElementList.clear();
                BackBtn.setVisibility(View.VISIBLE);
                searchAutoComplete.setHint("Search Device");
                Bundle bundle = getIntent().getExtras();
                finishTheEndActivity(mapPage);
                String titleName = bundle.getString("titleName");
                if(titleName!=null){
                    toOverviewTitle=titleName;
                }
                if(titleName!=null){
                    ManagerTitle.setText(titleName);
                }
                // isContentNextPage skips reloading the element list exactly once and is then
                // reset.
                if (!isContentNextPage) {
                    if(DataManager.getInstance().getElementList()!=null){
                        for (int i=0;i<DataManager.getInstance().getElementList().size();i++){
                            D_ElementList.add(DataManager.getInstance().getElementList().get(i));
                        }
                        getOverViewToMap(DataManager.getInstance().getElementList());
                    }
                } else {
                    isContentNextPage = false;
                }
                // Messaging starts on page 3 unless the logged-in product is BKS.
                if (!messageHandler.isRunning()) {
                        if (DataManager.getInstance().getProductInfo().getProduct()!=ProductInfo.ServerType.BKS){
                        StartMessage();
                    }
                }
                break;
            default:
                break;
        }

        // The saved search is read once and removed at once, so it is restored only on the next
        // page change.
        AutoCompleteText = new String(sharedPreferences.getString("searchAutoComplete",""));
        if (!sharedPreferences.getString("searchAutoComplete","").equals("")) {
            sharedPreferences.edit().remove("searchAutoComplete").commit();
        }
        if ((AutoCompleteText != null) && (AutoCompleteText.length() > 0)) {
            sendMessage(11);
            if (sharedPreferences.getString("searchMarkerTitle","").equals("")) {
                // The search view is closed when there is no saved marker, or when the saved
                // filter produced results.
                CloseSearchView(false);
            } else {
                if (filterResultSize > 0) {
                    CloseSearchView(false);
                }
                String searchMarkerTitle = sharedPreferences.getString("searchMarkerTitle","");
                String searchMarkerType = sharedPreferences.getString("searchMarkerType","");
                // The saved marker position is stored as text and must parse as a double. An empty
                // or non-numeric value makes Double.parseDouble throw NumberFormatException.
                Double latitude = Double.parseDouble(sharedPreferences.getString("searchMarkerLat",""));
                Double longitude = Double.parseDouble(sharedPreferences.getString("searchMarkerLng",""));

                // The saved marker keys are removed before message 12 is sent, so the marker is
                // recreated only once.
                sharedPreferences.edit().remove("searchMarkerTitle").commit();
                sharedPreferences.edit().remove("searchMarkerLat").commit();
                sharedPreferences.edit().remove("searchMarkerLng").commit();
                sharedPreferences.edit().remove("searchMarkerType").commit();
                Message message = new Message();
                message.what = 12;
                handler.setTitle(searchMarkerTitle);
                handler.setType(searchMarkerType);
                handler.setLatLng(new LatLng(latitude,longitude));
                handler.sendMessage(message);
            }
        }
        // Message polling only runs on pages 2 and 3, and the icon time-out check is started for
        // those pages only.
        if((mapPage!=3)&&(mapPage!=2)){
            messageHandler.stop();
        }
        if((mapPage == 2)||(mapPage == 3)) {
            new Thread(new CheckIconTimeOut()).start();
        }
        // Source event and position state are kept only while page 2 is shown.
        if (mapPage!=2) {
            if ((SourceEvent != null) && (SourceEvent.size() > 0)) {
                SourceEvent.clear();
            }
            if ((SourcePositionState != null) && (SourcePositionState.size() > 0)) {
                SourcePositionState.clear();
            }
        }
    }

}
