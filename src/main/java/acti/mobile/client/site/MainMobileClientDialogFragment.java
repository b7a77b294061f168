/*
 * Shows the sites stored in a local SQLite table as a swipeable list, and lets the user add, edit,
 * delete and sort them and log in to one by tapping it. Login work goes to LoginConnection, which
 * is given this fragment's MyHandler; handleMessage turns each result code into a dialog or into
 * the next screen (view selection, detail view or cloud project). On first launch,
 * onFirstTimeLaunched works out how display rotations map to screen orientations before initShow
 * builds the views. Deleting a site that receives notifications may first send an unsubscribe
 * request through XmlHandler; onFinished passes the outcome to the same handler, which then
 * deletes the row. prepareData is the single reload path: it rebuilds allSitesListData and a new
 * adapter after every add, edit, delete, sort change or accepted activity result.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
import acti.com.util.DeleteMeassgeDialog;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.NotificationMessage;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.VideoServer;
import acti.mobile.client.CloudProject;
import acti.mobile.client.G_Map;
import acti.mobile.client.GetModificationDataService;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.Adapter.SiteAdapter;
import acti.tool.EventMessage;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.NotificationMsgDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.RecyclerViewOnItemClickListener;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.sort.Sort;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.UnsubscribeAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zendeza.data.UrlManager;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;

/**
 * One instance serves as the click listener for the header buttons, the delete confirmation, the
 * global menu, XML action completion, row taps and swipe-menu taps. The two onClick and two
 * onItemClick overloads are told apart only by their parameter types.
 */
