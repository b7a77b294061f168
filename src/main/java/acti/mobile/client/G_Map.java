package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.site.DeviceConnectionHandler;
import acti.mobile.client.site.LoginConnection;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.MapFilterDialog;
import acti.tool.view.MapFilterFragmentDialog;
import acti.xml.action.XmlHandler;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class G_Map extends JActivity implements View.OnClickListener,OnActionFinishedListener,GoogleMap.OnMarkerClickListener,
        OnActionItemClickListener, AdapterView.OnItemClickListener,View.OnTouchListener,View.OnKeyListener,TextWatcher,GlobalMenuListListener,LocationListener,
        GoogleMap.OnMyLocationChangeListener,NotificationSendedListener,OnMapReadyCallback,DialogFragmentReturnListener
{
    /**
     * Static, so one handler outlives each activity instance. It is created only once, and
     * setBaseView at each onCreate rebinds it to the current activity.
     */
    private static DeviceConnectionHandler mDeviceConnectionHandler;
    private static final long timeOutSecond = 5000L;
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
    private ImageView tIcon;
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
    private boolean havePlayServices = false;
    private String PositionState;
    private String NorthOrSouth;
    private String EastOrWest;
    private double anchor;
    private boolean isFinish = false;
    private boolean isToLiveView = false;
    private List<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
    private MyAdapter Adapter;
    private Object cEventList;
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

    private boolean isAccessEvent = false;

    private String noGPSDataKey;
    private Iterator<String> noGPSDataKeySet;
    private boolean getNoGPSData = false;
    private int num = 0;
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
        search_view = (View)findViewById(R.id.map_search_view);
        search_view_bg = (View)findViewById(R.id.search_listview_bg);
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

}
