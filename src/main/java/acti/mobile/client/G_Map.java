package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.POS;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Reader;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.data.struct.VideoServer;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.OverviewListMode;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.detail.view.SubItemDetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSend;
import acti.mobile.client.search.SearchResult;
import acti.mobile.client.site.DeviceConnectionHandler;
import acti.mobile.client.site.LoginConnection;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.mobile.client.tvwallmapper.TvWallLayoutSelect;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.mobile.client.tvwallmapper.TvWallScreenSelect;
import acti.tool.MessageModel;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.MapFilterDialog;
import acti.tool.view.MapFilterFragmentDialog;
import acti.xml.action.DeviceLocationAction;
import acti.xml.action.MessageAction;
import acti.xml.action.ServerLocationAction;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class G_Map extends JActivity implements View.OnClickListener,OnActionFinishedListener,GoogleMap.OnMarkerClickListener,
        OnActionItemClickListener, AdapterView.OnItemClickListener,View.OnTouchListener,View.OnKeyListener,TextWatcher,GlobalMenuListListener,LocationListener,
        GoogleMap.OnMyLocationChangeListener,NotificationSendedListener,OnMapReadyCallback,DialogFragmentReturnListener
{
    /**
     * Static, so one handler outlives each activity instance. It is created only once, and
     * setBaseView at each onCreate rebinds it to the current activity.
     */
    private static DeviceConnectionHandler mDeviceConnectionHandler;
    private static final long timeOutMillis = 5000L;
    private boolean ismyplace = false;
    private ArrayList<UserDefinedItem> userDefinedList = new ArrayList<UserDefinedItem>();
    private ArrayList<Element> D_ElementList = new ArrayList<Element>();
    private ImageView BackBtn;
    private HashMap<String,DataManager.Type> selectServer = new HashMap<String,DataManager.Type>();
    private SharedPreferences sharedPreferences;
    private TextView ManagerTitle;
    private ImageView menu;
    private ImageView switchBtn;
    private ImageView statusIcon;
    private ImageView SendToTvwallBtn;//Send images to TvWall.
    private ImageView reFreshBtn;
    private ImageView VideoPushBtn;
    private ImageView filterBtn;
    private ImageView iconImage;
    private Button myLocationBut;
    private GoogleMap mapV2;
    private Bundle bundle;
    public MyHandler handler;
    private int mapPage;
    private View search_view;
    private View search_view_bg;
    private View search_toolbar_bg;
    private TextView iconName;
    private EditText searchAutoComplete; // search edittext
    private ListView searchDropDownList; //dropdown list view
    private RelativeLayout dropDownLaout;//where the container of drop down list view and region outside the ListView
    private MapFilterDialog mapFilterDialog;
    private InputMethodManager keyboardManager; // keyboard manager
    private String AutoCompleteText;
    private SingleDialog singleDialog;
    private SingleDialog overViewDialog;
    private XmlHandler xmlHandler;
    private SiteDBHelper helper;
    private SitesListData SLData;
    /**
     * ConcurrentHashMap rejects null keys and values. A put with either throws
     * NullPointerException, unlike the HashMap fields.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
    private ConcurrentHashMap<String, TimeOutMsg> plateEvent = new ConcurrentHashMap<String, TimeOutMsg>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
    private ConcurrentHashMap<String, TimeOutMsg> posEvent = new ConcurrentHashMap<String, TimeOutMsg>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
    private ProgressDialog progressDialog;
    private XmlHandler messageHandler;
    private String messageSourceID;
    private LatLng messagePosition;
    private String AccessMsgCode;
    private String AccessMsgSrc;
    /**
     * Integer codes with distinct values. NetworkDIOFilter takes 30 out of sequence, and 404 and
     * 410 are also taken. A new code must not reuse any of them.
     */
    private final int SettingError = 0;
    private final int Search_not_found = 1;
    private final int ChangeToLiveView = 2;
    private final int GetMapData = 3;
    private final int DropDownList = 4;
    private final int Re_Mark_Site_On_Map = 5;
    private final int closeKeyboard = 6;
    private final int DeviceConnectedFail = 7;
    private final int NetworkDIOFilter = 30;
    private final int NetworkDIOPress = 8;
    private final int ParkPress = 9; // parking event
    private final int ChangePosition = 10;
    private final int ChangeSearchText = 11;
    private final int SearchMarkerSet = 12;
    private final int ClearnSearch = 13; // close the search
    private final int GetSiteToMap = 14;
    private final int DrawMark = 15; // draw marker.
    private final int cancelLoding = 16;
    private final int getNextSiteLocation = 17; // get next site gps data
    private final int AccessPress = 18;
    private final int PressRemovie = 19;
    private final int DevcieEvent = 20;
    private final int DevcieEventRemovie = 21;
    private final int DevciechangeIcon = 22;
    private final int SourceEventChange = 23;
    private final int AllNetworkEventChange = 24;
    private final int ServerMarkerChange = 25;
    private final int NotifiyMsg = 26;
    private final int POSEventChange = 27;
    private final int ParkTimeOutPress = 28;
    private final int SendToTVWall_Failed = 29;
    private final int CreateDialogFragment = 31;
    private final int PlatePress = 32;
    private final int Error_Location = 404;
    private final int Never_updata_Location = 410;
    private LocationManager locationManager;
    private LatLng currentDevice;
    private LatLng latLng;
    private Double lat;
    private Double lng;
    /**
     * Markers are grouped by exact coordinates. LatLng compares by latitude and longitude value,
     * so two sites at the same point share one list.
     */
    private HashMap<LatLng,ArrayList<MarkerData>> sameGPSGroup = new HashMap<LatLng,ArrayList<MarkerData>>();
    private HashMap<String,String> deviceMap = new HashMap<String,String>();
    private boolean[] isSiteFilterEnable;
    /**
     * Eight filter flags. initView overwrites both arrays from the stored site filter, so these
     * all-true values remain only when initView is skipped.
     */
    private boolean[] initFilter = new boolean[] {true,true,true,true,true,true,true,true};
    private boolean[] newFilter = new boolean[] {true,true,true,true,true,true,true,true};
    private ConcurrentHashMap<String, ArrayList<String>> devcieEvent = new ConcurrentHashMap<String, ArrayList<String>>();
    private HashMap<String,Element> ExtendedDeviceHashMap = new HashMap<String,Element>();
    private HashMap<String,Element> DeviceHashMap = new HashMap<String,Element>();
    private HashMap<String,Marker> deviceMarker = new HashMap<String,Marker>();
    private HashMap<String,Marker> ExtendedMarker = new HashMap<String,Marker>();
    private HashMap<String,Marker> pressMarker = new HashMap<String,Marker>();
    private HashMap<String,Marker> SourceMarker = new HashMap<String,Marker>();
    private HashMap<String,String> SourcePositionState = new HashMap<String,String>();
    private HashMap<String,Marker> POSMarker = new HashMap<String,Marker>();
    private HashMap<String,Marker> PlateMarker = new HashMap<String,Marker>();
    private HashMap<String,Marker> NotifiyMarker = new HashMap<String,Marker>();
    private HashMap<String,String> SourceEvent = new HashMap<String,String>();
    private HashMap<String,String> notifyEvent = new HashMap<String,String>();
    private ConcurrentHashMap<String,String> networkLossMarker = new ConcurrentHashMap<String,String>();
    private HashMap<String, LatLng> SourcePositionData = new HashMap<String, LatLng>();
    private boolean isGPSParser = false;
    private String gpsCode;
    private String gpsCommand;
    private boolean havePlayServices = false;
    private String PositionState;
    private String NorthOrSouth;
    private String EastOrWest;
    private double anchor;
    private boolean isFinish = false;
    private boolean isToLiveView = false;
    private List<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
    private MyAdapter searchAdapter;
    private Object eventListLock;
    private ArrayList<MarkerData> saveMark = new ArrayList<MarkerData>();
    private ArrayList<MarkerData> searchList = new ArrayList<MarkerData>();
    private Marker searchMarker;
    private String searchMarkerType;
    LatLng searchNode;
    private int filterResultSize = 0;
    private int firstInListNum = 0;
    private boolean update = false;
    private boolean firstIn = false;
    private Object canActionLock = new Object();
    private String notifyId;
    private String notifyType;
    private String notifyLat;
    private String notifyLng;
    private String notityItemId;
    private boolean isNotification = false;
    private boolean isSelfEventOn = false;
    private String notificationSrc;
    private boolean isNotifyMarkerTag = false;
    private String messageLine = "";
    private UserDefinedItem mUserDefinedItem;
    private GlobalMenuList mGlobalMenuList;
    private ProductInfo.ServerType loginServerType;
    private LoginConnection loginConn;
    private Context mContext;
    private int progressUpdateNum = 0;
    private int UpdateNum = 0;
    private int siteToMapPage = 0;
    private Marker serverMark;
    private String toOverviewTitle;
    private Drawable clear;
    private LinearLayout infoBtn_container;
    private FilterListener filterListener;
    private FilterListener2 filterListener2;
    private Thread checkIconTimeOutThread;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;

    private boolean isAccessEvent = false;

    private String noGPSDataKey;
    private Iterator<String> noGPSDataKeySet;
    private boolean getNoGPSData = false;
    private int pendingLocationCount = 0;
    /**
     * The key iterators and maps below are assigned outside the code here. They are null until
     * that happens.
     */
    private HashMap<String,SitesListData> noGPSDataMap;
    private HashMap<String,SitesListData> sitesDataMap;
    private Object GPSLock;
    private boolean canAction = false;
    private String siteDataKey;
    private Iterator<String> siteDataKeySet;

    LatLng center;

    private boolean isContentNextPage = false;

    private MapFilterFragmentDialog dialog;

    private HashMap<String, Boolean> recordStatus = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> VideoLoss = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> cameraDiskWriteFailure = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> checkVideoLoss = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> isNetworkLoss = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> isDiskStatusOn = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> isDiskSmartFail = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> isCPUEventOn = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> isMemoryEventOn = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> isNetworkSendEventOn = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> isNetworkReceiveEventOn = new HashMap<String, Boolean>();
    private HashMap<String, Boolean[]> cpuEventList = new HashMap<String, Boolean[]>();
    private HashMap<String, Boolean[]> memoryEventList = new HashMap<String, Boolean[]>();
    private HashMap<String, HashMap<String, String>> networkSendEventList = new HashMap<String, HashMap<String, String>>();
    private HashMap<String, HashMap<String, String>> networkReceiveEventList = new HashMap<String, HashMap<String, String>>();

    /**
     * An event code paired with a long time value.
     */
    private class TimeOutMsg
    {
        String code;
        long time;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The framework handling runs first. The grant results are then forwarded to
        // G_MapPermissionsDispatcher with the same request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        G_MapPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_google_map);
        // With no DataManager instance, the app is restarted and this activity finished. The rest
        // of setup is skipped, but the saved-state block below still runs.
        if(DataManager.isInstanceNull()){
            JUtil.restartApp(this);
            finish();
        }else {
            // The handler must exist before loginConn.setHandler below.
            handler = new MyHandler();
            MapsInitializer.initialize(this);
            // A LoginConnection passed in through the intent is reused. Otherwise a new one is
            // created in Map mode. Either way it is bound to this activity's handler and database
            // helpers.
            loginConn = (LoginConnection) getIntent().getSerializableExtra("LoginConnection");
            if (loginConn == null) {
                loginConn = new LoginConnection(LoginConnection.ActivityMode.Map);
            }
            loginConn.setHandler(handler);
            // These locals shadow the field helper, which is left null by this code.
            SiteDBHelper helper = new SiteDBHelper(this);
            DeviceHasGPSDBHelper helper2 = new DeviceHasGPSDBHelper(this);
            loginConn.setDBHelper(helper, helper2);
            // The handler is created once per process and shared with loginConn.
            if (mDeviceConnectionHandler == null) {
                mDeviceConnectionHandler = new DeviceConnectionHandler(this);
            }
            mDeviceConnectionHandler.setBaseView(this);
            loginConn.setDeviceConnectionHandler(mDeviceConnectionHandler);
            bundle = getIntent().getExtras();
            // siteToMapPage keeps the raw value, which may be -1. For example, changeGoogleMapView
            // -1 with BackMapView 2 gives siteToMapPage -1 and mapPage 2. The intent must carry
            // extras, or bundle is null here.
            siteToMapPage = bundle.getInt("changeGoogleMapView");
            // -1 marks a return to the map. The page is taken from BackMapView, and the bundle's
            // changeGoogleMapView is overwritten with it.
            if (bundle.getInt("changeGoogleMapView") == -1) {
                mapPage = bundle.getInt("BackMapView");
                changeGoogleMap = bundle.getInt("BackMapView");
                bundle.putInt("changeGoogleMapView", mapPage);
            } else {
                mapPage = bundle.getInt("changeGoogleMapView");
            }
            // Without Play services only the title bar is adjusted. initView is skipped, so every
            // view field, the listeners and GPSLock stay null.
            if (isPlayServicesAvailable()) {
                initView();
            } else {
                adjustTitleBar(mapPage);
            }
            // mUserDefinedItem is read after initView has run, so the title set there does not see
            // it on this pass.
            if (getIntent() != null) {
                mUserDefinedItem = getIntent().getParcelableExtra("UserDefinedItem");
            }
            // versionName is assigned only on the normal branch and stays null after a restart.
            versionName = JUtil.getVersionName(this);
        }

        // On recreation the framework restores the filter dialog fragment under the tag
        // "map_dialog", but not its listener or data. These are set again here so its callbacks
        // reach this instance.
        if(savedInstanceState!=null) {
            FragmentManager fragmentManager = getFragmentManager();
            dialog = (MapFilterFragmentDialog)fragmentManager.findFragmentByTag("map_dialog");
            if(dialog!=null) {
                if(filterListener2==null){
                    filterListener2 = new FilterListener2();
                }
                dialog.setfilterListener(filterListener2);
                dialog.setData(initFilter);
                dialog.setPage(String.valueOf(mapPage));
            }
        }
    }

    private String versionName;

    public void initView()
    {
        mContext = this;
        BackBtn = (ImageView) findViewById(R.id.BackBtn);
        BackBtn.setOnClickListener(this);
        ManagerTitle = (TextView)findViewById(R.id.ManagerTitle);
        if(mUserDefinedItem != null)
            ManagerTitle.setText(mUserDefinedItem.getName());
        menu = (ImageView)findViewById(R.id.global_menu);
        menu.setOnClickListener(this);
        switchBtn = (ImageView)findViewById(R.id.switch_btn);
        switchBtn.setOnClickListener(this);
        // myLocationBut Focus on my location
        myLocationBut = (Button)findViewById(R.id.mylocation);
        myLocationBut.setOnClickListener(this);
        infoBtn_container = (LinearLayout)findViewById(R.id.infoBtn_container);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        //get Filter data
        isSiteFilterEnable = DataManager.getInstance().getSiteFilter();
        xmlHandler = new XmlHandler();
        messageHandler = (XmlHandler)getIntent().getSerializableExtra("MsgHandler");
        if (messageHandler == null) {
            messageHandler = new XmlHandler();
        }
        messageHandler.setListener(this);
        // event data handed over through the intent
        devcieEvent = (ConcurrentHashMap<String, ArrayList<String>>) getIntent().getSerializableExtra("devcieEvent");
        if (devcieEvent == null) {
            devcieEvent = new ConcurrentHashMap<String, ArrayList<String>>();
        }
        networkEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, String>>) getIntent().getSerializableExtra("networkEvent");
        if (networkEvent == null) {
            networkEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
        }
        parkEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, String>>) getIntent().getSerializableExtra("parkEvent");
        if (parkEvent == null) {
            parkEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
        }
        parkTimeOutEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("parkTimeOutEvent");
        if (parkTimeOutEvent == null) {
            parkTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
        }
        accessEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("accessEvent");
        if (accessEvent == null) {
            accessEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
        }
        plateEvent = (ConcurrentHashMap<String, TimeOutMsg>)getIntent().getSerializableExtra("plateEvent");
        if (plateEvent == null) {
            plateEvent = new ConcurrentHashMap<String, TimeOutMsg>();
        }
        notifacationEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("notifacationEvent");
        if(notifacationEvent==null) {
            notifacationEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
        }
        posEvent = (ConcurrentHashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("posEvent");
        if(posEvent==null) {
            posEvent = new ConcurrentHashMap<String, TimeOutMsg>();
        }
        deviceTimeOutEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) getIntent().getSerializableExtra("deviceTimeOutEvent");
        if (deviceTimeOutEvent == null) {
            deviceTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
        }
        // sitesDataMap always starts empty here, unlike the event maps above.
        this.sitesDataMap = new HashMap<>();
        // get search textView data
        search_view = findViewById(R.id.map_search_view);
        search_view_bg = findViewById(R.id.search_listview_bg);
        search_view.setOnTouchListener(this);
        searchAutoComplete = (EditText) findViewById(R.id.autoCompleteTextView);
        searchDropDownList = (ListView) findViewById(R.id.dropdownlistView);
        searchAutoComplete.setAlpha(0.9f);
        searchDropDownList.setOnItemClickListener(this);
        searchAutoComplete.setOnTouchListener(this);
        searchAutoComplete.setOnKeyListener(this);
        // With an empty field the editor action is consumed (true) and nothing happens. With text,
        // false lets the default action run.
        searchAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(searchAutoComplete.getText().length() > 0)
                    return false;
                else
                    return true;
            }
        });
        searchAutoComplete.addTextChangedListener(this);
        searchDropDownList.setVisibility(View.INVISIBLE);
        dropDownLaout = (RelativeLayout)findViewById(R.id.dropdownlaout);
        dropDownLaout.setVisibility(View.INVISIBLE);

        // A drawable needs bounds before it can be drawn through setCompoundDrawables. Here they
        // are its own intrinsic size.
        clear = getResources().getDrawable(R.drawable.clear2x);
        clear.setBounds(0,0,clear.getIntrinsicWidth(),clear.getIntrinsicHeight());

        // The map is delivered asynchronously to onMapReady on this activity, so it cannot be used
        // directly after this call.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        getSiteDB();
        singleDialog = new SingleDialog(this);
        overViewDialog = new SingleDialog(this);
        // The preferences file name is the package name followed by " Preferences".
        sharedPreferences = getSharedPreferences(getPackageName()+ " Preferences", MODE_PRIVATE);
        // -1 means the extra is absent. It is removed once read, so the same intent does not
        // trigger refreshSite again.
        progressUpdateNum = this.getIntent().getIntExtra("UpdateNum", -1);
        if( progressUpdateNum >= 0 ){
            this.getIntent().removeExtra("UpdateNum");
            refreshSite();
        }
        // record the view selection on first entry into the page
        if(!sharedPreferences.getBoolean("isViewSelect",false)){
            if(siteToMapPage == 2){
                sharedPreferences.edit().putBoolean("isViewSelect",true).commit();
            }else if(siteToMapPage == 1){
                sharedPreferences.edit().putBoolean("isViewSelect",false).commit();
            }else if(siteToMapPage ==3) {
                sharedPreferences.edit().putBoolean("isViewSelect", true).commit();
            }
        }
        // filter on/off
        initFilter[0] = isSiteFilterEnable[0];
        initFilter[1] = isSiteFilterEnable[1];
        initFilter[2] = isSiteFilterEnable[2];
        initFilter[3] = isSiteFilterEnable[3];
        initFilter[4] = isSiteFilterEnable[4];
        initFilter[5] = isSiteFilterEnable[5];
        initFilter[6] = isSiteFilterEnable[6];
        initFilter[7] = isSiteFilterEnable[7];
        newFilter[0] = isSiteFilterEnable[0];
        newFilter[1] = isSiteFilterEnable[1];
        newFilter[2] = isSiteFilterEnable[2];
        newFilter[3] = isSiteFilterEnable[3];
        newFilter[4] = isSiteFilterEnable[4];
        newFilter[5] = isSiteFilterEnable[5];
        newFilter[6] = isSiteFilterEnable[6];
        newFilter[7] = isSiteFilterEnable[7];
        // canAction becomes true only after views, handlers and filter arrays are set up.
        canAction = true;
        MapLiveView mapView = new MapLiveView();
        mapView.setMapElementNull();
        filterListener = new FilterListener();
        if(filterListener2 == null){
            filterListener2 = new FilterListener2();
        }
        // GPSLock is created last. It is null before initView finishes and whenever initView is
        // skipped.
        GPSLock = new Object();
    }

    /**
     * One marker entry: its position, key, display name, type and index.
     */
    public class MarkerData
    {
        public LatLng node;
        public String markKey;
        public String name;
        public String type;
        public int index;
    }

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
                            if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                                new AlertDialog.Builder(G_Map.this,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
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
                        if (mapPage == 1) {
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
            sendMessage(Re_Mark_Site_On_Map);
        } else {
            // Only the skip phase schedules its own next step through message 17. Once a real
            // request has been issued, this method does not queue another step itself.
            if ((progressUpdateNum > 0) && (UpdateNum <= progressUpdateNum)) {
                sendMessage(getNextSiteLocation);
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
                if (mapPage == 1) {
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
                sendMessage(GetSiteToMap);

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
        AutoCompleteText = sharedPreferences.getString("searchAutoComplete","");
        if (!sharedPreferences.getString("searchAutoComplete","").equals("")) {
            sharedPreferences.edit().remove("searchAutoComplete").commit();
        }
        if ((AutoCompleteText != null) && (AutoCompleteText.length() > 0)) {
            sendMessage(ChangeSearchText);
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
                message.what = SearchMarkerSet;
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
        if(((mapPage == 2)||(mapPage == 3)) && (checkIconTimeOutThread == null || !checkIconTimeOutThread.isAlive())) {
            checkIconTimeOutThread = new Thread(new CheckIconTimeOut());
            checkIconTimeOutThread.start();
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
            SitesListData siteData;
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
                latitude=Error_Location;
                longitude=Error_Location;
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
                // pendingLocationCount counts queued 410 sites still waiting for a result. A marker is only sent
                // for coordinates other than 404 and 410.
                pendingLocationCount--;
                update=false;
                if(siteData.latitude != Error_Location && siteData.longitude != Error_Location && siteData.latitude != Never_updata_Location && siteData.longitude != Never_updata_Location){
                    Message message = new Message();
                    message.what = DrawMark;
                    message.obj = siteData;
                    handler.sendMessage(message);
                }
                if(pendingLocationCount==0){
                    getNoGPSData=false;
                    Message msg = new Message();
                    msg.what = cancelLoding;
                    handler.sendMessage(msg);
                }else if(getNoGPSData){
                    if(pendingLocationCount>0){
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
                msg.what = CreateDialogFragment;
                msg.setData(b);
                handler.sendMessage(msg);
                Intent intent = new Intent(this, TvWallList.class);
                intent.putExtra("TVWall Data",data);
                this.startActivityForResult(intent, 0);
            } else {
                canAction = true;
                Message msg = new Message();
                msg.what = SendToTVWall_Failed;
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
            marker_V2 = mapV2.addMarker(markerOpt);
            bitmap.recycle();
        }
        return marker_V2;
    }


    /**
     * showName only controls whether the name is written; the text size is set either way. The found
     * views are kept in fields that each call overwrites.
     */
    public Bitmap convertViewToBitmap(View view, int viewIcon , String name , boolean showName ,String status){
        iconName=(TextView)view.findViewById(R.id.map_textView1);
        if(showName){
            iconName.setText(name);
            iconName.setShadowLayer(2,0 ,0 ,Color.BLACK);
        }
        iconName.setTextSize(12);

        iconImage=(ImageView)view.findViewById(R.id.map_imageView1);
        iconImage.setImageResource(viewIcon);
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
        anchor = ((float)(iconImage.getHeight()/2)/(float)view.getHeight());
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
            Iterator<String> keys = value.keySet().iterator();
            noGPSDataMap = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                // A site with both coordinates at 410 is queued for a location lookup instead of
                // drawn. pendingLocationCount is not reset here, so it adds to any count left from earlier calls.
                if(value.get(key).latitude==Never_updata_Location && value.get(key).longitude==Never_updata_Location){
                    int count = ++pendingLocationCount;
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

                } else if (value.get(key).latitude != Error_Location && value.get(key).longitude != Error_Location
                        && value.get(key).latitude != Never_updata_Location && value.get(key).longitude != Never_updata_Location) {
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
            if(pendingLocationCount>0 && !firstIn){
                noGPSDataKeySet = noGPSDataMap.keySet().iterator();
                getNoGPSData = true;
                getNextNoGPSData();
            }
            reflashSearchList();
        }
    }


    public void getViewSelectToMap(ArrayList<UserDefinedItem> userDefinedItems){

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
        if (userDefinedItems != null && mapPage == 2) {
            for (int i = 0 ; i < userDefinedItems.size(); i++){
                if(userDefinedItems.get(i).getType().toString().equals("Source")){
                    Source s = DataManager.getInstance().getSource(userDefinedItems.get(i).getId());
                    if(s.getGPSEnable()) {
                        try {
                            LatLng point = new LatLng(Double.parseDouble(s.getLatitude()), Double.parseDouble(s.getLongitude()));
                            MarkerData markerData = new MarkerData();
                            markerData.node = point;
                            // Source names are prefixed with their ID; View names are used as they
                            // are.
                            markerData.name = userDefinedItems.get(i).getId() + " " + userDefinedItems.get(i).getName();
                            markerData.type = userDefinedItems.get(i).getType().toString();
                            searchList.add(markerData);
                            setSameGPSDialogData(markerData);
                            // For selected items, the key is the list index as text. deviceMap
                            // maps display name to index, and selectServer maps index to type.
                            deviceMap.put(userDefinedItems.get(i).getId() + " " + userDefinedItems.get(i).getName(), String.valueOf(i));
                            selectServer.put(String.valueOf(i), userDefinedItems.get(i).getType());
                            Marker mapMark = makeMark(point, String.valueOf(i), userDefinedItems.get(i).getType().toString(), userDefinedItems.get(i).getId() + " " + userDefinedItems.get(i).getName(), true);
                            SourceMarker.put(s.getId(), mapMark);
                            SourcePositionData.put(markerData.name, markerData.node);
                        }catch (NumberFormatException e){

                        }
                    }
                }else if (userDefinedItems.get(i).getType().toString().equals("View")) {
                    acti.data.struct.View view = DataManager.getInstance().getView(userDefinedItems.get(i).getId());
                    try {
                        if (view.getGPSEnable() && view.getLatitude() != null && view.getLongitude() != null) {
                            LatLng point = new LatLng(Double.parseDouble(view.getLatitude()), Double.parseDouble(view.getLongitude()));
                            MarkerData markerData = new MarkerData();
                            markerData.node = point;
                            markerData.name = userDefinedItems.get(i).getName();
                            markerData.type = userDefinedItems.get(i).getType().toString();
                            searchList.add(markerData);
                            setSameGPSDialogData(markerData);
                            deviceMap.put(userDefinedItems.get(i).getName(), String.valueOf(i));
                            selectServer.put(String.valueOf(i), userDefinedItems.get(i).getType());
                            Marker mapMark = makeMark(point, String.valueOf(i), userDefinedItems.get(i).getType().toString(), userDefinedItems.get(i).getName(), true);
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

	/**
	 * Rebuilds the map markers and the search list from the overview. The search list and same-GPS
	 * groups are cleared first, so when elements is null or mapPage is not 3 they stay empty and
	 * nothing is placed. Each index i in elements becomes the marker id string and
	 * MarkerData.index.
	 */
	public void getOverViewToMap(ArrayList<Element> elements) {
		searchList.clear();
		sameGPSGroup.clear();
		
  		// initFilter slots as used here: 0 devices, 1 DI/DO and NetworkDIO, 2 Park and Station, 5
  		// Door and Reader, 6 POS, 7 LicensePlate and PlateCamera.
  		if (elements != null && mapPage == 3) {
			for ( int i = 0 ; i < elements.size() ; ++i ) {
				if ( elements.get(i).getStructType() == StructType.Device && initFilter[0] ) {
					Device de = (Device) elements.get(i);
					String sourceId = null ,deviceId = null ,sourceName = null ,channel = null;
					
					if (de.getSourceId()!= null) {
						sourceId = de.getSourceId();
						Source s = DataManager.getInstance().getSource(sourceId);
				        sourceName = s.getName();
				        channel = de.getDeviceId();
				        // Label example: source id "S1", name "Lobby", channel "2" gives "S1 Lobby
				        // 2", and with device name "Cam" the marker text is "S1 Lobby 2 Cam".
				        deviceId =  sourceId +" "+sourceName+" "+channel;
					} 
					else {
						sourceId = de.getId();
						deviceId = sourceId;
					}
					
					HashMap<String, Device> deviceConfig = DataManager.getInstance().getDeviceConfig();				
					// Every device in elements needs an entry in the device config, because the
					// lookup result is dereferenced directly. The coordinates must parse as
					// doubles once GPS is enabled.
					String latitude = checkPoint(deviceConfig.get(de.getId()).getLatitude());
					String longitude = checkPoint(deviceConfig.get(de.getId()).getLongitude());
	    			boolean GPSEnable = deviceConfig.get(de.getId()).getGPSEnable();
	    			if (latitude!=null &&longitude!=null &&GPSEnable) {
						LatLng point = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
						String Devicekey;
						// Under CMS or BKS the key gets a "Device:" prefix. The same key reads
						// devcieEvent, recordStatus and VideoLoss and stores into DeviceHashMap
						// and deviceMarker, so it must match how those maps are filled.
						if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS ||DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS ) {
							Devicekey = "Device:"+de.getId();
						}
						else {
							Devicekey = de.getId();
						}
						Marker marker;
						if (devcieEvent != null&& devcieEvent.get(Devicekey)!=null && devcieEvent.get(Devicekey).size()>0 ) {
	  						marker = makeMark(point,String.valueOf(i),"DeviceEvent",deviceId +" "+ de.getName(),true);
	  						//set device record status
	  	  		    		if (recordStatus!= null && recordStatus.get(Devicekey) != null&& recordStatus.get(Devicekey)) {
	  	  		    			final Bitmap bitMap= convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),MapIcon.getInstance().googleMapDeviceIcon("Device"), deviceId +" "+ de.getName(),true,"NetworkLoss");
	  	  		    			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitMap));
	  	  		    		}else if (VideoLoss != null && VideoLoss.get(Devicekey) != null&& VideoLoss.get(Devicekey)) {
	  	  		    			final Bitmap bitMap= convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent"), deviceId +" "+ de.getName(),true,"VideoLoss");
	  	  		    			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitMap));
	  	  		    		}
  					}
					else {
						// With no pending event the VideoLoss icon uses the plain "Device" image;
						// with an event it uses "DeviceEvent".
						marker = makeMark(point,String.valueOf(i),String.valueOf(ServerType.Device),deviceId +" "+ de.getName(),true);
	  					//set device record status
	  	  		    		if (recordStatus!= null && recordStatus.get(Devicekey) != null&& recordStatus.get(Devicekey)) {
	  	  		    			final Bitmap bitMap= convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),MapIcon.getInstance().googleMapDeviceIcon("Device"), deviceId +" "+ de.getName(),true,"NetworkLoss");
	  	  		    			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitMap));
	  	  		    		}else if (VideoLoss != null && VideoLoss.get(Devicekey) != null&& VideoLoss.get(Devicekey)) {
	  	  		    			final Bitmap bitMap= convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),MapIcon.getInstance().googleMapDeviceIcon("Device"), deviceId +" "+ de.getName(),true,"VideoLoss");
	  	  		    			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitMap));
	  	  		    		}
					}
					// A repeated key overwrites the element and marker here. The earlier marker
					// stays on the map and in searchList.
					DeviceHashMap.put(Devicekey, de);
					deviceMarker.put(Devicekey,marker);
				  	//search Record
					MarkerData md = new MarkerData();
					md.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
					md.name = deviceId +" "+ de.getName();
					md.type = String.valueOf(ServerType.Device);
					md.index = i;	
					md.markKey = Devicekey;
					searchList.add(md);
					this.setSameGPSDialogData(md);
	    		}
			}
			else if (elements.get(i).getStructType() == StructType.ExtendedDevice) {
				ExtendedDevice ed = (ExtendedDevice) elements.get(i);
				HashMap ed_hashmap	= DataManager.getInstance().getExtendedDeviceConfig();				
				// Every extended device needs an entry in the extended device config; its type
				// decides both the filter slot and the icon.
				ExtendedDeviceType type = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getExtendedDeviceType();
				if ((type == ExtendedDeviceType.NetworkDIO && initFilter[1])|| (type == ExtendedDeviceType.Park && initFilter[2]) || 
						(type == ExtendedDeviceType.Door && initFilter[5]) || (type == ExtendedDeviceType.LicensePlate && initFilter[7])) {
					
		    		String latitude = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getLatitude();
	    			String longitude = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getLongitude();
	    			boolean GPSEnable = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getGPSEnable();
	    			String sourceId = null ,deviceId = null ,sourceName = null ;
					if (((ExtendedDevice)ed_hashmap.get(ed.getId())).getSourceId() != null) {
						sourceId = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getSourceId();
						Source s = DataManager.getInstance().getSource(sourceId);
				        sourceId = s.getId();
				        sourceName = s.getName();
				        deviceId = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getDeviceId();
	         	        deviceId =  sourceId +" "+ sourceName+" "+ deviceId +" "+ elements.get(i).getName();
					} 
					else {
		         	        deviceId = elements.get(i).getId()+" "+ ed.getName();
					}
	    			
	    			if (latitude!=null &&longitude!=null &&GPSEnable) {
		    			// Devicekey is the icon category passed to makeMark; DevicePointkey is the
		    			// key in the element and marker maps.
		    			String Devicekey;
		    			//****set device Key **************
						if (type == ExtendedDeviceType.NetworkDIO) {
							Devicekey = "NetworkDIO";
						}
						else if (type == ExtendedDeviceType.Park) {
			    			Devicekey = "Park";
			    		}else if (type == ExtendedDeviceType.LicensePlate) {
			    			Devicekey = "LicensePlate";
			    		}
						else {
			    			Devicekey = "Door";
			    		}
		    			LatLng point = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		    			String DevicePointkey = ed.getId();
			    		if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
			    			DevicePointkey = "Device:"+DevicePointkey;
						}
			    		final Marker marker;
				    	marker = makeMark(point,String.valueOf(i),Devicekey,deviceId,true);
				    	ExtendedDeviceHashMap.put(DevicePointkey, ed);
				    	// License plate markers go to PlateMarker, and every other extended device
				    	// marker goes to ExtendedMarker.
				    	if (type == ExtendedDeviceType.LicensePlate) {
			    			PlateMarker.put(DevicePointkey,marker);
			    		}
						else {
							ExtendedMarker.put(DevicePointkey,marker);
			    		}
	    				//list Recored
			    		MarkerData md = new MarkerData();
						md.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
						md.name = deviceId;
						md.type = Devicekey;
						md.index = i;	
						md.markKey = DevicePointkey;
						searchList.add(md);
						this.setSameGPSDialogData(md);
	    			}
				}
			}
			else if (((elements.get(i).getStructType())) == StructType.Item) {
				Item item = (Item) elements.get(i);
				if (((item.getItemType() == ItemType.DI||item.getItemType() == ItemType.DO) && initFilter[1])
						|| (item.getItemType() == ItemType.Station && initFilter[2])
						|| (item.getItemType() == ItemType.Reader && initFilter[5])
						|| (item.getItemType() == ItemType.PlateCamera && initFilter[7])) {
					String latitude = item.getLatitude();
					String longitude = item.getLongitude();
					boolean GPSEnable = item.getGPSEnable();
					ExtendedDevice ext  = item.getParent();
					// Parsed before the type branches, so a DI or DO item also needs a numeric id
					// even though only Station, Reader and PlateCamera use io_Id.
					int io_Id = Integer.parseInt(item.getId());
					String sourceId = null ,deviceId = null ,sourceName = null ;
					if (ext.getSourceId() != null) {
						sourceId = ext.getSourceId();
						Source s = DataManager.getInstance().getSource(sourceId);
				        sourceId = s.getId();
				        sourceName = s.getName();
				        deviceId = ext.getDeviceId();
	         	        deviceId =  sourceId +" "+ sourceName+" "+ deviceId +" "+ ext.getName()+" "+ item.getName();
					} 
					else {
		         	        deviceId = ext.getId()+" " + ext.getName()+" "+ item.getName();
					}
				    if (latitude!=null &&longitude!=null && GPSEnable) {
				    	LatLng point = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
				    	ItemType itemType = item.getItemType();
				    	String DevicePointkey = null , Devicekey = null ;
				    	//****set device Key **************
				    	if (itemType == ItemType.DI) {
				    		Devicekey = "NetworkDI";
				    		String port = ((DI)item).getPort();
				    		// Example: parent id "5" and port "1" give "5input1", or
				    		// "Device:5input1" under CMS or BKS. DO uses "output" the same way, so
				    		// an input and an output on one port get distinct keys.
				    		DevicePointkey = ext.getId()+"input"+port;
				    		if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
				    			DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}else if (item.getItemType() == ItemType.DO) {
			    			Devicekey = "NetworkDO";
			    			String port = ((DO)item).getPort();
			    			DevicePointkey = ext.getId()+"output"+port;
			    			if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
			    				DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}
			    		else if (item.getItemType() == ItemType.Station) {
			    			Devicekey = "Station";
			    			DevicePointkey = ext.getId()+"station"+io_Id;
		    				if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS ) {
		    					DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}
			    		else if (item.getItemType() == ItemType.Reader) {
			    			Devicekey = "Reader";
			    			DevicePointkey = ext.getId()+"reader"+io_Id;
		    				if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
		    					DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}else if (item.getItemType() == ItemType.PlateCamera) {
			    			Devicekey = "PlateCamera";
			    			DevicePointkey = ext.getId()+"PlateCamera"+io_Id;
		    				if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
		    					DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}
			    		
			    		final Marker marker;
			    		
				    	marker = makeMark(point,String.valueOf(i),Devicekey,deviceId,true);
				    	// Items share ExtendedDeviceHashMap with whole extended devices, so values
				    	// may be either ExtendedDevice or Item.
				    	ExtendedDeviceHashMap.put(DevicePointkey, item);
				    	if (itemType == ItemType.PlateCamera) {
			    			PlateMarker.put(DevicePointkey,marker);
			    		}
						else {
							ExtendedMarker.put(DevicePointkey,marker);
			    		}
				    	
				    	MarkerData md = new MarkerData();
						md.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));											
						md.name = deviceId;
						md.type = Devicekey;
						md.markKey = DevicePointkey;
						md.index = i;	
						searchList.add(md);								
						this.setSameGPSDialogData(md);
		    		}
				}
			}
			else if (elements.get(i).getStructType() == StructType.POS) {
				POS pos = (POS) elements.get(i);
				HashMap pos_hashmap	= DataManager.getInstance().getPOSConfig();		
				// The POS filter is tested only after the config map is fetched. Every POS that
				// passes needs a config entry, because it is cast and dereferenced directly.
				if (!initFilter[6]) 
					continue;
			    String latitude =  ((POS)pos_hashmap.get(pos.getId())).getLatitude();
	    		String longitude = ((POS)pos_hashmap.get(pos.getId())).getLongitude();
	    		boolean GPSEnable = ((POS)pos_hashmap.get(pos.getId())).getGPSEnable();
	    		
			 	String sourceId = null ,deviceId = null ,sourceName = null ,channel = null;
			
				if (((POS)pos_hashmap.get(pos.getId())).getSourceId()!= null) {
					sourceId = ((POS)pos_hashmap.get(pos.getId())).getSourceId();
					Source s = DataManager.getInstance().getSource(sourceId);
					sourceId = s.getId();
			        sourceName = s.getName();
			        channel = ((POS)pos_hashmap.get(pos.getId())).getDeviceId();
			        deviceId =  sourceId + " " + sourceName + " " + channel+" "+elements.get(i).getName();
				}
				else {
					sourceId = elements.get(i).getId();
					deviceId = sourceId + " " + pos.getName();
				}
			
	    		if (latitude!=null && longitude!=null && GPSEnable) {
	    			LatLng point = new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude));
	    			String IdentityKey;
	    			// makeMark's result is null-checked for the snippet, but the value is stored
	    			// in POSMarker either way.
	    			Marker mark = makeMark(point,String.valueOf(i),"POS",deviceId,true);
	    			if (mark != null) {
						mark.setSnippet(deviceId);
					}
	    			// POS keys never get the "Device:" prefix, whatever the server type.
	    			IdentityKey = pos.getId();
	    			MarkerData md = new MarkerData();
					md.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
					md.name = deviceId;
					md.type = "POS";
					POSMarker.put(IdentityKey,mark);
					md.index = i;	
					md.markKey = IdentityKey;
					searchList.add(md);
					this.setSameGPSDialogData(md);
	    		}
			}
			}
			// These messages are sent only after every marker has been placed, so the marker maps
			// are complete by then. Message 9 is always sent; the others need non-empty event
			// maps, and park needs both parkEvent and parkTimeOutEvent.
			if (networkEvent!=null &&networkEvent.size()>0)
				this.sendMessage(NetworkDIOPress);
			this.sendMessage(ParkPress);
			if (parkEvent!=null && parkEvent.size()>0 && parkTimeOutEvent!=null && parkTimeOutEvent.size()>0)
				this.sendMessage(ParkTimeOutPress);
			if (accessEvent!=null && accessEvent.size()>0)
				this.sendMessage(AccessPress);
			if (plateEvent!=null && plateEvent.size()>0)
				this.sendMessage(PlatePress);
			// Called last so the list is built from the fully filled searchList.
			this.reflashSearchList();
  		}
	}
	
	
	// life circle of Activity
	// -------------------------------------------------> life circle of map page

	@Override
	protected void onPause() {
		super.onPause();
		getIntent().putExtra("LoginConnection", loginConn);

		if(progressDialog != null && progressDialog.isShowing()) {
			progressUpdateNum = progressDialog.getProgress();
			getIntent().putExtra("UpdateNum", progressUpdateNum);
		}
		if(!DataManager.isInstanceNull()){
			DataManager.getInstance().setSiteFilter(isSiteFilterEnable);
		}
		if(keyboardManager != null && keyboardManager.isActive()) {
			sendMessageCloseKeyboard();
		}
		if (havePlayServices) {
			
			xmlHandler.stop();
			
			getIntent().putExtra("MsgHandler", messageHandler);
			bundle.clear();
			if(mGlobalMenuList != null) {
				mGlobalMenuList.dismiss();
			}
		}
		
		// The camera is saved only when it differs from zoom 2 centred on (0, 0), so that view is
		// never written over an earlier saved one. For example, zoom 2 at (0, 0) is skipped, but
		// zoom 2 at (0, 0.5) is saved. Latitude and longitude are stored as strings because
		// SharedPreferences has no double type.
		if(mapV2 != null && (mapV2.getCameraPosition().zoom != 2 || mapV2.getCameraPosition().target.latitude != 0 || mapV2.getCameraPosition().target.longitude != 0)) {
			sharedPreferences.edit().putFloat("lastZoomLevel", mapV2.getCameraPosition().zoom).commit();
			sharedPreferences.edit().putString("lastLat", String.valueOf(mapV2.getCameraPosition().target.latitude)).commit();
			sharedPreferences.edit().putString("lastLng", String.valueOf(mapV2.getCameraPosition().target.longitude)).commit();
		}
		
		// Non-empty search text is kept together with its marker. Empty text clears any stored
		// search, so a later restore finds nothing stale.
		if (searchAutoComplete != null && searchAutoComplete.getText().length() > 0) {
			sharedPreferences.edit().putString("searchAutoComplete", searchAutoComplete.getText().toString()).commit();
			if(searchMarker != null) {
				sharedPreferences.edit().putString("searchMarkerTitle", searchMarker.getTitle()).commit();
				sharedPreferences.edit().putString("searchMarkerLat", String.valueOf(searchMarker.getPosition().latitude)).commit();
				sharedPreferences.edit().putString("searchMarkerLng", String.valueOf(searchMarker.getPosition().longitude)).commit();
				sharedPreferences.edit().putString("searchMarkerType", searchMarkerType).commit();
			}
		} else if(sharedPreferences != null) {
			// Keys are removed only when a non-empty value is stored. The marker's position and
			// type keys are tied to its title and are cleared with it.
			if(!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
				sharedPreferences.edit().remove("searchAutoComplete").commit();
			}
			if(!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
				sharedPreferences.edit().remove("searchMarkerTitle").commit();
				sharedPreferences.edit().remove("searchMarkerLat").commit();
				sharedPreferences.edit().remove("searchMarkerLng").commit();
				sharedPreferences.edit().remove("searchMarkerType").commit();
			}
		}
		
		// When leaving for live view, the current page goes under "BackMapView". mapPage is then
		// set to -1, so "changeGoogleMapView" below receives -1 rather than the page.
		if(isToLiveView) {
			getIntent().putExtra("BackMapView", mapPage);
			mapPage = -1;
			isToLiveView = false;
		}
		getIntent().putExtra("changeGoogleMapView", mapPage);
		
		if(devcieEvent != null) getIntent().putExtra("devcieEvent", devcieEvent);
		if(networkEvent != null) getIntent().putExtra("networkEvent", networkEvent);
		if(parkEvent != null) getIntent().putExtra("parkEvent", parkEvent);
		if(parkTimeOutEvent != null) getIntent().putExtra("parkTimeOutEvent", parkTimeOutEvent);
		if(accessEvent != null) getIntent().putExtra("accessEvent", accessEvent);
		if(notifacationEvent != null) getIntent().putExtra("notifacationEvent", notifacationEvent);
		if(posEvent != null) getIntent().putExtra("posEvent", posEvent);
		if(deviceTimeOutEvent != null) getIntent().putExtra("deviceTimeOutEvent", deviceTimeOutEvent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!havePlayServices) {
			return;
		}
		// An empty query with the drop-down still showing hides the whole search panel.
		if(searchAutoComplete.getText().length() == 0 && searchDropDownList.getVisibility() == View.VISIBLE) {
			search_view.setVisibility(View.GONE);
			dropDownLaout.setVisibility(View.GONE);
			searchDropDownList.setVisibility(View.GONE);
		}

		if(isPlayServicesAvailable()){
			canAction = true;
			// The message handler starts only when it is not already running, and only for page 3
			// on a non-BKS product or page 2 on a CMS product.
			if(((DataManager.getInstance().getProductInfo() != null	&& mapPage == 3 && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.BKS) || (mapPage == 2 && DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)) && !messageHandler.isRunning()) {
				StartMessage();
			}
			// offer the user a way to update play services if needed
			int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if(status != ConnectionResult.SUCCESS) {
                GooglePlayServicesUtil.getErrorDialog(status,
                        this, 1).show();
            }
		}

		finishTheEndActivity(mapPage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		if (fusedLocationProviderClient != null && locationCallback != null) {
			fusedLocationProviderClient.removeLocationUpdates(locationCallback);
		}
		isFinish = true;
		if (havePlayServices) {
			
			xmlHandler.stop();
			messageHandler.stop();
			// The stored search and view selection are cleared on destroy, so a new instance does
			// not restore them.
			if(!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
				sharedPreferences.edit().remove("searchAutoComplete").commit();
			}
			if(!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
				sharedPreferences.edit().remove("searchMarkerTitle").commit();
				sharedPreferences.edit().remove("searchMarkerLat").commit();
				sharedPreferences.edit().remove("searchMarkerLng").commit();
				sharedPreferences.edit().remove("searchMarkerType").commit();
			}
			sharedPreferences.edit().remove("isViewSelect").commit();
		}
	}

	@Override
	public void onFinish() {
		super.onFinish();
		isFinish = true;
		if (havePlayServices) {
			
			xmlHandler.stop();
			
			messageHandler.stop();
			if(!DataManager.isInstanceNull()){
				DataManager.getInstance().setSiteFilter(isSiteFilterEnable);
			}
			// The result is OK only while the DataManager instance still exists, whether or not
			// Play Services are present.
			if(!DataManager.isInstanceNull()) {
				setResult(RESULT_OK, new Intent());
			}else {
				setResult(RESULT_CANCELED, new Intent());
			}
		} else {
			if(!DataManager.isInstanceNull()) {
				setResult(RESULT_OK, new Intent());
			}else {
				setResult(RESULT_CANCELED, new Intent());
			}
		}
	}

	// -------------------------------------------------> Google Map V2 listener
	@Override
	public boolean onMarkerClick(Marker marker) {
		// On page 1, every marker click reinitialises DataManager and NotificationHandler and
		// registers this activity with the handler.
		if(mapPage == 1){
			DataManager.getInstance().init();
			NotificationHandler.getInstance().init(G_Map.this);
			NotificationHandler.getInstance().setSendedListener(this);
			NotificationHandler.getInstance().setBaseView(this);
		}
		if(mGlobalMenuList != null) mGlobalMenuList.dismiss();
		marker.hideInfoWindow();
		// Markers act only while scrolling is enabled and canAction is true. canAction is set in
		// onResume once Play Services are found.
		if(mapV2.getUiSettings().isScrollGesturesEnabled() && canAction) {
			mapV2.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			resetMarkerOnMap(marker, mapPage);
		}
		// Returning true consumes the click, so the map's default info window and camera move do
		// not run.
		return true;
	}
	// click on map marker -> get content
	public void resetMarkerOnMap(Marker marker, int page) {
		// sameGPSGroup is keyed by exact marker position. When more than one item shares that
		// point, a chooser dialog lists them instead of opening a single item.
		if(page == 1 && sitesDataMap.get(marker.getTitle()) != null) {
			if(sameGPSGroup.get(marker.getPosition()) != null && sameGPSGroup.get(marker.getPosition()).size() > 1) {
				ArrayList<String> sameGPS = new ArrayList<String>();
				for(int i = 0; i < sameGPSGroup.get(marker.getPosition()).size(); i++)
					sameGPS.add(sameGPSGroup.get(marker.getPosition()).get(i).name);
				sameGPSDialog(null, sameGPS, marker.getPosition());
			}else {
				contentDevice(marker.getTitle(), marker.getPosition());
			}
		} else if(page == 2 && DataManager.getInstance().hasDeviceData() && (isInteger(marker.getTitle()) || marker.getTitle().equals("current"))) {
			if(sameGPSGroup.get(marker.getPosition()) != null && sameGPSGroup.get(marker.getPosition()).size() > 1) {
				ArrayList<String> sameGPS = new ArrayList<String>();
				for(int i = 0; i < sameGPSGroup.get(marker.getPosition()).size(); i++)
					sameGPS.add(sameGPSGroup.get(marker.getPosition()).get(i).name);
				sameGPSDialog(null, sameGPS, marker.getPosition());
			}else {
				contentDevice(marker.getTitle(), marker.getPosition());
			}
		} else if(page == 3 && isInteger(marker.getTitle().toString())) {
			if(sameGPSGroup.get(marker.getPosition()).size() > 1) {
				ArrayList<MarkerData> markerList = new ArrayList<MarkerData>();
				for(int i = 0; i < sameGPSGroup.get(marker.getPosition()).size(); i++)
					markerList.add(sameGPSGroup.get(marker.getPosition()).get(i));
				// Page 3 passes the full MarkerData entries to the chooser, while pages 1 and 2
				// pass only their names and the shared position.
				sameGPSDialog(markerList, null, null);
			}else {
				contentDevice(marker.getTitle(), marker.getPosition());
			}
		}
	}

	/**
	 * Handles a marker tap according to the current page. markKey is a site key on page 1,
	 * "current" or a user-defined list index on page 2, and an element position on page 3.
	 * Non-numeric text where an index is expected throws NumberFormatException.
	 */
	private void contentDevice(String markKey, LatLng node) {
		// page 1: site selection
		if (mapPage == 1) {
			// Map interaction is blocked while logging in. Only the cancel button below turns it
			// back on.
			setMapUiSetting(false);
			canAction = false;
			SLData = sitesDataMap.get(markKey);
			loginServerType = ProductInfo.ServerType.getType(SLData.type_id);
			
			DataManager.getInstance().setSitesListData(SLData);
			SiteDBHelper siteDBHelper = new SiteDBHelper(G_Map.this);
			DeviceHasGPSDBHelper dHGDBHelper = new DeviceHasGPSDBHelper(G_Map.this);

			stopService(new Intent(G_Map.this, GetModificationDataService.class));
			
			// A null PROTOCOL column falls back by server type: 0 for the server types listed, 1
			// for the rest. Any other value goes through Byte.valueOf and must parse as a byte.
			Cursor siteCur = siteDBHelper.selectWithJoin(SLData.SITE_ID);
			if (siteCur.getCount() > 0) {
				siteCur.moveToPosition(0);
				String protocol = siteCur.getString(siteCur.getColumnIndex("PROTOCOL"));
				if (protocol == null) {
					if (loginServerType == ProductInfo.ServerType.MediaServer
	                     || loginServerType == ProductInfo.ServerType.ENR
	                     || loginServerType == ProductInfo.ServerType.ERCServer
	                     || loginServerType == ProductInfo.ServerType.NVR
	                     || loginServerType == ProductInfo.ServerType.CMS
	                     || loginServerType == ProductInfo.ServerType.BKS
						 || loginServerType == ProductInfo.ServerType.Cloud) {
						SLData.protocol = 0;
					} else {
						SLData.protocol = 1;
					}
				} else {
					SLData.protocol = Byte.valueOf(protocol);
				}
			}

			SLData.uri = siteCur.getString(siteCur.getColumnIndex("URI"));
			siteCur.close();
			siteDBHelper.close();

			// Cameras, devices and video servers start with a system info request. Every other
			// type starts with a product info request.
			if (loginServerType == ProductInfo.ServerType.Cam
		     || loginServerType == ProductInfo.ServerType.Device) {
				loginConn.setParameter(loginServerType, SLData);
				loginConn.setHandler(handler);
				loginConn.setDBHelper(siteDBHelper, dHGDBHelper);
				loginConn.startCamSystemInfoAction();
			} else if (loginServerType == ProductInfo.ServerType.VideoServer) {
                SiteDBHelper videoServerDBHelper = new SiteDBHelper(G_Map.this);
                Cursor videoServerCur = siteDBHelper.selectWithJoin(SLData.SITE_ID);
                VideoServer vsData = new VideoServer();

                // With no row, vsData keeps its defaults. The channel columns are read as text and
                // go through Integer.valueOf, so a null or non-numeric value throws.
                if (videoServerCur.getCount() > 0) {
                    videoServerCur.moveToPosition(0);
                    vsData.name = videoServerCur.getString(videoServerCur.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[1]));
                    vsData.channels = Integer.valueOf(videoServerCur.getString(videoServerCur.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[2])));
                    vsData.selectedChannel = Integer.valueOf(videoServerCur.getString(videoServerCur.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3])));
                }
                videoServerCur.close();
                videoServerDBHelper.close();

                DataManager.getInstance().setVideoServer(vsData);

                loginConn.setParameter(loginServerType, SLData);
                loginConn.setHandler(handler);
                loginConn.setDBHelper(siteDBHelper, dHGDBHelper);
                loginConn.startCamSystemInfoAction();
            } else {
				// Cancelling undoes the lock from the start of page 1 and stops the login in
				// progress.
				showCancelLoading(new View.OnClickListener(){
					@Override
			        public void onClick(View v) {
						cancelLoading();
						canAction = true;
						setMapUiSetting(true);
						loginConn.stop();
			        }
				});

				// Login starts only when DataManager holds no device data yet. The tapped node is
				// recorded either way.
				if (!DataManager.getInstance().hasDeviceData()){
					loginConn.setParameter(loginServerType, SLData);
					loginConn.setHandler(handler);
			 		loginConn.setDBHelper(siteDBHelper, dHGDBHelper);
					loginConn.startProductionInfoAction();
				}
				
				currentDevice = node;
			}			
		} // end if
		// page 2: overview selection
		else if (mapPage == 2) {
			searchAutoComplete.setText("");
			
			if (searchMarker != null) {
				searchMarker.remove();
				searchMarker = null;
			}
			
			// Drops the saved search text so a later visit does not bring back the old search.
			if (!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
				sharedPreferences.edit().remove("searchAutoComplete").commit();
			}
			
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
			
			// "current" means all cameras and has no entry in the user-defined list.
			if (!markKey.equals("current")) {
				mUserDefinedItem = DataManager.getInstance().getUserDefinedList(G_Map.this).get(Integer.parseInt(markKey)); 
				if(mUserDefinedItem.getType() == DataManager.Type.Source){
					// SourceId is passed on only for sources whose product id contains "NVR".
					if (DataManager.getInstance().getSource(mUserDefinedItem.getId()).getProductId().contains("NVR")) {
						getIntent().putExtra("SourceId", mUserDefinedItem.getId());
					}
				}
				else if(mUserDefinedItem.getType() == DataManager.Type.View) {
					getIntent().putExtra("ViewId", mUserDefinedItem.getId());
				}
			}
			
			// The page is advanced before checkMapPage so it sets up page 3.
			mapPage = 3;
			isContentNextPage = true;
			mapV2.clear();
			
			if (markKey.equals("current")){
				mUserDefinedItem = new UserDefinedItem();
				mUserDefinedItem.setType(DataManager.Type.All);
				mUserDefinedItem.setId("0");
				mUserDefinedItem.setName(getResources().getString(R.string.AllcameraSectionStr));
				mUserDefinedItem.setViewType("Public");
				mUserDefinedItem.setAdapterType(1);
				
				DataManager.getInstance().setDevicesList(DataManager.Type.All ,null);
				getIntent().putExtra("titleName", getResources().getString(R.string.AllcameraSectionStr));
				toOverviewTitle = getResources().getString(R.string.AllcameraSectionStr);
			} else {
				// Index lookup into the user-defined list. An out-of-range markKey throws
				// IndexOutOfBoundsException.
				mUserDefinedItem = DataManager.getInstance().getUserDefinedList(G_Map.this).get(Integer.parseInt(markKey)); 
				DataManager.getInstance().setDevicesList(selectServer.get(markKey) ,
				                                         mUserDefinedItem.getId());
				toOverviewTitle = DataManager.getInstance().getUserDefinedList(G_Map.this).get(Integer.parseInt(markKey)).getName();
				getIntent().putExtra("titleName", DataManager.getInstance().getUserDefinedList(G_Map.this).get(Integer.parseInt(markKey)).getName());
				if(mUserDefinedItem.getType() == DataManager.Type.Source){
					Source source = DataManager.getInstance().getSource(mUserDefinedItem.getId());
					// For sources, the title becomes "<id> <name>", replacing the plain name set
					// just above.
					getIntent().putExtra("titleName",source.getId() + " " + source.getName());
					if (source.getProductId().contains("NVR")) {
						getIntent().putExtra("SourceId", mUserDefinedItem.getId());
					}
				}
				else if(mUserDefinedItem.getType() == DataManager.Type.View) {
					getIntent().putExtra("ViewId", mUserDefinedItem.getId());
				}
			}
			
			checkMapPage(mapPage);

			// Stored so the overview title is available under "OverviewTitle" from shared
			// preferences.
			sharedPreferences.edit().putString("OverviewTitle", toOverviewTitle).commit();

			for (int i = 0; i < DataManager.getInstance().getElementList().size(); i++) {
				D_ElementList.add(DataManager.getInstance().getElementList().get(i));
			}
			// Markers and event maps from the previous overview are emptied before the new
			// elements are drawn.
			cleanEventData();
			getOverViewToMap(DataManager.getInstance().getElementList());
		// page 3: element selected in overview
		} else if (mapPage == 3) {
			HashMap<String, Device> DeviceConfig = DataManager.getInstance().getDeviceConfig();
	        ArrayList<String> listItems = new ArrayList<>();  
	        ArrayList<Boolean> enables = new ArrayList<>();  
			// listItems and enables are parallel lists. Each menu entry added gets its enable flag
			// at the same index.
			int position = Integer.parseInt(markKey);

			if ((D_ElementList.get(position) != null) 
	          && (D_ElementList.get(position).getStructType() == Element.StructType.Device)) {
	            listItems.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	            enables.add(DeviceConfig.get(D_ElementList.get(position).getId()).getDevicePermission().getLive());
	            listItems.add(getResources().getString(R.string.playback));
	            // Playback is always enabled on ERCServer. Elsewhere it follows the device
	            // playback permission.
	            if(!DeviceConfig.get(D_ElementList.get(position).getId()).getDevicePermission().getPlayback() 
	            && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer){
	            	 enables.add(false);
	            }
	            else {
		            enables.add(true);
	            }
	            
	            // The TV wall entry appears only on CMS with a TV wall list. It is enabled only
	            // with both TV wall permission and live permission.
	            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
	            && JUtil.hasTvWallList()) {
	            	listItems.add(getResources().getString(R.string.send_to_tv_wall));
	               	enables.add(JUtil.hasTvWallPermission() && DeviceConfig.get(D_ElementList.get(position).getId()).getDevicePermission().getLive());
	            }
	            // On BKS the menu is skipped and the device opens straight in playback mode.
	            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
		            DataManager.getInstance().setSingleChannelSettingList(null);
		            Intent intent = new Intent();
		            intent.setClass(getApplicationContext(), DetailView.class);
		            intent.putExtra("Current Page", position);
		            intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
		            // Passes this screen's own "Current Page" extra, or -1 when it is absent.
		            intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
		            isToLiveView = true;
		            
		            // ViewId wins over SourceId when both extras are present.
		            if(getIntent().getStringExtra("ViewId") != null) {
		            	intent.putExtra("ViewId", getIntent().getStringExtra("ViewId"));
		            }
		            else if(getIntent().getStringExtra("SourceId") != null){
		            	intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
		            }
		            
		            startActivityForResult(intent, 0);
					// After leaving for playback, the search box and search marker are reset, as
					// on page 2.
					if(searchAutoComplete.getText().length() > 0) {
						searchAutoComplete.setText("");
						searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
					}

					if (searchMarker != null) {
						searchMarker.remove();
						searchMarker = null;
					}
	            }
	            else {
		            ShowDialog(overViewDialog,listItems,enables, position);
	            }
	        } else if ((D_ElementList.get(position) != null) 
        	        && (D_ElementList.get(position).getStructType() == Element.StructType.ExtendedDevice)) {
	        	 listItems.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	        	 enables.add(((ExtendedDevice)D_ElementList.get(position)).getExtendedDevicePermission().Live);
	        	 listItems.add(getResources().getString(R.string.playback));
	        	 enables.add(((ExtendedDevice)D_ElementList.get(position)).getExtendedDevicePermission().Playback);
	        
	        	 if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
	                       && JUtil.hasTvWallList()) {
	        		 ExtendedDevice extendedDevice =  ((ExtendedDevice)D_ElementList.get(position));
	                 listItems.add(getResources().getString(R.string.send_to_tv_wall));
	                 enables.add( JUtil.hasTvWallPermission() 
	        			       && extendedDevice.getExtendedDevicePermission().Live);
	        	 }
	        	 
	        	ShowDialog(overViewDialog,listItems,enables, position);
	        } else if ((D_ElementList.get(position) != null) 
	            && (D_ElementList.get(position).getStructType() == Element.StructType.Item)){
	        	Item item = (Item)D_ElementList.get(position);
	        	// Only these item types get a menu. Any other item type does nothing on tap.
	        	if(item.getItemType() == Item.ItemType.DO 
	        	|| item.getItemType() == Item.ItemType.DI
	        	|| item.getItemType() == Item.ItemType.Station 
	        	|| item.getItemType() == Item.ItemType.Reader 
	        	|| item.getItemType() == Item.ItemType.PlateCamera) {
	        		 listItems.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	        		 // Items have no permissions of their own and use their parent extended
	        		 // device's permissions.
	        		 enables.add(item.getParent().getExtendedDevicePermission().Live);
	        		 listItems.add(getResources().getString(R.string.playback));
	        		 enables.add(item.getParent().getExtendedDevicePermission().Playback);
	        		 
	        		 if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
		                       && JUtil.hasTvWallList()) {
		                 listItems.add(getResources().getString(R.string.send_to_tv_wall));
		                 enables.add( JUtil.hasTvWallPermission() 
		        			       && item.getParent().getExtendedDevicePermission().Live);
	        		 }
					 ShowDialog(overViewDialog,listItems,enables, position);
	        	 }
	        } else if ((D_ElementList.get(position) != null) 
		        && (D_ElementList.get(position).getStructType() == Element.StructType.POS)){
	        	 listItems.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	        	 enables.add(((POS)D_ElementList.get(position)).getPOSPermission().Live);
	        	 listItems.add(getResources().getString(R.string.playback));
	        	 enables.add(((POS)D_ElementList.get(position)).getPOSPermission().Playback);
			
	        	 if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS 
		        && JUtil.hasTvWallList()) {
	        		 POS pos =  ((POS)D_ElementList.get(position));
	                 listItems.add(getResources().getString(R.string.send_to_tv_wall));
	                 enables.add( JUtil.hasTvWallPermission() 
	        			       && pos.getPOSPermission().Live);
	        	 }
				ShowDialog(overViewDialog,listItems,enables, position);
	        }
		}
	}
	
	/**
	 * Clears overview markers and event state. The site-level status maps (cpuEventList,
	 * memoryEventList, isNetworkLoss, isDiskStatusOn, isCPUEventOn) are left alone because
	 * reMarkSiteOnMap resets them per site.
	 */
	private void cleanEventData(){
		DeviceHashMap.clear();
		deviceMarker.clear();
		ExtendedDeviceHashMap.clear();
		ExtendedMarker.clear();
		POSMarker.clear();
		PlateMarker.clear();
		devcieEvent.clear();
		networkEvent.clear();
		accessEvent.clear();
		plateEvent.clear();
		parkEvent.clear();
		parkTimeOutEvent.clear();
		posEvent.clear();
		VideoLoss.clear();
		recordStatus.clear();
	}

	/**
	 * Asks for device locations through xmlHandler. The result comes back to this activity as the
	 * action listener.
	 */
	public void DeviceGPSParser(String host, String port, String account, String password) {
		DeviceLocationAction action = new DeviceLocationAction();
		action.setCMSSourceParameter(
			UrlManager.getInstance().getDeviceLocationUrl(host, port),
			account, 
			password,
			this
		);
		xmlHandler.start(action);
	}
	
	/**
	 * Same request as above, with the position added to the location URL.
	 */
	public void DeviceGPSParser(String host, String port, String account, String password, String position) {
		DeviceLocationAction action = new DeviceLocationAction();
		action.setCMSSourceParameter(
			UrlManager.getInstance().getDeviceLocationUrl(host, port, position),
			account, 
			password,
			this
		);
		xmlHandler.start(action);
	}

	/**
	 * The server location is requested through the system info URL.
	 */
	public void ServerGPSParser(String ip, String port, String account, String password) {
		ServerLocationAction action = new ServerLocationAction();
		action.setCMSSourceParameter(
			UrlManager.getInstance().getSystemInfoUrl(ip, port), 
			account, 
			password,
			this
		);
		xmlHandler.start(action);
	}

	/**
	 * Rebuilds all site markers from sitesDataMap. Map, search list and same-location groups are
	 * emptied first so nothing is drawn or listed twice. HashMap iteration order means markers are
	 * added in no fixed order.
	 */
	private void reMarkSiteOnMap() {
		mapV2.clear();
		searchList.clear();
		sameGPSGroup.clear();
		
		Set<String> keys = sitesDataMap.keySet();
		for (String key : keys) {
			SitesListData data = sitesDataMap.get(key);
			ProductInfo.ServerType type = ProductInfo.ServerType.getType(data.type_id);
			// filter 3: servers, filter 4: cameras and video servers; 404/410 mark a site without a location
			if (newFilter[3]	&& (type == ProductInfo.ServerType.MediaServer
			|| type == ProductInfo.ServerType.CMS
			|| type == ProductInfo.ServerType.BKS
			|| type == ProductInfo.ServerType.ENR
			|| type == ProductInfo.ServerType.NVR
			|| type == ProductInfo.ServerType.ERCServer)){

				if(data.latitude == Error_Location || data.longitude == Error_Location 
				|| data.latitude == Never_updata_Location || data.longitude == Never_updata_Location) continue;
				// Each server site shown gets fresh status flags: three false entries each for CPU
				// and memory, plus false for network, disk and CPU event.
				cpuEventList.put(data.SITE_ID, new Boolean[]{false, false, false});
				memoryEventList.put(data.SITE_ID, new Boolean[]{false, false, false});
				isNetworkLoss.put(data.SITE_ID, false);
				isDiskStatusOn.put(data.SITE_ID, false);
				isCPUEventOn.put(data.SITE_ID, false);
				LatLng deviceNode = new LatLng(data.latitude, data.longitude);
				addMarkOnMap(deviceNode, data.SITE_ID, data.type_id, data.name);
				MarkerData markerData = new MarkerData();
				markerData.node = deviceNode;
				markerData.name = data.name;
				markerData.type = data.type_id;
				searchList.add(markerData);
				setSameGPSDialogData(markerData);
			} else if (newFilter[4]	&& (type == ProductInfo.ServerType.Device
			        || type == ProductInfo.ServerType.Cam
                    || type == ProductInfo.ServerType.VideoServer)){
				if(data.latitude == Error_Location || data.longitude == Error_Location 
				|| data.latitude == Never_updata_Location || data.longitude == Never_updata_Location) continue;
				LatLng deviceNode = new LatLng(data.latitude, data.longitude);
				addMarkOnMap(deviceNode, data.SITE_ID, data.type_id, data.name);
				MarkerData markerData = new MarkerData();
				markerData.node = deviceNode;
				markerData.name = data.name;
				markerData.type = data.type_id;
				searchList.add(markerData);
				setSameGPSDialogData(markerData);
			}
		}

		// Runs after the loop so search covers exactly the markers just drawn.
		reflashSearchList();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back drops the shared DataManager instance after the default back handling.
		DataManager.setInstanceNull();
    }

	public void getSiteDB() {
		helper = new SiteDBHelper(this);
		Cursor cursor = helper.selectAll();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);

			final SitesListData siteData = new SitesListData();

			siteData.SITE_ID = cursor.getString(cursor.getColumnIndex("SITE_ID"));
			siteData.name = cursor.getString(cursor.getColumnIndex("NAME"));
			siteData.type_id = cursor.getString(cursor.getColumnIndex("TYPE_ID"));
			siteData.LoginHost = cursor.getString(cursor.getColumnIndex("HOST"));
			siteData.LoginPort = cursor.getString(cursor.getColumnIndex("PORT"));
			siteData.LoginAccount = cursor.getString(cursor.getColumnIndex("ACCOUNT"));
			siteData.LoginPassword = cursor.getString(cursor.getColumnIndex("PASSWORD"));
			siteData.TimeoutValue = cursor.getString(cursor.getColumnIndex("TIMEOUT"));
			String tempLat = String.valueOf(cursor.getDouble(cursor.getColumnIndex("LATITUDE")));
			String tempLng = String.valueOf(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
			int ssl = cursor.getInt(cursor.getColumnIndex("SSL"));
			siteData.isSSL = ssl == 1;

			if (tempLat != null && tempLng != null) {
				siteData.latitude = Double.valueOf(tempLat);
				siteData.longitude = Double.valueOf(tempLng);
			} else {
				siteData.latitude = Error_Location;
				siteData.longitude = Error_Location;
			}

			// the isLocal mark is stored inside the type_id column
			if (siteData.type_id.contains("true")) {
				siteData.isLocal = "true";
			} else {
				siteData.isLocal = "false";
			}

			// Sites are keyed by SITE_ID. If two rows share an id, the later row replaces the
			// earlier one.
			sitesDataMap.put(siteData.SITE_ID, siteData);
		}
		// The cursor is closed before its helper.
		cursor.close();
		helper.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		final MarkerData markerData = (MarkerData) parent.getAdapter().getItem(position);
		searchAutoComplete.setText(markerData.name);
		for (int i = 0; i < searchList.size(); i++) {
			// Names alone may repeat, so a row counts as the same entry only if both name and
			// position match. Only the first such entry is used.
			if (!searchList.get(i).name.equals(markerData.name) || !searchList.get(i).node.equals(markerData.node)) {
				continue;
			}
			if (searchMarker != null) {
				searchMarker.remove();
				searchMarker = null;
			}
			addSearchMarkerIconOnMap(searchList.get(i).name, searchList.get(i).node, searchList.get(i).type, true);
			searchMarkerType = searchList.get(i).type;
			CloseSearchView(true);
			if (keyboardManager != null && keyboardManager.isActive()) {
				sendMessageCloseKeyboard();
			}
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (id == R.id.map_search_view) {
			if (filterResultSize > 0) {
				dropDownLaout.setVisibility(View.VISIBLE);
				searchDropDownList.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.autoCompleteTextView) {
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);
			searchAutoComplete.setTextColor(Color.BLACK);
			keyboardManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			searchDropDownList.setSelection(0);
			// Without a right-hand drawable there is no clear icon to hit, so the touch is left to
			// the EditText.
			if (searchAutoComplete.getCompoundDrawables()[2] == null) return false;
			// Only the finger-up event acts, so one tap is not handled once on DOWN and again on
			// UP.
			if (event.getAction() != MotionEvent.ACTION_UP) return false;
			if (searchDropDownList.getVisibility() != View.VISIBLE) {
				searchAdapter.getFilter().filter(searchAutoComplete.getText());
			}
			// touch on the clear icon at the right side of the search box
			if (event.getX() > searchAutoComplete.getWidth() - searchAutoComplete.getPaddingRight() - clear.getIntrinsicWidth()) {
				if (search_view.getVisibility() == View.VISIBLE) {
					if (searchAutoComplete.getText().length() > 0) {
						searchAutoComplete.setText("");
					} else {
						searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
						if (searchMarker != null) {
							searchMarker.remove();
							searchMarker = null;
						}
						if (keyboardManager != null && keyboardManager.isActive()) {
							sendMessageCloseKeyboard();
						}
						CloseSearchView(true);
					}
				} else if (search_view.getVisibility() == View.GONE) {
					if (searchAutoComplete.getCompoundDrawables()[2] != null && searchAutoComplete.getText().length() > 0) {
						searchAutoComplete.setText("");
						searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
						searchMarker.remove();
						searchMarker = null;
						if (keyboardManager != null && keyboardManager.isActive()) {
							sendMessageCloseKeyboard();
						}
					} else {
						CloseSearchView(false);
						dropDownLaout.setVisibility(View.VISIBLE);
						searchDropDownList.setVisibility(View.VISIBLE);
					}
				}
			} else {
				CloseSearchView(false);
				if (filterResultSize > 0) {
					dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
					dropDownLaout.setVisibility(View.VISIBLE);
					searchDropDownList.setVisibility(View.VISIBLE);
				} else {
					dropDownLaout.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			// Every handled tap on the search box that gets this far drops the current search
			// marker.
			if (searchMarker != null) {
				searchMarker.remove();
				searchMarker = null;
			}
		}
		// Returning false lets the EditText still take focus and place the cursor after this
		// handling.
		return false;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only Enter on key-up is handled. Returning false leaves the key to normal processing.
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyboardManager != null && keyboardManager.isActive()) {
						sendMessageCloseKeyboard();
					}
				}
				break;
		}
		return false;
	}

	public void reflashSearchList() {
		data.clear();
		// String.compareTo sorts by character code, so uppercase names come before lowercase ones.
		// A null name would throw here.
		Collections.sort(searchList, new Comparator<MarkerData>() {
			@Override
			public int compare(MarkerData lhs, MarkerData rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
		// A new adapter is built on every refresh, so any filter state from the old adapter is
		// dropped.
		searchAdapter = new MyAdapter(G_Map.this, searchList);
		searchDropDownList.setAdapter(searchAdapter);
		if (search_view.getVisibility() == View.VISIBLE) {
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);
			searchAutoComplete.setText("");
			if (filterResultSize > 0) {
				if (searchDropDownList.getVisibility() != View.VISIBLE) {
					searchDropDownList.setVisibility(View.VISIBLE);
				}
				if (dropDownLaout.getVisibility() != View.VISIBLE) {
					dropDownLaout.setVisibility(View.VISIBLE);
				}
				dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
			} else {
				dropDownLaout.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			if (searchAutoComplete.getText().length() > 0) {
				searchAutoComplete.setText("");
				searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
			}
		}
	}

	/**
	 * The camera keeps its current zoom. At most one search marker exists, because the old one is
	 * removed before a new one is added.
	 */
	public void addSearchMarkerIconOnMap(String name, LatLng latLng, String type, boolean isCamera) {
		if (isCamera) {
			mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapV2.getCameraPosition().zoom));
		}
		int resId = MapIcon.getInstance().MapSearchIcon(type);
		if (searchMarker != null) {
			searchMarker.remove();
			searchMarker = null;
		}

		Bitmap bitmap = convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), resId, name, false, null);

		// The marker is centred horizontally, and its vertical anchor comes from the anchor field.
		searchMarker = mapV2.addMarker(new MarkerOptions().position(latLng).title(name).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, (float) anchor));
	}

	protected boolean isPlayServicesAvailable() {
		int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(G_Map.this);
		if (statusCode == ConnectionResult.SUCCESS) {
			havePlayServices = true;
			return true;
		}

		// For errors the user cannot resolve, no dialog is shown and the caller only gets false.
		if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, G_Map.this, 1);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// The dialog cannot be cancelled, so closing it in any way ends this activity.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		}

		return false;
	}

	private void sendMessageCloseKeyboard() {
		sendMessage(closeKeyboard);
	}

	/**
	 * true hides the search UI and turns map gestures back on. false shows it and turns them off,
	 * so drags over the drop-down list do not move the map.
	 */
	public void CloseSearchView(boolean status) {
		if (status) {
			search_view.setVisibility(View.GONE);
			myLocationBut.setVisibility(View.VISIBLE);
			dropDownLaout.setVisibility(View.GONE);
			searchDropDownList.setVisibility(View.GONE);
			searchAutoComplete.clearFocus();
		} else {
			search_view.setVisibility(View.VISIBLE);
			myLocationBut.setVisibility(View.INVISIBLE);
			dropDownLaout.setVisibility(View.VISIBLE);
			searchDropDownList.setVisibility(View.VISIBLE);
		}
		setMapUiSetting(status);
	}

	/**
	 * All three gesture settings always take the same value.
	 */
	public void setMapUiSetting(boolean status) {
		mapV2.getUiSettings().setScrollGesturesEnabled(status);
		mapV2.getUiSettings().setZoomGesturesEnabled(status);
		mapV2.getUiSettings().setRotateGesturesEnabled(status);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one both preview activities are started with in clickChangeMode.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			cancelLoading();
			int mPage = 0;
			if (data.getStringExtra("mapPage") != null) {
				// Integer.parseInt throws NumberFormatException if the extra is not a whole
				// number.
				mPage = Integer.parseInt(data.getStringExtra("mapPage"));
			}
			// Only pages 1 and 2 from the result are taken. Any other value falls back to page 3,
			// but when mapPage is still -1 the page is only recorded and checkMapPage is not
			// called.
			if (mPage > 0 && mPage < 3) {
				mapPage = mPage;
				checkMapPage(mapPage);
			} else {
				if (mapPage != -1) {
					checkMapPage(3);
				} else {
					mapPage = 3;
				}
			}
			sendMessage(ClearnSearch);
		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			mapPage = 1;
			sendMessage(ClearnSearch);
			checkMapPage(1);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s != null && searchAdapter != null) {
			searchAdapter.getFilter().filter(s.toString());
		}
		if (s.length() == 0 && search_view.getVisibility() == View.VISIBLE) {

			// Filter.filter runs asynchronously. The 100 ms delay gives filterResultSize time to
			// update, and visibility is checked again because the search view may have closed in
			// the meantime.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// show the search result
					if (filterResultSize > 0) {
						if (search_view.getVisibility() == View.VISIBLE) {
							sendMessage(DropDownList);
						}
					}
				}

			}, 100);
		}

	}

	public void clickChangeMode() {
		Bundle bundle = new Bundle();
		bundle.putInt("changeGoogleMapView", 400);
		Log.e("G_Map", "mapPage:" + mapPage);
		switch (mapPage) {
			case 1: {
				// Clear View Activity
				AppManager.finishActivity(MainMobileClientActivity.class);
				Intent intent = new Intent(G_Map.this, MainMobileClientActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				this.finish();
				AppManager.finishActivity(G_Map.class);
				break;
			}

			case 2: {
				// Clear View Activity
				AppManager.finishActivity(ViewSelectionActivity.class);
				Intent intent = new Intent(G_Map.this, ViewSelectionActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				this.finish();
				break;
			}

			case 3:
				// The preview chooser is not shown when this map was opened from page 3 and more
				// than three activities are open.
				if (siteToMapPage == mapPage && AppManager.getActivitySize() > 3) {
					return;
				}
				AppManager.finishActivity(ChannelPreviewActivity.class);
				final SingleDialog dialog = new SingleDialog(mContext);
				ArrayList<String> itemsArray = new ArrayList<String>();
				itemsArray.add(mContext.getResources().getString(R.string.channel_preview_snapshot));
				itemsArray.add(mContext.getResources().getString(R.string.channel_preview_list));
				dialog.showListDialog(R.string.channel_preview_switch_title, itemsArray.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int index) {
						d.dismiss();
						// The index is bounds-checked before it is used in itemsArray.
						if (index < 0 || index >= itemsArray.size()) {
							return;
						}
						String actionName = itemsArray.get(index);

						if (actionName.equals(mContext.getResources().getString(R.string.channel_preview_list))) {
							Bundle bundle = new Bundle();
							bundle.putInt("changeGoogleMapView", 1);
							Intent intent = new Intent(mContext, OverviewListMode.class);
							intent.putExtras(bundle);
							intent.putExtra("Title", ManagerTitle.getText().toString());
							intent.putExtra("UserDefinedItem", mUserDefinedItem);
							// The extra added depends on the item type. All adds neither id, View
							// adds ViewId and Source adds SourceId.
							if (mUserDefinedItem.getType() == DataManager.Type.All) {
								startActivityForResult(intent, 0);
							} else if (mUserDefinedItem.getType() == DataManager.Type.View) {
								intent.putExtra("ViewId", mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							} else if (mUserDefinedItem.getType() == DataManager.Type.Source) {
								intent.putExtra("SourceId", mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							}
						} else if (actionName.equals(mContext.getResources().getString(R.string.channel_preview_snapshot))) {
							Bundle bundle = new Bundle();
							bundle.putInt("changeGoogleMapView", 1);
							Intent intent = new Intent(mContext, ChannelPreviewActivity.class);
							intent.putExtras(bundle);
							intent.putExtra("Title", ManagerTitle.getText().toString());
							intent.putExtra("UserDefinedItem", mUserDefinedItem);
							if (mUserDefinedItem.getType() == DataManager.Type.All) {
								startActivityForResult(intent, 0);
							} else if (mUserDefinedItem.getType() == DataManager.Type.View) {
								intent.putExtra("ViewId", mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							} else if (mUserDefinedItem.getType() == DataManager.Type.Source) {
								intent.putExtra("SourceId", mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							}
						}
						// This activity finishes after any choice, even when the item type matches
						// none of the three branches and nothing was started.
						finish();
					}
				});
				break;
		}
	}

	private void updateData(SitesListData sitesListData, ProductInfo.ServerType serverType) {
		ContentValues cv = new ContentValues();
		// TYPE_ID is stored as "<typeId>/<isLocal>", so type id 2 on a local site gives "2/true".
		// getSiteDB recovers isLocal only by checking whether this text contains "true".
		sitesListData.type_id = ProductInfo.ServerType.getTypeId(serverType) + "/" + sitesListData.isLocal;
		cv.put("SITE_ID", sitesListData.SITE_ID);
		cv.put("NAME", sitesListData.name);
		cv.put("TYPE_ID", sitesListData.type_id);
		cv.put("HOST", sitesListData.LoginHost);
		cv.put("PORT", sitesListData.LoginPort);
		cv.put("ACCOUNT", sitesListData.LoginAccount);
		cv.put("PASSWORD", sitesListData.LoginPassword);
		cv.put("TIMEOUT", sitesListData.TimeoutValue);
		cv.put("LATITUDE", Double.valueOf(sitesListData.latitude));
		cv.put("LONGITUDE", Double.valueOf(sitesListData.longitude));

		SiteDBHelper helper = new SiteDBHelper(this);
		// refresh
		if (serverType == ProductInfo.ServerType.VideoServer) {
			helper.update(cv, sitesListData.SITE_ID, DataManager.getInstance().getVideoServer());
		} else {
			helper.update(cv, sitesListData.SITE_ID);
		}
		helper.close();
	}

	/**
	 * A higher page number closes fewer activities below it: page 1 closes three, page 2 two and
	 * page 3 one. The activities listed after the switch are closed for every page.
	 */
	private void finishTheEndActivity(int mapPage) {
		switch (mapPage) {
			case 1:
				AppManager.finishActivity(ViewSelectionActivity.class);
				AppManager.finishActivity(ChannelPreviewActivity.class);
				AppManager.finishActivity(DetailView.class);
				break;

			case 2:
				AppManager.finishActivity(ChannelPreviewActivity.class);
				AppManager.finishActivity(DetailView.class);
				break;

			case 3:
				AppManager.finishActivity(DetailView.class);
				break;
		}
		AppManager.finishActivity(SiteEdit.class);
		AppManager.finishActivity(MapLiveView.class);
		AppManager.finishActivity(SearchResult.class);
		AppManager.finishActivity(TvWallList.class);
		AppManager.finishActivity(TvWallScreenSelect.class);
		AppManager.finishActivity(TvWallLayoutSelect.class);
		AppManager.finishActivity(SubItemDetailView.class);
		AppManager.finishActivity(PushVideo.class);
		AppManager.finishActivity(NotificationSend.class);
		AppManager.finishActivity(GoogleMapOnView.class);
	}

	/**
	 * Any exception gives false. That covers null input, non-digits and values outside the int
	 * range, so "2147483648" gives false.
	 */
	private boolean isInteger(String s) { // check input string can parse to integer
		try {
			Integer.parseInt(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Shows the action list for the element at index. Items are matched by their label text.
     */
    private void ShowDialog(SingleDialog dialog, final ArrayList<String> list, ArrayList<Boolean> state_list, final int index) {

        dialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), state_list,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();

                        // Taps outside the list are ignored, but the dialog has already been
                        // dismissed above.
                        if (which < 0 || which >= list.size())
                            return;

                        String selectedStr = list.get(which);
                        Intent intent = null;

                        // The action is picked by comparing the tapped label with resource
                        // strings, so labels in list must match those strings exactly. A label
                        // that matches none does nothing.
                        if (selectedStr.equals(getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                            // The single-channel setting list is reset to null before live view
                            // opens; playback leaves it as it is.
                            DataManager.getInstance().setSingleChannelSettingList(null);
                            intent = new Intent();
                            intent.setClass(getApplicationContext(), DetailView.class);
                            intent.putExtra("Current Page", index);
                            intent
                                    .putExtra("Mode Index",
                                            DetailView.Mode.Live.ordinal());

                        } else if (selectedStr.equals(getResources().getString(R.string.playback))) {
                            intent = new Intent();
                            intent.setClass(getApplicationContext(), DetailView.class);
                            intent.putExtra("Current Page", index);
                            intent
                                    .putExtra("Mode Index",
                                            DetailView.Mode.Playback
                                                    .ordinal());
                            // Passes this map's own page index on to playback, or -1 when the
                            // intent has none.
                            intent.putExtra("Map Index", getIntent()
                                    .getIntExtra("Current Page", -1));
                        } else if (selectedStr.equals(getResources().getString(R.string.send_to_tv_wall))) {
                            // The TV wall choice builds no intent, so no activity starts. index
                            // must be a valid position in D_ElementList.
                            Element ElementData = D_ElementList
                                    .get(index);
                            DataManager.getInstance().setTVWallData(ElementData, ElementData.getDefaultDisplayMode());
                            // The device id is stored on this activity's own intent, not on an
                            // outgoing one.
                            getIntent().putExtra("TVWallDeviceId", ElementData.getId());
                            getTvWallSettingXml();
                        }

                        if (intent != null) {
                            isToLiveView = true;
                            // Only one source key is forwarded. ViewId wins over SourceId when
                            // both are present.
                            if (getIntent().getStringExtra("ViewId") != null)
                                intent.putExtra("ViewId",
                                        getIntent().getStringExtra("ViewId"));
                            else if (getIntent().getStringExtra("SourceId") != null)
                                intent.putExtra("SourceId",
                                        getIntent().getStringExtra("SourceId"));

                            startActivityForResult(intent, 0);

                            // The search box and search marker are cleared only when DetailView is
                            // actually started, not for the TV wall choice.
                            if (searchAutoComplete.getText().length() > 0) {
                                searchAutoComplete.setText("");
                                searchAutoComplete
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.search_2x, 0, 0, 0);
                            }

                            if (searchMarker != null) {
                                searchMarker.remove();
                                searchMarker = null;
                            }
                        }
                    }
                });
    }

    /**
     * Requests the TV wall settings from the login host of the current site, using its saved
     * credentials.
     */
    public void getTvWallSettingXml() {
        // Cancelling hides the loading view, sets canAction back to true and stops the request.
        showCancelLoading(v -> {
            cancelLoading();
            canAction = true;
            xmlHandler.stop();
        });

        TVWallSettingAction action = new TVWallSettingAction();
        SitesListData data = DataManager.getInstance().getSitesListData();

        String url = UrlManager.getInstance().getTVWallSettingUrl(data.LoginHost, data.LoginPort);

        action.setCMSSourceParameter(url, data.LoginAccount, data.LoginPassword, this);
        xmlHandler.start(action);
    }

    /**
     * Lets the user choose one of several entries that share a map position. Pass either
     * samePointList or sameGPS. node is used only with sameGPS.
     */
    @SuppressWarnings("deprecation")
    private void sameGPSDialog(final ArrayList<MarkerData> samePointList, final ArrayList<String> sameGPS, final LatLng node) {

        int length = 0;
        String[] items = null;

        // samePointList takes precedence over sameGPS when building the labels.
        if (samePointList != null) {
            length = samePointList.size();
            items = new String[length];
            for (int i = 0; i < samePointList.size(); i++)
                items[i] = samePointList.get(i).name;
        } else if (sameGPS != null) {
            length = sameGPS.size();
            items = new String[length];
            for (int i = 0; i < sameGPS.size(); i++) {
                // The "current" entry is shown with the all-cameras label, but its raw value is
                // still used as the key on click.
                if (sameGPS.get(i).equals("current")) {
                    items[i] = getString(R.string.AllcameraSectionStr);
                } else {
                    items[i] = sameGPS.get(i);
                }
            }
        }

        ArrayAdapter<String> adapter = getListAdapter(items);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        dialog.setTitle(R.string.ListAlertDialogTitle);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Guards against positions outside whichever list is in use.
                if (which >= 0
                        && (samePointList != null && which < samePointList.size() || (sameGPS != null && which < sameGPS.size()))) {

                    String markKey = null;
                    LatLng GPS_Point = null;

                    if (samePointList != null) {
                        markKey = String.valueOf(samePointList.get(which).index);
                        GPS_Point = samePointList.get(which).node;
                    }

                    if (sameGPS != null) {
                        // Other names are looked up in deviceMap, so a name missing from the map
                        // gives a null key.
                        markKey = sameGPS.get(which).equals("current") ? sameGPS.get(which) : deviceMap.get(sameGPS.get(which));
                        GPS_Point = node;
                    }

                    contentDevice(markKey, GPS_Point);
                }
            }

        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        dialog.create().show();
    }

    private ArrayAdapter<String> getListAdapter(final String[] items) {
        return new ArrayAdapter<String>(getApplicationContext(), R.layout.google_map_dialog, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                ViewHolder holder;

                // A recycled row reuses the holder stored in its tag instead of inflating again.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.google_map_dialog, null);
                    holder = new ViewHolder();
                    // This ViewHolder is the adapter's inner class, not G_Map.ViewHolder.
                    holder.title = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(items[position]);

                return convertView;
            }

            class ViewHolder {
                TextView title;
            }
        };
    }

    /**
     * Starts the device event message request against the current site's login host.
     */
    private void StartMessage() {

        MessageAction action = new MessageAction();
        action.setCMSSourceParameter(
                UrlManager.getInstance().getDeviceEventMessageUrl(DataManager.getInstance().getSitesListData().LoginHost,
                        DataManager.getInstance().getSitesListData().LoginPort),
                DataManager.getInstance().getSitesListData().LoginAccount,
                DataManager.getInstance().getSitesListData().LoginPassword, this);

        messageHandler.start(action);
        messageHandler.setListener(this);
    }

    /**
     * Handles one line or fragment of the event stream. The result depends on mapPage (2, 3 or
     * other) and on state carried between calls in isNotification, isGPSParser, isAccessEvent and
     * messageLine.
     */
    public void getMessage(String message) {
        // On page 2 the first "Disconnection" marks the server as lost and reports it once. The
        // next line of any other kind clears the mark and reports a null type.
        if (mapPage == 2) {
            if (message.equals("Disconnection")) {
                if (SourceEvent != null && (SourceEvent.get("server") == null || !SourceEvent.get("server").equals("Disconnection"))) {
                    isNetworkLoss.put("self", true);
                    SourceEvent.put("server", message);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "Disconnection");
                    sendMessage(ServerMarkerChange, bundle);
                }
            } else if (SourceEvent != null && SourceEvent.get("server") != null && SourceEvent.get("server").equals("Disconnection")) {
                isNetworkLoss.put("self", false);
                SourceEvent.remove("server");
                Bundle bundle = new Bundle();
                bundle.putString("type", null);
                sendMessage(ServerMarkerChange, bundle);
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
                String interfaceName = tempLine.substring(0,tempLine.indexOf("</Interface>"));
                String src ="";
                if(AccessMsgSrc.contains("Source")) {
                    src = AccessMsgSrc.replace("Source:", "");
                    // A "Source:" id is mapped through DataManager using the ExtendedDevice struct
                    // type and the id joined by a comma.
                    src = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + src);
                }else{
                    src = AccessMsgSrc;
                }
                if(DataManager.getInstance().getExtendedDeviceConfig().get(src) != null && DataManager.getInstance().getExtendedDeviceConfig().get(src).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                    Door door = ((Door) DataManager.getInstance().getExtendedDeviceConfig().get(src));
                    // An existing per-door map is reused, so readers keep their earlier entries.
                    ConcurrentHashMap map = new ConcurrentHashMap();
                    if (accessEvent.get(src) != null)
                        map = accessEvent.get(src);
                    TimeOutMsg msg = new TimeOutMsg();
                    msg.time = System.currentTimeMillis();
                    msg.code = AccessMsgCode;
                    if(door.getItems().size()>0){
                        for(int i=0;i<door.getItems().size();i++){
                            Reader r= (Reader) door.getItems().get(i);
                            if (map != null && r.getInterface().equals(interfaceName)){
                                // Codes 1004 and 1005 are written under both the status_reader key
                                // and the plain reader key. Every other code only updates the
                                // reader key.
                                if (AccessMsgCode.equals("1005") || AccessMsgCode.equals("1004"))
                                    map.put("status_reader" + r.getId(), msg);
                                map.put("reader" + r.getId(), msg);
                                accessEvent.put(src, map);
                                sendMessage(AccessPress);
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
                gpsLineParser(message,0,gpsCode,gpsCommand);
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
                        notifyLng = tempLine.substring(0,tempLine.indexOf("<"));
                    }
                    else if (!isNotifyMarkerTag && message.contains("Latitude"))
                    {
                        String tempLine = message.substring(0,message.indexOf("/",0));
                        tempLine = tempLine.substring(tempLine.indexOf(">")).substring(1);
                        notifyLat = tempLine.substring(0,tempLine.indexOf("<"));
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
                                sendMessage(NotifiyMsg, bundle);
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
                        if ((!recordStatus.containsKey(src) && isNewRecord) ||(recordStatus.containsKey(src) && recordStatus.get(src).booleanValue() != isNewRecord)) {
                            recordStatus.put(src, isNewRecord);
                            Bundle bundle = new Bundle();
                            bundle.putString("src", src);
                            bundle.putString("lossType", "recordStatus");
                            sendMessage(DevciechangeIcon, bundle);
                        }
                    } else if (id != null && id.equals("NetworkStatus") && src != null) {
                        // NetworkStatus writes into the same recordStatus map as RecordStatus,
                        // keyed by the same src. Whichever event arrives last decides the stored
                        // value.
                        boolean isNetworkStatus = false;
                        if (active != null && active.equals("off")) {
                            isNetworkStatus = true;
                        }
                        if ((!recordStatus.containsKey(src) && isNetworkStatus) ||(recordStatus.containsKey(src) && recordStatus.get(src).booleanValue() != isNetworkStatus)) {
                            recordStatus.put(src, isNetworkStatus);
                            Bundle bundle = new Bundle();
                            bundle.putString("src", src);
                            bundle.putString("lossType", "recordStatus");
                            sendMessage(DevciechangeIcon, bundle);
                        }
                    } else if (id != null && (id.contains("VideoLoss") || id.contains("VideoRecovery")) && src != null) {
                        if (DeviceHashMap.containsKey(src))
                        {
                            boolean isVideoLoss = false;
                            if (id.contains("VideoLoss")) {
                                // VideoLoss marks a source only while recordStatus does not
                                // already hold true for it. VideoRecovery always leaves the value
                                // false.
                                if (recordStatus != null && recordStatus.containsKey(src) && recordStatus.get(src).booleanValue());
                                else
                                    isVideoLoss = true;
                            }
                            // Message 22 is sent only when the state changes. A source with no
                            // entry yet is reported only if it goes to true, so an initial false
                            // raises nothing.
                            if ((!VideoLoss.containsKey(src) && isVideoLoss) ||(VideoLoss.containsKey(src) && VideoLoss.get(src).booleanValue() != isVideoLoss)) {
                                VideoLoss.put(src, isVideoLoss);
                                Bundle bundle = new Bundle();
                                bundle.putString("src", src);
                                bundle.putString("lossType", "videoLoss");
                                sendMessage(DevciechangeIcon, bundle);
                            }
                        }
                    } else if (id != null && id.equals("VideoStatus") && src != null) {
                        // VideoStatus is ignored for a source whose recordStatus is true.
                        if (recordStatus == null || !recordStatus.containsKey(src) || !recordStatus.get(src).booleanValue()) {
                            if (DeviceHashMap.containsKey(src)) {
                                boolean isVideoLoss = false;
                                port=null;
                                if (tempLine.indexOf(" port=") != -1) {
                                    port = tempLine.substring(tempLine.indexOf(" port=")).substring(7);
                                    port = port.substring(0, port.indexOf("\""));
                                }

                                if (active != null && active.equals("off")) {
                                    if(port==null){
                                        isVideoLoss = true;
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
                                        isVideoLoss=true;
                                    }else{
                                        isVideoLoss=false;
                                    }
                                }
                                if ((!VideoLoss.containsKey(src) && isVideoLoss) || (VideoLoss.containsKey(src) && VideoLoss.get(src).booleanValue() != isVideoLoss)) {
                                    VideoLoss.put(src, isVideoLoss);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("src", src);
                                    bundle.putString("lossType", "videoLoss");
                                    sendMessage(DevciechangeIcon, bundle);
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
                        if(DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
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
                                ConcurrentHashMap map = networkEvent.get(src);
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
                            sendMessage(NetworkDIOPress);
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
                    if (DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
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
                            sendMessage(ParkTimeOutPress);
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
                                ConcurrentHashMap map = parkEvent.get(src);
                                map.put("station" + itemid,code);
                                parkEvent.put(src, map);
                            }
                            sendMessage(ParkPress);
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
                    if (DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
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
                        sendMessage(AccessPress);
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
                    if ((DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) ||
                            (DataManager.getInstance().getDeviceConfig().get(src.replace("Device:","")) != null && DataManager.getInstance().getDeviceConfig().get(src.replace("Device:","")).getStructType() == Element.StructType.Device)) {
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
                                sendMessage(PlatePress, bundle);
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
                                sendMessage(PlatePress, bundle);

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
                    if (((DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")) != null && DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:","")).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) ||
                            (DataManager.getInstance().getDeviceConfig().get(src.replace("Device:","")) != null && DataManager.getInstance().getDeviceConfig().get(src.replace("Device:","")).getStructType() == Element.StructType.Device)) && (code.equals("100") || code.equals("101")|| code.equals("102") || code.equals("103") || code.equals("4") || code.equals("5"))) {
                        //licensePlate or FaceRecognition event
                        TimeOutMsg msg = new TimeOutMsg();
                        msg.time = time;
                        msg.code = code;
                        Bundle bundle = new Bundle();
                        bundle.putString("src", src);
                        bundle.putString("code", code);
                        sendMessage(PlatePress,bundle);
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
                        sendMessage(SourceEventChange, bundle);
                        Log.d("SysEvent", "Timebackward");
                    }else if (message.indexOf(" src=") == -1)
                    {
                        if (SourceEvent != null  ) {
                            isSelfEventOn = true;
                                SourceEvent.put("server", id);
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "Timebackward");
                                sendMessage(ServerMarkerChange, bundle);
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
                                        sendMessage(ServerMarkerChange, bundle);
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
                                                sendMessage(ServerMarkerChange, bundle2);
                                            } else {
                                                sendMessage(SourceEventChange, bundle2);
                                            }
                                            break;
                                        } else if (isCPUEventOn.containsKey(src) && i == cpuList.length - 1 && isCPUEventOn.get(src).booleanValue()) {
                                            isCPUEventOn.put(src, false);
                                            bundle2.putBoolean("removieEvent",true);
                                            if (src.equals("self")) {
                                                sendMessage(ServerMarkerChange, bundle2);
                                            } else
                                                sendMessage(SourceEventChange, bundle2);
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
                                                sendMessage(ServerMarkerChange, bundle2);
                                            } else {
                                                sendMessage(SourceEventChange, bundle2);
                                            }
                                            break;
                                        } else if (isMemoryEventOn.containsKey(src) && i == memoryList.length - 1 && isMemoryEventOn.get(src).booleanValue()) {
                                            isMemoryEventOn.put(src, false);
                                            bundle2.putBoolean("removieEvent",true);
                                            if (src.equals("self")) {
                                                sendMessage(ServerMarkerChange, bundle2);
                                            } else
                                                sendMessage(SourceEventChange, bundle2);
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
                                    sendMessage(ServerMarkerChange, bundle2);
                                } else {
                                    sendMessage(SourceEventChange, bundle2);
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
                                    sendMessage(ServerMarkerChange, bundle2);
                                } else {
                                    sendMessage(SourceEventChange, bundle2);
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
                        sendMessage(POSEventChange, bundle2);

                    }else if(posEvent.get(src).code.equals("1003")&&code.equals("1002")||!posEvent.get(src).code.equals("1003")){
                        posEvent.put(src,msg);

                        Bundle bundle2 = new Bundle();
                        bundle2.putString("src", src);
                        bundle2.putString("code", code);
                        sendMessage(POSEventChange, bundle2);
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
                    gpsCode = code;
                    gpsCommand = command;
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
                    msgId =SourceEventChange;
                }else if (!message.contains("src="))
                {
                    src = "self";
                    msgId =ServerMarkerChange;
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
                    sendMessage(AllNetworkEventChange, bundle3);
                }else{
                    String tempLine = message.substring(message.indexOf(" src=")).substring(6);
                    String tsrc = tempLine.substring(0,tempLine.indexOf("\""));
                    if (DeviceHashMap.containsKey(tsrc))
                    {
                        boolean networkLost = false;
                        if (id != null && id.equals("NetworkLoss"))
                            networkLost = true;
                        if ((!recordStatus.containsKey(tsrc) && networkLost) ||(recordStatus.containsKey(tsrc) && recordStatus.get(tsrc).booleanValue() != networkLost)) {
                            recordStatus.put(tsrc, networkLost);
                            Bundle bundle = new Bundle();
                            bundle.putString("src", tsrc);
                            bundle.putString("lossType", "recordStatus");
                            sendMessage(DevciechangeIcon, bundle);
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
                sendMessage(ChangePosition, bundle2);
                // Only the source and coordinates are reset. PositionState and both hemispheres
                // carry over to the next event unless it sends them again.
                messageSourceID = null;
                lat = null;
                lng = null;
            }
        }
    }

	/**
	 * Updates the press markers and the icons of the extended device markers,
	 * either from the device status map or, if that is null, from the time-out map.
	 *
	 * @param DeviceStatus the device status
	 * @param TimeOut the time out
	 */
	private void pressEvent(ConcurrentHashMap<String, ConcurrentHashMap<String, String>> DeviceStatus,
							ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> TimeOut) {
		Iterator<String> deviceStatusKey = null;
		String curKey = null;
		ConcurrentHashMap<String, String> map;
		Iterator<String> DeviceIt;
		String DeviceKey;
		String status;
		// When DeviceStatus is null, TimeOut must be non-null, and it selects the time-out
		// handling for every key.
		if (DeviceStatus != null) {
			// ConcurrentHashMap iterators are weakly consistent. Removals during this walk raise
			// no ConcurrentModificationException, and entries added meanwhile may or may not be
			// seen.
			deviceStatusKey = DeviceStatus.keySet().iterator();
		} else {
			deviceStatusKey = TimeOut.keySet().iterator();
		}
		// NumberFormatException from Double.parseDouble is an IllegalArgumentException. So one
		// unparsable coordinate ends the update for all remaining keys, and earlier changes stay
		// in place.
		try {
			while (deviceStatusKey.hasNext()) {

				curKey = deviceStatusKey.next();
				// DeviceStatus values are plain code strings. TimeOut values are TimeOutMsg
				// objects whose code is read.
				if (DeviceStatus != null) {
					map = DeviceStatus.get(curKey);
					// A non-null "status" blocks new press markers for this device and triggers
					// the icon redraw below.
					status = map.get("status");
					DeviceIt = map.keySet().iterator();
				} else {
					ConcurrentHashMap<String, TimeOutMsg> timeoutmsg = TimeOut.get(curKey);
					DeviceIt = timeoutmsg.keySet().iterator();
					status = null;
					// A "status" entry blocks access-event markers and the device press marker,
					// and switches this device to icon redrawing.
					if (timeoutmsg.get("status") != null) {
						status = timeoutmsg.get("status").code;
					}
					while (DeviceIt.hasNext()) {
						DeviceKey = DeviceIt.next();

						// Every value must be a non-null TimeOutMsg, since code is read without a
						// check. The access codes below apply only while no "status" entry exists.
						String code = timeoutmsg.get(DeviceKey).code;
						// reader access events: 1101 allowed, 1102-1203 denied
						if (code != null && (code.equals("101")
								|| code.equals("1101") || code.equals("1102")
								|| code.equals("1103") || code.equals("1104")
								|| code.equals("1105") || code.equals("1106")
								|| code.equals("1107") || code.equals("1108")
								|| code.equals("1200") || code.equals("1202") || code
									.equals("1203")) && status == null) {
							// Keys join device id and item id with no separator, e.g. "A" +
							// "reader1" gives "Areader1". The same key is used in all three maps.
							if (ExtendedDeviceHashMap.get(curKey
									+ DeviceKey) != null) {
								String name = null;
								Item it = (Item) ExtendedDeviceHashMap
										.get(curKey + DeviceKey);

								// Without a source the name is parent id, parent name and item
								// name. With a source it is source id, source name, parent device
								// id, parent name and item name. The parts are space separated.
								if (it.getParent().getSourceId() == null) {
									name = it.getParent().getId()
											+ " "
											+ it.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(curKey
															+ DeviceKey)
													.getName();
								} else {
									Source s = DataManager
											.getInstance().getSource(
													it.getParent()
															.getSourceId());
									name = s.getId()
											+ " "
											+ s.getName()
											+ " "
											+ it.getParent().getDeviceId()
											+ " "
											+ it.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(curKey
															+ DeviceKey)
													.getName();
								}

								// The first access event creates the marker. Later events only
								// redraw its icon, so it shows the newest code.
								if (pressMarker
										.get(curKey + DeviceKey) == null
										&& ExtendedDeviceHashMap.get(curKey
												+ DeviceKey) != null) {

									String latitude = ExtendedDeviceHashMap
											.get(curKey + DeviceKey)
											.getLatitude();
									String longitude = ExtendedDeviceHashMap
											.get(curKey + DeviceKey)
											.getLongitude();

									double lat = Double
											.parseDouble(latitude);
									double lon = Double
											.parseDouble(longitude);
									String markType = null;
									if (code.equals("1101")) {
										markType = "allowReader";
									} else if (code.equals("1102")
											|| code.equals("1103")
											|| code.equals("1104")
											|| code.equals("1105")
											|| code.equals("1106")
											|| code.equals("1107")
											|| code.equals("1108")
											|| code.equals("1200")
											|| code.equals("1202")
											|| code.equals("1203")) {
										markType = "deniedReader";
									} else if (code.equals("101")) {
										markType = "pressStation";
									}

									Marker reader = makeMark(
											new LatLng(lat, lon),
											name,
											markType, name,
											false);
									pressMarker
											.put(curKey + DeviceKey,
													reader);

								} else if (pressMarker.get(curKey + DeviceKey) != null) {
									// Key is always one of the codes allowed by the outer
									// condition, so one branch always sets icon.
									int icon = 0;
									if (code.equals("1101")) {
										icon = MapIcon.getInstance().googleMapDeviceIcon("allowReader");
									} else if (code.equals("1102") || code.equals("1103")
											|| code.equals("1104") || code.equals("1105")
											|| code.equals("1106") || code.equals("1107")
											|| code.equals("1108") || code.equals("1200")
											|| code.equals("1202") || code.equals("1203")) {
										icon = MapIcon.getInstance().googleMapDeviceIcon("deniedReader");
									} else if (code.equals("101")) {
										icon = MapIcon.getInstance().googleMapDeviceIcon("pressStation");
									}
									pressMarker
											.get(curKey + DeviceKey)
											.setIcon(BitmapDescriptorFactory
													.fromBitmap(convertViewToBitmap(
															LayoutInflater.from(
																	G_Map.this)
																	.inflate(
																			R.layout.map_icon_view,
																			null),
															icon,
															name, false, null)));
								}

							}

						} else if (DeviceKey.contains("status_")) {
							// Stripping the prefix makes "status_reader1" address the same entries
							// as "reader1".
							DeviceKey = DeviceKey.replace("status_", "");
							// Only an existing reader marker is redrawn; a "status_" entry never
							// creates a marker.
							if (ExtendedMarker
									.get(curKey + DeviceKey) != null) {
								String name = null;
								Item it = (Item) ExtendedDeviceHashMap
										.get(curKey + DeviceKey);
								if (it.getParent().getSourceId() == null) {
									name = it.getParent().getId()
											+ " "
											+ it.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(curKey
															+ DeviceKey)
													.getName();
								} else {
									Source s = DataManager
											.getInstance().getSource(
													it.getParent()
															.getSourceId());
									name = s.getId()
											+ " "
											+ s.getName()
											+ " "
											+ it.getParent().getDeviceId()
											+ " "
											+ it.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(curKey
															+ DeviceKey)
													.getName();
								}

								if (ExtendedDeviceHashMap.get(curKey
										+ DeviceKey) != null) {

									String latitude = ExtendedDeviceHashMap
											.get(curKey + DeviceKey)
											.getLatitude();
									String longitude = ExtendedDeviceHashMap
											.get(curKey + DeviceKey)
											.getLongitude();

									double lat_ = Double
											.parseDouble(latitude);
									double lon_ = Double
											.parseDouble(longitude);

									Marker mark = ExtendedMarker
											.get(curKey + DeviceKey);

									// "1005" or "5" draws network loss and "1003" draws stopped.
									// These entries are kept, so they are redrawn on every call.
									if (code.equals("1005")
											|| code.equals("5")) {
										mark.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon("Reader"),
														name, true,
														"NetworkLoss")));
									} else if (code.equals("1003")) {
										mark.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon("Reader"),
														name, true, "Stop")));
									} else {
										// Any other code draws the plain icon and removes the
										// "status_" entry through the iterator, which
										// ConcurrentHashMap permits during iteration. The entry
										// removed is the one last returned, not the stripped
										// DeviceKey.
										mark.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon("Reader"),
														name, true, null)));
										// the reader is back to normal, drop its time-out entry
										DeviceIt.remove();

									}

								}

							}

						}

					}
					// The door or park press marker goes under the bare curKey. It is created at
					// most once and only while there is no "status" entry.
					if (isExtendedDeviceOn_TimeOutEvent(timeoutmsg)
							&& status == null
							&& pressMarker.get(curKey) == null
							&& ExtendedDeviceHashMap.get(curKey) != null) {

						String latitude = ExtendedDeviceHashMap.get(
								curKey).getLatitude();
						String longitude = ExtendedDeviceHashMap.get(
								curKey).getLongitude();
						double d_lat = Double.parseDouble(latitude);
						double d_lon = Double.parseDouble(longitude);
						LatLng point = new LatLng(d_lat, d_lon);
						String parkname = null;
						ExtendedDevice extendedDevice = (ExtendedDevice) ExtendedDeviceHashMap
								.get(curKey);

						if (extendedDevice.getSourceId() == null) {
							parkname = curKey
									+ " "
									+ ExtendedDeviceHashMap.get(curKey)
											.getName();
						} else {
							Source ss = DataManager.getInstance()
									.getSource(extendedDevice.getSourceId());
							parkname = ss.getId() + " " + ss.getName() + " "
									+ extendedDevice.getDeviceId() + " "
									+ ExtendedDeviceHashMap.get(curKey).getName();
						}
						String markType = null;
						if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
							markType = "pressPark";
						} else {
							markType = "pressDoor";
						}
						Marker park = makeMark(point, curKey, markType, parkname,
								false);
						pressMarker.put(curKey, park);

					}

					// With a status set, every extended marker of this device is redrawn: the
					// device itself by equal key, its readers by keys containing curKey +
					// "reader".
					if (status != null) {
						Iterator<String> imageIterator = ExtendedMarker.keySet()
								.iterator();
						while (imageIterator.hasNext()) {
							String markerKey = imageIterator.next();
							if (markerKey.equals(curKey)) {
								Marker mark = ExtendedMarker.get(markerKey);
								String label = null;
								ExtendedDevice extendedDevice = (ExtendedDevice) ExtendedDeviceHashMap
										.get(curKey);

								if (extendedDevice.getSourceId() == null) {
									label = curKey
											+ " "
											+ ExtendedDeviceHashMap.get(curKey)
													.getName();
								} else {
									Source ss = DataManager
											.getInstance().getSource(
													extendedDevice.getSourceId());
									label = ss.getId() + " " + ss.getName()
											+ " " + extendedDevice.getDeviceId()
											+ " "
											+ ExtendedDeviceHashMap.get(curKey).getName();
								}
								// The door icon treats only "5" as network loss, while its readers
								// also take "1005".
								if (status.equals("5")) {
									mark.setIcon(BitmapDescriptorFactory
											.fromBitmap(convertViewToBitmap(
													LayoutInflater.from(
															G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													MapIcon.getInstance().googleMapDeviceIcon("Door"),
													label, true, "NetworkLoss")));
								} else if (status.equals("1003")) {
									mark.setIcon(BitmapDescriptorFactory
											.fromBitmap(convertViewToBitmap(
													LayoutInflater.from(
															G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													MapIcon.getInstance().googleMapDeviceIcon("Door"),
													label, true, "Stop")));
								} else {
									mark.setIcon(BitmapDescriptorFactory
											.fromBitmap(convertViewToBitmap(
													LayoutInflater.from(
															G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													MapIcon.getInstance().googleMapDeviceIcon("Door"),
													label, true, null)));
								}
							} else if (markerKey.contains(curKey + "reader")) {
								String label = null;
								Item item = (Item) ExtendedDeviceHashMap
										.get(markerKey);

								if (item.getParent().getSourceId() == null) {
									label = item.getParent().getId()
											+ " " + item.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(markerKey).getName();
								} else {
									Source s = DataManager
											.getInstance().getSource(
													item.getParent().getSourceId());
									label = s.getId() + " "
											+ s.getName() + " "
											+ item.getParent().getDeviceId() + " "
											+ item.getParent().getName() + " "
											+ ExtendedDeviceHashMap
													.get(markerKey).getName();
								}
								if (ExtendedDeviceHashMap.get(markerKey) != null) {
									String latitude = ExtendedDeviceHashMap
											.get(markerKey).getLatitude();
									String longitude = ExtendedDeviceHashMap
											.get(markerKey).getLongitude();
									double p_lat = Double
											.parseDouble(latitude);
									double p_lon = Double
											.parseDouble(longitude);
									Marker readerMark = ExtendedMarker
											.get(markerKey);
									if (status.equals("1005") || status.equals("5")) {
										readerMark
												.setIcon(BitmapDescriptorFactory
														.fromBitmap(convertViewToBitmap(
																LayoutInflater
																		.from(G_Map.this)
																		.inflate(
																				R.layout.map_icon_view,
																				null),
																MapIcon.getInstance().googleMapDeviceIcon("Reader"),
																label,
																true,
																"NetworkLoss")));
									} else if (status.equals("1003")) {
										readerMark
												.setIcon(BitmapDescriptorFactory
														.fromBitmap(convertViewToBitmap(
																LayoutInflater
																		.from(G_Map.this)
																		.inflate(
																				R.layout.map_icon_view,
																				null),
																MapIcon.getInstance().googleMapDeviceIcon("Reader"),
																label,
																true,
																"Stop")));
									} else {
										readerMark
												.setIcon(BitmapDescriptorFactory
														.fromBitmap(convertViewToBitmap(
																LayoutInflater
																		.from(G_Map.this)
																		.inflate(
																				R.layout.map_icon_view,
																				null),
																MapIcon.getInstance().googleMapDeviceIcon("Reader"),
																label,
																true, null)));
									}

								}

							}

						}
					}
					// Codes "4", "1004" and "1002" are shown once and then removed. Any other
					// status code stays, is redrawn on every call and keeps blocking new press
					// markers.
					if (status != null) {
						if (status.equals("4") || status.equals("1004")
								|| status.equals("1002")) {
							timeoutmsg.remove("status");

						}
					}

					// Time-out data has no DeviceStatus map, so the rest of the loop is skipped.
					continue;
				}

				while (DeviceIt.hasNext()) {
					DeviceKey = DeviceIt.next();
					String pressKey = curKey + DeviceKey;
					String keyStatus = map.get(DeviceKey);
					// In effect any code other than "400" and "102" qualifies, e.g. "101". Press
					// markers are never added while the device has a "status".
					if (keyStatus != null
							&& (keyStatus.equals("101") || !keyStatus.equals("400"))
							&& !keyStatus.equals("102") && status == null) {
						// The prefix is stripped so "notify_x" and "x" share one press marker,
						// e.g. curKey "A" with DeviceKey "notify_in1" gives pressKey "Ain1".
						if (pressKey.contains("notify_")) {
							pressKey = pressKey.replace("notify_", "");
						}

						// Only Item entries get a press marker. Item types other than DI, DO,
						// PlateCamera and Station reach makeMark with a null type.
						if (ExtendedDeviceHashMap.get(pressKey) != null
								&& ExtendedDeviceHashMap.get(pressKey)
										.getStructType() == Element.StructType.Item) {
							String name = null;
							Item it = (Item) ExtendedDeviceHashMap.get(pressKey);

							if (it.getParent().getSourceId() == null) {
								name = it.getParent().getId()
										+ " "
										+ it.getParent().getName()
										+ " "
										+ ExtendedDeviceHashMap.get(
												pressKey).getName();
							} else {
								Source s = DataManager.getInstance()
										.getSource(it.getParent().getSourceId());
								name = s.getId()
										+ " "
										+ s.getName()
										+ " "
										+ it.getParent().getDeviceId()
										+ " "
										+ it.getParent().getName()
										+ " "
										+ ExtendedDeviceHashMap.get(
												pressKey).getName();
							}
							String markType = null;
							// A press marker is created once per key. While it exists, later
							// qualifying codes leave it unchanged.
							if (pressMarker.get(pressKey) == null
									&& ExtendedDeviceHashMap.get(pressKey) != null) {

								String latitude = ExtendedDeviceHashMap
										.get(pressKey)
										.getLatitude();
								String longitude = ExtendedDeviceHashMap
										.get(pressKey)
										.getLongitude();
								double lat = Double
										.parseDouble(latitude);
								double lon = Double
										.parseDouble(longitude);
								if (it.getItemType() == Item.ItemType.DI) {
									markType = "pressNetworkDI";
								} else if (it.getItemType() == Item.ItemType.DO) {
									markType = "pressNetworkDO";
								} else if (it.getItemType() == Item.ItemType.PlateCamera) {
									markType = "DeviceEvent";
								} else if (it.getItemType() == Item.ItemType.Station) {
									markType = "pressStation";
								}
								Marker dido = makeMark(
										new LatLng(lat, lon), name,
										markType, name, false);
								pressMarker.put(pressKey, dido);
							}
						}
					} else if (keyStatus != null) {
						// The "notify_" entry is consumed only when a marker exists for the
						// stripped key. Otherwise it stays in DeviceStatus and is seen again on
						// the next call.
						if (pressKey.contains("notify_")) {
							String plainPressKey = pressKey.replace("notify_", "");
							if (pressMarker.get(plainPressKey) != null) {

								if (keyStatus.equals("102")
										&& DeviceStatus.get(curKey).get(
												DeviceKey) == null) {
									pressMarker.get(plainPressKey).remove();
									pressMarker.remove(plainPressKey);
								}
								DeviceStatus.get(curKey).remove(DeviceKey);
							}

						} else if (pressMarker.get(pressKey) != null) {
							// && binds tighter than ||, so the marker goes when the code is "102"
							// or "400" with no pending "notify_" entry for the same key, or
							// whenever the device status is "5", whatever this key's code.
							if ((keyStatus.equals("102") || keyStatus.equals("400"))
									&& DeviceStatus.get(curKey).get(
											"notify_" + DeviceKey) == null
									|| status != null && status.equals("5")) {
								pressMarker.get(pressKey)
										.remove();
								pressMarker.remove(pressKey);
							}
							// This is reached only when a press marker exists for the key. The
							// entry is consumed whether or not the marker was removed.
							DeviceStatus.get(curKey).remove(DeviceKey);
						}
					}
				}

				// The device-level marker lives under the bare curKey. It is added while the
				// device is on and has no status, and removed once the device is off. While the
				// device is on with a status set, an existing marker is kept as is.
				if (isExtendedDeviceOn(map) && status == null) {
					if (pressMarker.get(curKey) == null
							&& ExtendedDeviceHashMap.get(curKey) != null) {

						String latitude = ExtendedDeviceHashMap.get(
								curKey).getLatitude();
						String longitude = ExtendedDeviceHashMap.get(
								curKey).getLongitude();
						double d_lat = Double.parseDouble(latitude);
						double d_lon = Double.parseDouble(longitude);
						LatLng point = new LatLng(d_lat, d_lon);
						String name = null;
						ExtendedDevice extendedDevice = (ExtendedDevice) ExtendedDeviceHashMap
								.get(curKey);

						if (extendedDevice.getSourceId() == null) {
							name = curKey
									+ " "
									+ ExtendedDeviceHashMap.get(curKey)
											.getName();
						} else {
							Source ss = DataManager.getInstance()
									.getSource(extendedDevice.getSourceId());
							name = ss.getId() + " " + ss.getName() + " "
									+ extendedDevice.getDeviceId() + " "
									+ ExtendedDeviceHashMap.get(curKey).getName();

						}

						String markType = null;
						// Park gives "pressPark", LicensePlate gives "pressPlate", and every other
						// extended type gives "pressNetworkDIO".
						if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
							markType = "pressPark";
						} else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
							markType = "pressPlate";

						} else {
							markType = "pressNetworkDIO";
						}

						Marker dido = makeMark(point, curKey, markType, name,
								false);
						pressMarker.put(curKey, dido);
					}
				} else if (!isExtendedDeviceOn(map) && pressMarker.get(curKey) != null) {
					pressMarker.get(curKey).remove();
					pressMarker.remove(curKey);
				}

				// Icons are redrawn only for a device status. Without one, this device's handling
				// ends here.
				if (status == null) {
					continue;
				}

				// The device's own marker is matched by equal key, its inputs and outputs by
				// substring, e.g. curKey "A" matches "Ainput1" and "Aoutput2".
				Iterator<String> imageIterator = ExtendedMarker.keySet()
						.iterator();
				while (imageIterator.hasNext()) {
					String markerKey = imageIterator.next();
					if (markerKey.equals(curKey)) {
						Marker mark = ExtendedMarker.get(markerKey);
						String label = null;
						ExtendedDevice extendedDevice = (ExtendedDevice) ExtendedDeviceHashMap
								.get(curKey);

						if (extendedDevice.getSourceId() == null) {
							label = curKey
									+ " "
									+ ExtendedDeviceHashMap.get(curKey)
											.getName();
						} else {
							Source ss = DataManager.getInstance()
									.getSource(extendedDevice.getSourceId());
							label = ss.getId() + " " + ss.getName() + " "
									+ extendedDevice.getDeviceId() + " "
									+ ExtendedDeviceHashMap.get(curKey).getName();
						}
						// In this branch "5" means network loss and "3" means stopped, while the
						// time-out branch uses "1003" for stopped.
						if (status.equals("5")) {
							mark.setIcon(BitmapDescriptorFactory
									.fromBitmap(convertViewToBitmap(
											LayoutInflater.from(G_Map.this)
													.inflate(
															R.layout.map_icon_view,
															null),
											MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO"), label,
											true, "NetworkLoss")));
						} else if (status.equals("3")) {
							mark.setIcon(BitmapDescriptorFactory
									.fromBitmap(convertViewToBitmap(
											LayoutInflater.from(G_Map.this)
													.inflate(
															R.layout.map_icon_view,
															null),
											MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO"), label,
											true, "Stop")));
						} else {
							mark.setIcon(BitmapDescriptorFactory
									.fromBitmap(convertViewToBitmap(
											LayoutInflater.from(G_Map.this)
													.inflate(
															R.layout.map_icon_view,
															null),
											MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO"), label,
											true, null)));
						}
					} else if (markerKey.contains(curKey + "input")
							|| markerKey.contains(curKey + "output")) {
						Item item = (Item) ExtendedDeviceHashMap.get(markerKey);
						String label = null;
						if (item.getParent().getSourceId() == null) {
							label = item.getParent().getId()
									+ " "
									+ item.getParent().getName()
									+ " "
									+ ExtendedDeviceHashMap
											.get(markerKey).getName();
						} else {
							Source s = DataManager.getInstance()
									.getSource(item.getParent().getSourceId());
							label = s.getId()
									+ " "
									+ s.getName()
									+ " "
									+ item.getParent().getDeviceId()
									+ " "
									+ item.getParent().getName()
									+ " "
									+ ExtendedDeviceHashMap
											.get(markerKey).getName();
						}

						if (ExtendedDeviceHashMap.get(markerKey) != null) {
							String latitude = ExtendedDeviceHashMap
									.get(markerKey).getLatitude();
							String longitude = ExtendedDeviceHashMap
									.get(markerKey).getLongitude();
							double p_lat = Double
									.parseDouble(latitude);
							double p_lon = Double
									.parseDouble(longitude);

							String markType = null;

							// Item types other than DI and DO leave value null for
							// googleMapDeviceIcon.
							if (item.getItemType() == Item.ItemType.DI) {
								markType = "NetworkDI";
							} else if (item.getItemType() == Item.ItemType.DO) {
								markType = "NetworkDO";
							}
							Marker readerMark = ExtendedMarker.get(markerKey);
							if (status.equals("5")) {
								readerMark
										.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon(markType),
														label, true,
														"NetworkLoss")));

							} else if (status.equals("3")) {
								readerMark
										.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon(markType),
														label, true,
														"Stop")));

							} else {
								readerMark
										.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon(markType),
														label, true,
														null)));

							}

						}
					}

				}

				// Statuses "4" and "2" are shown once and dropped. Any other status stays in the
				// map and is redrawn on every call.
				if (status != null) {
					if (status.equals("4") || status.equals("2")) {
						map.remove("status");

					}
				}

			}

		} catch (IllegalArgumentException e) {
			// invalid data (e.g. an unparsable coordinate) ends the update
		}
	}

	/**
	 * Keeps only the latest fix. ismyplace is set on the first fix and is never cleared here.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		latLng = new LatLng(latitude, longitude);
		if (!this.ismyplace) {
			this.ismyplace = true;
		}
	}

	@Override
	public void onItemClick(int id) {

		if (id == GlobalMenuFactory.List) {
			// canAction is cleared after either branch, so a repeated List click does nothing
			// until the flag is set again.
			synchronized (canActionLock) {
				if(canAction)
					clickChangeMode();

				canAction = false;
			}

		} else if (id == GlobalMenuFactory.Push_Video) {
			String SourceId = getIntent().getStringExtra("SourceId");

			// A given source id always opens push video; otherwise the registration level decides
			if (SourceId != null || DataManager.getInstance().getSitesListData().isPushVideoRegistration >= 2) {
				Intent intent = new Intent(G_Map.this, PushVideo.class);
				intent.putExtra("SourceId", SourceId);
				startActivity(intent);
			}
		} else if (id == GlobalMenuFactory.Site_Filter) {
			// no action for the site filter on the map
		} else if (id == GlobalMenuFactory.Site_Refresh) {
			refreshSite();
		} else if (id == GlobalMenuFactory.Version) {
			showErrorMessage(getString(R.string.VersionInfoStr), getString(R.string.VersionMsgStr) + " " + versionName, null);
		} else if(id == GlobalMenuFactory.Filter) {
            sendMessage(NetworkDIOFilter);
		} else if (id == GlobalMenuFactory.Send_To_TV_Wall) {
            getTvWallSettingXml();
        }
	}

	/**
	 * True when any value is neither "400" nor "102". An empty map gives false, and a null value
	 * throws.
	 */
	private boolean isExtendedDeviceOn(ConcurrentHashMap<String, String> DeviceEventList) {
		Iterator<String> iter = DeviceEventList.keySet().iterator();
		while (iter.hasNext()) {
			String type = iter.next();
			String code = DeviceEventList.get(type);

			if (code.equals("400") || code.equals("102")) {
				continue;
			}
			return true;
		}
		return false;
	}

	// True as soon as one of the listed time-out codes is present
	private boolean isExtendedDeviceOn_TimeOutEvent(ConcurrentHashMap<String, TimeOutMsg> DeviceEventList) {
		// An empty map gives false. A null entry or code throws.
		Iterator<String> iter = DeviceEventList.keySet().iterator();
		while (iter.hasNext()) {
			String type = iter.next();
			String code = DeviceEventList.get(type).code;

			if (code.equals("101") || code.equals("1101") || code.equals("1102")
					|| code.equals("1103") || code.equals("1104") || code.equals("1105")
					|| code.equals("1106") || code.equals("1107") || code.equals("1108")
					|| code.equals("1200") || code.equals("1202") || code.equals("1203")
					|| code.equals("1004") || code.equals("1005")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns the text unchanged if it parses as a double, otherwise null. Text such as "NaN",
	 * "Infinity" or numbers with surrounding spaces also pass.
	 */
	private String checkPoint(String target) {

		try {
			if (target != null)
				Double.parseDouble(target);
		} catch (Exception e) {
			target = null;
		}
		return target;
	}

	/**
	 * Groups markers by exact LatLng value. Adding the same entry twice gives two entries in the
	 * group.
	 */
	private void setSameGPSDialogData(MarkerData markerData) {
		if (sameGPSGroup.get(markerData.node) != null) {
			ArrayList<MarkerData> samePointMarkers = sameGPSGroup.get(markerData.node);
			samePointMarkers.add(markerData);
			sameGPSGroup.put(markerData.node, samePointMarkers);

		} else {
			ArrayList<MarkerData> samePointMarkers = new ArrayList<MarkerData>();
			samePointMarkers.add(markerData);
			sameGPSGroup.put(markerData.node, samePointMarkers);

		}
	}
	/**
	 * Does nothing unless the source has a marker and mapPage is 2. Only type "A" moves the
	 * marker. Any other non-null type only redraws the icon with the "GPS" remark, and a null type
	 * changes nothing.
	 */
	private void changeSourcePosition(String id, LatLng node, String positionState) {
		if (!SourceMarker.containsKey(id) || mapPage != 2) {
			return;
		}


		Marker marker = SourceMarker.get(id);
		String source_name = DataManager.getInstance().getSource(id).getName();


		if (marker != null) {

			if (!marker.getPosition().equals(node)) {
				if (positionState != null) {
					if (positionState.equals("A")) {
						// The icon is rebuilt only when the stored type changes, so repeated
						// updates of the same type skip the inflate and bitmap work.
						if (SourcePositionState != null && SourcePositionState.get(id) != null) {
							if (!SourcePositionState.get(id).equals(positionState)) {
								SourcePositionState.put(id, positionState);
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), R.drawable.marker_map_source2x, id + " " + source_name, true,null)));
							}

						} else if (SourcePositionState != null && SourcePositionState.get(id) == null) {
							SourcePositionState.put(id, positionState);
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), R.drawable.marker_map_source2x, id + " " + source_name, true,null)));
						}

						marker.setPosition(node);
						boolean found = false;
						for (int i = 0; i < searchList.size(); i++) {
							if (searchList.get(i).name.equals(id + " " + source_name)) {

								searchList.get(i).node = node;
								found = true;
							}
							if (found)
								break;
						}
						if (searchMarker != null && searchMarker.getTitle().equals(id + " " + source_name)) {
							searchMarker.setPosition(node);
							mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(node, mapV2.getCameraPosition().zoom));
						}

						// The group is looked up by the old position, so SourcePositionData must
						// be updated only after the entry has moved.
						ArrayList<MarkerData> samePointMarkers = sameGPSGroup.get(SourcePositionData.get(id + " " + source_name));
						if (samePointMarkers != null) {

							for (int i = 0; i < samePointMarkers.size(); i++) {
								if (samePointMarkers.get(i).name.equals(id + " " + source_name)) {
									MarkerData d = samePointMarkers.get(i);
									d.node = node;
									// The entry is added to the group of the new position before
									// it is removed by index from the old one, so the index i
									// still points at it.
									setSameGPSDialogData(d);

									sameGPSGroup.get(SourcePositionData.get(id + " " + source_name)).remove(i);

									SourcePositionData.put(id + " " + source_name, node);
									break;
								}
							}
						}

						Source source = DataManager.getInstance().getSource(id);
						source.setLatitude(String.valueOf(node.latitude));
						source.setLongitude(String.valueOf(node.longitude));
					} else {
						if (SourcePositionState != null && SourcePositionState.get(id) != null) {
							if (!SourcePositionState.get(id).equals(positionState)) {
								SourcePositionState.put(id, positionState);
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), R.drawable.marker_map_source2x, id + " " + source_name, true, "GPS")));
							}

						} else if (SourcePositionState != null && SourcePositionState.get(id) == null) {
							SourcePositionState.put(id, positionState);
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), R.drawable.marker_map_source2x, id + " " + source_name, true, "GPS")));
						}
					}

				}
			}
		}
	}

	/**
	 * Converts NMEA ddmm.mmmm values to decimal degrees, e.g. 2503.6319 gives 25 + 3.6319 / 60 =
	 * 25.06053. source needs at least two entries, and NS and WE must not be null.
	 */
	private double[] changeNMEAToWGS84(double source[], String NS, String WE) {
		double d[] = new double[2];
		double source0 = source[0] / 100;
		d[0] = (int) source0;
		d[0] = d[0] + ((source0 - d[0]) * 100) / 60;
		if (NS.equals("S"))
			d[0] = d[0] * -1;
		double source1 = source[1] / 100;
		d[1] = (int) source1;
		d[1] = d[1] + ((source1 - d[1]) * 100) / 60;

		if (WE.equals("W"))
			d[1] = d[1] * -1;

		return d;
	}
	/**
	 * Each coordinate is negated only when positive, so an already negative value is never flipped
	 * back.
	 */
	private LatLng checklatlon(LatLng latlng, String northOrSouth, String eastOrWest) {
		Double latitude = (latlng.latitude);
		Double longitude = (latlng.longitude);
		if (eastOrWest != null) {
			if (eastOrWest.equals("W") && longitude > 0) {
				longitude = longitude * -1;
			}
		}
		if (northOrSouth != null) {
			if (northOrSouth.equals("S") && latitude > 0) {
				latitude = latitude * -1;
			}
		}
		return new LatLng(latitude, longitude);
	}

	/**
	 * Handles one key per call. Does nothing once the iterator is exhausted.
	 */
	private void getNextNoGPSData() {
		if (noGPSDataKeySet.hasNext()) {
			noGPSDataKey = noGPSDataKeySet.next();
			ProductInfo.ServerType type = ProductInfo.ServerType.getType(noGPSDataMap.get(noGPSDataKey).type_id);
			Log.e("mapdebug", "isSSL:" + noGPSDataMap.get(noGPSDataKey).isSSL);
			// The SSL flag is global and is set before the parser call so that the parser uses
			// this site's setting.
			UrlManager.UseSSLConnection = noGPSDataMap.get(noGPSDataKey).isSSL;

			if (type == ProductInfo.ServerType.Device || type == ProductInfo.ServerType.Cam) {
				DeviceGPSParser(noGPSDataMap.get(noGPSDataKey).LoginHost, noGPSDataMap.get(noGPSDataKey).LoginPort, noGPSDataMap.get(noGPSDataKey).LoginAccount,
						noGPSDataMap.get(noGPSDataKey).LoginPassword);
			} else if (type == ProductInfo.ServerType.VideoServer) {
				SiteDBHelper sHelper = new SiteDBHelper(this);
				Cursor c = sHelper.selectWithJoin(noGPSDataMap.get(noGPSDataKey).SITE_ID);
				String deviceServer = null;
				if (c.getCount() > 0) {
					c.moveToPosition(0);
					deviceServer = c.getString(c.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3]));
				}
				// The cursor is closed before its helper. A video server without a device server
				// row is skipped without any parser call.
				c.close();
				sHelper.close();
				if(deviceServer != null)
					DeviceGPSParser(noGPSDataMap.get(noGPSDataKey).LoginHost, noGPSDataMap.get(noGPSDataKey).LoginPort, noGPSDataMap.get(noGPSDataKey).LoginAccount,
							noGPSDataMap.get(noGPSDataKey).LoginPassword, deviceServer);
			} else {
				ServerGPSParser(noGPSDataMap.get(noGPSDataKey).LoginHost, noGPSDataMap.get(noGPSDataKey).LoginPort,
						noGPSDataMap.get(noGPSDataKey).LoginAccount, noGPSDataMap.get(noGPSDataKey).LoginPassword);
			}
		}

	}

	/**
	 * Keeps one ordered list of event values per element. Message 20 goes out when the list
	 * becomes non-empty, and message 21 goes out when it empties. A null action is ignored.
	 */
	public synchronized void changeEventlist(String element_id, String v, String action, boolean TimeOutEvent) {

		if (action == null)
			return;
		if (eventListLock == null)
			eventListLock = new Object();

		synchronized (eventListLock) {
			if (devcieEvent.get(element_id) != null) {
				ArrayList<String> Value = devcieEvent.get(element_id);
				if (action.equals("off") && Value.size() > 0) {
					for (int i = 0; i < Value.size(); i++) {
						if (Value.get(i).equals(v)) {
							Value.remove(i);
							devcieEvent.put(element_id, Value);
							break;
						}
					}
					// The removal message goes out only when no "Camera" notification is pending
					// for this element. NetworkLoss takes precedence over VideoLoss as the loss
					// type.
					if (Value.size() == 0 && (((notifacationEvent.get("Camera") == null) || (notifacationEvent.get("Camera") != null && notifacationEvent.get("Camera").get(element_id) == null)))) {

						Bundle b = new Bundle();
						b.putString("DeviceRemoveKey", element_id);
						if(recordStatus.get(element_id) != null && recordStatus.get(element_id)) {
							b.putString("lossType", "NetworkLoss");
						} else {
							if(VideoLoss.get(element_id) != null && VideoLoss.get(element_id)) {
								b.putString("lossType", "VideoLoss");
							}
						}

						sendMessage(DevcieEventRemovie, b);
					}
					// Time-out entries are dropped only for time-out events, and only the entry
					// keyed by v.
					if (TimeOutEvent && deviceTimeOutEvent != null && deviceTimeOutEvent.get(element_id) != null) {
						ConcurrentHashMap<String, TimeOutMsg> timeOutEvents = deviceTimeOutEvent.get(element_id);
						timeOutEvents.remove(v);
						deviceTimeOutEvent.put(element_id, timeOutEvents);
					}

				} else if (action.equals("on")) {

					// Moves an existing v to the end instead of adding a duplicate. A list that
					// already had entries sends no new message 20.
					for (int i = 0; i < Value.size(); i++) {
						if (Value.get(i).equals(v)) {
							Value.remove(i);
							break;
						}
					}
					Value.add(v);
					if (Value.size() == 1) {

						devcieEvent.put(element_id, Value);
						Bundle b = new Bundle();
						b.putString("src", element_id);
						sendMessage(DevcieEvent, b);
					}
				}

			} else {
				// An "off" for an element with no list is ignored.
				if (action.equals("on")) {
					ArrayList<String> Value = new ArrayList<String>();
					Value.add(v);
					devcieEvent.put(element_id, Value);
					Bundle b = new Bundle();
					b.putString("src", element_id);
					sendMessage(DevcieEvent, b);

				}

			}
		}

	}

	/**
	 * Redraws the marker when cleanEvent is set or the element has at least one event. The source
	 * returned for a source id is used without a null check.
	 */
	public void drawDeviceEvent(
			ConcurrentHashMap<String, ArrayList<String>> devcieEvent,
			String src, boolean cleanEvent) {
		if (DeviceHashMap.get(src) == null)
			return;
		ArrayList<String> DeviceEvent = null;
		if (devcieEvent != null)
			DeviceEvent = devcieEvent.get(src);

		if ((DeviceEvent != null && DeviceEvent.size() > 0 && !cleanEvent)
				|| cleanEvent) {

			int icon = MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent");

			String Title = "";
			String source_name = "";
			if (DeviceHashMap.get(src).getSourceId() != null) {
				Source source = DataManager.getInstance().getSource(DeviceHashMap.get(src).getSourceId());
				source_name = source.getName();
				Title += DeviceHashMap.get(src).getSourceId() + " "
						+ source_name + " " + DeviceHashMap.get(src).getDeviceId();

			} else {
				Title += DeviceHashMap.get(src).getId();
			}
			Title += " " + DeviceHashMap.get(src).getName();
			if (deviceMarker != null && deviceMarker.get(src) != null) {
				// Priority is NetworkLoss, then VideoLoss, then DiskWriteFailure. VideoLoss keeps
				// the event icon, and the other two switch to the plain device icon.
				String remark = null;
				if(recordStatus != null && recordStatus.get(src) != null && recordStatus.get(src)) {
					icon = MapIcon.getInstance().googleMapDeviceIcon("Device");
					remark = "NetworkLoss";
				} else if(VideoLoss != null && VideoLoss.get(src) != null && VideoLoss.get(src)) {
					remark = "VideoLoss";
				} else if(cameraDiskWriteFailure != null && cameraDiskWriteFailure.get(src) != null && cameraDiskWriteFailure.get(src)) {
					icon = MapIcon.getInstance().googleMapDeviceIcon("Device");
					remark = "DiskWriteFailure";
				}

				deviceMarker.get(src).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), icon, Title, true, remark)));
			}
		}
	}

	/**
	 * If the source lookup returns null, the title holds only " " and the name.
	 */
	private void removeDeviceEvent(String src, String lossType) {
		if (deviceMarker != null && deviceMarker.get(src) != null) {
			String Title = "";
			String source_name = "";
			if (DeviceHashMap.get(src).getSourceId() != null) {
				if (DataManager.getInstance().getSource(DeviceHashMap.get(src).getSourceId()) != null) {
					Source source = DataManager.getInstance().getSource(DeviceHashMap.get(src).getSourceId());
					source_name = source.getName();
					Title += DeviceHashMap.get(src).getSourceId() + " "
							+ source_name + " "
							+ DeviceHashMap.get(src).getDeviceId();
				}
			} else {
				Title += DeviceHashMap.get(src).getId();
			}
			Title += " " + DeviceHashMap.get(src).getName();
				if (devcieEvent != null && devcieEvent.get(src) != null && devcieEvent.get(src).size() > 0) {
					// The event list is dropped only for a non-null remark other than "VideoLoss".
					// A null remark or "VideoLoss" keeps the event icon.
					if(lossType != null && !lossType.equals("VideoLoss")) {
						devcieEvent.remove(src);
						deviceMarker.get(src).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon("Device"), Title, true, lossType)));
					} else {
						deviceMarker.get(src).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent"), Title, true, lossType)));
					}

				} else {
					deviceMarker.get(src).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon("Device"), Title, true, lossType)));
				}

		}
	}

	/**
	 * Picks and redraws a source marker icon for an incoming event. Synchronized so that
	 * SourceEvent and the marker maps change as one step.
	 */
	private synchronized void drawSourceEvent(String sourceId, String eventType,
					boolean isCorrespondingEvent, boolean removeEvent) {

		Source source = DataManager.getInstance().getSource(sourceId);
		if (source != null) {
			// Key format is "id name", for example id "3" and name "NVR" give "3 NVR".
			// AllNetworkEventChange builds the same prefix.
			String sourceName = source.getId() + " " + source.getName();
			LatLng latLng = SourcePositionData.get(sourceName);
			int imageId = R.drawable.marker_map_source2x;
			// Without a corresponding event, the event icon is used only if notifacationEvent
			// already lists this source under "Source".
			if (!isCorrespondingEvent) {
				if (notifacationEvent != null
						&& notifacationEvent.get("Source") != null
						&& notifacationEvent.get("Source").containsKey(
								sourceId)) {
					// && binds tighter than ||, so this is true when eventType is null or is
					// anything but "NetworkLoss". A NetworkLoss keeps the plain source icon.
					if (eventType == null
							|| eventType != null
							&& !eventType.equals("NetworkLoss")) {
						imageId = R.drawable.marker_map_source_event_2x;
					}
				}
			} else {
				if (eventType == null
						|| eventType != null
						&& !eventType.equals("NetworkLoss")) {
					imageId = R.drawable.marker_map_source_event_2x;
				}
			}
			// With no eventType, or no SourceEvent map, only the plain redraw at the end runs, and
			// only on map page 2.
			if (SourceEvent != null && eventType != null) {
				String event = SourceEvent.get(sourceId);
				// A corresponding event redraws the marker but does not record anything in
				// SourceEvent.
				if (isCorrespondingEvent) {
					Marker curMarker = SourceMarker.get(source.getId());
					if (curMarker != null) {
						curMarker
								.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(G_Map.this)
												.inflate(
														R.layout.map_icon_view,
														null),
										imageId, sourceName, true, eventType)));
					}
				} else {
					// These three events are transient. The marker flashes the event icon and
					// reverts after ten seconds.
					if (eventType.contains("Timebackward")
							|| eventType
									.contains("DatabaseScanFailed")
							|| eventType.contains("FireDetection")) {
						imageId = R.drawable.marker_map_source_event_2x;

						// The event stays recorded in SourceEvent after the icon reverts, so the
						// next event for this source takes the "already has an event" path.
						SourceEvent.put(sourceId, eventType);
						Marker curMarker = SourceMarker.get(source.getId());
						if (curMarker != null) {
							curMarker
									.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
											LayoutInflater.from(G_Map.this)
													.inflate(
															R.layout.map_icon_view,
															null),
											imageId, sourceName, true,
											eventType)));
							final Marker addMarker = curMarker;
							// restores the plain source icon after ten seconds
							new CountDownTimer(10000,
									1000) {

								public void onTick(long millisUntilFinished) {
								}

								// Always reverts to the plain source icon with the "Timebackward"
								// label, whichever of the three events started the timer.
								public void onFinish() {
									addMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													R.drawable.marker_map_source2x,
													sourceName,
													true,
													"Timebackward")));
								}
							}.start();
						}
					} else {
						// The source already has a recorded event. Standing conditions are checked
						// in a fixed priority order: network loss, disk status, SMART, CPU,
						// memory, send, receive. The first flag that is set wins over the incoming
						// eventType.
						if (event != null) {
							if (isNetworkLoss.containsKey(sourceId)
									&& isNetworkLoss.get(sourceId)) {
								SourceEvent.put(sourceId,
										"NetworkLoss");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null) {
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													"NetworkLoss")));
								}
							} else if (isDiskStatusOn.containsKey(sourceId)
									&& isDiskStatusOn.get(sourceId)) {
								// With disk status on, only DiskFull and NoDisk change the marker.
								// Any other eventType leaves both the marker and SourceEvent
								// untouched, and the lower-priority checks are not reached.
								if (eventType.equals("DiskFull")) {
									SourceEvent.put(sourceId, eventType);
									Marker curMarker = SourceMarker
											.get(source.getId());
									if (curMarker != null)
										curMarker
												.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														imageId,
														sourceName,
														true,
														"DiskFull")));
								} else if (eventType.equals("NoDisk")) {
									SourceEvent.put(sourceId, eventType);
									Marker curMarker = SourceMarker
											.get(source.getId());
									if (curMarker != null)
										curMarker
												.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														imageId,
														sourceName,
														true,
														"NoDisk")));
								}
							} else if (isDiskSmartFail.containsKey(sourceId)
									&& isDiskSmartFail.get(sourceId)) {
								SourceEvent.put(sourceId, "DiskSmartBad");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													"DiskSmartBad")));
							} else if (isCPUEventOn.containsKey(sourceId)
									&& isCPUEventOn.get(sourceId)) {
								SourceEvent.put(sourceId, "CpuLimitExceeded");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													"CpuLimitExceeded")));
							} else if (isMemoryEventOn.containsKey(sourceId)
									&& isMemoryEventOn.get(sourceId)) {
								SourceEvent
										.put(sourceId, "MemoryLimitExceeded");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													"MemoryLimitExceeded")));
							} else if (isNetworkSendEventOn
									.containsKey(sourceId)
									&& isNetworkSendEventOn.get(sourceId)) {
								SourceEvent.put(sourceId,
										"NetworkSendLimitExceeded");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory
													.fromBitmap(convertViewToBitmap(
															LayoutInflater
																	.from(G_Map.this)
																	.inflate(
																			R.layout.map_icon_view,
																			null),
															imageId,
															sourceName,
															true,
															"NetworkSendLimitExceeded")));
							} else if (isNetworkReceiveEventOn
									.containsKey(sourceId)
									&& isNetworkReceiveEventOn.get(sourceId)) {
								SourceEvent.put(sourceId,
										"NetworkReceiveLimitExceeded");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory
													.fromBitmap(convertViewToBitmap(
															LayoutInflater
																	.from(G_Map.this)
																	.inflate(
																			R.layout.map_icon_view,
																			null),
															imageId,
															sourceName,
															true,
															"NetworkReceiveLimitExceeded")));
							} else {
								// No standing condition is set. The event is recorded, but the
								// marker is drawn with a null label.
								SourceEvent.put(sourceId, eventType);
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null) {
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true, null)));
								}
							}
						} else {
							// First event seen for this source. It is always recorded, but
							// DiskAvailable and NetworkRecovery do not redraw the marker.
							SourceEvent.put(sourceId, eventType);
							if (!eventType
									.equals("DiskAvailable")
									&& !eventType
											.equals("NetworkRecovery")) {
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null) {
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													eventType)));
								}
							}
						}
					}
				}
			} else {
				if (SourceMarker.get(source.getId()) != null) {
					Marker curMarker = SourceMarker.get(source.getId());
					// This plain redraw applies only when mapPage is 2.
					if (curMarker != null && mapPage == 2) {
						curMarker
								.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(G_Map.this)
												.inflate(
														R.layout.map_icon_view,
														null),
										imageId, sourceName, true, eventType)));
					}
				}
			}
		}
	}
	
	
	/**
	 * Posts message 21 for a device marker when the requested flag map has entries. "recordStatus"
	 * is reported as lossType "NetworkLoss" and "videoLoss" as "VideoLoss". Any other type, an
	 * empty map, or a device without a marker posts nothing.
	 */
	public synchronized void changeIcon(String type, String deviceId) 
	{
		HashMap<String, Boolean> events = null;
		String lossType = null;
		if (type.equals("recordStatus") && recordStatus.size() > 0) {
			lossType = "NetworkLoss";
			events = recordStatus;
		} else if (type.equals("videoLoss") && VideoLoss.size() > 0) {
			lossType = "VideoLoss";
			events = VideoLoss;
		}
		if (events != null && lossType != null && deviceMarker != null
				&& deviceMarker.get(deviceId) != null) {
			final Device device = (Device) DeviceHashMap.get(deviceId);
			Bundle bundle = new Bundle();
			// lossType goes into the bundle only when the device's flag is true. A missing or
			// false flag sends DeviceRemoveKey alone.
			if (events.containsKey(deviceId) && events.get(deviceId)) {
				bundle.putString("lossType", lossType);
			}
			bundle.putString("DeviceRemoveKey", deviceId);
			sendMessage(DevcieEventRemovie, bundle);
		}
	}

	/**
	 * Applies a network loss, or any other type as a recovery, to every marker whose name starts
	 * with "sourceId sourceName". For example "3 NVR" matches "3 NVR Lobby".
	 */
	private synchronized void AllNetworkEventChange(String deviceId, String type)
	{
		if(DataManager.getInstance().getSource(deviceId)!=null)
		{
			String sourceName = deviceId+" "+ DataManager.getInstance().getSource(deviceId).getName();
			if (type.equals("NetworkLoss")) {

				// A source already in networkLossMarker is skipped, so repeated losses redraw
				// nothing until a recovery clears the entry.
				if (networkLossMarker.containsKey(deviceId)) {

				} else {
					if (searchList != null) {
						for (MarkerData curData : searchList) {
							if (curData.name.startsWith(sourceName)) {
								Marker curMarker = null;
								if (curData.type.equals("Device")
										&& deviceMarker != null
										&& deviceMarker.get(curData.markKey) != null) {
									curMarker = deviceMarker
											.get(curData.markKey);
									// Pending events for the marker are dropped on loss. Recovery
									// below redraws icons but does not restore these entries.
									devcieEvent.remove(curData.markKey);
								} else if ((curData.type.equals("NetworkDIO")
										|| curData.type.equals("Park")
										|| curData.type.equals("Door")
										|| curData.type.equals("NetworkDI")
										|| curData.type.equals("NetworkDO")
										|| curData.type.equals("Station") || curData.type
											.equals("Reader"))
										&& ExtendedMarker != null
										&& ExtendedMarker.get(curData.markKey) != null) {
									curMarker = ExtendedMarker
											.get(curData.markKey);
									if (curData.type.equals("NetworkDIO")
											|| curData.type
													.equals("NetworkDI")
											|| curData.type
													.equals("NetworkDO")) {
										if (networkEvent
												.containsKey(ExtendedDeviceHashMap
														.get(curData.markKey)
														.getId())) {
											networkEvent.remove(ExtendedDeviceHashMap
													.get(curData.markKey)
													.getId());
										}
									} else if (curData.type.equals("Park")
											|| curData.type.equals("Station")) {
										if (parkEvent
												.containsKey(ExtendedDeviceHashMap
														.get(curData.markKey)
														.getId())) {
											parkEvent.remove(ExtendedDeviceHashMap
													.get(curData.markKey)
													.getId());
											parkTimeOutEvent
													.remove(ExtendedDeviceHashMap
															.get(curData.markKey)
															.getId());
										}
									} else if (curData.type.equals("Door")
											|| curData.type.equals("Reader")) {
										if (accessEvent
												.containsKey(ExtendedDeviceHashMap
														.get(curData.markKey)
														.getId())) {
											accessEvent.remove(ExtendedDeviceHashMap
													.get(curData.markKey)
													.getId());
										}
									}
								} else if (curData.type
										.equals("LicensePlate") || curData.type
										.equals("PlateCamera")) {
									curMarker = PlateMarker.get(curData.markKey);
									if (plateEvent
											.containsKey(curData.markKey)) {
										plateEvent.remove(curData.markKey);
									}
								} else if (curData.type
										.equals("POS")
										&& POSMarker != null
										&& POSMarker.get(curData.markKey) != null) {
									curMarker = POSMarker.get(curData.markKey);
									posEvent.remove(curData.markKey);
								}
								if (curMarker != null) {
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
															LayoutInflater
																	.from(G_Map.this)
																	.inflate(
																			R.layout.map_icon_view,
																			null),
															MapIcon.getInstance()
																	.googleMapDeviceIcon(
																			curData.type),
															curData.name, true,
															"NetworkLoss")));
								}
							}

						}
						// Recorded only when searchList exists. If it does not, the loss is not
						// remembered and a later recovery does nothing.
						networkLossMarker.put(deviceId, "NetworkLoss");
					}
				}
			} else {
				// Recovery acts only on sources previously recorded as lost. Any type other than
				// "NetworkLoss" counts as recovery.
				if (searchList != null
						&& networkLossMarker.containsKey(deviceId)) {
					for (MarkerData curData : searchList) {
						if (curData.name.startsWith(sourceName)) {

							Marker curMarker = null;
							if (curData.type.equals("Device")
									&& deviceMarker != null
									&& deviceMarker.get(curData.markKey) != null) {
								curMarker = deviceMarker.get(curData.markKey);
							} else if ((curData.type.equals("NetworkDIO")
									|| curData.type.equals("Park")
									|| curData.type.equals("Door")
									|| curData.type.equals("NetworkDI")
									|| curData.type.equals("NetworkDO")
									|| curData.type.equals("Station") || curData.type
										.equals("Reader"))
									&& ExtendedMarker != null
									&& ExtendedMarker.get(curData.markKey) != null) {
								curMarker = ExtendedMarker.get(curData.markKey);
							} else if ((curData.type
									.equals("LicensePlate") || curData.type
									.equals("PlateCamera"))
									&& PlateMarker != null
									&& PlateMarker.get(curData.markKey) != null) {
								curMarker = PlateMarker.get(curData.markKey);
							} else if (curData.type
									.equals("POS")
									&& POSMarker != null
									&& POSMarker.get(curData.markKey) != null) {
								curMarker = POSMarker.get(curData.markKey);
							}
							// Restores the type's default icon with no label, whatever event icon
							// the marker showed before the loss.
							if (curMarker != null) {
								curMarker
										.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
												LayoutInflater.from(G_Map.this)
														.inflate(
																R.layout.map_icon_view,
																null),
												MapIcon.getInstance()
														.googleMapDeviceIcon(
																curData.type),
												curData.name, true, null)));
							}
						}
					}
					// Cleared so that the next NetworkLoss for this source is applied again.
					networkLossMarker.remove(deviceId);
				}
			}
		}
	}
	/**
	 * Redraws the server marker. The first flag found set under "self" wins, in this order:
	 * network loss, disk status, SMART failure, CPU, memory, network send, network receive. Every
	 * overlay branch except disk status stores code in SourceEvent under "self". Only when no flag
	 * is set is the icon drawn without an overlay.
	 */
	private void ServerMarkerChange(String code){
		if(serverMark == null)
			return;

		String key = null;
		// A marker titled "current" gets "selfEvent" when self events are on and a code is given,
		// otherwise "self" plus the site type id. Any other title gets "lock" plus the type id;
		// for example, type id 3 gives "self3" or "lock3".
		if(serverMark.getTitle().equals("current")){
			if(code != null && isSelfEventOn )
				key = "selfEvent";
			else if(code != null && (code.equals("normal") || code.equals("Disconnection")||code.equals("DiskFull")||code.equals("NoDisk"))) {
				// This branch and the else below build the same key; only the selfEvent case
				// differs.
				key = "self" + sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
			}else
				key = "self" + sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
		}else {
			key = "lock" + sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
		}

		if(isNetworkLoss.containsKey("self") && isNetworkLoss.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "NetworkLoss")));
		}else if(isDiskStatusOn.containsKey("self") && isDiskStatusOn.get("self").equals(true)){
			// While the disk status flag is set, only "DiskFull" and "NoDisk" change the icon; any
			// other code leaves the current icon unchanged.
			if(code.equals("DiskFull")){
				SourceEvent.put("self", code);
				serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "DiskFull")));
			}else if(code.equals("NoDisk")){
				SourceEvent.put("self", code);
				serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "NoDisk")));
			}
		}else if(isDiskSmartFail.containsKey("self") && isDiskSmartFail.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "DiskSmartBad")));
		}else if(isCPUEventOn.containsKey("self")&&isCPUEventOn.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "CpuLimitExceeded")));
		}else if(isMemoryEventOn.containsKey("self")&&isMemoryEventOn.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "MemoryLimitExceeded")));
		}else if(isNetworkSendEventOn.containsKey("self")&&isNetworkSendEventOn.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "NetworkSendLimitExceeded")));
		}else if(isNetworkReceiveEventOn.containsKey("self")&&isNetworkReceiveEventOn.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "NetworkReceiveLimitExceeded")));
		}else{
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true,null)));
		}
	}

	/**************************************************************
	 * POS Marker
	 **************************************************************/
	private void POSChangeIcon(String key,String code){
		// Does nothing unless the key has both a marker and a pending POS event.
		if(POSMarker.get(key)==null || posEvent.get(key)==null)
			return;
		Marker marker = POSMarker.get(key);
		// These codes show the pressed POS icon, and "1003" adds the network overlay. "0000" and
		// "1002" clear the pending event and restore the plain icon. Any other code leaves the
		// icon unchanged.
		if(code.equals("1108")||code.equals("1109")||code.equals("1112")||code.equals("1202")||code.equals("1351")||code.equals("1352")||code.equals("1312")){
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("pressPOS"), marker.getSnippet(), true,null)));
		}else if(code.equals("1003")){
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("POS"), marker.getSnippet(), true,"Network")));
		}else if(code.equals("0000")||code.equals("1002")){
			posEvent.remove(key);
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("POS"), marker.getSnippet(), true,null)));
		}
	}

	/**************************************************************
	 * Plate Marker
	 **************************************************************/
	private void PlateChangeIcon(String key,String code){
		// Does nothing unless the key has both a marker and a pending plate event.
		if(PlateMarker.get(key)==null || plateEvent.get(key)==null)
			return;

		ExtendedDevice extendedDevice = (ExtendedDevice) ExtendedDeviceHashMap.get(key);
		// The label is the key plus the device name when no source is linked. Otherwise it is
		// source id, source name, device id and device name, separated by spaces.
		String desc = "";
		if(extendedDevice.getSourceId()==null)
			desc=key+" "+ExtendedDeviceHashMap.get(key).getName();
		else{
			Source s = DataManager.getInstance().getSource(extendedDevice.getSourceId());
			desc=s.getId()+" "+s.getName()+" "+extendedDevice.getDeviceId()+" "+ExtendedDeviceHashMap.get(key).getName();
		}

		Marker marker = PlateMarker.get(key);
		// Codes "100" to "103" show the pressed plate icon; "0000" and "4" clear the pending event
		// and restore the plain icon.
		if(code.equals("100")||code.equals("101")||code.equals("102")||code.equals("103")){
			if(marker != null)
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("pressPlate"), desc, true,null)));
		}else if(code.equals("0000")||code.equals("4")){
			plateEvent.remove(key);
			if(marker != null)
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("LicensePlate"), desc, true,null)));
		}

		// This is checked outside the chain above, so "5" shows the network-loss overlay but
		// leaves the pending plate event in place.
		if(code.equals("5") && marker !=null){
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("LicensePlate"), desc, true,"NetworkLoss")));
		}
	}

	/**************************************************************
	 * Notifiy Marker
	 * @param key (key or src)
	 * @param sourceType (event source type)
	 **************************************************************/
	private void NotifiyMsgData(String key, String sourceType, Long ts, String Lat, String Lng){
		if(sourceType == "Notify"){
			if(Lat == null || Lng == null)
				return;

			String deviceIcon = "notify";
			String desc = "notify";
			// Lat and Lng must be decimal strings; any other text throws NumberFormatException.
			Double newlat = Double.parseDouble(Lat);
			Double newlng = Double.parseDouble(Lng); 
			Marker marker = makeMark(new LatLng(newlat, newlng), desc, "POS", deviceIcon, false);
			NotifiyMarker.put(key,marker);
		}else if(sourceType.equals("Camera")){
			// On CMS and BKS servers, device keys carry the "Device:" prefix, so the incoming key
			// is prefixed before lookup.
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
					|| DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
				key = "Device:" + key;
			// Posts the notify message only when the device has no pending events; a missing entry
			// and an empty list are treated the same.
			if(devcieEvent.get(key) == null||(devcieEvent.get(key)!= null && devcieEvent.get(key).size() == 0)){
				Bundle bundle = new Bundle();
				bundle.putString("src",key);
				bundle.putBoolean("isNotify", true);
				sendMessage(DevcieEvent, bundle);
			}
		}else if(sourceType.equals("Source")){
			Bundle bundle = new Bundle();
			bundle.putString("src",key);
			// "DiskAvailable" and "NetworkRecovery" are not passed on as a type, so the receiver
			// gets no type for them.
			if(SourceEvent != null && SourceEvent.get(key) != null)
				if(!SourceEvent.get(key).equals("DiskAvailable")&&!SourceEvent.get(key).equals("NetworkRecovery"))
					bundle.putString("type",SourceEvent.get(key));
			bundle.putBoolean("isNotifyOn", true);
			sendMessage(SourceEventChange, bundle);
		}else if(sourceType.equals("ExtendedDevice")){
			String extendedDeviceId = null;
			String item = null;
			// A key of the form "id,item" names one item of the device, while a plain key names
			// the whole device. For example, "12,3" gives device "12" and item "3".
			if(!key.contains(",")){
				extendedDeviceId = key;
			}else{
				String[] tmp = key.split(",");
				extendedDeviceId = tmp[0];
				item = tmp[1];
			}
			ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(extendedDeviceId);
			ExtendedDevice.ExtendedDeviceType type = extendedDevice.getExtendedDeviceType();
			String deviceKey = extendedDeviceId;

			if(type == ExtendedDevice.ExtendedDeviceType.NetworkDIO){
				if(item != null){
					Item i = extendedDevice.getItem(item);
					// item is reset before the type check, so an item that is neither DI nor DO
					// ends up null here.
					item = null;
					if(i.getItemType() == Item.ItemType.DI){
						DI di = (DI) i;
						// For example, a DI on port 2 becomes "input2" and a DO on port 2 becomes
						// "output2".
						item = "input"+di.getPort();
					}else if(i.getItemType() == Item.ItemType.DO){
						DO _do = (DO) i;
						item = "output"+_do.getPort();
					}
				}else{
					item = "";
				}
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
						|| DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
					deviceKey = "Device:" + extendedDeviceId;

				// The device counts if it is registered under its own key or under the key plus
				// item. An empty item then falls back to the device-wide name "NetworkDIO".
				if(ExtendedDeviceHashMap.get(deviceKey)!= null || ExtendedDeviceHashMap.get(deviceKey+item)!=null){
					if(item.equals(""))
						item = "NetworkDIO";

					// Reuses the existing per-device map when there is one, so entries for other
					// items of the same device are kept.
					ConcurrentHashMap<String, String> tmpMap = new ConcurrentHashMap<String, String>();
					if(networkEvent.get(deviceKey)!=null) 
						tmpMap = networkEvent.get(deviceKey);
					// Entries are keyed "notify_" plus the item, for example "notify_input2" or
					// "notify_station4".
					tmpMap.put("notify_"+item, "101");
					networkEvent.put(deviceKey, tmpMap);

					synchronized (notifyEvent) { notifyEvent.put(key, item); }
					sendMessage(NetworkDIOPress);

				}
			}else if(type == ExtendedDevice.ExtendedDeviceType.Park){
				if(item != null){
					// For example, item "4" becomes "station4".
					item = "station" + item;
				}else{
					item = "";
				}
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
						|| DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
					deviceKey = "Device:" + extendedDeviceId;

				if(ExtendedDeviceHashMap.get(deviceKey)!= null || ExtendedDeviceHashMap.get(deviceKey+item)!=null){
					if(item.equals(""))
						item = "Park";

					ConcurrentHashMap<String, String> tmpMap = new ConcurrentHashMap<String, String>();
					if(parkEvent.get(deviceKey)!=null) 
						tmpMap = parkEvent.get(deviceKey);
					tmpMap.put("notify_"+item, "101");
					parkEvent.put(deviceKey, tmpMap);

					synchronized (notifyEvent) { notifyEvent.put(key, item); }
					sendMessage(ParkPress);

				}
			}else if(type == ExtendedDevice.ExtendedDeviceType.Door){
				// Door events are stored with code "1101" and the event time, under "reader" plus
				// the item, or under "Door" for the whole device. Here only CMS adds the "Device:"
				// prefix.
				TimeOutMsg msg = new TimeOutMsg();
				ConcurrentHashMap<String, TimeOutMsg> tmpMap = new ConcurrentHashMap<String, TimeOutMsg>();
				if(item != null)
					item = "reader"+item;
				else
					item = "Door";
				synchronized (notifyEvent) { notifyEvent.remove(key); }
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
					deviceKey = "Device:" + extendedDeviceId;
				if(accessEvent.get(deviceKey)!=null) 
					tmpMap = accessEvent.get(deviceKey);
				msg.code = "1101";
				// ts is unboxed here, so it must not be null.
				msg.time = ts;
				tmpMap.put(item, msg);
				accessEvent.put(deviceKey, tmpMap);

				sendMessage(AccessPress);
			}else if(type == ExtendedDevice.ExtendedDeviceType.LicensePlate){
				// initFilter index 7 gates plate events here; index 6 gates POS events below.
				if(initFilter[7]){
					TimeOutMsg msg = new TimeOutMsg();
					msg.time = ts;
					msg.code = "100";
					plateEvent.put(key, msg);
					Bundle b = new Bundle();
					b.putString("src", key);
					b.putString("code", "100");
					sendMessage(PlatePress,b);
				}else{
					notifacationEvent.remove(sourceType);
				}
			}
		}else if(sourceType.equals("POS")){
			if(initFilter[6]){
				TimeOutMsg msg = new TimeOutMsg();
				msg.time = ts;
				msg.code = "1108";
				posEvent.put(key, msg);
				Bundle b = new Bundle();
				b.putString("src", key);
				b.putString("code", "1108");
				sendMessage(POSEventChange,b);
			}else{
				notifacationEvent.remove(sourceType);
			}
		}


	}

	/**************************************************************
	 * Source to Source ID
	 **************************************************************/
	public String srcToSourceId(String src){
		// Examples: "Source:5,2" gives "5", "5,2" gives "5", and "Device:7" resolves to device 7's
		// source id. Anything else is returned unchanged. src must not be null.
		String sourceId = src;
		if(sourceId.contains("Source:")){
			sourceId = sourceId.replace("Source:","");
			if(sourceId.contains(","))
				sourceId = sourceId.split(",")[0];
		}else if(sourceId.contains("Device:")){
			sourceId = DataManager.getInstance().getDevice(sourceId.replace("Device:","")).getSourceId();
		}else if(sourceId.contains(",")){
			sourceId = sourceId.split(",")[0];
		}
		return sourceId;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		mapV2 = googleMap;
		mapV2.getUiSettings().setZoomControlsEnabled(false);
		if (mapV2.getUiSettings().isCompassEnabled()) {
			mapV2.getUiSettings().setCompassEnabled(false);
		}
		mapV2.getUiSettings().setMyLocationButtonEnabled(false);
		mapV2.getUiSettings().setIndoorLevelPickerEnabled(false);
		CloseSearchView(true);
		// 404 marks "no saved position", since no real latitude lies outside ±90. The camera moves
		// only when both saved values differ from it.
		Double latDouble = 404.0;
		Double lngDouble = 404.0;
		mapV2.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				// Returning true consumes the click, so the map skips its default behaviour and
				// only the permission check runs.
				G_MapPermissionsDispatcher.locationPermissionCheckWithCheck(G_Map.this);
				return true;
			}
		});

		mapV2.setOnMarkerClickListener(this);

		if(JUtil.checkGPSPermissions(G_Map.this)) {
			mapV2.setMyLocationEnabled(true);

			fusedLocationProviderClient =
					LocationServices.getFusedLocationProviderClient(G_Map.this);

			LocationRequest request = LocationRequest.create();
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			request.setInterval(20000);

			fusedLocationProviderClient.requestLocationUpdates(request, locationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					if (locationResult == null) {
						return;
					}
					// Each location overwrites latLng, so only the last non-null one in a batch is
					// kept.
					for (Location location : locationResult.getLocations()) {
						if (location != null) {
							double lat = location.getLatitude();
							double lng = location.getLongitude();
							latLng = new LatLng(lat, lng);
							if (!ismyplace) {
								ismyplace = true;
							}
						}
					}
				}
			}, null);

			// The saved position is read only when GPS permission is granted. A value that fails
			// to parse is ignored and keeps the sentinel, so the camera then stays where it is.
			try{
				latDouble = Double.parseDouble(sharedPreferences.getString("lastLat", "404"));
				lngDouble = Double.parseDouble(sharedPreferences.getString("lastLng", "404"));
			}catch(Exception e){}
		}

		// The zoom level defaults to 2 when none is saved.
		Float lastZoomLevel = sharedPreferences.getFloat("lastZoomLevel", (float) 2); 

		if(latDouble != 404.0 && lngDouble != 404.0)
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latDouble, lngDouble), lastZoomLevel));

		// A mapPage of 1 always proceeds. A value above 1 proceeds only once product info is
		// loaded. Any other value, including 0 and negatives, restarts the app.
		if(mapPage != 1 && (mapPage <= 1 || DataManager.getInstance().getProductInfo() == null))
			JUtil.restartApp(G_Map.this);
		else
			checkMapPage(mapPage);

		// Any earlier search marker is removed before a saved one is restored, so at most one
		// exists.
		if(searchMarker != null){
			searchMarker.remove();
			searchMarker = null;
		}

		if(sharedPreferences != null){
			// A saved search marker is restored only while the search box still holds text. Its
			// four keys are deleted so it is restored only once. The saved lat and lng strings
			// must parse, or this throws.
			if(!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
				if (searchAutoComplete.getText().length() > 0) {
					String searchMarkerTitle = sharedPreferences.getString("searchMarkerTitle", "");
					String searchMarkerType = sharedPreferences.getString("searchMarkerType", "");
					Double searchMarkerLat = Double.parseDouble(sharedPreferences.getString("searchMarkerLat", ""));
					Double searchMarkerLng = Double.parseDouble(sharedPreferences.getString("searchMarkerLng", ""));
					sharedPreferences.edit().remove("searchMarkerTitle").commit();
					sharedPreferences.edit().remove("searchMarkerLat").commit();
					sharedPreferences.edit().remove("searchMarkerLng").commit();
					sharedPreferences.edit().remove("searchMarkerType").commit();

					Message handlermsg = new Message();
					handlermsg.what = SearchMarkerSet;
					// The handler is given title, type and position before message 12 is sent,
					// because the message itself carries none of them.
					handler.setTitle(searchMarkerTitle);
					handler.setType(searchMarkerType);
					handler.setLatLng(new LatLng(searchMarkerLat, searchMarkerLng));
					handler.sendMessage(handlermsg);
				}
			}
		}
	}


	/**
	 * Handles the filter dialog's apply and back buttons; the eight flags in initFilter and
	 * newFilter are read by the same index here and in the dialog.
	 */
	public class FilterListener2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean newFilter2[] = new boolean[8];
			FragmentManager fm = G_Map.this.getFragmentManager();
			dialog = (MapFilterFragmentDialog) fm.findFragmentByTag("map_dialog");

			if (dialog != null) dialog.dismiss();

			if (v.getId() == R.id.apply) {
				newFilter2[0] = dialog.getFilterEnable()[0];
				newFilter2[1] = dialog.getFilterEnable()[1];
				newFilter2[2] = dialog.getFilterEnable()[2];
				newFilter2[3] = dialog.getFilterEnable()[3];
				newFilter2[4] = dialog.getFilterEnable()[4];
				newFilter2[5] = dialog.getFilterEnable()[5];

				Log.e("dev","dialog.getFilterEnable()[6]:"+dialog.getFilterEnable()[6]);
				Log.e("dev","dialog.getFilterEnable()[7]:"+dialog.getFilterEnable()[7]);

				newFilter2[6] = dialog.getFilterEnable()[6];
				newFilter2[7] = dialog.getFilterEnable()[7];

				initFilter[0] = newFilter2[0];
				initFilter[1] = newFilter2[1];
				initFilter[2] = newFilter2[2];
				initFilter[3] = newFilter2[3];
				initFilter[4] = newFilter2[4];
				initFilter[5] = newFilter2[5];
				initFilter[6] = newFilter2[6];
				initFilter[7] = newFilter2[7];

				// The map is cleared and redrawn only when at least one flag differs from the last
				// applied set, so applying an unchanged selection leaves the markers as they are.
				if (newFilter2[0] != newFilter[0] || newFilter2[1] != newFilter[1]
						|| newFilter2[2] != newFilter[2]
						|| newFilter2[3] != newFilter[3]
						|| newFilter2[4] != newFilter[4]
						|| newFilter2[5] != newFilter[5]
						|| newFilter2[6] != newFilter[6]
						|| newFilter2[7] != newFilter[7]) {

					// newFilter2 is a fresh array on every click, so after this newFilter and
					// initFilter do not share an array.
					newFilter = newFilter2;
					// clear() removes every marker from the map, so the marker maps below must be
					// emptied too before redrawing.
					mapV2.clear();

					// Page 1 uses only flags 3 and 4; page 3 uses the other six.
					if (mapPage == 1) {
						isSiteFilterEnable[3] = newFilter[3];
						isSiteFilterEnable[4] = newFilter[4];
						reMarkSiteOnMap();
					} else if (mapPage == 3) {
						isSiteFilterEnable[0] = newFilter[0];

						// With flag 0 off, the cached device elements and their markers are
						// dropped, not just hidden.
						if (!newFilter[0]) {
							DeviceHashMap.clear();
							deviceMarker.clear();
						}

						isSiteFilterEnable[1] = newFilter[1];
						isSiteFilterEnable[2] = newFilter[2];
						isSiteFilterEnable[5] = newFilter[5];
						isSiteFilterEnable[6] = newFilter[6];
						isSiteFilterEnable[7] = newFilter[7];

						pressMarker.clear();
						PlateMarker.clear();

						getOverViewToMap(DataManager.getInstance().getElementList());
						sendMessage(NetworkDIOPress);
						sendMessage(ParkPress);
						sendMessage(ParkTimeOutPress);
						sendMessage(AccessPress);
						sendMessage(PlatePress);
					}
				}
			}else if(v.getId() == R.id.back) {
				newFilter2[0] = newFilter[0];
				newFilter2[1] = newFilter[1];
				newFilter2[2] = newFilter[2];
				newFilter2[3] = newFilter[3];
				newFilter2[4] = newFilter[4];
				newFilter2[5] = newFilter[5];
				newFilter2[6] = newFilter[6];
				newFilter2[7] = newFilter[7];

				// Back copies newFilter element by element, so initFilter returns to the last
				// applied selection without aliasing it.
				initFilter = newFilter2;
			}
		}
	}

	void locationPermissionCheck() {

	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onNotifySuccess() {

	}

	@Override
	public void onNotifyFail() {

	}

	@Override
	public void onAlarmSuccess() {

	}

	@Override
	public void onAlarmFail() {

	}

	@Override
	public void onDialogFragmentReturnListener(String tag, Intent intent) {

		if (tag.equals(DialogFragmentManager.FragmentType.TvWallList.name())){
			Message message = new Message();
			message.what = cancelLoding;
			message.obj = true;
			handler.sendMessage(message);

			// Integer.parseInt throws NumberFormatException if the "mapPage" extra is missing or
			// not numeric.
			int checkPage = Integer.parseInt(intent.getStringExtra("mapPage"));

			// Only pages 1 and 2 are taken from the result; anything else falls back to page 3.
			if (checkPage > 0 && checkPage < 3){
				mapPage = checkPage;
				checkMapPage(mapPage);
			}else{
				// While mapPage is still -1, page 3 is only recorded and checkMapPage is not
				// called.
				if (mapPage != -1) {
					checkMapPage(3);
				} else {
					mapPage = 3;
				}
			}
		}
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
            boolean[] filter=new boolean[8];
            if(which==DialogInterface.BUTTON_POSITIVE){
                filter[0]=initFilter[0];
                filter[1]=initFilter[1];
                filter[2]=initFilter[2];
                filter[3]=initFilter[3];
                filter[4]=initFilter[4];
                filter[5]=initFilter[5];
                filter[6]=initFilter[6];
                filter[7]=initFilter[7];
                // The map is redrawn only when at least one of the eight flags differs. Confirming
                // an unchanged dialog does nothing.
                if(		filter[0]!=newFilter[0]||
                        filter[1]!=newFilter[1]||
                        filter[2]!=newFilter[2]||
                        filter[3]!=newFilter[3]||
                        filter[4]!=newFilter[4]||
                        filter[5]!=newFilter[5]||
                        filter[6]!=newFilter[6]||
                        filter[7]!=newFilter[7]
                        ){
                    newFilter=filter;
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
                        G_Map.this.sendMessage(NetworkDIOPress);
                        G_Map.this.sendMessage(ParkPress);
                        G_Map.this.sendMessage(ParkTimeOutPress);
                        G_Map.this.sendMessage(AccessPress);
                    }

                }
            }else if(which==DialogInterface.BUTTON_NEGATIVE){
                // Cancel resets the edited choices to the last applied ones.
                filter[0]=newFilter[0];
                filter[1]=newFilter[1];
                filter[2]=newFilter[2];
                filter[3]=newFilter[3];
                filter[4]=newFilter[4];
                filter[5]=newFilter[5];
                filter[6]=newFilter[6];
                filter[7]=newFilter[7];
                initFilter=filter;
            }
        }};
    /**
     * The public fields are inputs for particular message codes. Case 10 reads sourceId and
     * position, case 12 reads title, position and type, and case 14 reads sitesData. They must be
     * set before the message is sent. They are shared, so setting them again before an earlier
     * message is handled overwrites that message's input. Case 15 takes its site from the
     * message's obj into data.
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
                case SettingError:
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
                case GetMapData:
                    // Case 3 refreshes the site data, resets the search box and its saved text,
                    // and switches to page 2 on a cleared map.
                    updateData(DataManager.getInstance().getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                    searchAutoComplete.setText("");
                    searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0 , 0);
                    if(!sharedPreferences.getString("searchAutoComplete", "").equals("")){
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
                    Intent intent = new Intent(G_Map.this, GetModificationDataService.class);
                    startService(intent);
                    break;
                case Re_Mark_Site_On_Map:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    checkMapPage(mapPage);
                    canAction = true;
                    break;
                case getNextSiteLocation:
                    getNextSiteLocation();
                    break;
                case ChangeToLiveView:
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
                case GetSiteToMap:
                    // The rebuild holds GPSLock, so it does not interleave with other code
                    // synchronized on the same lock.
                    synchronized (GPSLock) {
                        getSiteToMap(sitesData);
                        reMarkSiteOnMap();
                    }
                    break;
                case closeKeyboard:
                    if (keyboardManager != null) {
                        keyboardManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
                    }
                    break;
                case DropDownList:
                    dropDownLaout.setVisibility(View.VISIBLE);
                    searchDropDownList.setVisibility(View.VISIBLE);
                    break;
                case ChangeSearchText:
                    searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);
                    searchAutoComplete.setText(AutoCompleteText);
                    break;
                case SearchMarkerSet:
                    addSearchMarkerIconOnMap(title, position, type, false);
                    break;
                case ClearnSearch:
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
                    if (!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
                        sharedPreferences.edit().remove("searchAutoComplete").commit();
                    }
                    // The title is checked as a marker for the whole group, so lat, lng and type
                    // are removed only when a title is stored.
                    if (!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
                        sharedPreferences.edit().remove("searchMarkerTitle").commit();
                        sharedPreferences.edit().remove("searchMarkerLat").commit();
                        sharedPreferences.edit().remove("searchMarkerLng").commit();
                        sharedPreferences.edit().remove("searchMarkerType").commit();
                    }
                    break;
                case DrawMark:
                    data = (SitesListData) msg.obj;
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
                case NetworkDIOPress:
                    // Turning the filter off only drops the stored marker references. Markers
                    // already drawn are not removed here.
                    if (initFilter[1]) {
                        pressEvent(networkEvent, null);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                case ParkPress:
                    if (initFilter[2]) {
                        pressEvent(parkEvent, null);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                case ParkTimeOutPress:
                    // The time-out events share flag 2 with parking events. When that flag is off,
                    // the pending time-outs themselves are discarded rather than the markers.
                    if (initFilter[2]) {
                        pressEvent(null, parkTimeOutEvent);
                    } else {
                        parkTimeOutEvent.clear();
                    }
                    break;
                case AccessPress:
                    if (initFilter[5]) {
                        pressEvent(null, accessEvent);
                    } else {
                        pressMarker.clear();
                    }
                    break;
                case NetworkDIOFilter:
                    // A new dialog is built each time from initFilter, which is the array
                    // FilterListener compares against newFilter.
                    mapFilterDialog=new MapFilterDialog(G_Map.this, filterListener2, String.valueOf(mapPage));
                    mapFilterDialog.setData(initFilter);
                    mapFilterDialog.show();
                    break;
                case SendToTVWall_Failed:
                    cancelLoading();
                    handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
                    break;
                case cancelLoding:
                    cancelLoading();
                    break;
                case CreateDialogFragment:
                    cancelLoading();
                    break;
                case DevcieEvent:
                    if (initFilter[0]) {
                        // Device events are drawn only while flag 0 is set.
                        drawDeviceEvent(devcieEvent, msg.getData().getString("src"), msg.getData().getBoolean("isNotify"));
                    }
                    break;
                case PressRemovie:
                    bundle = msg.getData();
                    // The marker is removed from the map and its entry is dropped, so the key
                    // cannot point at a removed marker. Unknown keys are ignored.
                    if (pressMarker != null && pressMarker.containsKey(bundle.getString("removieKey"))) {
                        pressMarker.get(bundle.getString("removieKey")).remove();
                        pressMarker.remove(bundle.getString("removieKey"));
                    }
                    break;
                case ChangePosition:
                    synchronized (GPSLock) {
                        bundle = msg.getData();
                        // The new position comes from the position field, not from the bundle.
                        // Only the state string is read from the message.
                        changeSourcePosition(sourceId, position, bundle.getString("PositionState"));
                    }
                    break;
                case SourceEventChange:
                    bundle = msg.getData();
                    // A missing "type" reads as null and a missing "removieEvent" reads as false.
                    drawSourceEvent(bundle.getString("src"), bundle.getString("type", null), bundle.getBoolean("isNotifyOn"), bundle.getBoolean("removieEvent", false));
                    break;
                case DevcieEventRemovie:
                    removeDeviceEvent(msg.getData().getString("DeviceRemoveKey"), msg.getData().getString("lossType"));
                    break;
                case AllNetworkEventChange:
                    bundle=msg.getData();
                    AllNetworkEventChange(bundle.getString("src"), bundle.getString("type"));
                    break;
                case ServerMarkerChange:
                    bundle=msg.getData();
                    ServerMarkerChange(bundle.getString("type"));
                    break;
                case DevciechangeIcon:
                    changeIcon(msg.getData().getString("lossType"), msg.getData().getString("src"));
                    break;
                case PlatePress:
                    // Plate events are shown only while flag 7 is set.
                    if (initFilter[7]) {
                        bundle=msg.getData();
                        PlateChangeIcon(bundle.getString("src"), bundle.getString("code"));
                    }
                    break;
                case NotifiyMsg:
                    bundle=msg.getData();
                    NotifiyMsgData(bundle.getString("src"),
                            bundle.getString("type"),
                            bundle.getLong("timeOutMsg"),
                            bundle.getString("lat"),
                            bundle.getString("lon"));
                    break;
                case POSEventChange:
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

	private class ViewHolder {
		TextView markName;
		ImageView markerIcon;
	}

	// Periodically expires stale event entries and asks the UI to update the affected markers.
	public class CheckIconTimeOut implements Runnable {

		public void run() {
			// The pass runs every 4 s and expires entries 5 s or older. An entry stamped at 0 s
			// that is checked at 4.9 s is kept, then expired at 8.9 s, so entries live up to about
			// 9 s.
			while (messageHandler.isRunning()) {
				try {
					Thread.sleep(4 * 1000);
				} catch (InterruptedException e1) {
					// An interrupt is only logged. The loop ends solely when messageHandler stops
					// running.
					e1.printStackTrace();
				}
				if (deviceTimeOutEvent != null) {
					for (String EventKey : deviceTimeOutEvent.keySet()) {
						ConcurrentHashMap<String, TimeOutMsg> TimeOutEvent = deviceTimeOutEvent.get(EventKey);
						String timeOutKey = "";
						Iterator<String> itTimeOutEvent = TimeOutEvent.keySet().iterator();
						long timeOutTime = 0;
						while (itTimeOutEvent.hasNext()) {
							timeOutKey = itTimeOutEvent.next();
							timeOutTime = TimeOutEvent.get(timeOutKey).time;
							// Expired entries are passed to changeEventlist with "off". This loop
							// does not remove them itself.
							if (System.currentTimeMillis() - timeOutTime >= timeOutMillis) {
								changeEventlist(EventKey, timeOutKey, "off", true);
							}
						}
					}
				}

				if (parkTimeOutEvent != null) {
					for (String key : parkTimeOutEvent.keySet()) {
						ConcurrentHashMap<String, TimeOutMsg> TimeOutEvent = parkTimeOutEvent.get(key);
						String timeOutKey = "";
						Iterator<String> itTimeOutEvent = TimeOutEvent.keySet().iterator();
						long timeOutTime = 0;
						while (itTimeOutEvent.hasNext()) {
							timeOutKey = itTimeOutEvent.next();
							timeOutTime = TimeOutEvent.get(timeOutKey).time;
							if (System.currentTimeMillis() - timeOutTime >= timeOutMillis) {
								// Removing from a ConcurrentHashMap while iterating its key set
								// does not throw. The iterator is weakly consistent.
								parkTimeOutEvent.get(key).remove(timeOutKey);
								// A per-entry marker is keyed by outer key + inner key, for
								// example "A" + "7" gives "A7". The bare outer key names the group
								// marker.
								if (pressMarker.get(key + timeOutKey) != null) {
									Bundle bundle = new Bundle();
									bundle.putString("removieKey", key + timeOutKey);
									sendMessage(PressRemovie, bundle);
								}
							}
							// This runs after each inner key. Once the map is empty, removal of
							// the group marker is requested.
							if (parkTimeOutEvent.get(key).size() == 0) {
								if (pressMarker.get(key) != null) {
									Bundle bundle = new Bundle();
									bundle.putString("removieKey", key);
									sendMessage(PressRemovie, bundle);
								}
							}
						}
					}
				}
				if (accessEvent != null) {
					for (String EventKey : accessEvent.keySet()) {
						ConcurrentHashMap<String, TimeOutMsg> TimeOutEvent = accessEvent.get(EventKey);
						String AccessKey = "";
						Iterator<String> itTimeOutEvent = TimeOutEvent.keySet().iterator();
						long timeOutTime = 0;
						String currentAPStatus = null;
						// The "status" entry holds the access point's current status in its code
						// field. It is not an event of its own.
						if (TimeOutEvent.get("status") != null) {
							currentAPStatus = TimeOutEvent.get("status").code;
						}
						while (itTimeOutEvent.hasNext()) {
							AccessKey = itTimeOutEvent.next();
							timeOutTime = TimeOutEvent.get(AccessKey).time;
							// && binds tighter than ||, so this reads (status is "1005" or "1003"
							// and the key is not "status") or (no status and the entry is 5 s
							// old). Under those two codes every non-status entry is dropped at
							// once, whatever its age. Under any other status code nothing expires
							// here.
							if ((currentAPStatus != null && (currentAPStatus.equals("1005") || currentAPStatus.equals("1003")) && !AccessKey.equals("status"))
									|| currentAPStatus == null && System.currentTimeMillis() - timeOutTime >= timeOutMillis) {

								accessEvent.get(EventKey).remove(AccessKey);
								if (pressMarker.get(EventKey + AccessKey) != null) {
									Bundle bundle = new Bundle();
									bundle.putString("removieKey", EventKey + AccessKey);
									sendMessage(PressRemovie, bundle);
								}
							}
						}
						// Under status "1005" or "1003" the group marker removal is requested on
						// every pass, even when pressMarker holds no marker for it. Without a
						// status entry it is requested only once the map is empty and the marker
						// exists.
						if (currentAPStatus != null && (currentAPStatus.equals("1005") || currentAPStatus.equals("1003")) || currentAPStatus == null && accessEvent.get(EventKey).size() == 0 && pressMarker.get(EventKey) != null) {
							Bundle bundle = new Bundle();
							bundle.putString("removieKey", EventKey);
							sendMessage(PressRemovie, bundle);
						}
					}
					Thread.yield();
				}

				if (posEvent != null) {
					for (String key : posEvent.keySet()) {
						TimeOutMsg t = posEvent.get(key);
						// Codes "1002" and "1003" never time out here. Other entries stay in
						// posEvent, so message 27 repeats on every pass until their time or code
						// changes.
						if (System.currentTimeMillis() - t.time >= timeOutMillis && !t.code.equals("1002") && !t.code.equals("1003")) {
							Bundle bundle = new Bundle();
							bundle.putString("src", key);
							bundle.putString("code", "0000");
							sendMessage(POSEventChange, bundle);
						}
					}
				}
				if (plateEvent != null) {
					for (String key : plateEvent.keySet()) {
						TimeOutMsg t = plateEvent.get(key);
						// Plate codes "4" and "5" never time out. The others re-send message 32 on
						// each pass while the entry stays unchanged.
						if (System.currentTimeMillis() - t.time >= timeOutMillis && !t.code.equals("4") && !t.code.equals("5")) {
							Bundle bundle = new Bundle();
							bundle.putString("src", key);
							bundle.putString("code", "0000");
							sendMessage(PlatePress, bundle);
						}
					}
				}
				if (notifacationEvent != null) {
					for (String notify : notifacationEvent.keySet()) {
						ConcurrentHashMap<String, TimeOutMsg> TimeOutEvent = notifacationEvent.get(notify);
						String Key = "";
						Iterator<String> itTimeOutEvent = TimeOutEvent.keySet().iterator();
						long timeOutTime = 0;
						while (itTimeOutEvent.hasNext()) {
							Key = itTimeOutEvent.next();
							timeOutTime = TimeOutEvent.get(Key).time;
							if (System.currentTimeMillis() - timeOutTime >= timeOutMillis) {
								if (notify.equals("Camera")) {
									String DeviceRemoveKey;
									// CMS and BKS servers key devices as "Device:" + id. Other
									// products use the bare id.
									if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
										DeviceRemoveKey = "Device:" + Key;
									} else {
										DeviceRemoveKey = Key;
									}
									// Camera removal is requested only when the device has no
									// pending device events. recordStatus is checked before
									// VideoLoss. When neither is true, no lossType is set.
									if (devcieEvent.get(DeviceRemoveKey) == null || devcieEvent.get(DeviceRemoveKey).size() == 0) {
										Bundle bundle = new Bundle();
										bundle.putString("DeviceRemoveKey", DeviceRemoveKey);
										if (recordStatus.get(DeviceRemoveKey) != null && recordStatus.get(DeviceRemoveKey)) {
											bundle.putString("lossType", "NetworkLoss");
										} else if (VideoLoss.get(DeviceRemoveKey) != null && VideoLoss.get(DeviceRemoveKey)) {
											bundle.putString("lossType", "VideoLoss");
										}
										sendMessage(DevcieEventRemovie, bundle);
									}
									// The camera entry is dropped whether or not the message was
									// sent.
									notifacationEvent.get("Camera").remove(Key);
								} else if (notify.equals("Source")) {
									notifacationEvent.get("Source").remove(Key);
									if (SourceMarker.get(Key) != null) {
										Bundle bundle = new Bundle();
										bundle.putString("src", Key);
										if (SourceEvent != null) {
											// "DiskAvailable" and "NetworkRecovery" are never sent
											// as the type. The bundle then carries no "type" key.
											if (SourceEvent.get(Key) != null && !SourceEvent.get(Key).equals("DiskAvailable") && !SourceEvent.get(Key).equals("NetworkRecovery"))
												bundle.putString("type", SourceEvent.get(Key));
										}
										bundle.putBoolean("isNotifyOn", false);
										bundle.putBoolean("removieEvent", true);
										sendMessage(SourceEventChange, bundle);
									}
								} else if (notify.equals("ExtendedDevice")) {

									String sensorName;
									synchronized (notifyEvent) { sensorName = notifyEvent.get(Key); }
									String eventKey;
									String source;
									// Key is either "source" or "source,event". For example,
									// "cam1,door" gives source "cam1" and event "door". Parts
									// after a second comma are ignored.
									if (!Key.contains(",")) {
										source = Key;
										eventKey = null;
									} else {
										String[] parm = Key.split(",");
										source = parm[0];
										eventKey = parm[1];
									}
									if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
										source = "Device:" + source;
									}
									if (ExtendedDeviceHashMap.get(source + sensorName) != null || ExtendedDeviceHashMap.get(source) != null) {
										// Sensor names are matched by substring, and the
										// input/output/NetworkDIO test comes first. A name
										// matching both groups is therefore treated as network.
										// Either branch stores status "102" under "notify_" +
										// sensorName.
										if (sensorName != null && (sensorName.contains("input") || sensorName.contains("output") || sensorName.contains("NetworkDIO"))) {
											if (networkEvent.get(source) == null) {
												ConcurrentHashMap<String, String> events = new ConcurrentHashMap<String, String>();
												events.put("notify_" + sensorName, "102");
												networkEvent.put(source, events);
											} else {
												ConcurrentHashMap<String, String> events = networkEvent.get(source);
												events.put("notify_" + sensorName, "102");
												networkEvent.put(source, events);
											}
											TimeOutEvent.remove(Key);
											synchronized (notifyEvent) { notifyEvent.remove(Key); }
											sendMessage(NetworkDIOPress);
										} else if (sensorName != null && (sensorName.contains("station") || sensorName.contains("Park"))) {
											if (parkEvent.get(source) == null) {
												ConcurrentHashMap<String, String> events = new ConcurrentHashMap<String, String>();
												events.put("notify_" + sensorName, "102");
												parkEvent.put(source, events);
											} else {
												ConcurrentHashMap<String, String> events = parkEvent.get(source);
												events.put("notify_" + sensorName, "102");
												parkEvent.put(source, events);
											}
											TimeOutEvent.remove(Key);
											synchronized (notifyEvent) { notifyEvent.remove(Key); }
											sendMessage(ParkPress);
										} else {
											TimeOutEvent.remove(Key);
										}
									}

									// TimeOutEvent is this same "ExtendedDevice" map, so this also
									// drops entries that matched no marker or sensor type.
									notifacationEvent.get("ExtendedDevice").remove(Key);
								} else if (notify.equals("Notify")) {
									// The marker leaves both the map and NotifiyMarker. The
									// "Notify" timeout entry itself stays.
									if (NotifiyMarker.get(Key) != null) {
										NotifiyMarker.get(Key).remove();
										NotifiyMarker.remove(Key);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public class MyAdapter extends BaseAdapter implements Filterable {
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Only node, name and type are copied. markKey and index keep their defaults, null and
			// 0.
			MarkerData copy = new MarkerData();
			copy.node = data.get(position).node;
			copy.name = data.get(position).name;
			copy.type = data.get(position).type;
			return copy;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.google_map_serach_list_item, null);
				holder = new ViewHolder();
				holder.markName = (TextView) convertView.findViewById(R.id.ServerNameCellTitleStr);
				holder.markerIcon = (ImageView) convertView.findViewById(R.id.SiteTypeImg);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.markName.setText(data.get(position).name + "　");
			int imgRes = MapIcon.getInstance().googleMapSearchListIcon(data.get(position).type);
			holder.markerIcon.setImageResource(imgRes);
			JUtil.setTextEllipsizeToEnd(holder.markName);

			// Returning false leaves the touch to the list, so item clicks still fire after the
			// keyboard closes.
			convertView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (keyboardManager != null) {
							if (keyboardManager.isActive()) {
								sendMessageCloseKeyboard();
							}
						}
					}
					return false;
				}
			});
			
			return convertView;
		}

		private ArrayList<MarkerData> data;
		private ArrayList<MarkerData> filterData;
		private Context context;

		public MyAdapter(Context context, ArrayList<MarkerData> data) {
			super();
			this.data = data;
			this.context = context;
		}

		@Override
		public Filter getFilter() {
			return new MyFilter();
		}

		private class MyFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// The first filter call snapshots the list this adapter was built with. Later
				// filters always search that snapshot, while data is swapped for each result list.
				if (filterData == null) {
					filterData = new ArrayList<MarkerData>(data);
				}
				if (constraint == null || constraint.length() == 0) {
					// no filter: keep every entry
					ArrayList<MarkerData> filteredData = new ArrayList<MarkerData>();
					for (int i = 0; i < filterData.size(); i++) {
						filteredData.add(filterData.get(i));
					}
					filterResults.values = filteredData;
					filterResults.count = filteredData.size();
				} else {
					ArrayList<MarkerData> filteredData = new ArrayList<MarkerData>();

					// Names are matched case-insensitively by substring. "gate" matches "North
					// Gate 2". Null entries are skipped.
					String constraintStr = constraint.toString().toLowerCase();
					for (int i = 0; i < filterData.size(); i++) {

						MarkerData data = filterData.get(i);
						if (data != null) {
							String dataStr = data.name;
							int nameCount = dataStr.split(" ").length;
							dataStr = dataStr.toLowerCase();
							int indexOf = dataStr.indexOf(constraintStr);
							if (indexOf != -1) {
								filteredData.add(filterData.get(i));
							}
						}
					}
					filterResults.values = filteredData;
					filterResults.count = filteredData.size();

				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// The drop-down is only made visible while the search view is showing. An empty
				// result hides it and invalidates the list.
				if (filterResults.count > 0) {
					if (search_view.getVisibility() == View.VISIBLE) {
						if (searchDropDownList.getVisibility() == View.INVISIBLE) {
							searchDropDownList.setVisibility(View.VISIBLE);
						}
						if (dropDownLaout.getVisibility() == View.INVISIBLE) {
							dropDownLaout.setVisibility(View.VISIBLE);
						}
					}
					dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
					filterResultSize = filterResults.count;
					data = (ArrayList<MarkerData>) filterResults.values;
					notifyDataSetChanged();
				} else {
					filterResultSize = 0;
					dropDownLaout.setBackgroundColor(Color.TRANSPARENT);
					dropDownLaout.setVisibility(View.INVISIBLE);
					data = (ArrayList<MarkerData>) filterResults.values;
					notifyDataSetInvalidated();
				}
			}
		}

	}

}