public class MainMobileClientDialogFragment extends CommonFragment implements View.OnClickListener,
        GlobalMenuListListener, OnActionFinishedListener, android.content.DialogInterface.OnClickListener, RecyclerViewOnItemClickListener, OnItemMenuClickListener{

    /**
     * Values of msg.what handled in MyHandler.handleMessage. UnsubscribeSuccessed and
     * UnsubscribeFailed are posted by onFinished in this class. handleMessage also switches on the
     * literal values 400 and 401, so these constants must stay distinct from them.
     */
    private final int SettingError = 0;
    private final int ChangeToViewSelection = 1;
    private final int ChangeToLiveView = 2;
    private final int UnsubscribeSuccessed = 3;
    private final int UnsubscribeFailed = 4;
    private final int NO_UNIT_TYPE = 5;
    private final int ChangeToCloudProject = 6;
    private final int DeviceConnectedFail = 7;
    private Context mContext;
    private TextView siteManagerTitle;
    private TextView tips_tx;
    private ImageView addSiteBtn;
    private ImageView back;
    private ImageView menu;
    private ImageView MapModeSwitch;
    private GlobalMenuList mGlobalMenuList;
    private SwipeRecyclerView mSwipeRecyclerView;
    private RelativeLayout infoBtn_container;
    /**
     * Kept across recreation through the activity intent: onSaveState puts it there as a
     * Serializable extra and onRestoreState reads it back. initShow creates a new connection only
     * when this is still null.
     */
    public LoginConnection loginConn;
    /**
     * The row picked for edit or delete. It is static, so it is shared by every instance of the
     * fragment; onClick(DialogInterface, int) reads it to decide how to delete.
     */
    static SitesListData siteData;
    private XmlHandler mXmlHandler;
    /**
     * Row count from the last query. addSiteEvent refuses to add a site once this reaches 256 and
     * passes it on as DB_SIZE.
     */
    private int dataCount;
    /**
     * Site to delete once the unsubscribe request succeeds; handleMessage reads it on
     * UnsubscribeSuccessed.
     */
    private String mDeleteSiteID;
    /**
     * index and top are read from the saved state in onRestoreState; One_Cell_Hight sets the
     * minimum row height in MyAdapter.getView.
     */
    private int top, index, One_Cell_Hight;
    /**
     * 1 while in manage-site mode (editSiteEvent) and 0 otherwise; initShow starts it from the
     * "currentStatus" intent extra. In mode 1 the add button skips the double-click guard in
     * onClick.
     */
    private byte mCurrentStatus;
    private String versionName;
    private SharedPreferences settings;
    /**
     * Set by each of the three orientation blocks in onFirstTimeLaunched; initShow runs only when
     * it is true.
     */
    private boolean mIsInitOrientation;
    /**
     * Created in initShow, which runs from a lifecycle callback, so its messages are handled on
     * that thread's looper and can touch views.
     */
    private MyHandler handler;
    private Handler mHandler = new Handler();
    private SiteDBHelper mSiteDBHelper;
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
    /**
     * Static, so it is created once and reused by later fragment instances; initShow points its
     * base view at the current fragment each time.
     */
    public static DeviceConnectionHandler mDeviceConnectionHandler;
    Configuration configuration;
    /**
     * Rows in display order. Adapter positions and swipe-menu positions index into this list,
     * which is why prepareData builds a new adapter every time it refills it.
     */
    private ArrayList<SitesListData> allSitesListData = new ArrayList<SitesListData>();

    /**
     * Time of the last click isFastDoubleClick accepted; 0 means no click has been accepted yet.
     */
    private long lastClickTime = 0;
    /**
     * Row matched to the incoming notification in prepareData, or -1 when none matched.
     */
    private int notifyItemIndex = -1;

    /**
     * Preferences file "Site_SortMode"; key "SortMode" holds the sort choice that prepareData
     * applies.
     */
    private SharedPreferences sortModeSetting;
    /**
     * Pending choice in the sort dialog; it is written to preferences only when OK is pressed.
     */
    private int choiceSortMode = 0;

    private SiteAdapter mSiteAdapter;

    /**
     * Bridge of the last swipe menu used for edit or delete.
     */
    private SwipeMenuBridge mMenuBridge;

    public MainMobileClientDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Views are only inflated here; initShow looks them up later through findViewById.
        return inflater.inflate(R.layout.activity_main_mobile_client, container, false);
    }

    // If you need context to do anything then save it into your member variable in this callback
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both fields are assigned before the superclass callback runs, so any code it triggers
        // already sees them; onFirstTimeLaunched and initShow depend on them.
        mContext = getActivity();
        settings = mContext.getSharedPreferences("Acti_Push_Video_Camera_Setting", Context.MODE_PRIVATE);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onFirstTimeLaunched() {
        super.onFirstTimeLaunched();

        configuration = getResources().getConfiguration(); //獲取設置的配置信息
        mIsInitOrientation = false;

        // First run: on API 30 and later the stored portrait value is ROTATION_0; on older
        // versions it is the current rotation of the default display. After that the activity is
        // asked for landscape.
        if (!settings.contains("SCREEN_ORIENTATION_PORTRAIT")) {
            SharedPreferences.Editor editor = settings.edit();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                editor.putInt("SCREEN_ORIENTATION_PORTRAIT", Surface.ROTATION_0);
            } else {
                editor.putInt("SCREEN_ORIENTATION_PORTRAIT", ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation());
            }
            editor.apply();

            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mIsInitOrientation = true;
            Log.e("peter", "SCREEN_ORIENTATION_LANDSCAPE");
        }

        // Store the other three orientations as quarter turns from the portrait value. The
        // display still has its old rotation here, as the landscape request applies later.
        if (!settings.contains("SCREEN_ORIENTATION_LANDSCAPE")) {
            int portraitRotation = settings.getInt("SCREEN_ORIENTATION_PORTRAIT", Surface.ROTATION_0);
            int currentRotation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                currentRotation = mContext.getDisplay().getRotation();
            } else {
                currentRotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
            }
            // Example: portrait 3 gives reverse portrait (3 + 2) % 4 = 1.
            int tmpReversePortraitValue = (portraitRotation + 2) % 4;
            int currentReverseRotation = (currentRotation + 2) % 4;

            SharedPreferences.Editor editor = settings.edit();
            // Example with portrait 0: landscape 1, reverse portrait 2, reverse landscape 3.
            // commit writes synchronously, and the block below reads these keys straight away.
            editor.putInt("SCREEN_ORIENTATION_LANDSCAPE", (portraitRotation + 1) % 4);
            editor.putInt("SCREEN_ORIENTATION_REVERSE_PORTRAIT", tmpReversePortraitValue);
            editor.putInt("SCREEN_ORIENTATION_REVERSE_LANDSCAPE", (portraitRotation + 3) % 4);
            editor.commit();

            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            mIsInitOrientation = true;
            Log.e("peter", "SCREEN_ORIENTATION_USER");
        }

        // The two blocks above write whichever key is missing, so both keys exist here and this
        // block runs on every first launch. That also means mIsInitOrientation ends up true.
        if (settings.contains("SCREEN_ORIENTATION_PORTRAIT") && settings.contains("SCREEN_ORIENTATION_LANDSCAPE")) {
            int tmpPortraitValue = settings.getInt("SCREEN_ORIENTATION_PORTRAIT", Surface.ROTATION_0);
            int tmpLandscapeValue = settings.getInt("SCREEN_ORIENTATION_LANDSCAPE", Surface.ROTATION_0);
            int tmpReversePortraitValue = (tmpPortraitValue + 2) % 4;
            // Example: landscape 2 gives reverse landscape 0.
            int tmpReverseLandscapeValue = (tmpLandscapeValue + 2) % 4;

            /*讓Rotation跟Orientation取一樣的0,1,2,3*/
            int[] rotationToOrientation = new int[4];
            // Each orientation is written at its rotation index. Because the stored values are
            // portrait plus 0 to 3 quarter turns mod 4, all four indices differ. Example: portrait
            // 0 gives the array [PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE].
            rotationToOrientation[tmpPortraitValue] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            rotationToOrientation[tmpLandscapeValue] = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            rotationToOrientation[tmpReversePortraitValue] = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            rotationToOrientation[tmpReverseLandscapeValue] = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            DataManager.getInstance().setRotationToOrientation(rotationToOrientation);

            // Requests the orientation of the current configuration; the USER request that follows
            // is the last call, so USER mode is what remains.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            Log.e("peter", "XXXXSCREEN_ORIENTATION_USER");

            mIsInitOrientation = true;
        }

        // Always reached, because the third block above always runs (see its comment).
        if (mIsInitOrientation) {
            initShow();
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        super.onRestoreState(savedInstanceState);

        index = savedInstanceState.getInt("mainListViewIndex");
        top = savedInstanceState.getInt("mainListViewLvtop");

        loginConn = (LoginConnection) getActivity().getIntent().getSerializableExtra("LoginConnection");

        initShow();
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
        super.onSaveState(outState);

        getActivity().getIntent().putExtra("LoginConnection", loginConn);

    }

    /**
     * Builds the screen in dependency order: database helpers before createSiteTable and
     * prepareData, views before initRecyclerView and adjustBtn, the handler before it is given to
     * loginConn, and sortModeSetting before prepareData reads it.
     */
    private void initShow() {
        mSiteDBHelper = new SiteDBHelper(mContext);
        mDeviceHasGPSDBHelper = new DeviceHasGPSDBHelper(mContext);
        mXmlHandler = new XmlHandler();
        back = (ImageView) findViewById(R.id.back);
        addSiteBtn = (ImageView) findViewById(R.id.channel_preview_search);
        MapModeSwitch = (ImageView) findViewById(R.id.channel_preview_switch);
        menu = (ImageView) findViewById(R.id.global_menu);
        siteManagerTitle = (TextView) findViewById(R.id.title);
        tips_tx = (TextView) findViewById(R.id.tips_tx);
        infoBtn_container = (RelativeLayout)findViewById(R.id.title_frame);

        mSwipeRecyclerView = (SwipeRecyclerView) findViewById(R.id.main_recyclerview);

        back.setVisibility(View.INVISIBLE);
        addSiteBtn.setBackgroundResource(R.drawable.ic_global_menu_add);
        MapModeSwitch.setBackgroundResource(R.drawable.ic_global_menu_switch_mode);
        siteManagerTitle.setText(R.string.SitesLoginStr);

        initRecyclerView();

        // Defaults to 0, which is normal login mode, when the intent has no such extra.
        mCurrentStatus = getActivity().getIntent().getByteExtra("currentStatus", (byte) 0);
        adjustBtn(true);

        // Creates the tables before prepareData's first query.
        createSiteTable();

        versionName = JUtil.getVersionName(mContext);

        handler = new MyHandler();

        if(loginConn == null)
            loginConn = new LoginConnection(LoginConnection.ActivityMode.MainMobileClientActivity);

        loginConn.setHandler(handler);
        loginConn.setDBHelper(mSiteDBHelper, mDeviceHasGPSDBHelper);

        // Created only while the static field is null; later instances reuse it.
        if (mDeviceConnectionHandler == null)
            mDeviceConnectionHandler = new DeviceConnectionHandler(mContext);

        // Registers this fragment as the static listener on the delete dialog class;
        // onClick(DialogInterface, int) below carries out the deletion.
        DeleteMeassgeDialog.setOnClickListener(this);

        mDeviceConnectionHandler.setBaseView(this);
        loginConn.setDeviceConnectionHandler(mDeviceConnectionHandler);

        // Has to be set before prepareData, which reads "SortMode" from it.
        sortModeSetting = getActivity().getSharedPreferences("Site_SortMode", Context.MODE_PRIVATE);

        prepareData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Closes the popup menu before the configuration change is applied.
        if(mGlobalMenuList != null)
            mGlobalMenuList.dismiss();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClickListener(Object o, int position) {
        if(loginConn.isRunning())
            return;

        if(mDeviceConnectionHandler.isRunning())
            return;

        DataManager.getInstance().init();
        NotificationHandler.getInstance().init(mContext);
        SitesListData sitesListData = allSitesListData.get(position);
        setOnItemClickIndex(position);
        DataManager.getInstance().setSitesListData(sitesListData);
        // The server type comes from the stored type_id, which updateData writes as
        // "<typeId>/<isLocal>".
        ProductInfo.ServerType mServerType = ProductInfo.ServerType.getType(sitesListData.type_id);
        NotificationHandler.getInstance().init(mContext);
        Intent serviceIntent = new Intent(mContext, GetModificationDataService.class);
        mContext.stopService(serviceIntent);
        switch (mServerType) {
            case VideoServer:
            case Device:
            case Cam:
            case Onvif:
                // A video server needs its stored name, channel count and selected channel placed
                // in DataManager before the login starts.
                if (mServerType == ProductInfo.ServerType.VideoServer) {
                    SiteDBHelper siteDBHelper = new SiteDBHelper(mContext);
                    Cursor deviceServerlist = siteDBHelper.selectWithJoin(sitesListData.SITE_ID);
                    VideoServer videoServer = new VideoServer();
                    // If the join returns no row, an empty VideoServer with default fields is
                    // stored.
                    if (deviceServerlist.getCount() > 0) {
                        deviceServerlist.moveToPosition(0);
                        videoServer.name = deviceServerlist.getString(deviceServerlist.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[1]));
                        // Channel values are stored as strings; Integer.valueOf throws
                        // NumberFormatException if one is not numeric.
                        videoServer.channels = Integer.valueOf(deviceServerlist.getString(deviceServerlist.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[2])));
                        videoServer.selectedChannel = Integer.valueOf(deviceServerlist.getString(deviceServerlist.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3])));
                    }
                    deviceServerlist.close();
                    siteDBHelper.close();
                    DataManager.getInstance().setVideoServer(videoServer);
                }
                // Unlike the other cases, this group starts without showing the cancelable loading
                // dialog.
                loginConn.setParameter(mServerType, sitesListData);
                loginConn.startCamSystemInfoAction();
                break;

            case ZNR:
                startLoading();
                loginConn.setParameter(mServerType, sitesListData);
                loginConn.startZNRDeviceInfoAction();
                break;

            case MediaServer:
            case ENR:
            case NVR:
            case CMS:
                startLoading();
                loginConn.setParameter(mServerType, sitesListData);
                loginConn.startProductionInfoAction();
                break;

            case Cloud:
                startLoading();
                loginConn.setParameter(mServerType, sitesListData);
                loginConn.startCloudInfoAction();
                break;

            // Any other type takes the same production-info path as the recorders.
            default:
                startLoading();
                loginConn.setParameter(mServerType, sitesListData);
                loginConn.startProductionInfoAction();
                break;
        }
    }

    @Override
    public void onItemClick(SwipeMenuBridge menuBridge, int position) {
        Log.e("peter","menuBridge.getPosition()" + menuBridge.getPosition());
        switch (menuBridge.getPosition()){
            case 0:
                //edit
                siteData = allSitesListData.get(position);
                editItem(siteData);
                menuBridge.closeMenu();
                mMenuBridge = menuBridge;
                break;

            case 1:
                //delete
                siteData = allSitesListData.get(position);
                delectDialog(siteData, menuBridge);
                mMenuBridge = menuBridge;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        OnvifDeviceModel.newInstance();

        if (!DataManager.isInstanceNull()) {
            boolean[] newList = DataManager.getInstance().getSiteFilter();
            newList[0] = true;//default showing all the item
            newList[1] = true;
            newList[2] = true;
            DataManager.getInstance().setSiteFilter(newList);

            boolean[] siteFilter = DataManager.getInstance().getBaiduSiteFilter();
            siteFilter[0] = true;//default showing all the item
            siteFilter[1] = true;
            siteFilter[2] = true;
            DataManager.getInstance().setBaiduSiteFilter(siteFilter);
        }

        if(allSitesListData.size() == 0){
            prepareData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mGlobalMenuList != null)
            mGlobalMenuList.dismiss();
    }

    /**
     * Refreshes dataCount from a full query without rebuilding the list.
     */
    public void adjustTotalPage() {

        Cursor cur = mSiteDBHelper.selectAll();
        dataCount = cur.getCount();

        cur.close();
    }

    /**
     * Reloads all sites. LastToOld is served by a descending query and every other mode by the
     * ascending one. AtoZ and ZtoA are sorted afterwards over the inclusive range 0 to size - 1.
     * Each call creates a new global menu, whose last argument tells whether any site exists, and
     * a new adapter.
     */
    public void prepareData() {
        allSitesListData.clear();
        int choice = sortModeSetting.getInt("SortMode", 0);
        Cursor deviceServerlist;
        if (Sort.SortMode.getStatus(choice) == Sort.SortMode.LastToOld)
            deviceServerlist = mSiteDBHelper.selectAll_DESC();
        else
            deviceServerlist = mSiteDBHelper.selectAll();
        dataCount = deviceServerlist.getCount();
        Log.e("peter", "dataCount:" + dataCount);

        // Empty table: the adapter gets the empty list and the tip text is shown. The cursor is
        // still closed at the end.
        if (dataCount == 0) {
            mGlobalMenuList = GlobalMenuFactory.getInstance().createLoginMenu(mContext, this, false);
            mSiteAdapter = new SiteAdapter(mContext, ((Activity) mContext).getLayoutInflater(), allSitesListData);
            mSiteAdapter.setRecyclerViewOnItemClickListener(this);
            mSwipeRecyclerView.setAdapter(mSiteAdapter);

            tips_tx.setVisibility(View.VISIBLE);
        } else {
            tips_tx.setVisibility(View.GONE);
            mGlobalMenuList = GlobalMenuFactory.getInstance().createLoginMenu(mContext, this, true);
            for (int i = 0; i < dataCount; i++) {
                deviceServerlist.moveToPosition(i);
                SitesListData eachData = new SitesListData();

                eachData.SITE_ID = deviceServerlist.getString(deviceServerlist.getColumnIndex("SITE_ID"));
                eachData.name = deviceServerlist.getString(deviceServerlist.getColumnIndex("NAME"));
                eachData.type_id = deviceServerlist.getString(deviceServerlist.getColumnIndex("TYPE_ID"));
                eachData.LoginHost = deviceServerlist.getString(deviceServerlist.getColumnIndex("HOST"));
                eachData.LoginPort = deviceServerlist.getString(deviceServerlist.getColumnIndex("PORT"));
                eachData.LoginAccount = deviceServerlist.getString(deviceServerlist.getColumnIndex("ACCOUNT"));
                eachData.LoginPassword = deviceServerlist.getString(deviceServerlist.getColumnIndex("PASSWORD"));
                eachData.TimeoutValue = deviceServerlist.getString(deviceServerlist.getColumnIndex("TIMEOUT"));
                eachData.latitude = deviceServerlist.getDouble(deviceServerlist.getColumnIndex("LATITUDE"));
                eachData.longitude = deviceServerlist.getDouble(deviceServerlist.getColumnIndex("LONGITUDE"));
                eachData.SubscriptionArn = deviceServerlist.getString(deviceServerlist.getColumnIndex("SUBSCRIPTIONARN"));
                // The SSL column is stored as an integer; only 1 means SSL.
                eachData.isSSL = deviceServerlist.getInt(deviceServerlist.getColumnIndex("SSL")) == 1;
                Log.e("peter", "eachData.isSSL:" + eachData.isSSL);

                // A null SubscriptionArn becomes an empty string so that the contains check in the
                // notification lookup below does not meet null.
                if(eachData.SubscriptionArn == null)
                    eachData.SubscriptionArn = "";

                // No stored protocol: choose a default by server type
                String strProtocol = deviceServerlist.getString(deviceServerlist.getColumnIndex("PROTOCOL"));
                // Example: a Cam row with no PROTOCOL gets protocol 1, and an NVR or Cloud row
                // gets 0.
                if (strProtocol == null) {
                    ProductInfo.ServerType serverType = ProductInfo.ServerType.getType(eachData.type_id);
                    if (serverType != ProductInfo.ServerType.MediaServer && serverType != ProductInfo.ServerType.ENR
                            && serverType != ProductInfo.ServerType.ERCServer && serverType != ProductInfo.ServerType.NVR
                            && serverType != ProductInfo.ServerType.CMS && serverType != ProductInfo.ServerType.BKS
                            && serverType != ProductInfo.ServerType.Cloud) {
                        eachData.protocol = 1;
                    } else {
                        eachData.protocol = 0;
                    }
                } else
                    eachData.protocol = Byte.valueOf(strProtocol);

                eachData.uri = deviceServerlist.getString(deviceServerlist.getColumnIndex("URI"));
                if(eachData.uri == null)
                    eachData.uri = "";

                // Notifications count as on unless the value is null or exactly "false"; "true" or
                // "1" both turn them on.
                if (deviceServerlist.getString(deviceServerlist.getColumnIndex("ALLOW_NOTIFI")) != null
                        && !deviceServerlist.getString(deviceServerlist.getColumnIndex("ALLOW_NOTIFI")).equals("false")) {
                    eachData.isReceived = true;
                } else {
                    eachData.isReceived = false;
                }

                // Follows the "<typeId>/<isLocal>" format updateData writes: a type_id of
                // "<id>/true" gives "true".
                eachData.isLocal = eachData.type_id.contains("true") ? "true" : "false";

                allSitesListData.add(eachData);
            }

            if(Sort.SortMode.getStatus(choice) == Sort.SortMode.AtoZ || Sort.SortMode.getStatus(choice) == Sort.SortMode.ZtoA) {
                Sort.SiteSort(allSitesListData, 0, allSitesListData.size() - 1, Sort.SortMode.getStatus(choice));
            }

            // Opened from a notification: the matching row has the SITE_ID from the intent and a
            // SubscriptionArn containing the message key. The key is sourceKey when channelType is
            // not empty, otherwise sourceArn. A match marks the message read and records the row.
            // No match shows a not-found error and stops ActivityDispatcher.
            notifyItemIndex = -1;
            boolean isNotification = getActivity().getIntent().getBooleanExtra("isFromNotifi", false);
            if(isNotification) {
                boolean isStop = true;
                String siteId = getActivity().getIntent().getStringExtra("Site_id");
                String notifyDbIndex = getActivity().getIntent().getStringExtra("NotifyDBIndex");
                NotificationMsgDBHelper msgDBHelper = NotificationMsgDBHelper.getInstance(mContext);
                NotificationMessage notificationMsg = msgDBHelper.selectNotifiMsg(notifyDbIndex);
                String sourceArnKey = "";
                if(!notificationMsg.channelType.equals(""))
                    sourceArnKey = notificationMsg.sourceKey;
                else
                    sourceArnKey = notificationMsg.sourceArn;
                for (int i = 0; i < allSitesListData.size(); i++) {
                    if (allSitesListData.get(i).SITE_ID.equals(siteId)) {
                        if (allSitesListData.get(i).SubscriptionArn.contains(sourceArnKey)) {
                            isStop = false;
                            notifyItemIndex = i;
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("Read", String.valueOf(true));
                            msgDBHelper.updateData(notifyDbIndex, contentValues);
                            break;
                        }
                    }
                }

                if(isStop) {
                    showErrorMessage(getString(R.string.error), getString(R.string.not_found), null);
                    Intent stopService = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(stopService);
                }
            }

            Log.e("peter", "allSitesListData:" + allSitesListData.size());
            mSiteAdapter = new SiteAdapter(mContext, ((Activity) mContext).getLayoutInflater(), allSitesListData);
            mSiteAdapter.setRecyclerViewOnItemClickListener(this);
            mSwipeRecyclerView.setAdapter(mSiteAdapter);

            // The matched row is tapped only after the new adapter is set, so the login runs as if
            // the user had chosen that row.
            if(isNotification && notifyItemIndex != -1) {
                onItemClickListener(allSitesListData.get(notifyItemIndex), notifyItemIndex);
            }
        }

        // The cursor is closed on both the empty and the filled path.
        deviceServerlist.close();
    }

    /**
     * Each row gets a right swipe menu: edit, then delete, both full height and 72 dp wide. That
     * order sets the indices 0 and 1 read in onItemClick(SwipeMenuBridge, int).
     */
    private void initRecyclerView(){

        DividerItemDecoration itemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.new_phone_zero_divider_horizontal_gray));
        mSwipeRecyclerView.setOnItemMenuClickListener(this);
        mSwipeRecyclerView.addItemDecoration(itemDecoration);
        mSwipeRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        mSwipeRecyclerView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {

                SwipeMenuItem delectItem = new SwipeMenuItem(mContext);
                SwipeMenuItem editItem = new SwipeMenuItem(mContext);

                delectItem.setBackgroundColorResource(android.R.color.holo_red_dark);
                delectItem.setText(getResources().getString(R.string.del_sites));
                delectItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                delectItem.setWidth(JUtil.dip2px(mContext, 72));

                editItem.setBackgroundColorResource(android.R.color.darker_gray);
                editItem.setText(getResources().getString(R.string.edit_sites));
                editItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                editItem.setWidth(JUtil.dip2px(mContext, 72));

                rightMenu.addMenuItem(editItem);
                rightMenu.addMenuItem(delectItem);
            }
        });

    }

    /**
     * Rewrites the site record after a login. type_id becomes the product type's id plus "/" plus
     * isLocal, so the stored type follows what the device reported; selectedSite itself is changed
     * too. Example: isLocal "true" gives "<id>/true". Video servers also store DataManager's
     * current VideoServer.
     */
    private void updateData(SitesListData selectedSite, ProductInfo.ServerType mProductInfoType) {
        ContentValues cv = new ContentValues();

        selectedSite.type_id = ProductInfo.ServerType.getTypeId(mProductInfoType) + "/" + selectedSite.isLocal;

        cv.put("SITE_ID", selectedSite.SITE_ID);
        cv.put("NAME", selectedSite.name);
        cv.put("TYPE_ID", selectedSite.type_id);
        cv.put("HOST", selectedSite.LoginHost);
        cv.put("PORT", selectedSite.LoginPort);
        cv.put("ACCOUNT", selectedSite.LoginAccount);
        cv.put("PASSWORD", selectedSite.LoginPassword);
        cv.put("TIMEOUT", selectedSite.TimeoutValue);
        cv.put("LATITUDE", selectedSite.latitude);
        cv.put("LONGITUDE", selectedSite.longitude);
        cv.put("SUBSCRIPTIONARN", selectedSite.SubscriptionArn);
        if (mProductInfoType == ProductInfo.ServerType.VideoServer) {
            VideoServer videoServer = DataManager.getInstance().getVideoServer();
            mSiteDBHelper.update(cv, selectedSite.SITE_ID, videoServer);
        } else {
            mSiteDBHelper.update(cv, selectedSite.SITE_ID);
        }
    }

    /**
     * Shows an error dialog with the login-failure title whose button only dismisses it.
     */
    public void showMessage(String message) {
        showErrorMessage(getString(R.string.loginFailErrorTitle), message, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (isFastDoubleClick() && !(id == R.id.channel_preview_search && mCurrentStatus == 1)
                && id != R.id.global_menu && id != R.id.channel_preview_switch)
            return;

        if(id == R.id.global_menu){

            Log.e("peter", "mGlobalMenuListmGlobalMenuListmGlobalMenuListmGlobalMenuList");

            if(!mGlobalMenuList.isShow()){
                mGlobalMenuList.show(infoBtn_container, true);
            }else{
                mGlobalMenuList.dismiss();
            }
        }
        else if(id == R.id.channel_preview_search){
            addSiteEvent();
        }
        else if(id == R.id.channel_preview_switch) {

            // Removes the saved map search text and marker from the package-named preferences, so
            // the map opens without them; the map switch and the Map menu item do the same.
            SharedPreferences settings = getActivity().getSharedPreferences(
                    getActivity().getPackageName() + " Preferences", Context.MODE_PRIVATE);

            if (!settings.getString("searchAutoComplete", "").equals("")) {
                settings.edit().remove("searchAutoComplete").commit();
            }
            if (!settings.getString("searchMarkerTitle", "").equals("")) {
                settings.edit().remove("searchMarkerTitle").commit();
                settings.edit().remove("searchMarkerLat").commit();
                settings.edit().remove("searchMarkerLng").commit();
                settings.edit().remove("searchMarkerType").commit();
            }

            Bundle mBundle = new Bundle();
            mBundle.putInt("changeGoogleMapView", 1);

            Intent intent = new Intent();
            intent.setClass(mContext, G_Map.class);
            intent.putExtras(mBundle);

            // Request code 2; a RESULT_OK from the map makes onActivityResult reload the list.
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, int position) {
        ProductInfo.ServerType serverType = ProductInfo.ServerType.getType(siteData.type_id);

        if(siteData.isReceived){
            if(serverType == ProductInfo.ServerType.VideoServer){
                if(mSiteDBHelper.hasRegisterVideoServer(siteData.SubscriptionArn)) {
                    deleteSite(siteData.SITE_ID);
                } else {
                    mDeleteSiteID = siteData.SITE_ID;
                    unsubscribeCamera(siteData.SubscriptionArn);
                }
            } else if (serverType == ProductInfo.ServerType.Cam || serverType == ProductInfo.ServerType.Device)  {  //Solo camera
                mDeleteSiteID = siteData.SITE_ID;
                unsubscribeCamera(siteData.SubscriptionArn);
            }else
                deleteSite(siteData.SITE_ID);
        }else{
            deleteSite(siteData.SITE_ID);
        }

        dialog.dismiss();
    }

    /**
     * True when a click comes within 800 ms of the last accepted one. A rejected click does not
     * update the time. Example: taps at 0, 500 and 1000 ms are accepted, rejected and accepted,
     * since 1000 - 0 is not below 800.
     */
    public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        if ( time - lastClickTime < 800 && lastClickTime != 0) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Opens SiteEdit in add mode with request code 0 while fewer than 256 sites exist; otherwise
     * it shows the site-limit warning.
     */
    public void addSiteEvent() {
        if (dataCount < 256) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromAddSite", true);
            bundle.putBoolean("STATUS", true);
            bundle.putInt("DB_SIZE", dataCount);
            Intent intent = new Intent();
            intent.setClass(mContext, SiteEdit.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        } else {
            showErrorMessage(getString(R.string.InvalidSiteNumberSizeWarningTitle), getString(R.string.InvalidSitesNumberSizeMsg), null);
        }
    }

    /**
     * Manage mode: changes the title, hides the menu button and sets mCurrentStatus to 1.
     */
    public void editSiteEvent() {
        siteManagerTitle.setText(R.string.SitesManagerTitleStr);
        menu.setVisibility(View.INVISIBLE);
        mCurrentStatus = 1;
    }

    public void exitFromEdit() {
        // Leaves manage mode: reloads the list and restores the title, the menu button and status
        // 0.
        prepareData();
        mCurrentStatus = 0;
        siteManagerTitle.setText(R.string.SitesLoginStr);
        menu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                getActivity().getIntent().putExtra("isFromNotifi", DataManager.getInstance().getNotification());
                cancelLoading();
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            Log.e("peter","RESULT_OK");
            prepareData();
        }
    }

    /**
     * Disabling removes the listeners only from the add and menu buttons; the map switch keeps its
     * listener.
     */
    private void adjustBtn(boolean isEnable) {
        if(isEnable) {
            addSiteBtn.setOnClickListener(this);
            menu.setOnClickListener(this);
            MapModeSwitch.setOnClickListener(this);
        } else {
            addSiteBtn.setOnClickListener(null);
            menu.setOnClickListener(null);
        }
    }

    /**
     * Shows a loading dialog whose cancel button closes it and stops the running login.
     */
    public void startLoading() {
        showCancelLoading(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelLoading();
                loginConn.stop();
            }
        });
    }

    /**
     * Stores the site in the static siteData and asks for confirmation with the site's name.
     * Cancel closes the swipe menu and the dialog; confirm reaches onClick(DialogInterface, int)
     * through the listener set in initShow.
     */
    public void delectDialog(SitesListData site, final SwipeMenuBridge menuBridge){
        siteData = site;
        DeleteMeassgeDialog alertDialog =  DeleteMeassgeDialog.newInstance(getString(R.string.EditDeleteAlertDialogTitle), getString(R.string.EditDeleteAlertDialogMsg) + " " +siteData.name + "?");
        alertDialog.setOnCancelClickListener(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialogInterface, int i) {
                menuBridge.closeMenu();
                dialogInterface.dismiss();
            }
        });
        alertDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Removes the row, then rebuilds the list and adapter from the table.
     */
    private void deleteSite(String siteId) {
        mSiteDBHelper.delete(siteId);
        prepareData();
    }

    private void unsubscribeCamera(String arn) {
        // Sends an unsubscribe request to the notification server stored in the first row of the
        // notification table. That table must hold a row, since its fields are read without
        // checking getCount. The loading dialog shown here is closed by handleMessage once
        // onFinished has posted the outcome.
        showLoading();

        UnsubscribeAction action = new UnsubscribeAction();

        action.setIsRegisterNotificationServer(true);
        Cursor notifiTable = mSiteDBHelper.selectNotifiTable_All();
        notifiTable.moveToPosition(0);
        String host = notifiTable.getString(notifiTable.getColumnIndex(SiteDBHelper.NotificationTable_Field[1]));
        String port = notifiTable.getString(notifiTable.getColumnIndex(SiteDBHelper.NotificationTable_Field[2]));
        String account = notifiTable.getString(notifiTable.getColumnIndex(SiteDBHelper.NotificationTable_Field[3]));
        String password = notifiTable.getString(notifiTable.getColumnIndex(SiteDBHelper.NotificationTable_Field[4]));
        notifiTable.close();

        action.setParameter(UrlManager.getInstance().getUnsubscriptionUrl(host, port), account, password, this);

        action.setSubscriptionArn(arn);
        mXmlHandler.start(action);
    }

    /**
     * Opens SiteEdit in edit mode for this SITE_ID with request code 0; a RESULT_OK reloads the
     * list.
     */
    public void editItem(SitesListData sitesListData){
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        intent.setClass(mContext, SiteEdit.class);
        bundle.putBoolean("STATUS", false);
        bundle.putBoolean("isFromAddSite", false);
        bundle.putString("SITE_ID", sitesListData.SITE_ID);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onItemClick(int position) {
        if (position == GlobalMenuFactory.Map) {
            SingleDialog singleDialog = new SingleDialog(mContext);

            SharedPreferences settings = getActivity().getSharedPreferences(
                    getActivity().getPackageName() + " Preferences", Context.MODE_PRIVATE);
            if (!settings.getString("searchAutoComplete", "").equals("")) {
                settings.edit().remove("searchAutoComplete").commit();
            }
            if (!settings.getString("searchMarkerTitle", "").equals("")) {
                settings.edit().remove("searchMarkerTitle").commit();
                settings.edit().remove("searchMarkerLat").commit();
                settings.edit().remove("searchMarkerLng").commit();
                settings.edit().remove("searchMarkerType").commit();
            }

            Bundle mBundle = new Bundle();
            mBundle.putInt("changeGoogleMapView", 1);

            Intent intent = new Intent();
            intent.setClass(mContext, G_Map.class);
            intent.putExtras(mBundle);

            startActivityForResult(intent, 2);
        }
        else if (position == GlobalMenuFactory.ManageSite) {
            editSiteEvent();
        }
        else if (position == GlobalMenuFactory.Sorting) {
            // OK saves choiceSortMode: the preselected item, or the item tapped since.
            choiceSortMode = sortModeSetting.getInt("SortMode", 0);
            // Tapping outside does not close the dialog; only OK saves and reloads, while cancel
            // keeps the old mode.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.sort_dialog_title);
            builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    sortModeSetting.edit().putInt("SortMode", choiceSortMode).commit();
                    prepareData();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setSingleChoiceItems(R.array.SiteSortItem, sortModeSetting.getInt("SortMode", 0), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    choiceSortMode = which;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        else if (position == GlobalMenuFactory.Version) {
            showErrorMessage(getString(R.string.VersionInfoStr), getString(R.string.VersionMsgStr) + " " + versionName, null);
        }
        else if (position == GlobalMenuFactory.Notification_Server) {
            Intent intent = new Intent(mContext, NotificationServerSetting.class);
            startActivity(intent);
        }
    }

    @Override
    public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object obj) {
        if (xmlType == XmlHandler.XmlType.UnsubscribeAction) {
            if (isSuccess) {
                Message msg = new Message();
                msg.what = UnsubscribeSuccessed;
                handler.sendMessage(msg);
            } else {
                int errCode = (int) obj;
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("errorCode", errCode);
                msg.setData(data);
                msg.what = UnsubscribeFailed;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Holds one row's views so MyAdapter can reuse them through the view tag.
     */
    private class ViewHolder{
        ImageView icon;
        TextView info;
        ProgressBar progress;
        ImageView edit;
    }

    /**
     * Row adapter over a copy of the list taken at construction, so later changes to
     * allSitesListData do not show in it. getView inflates a row only when none is passed in and
     * only updates the name text.
     */
    private class MyAdapter extends BaseAdapter {
        private ArrayList<SitesListData> data;

        private MyAdapter(ArrayList<SitesListData> _data) {
            data = new ArrayList<SitesListData>(_data);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if(convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.serversite_view_list_item, null);

                convertView.setMinimumHeight(One_Cell_Hight);
                viewHolder.icon = (ImageView)convertView.findViewById(R.id.SiteTypeImg);
                viewHolder.info = (TextView) convertView.findViewById(R.id.ServerNameCellTitleStr);
                viewHolder.progress = (ProgressBar)convertView.findViewById(R.id.progressBar);
                viewHolder.edit = (ImageView)convertView.findViewById(R.id.EditCellImage);

                convertView.setTag(viewHolder);
                // The id is set to the position only when the row is first inflated; reused rows
                // keep their first id.
                convertView.setId(position);
            }
            else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            viewHolder.info.setText(data.get(position).name);
            JUtil.setTextEllipsizeToEnd(viewHolder.info);

            return convertView;
        }
    }

    /**
     * Records the tapped row in the activity intent as "OnItemClickIndex".
     */
    public void setOnItemClickIndex(int index){
        getActivity().getIntent().putExtra("OnItemClickIndex", index);
    }

    /**
     * Keeps a row position for a click listener.
     */
    class ItemImageClick implements View.OnClickListener{

        private int position;

        public ItemImageClick(int position){
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            SitesListData data = allSitesListData.get(position);
        }
    }

    @Override
    protected void OnKeyBackistener(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            DataManager.setInstanceNull();
            // Release static instances that are no longer used so they don't leak the activity
            DialogFragmentManager.setInstanceNull();

            AppManager.appExit(mContext);
        }
    }

    /**
     * True when the activity was brought to the front without CLEAR_TOP. Example: flags with
     * BROUGHT_TO_FRONT only give true; adding CLEAR_TOP gives false.
     */
    private boolean isRepeatActivity() {
        int intentFlags = getActivity().getIntent().getFlags();

        // Brought to front without clearing the activities above it
        return (intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 &&
                (intentFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0;
    }

    /**
     * Turns login and unsubscribe results into UI. Every message first closes the loading dialog
     * and finally clears the "isFromNotifi" extra, so notification context applies to one result
     * only. The failure cases stop the ActivityDispatcher service.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Intent serviceIntent;
            cancelLoading();
            boolean isNotification;
            switch (msg.what) {
                case SettingError:
                    serviceIntent = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(serviceIntent);
                    showMessage(getString(R.string.InvalidServerType));

                    break;
                case ChangeToViewSelection:

                    // From a notification it continues only when DataManager has product info,
                    // otherwise it stops ActivityDispatcher. In both flows the site record is
                    // rewritten with the reported type before ViewSelectionActivity opens with
                    // request code 1.
                    isNotification = getActivity().getIntent().getBooleanExtra("isFromNotifi", false);
                    if(isNotification) {
                        if (DataManager.getInstance().getProductInfo() != null) {
                            String notifyDbIndex = getActivity().getIntent().getStringExtra("NotifyDBIndex");
                            NotificationMsgDBHelper msgDBHelper = NotificationMsgDBHelper.getInstance(mContext);
                            NotificationMessage notificationMsg = msgDBHelper.selectNotifiMsg(notifyDbIndex);
                            DataManager.getInstance().setNotification(isNotification);
                            DataManager.getInstance().setNotificationMsg(notificationMsg);

                            updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                            startActivityForResult(new Intent(mContext, ViewSelectionActivity.class), 1);
                        } else {
                            serviceIntent = new Intent(mContext, ActivityDispatcher.class);
                            getActivity().stopService(serviceIntent);
                        }
                    } else {
                        updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                        startActivityForResult(new Intent(mContext, ViewSelectionActivity.class), 1);
                    }

                    // The EventMessage service starts only for NVR or CMS products logged in with
                    // an account other than "admin". GetModificationDataService starts every time,
                    // after onItemClickListener stopped it.
                    if(!loginConn.getSitesListData().LoginAccount.equals("admin") && DataManager.getInstance().getProductInfo() != null && (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.NVR || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)){
                        Intent intent = new Intent(mContext, EventMessage.class);
                        mContext.startService(intent);
                    }

                    serviceIntent = new Intent(mContext, GetModificationDataService.class);
                    getActivity().startService(serviceIntent);
                    break;

                case ChangeToLiveView:
                    isNotification = getActivity().getIntent().getBooleanExtra("isFromNotifi", false);
                    if(isNotification) {
                        String notifyDbIndex = getActivity().getIntent().getStringExtra("NotifyDBIndex");
                        NotificationMsgDBHelper msgDBHelper = NotificationMsgDBHelper.getInstance(mContext);
                        NotificationMessage notificationMsg = msgDBHelper.selectNotifiMsg(notifyDbIndex);
                        DataManager.getInstance().setNotification(isNotification);
                        DataManager.getInstance().setNotificationMsg(notificationMsg);
                    }

                    // The site record is rewritten only when OnvifDeviceModel has no instance.
                    if (OnvifDeviceModel.getInstance() == null) {
                        updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                    }

                    // From a notification the stored reaction is the mode (0 live, 1 playback), as for a recorder.
                    startActivityForResult(new Intent(mContext, DetailView.class).putExtra("Mode Index",
                            isNotification ? (int) DataManager.getInstance().getNotificationMsg().reaction : 0), 1);
                    break;

                case ChangeToCloudProject:
                    updateData(loginConn.getSitesListData(), DataManager.getInstance().getProductInfo().getProduct());
                    startActivityForResult(new Intent(mContext, CloudProject.class), 1);
                    break;
                // String.valueOf turns a missing ErrorCode into "null", which the last two
                // branches test for. For the two cases that count attempts, the remaining tries
                // are Threshold minus ErrorCount: 5 and 3 give "2 time(s) left". Both values are
                // parsed with Integer.parseInt and throw on text that is not numeric.
                case 400:
                    // Login error reported with an error code
                    serviceIntent = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(serviceIntent);

                    String errorCode = String.valueOf(msg.getData().getString("ErrorCode"));
                    if (errorCode.equals("90001") || errorCode.equals("201"))
                    {
                        showMessage(getString(R.string.SystemBusyMsgStr));
                    }
                    else if (errorCode.equals("1006"))
                    {
                        showMessage(getString(R.string.loginMaximumConnectionsfailMsgStr) + " (" + errorCode + ")");
                    }
                    else if (errorCode.equals("1009")) {
                        int threshold = 0;
                        if (msg.getData().containsKey("Threshold")) {
                            threshold = Integer.parseInt(msg.getData().getString("Threshold"));
                        }
                        int counter = 0;
                        if (msg.getData().containsKey("ErrorCount")) {
                            counter = Integer.parseInt(msg.getData().getString("ErrorCount"));
                        }

                        if (threshold > 0) {
                            showMessage("Account/password mismatch, " + (threshold - counter) + " time(s) left.");
                        } else {
                            showMessage(getString(R.string.accountpasswordmismatchMsgStr));
                        }
                    }
                    else if (errorCode.equals("1010")) {
                        showMessage(getString(R.string.accountlockedStr));
                    }
                    else if (errorCode.equals("1012")) {
                        showMessage(getString(R.string.invalidloginStr));
                    }
                    else if (errorCode.equals("1013")) {
                        showMessage(getString(R.string.invalidloginStr));
                    }
                    else if (errorCode.equals("1014")) {
                        int threshold = 0;
                        if (msg.getData().containsKey("Threshold")) {
                            threshold = Integer.parseInt(msg.getData().getString("Threshold"));
                        }
                        int counter = 0;
                        if (msg.getData().containsKey("ErrorCount")) {
                            counter = Integer.parseInt(msg.getData().getString("ErrorCount"));
                        }

                        if (threshold > 0) {
                            showMessage("Not permitted to login from this location, " + (threshold - counter) + " time(s) left.");
                        } else {
                            showMessage(getString(R.string.notpermittedlocationStr));
                        }
                    } else if (!errorCode.equals("null")) {
                        showMessage(getString(R.string.loginNetworkfailMsgStr) + " (" + errorCode + ")");
                    } else {
                        showMessage(getString(R.string.loginNetworkfailMsgStr));
                    }


                    break;

                case 401:
                    // Login rejected
                    serviceIntent = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(serviceIntent);
                    if (!String.valueOf(msg.getData().getString("ErrorCode")).equals("null")) {
                        showMessage(getString(R.string.loginfailContentMsgStr) + "(401)");
                    } else {
                        showMessage(getString(R.string.loginfailContentMsgStr));
                    }
                    break;

                case NO_UNIT_TYPE:
                    serviceIntent = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(serviceIntent);
                    showMessage(getString(R.string.NoUnitType));
                    break;

                case DeviceConnectedFail:
                    serviceIntent = new Intent(mContext, ActivityDispatcher.class);
                    getActivity().stopService(serviceIntent);
                    break;

                case UnsubscribeSuccessed:
                    // The unsubscribe request succeeded, so the site remembered in
                    // onClick(DialogInterface, int) is now deleted.
                    deleteSite(mDeleteSiteID);
                    break;
                case UnsubscribeFailed:
                    // Shows the notification-server error together with the code passed from
                    // onFinished.
                    int errCode = msg.getData().getInt("errorCode");
                    String error = getString(R.string.connect_to_notification_server_failed) + "(" + errCode+")";
                    showErrorMessage(getString(R.string.error), error, null);
                    break;
                default:
                    break;
            }

            // Cleared after every message, so a later tap is not treated as coming from a
            // notification.
            getActivity().getIntent().putExtra("isFromNotifi", false);
            super.handleMessage(msg);
        }
    }

    public void createSiteTable() {

        mSiteDBHelper.getWritableDatabase().execSQL(SiteDBHelper.SqlMainTable);
        mSiteDBHelper.getWritableDatabase().execSQL(SiteDBHelper.SqlSecondTable);
        NotificationMsgDBHelper msgDBHelper = NotificationMsgDBHelper.getInstance(mContext);
        msgDBHelper.onCreate(msgDBHelper.getWritableDatabase());

    }

}
