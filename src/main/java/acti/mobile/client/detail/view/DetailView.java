/*
 * Shows one swipeable detail page per device-like element (camera, ONVIF device, extended device,
 * item or POS terminal), in live or playback mode. onCreate runs initShow once. initShow picks the
 * element source and keeps only the elements that get a page. It maps between full-list indexes
 * and page indexes, and builds the search id lists and the per-page stream and display-mode
 * settings. onResume reads mode, page and saved tool settings from the launching intent. Among the
 * pages the pager requests through getItem, only the one at devicePlace starts streaming.
 * onPageSelected hands streaming to the new page through MyHandler, and onPause writes state back
 * into the intent.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.GlobalItem;
import acti.data.struct.GoogleMap;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.NotificationMessage;
import acti.data.struct.POS;
import acti.data.struct.PlaybackAction;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchType;
import acti.data.struct.SingleChannelSetting;
import acti.data.struct.SitesListData;
import acti.mobile.client.ExportVideoActivity;
import acti.mobile.client.PushVideo;
import acti.mobile.client.SearchActivity;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.OverviewListMode;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSendFragmentDialog;
import acti.mobile.client.search.SearchResult;
import acti.mobile.client.site.DeviceConnectionHandler;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.tool.listener.DeviceConnectedListener;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.listener.ViewPagerChangedListener;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.PlaybackTool;
import acti.tool.view.SlideableToolBar;
import acti.tool.view.TouchableViewPager;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;
import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is its own pager callback and menu listener, and it receives XML, notification,
 * device-connection and playback-command results. Two index spaces meet here. Pager positions
 * count only device pages, and deviceElementList, singleChannelSettingList and viewChildList use
 * them. The "Current Page" intent extra instead holds an index into elementList, and the two index
 * arrays convert between the spaces. State that must outlive a pause or a recreation, such as
 * mode, page, playback times, ToolSettings and the XmlHandler, is written into getIntent() extras
 * rather than kept only in fields.
 */
public class DetailView extends JActivity implements View.OnClickListener,GlobalMenuListListener, OnActionFinishedListener,NotificationSendedListener, DeviceConnectedListener,View.OnTouchListener, ViewPagerChangedListener, PlaybackUILockListener, OnHttpGetListener, DialogFragmentReturnListener {

    //***** Widget
    private TextView mainTitle;
    private ImageView back;
    private ImageView menu;
    private ImageView exportVideo;
    private ImageView search;
    private ImageView switcher;
    /**
     * The single live/playback toggle. Its icon always shows the mode it switches to, and it is
     * enabled only when the element has permission for that target mode; see
     * adjustLivePlaybackIcon and the playback branch of onClick.
     */
    private ImageView playback;
    /**
     * Toggles the current page between the Event list and Camera video through ChangeDisplayMode.
     * adjustModeSwitchIcon hides it unless the element has at least one linked device.
     */
    private ImageView displayModeSwitch;
    /**
     * Shown only in live mode when the site reports notification support and the element has live
     * permission. Pressing it opens NotificationSendFragmentDialog for the current element.
     */
    private ImageView sendNotification;

    /**
     * Created from the layout in initShow and initialised with the support fragment manager and
     * this activity. The activity's getItem, getCount and onPageSelected overrides supply and
     * switch its pages, all indexed by device page.
     */
    private TouchableViewPager pager;
    private View toolbarTip;
    private SlideableToolBar toolBar;
    /**
     * Overlay made visible together with the loading indicator by setLoadingEnable(true) and
     * hidden again by setLoadingEnable(false).
     */
    private View blackScreen;
    /**
     * Receives touches outside the pop-up windows. onTouch then closes any open pop-up on the
     * current page and lets the event continue.
     */
    private View popWindowOutsidView;
    /**
     * Title bar. It is visible only in portrait, and onClick uses it as the anchor when it shows
     * the global menu.
     */
    private RelativeLayout titleFrame;
    //***** Widget


    //***** Variable
    private ToolSettings toolSettings;
    /**
     * Built by initGlobalItems for the current page. The previous instance is passed back into the
     * factory. Switching modes swaps its data between the live and playback item lists without
     * rebuilding it.
     */
    private GlobalMenuList mGlobalMenuList;
    /**
     * Filled by GlobalMenuFactory in the same call. One list holds the entries for live mode and
     * the other those for playback; an empty list hides the menu button.
     */
    private ArrayList<GlobalItem> mLiveGlobalItems;
    private ArrayList<GlobalItem> mPlaybackGlobalItems;

    /**
     * Ordinal of Mode: 0 is Live and 1 is Playback. It is always read through Mode.getStatus,
     * restored from the "Mode Index" extra in onResume and written back in onPause.
     */
    private int modeIndex;

    /**
     * Static so it outlives activity recreation. initShow checks whether a list dialog was showing
     * and, if so, reopens it with singleDialogType; otherwise it creates a new SingleDialog.
     */
    private static SingleDialog singleDialog;
    /**
     * Key of the list dialog last opened, either "Search" or "Navigation". singleDialogShow
     * switches on this exact string.
     */
    private static String singleDialogType;

    /**
     * Message codes for MyHandler. They reuse the numbers of the request codes below, but the two
     * sets are never compared with each other.
     */
    private final int START_SHOW = 0;
    private final int CANCEL_LOAGING = 1;
    private final int RESET_PARAMETER = 2;

    /**
     * Request codes for startActivityForResult, checked in onActivityResult. All searches and the
     * export-video screen use Search_Event, so returning from any of them takes the search path.
     */
    private final int TV_Wall = 0;
    private final int Search_Event = 1;
    private final int Search_Result = 2;
    private final int Sub_Item = 3;

    /**
     * Result extra key holding the pager's current device-page index. onFinish sets it alongside
     * the scaled "Current Page" value.
     */
    public final static String RETURN_ELEMENT="RETURN_ELEMENT";
    /**
     * Created at the end of onCreate on the UI thread, so its messages run on that thread. It also
     * holds the DetailViewContent that currently streams. START_SHOW handling and onPageSelected
     * both synchronise on it.
     */
    private MyHandler myHandler;
    /**
     * Number of device pages, returned by getCount. While initShow fills the index maps it is also
     * the next free page slot. It starts at zero for each instance, and initShow runs at most once
     * per onCreate.
     */
    private int deviceNum=0;
    /**
     * Runs the TV-wall setting request. onPause puts it into the intent as a Serializable extra so
     * an unfinished request carries over, and onResume reuses it and mirrors its running state
     * with the loading overlay.
     */
    private XmlHandler mXmlHandler;
    /**
     * Static, so one connection handler serves every instance. onCreate creates it only when it is
     * missing and always points its listener at the newest activity.
     */
    private static DeviceConnectionHandler mDeviceConnectionHandler;

    /**
     * Private preferences file named after the package. It stores the toolbar-tip flag under a key
     * prefixed with the orientation.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Product type from DataManager. It decides the stream ids in initShow, which search path
     * onItemClick takes, and whether startShow must log in to a device first.
     */
    private ProductInfo.ServerType mServerType;
    /**
     * Used here only for getMapElement. A non-null result means the screen was opened from a map,
     * and elementList and filterList then come from it.
     */
    private  MapLiveView mapLiveView;

    /**
     * May contain elements that get no page, such as maps and controllers. It is therefore indexed
     * by the "Current Page" extra, never by pager position.
     */
    private  ArrayList<Element> elementList;//load from sitelist or event search
    private  acti.data.struct.View mapView;
    /**
     * Page-indexed: entry n is pager page n. It is filled in elementList order and skips Map,
     * GoogleMap, WebController and TVWallController elements.
     */
    private  ArrayList<Element> deviceElementList;//device type only location map filter
    private  HashMap<Integer, Fragment> mFragmentMap;
    /**
     * View children kept parallel to deviceElementList. It exists only when the intent carries a
     * ViewId, and getItem then takes page filters from it before any other source.
     */
    private  ArrayList<Child> viewChildList;
    /**
     * Page filters for the map and Google-map cases. In the Google-map case it holds exactly one
     * filter for the single page, and onPause stores that filter back on the GoogleMapView.
     */
    private  ArrayList<Filter> filterList;

    /**
     * Maps an elementList index to its page index, or -1 for elements without a page. Example: for
     * elements [Map, Device A, GoogleMap, Device B] it becomes [-1, 0, -1, 1].
     */
    private  int[]	mAll_To_No_Map_Index;
    /**
     * Maps a page index back to its elementList index. In the same example it becomes [1, 3, 0,
     * 0]. The array is sized to elementList, so only the first deviceNum entries are meaningful.
     */
    private  int[]	mNo_Map_To_All_Index;

    /**
     * One SingleChannelSetting per device page, in page order. Each holds two maps, stream id and
     * DisplayMode. Their keys are the element id, plus "elementId,itemId" for the items of an
     * extended device. The list is shared with DataManager and edited in place by
     * ChangeDisplayMode.
     */
    private ArrayList<SingleChannelSetting> singleChannelSettingList;


    /**
     * False until the page at devicePlace has been built and started. getItem starts streaming
     * only while it is false and only for that page, then sets it. onResume and ChangeDisplayMode
     * clear it before rebuilding pages.
     */
    private boolean isInitFinish;
    /**
     * Set when a search or export screen returns. onResume then resets the pager before selecting
     * the page, and the next onPageSelected keeps the returned blueLineTime instead of zeroing it.
     */
    protected boolean backFromSearch;
    /**
     * Set by the mode button just before it starts playback itself. The next onPageSelected then
     * skips its own delayed start and clears the flag.
     */
    private boolean modeStartedByButton;

    /**
     * Ids handed to SearchResult. Device and POS lists hold plain element ids. Extended-device
     * lists hold "StructType,id", and item entries hold "StructType,parentId,itemId". Each id is
     * added at most once, guarded by the hasAdded keys in initShow.
     */
    private ArrayList<String> searchEventDeviceList;
    private ArrayList<String> searchExtendedDeviceList;
    private ArrayList<String> searchCarParkList;
    private ArrayList<String> searchPOSList;
    private ArrayList<String> searchAccessList;
    private ArrayList<String> searchDeviceHasRFIDList;
    private ArrayList<String> searchPlateList;


    /**
     * Set just before another screen is opened from here. On pause the current playback time is
     * then saved as "evenetTime" instead of -1, so the page restarts where it was, and the flag is
     * cleared.
     */
    private boolean keepCurrentTrackTime;

    /**
     * Page index the activity should open on. onResume and ChangeDisplayMode derive it from
     * "Current Page" through mAll_To_No_Map_Index. getItem starts streaming only for this index.
     */
    private int devicePlace;


    /**
     * True when at least one element of that kind was found, which adds the matching entry to the
     * search menu. getSearchMenu also turns hasPlate and hasFace on whenever hasCamera is set.
     */
    private boolean hasCamera;
    private boolean hasNetworkDIO;
    private boolean hasCarPark;
    private boolean hasPOS;
    private boolean hasAccess;
    private boolean hasPlate;
    private boolean hasFace;

    /**
     * True when at least one element of that kind has playback permission. These decide whether
     * the matching search-menu entry is enabled.
     */
    private boolean hasCameraPermission;
    private boolean hasNetworkDIOPermission;
    private boolean hasCarParkPermission;
    private boolean hasPOSPermission;
    private boolean hasAccessPermission;
    private boolean hasPlatePermission;

    // ********************* PlaybackAction ********************* //
    private final int UnLockUI = 4;
    /**
     * Further MyHandler message codes, continuing after RESET_PARAMETER. They carry
     * playback-command results and dialog completion back to the UI thread.
     */
    private final int ChangePlaybackStatus = 5;
    private final int PlaybackSetPlay = 6;
    private final int CreateDialogFragment = 7;
    /**
     * True while a playback command is in flight. adjustPlaybackUILock disables the speed control
     * and playback tool while it is true, and the display-mode switch ignores clicks.
     */
    protected boolean lockPlaybackUI;
    /**
     * PlaybackAction code of the user action that locked the UI. The onFinished command callback
     * uses it to decide whether a finished SetCurrentTime should be followed by Play or just
     * unlock.
     */
    private int playbackAction;
    // ********************* PlaybackAction ********************* //

    private ScreenSlidePagerAdapter adapter;

    /**
     * Returned as the "mapPage" string extra. It starts at 0, is overwritten by a "mapPage" intent
     * extra if one is present, and the navigation dialog sets it to 1 or 2.
     */
    private int backMapPage = 0;

    /**
     * Last fragment built by getItem or instantiateItem. Each call overwrites it, so it is not the
     * streaming page; myHandler holds that one.
     */
    DetailViewContent content = null;
    /**
     * When true, the navigation dialog lists only the site and view-selection entries.
     */
    private boolean noOverView = false;

    /**
     * Returned as the "MainPage" extra. It is 0 unless the navigation dialog set it to 1 or 2.
     */
    private int backPage=0;
    /**
     * Builds the screen once, but only while the DataManager singleton still exists. Without it
     * the activity finishes at once. myHandler is still created in both cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DataManager.isInstanceNull()){
            this.finish();
        }else{

            setContentView(R.layout.live_view_slide);

            // initShow needs product info. Without it the index arrays stay null, and onResume
            // then sends the user back to MainMobileClientActivity.
            if (DataManager.getInstance().getProductInfo()!=null) {
                mServerType= DataManager.getInstance().getProductInfo().getProduct();
                initShow();
            }
            // The shared handler is created only once. Rebinding the listener each time makes
            // connection results reach this instance.
            if (mDeviceConnectionHandler==null) {
                mDeviceConnectionHandler=new DeviceConnectionHandler(this);
            }
            mDeviceConnectionHandler.setDeviceConnectedListener(this);

            // Opened from a notification. For a playback reaction the event time becomes the
            // "evenetTime" extra, which getItem then uses as the start time.
            if (DataManager.getInstance().getNotification()) {
                NotificationMessage notificationMsg= DataManager.getInstance().getNotificationMsg();

                if (notificationMsg.reaction == Mode.Playback.ordinal()) {
                    getIntent().putExtra("evenetTime", notificationMsg.eventTime);
                }
                // An extended-device notification with a non-empty item id opens SubItemDetailView
                // on top of this screen. The intent carries the element, view and map keys, and
                // ListIndex is the page index mapped from "Current Page".
                if (notificationMsg.channelType.contains("ExtendedDevice") &&
                        !notificationMsg.ItemID.equals("")) {
                    ExtendedDevice itemClickedExtendedOject = DataManager.getInstance().getExtendedDeviceConfig().get(notificationMsg.channel);
                    // The notified item may have been removed from the configuration since the
                    // alert was sent. In that case no sub-item screen opens, and the dispatcher
                    // service is stopped instead.
                    if(itemClickedExtendedOject.getItem(notificationMsg.ItemID)!=null){// to prevent the item already deleted.
                        Intent intent = new Intent(DetailView.this, SubItemDetailView.class);
                        intent.putExtra("Extended Device id", itemClickedExtendedOject.getId());
                        intent.putExtra("Extended Device src", itemClickedExtendedOject.getSourceId());
                        intent.putExtra("Extended Device id in src", itemClickedExtendedOject.getDeviceId());
                        intent.putExtra("Item id", notificationMsg.ItemID);
                        intent.putExtra("addViewSelect",getIntent().getIntExtra("addViewSelect",0));

                        intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
                        intent.putExtra("ViewId",getIntent().getStringExtra("ViewId"));
                        intent.putExtra("ChildIndex", getIntent().getIntExtra("Current Page", 0));
                        intent.putExtra("ListIndex", mAll_To_No_Map_Index[getIntent().getIntExtra("Current Page", 0)]);
                        intent.putExtra("GoogleMapViewIndex",getIntent().getIntExtra("GoogleMapViewIndex",0));
                        intent.putExtra("GoogleMapViewId",getIntent().getStringExtra("GoogleMapViewId"));
                        intent.putExtra("GoogleMapOnViewDeviceKey",getIntent().getStringExtra("GoogleMapOnViewDeviceKey"));
                        intent.putExtra("Mode Index", notificationMsg.reaction);
                        startActivity(intent);
                    }else{
                        // Stopping the dispatcher service is posted to the pager, so it runs on
                        // the UI thread once the current startup work is done. The other branch
                        // below does the same.
                        pager.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent ActivityDispatcherIntent=new Intent(DetailView.this,ActivityDispatcher.class);
                                DetailView.this.stopService(ActivityDispatcherIntent);
                            }
                        });
                    }
                }
                else
                {
                    pager.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent ActivityDispatcherIntent=new Intent(DetailView.this,ActivityDispatcher.class);
                            DetailView.this.stopService(ActivityDispatcherIntent);
                        }
                    });

                }
            }
        }

        // Created last, after initShow. onResume, getItem and onPageSelected all rely on it being
        // present.
        myHandler = new MyHandler();
    }

    /**
     * Runs once per onCreate. It picks the element source, fills the page and index structures,
     * the search lists and the has/permission flags, and rebuilds the per-page settings when
     * needed. It then binds the widgets and applies visibility rules for orientation, product type
     * and preferences.
     */
    private void initShow() {
        sharedPreferences = getSharedPreferences(getPackageName() + " Preferences", MODE_PRIVATE);
        // A fresh instance is used only to ask for map elements. A non-null result means the
        // screen was opened from a map.
        mapLiveView = new MapLiveView();

        // Read once here; getNavigationList later uses it to drop the channel-preview entry.
        noOverView= getIntent().getBooleanExtra("noOverView",false);

        ArrayList<Child> childList = null;

        // Map case: elements and filters come from the map. Per-page settings saved earlier under
        // the "eMapID" key are restored into DataManager before the size check below.
        if(mapLiveView.getMapElement()!=null){
            elementList=mapLiveView.getMapElement();
            mapView = new acti.data.struct.View();
            filterList=mapLiveView.getMapElementFilter();
            ArrayList<SingleChannelSetting> singleChannelSettingHashMap= DataManager.getInstance().getSingleChannelSettingHashMap(getIntent().getStringExtra("eMapID"));
            if(singleChannelSettingHashMap!=null){
                DataManager.getInstance().setSingleChannelSettingList(singleChannelSettingHashMap);
            }
        }else if(getIntent().getStringExtra("GoogleMapOnViewDeviceKey")!=null){
            elementList = new ArrayList< Element>();
            String onViewKey=getIntent().getStringExtra("GoogleMapOnViewDeviceKey");
            // Looks up the element for the on-view key in DataManager's map on-view configuration.
            // It becomes the only entry of elementList.
            Element element=DataManager.getInstance().getMapOnViewConfig().get(onViewKey).getElement();
            elementList.add(element);

            acti.data.struct.View googleMapParentView = DataManager.getInstance().getView(getIntent().getStringExtra("GoogleMapViewId"));
            int GoogleMapViewIndex=getIntent().getIntExtra("GoogleMapViewIndex",0);

            // The parent view's child at GoogleMapViewIndex is cast to GoogleMapView. Its per-key
            // filter map supplies the page filter.
            GoogleMapView googleMapView=(GoogleMapView)googleMapParentView.getChildList().get(GoogleMapViewIndex).getElement();

            // Uses the filter stored for this key if one exists; otherwise a new Filter is built
            // from the element.
            filterList=new ArrayList<Filter>();
            if(googleMapView.getFilterList().get(onViewKey)!=null){
                filterList.add(googleMapView.getFilterList().get(onViewKey));
            }else{
                filterList.add(new Filter(element));
            }

            // Settings saved earlier under the same on-view key are restored, mirroring what
            // onPause writes back.
            ArrayList<SingleChannelSetting> singleChannelSettingHashMap= DataManager.getInstance().getSingleChannelSettingHashMap(onViewKey);
            if(singleChannelSettingHashMap!=null){
                DataManager.getInstance().setSingleChannelSettingList(singleChannelSettingHashMap);
            }
        }
        else
        {
            // Site case: the whole DataManager element list. With a ViewId, its child list is read
            // so that page filters and default display modes can follow the view.
            elementList=DataManager.getInstance().getElementList();
            String viewId=getIntent().getStringExtra("ViewId");
            if(viewId!=null){
                childList= DataManager.getInstance().getView(viewId).getChildList();
                viewChildList = new ArrayList<Child>();
            }
        }
        // Both arrays are sized to the full list. Their entries are filled in the loop below.
        mAll_To_No_Map_Index = new int[elementList.size()];
        mNo_Map_To_All_Index = new int[elementList.size()];


        deviceElementList= new ArrayList<Element>();

        HashMap<String,String> singleChannelStreamId;
        HashMap<String,DisplayMode> singleChannelDisplayMode;

        // Keeps each search entry unique. The keys are the device id, "ExtendedDevice" plus the
        // id, "parentId,itemId" for items, and "POS" plus the id. The prefixes keep elements of
        // different kinds with the same id apart.
        HashMap<String, String> hasAdded = new HashMap<String, String>();


        // Fresh lists each time. The loop only adds to them, and they are later passed to
        // SearchResult as extras.
        searchEventDeviceList = new ArrayList<String>();
        searchExtendedDeviceList = new ArrayList<String>();
        searchCarParkList = new ArrayList<String>();
        searchPOSList = new ArrayList<String>();
        searchAccessList = new ArrayList<String>();
        searchDeviceHasRFIDList = new ArrayList<String>();
        searchPlateList = new ArrayList<String>();

        boolean rebuildSingleChannelSettingList = false;
        // The saved list is reused only when it is non-empty and has exactly as many entries as
        // elementList. Otherwise the DataManager copy is cleared and a new list is filled in the
        // loop, one entry per device page.
        singleChannelSettingList = DataManager.getInstance().getSingleChannelSettingList();
        //********** to rebuild singlesetting***************//
        if(singleChannelSettingList.size()==0||singleChannelSettingList.size()!=elementList.size()){
            Log.e("peter", "singleChannelSettingList.size():"+singleChannelSettingList.size());
            Log.e("peter", "elementList.size():"+elementList.size());
            DataManager.getInstance().setSingleChannelSettingList(null);
            singleChannelSettingList = new ArrayList<SingleChannelSetting>();
            rebuildSingleChannelSettingList = true;
        }

        // One pass over the full list. Each element that gets a page is given its page index, its
        // search-list entries, its has/permission flags and, when rebuilding, its
        // SingleChannelSetting.
        for (int i = 0; i < elementList.size(); i++) {
            Element element = elementList.get(i);
            Element.StructType structType = element.getStructType();
            //添加index与site列表的对应
            if ( structType != Element.StructType.Map  &&
                    structType != Element.StructType.GoogleMap  &&
                    structType != Element.StructType.WebController  &&
                    structType != Element.StructType.TVWallController
                  )
            {
                // Assigns the next page slot and both index mappings. Example: elements [Map,
                // Device A] give A page 0, mAll_To_No_Map_Index[1] = 0 and mNo_Map_To_All_Index[0]
                // = 1, and deviceNum becomes 1.
                deviceElementList.add(elementList.get(i));
                if(viewChildList!=null)viewChildList.add(childList.get(i));
                mAll_To_No_Map_Index[i] = deviceNum;
                mNo_Map_To_All_Index[deviceNum] = i;
                deviceNum++;
                // ONVIF pages always append a setting, even when the saved list is kept. The
                // stream key is "0" with the token of the first ONVIF media profile, and the
                // display mode is Camera.
                if (structType == Element.StructType.Onvif) {
                    singleChannelStreamId = new HashMap<String, String>();
                    singleChannelDisplayMode = new HashMap<String, DisplayMode>();
                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                    SingleChannelSetting singleChannelSetting = new SingleChannelSetting();
                    singleChannelStreamId.put("0", OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
                    singleChannelSetting.setStreamIdList(singleChannelStreamId);
                    singleChannelSetting.setDisplayModeList(singleChannelDisplayMode);
                    singleChannelSettingList.add(singleChannelSetting);
                } else if (structType == Element.StructType.Device) {
                    hasCamera = true;
                    Device device = (Device) element;
                    if(device.getSupportRFID())hasAccess = true;
                    // Only devices with playback permission join the search lists, once each.
                    if (device.getDevicePermission().getPlayback() && !hasAdded.containsKey(element.getId())) {
                        // Devices whose source product id is "VMSC" stay out of the event search
                        // list, but still set hasCameraPermission and may still join the RFID
                        // list.
                        if(element.getSourceId()!=null && DataManager.getInstance().getSource(element.getSourceId()).getProductId().equals("VMSC")){
                            // devices from a VMSC source are not added to the event search list
                        }else{
                            searchEventDeviceList.add(element.getId());
                        }

                        hasAdded.put(element.getId(), null);
                        hasCameraPermission = true;

                        // RFID-capable devices also appear in access-control search. They enable
                        // it through hasAccessPermission.
                        if(device.getSupportRFID())
                        {
                            searchDeviceHasRFIDList.add(element.getId());
                            hasAdded.put(element.getId(), null);
                            hasAccessPermission = true;
                        }
                    }
                    // When rebuilding, a camera gets one stream entry and one display-mode entry
                    // keyed by its id, and the mode is Camera in every case.
                    if (rebuildSingleChannelSettingList) {
                        singleChannelStreamId = new HashMap<String, String>();
                        singleChannelDisplayMode = new HashMap<String, DisplayMode>();
                        device = DataManager.getInstance().getDevice(element.getId());
                        // For Cam, VideoServer, ERCServer and Cloud products the stream id is "1".
                        // Other products use the device's enlarged-live stream when one is set,
                        // else its default live stream.
                        if (mServerType == ProductInfo.ServerType.Cam ||
                                mServerType == ProductInfo.ServerType.VideoServer ||
                                mServerType == ProductInfo.ServerType.ERCServer ||
                                mServerType == ProductInfo.ServerType.Cloud)
                        {
                            singleChannelStreamId.put(element.getId(), "1");
                            singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                        }
                        else {
                            if(device.getEnlargedLive()!=null){
                                singleChannelStreamId.put(element.getId(), device.getEnlargedLive());
                            }else{
                                singleChannelStreamId.put(element.getId(), device.getDefaultLive());
                            }

                            if (childList != null) {
                                if (childList.get(i).getDefaultDisplayMode() == DisplayMode.Map) {
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                }
                                else {
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                }
                            }
                            else {
                                if (device.getDefaultDisplayMode() == DisplayMode.Map) {
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                }
                                else {
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                }
                            }
                        }
                        SingleChannelSetting singleChannelSetting = new SingleChannelSetting();
                        singleChannelSetting.setStreamIdList(singleChannelStreamId);
                        singleChannelSetting.setDisplayModeList(singleChannelDisplayMode);
                        singleChannelSettingList.add(singleChannelSetting);
                    }

                } else if (structType == Element.StructType.ExtendedDevice) {
                    // Extended devices are sorted by type into the NetworkDIO, car-park, access
                    // (Door) and license-plate search lists. A device joins a list only when it
                    // has playback permission.
                    ExtendedDevice extendedDevice = (ExtendedDevice) element;
                    if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                        hasNetworkDIO = true;
                        // Each entry is "StructType,id". The "ExtendedDevice" prefix on the
                        // hasAdded key keeps a second occurrence of the same device from being
                        // added again.
                        if (extendedDevice.getExtendedDevicePermission().Playback && !hasAdded.containsKey("ExtendedDevice" + element.getId())) {
                            searchExtendedDeviceList.add(extendedDevice.getStructType() + "," + extendedDevice.getId());
                            hasAdded.put("ExtendedDevice" + element.getId(), null);
                            hasNetworkDIOPermission = true;
                        }
                    } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                        hasCarPark = true;
                        if (extendedDevice.getExtendedDevicePermission().Playback && !hasAdded.containsKey("ExtendedDevice" + element.getId())) {
                            searchCarParkList.add(extendedDevice.getStructType() + "," + extendedDevice.getId());
                            hasAdded.put("ExtendedDevice" + element.getId(), null);
                            hasCarParkPermission = true;
                        }
                    } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                        hasAccess = true;
                        if (extendedDevice.getExtendedDevicePermission().Playback && !hasAdded.containsKey("ExtendedDevice" + element.getId())) {
                            searchAccessList.add(extendedDevice.getStructType() + "," + extendedDevice.getId());
                            hasAdded.put("ExtendedDevice" + element.getId(), null);
                            hasAccessPermission = true;
                        }
                    }
                    else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
                        hasPlate = true;
                        if (extendedDevice.getExtendedDevicePermission().Playback && !hasAdded.containsKey("ExtendedDevice" + element.getId())) {
                            searchPlateList.add(extendedDevice.getStructType() + "," + extendedDevice.getId());
                            hasAdded.put("ExtendedDevice" + element.getId(), null);
                            hasPlatePermission = true;
                        }
                    }

                    // When rebuilding an extended device, the settings cover the device id itself
                    // and one key per item, "deviceId,itemId".
                    if (rebuildSingleChannelSettingList) {
                        singleChannelStreamId = new HashMap<String, String>();
                        singleChannelDisplayMode = new HashMap<String, DisplayMode>();
                        // For every type except LicensePlate, the device key itself gets no stream
                        // and Event mode. Only its items can show video.
                        if(extendedDevice.getExtendedDeviceType() != ExtendedDevice.ExtendedDeviceType.LicensePlate){
                            singleChannelStreamId.put(element.getId(), null);
                            singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                            // For each item: if its first linked device is known, the item gets
                            // that device's enlarged-live or default-live stream. It gets Camera
                            // mode only when the view child, or else the item's own default, asks
                            // for Camera; in every other case it gets Event. An item without
                            // linked devices, or whose device is unknown, gets a null stream and
                            // Event.
                            for(int m=0;m< extendedDevice.getItems().size();m++){
                                Item item = extendedDevice.getItems().get(m);
                                if(item.getLinkedDevices()!=null && item.getLinkedDevices().size()>0){
                                    Device device = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
                                    if(device!=null){
                                        if(device.getEnlargedLive()!=null){
                                            singleChannelStreamId.put(element.getId()+","+item.getId(), device.getEnlargedLive());
                                        }else{
                                            singleChannelStreamId.put(element.getId()+","+item.getId(), device.getDefaultLive());
                                        }

                                        if(childList!=null){
                                            if(childList.get(i).getDefaultDisplayMode()==DisplayMode.Camera){
                                                singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Camera);
                                            }else{
                                                singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Event);
                                            }
                                        }else{
                                            if(item.getDefaultDisplayMode()==DisplayMode.Camera){
                                                singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Camera);
                                            }else{
                                                singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Event);
                                            }
                                        }
                                    }else{
                                        singleChannelStreamId.put(element.getId()+","+item.getId(), null);
                                        singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Event);
                                    }
                                }else{
                                    singleChannelStreamId.put(element.getId()+","+item.getId(), null);
                                    singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Event);
                                }
                            }
                        }else{
                            if(childList!=null){//if childList is not null,it mean now using viewMode.
                                // A license-plate device can show video itself. It takes the
                                // stream of its first linked device and Camera mode when the view
                                // child asks for it. It falls back to a null stream and Event
                                // without a known linked device.
                                if(extendedDevice.getLinkedDevices()!=null && extendedDevice.getLinkedDevices().size()>0) {
                                    Device device = DataManager.getInstance().getDevice(extendedDevice.getLinkedDevices().get(0).id);
                                    if(device!=null){
                                        if(device.getEnlargedLive()!=null){
                                            singleChannelStreamId.put(element.getId(), device.getEnlargedLive());
                                        }else{
                                            singleChannelStreamId.put(element.getId(), device.getDefaultLive());
                                        }

                                        if(childList.get(i).getDefaultDisplayMode()==DisplayMode.Camera){
                                            singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                        }else{
                                            singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                        }
                                    }else{
                                        singleChannelStreamId.put(element.getId(), null);
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                    }
                                }else{
                                    singleChannelStreamId.put(element.getId(), null);
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                }
                            }else{
                                if(extendedDevice.getLinkedDevices()!=null && extendedDevice.getLinkedDevices().size()>0) {
                                    Device device = DataManager.getInstance().getDevice(extendedDevice.getLinkedDevices().get(0).id);
                                    if(device!=null){
                                        if(device.getEnlargedLive()!=null){
                                            singleChannelStreamId.put(element.getId(), device.getEnlargedLive());
                                        }else{
                                            singleChannelStreamId.put(element.getId(), device.getDefaultLive());
                                        }
                                        if(extendedDevice.getDefaultDisplayMode()==DisplayMode.Camera){
                                            singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                        }else{
                                            singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                        }
                                    }else{
                                        singleChannelStreamId.put(element.getId(), null);
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                    }
                                }else{
                                    singleChannelStreamId.put(element.getId(), null);
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                }
                            }

                            // The plate device's items are then added under "deviceId,itemId". If
                            // a linked device id is unknown, that item gets no stream entry, but a
                            // display mode is still written.
                            for(int m=0;m< extendedDevice.getItems().size();m++){
                                Item item = extendedDevice.getItems().get(m);
                                if(item.getLinkedDevices()!=null && item.getLinkedDevices().size()>0){
                                    Device device = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
                                    if(device!=null){
                                        if(device.getEnlargedLive()!=null){
                                            singleChannelStreamId.put(element.getId()+","+item.getId(), device.getEnlargedLive());
                                        }else{
                                            singleChannelStreamId.put(element.getId()+","+item.getId(), device.getDefaultLive());
                                        }
                                    }

                                    if(childList!=null){
                                        if(childList.get(i).getDefaultDisplayMode()==DisplayMode.Camera){
                                            singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Camera);
                                        }else{
                                            singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Event);
                                        }
                                    }else{
                                        if(item.getDefaultDisplayMode()==DisplayMode.Camera){
                                            singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Camera);
                                        }else{
                                            singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Event);
                                        }
                                    }
                                }else{
                                    singleChannelStreamId.put(element.getId()+","+item.getId(), null);
                                    singleChannelDisplayMode.put(element.getId()+","+item.getId(), DisplayMode.Event);
                                }
                            }
                        }
                        SingleChannelSetting singleChannelSetting = new SingleChannelSetting();
                        singleChannelSetting.setStreamIdList(singleChannelStreamId);
                        singleChannelSetting.setDisplayModeList(singleChannelDisplayMode);
                        singleChannelSettingList.add(singleChannelSetting);
                    }
                } else if (structType == Element.StructType.Item) {
                    // Items are sorted by their own type into the search lists: DI or DO, Station,
                    // Reader, or PlateCamera. Permission comes from the parent extended device.
                    Item item = (Item) element;
                    if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO) {
                        hasNetworkDIO = true;
                        // Item entries are "StructType,parentId,itemId", deduplicated by
                        // "parentId,itemId".
                        if (item.getParent().getExtendedDevicePermission().Playback && !hasAdded.containsKey(item.getParent().getId() + "," + item.getId())) {
                            searchExtendedDeviceList.add(item.getStructType() + "," + item.getParent().getId() + "," + item.getId());
                            hasAdded.put(item.getParent().getId() + "," + item.getId(), null);
                            hasNetworkDIOPermission = true;
                        }
                    } else if (item.getItemType() == Item.ItemType.Station) {
                        hasCarPark = true;
                        if (item.getParent().getExtendedDevicePermission().Playback && !hasAdded.containsKey(item.getParent().getId() + "," + item.getId())) {
                            searchCarParkList.add(item.getStructType() + "," + item.getParent().getId() + "," + item.getId());
                            hasAdded.put(item.getParent().getId() + "," + item.getId(), null);
                            hasCarParkPermission = true;
                        }
                    } else if (item.getItemType() == Item.ItemType.Reader) {
                        hasAccess = true;
                        if (item.getParent().getExtendedDevicePermission().Playback && !hasAdded.containsKey(item.getParent().getId() + "," + item.getId())) {
                            searchAccessList.add(item.getStructType() + "," + item.getParent().getId() + "," + item.getId());
                            hasAdded.put(item.getParent().getId() + "," + item.getId(), null);
                            hasAccessPermission = true;
                        }
                    }
                    else if (item.getItemType() == Item.ItemType.PlateCamera) {
                        hasPlate = true;
                        if (item.getParent().getExtendedDevicePermission().Playback && !hasAdded.containsKey(item.getParent().getId() + "," + item.getId())) {
                            searchPlateList.add(item.getStructType() + "," + item.getParent().getId() + "," + item.getId());
                            hasAdded.put(item.getParent().getId() + "," + item.getId(), null);
                            hasPlatePermission = true;
                        }
                    }
                    // An item page's settings are keyed by its own element id. It takes the stream
                    // of its first linked device, or null with Event mode when there is none.
                    if (rebuildSingleChannelSettingList) {
                        singleChannelStreamId = new HashMap<String, String>();
                        singleChannelDisplayMode = new HashMap<String, DisplayMode>();

                        // With a view, the view child's default display mode decides between
                        // Camera and Event. Without one, the item's own default decides.
                        if(childList!=null){
                            if(item.getLinkedDevices()!=null && item.getLinkedDevices().size()>0) {
                                Device device = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
                                if(device!=null){
                                    if(device.getEnlargedLive()!=null){
                                        singleChannelStreamId.put(element.getId(), device.getEnlargedLive());
                                    }else{
                                        singleChannelStreamId.put(element.getId(), device.getDefaultLive());
                                    }

                                    if(childList.get(i).getDefaultDisplayMode()==DisplayMode.Camera){
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                    }else{
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                    }
                                }else{
                                    singleChannelStreamId.put(element.getId(), null);
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                }
                            }else{
                                singleChannelStreamId.put(element.getId(), null);
                                singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                            }
                        }else{
                            if(item.getLinkedDevices()!=null && item.getLinkedDevices().size()>0) {
                                Device device = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
                                if(device!=null){
                                    if(device.getEnlargedLive()!=null){
                                        singleChannelStreamId.put(element.getId(), device.getEnlargedLive());
                                    }else{
                                        singleChannelStreamId.put(element.getId(), device.getDefaultLive());
                                    }
                                    if(item.getDefaultDisplayMode()==DisplayMode.Camera){
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                    }else{
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                    }
                                }else{
                                    singleChannelStreamId.put(element.getId(), null);
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                }
                            }else{
                                singleChannelStreamId.put(element.getId(), null);
                                singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                            }
                        }
                        SingleChannelSetting singleChannelSetting = new SingleChannelSetting();
                        singleChannelSetting.setStreamIdList(singleChannelStreamId);
                        singleChannelSetting.setDisplayModeList(singleChannelDisplayMode);
                        singleChannelSettingList.add(singleChannelSetting);
                    }
                } else if (structType == Element.StructType.POS) {
                    // POS terminals with playback permission join the POS search list by plain id,
                    // deduplicated under a "POS" prefix.
                    POS pos = (POS) element;
                    hasPOS = true;
                    if (pos.getPOSPermission().Playback && !hasAdded.containsKey("POS" + element.getId())) {
                        searchPOSList.add(pos.getId());
                        hasAdded.put("POS" + pos.getId(), null);
                        hasPOSPermission = true;
                    }
                    // A POS page follows the same rule as items: the first linked camera's stream,
                    // a mode from the view child or the POS default, and a null stream with Event
                    // mode without a camera.
                    if (rebuildSingleChannelSettingList) {
                        singleChannelStreamId = new HashMap<String, String>();
                        singleChannelDisplayMode = new HashMap<String, DisplayMode>();

                        if(childList!=null){
                            if(pos.getLinkedDevices()!=null && pos.getLinkedDevices().size()>0) {
                                Device device = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id);
                                if(device!=null){
                                    if(device.getEnlargedLive()!=null){
                                        singleChannelStreamId.put(element.getId(), device.getEnlargedLive());
                                    }else{
                                        singleChannelStreamId.put(element.getId(), device.getDefaultLive());
                                    }

                                    if(childList.get(i).getDefaultDisplayMode()==DisplayMode.Camera){
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                    }else{
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                    }
                                }else{
                                    singleChannelStreamId.put(element.getId(), null);
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                }
                            }
                            else
                            {
                                singleChannelStreamId.put(element.getId(), null);
                                singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                            }
                        }
                        else
                        {
                            if(pos.getLinkedDevices()!=null && pos.getLinkedDevices().size()>0) {
                                Device device = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id);
                                if(device!=null){
                                    if(device.getEnlargedLive()!=null){
                                        singleChannelStreamId.put(element.getId(), device.getEnlargedLive());
                                    }else{
                                        singleChannelStreamId.put(element.getId(), device.getDefaultLive());
                                    }
                                    if(pos.getDefaultDisplayMode()==DisplayMode.Camera){
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Camera);
                                    }else{
                                        singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                    }
                                }else{
                                    singleChannelStreamId.put(element.getId(), null);
                                    singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                                }
                            }
                            else
                            {
                                singleChannelStreamId.put(element.getId(), null);
                                singleChannelDisplayMode.put(element.getId(), DisplayMode.Event);
                            }
                        }
                        SingleChannelSetting singleChannelSetting = new SingleChannelSetting();
                        singleChannelSetting.setStreamIdList(singleChannelStreamId);
                        singleChannelSetting.setDisplayModeList(singleChannelDisplayMode);
                        singleChannelSettingList.add(singleChannelSetting);
                    }
                }
            }
            else
            {
                // Elements without a page are marked -1, so code that looks them up must never use
                // the result as a page index.
                mAll_To_No_Map_Index[i] = -1;
            }
            // The same list object is stored after every element, so once the loop ends
            // DataManager holds the complete list.
            DataManager.getInstance().setSingleChannelSettingList(singleChannelSettingList);
        }

        // Widgets are bound only after the data exists. Click and touch handlers below call back
        // into methods that read deviceElementList and the settings.
        titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
        mainTitle = (TextView) findViewById(R.id.title);
        blackScreen = findViewById(R.id.balck_screen);
        pager=(TouchableViewPager) findViewById(R.id.pager);
        back = (ImageView) findViewById(R.id.back);
        menu = (ImageView) findViewById(R.id.global_menu);
        switcher = (ImageView) findViewById(R.id.channel_preview_switch);
        search = (ImageView) findViewById(R.id.channel_preview_search);
        playback = (ImageView) findViewById(R.id.playback);
        toolbarTip = findViewById(R.id.toolbar_tip);
        toolBar = (SlideableToolBar) findViewById(R.id.scroller);
        popWindowOutsidView=findViewById(R.id.pop_window_outside_view);
        displayModeSwitch=(ImageView) findViewById(R.id.display_mode_switch);
        sendNotification=(ImageView) findViewById(R.id.send_notification);
        exportVideo=(ImageView) findViewById(R.id.export_video);

        // The switcher and search buttons get no click listener here. In portrait they are hidden
        // a few steps below.
        back.setOnClickListener(this);
        menu.setOnClickListener(this);
        playback.setOnClickListener(this);
        toolbarTip.setOnClickListener(this);
        displayModeSwitch.setOnClickListener(this);
        sendNotification.setOnClickListener(this);
        exportVideo.setOnClickListener(this);
        // Touches on the toolbar or the outside area close pop-ups through onTouch, which returns
        // false so the touch still reaches the view.
        toolBar.setOnTouchListener(this);
        popWindowOutsidView.setOnTouchListener(this);

        // ********************* PlaybackAction ********************* //
        playbackAction = PlaybackAction.Playback_None;
        // The PlaybackTool reports command results to onFinished and asks this activity to lock or
        // unlock the playback UI.
        lockPlaybackUI=false;
        PlaybackTool playbackTool =(PlaybackTool)findViewById(R.id.playback_tool);
        playbackTool.setOnHttpGetListener(this);
        playbackTool.setPlaybackUILockListener(this);
        // ********************* PlaybackAction ********************* //

        pager.init(getSupportFragmentManager(),this);

        // ********************* Dialog and Toast *********************//
        if (singleDialog != null && singleDialog.isListShowing()) {
            // A list dialog that was open before recreation is flagged closed and then reopened.
            // singleDialogShow rebuilds its items from this instance's data.
            singleDialog.setListShowing(false);
            singleDialogShow(singleDialogType);
        } else {
            singleDialog = new SingleDialog(this);
        }

        // ********************* Dialog and Toast *********************//
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the title bar is shown and the channel-preview switcher and search
            // buttons are hidden. In landscape the whole title bar is hidden.
            titleFrame.setVisibility(View.VISIBLE);
            switcher.setVisibility(View.GONE);
            search.setVisibility(View.GONE);
        } else titleFrame.setVisibility(View.GONE);

        // Hide playback for single-device products without playback permission
        if ((DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Onvif ||
                DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam ||
                DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer)
                    && !DataManager.getInstance().getDevice("0").getDevicePermission().getPlayback()) {
            // Single-device products check the device with id "0". Without playback permission the
            // mode button is removed entirely.
            playback.setVisibility(View.GONE);
        }

        // init toolbar tips
        if (sharedPreferences.getBoolean(orientation + ":isToolBarTipVisible", true)) {
            // The tip stays until tapped. onClick then stores false under the same
            // orientation-prefixed key, so each orientation remembers its own choice.
            toolbarTip.setVisibility(View.VISIBLE);
        } else {
            toolbarTip.setVisibility(View.GONE);
        }

        //init mode switch icon
        displayModeSwitch.setVisibility(View.GONE);
        //init sendNotification
        sendNotification.setVisibility(View.GONE);
        // The send-notification, display-mode and export buttons start hidden.
        // adjustSendNotification and adjustModeSwitchIcon show them later when the page allows it.
        exportVideo.setVisibility(View.GONE);

        // BKS products get no mode button, and most has-flags are cleared. getSearchMenu then
        // takes its BKS branch and offers bookmark search, plus plate search if a plate element
        // was found, because hasPlate is not cleared here.
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
            playback.setVisibility(View.GONE);
            hasCamera=false;
            hasAccess=false;
            hasNetworkDIO=false;
            hasCarPark=false;
            hasPOS=false;
        }
    }
    //****** initial Globe menu button ******//
    private void initGlobalItems(int page) {
        // The menu depends on the page's element, its current display mode and the SourceId extra.
        // page must be a valid device-page index into both deviceElementList and
        // singleChannelSettingList.
        Element element = deviceElementList.get(page);
        mLiveGlobalItems = new ArrayList<GlobalItem>();
        mPlaybackGlobalItems = new ArrayList<GlobalItem>();
        DisplayMode displayMode = singleChannelSettingList.get(page).getDisplayModeList().get(element.getId());
        mGlobalMenuList = GlobalMenuFactory.getInstance().createLiveViewMenu(this, this, element, mServerType, mLiveGlobalItems, mPlaybackGlobalItems,
                displayMode, getIntent().getStringExtra("SourceId"), mGlobalMenuList);

        // When the current mode's list is empty, the menu button is made INVISIBLE in portrait,
        // which keeps its space in the title bar, and GONE in landscape.
        if(Mode.getStatus(modeIndex) == Mode.Live){
            mGlobalMenuList.setData(mLiveGlobalItems);
            if(mLiveGlobalItems.size()==0){
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    menu.setVisibility(View.INVISIBLE);
                } else {
                    menu.setVisibility(View.GONE);
                }
            }else{
                menu.setVisibility(View.VISIBLE);
            }
        }else{
            mGlobalMenuList.setData(mPlaybackGlobalItems);
            if(mPlaybackGlobalItems.size()==0){
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    menu.setVisibility(View.INVISIBLE);
                } else {
                    menu.setVisibility(View.GONE);
                }
            }else{
                menu.setVisibility(View.VISIBLE);
            }
        }
    }
    //****** initial Globe menu button ******//
    private String[] getNavigationList() {
        // The position of each entry is the index that the Navigation dialog switches on: 0 is
        // site, 1 is view selection, 2 is channel preview.
        String siteMenuItem = getResources().getString(R.string.SiteMenu_item_Str);
        String viewSelectionItem = getResources().getString(R.string.ViewSelectionMenu_Item_Str);
        String channelPreviewItem = getResources().getString(R.string.ChannelPreviewMenu_Item_Str);
        String[] listItemStr;
        if(noOverView)
            listItemStr = new String[]{siteMenuItem, viewSelectionItem};
        else
            listItemStr = new String[]{siteMenuItem, viewSelectionItem, channelPreviewItem};

        return listItemStr;
    }

    /**
     * Runs on every return to the screen. It restores mode, page, tool settings and the XML
     * handler from the intent. It then sets the title and icons for the mode, builds the menu and
     * reselects the page, which lets the pager build and start the current page.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // On API 26 and later: when the stored oldOrientation equals the current one, the streams
        // that onPause kept for a rotation are not reused. ToolSettings is dropped, a start time
        // is chosen and the current view is stopped, so the page restarts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((getIntent().getIntExtra("oldOrientation",0) != 0) &&
                (getIntent().getIntExtra("oldOrientation",0) == orientation)) {
                getIntent().putExtra("ToolSettings", (Parcelable) null);
                getIntent().putExtra("oldOrientation", orientation);
                getIntent().putExtra("oldkeepCurrentTrackTime", keepCurrentTrackTime);
                if(myHandler!=null && myHandler.getCurrentView()!=null){
                    getIntent().putExtra("oldevenetTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                }
                // This reads back the value written two steps above, so it reflects the current
                // keepCurrentTrackTime. When it is true, playback restarts at the just-saved
                // current time; otherwise "evenetTime" is -1 and getItem falls back to "Playback
                // Current Time".
                if(getIntent().getBooleanExtra("oldkeepCurrentTrackTime", false)){
                    keepCurrentTrackTime = false;
                    getIntent().putExtra("evenetTime", getIntent().getLongExtra("oldevenetTime", -1));
                }
                else
                    getIntent().putExtra("evenetTime", -1);
                getIntent().putExtra("modeSwitchCurrentTime",-1);
                if (myHandler != null && myHandler.getCurrentView() != null) {
                    myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
                }
            }
        }

        // A non-null ToolSettings means onPause kept live streams for a rotation. getItem then
        // resumes them instead of starting a new session.
        toolSettings = getIntent().getParcelableExtra("ToolSettings");
        // Defaults to Live when no mode was stored.
        modeIndex = getIntent().getIntExtra("Mode Index", Mode.Live.ordinal());
        // A handler saved in onPause may still be running its request. Reusing it keeps the
        // request, and the loading overlay mirrors its running state.
        if((mXmlHandler=(XmlHandler)getIntent().getSerializableExtra("XmlHandler"))==null)
        {
            mXmlHandler=new XmlHandler();
        }
        setLoadingEnable(mXmlHandler.isRunning());
        mXmlHandler.setListener(this);

        // Set in onPause when the TV-wall error alert was showing, so the alert is shown again
        // after recreation.
        if(getIntent().getBooleanExtra("isShowError",false)){
            handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list),null);
        }

        // Cleared so the next time the pager builds the page at devicePlace, getItem starts it
        // again.
        isInitFinish = false;
        int currentpage = getIntent().getIntExtra("Current Page", 0);
        // The index array is null only when initShow did not run. The task stack is then cleared
        // and the main activity opened, because nothing here can be shown.
        if (mAll_To_No_Map_Index != null) {
            // "Current Page" holds an elementList index and must refer to an element with a page.
            // Example: with [Map, Device A], 1 maps to page 0; 0 maps to -1.
            devicePlace = mAll_To_No_Map_Index[currentpage];
            adjustLivePlaybackIcon(devicePlace);
            if (Mode.getStatus(modeIndex) == Mode.Live)
            {
                mainTitle.setText(R.string.LiveViewTitleStr);
                JUtil.setTextEllipsizeToEnd(mainTitle);
                adjustSendNotification(devicePlace);
            }
            else {
                mainTitle.setText(R.string.playback);
                JUtil.setTextEllipsizeToEnd(mainTitle);
            }
            //mode switch icon
            adjustModeSwitchIcon();
            //Globe menu button
            initGlobalItems(devicePlace);
            // After a search the pager is reset before selecting the page; otherwise the page is
            // selected first. backFromSearch is cleared later by onPageSelected.
            if (!backFromSearch) {
                pager.setCurrentItem(devicePlace);
                pager.reset();
            } else {
                pager.reset();
                pager.setCurrentItem(devicePlace);
            }
        } else {
            // Clears every activity and starts the main screen as a new task.
            AppManager.removeAllActivityStack();
            Intent intent = new Intent(this, MainMobileClientActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }

    /**
     * In live mode the button offers playback, so it checks playback permission; in playback mode
     * it checks live permission. The icon and the enabled state always change together.
     */
    private void adjustLivePlaybackIcon(int page)
    {
        if (Mode.getStatus(modeIndex) == Mode.Live) {
            if (checkLivePlayBackPermission(page, Mode.Playback)) {
                playback.setBackgroundResource(R.drawable.playback_enable_2x);
                playback.setEnabled(true);
            }
            else {
                playback.setBackgroundResource(R.drawable.playback_disable_2x);
                playback.setEnabled(false);
            }
        }
        else {
            if (checkLivePlayBackPermission(page, Mode.Live)) {
                playback.setBackgroundResource(R.drawable.live_enable_2x);
                playback.setEnabled(true);
            }
            else {
                playback.setBackgroundResource(R.drawable.live_disable_2x);
                playback.setEnabled(false);
            }
        }
    }

    private void adjustSendNotification(int page)
    {
        // Shown only in live mode, when the site reports notification support (bHasSNS) and the
        // page has live permission.
        if(Mode.getStatus(modeIndex) == Mode.Live && DataManager.getInstance().getSitesListData().bHasSNS &&
           checkLivePlayBackPermission(page, Mode.Live))
        {
            sendNotification.setVisibility(View.VISIBLE);
            // Enabled only when the server's PermitSendNotification value is 1 and the element's
            // own live permission allows it. ONVIF elements match none of the listed types, so
            // they stay disabled.
            if (DataManager.getInstance().getServerPermission().PermitSendNotification==1) {
                Element element = deviceElementList.get(page);
                boolean hasPermission = false;
                if (element.getStructType() == Element.StructType.Device)
                    hasPermission = ((Device) element).getDevicePermission().getLive();
                else if (element.getStructType() == Element.StructType.ExtendedDevice)
                    hasPermission = ((ExtendedDevice) element).getExtendedDevicePermission().Live;
                else if (element.getStructType() == Element.StructType.Item)
                    hasPermission = ((Item) element).getParent().getExtendedDevicePermission().Live;
                else if (element.getStructType() == Element.StructType.POS)
                    hasPermission = ((POS) element).getPOSPermission().Live;

                sendNotification.setEnabled(hasPermission);
            }
            else {
                sendNotification.setEnabled(false);
            }
        }
        else {
            sendNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the element's own permission flag for the given mode. Items use their parent extended
     * device's flags. Any type not listed returns false.
     */
    private boolean checkLivePlayBackPermission(int page,Mode mode) {
        Element element= deviceElementList.get(page);
        boolean hasPermission = false;
        if (mode == Mode.Playback) {
            // ONVIF elements are cast to Device, and in both modes only their live flag is read.
            if (element.getStructType() == Element.StructType.Onvif) {
                hasPermission = ((Device) element).getDevicePermission().getLive();
            }
            else if (element.getStructType() == Element.StructType.Device){//Check non-linked device permission
                hasPermission = ((Device) element).getDevicePermission().getPlayback();
            } else if (element.getStructType() == Element.StructType.ExtendedDevice) {//Check extended device permission
                hasPermission = ((ExtendedDevice) element).getExtendedDevicePermission().Playback;
            } else if (element.getStructType() == Element.StructType.Item) {//Check item permission
                hasPermission = ((Item) element).getParent().getExtendedDevicePermission().Playback;
            } else if (element.getStructType() == Element.StructType.POS) {//Check POS permission
                hasPermission = ((POS) element).getPOSPermission().Playback;
            }
        }
        else if (mode == Mode.Live) {
            if (element.getStructType() == Element.StructType.Onvif) {//Onvif do not use channel change, we can only get permission from device
                hasPermission = ((Device) element).getDevicePermission().getLive();
            } else if (element.getStructType() == Element.StructType.Device) {//Check non-linked device permission
                hasPermission = ((Device) element).getDevicePermission().getLive();
            } else if (element.getStructType() == Element.StructType.ExtendedDevice) {//Check extended device permission
                hasPermission = ((ExtendedDevice) element).getExtendedDevicePermission().Live;
            } else if (element.getStructType() == Element.StructType.Item) {//Check item permission
                hasPermission = ((Item) element).getParent().getExtendedDevicePermission().Live;
            } else if (element.getStructType() == Element.StructType.POS) {//Check POS permission
                hasPermission = ((POS) element).getPOSPermission().Live;
            }
        }
        return hasPermission;
    }

    /**
     * Decides whether the page may show camera video in the current mode. A camera device uses its
     * own permission. Extended devices, items and POS terminals use the permission of their first
     * linked device. An unknown link, or no link at all, gives false.
     */
    private boolean CheckVideoPermission(int page) {
        boolean hasPermission = false;
        Element element= deviceElementList.get(page);
        if(Mode.getStatus(modeIndex) == Mode.Live)
        {
            // The early return fires only when the permission holds; a device without it falls
            // through to false.
            if (element.getStructType() == Element.StructType.Device && ((Device) element).getDevicePermission().getLive())
                return true;
            else if (element.getStructType() == Element.StructType.ExtendedDevice)
            {
                ExtendedDevice extendedDevice=(ExtendedDevice)element;
                if(extendedDevice.getLinkedDevices()!=null && extendedDevice.getLinkedDevices().size()>0) {
                    Device dv = DataManager.getInstance().getDevice(extendedDevice.getLinkedDevices().get(0).id);
                    if(dv!=null){
                        hasPermission = dv.getDevicePermission().getLive();
                    }
                }
            }
            else if (element.getStructType() == Element.StructType.Item)
            {
                Item item=(Item)element;
                if(item.getLinkedDevices()!=null && item.getLinkedDevices().size()>0) {

                    Device dv = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);

                    if(dv!=null){
                        hasPermission = dv.getDevicePermission().getLive();
                    }
                }
            }
            else if (element.getStructType() == Element.StructType.POS)
            {
                POS pos=(POS)element;
                if(pos.getLinkedDevices()!=null && pos.getLinkedDevices().size()>0) {
                    Device dv = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id);

                    if(dv!=null){
                        hasPermission = dv.getDevicePermission().getLive();
                    }
                }
            }
        }
        else if(Mode.getStatus(modeIndex) == Mode.Playback)
        {
            if (element.getStructType() == Element.StructType.Device && ((Device) element).getDevicePermission().getPlayback())
                return true;
            else if (element.getStructType() == Element.StructType.ExtendedDevice)
            {
                ExtendedDevice extendedDevice=(ExtendedDevice)element;
                if(extendedDevice.getLinkedDevices()!=null && extendedDevice.getLinkedDevices().size()>0) {
                    Device dv=DataManager.getInstance().getDevice(extendedDevice.getLinkedDevices().get(0).id);
                    if(dv!=null){
                        hasPermission=dv.getDevicePermission().getPlayback();
                    }

                }
            }
            else if (element.getStructType() == Element.StructType.Item)
            {
                Item item=(Item)element;
                if(item.getLinkedDevices()!=null && item.getLinkedDevices().size()>0) {
                    Device dv=DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
                    if(dv!=null){
                        hasPermission=dv.getDevicePermission().getPlayback();
                    }
                }
            }
            else if (element.getStructType() == Element.StructType.POS)
            {
                POS pos=(POS)element;
                if(pos.getLinkedDevices()!=null && pos.getLinkedDevices().size()>0) {
                    Device dv = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id);
                    if(dv!=null){
                        hasPermission=dv.getDevicePermission().getPlayback();
                    }
                }
            }
        }
        return hasPermission;
    }

    /**
     * Saves the page, mode, playback time and, in some cases, live streams into the intent, so the
     * next onResume can continue. It stops or pauses the current view and stores per-channel
     * settings for the map and Google-map cases.
     */
    @Override
    protected void onPause() {

        // The block below runs only when the static singleDialog exists, which initShow sets up or
        // keeps from an earlier instance.
        if(singleDialog!=null){
            // Converts the pager position back into an elementList index, as onResume expects.
            getIntent().putExtra("Current Page", mNo_Map_To_All_Index[pager.getCurrentItem()]);

            if(myHandler!=null&&myHandler.getCurrentView()!=null){
                // Removes queued start, error and reset messages, so a delayed START_SHOW cannot
                // fire while the screen is not visible.
                myHandler.removeMessages(START_SHOW);
                myHandler.removeMessages(CANCEL_LOAGING);
                myHandler.removeMessages(RESET_PARAMETER);

                // Mode and position are saved whatever happens next, so playback resumes at the
                // same time and mode.
                getIntent().putExtra("Mode Index", modeIndex);
                getIntent().putExtra("Playback Current Time", myHandler.getCurrentView().getPlaybackCurrentTime());

                toolSettings = myHandler.getCurrentView().getToolSettings();
                // If the orientation has not changed and the device runs below API 26, the app is
                // in the background or the screen is off, the view is fully stopped. Otherwise the
                // streams may be kept for the next instance.
                if ((orientation == getResources().getConfiguration().orientation)&&
                        ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ||
                                JUtil.isApplicationBroughtToBackground(this) ||
                                !JUtil.isScreenOn(this)))
                {
                    // In a full stop, no streams are handed over. If another screen was opened
                    // from here, restart at the current playback time; otherwise "evenetTime" is
                    // -1 and getItem falls back to "Playback Current Time".
                    getIntent().putExtra("ToolSettings", (Parcelable) null);
                    if(keepCurrentTrackTime){
                        keepCurrentTrackTime = false;
                        getIntent().putExtra("evenetTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                    }else{
                        getIntent().putExtra("evenetTime", -1);
                    }
                    getIntent().putExtra("modeSwitchCurrentTime",-1);
                    myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
                }
                else
                {
                    // Streams are kept only when the view offered ToolSettings and no other screen
                    // was opened from here. The saved orientation lets onResume tell whether a
                    // rotation actually happened.
                    if(toolSettings!=null&&!keepCurrentTrackTime){
                        toolSettings.orientation = orientation;
                        getIntent().putExtra("ToolSettings", toolSettings);
                        myHandler.getCurrentView().pause(Mode.getStatus(modeIndex));

                        // On API 26 and later the orientation, flag and time are also stored as
                        // "old" values. onResume compares them to drop the kept streams when the
                        // orientation turned out the same.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getIntent().putExtra("oldOrientation", orientation);
                            getIntent().putExtra("oldkeepCurrentTrackTime", keepCurrentTrackTime);
                            if(myHandler!=null && myHandler.getCurrentView()!=null){
                                getIntent().putExtra("oldevenetTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                            }
                        }
                    }else{
                        // Without kept streams the view is stopped, and the start-time extras are
                        // set the same way as in a full stop.
                        getIntent().putExtra("ToolSettings", (Parcelable) null);
                        if(keepCurrentTrackTime){
                            keepCurrentTrackTime = false;
                            getIntent().putExtra("evenetTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        }else{
                            getIntent().putExtra("evenetTime", -1);
                        }
                        getIntent().putExtra("modeSwitchCurrentTime",-1);
                        myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
                    }
                }
                // Google-map case: the page filter and per-channel settings are stored under the
                // on-view key, which is where initShow reads them back.
                if(getIntent().getStringExtra("GoogleMapOnViewDeviceKey")!=null){
                    acti.data.struct.View mapView = DataManager.getInstance().getView(getIntent().getStringExtra("GoogleMapViewId"));

                    int GoogleMapViewIndex=getIntent().getIntExtra("GoogleMapViewIndex",0);

                    GoogleMapView googleMapView=(GoogleMapView)mapView.getChildList().get(GoogleMapViewIndex).getElement();

                    String GoogleMapOnViewDeviceKey = getIntent().getStringExtra("GoogleMapOnViewDeviceKey");

                    if(filterList!=null){
                        googleMapView.putFilter(GoogleMapOnViewDeviceKey, filterList.get(0));
                    }
                    if(singleChannelSettingList!=null){

                        DataManager.getInstance().putSingleChannelSettingHashMap(GoogleMapOnViewDeviceKey,singleChannelSettingList);
                    }
                }

                // Map case: the per-channel settings are stored under the "eMapID" key, as
                // initShow expects.
                if(mapLiveView.getMapElement()!=null){
                    if(singleChannelSettingList!=null){

                        DataManager.getInstance().putSingleChannelSettingHashMap(getIntent().getStringExtra("eMapID"),singleChannelSettingList);
                    }
                }


            }
            // The XML handler and the error-alert state travel in the intent, so onResume can
            // restore the running request and the error message.
            getIntent().putExtra("XmlHandler",mXmlHandler);
            getIntent().putExtra("isShowError",singleErrorDialog.isAlertShowing());
        }

        super.onPause();
    }
    /**
     * Builds the result for the calling screen. It stops streaming and the background handlers,
     * then reports the scaled page, the pager position and the navigation targets.
     */
    @Override
    public void onFinish(){
        // For optical PTZ, queued requests are cleared and a stop command is sent before the
        // screen closes, so the camera does not keep moving.
        if (myHandler != null &&
                myHandler.getCurrentView() != null &&
                myHandler.getCurrentView().getPTZHandler()!=null &&
                myHandler.getCurrentView().getPTZHandler().getPTZOption() == PTZHandler.PTZOption.Optical &&
                myHandler.getCurrentView().getPTZHandler().getHttpGet()!=null) {
            myHandler.getCurrentView().getPTZHandler().getHttpGet().clearQueue();
            myHandler.getCurrentView().getPTZHandler().exexuteStopOpticalPTZ();
            if(myHandler.getCurrentView().getPTZHandler().getHttpGet().getHttpGetThread()!=null){
                // wait for the optical PTZ stop request to finish
                while (myHandler.getCurrentView().getPTZHandler().getHttpGet().getHttpGetThread().isAlive()) {
                }
            }
        }
        Intent intent = new Intent();
        // Without DataManager no other state is trusted, and only page 0 is returned.
        if(DataManager.isInstanceNull()){
            intent.putExtra("Current Page", 0);
        }else{

            if (myHandler != null && myHandler.getCurrentView() != null) {
                myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
            }
            mXmlHandler.stop();
            mDeviceConnectionHandler.stop();

            // The result's "Current Page" is the stored elementList index divided by 6 using
            // integer division; 13 becomes 2. RETURN_ELEMENT holds the pager's own device-page
            // index.
            intent.putExtra("Current Page", getIntent().getIntExtra("Current Page", 0) / 6);
            intent.putExtra(RETURN_ELEMENT, pager.getCurrentItem());


            // A "mapPage" extra from the caller overrides any value set by the navigation dialog.
            // It must be a valid integer string.
            if(getIntent().getStringExtra("mapPage")!=null)
            {
                backMapPage=Integer.parseInt(getIntent().getStringExtra("mapPage"));
            }

            intent.putExtra("mapPage",String.valueOf(backMapPage));
            intent.putExtra("MainPage",backPage);


        }



        setResult(RESULT_OK, intent);
    }

    /**
     * Handles returns from the TV-wall list, the search screens and the export screen. After a
     * search the returned element's page and event time are stored in the intent, so the next
     * onResume opens that page in playback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the TV-wall list only hides the loading overlay started by
        // sendTVWallSettingAction.
        if (requestCode == TV_Wall) {
            setLoadingEnable(false);
        } else if (requestCode == Search_Event || requestCode == Search_Result) {
            // Tells onResume and onPageSelected that this return came from a search.
            backFromSearch = true;

            if (data != null)
            {
                String deviceID = data.getStringExtra("deviceId");
                String extenedDeviceId = data.getStringExtra("extendedDeviceId");
                String posDeviceId = data.getStringExtra("posDeviceId");
                String itemID = data.getStringExtra("itemId");
                data.getStringExtra("io");

                // The page is looked up only when the result names a device, an extended device or
                // a POS terminal. Otherwise only blueLineTime is stored.
                if(deviceID != null || extenedDeviceId != null || posDeviceId != null)
                {

                    // Stays -1 when no element matches.
                    int page = -1;
                    for (int i = 0; i < elementList.size(); i++)
                    {
                        if(deviceID != null)
                        {
                            // For a device id, the first camera with that id wins. The first ONVIF
                            // element also matches, whatever its id.
                            if (elementList.get(i).getStructType() == Element.StructType.Device && elementList.get(i).getId().equals(deviceID))
                            {
                                page = i;
                                break;
                            }
                            else if (elementList.get(i).getStructType() == Element.StructType.Onvif)
                            {
                                // ONVIF entries stop the search at once, so a matching camera that
                                // comes after an ONVIF element is never reached.
                                page = i;
                                break;
                            }
                        }
                        else if(extenedDeviceId != null)
                        {
                            // For an extended device id without an item id, the extended-device
                            // element itself matches.
                            if(elementList.get(i).getStructType() == Element.StructType.ExtendedDevice && elementList.get(i).getId().equals(extenedDeviceId) && itemID == null)
                            {
                                page = i;
                                break;
                            }
                            else if (elementList.get(i).getStructType() == Element.StructType.Item && ((Item) elementList.get(i)).getParent().getId().equals(extenedDeviceId)) {
                                // With an item id, the item under that parent with the same id
                                // matches.
                                Item item= (Item)elementList.get(i);
                                if (itemID != null && itemID.equals(item.getId()))
                                {
                                    page = i;
                                    break;
                                }
                            }
                        }
                        else if(posDeviceId != null)
                        {
                            if(elementList.get(i).getStructType() == Element.StructType.POS && elementList.get(i).getId().equals(posDeviceId))
                            {
                                page = i;
                                break;
                            }
                        }

                    }

                    // Stores the elementList index, as onResume expects. The event time defaults
                    // to 15000 ms before now when the result has none.
                    getIntent().putExtra("Current Page", page);
                    getIntent().putExtra("evenetTime", data.getLongExtra("evenetTime", System.currentTimeMillis() - 15000L));
                    getIntent().putExtra("playbackStreamId", data.getStringExtra("playbackStreamId"));
                    // Any search result that names an element switches the screen to playback.
                    getIntent().putExtra("Mode Index", Mode.Playback.ordinal());
                    // Reads the "Current Page" just written, so the mode-switch icon matches the
                    // new page.
                    adjustModeSwitchIcon();
                }
                // Kept for getItem. For BKS products a blueLineTime of 0 makes playback start one
                // hour earlier.
                getIntent().putExtra("blueLineTime", data.getLongExtra("blueLineTime", 0));
            }
            else if(requestCode == Sub_Item){
                if (data != null) {
                    getIntent().putExtra("evenetTime", data.getLongExtra("evenetTime", System.currentTimeMillis() - 15000L));
                }
            }

        }
    }
    /**
     * Any click except the menu button closes the global menu first, then the handler matching the
     * view id runs. The menu button toggles the menu instead.
     */
    @Override
    public void onClick(View v) {

        // close windows manager
        if (v.getId() != R.id.global_menu) {
            if (mGlobalMenuList != null) {
                mGlobalMenuList.dismiss();
            }
            if(v.getId()==R.id.back){
                finish();
            }else if(v.getId()==R.id.playback){
                // The current stream is stopped in the old mode before the mode changes. The view
                // is then reset and started again in the new one.
                myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
                if (Mode.getStatus(modeIndex) == Mode.Live) {

                    mainTitle.setText(R.string.playback);
                    JUtil.setTextEllipsizeToEnd(mainTitle);
                    // Switch to playback. The button now offers Live, enabled by live permission;
                    // the menu shows playback items, and sending notifications is hidden.
                    modeIndex = Mode.Playback.ordinal();

                    if (checkLivePlayBackPermission(pager.getCurrentItem(),Mode.Live)) {
                        playback.setBackgroundResource(R.drawable.live_enable_2x);
                        playback.setEnabled(true);

                    }
                    else {
                        playback.setBackgroundResource(R.drawable.live_disable_2x);
                        playback.setEnabled(false);
                    }

                    mGlobalMenuList.setData(mPlaybackGlobalItems);
                    if(mPlaybackGlobalItems.size()==0){
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            menu.setVisibility(View.INVISIBLE);
                        } else {
                            menu.setVisibility(View.GONE);
                        }
                    }else{
                        menu.setVisibility(View.VISIBLE);
                    }

                    sendNotification.setVisibility(View.GONE);
                }
                else
                {
                    mainTitle.setText(R.string.LiveViewTitleStr);
                    JUtil.setTextEllipsizeToEnd(mainTitle);
                    // Switch to live. The button now offers Playback, the menu shows live items,
                    // and the notification button follows the current page.
                    modeIndex = Mode.Live.ordinal();

                    if (checkLivePlayBackPermission(pager.getCurrentItem(),Mode.Playback)) {
                        playback.setBackgroundResource(R.drawable.playback_enable_2x);
                        playback.setEnabled(true);
                    }
                    else {
                        playback.setBackgroundResource(R.drawable.playback_disable_2x);
                        playback.setEnabled(false);
                    }

                    mGlobalMenuList.setData(mLiveGlobalItems);
                    if(mLiveGlobalItems.size()==0){
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            menu.setVisibility(View.INVISIBLE);
                        } else {
                            menu.setVisibility(View.GONE);
                        }
                    }else{
                        menu.setVisibility(View.VISIBLE);
                    }
                    adjustSendNotification(pager.getCurrentItem());
                }
                // modeStartedByButton makes the next onPageSelected skip its own start, since this
                // handler calls startShow itself.
                pager.isChangeMode(true);

                // The flag makes the next onPageSelected skip its delayed start, because startShow
                // below starts the new mode directly.
                modeStartedByButton = true;
                pager.reset();
                // The view is re-initialised for the new mode with no kept settings or stream id.
                // Playback then starts 15000 ms before now.
                myHandler.getCurrentView().setParameter(null, Mode.getStatus(modeIndex), null);
                startShow(System.currentTimeMillis() - 15000L);
                //mode switch icon
                adjustModeSwitchIcon();
            }else if (v.getId()==R.id.toolbar_tip){
                // Stored under the orientation-specific key and committed synchronously, so the
                // tip stays hidden in this orientation.
                sharedPreferences.edit().putBoolean(orientation+":isToolBarTipVisible", false).commit();
                toolbarTip.setVisibility(View.GONE);
            }else if(v.getId()==R.id.display_mode_switch){
                // Ignored while a playback command holds the UI lock.
                if(!lockPlaybackUI)ChangeDisplayMode();
            }else if(v.getId()==R.id.send_notification){

                // Every topic, group and user gets a fresh filter of its kind before the dialog
                // opens, so earlier selections do not carry over.
                for(int i=0;i<NotificationHandler.getInstance().getTopicList().size();i++){
                    NotificationHandler.getInstance().getTopicList().get(i).setFilter(new Filter(Element.StructType.Topic));
                }
                for(int i=0;i<NotificationHandler.getInstance().getGroupList().size();i++){
                    NotificationHandler.getInstance().getGroupList().get(i).setFilter(new Filter(Element.StructType.UserGroup));
                }
                for(int i=0;i<NotificationHandler.getInstance().getUserList().size();i++){
                    NotificationHandler.getInstance().getUserList().get(i).setFilter(new Filter(Element.StructType.User));
                }

                // The dialog receives the element's id and UID and a type string. An item sends
                // its parent's ids with its own as itemId and itemUID. The deviceType is "Camera",
                // "ExtendedDevice" or "POS".
                NotificationSendFragmentDialog notificationFragmentDialog = new NotificationSendFragmentDialog();

                Bundle args = new Bundle();
                if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                    Item item = (Item) deviceElementList.get(pager.getCurrentItem());
                    args.putString("deviceId", item.getParent().getId());
                    args.putString("deviceUID", item.getParent().getUID());
                    args.putString("itemId",item.getId());
                    args.putString("itemUID",item.getUID());
                    args.putString("deviceType","ExtendedDevice");
                }
                else {
                    args.putString("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                    args.putString("deviceUID", deviceElementList.get(pager.getCurrentItem()).getUID());
                    if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Device)
                        args.putString("deviceType", "Camera");
                    else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice)
                        args.putString("deviceType", "ExtendedDevice");
                    else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.POS)
                        args.putString("deviceType", "POS");
                }
                notificationFragmentDialog.setArguments(args);

                // Shown with the platform fragment manager under the tag "NotificationSendDialog".
                // onNotifySuccess looks it up with the same tag.
                notificationFragmentDialog.show(getFragmentManager().beginTransaction(), "NotificationSendDialog");
            }

        } else //Create Global Menu when user click menu button.
        {
            // Before the menu opens, the current page's pop-ups are closed. The menu opens
            // anchored to the title bar, or closes if it was already showing.
            myHandler.getCurrentView().closePopWindow(DetailViewContent.ButtonType.Global_Menu);
            if (!mGlobalMenuList.isShow())
                mGlobalMenuList.show(titleFrame,false);
            else
                mGlobalMenuList.dismiss();
        }
    }

    /**
     * Toggles the page between Event and Camera modes. For elements other than cameras it rebuilds
     * the pages, so the page comes back as the other fragment type and continues at the current
     * playback time.
     */
    private void ChangeDisplayMode(){
        if(myHandler.getCurrentView()!=null){
            myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
        }
        // Dropping the saved streams makes getItem start a new session instead of resuming one.
        toolSettings=null;
        int currentpage = getIntent().getIntExtra("Current Page", 0);

        // The page comes from the "Current Page" extra, not from the pager. onPageSelected keeps
        // that extra in sync whenever the page changes.
        devicePlace = mAll_To_No_Map_Index[currentpage];

        // Event becomes Camera and Camera becomes Event. Any other value becomes Unknow, and that
        // value is stored too.
        DisplayMode displayMode = DisplayMode.Unknow;
        Element element = deviceElementList.get(devicePlace);
        if (singleChannelSettingList.get(devicePlace).getDisplayModeList().get(element.getId()) == DisplayMode.Event)
            displayMode = DisplayMode.Camera;
        else if (singleChannelSettingList.get(devicePlace).getDisplayModeList().get(element.getId()) == DisplayMode.Camera)
            displayMode = DisplayMode.Event;
        singleChannelSettingList.get(devicePlace).getDisplayModeList().put(element.getId(), displayMode);
        // For cameras, or when the result is Unknow, only the switch is hidden. The new mode is
        // still stored, but the pager is not rebuilt.
        if (displayMode != DisplayMode.Unknow &&
            element.getStructType() != Element.StructType.Device)//Device don't have Item list!
        {
            displayModeSwitch.setVisibility(View.VISIBLE);
            if (displayMode == DisplayMode.Event)
            {
                // In Event mode the switch offers video. It is disabled when the linked camera
                // lacks permission for the current mode.
                if (CheckVideoPermission(devicePlace)) {
                    displayModeSwitch.setBackgroundResource(R.drawable.change_video_mode_enable_2x);
                    displayModeSwitch.setEnabled(true);
                }
                else {
                    displayModeSwitch.setBackgroundResource(R.drawable.change_video_mode_disable_2x);
                    displayModeSwitch.setEnabled(false);
                }
            }
            else if (displayMode == DisplayMode.Camera)
            {
                displayModeSwitch.setBackgroundResource(R.drawable.change_event_mode_enable_2x);
                displayModeSwitch.setEnabled(true);
            }

            // A non-zero playback time is passed on. getItem then starts the rebuilt page at that
            // time instead of at the usual start time.
            if (myHandler.getCurrentView()!=null && myHandler.getCurrentView().getPlaybackCurrentTime() != 0)
                getIntent().putExtra("modeSwitchCurrentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
            else
                getIntent().putExtra("modeSwitchCurrentTime", -1);

            // Clearing the flag and resetting the pager makes getItem rebuild and start the page
            // at devicePlace.
            isInitFinish = false;
            pager.reset();
            pager.setCurrentItem(devicePlace);

            //Globe menu button
            initGlobalItems(devicePlace);
        }
        else
            displayModeSwitch.setVisibility(View.GONE);
    }

    /**
     * Starts the current page at the given time. On ERCServer and Cloud, a camera that is not
     * ready is first logged in through the connection handler. Its success callback then posts
     * RESET_PARAMETER and START_SHOW, which starts the page.
     */
    private void startShow(long currentTimes) {

        Device connectDevice = null;
        // Before the first page is built, devicePlace gives the camera to start. Afterwards the
        // pager's current page does. In both cases the current pager page must itself be a camera.
        if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Device) {
            if (isInitFinish)
                connectDevice = (Device) deviceElementList.get(pager.getCurrentItem());
            else if (deviceElementList.get(devicePlace).getStructType() == Element.StructType.Device)
                connectDevice = (Device) deviceElementList.get(devicePlace);
        }

        // The connection handler receives the camera's account, password, IP, HTTP port, channel
        // and id, then starts with login reset to false.
        if ((mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud) &&
             connectDevice != null &&
             !connectDevice.isDeviceReady())
        {
            mDeviceConnectionHandler.setLogin(false);
            mDeviceConnectionHandler.setAccount(connectDevice.getAccount());
            mDeviceConnectionHandler.setPassword(connectDevice.getPassword());
            mDeviceConnectionHandler.setIP(connectDevice.getIP());
            mDeviceConnectionHandler.setPort(connectDevice.getHTTPPort());
            mDeviceConnectionHandler.setChannel(connectDevice.getChannel());
            mDeviceConnectionHandler.setDeviceId(connectDevice.getId());
            mDeviceConnectionHandler.start();
        }
        else
        {
            // In all other cases the current view starts directly in the present mode.
            myHandler.getCurrentView().startShow(Mode.getStatus(modeIndex), currentTimes);
        }
    }

    /**
     * Returns two lists of equal length under the keys "SearchMenuList" and
     * "SearchMenuListIsEnable": labels in display order and whether each is enabled. Callers match
     * the selected label against string resources.
     */
    private HashMap<String, ArrayList> getSearchMenu() {
        HashMap<String, ArrayList> searchMenu = new HashMap<String, ArrayList>();
        ArrayList<String> menuList = new ArrayList<String>();
        ArrayList<Boolean> menuListIsEnable = new ArrayList<Boolean>();
        // With cameras, event search is always offered and bookmark search too, except on ENR
        // products.
        if (hasCamera)
        {
            menuList.add(getString(R.string.event_Search));
            menuListIsEnable.add(hasCameraPermission);
            if(mServerType != ProductInfo.ServerType.ENR)
            {
                menuList.add(getString(R.string.bookmark_Search));
                menuListIsEnable.add(hasCameraPermission);
            }
            // These fields are set as a side effect, so plate and face search appear whenever
            // cameras exist, and they stay set for later calls.
            hasPlate = true;
            hasFace = true;
        }
        else if (mServerType == ProductInfo.ServerType.BKS)
        {
            // BKS sites without cameras get bookmark search alone, enabled by the camera playback
            // flag.
            menuList.add(getString(R.string.bookmark_Search));
            menuListIsEnable.add(hasCameraPermission);
        }

        if (hasAccess) {
            menuList.add(getString(R.string.access_Search));
            menuListIsEnable.add(hasAccessPermission);
        }
        if (hasNetworkDIO) {
            menuList.add(getString(R.string.networkDIO_Search));
            menuListIsEnable.add(hasNetworkDIOPermission);
        }
        if (hasCarPark) {
            menuList.add(getString(R.string.carpark_Search));
            menuListIsEnable.add(hasCarParkPermission);
        }
        if (hasPOS) {
            menuList.add(getString(R.string.POS_Search));
            menuListIsEnable.add(hasPOSPermission);
        }

        if(hasPlate)
        {
            // Plate and face entries are always enabled, unlike the others, which follow their
            // permission flags.
            menuList.add(getString(R.string.plate_search));
            menuListIsEnable.add(true);
        }
        if(hasFace)
        {
            menuList.add(getString(R.string.face_Search));
            menuListIsEnable.add(true);
        }
        searchMenu.put("SearchMenuList",menuList);
        searchMenu.put("SearchMenuListIsEnable",menuListIsEnable);
        return searchMenu;
    }

    /**
     * Runs UI work on the thread it was created on. It also holds the DetailViewContent that
     * currently streams, which most of the activity reaches through getCurrentView.
     */
    private class MyHandler extends Handler {
        /**
         * Replaced by getItem when the page at devicePlace is first built, and by onPageSelected
         * on every swipe.
         */
        private DetailViewContent currentView;
        public void setCurrentView(DetailViewContent currentView){
            this.currentView=currentView;
        }

        public DetailViewContent getCurrentView(){
            return currentView;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_SHOW:
                    // Shares a lock with onPageSelected. A time in msg.obj starts there; without
                    // one, playback starts 15000 ms before now.
                    synchronized (myHandler) {
                        if(msg.obj!=null){
                            currentView.startShow(Mode.getStatus(modeIndex), (long) msg.obj);
                        }else{
                            currentView.startShow(Mode.getStatus(modeIndex), System.currentTimeMillis() - 15000L);
                        }
                    }
                    break;

                // Posted when the TV-wall setting request fails: the overlay is hidden and the
                // retrieval error is shown.
                case CANCEL_LOAGING:
                    setLoadingEnable(false);
                    handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
                    break;

                // Posted after a camera logs in successfully. The page's icons, menu and
                // notification button are refreshed, and the view is re-initialised before
                // START_SHOW runs.
                case RESET_PARAMETER:

                    adjustLivePlaybackIcon(pager.getCurrentItem());

                    initGlobalItems(pager.getCurrentItem());
                    adjustSendNotification(pager.getCurrentItem());

                    // On ERCServer and Cloud the view is re-initialised after login, before its
                    // parameters are set.
                    if (mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud) {
                        currentView.initView(Mode.getStatus(modeIndex));
                    }
                    currentView.setParameter(null, Mode.getStatus(modeIndex), null);
                    break;
                // ********************* PlaybackAction ********************* //
                case UnLockUI:
                    UnLockUI();
                    break;

                case ChangePlaybackStatus:
                    // msg.obj is the Boolean from onFinished: true after Play, false after Pause.
                    // The UI is unlocked before the monitor is told about the new status.
                    boolean isPlay = (boolean) msg.obj;
                    UnLockUI();
                    myHandler.getCurrentView().getMonitorFragment().onPlaybackStatusChanged(isPlay);
                    break;

                // Sent after a seek finishes during a Play action, so playback resumes from the
                // new position.
                case PlaybackSetPlay:
                    myHandler.getCurrentView().playbackTool.play(false);
                    break;
                // ********************* PlaybackAction ********************* //

                case CreateDialogFragment:
                    // Posted after the TV-wall setting arrives. It only hides the overlay; the
                    // bundle attached to the message is not read.
                    setLoadingEnable(false);
                    break;
            }
        }
    }

    /**
     * Showing turns on the loading indicator and the black overlay. Hiding turns both off, and
     * blackScreen may still be null when called that early.
     */
    private void setLoadingEnable(boolean isLoading) {
        if(!isLoading){
            if(blackScreen!=null)blackScreen.setVisibility(View.INVISIBLE);
            cancelLoading();
        }else{
            showLoading();
            blackScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides whether the display-mode switch is visible, enabled and which icon it shows. It
     * reads the "Current Page" element and that page's setting.
     */
    private void adjustModeSwitchIcon()
    {
        boolean isLink = false;
        // "Current Page" is an elementList index and must belong to a page, because its mapped
        // value is used as an index into the settings.
        int currentPage = getIntent().getIntExtra("Current Page", 0);
        DisplayMode displayMode = singleChannelSettingList.get(mAll_To_No_Map_Index[currentPage]).getDisplayModeList().get(elementList.get(currentPage).getId());
        // Only extended devices, items and POS terminals with at least one linked device can
        // switch modes. Cameras and other types cannot.
        if (elementList.get(currentPage).getStructType() == Element.StructType.ExtendedDevice){
            if(((ExtendedDevice)elementList.get(currentPage)).getLinkedDevices().size() > 0) isLink = true;
            else                                                                             isLink = false;
        }
        else if (elementList.get(currentPage).getStructType() == Element.StructType.Item){
            if(((Item)elementList.get(currentPage)).getLinkedDevices().size() > 0)           isLink = true;
            else                                                                             isLink = false;
        }
        else if (elementList.get(currentPage).getStructType() == Element.StructType.POS){
            if(((POS)elementList.get(currentPage)).getLinkedDevices().size() > 0)            isLink = true;
            else                                                                             isLink = false;
        }
        else if(elementList.get(currentPage).getStructType() == Element.StructType.Device){
            isLink = false;
        }

        if (!isLink) {
            displayModeSwitch.setVisibility(View.GONE);
        }
        else if (displayMode == DisplayMode.Camera &&
                 !CheckVideoPermission(mAll_To_No_Map_Index[currentPage]))
        {
            // A page in Camera mode whose linked camera lacks permission for the current mode is
            // switched back to Event through ChangeDisplayMode.
            ChangeDisplayMode();
        }
        else if (displayMode == DisplayMode.Unknow)
        {
            // Unknow means no mode was resolved, so no switch is offered.
            displayModeSwitch.setVisibility(View.GONE);
        }
        else
        {
            displayModeSwitch.setVisibility(View.VISIBLE);
            if (displayMode == DisplayMode.Event)
            {
                if (CheckVideoPermission(mAll_To_No_Map_Index[currentPage])) {
                    displayModeSwitch.setBackgroundResource(R.drawable.change_video_mode_enable_2x);
                    displayModeSwitch.setEnabled(true);
                }
                else {
                    displayModeSwitch.setBackgroundResource(R.drawable.change_video_mode_disable_2x);
                    displayModeSwitch.setEnabled(false);
                }
            }
            else {
                displayModeSwitch.setBackgroundResource(R.drawable.change_event_mode_enable_2x);
                displayModeSwitch.setEnabled(true);
            }
        }
    }

    /**
     * Shows the list dialog for the given key, "Search" or "Navigation". initShow also calls it to
     * restore a dialog after recreation, so it must rebuild everything from current fields.
     */
    private void singleDialogShow(String dialogType){
        switch (dialogType) {
            case "Search":
                // getSearchMenu runs twice here. Each call rebuilds both lists from the same
                // flags, so labels and enabled states still line up.
                ArrayList<String> menuList = getSearchMenu().get("SearchMenuList");
                ArrayList<Boolean> menuListIsEnable = getSearchMenu().get("SearchMenuListIsEnable");

                singleDialog.showListDialog(R.string.searchMenu, menuList.toArray(new String[0]), menuListIsEnable, (dialog, which) -> {
                    dialog.dismiss();
                    // Ignores positions outside the list before the label is read.
                    if(which<0||which>=menuList.size())return;
                    String selectedItemText = menuList.get(which);

                    // Chooses a search by comparing the label with string resources, so every
                    // search label must stay unique.
                    if (selectedItemText.equals(getResources().getString(R.string.event_Search)))
                    {
                        Intent searchResultIntent = new Intent(DetailView.this, SearchResult.class);
                        // Cam and VideoServer products search the device; every other product
                        // searches the server.
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam ||
                                DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer)
                        {
                            searchResultIntent.putExtra("SearchType", SearchType.EventSearch_Devcie);
                        }
                        else
                        {
                            searchResultIntent.putExtra("SearchType", SearchType.EventSearch_Server);
                        }
                        // A device id is passed only when the current page is a camera. Otherwise
                        // the search starts without a preselected device.
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() != Element.StructType.Device)
                            searchResultIntent.putExtra("deviceId", (String)null);
                        else
                            searchResultIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                        searchResultIntent.putExtra("searchDeviceList", searchEventDeviceList);
                        searchResultIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        // Playback restarts at the current time when the user comes back from the
                        // search.
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchResultIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.bookmark_Search)))
                    {
                        Intent searchBookmarkIntent = new Intent(DetailView.this, SearchResult.class);
                        searchBookmarkIntent.putExtra("SearchType", SearchType.BookmarkSearch);
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() != Element.StructType.Device)
                            searchBookmarkIntent.putExtra("deviceId", (String)null);
                        else
                            searchBookmarkIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                        searchBookmarkIntent.putExtra("searchDeviceList", searchEventDeviceList);
                        searchBookmarkIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchBookmarkIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.networkDIO_Search)))
                    {
                        // NetworkDIO search passes the page's StructType. A DI or DO item also
                        // passes its parent's name and id and its own, and a NetworkDIO extended
                        // device passes its own id and name. "Map Index" defaults to -1.
                        Intent searchNetworkDIOIntent = new Intent(DetailView.this, SearchResult.class);
                        searchNetworkDIOIntent.putExtra("SearchType", SearchType.NetworkDIOSearch);
                        searchNetworkDIOIntent.putExtra("StructType", deviceElementList.get(pager.getCurrentItem()).getStructType().toString());
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                            if (((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.DI ||
                                    ((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.DO) {

                                Item item = (Item)deviceElementList.get(pager.getCurrentItem());

                                searchNetworkDIOIntent.putExtra("Name", item.getParent().getName());
                                searchNetworkDIOIntent.putExtra("itemName", item.getName());
                                searchNetworkDIOIntent.putExtra("deviceId", item.getParent().getId());
                                searchNetworkDIOIntent.putExtra("itemId", item.getId());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice) {
                            if (((ExtendedDevice)deviceElementList.get(pager.getCurrentItem())).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                                searchNetworkDIOIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                                searchNetworkDIOIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                            }
                        }
                        searchNetworkDIOIntent.putExtra("Map Index", getIntent().getIntExtra("Map Index", -1));
                        searchNetworkDIOIntent.putExtra("searchExtenedDeviceList", searchExtendedDeviceList);
                        searchNetworkDIOIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchNetworkDIOIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.carpark_Search)))
                    {
                        // Car-park search follows the same pattern for Station items and Park
                        // extended devices.
                        Intent searchCarParkIntent = new Intent(DetailView.this, SearchResult.class);
                        searchCarParkIntent.putExtra("SearchType", SearchType.CarParkSearch);
                        searchCarParkIntent.putExtra("StructType", deviceElementList.get(pager.getCurrentItem()).getStructType().toString());
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                            if (((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.Station) {
                                Item item = (Item)deviceElementList.get(pager.getCurrentItem());
                                searchCarParkIntent.putExtra("Name", item.getParent().getName());
                                searchCarParkIntent.putExtra("itemName", item.getName());
                                searchCarParkIntent.putExtra("deviceId", item.getParent().getId());
                                searchCarParkIntent.putExtra("itemId", item.getId());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice) {
                            if (((ExtendedDevice)deviceElementList.get(pager.getCurrentItem())).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                                searchCarParkIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                                searchCarParkIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                            }
                        }
                        searchCarParkIntent.putExtra("Map Index", getIntent().getIntExtra("Map Index", -1));
                        searchCarParkIntent.putExtra("searchExtenedDeviceList", searchCarParkList);
                        searchCarParkIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchCarParkIntent, Search_Event);
                    }

                    else if (selectedItemText.equals(getResources().getString(R.string.POS_Search)))
                    {
                        // POS search preselects the terminal only when the current page is a POS
                        // page.
                        Intent searchPOSIntent = new Intent(DetailView.this, SearchResult.class);
                        searchPOSIntent.putExtra("SearchType", SearchType.POSSearch_Invoice);
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() != Element.StructType.POS)
                            searchPOSIntent.putExtra("deviceId", (String)null);
                        else
                            searchPOSIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                        searchPOSIntent.putExtra("searchDeviceList", searchPOSList);
                        searchPOSIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchPOSIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.access_Search)))
                    {
                        // Access search also accepts cameras and passes two lists: RFID-capable
                        // cameras and door or reader devices.
                        Intent searchAccessIntent = new Intent(DetailView.this, SearchResult.class);
                        searchAccessIntent.putExtra("SearchType", SearchType.AccessControlSearch);
                        searchAccessIntent.putExtra("StructType", deviceElementList.get(pager.getCurrentItem()).getStructType().toString());

                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                            if (((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.Reader) {
                                Item item = (Item)deviceElementList.get(pager.getCurrentItem());

                                searchAccessIntent.putExtra("Name", item.getParent().getName());
                                searchAccessIntent.putExtra("itemName", item.getName());
                                searchAccessIntent.putExtra("deviceId", item.getParent().getId());
                                searchAccessIntent.putExtra("itemId", item.getId());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice) {
                            if (((ExtendedDevice)deviceElementList.get(pager.getCurrentItem())).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                                searchAccessIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                                searchAccessIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Device) {
                            searchAccessIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                            searchAccessIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                        }

                        searchAccessIntent.putExtra("Map Index", getIntent().getIntExtra("Map Index", -1));
                        searchAccessIntent.putExtra("searchDeviceList", searchDeviceHasRFIDList);
                        searchAccessIntent.putExtra("searchExtenedDeviceList", searchAccessList);
                        searchAccessIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());

                        keepCurrentTrackTime = true;
                        startActivityForResult(searchAccessIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.plate_search)))
                    {
                        // In this dialog, plate search marks extended sources with "isExtended"
                        // and passes the plate-capable event devices together with the plate list.
                        Intent searchPlateIntent = new Intent(DetailView.this, SearchResult.class);
                        searchPlateIntent.putExtra("SearchType", SearchType.PlateSearch);
                        searchPlateIntent.putExtra("StructType", deviceElementList.get(pager.getCurrentItem()).getStructType().toString());

                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                            if (((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.PlateCamera) {
                                Item item = (Item)deviceElementList.get(pager.getCurrentItem());

                                searchPlateIntent.putExtra("Name", item.getParent().getName());
                                searchPlateIntent.putExtra("itemName", item.getName());
                                searchPlateIntent.putExtra("deviceId", item.getParent().getId());
                                searchPlateIntent.putExtra("itemId", item.getId());
                                searchPlateIntent.putExtra("isExtended", true);
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice) {
                            if (((ExtendedDevice)deviceElementList.get(pager.getCurrentItem())).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
                                searchPlateIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                                searchPlateIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                                searchPlateIntent.putExtra("isExtended", true);

                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Device) {
                            searchPlateIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                            searchPlateIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                        }

                        searchPlateIntent.putExtra("Map Index", getIntent().getIntExtra("Map Index", -1));
                        searchPlateIntent.putExtra("searchDeviceList", searchEventDeviceList);
                        searchPlateIntent.putExtra("searchExtenedDeviceList", searchPlateList);
                        searchPlateIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());

                        keepCurrentTrackTime = true;
                        startActivityForResult(searchPlateIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.face_Search)))
                    {
                        // Face search preselects the current camera and uses the event device
                        // list.
                        Intent searchFaceIntent = new Intent(DetailView.this, SearchResult.class);
                        searchFaceIntent.putExtra("SearchType", SearchType.FaceSearch);

                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() != Element.StructType.Device)
                            searchFaceIntent.putExtra("deviceId", (String)null);
                        else
                            searchFaceIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                        searchFaceIntent.putExtra("searchDeviceList", searchEventDeviceList);
                        searchFaceIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchFaceIntent, Search_Event);
                    }
                });
                break;
            case "Navigation":
                // Navigation entries come from getNavigationList. Each choice finishes a chain of
                // screens, including this one, to return to the chosen level.
                singleDialog.showListDialog(R.string.ListMenuAlertDialogTitle, getNavigationList(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            switch(which){
                                // Back to the site list. Page markers are set to 1, and the
                                // screens are closed up to and including view selection.
                                case 0:
                                    backMapPage=1;
                                    backPage=1;
                                    DialogFragmentManager.needChangePage=1;
                                    AppManager.finishActivity(GoogleMapOnView.class);
                                    AppManager.finishActivity(MapLiveView.class);
                                    AppManager.finishActivity(DetailView.class);
                                    AppManager.finishActivity(ChannelPreviewActivity.class);
                                    AppManager.finishActivity(OverviewListMode.class);
                                    AppManager.finishActivity(ViewSelectionActivity.class);
                                    AppManager.finishActivity(SearchActivity.class);
                                    break;
                                // Back to view selection. Page markers are set to 2, and view
                                // selection stays open.
                                case 1:
                                    backMapPage=2;
                                    backPage=2;
                                    DialogFragmentManager.needChangePage=2;
                                    AppManager.finishActivity(GoogleMapOnView.class);
                                    AppManager.finishActivity(MapLiveView.class);
                                    AppManager.finishActivity(DetailView.class);
                                    AppManager.finishActivity(ChannelPreviewActivity.class);
                                    AppManager.finishActivity(OverviewListMode.class);
                                    AppManager.finishActivity(SearchActivity.class);
                                    break;
                                // Back to the channel overview: only the map screens and this
                                // screen close.
                                case 2:
                                    AppManager.finishActivity(GoogleMapOnView.class);
                                    AppManager.finishActivity(MapLiveView.class);
                                    AppManager.finishActivity(DetailView.class);
                                    break;
                            }
                        });
                break;
        }
    }

    /**
     * Dispatches global-menu selections by id: navigation, push video, TV wall, bookmark, the
     * filters, search, repeating the last search, and export.
     */
    @Override
    public void onItemClick(int id) {
        Intent intent;
        if (id == GlobalMenuFactory.Navigation_Menu) {
            intent = new Intent(this, ViewSelectionActivity.class);
            myHandler.getCurrentView().closePopWindow(DetailViewContent.ButtonType.NavigationMenu);
            singleDialogType="Navigation";
            singleDialogShow("Navigation");
        } else if (id == GlobalMenuFactory.Push_Video) {
            // With a SourceId the value is set to 2, so the push-video screen always opens.
            // Without one, the site's isPushVideoRegistration value must be at least 2.
            byte pushVideoRegistration=(getIntent().getStringExtra("SourceId")==null)?DataManager.getInstance().getSitesListData().isPushVideoRegistration:(byte)2;
            String sourceId = getIntent().getStringExtra("SourceId");
            if(pushVideoRegistration>=2){
                intent = new Intent(this, PushVideo.class);
                intent.putExtra("SourceId",sourceId);
                startActivity(intent);
            }
        } else if (id == GlobalMenuFactory.Send_To_TV_Wall) {
            getIntent().putExtra("test",true);
            Element element= deviceElementList.get(pager.getCurrentItem());
            // Sending to the TV wall requires the element's own permission for the current mode.
            // ONVIF elements match none of the listed types and are never sent.
            if (Mode.getStatus(modeIndex) == Mode.Live) {
                if ( (element.getStructType() == Element.StructType.Device && ((Device) element).getDevicePermission().getLive()) ||
                        (element.getStructType() == Element.StructType.ExtendedDevice && ((ExtendedDevice) element).getExtendedDevicePermission().Live) ||
                        (element.getStructType() == Element.StructType.Item && ((Item) element).getParent().getExtendedDevicePermission().Live) ||
                        (element.getStructType() == Element.StructType.POS && ((POS) element).getPOSPermission().Live) )
                {
                    keepCurrentTrackTime = true;
                    sendTVWallSettingAction();
                }

            } else {
                if ( (element.getStructType() == Element.StructType.Device && ((Device) element).getDevicePermission().getPlayback()) ||
                        (element.getStructType() == Element.StructType.ExtendedDevice && ((ExtendedDevice) element).getExtendedDevicePermission().Playback) ||
                        (element.getStructType() == Element.StructType.Item && ((Item) element).getParent().getExtendedDevicePermission().Playback) ||
                        (element.getStructType() == Element.StructType.POS && ((POS) element).getPOSPermission().Playback) )
                {
                    keepCurrentTrackTime = true;
                    sendTVWallSettingAction();
                }
            }
        } else if (id == GlobalMenuFactory.Bookmark) {
            myHandler.getCurrentView().bookmark();
        }  else if (id == GlobalMenuFactory.Filter) {
            myHandler.getCurrentView().eventFilter();
        } else if (id == GlobalMenuFactory.TimeTrack_Filter) {
            myHandler.getCurrentView().timeTrackFilter();
        } else if (id == GlobalMenuFactory.Search) {
            // Search closes the page's pop-ups first. Server-type products then build the search
            // menu; ONVIF and the other device types start an event search directly.
            myHandler.getCurrentView().closePopWindow(DetailViewContent.ButtonType.SearchEvent);

            // A menu with more than one entry opens the dialog, one entry starts that search
            // directly, and an empty menu does nothing.
            if (mServerType != ProductInfo.ServerType.Cam &&
                    mServerType != ProductInfo.ServerType.VideoServer &&
                    mServerType != ProductInfo.ServerType.ERCServer &&
                    mServerType != ProductInfo.ServerType.Cloud &&
                    mServerType != ProductInfo.ServerType.Onvif) {
                ArrayList<String> menuList = getSearchMenu().get("SearchMenuList");
                ArrayList<Boolean> isEnables = getSearchMenu().get("SearchMenuListIsEnable");

                if (menuList.size() > 1)
                {
                    singleDialogType = "Search";
                    singleDialogShow("Search");

                }
                else if (menuList.size() == 1)
                {
                    // The single entry is matched by label, as in the dialog. This path passes the
                    // RFID camera list to plate search and has no face-search branch.
                    String selectedItemText = menuList.get(0);
                    if(selectedItemText.equals(getResources().getString(R.string.event_Search)))
                    {
                        Intent searchResultIntent = new Intent(DetailView.this, SearchResult.class);
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam ||
                                DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer)
                        {
                            searchResultIntent.putExtra("SearchType", SearchType.EventSearch_Devcie);
                        }
                        else
                        {
                            searchResultIntent.putExtra("SearchType", SearchType.EventSearch_Server);
                        }
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() != Element.StructType.Device)
                            searchResultIntent.putExtra("deviceId", (String)null);
                        else
                            searchResultIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                        searchResultIntent.putExtra("searchDeviceList", searchEventDeviceList);
                        searchResultIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchResultIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.bookmark_Search)))
                    {
                        Intent searchBookmarkIntent = new Intent(DetailView.this, SearchResult.class);
                        searchBookmarkIntent.putExtra("SearchType", SearchType.BookmarkSearch);
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() != Element.StructType.Device)
                            searchBookmarkIntent.putExtra("deviceId", (String)null);
                        else
                            searchBookmarkIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                        searchBookmarkIntent.putExtra("searchDeviceList", searchEventDeviceList);
                        searchBookmarkIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchBookmarkIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.networkDIO_Search)))
                    {
                        Intent searchNetworkDIOIntent = new Intent(DetailView.this, SearchResult.class);
                        searchNetworkDIOIntent.putExtra("SearchType", SearchType.NetworkDIOSearch);
                        searchNetworkDIOIntent.putExtra("StructType", deviceElementList.get(pager.getCurrentItem()).getStructType().toString());
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                            if (((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.DI ||
                                    ((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.DO) {

                                Item item = (Item)deviceElementList.get(pager.getCurrentItem());

                                searchNetworkDIOIntent.putExtra("Name", item.getParent().getName());
                                searchNetworkDIOIntent.putExtra("itemName", item.getName());
                                searchNetworkDIOIntent.putExtra("deviceId", item.getParent().getId());
                                searchNetworkDIOIntent.putExtra("itemId", item.getId());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice) {
                            if (((ExtendedDevice)deviceElementList.get(pager.getCurrentItem())).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                                searchNetworkDIOIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                                searchNetworkDIOIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                            }
                        }
                        searchNetworkDIOIntent.putExtra("Map Index", getIntent().getIntExtra("Map Index", -1));
                        searchNetworkDIOIntent.putExtra("searchExtenedDeviceList", searchExtendedDeviceList);
                        searchNetworkDIOIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchNetworkDIOIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.carpark_Search)))
                    {
                        Intent searchCarParkIntent = new Intent(DetailView.this, SearchResult.class);
                        searchCarParkIntent.putExtra("SearchType", SearchType.CarParkSearch);
                        searchCarParkIntent.putExtra("StructType", deviceElementList.get(pager.getCurrentItem()).getStructType().toString());
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                            if (((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.Station) {
                                Item item = (Item)deviceElementList.get(pager.getCurrentItem());
                                searchCarParkIntent.putExtra("Name", item.getParent().getName());
                                searchCarParkIntent.putExtra("itemName", item.getName());
                                searchCarParkIntent.putExtra("deviceId", item.getParent().getId());
                                searchCarParkIntent.putExtra("itemId", item.getId());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice) {
                            if (((ExtendedDevice)deviceElementList.get(pager.getCurrentItem())).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                                searchCarParkIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                                searchCarParkIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                            }
                        }
                        searchCarParkIntent.putExtra("Map Index", getIntent().getIntExtra("Map Index", -1));
                        searchCarParkIntent.putExtra("searchExtenedDeviceList", searchCarParkList);
                        searchCarParkIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchCarParkIntent, Search_Event);
                    }

                    else if (selectedItemText.equals(getResources().getString(R.string.POS_Search)))
                    {
                        Intent searchPOSIntent = new Intent(DetailView.this, SearchResult.class);
                        searchPOSIntent.putExtra("SearchType", SearchType.POSSearch_Invoice);
                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() != Element.StructType.POS)
                            searchPOSIntent.putExtra("deviceId", (String)null);
                        else
                            searchPOSIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                        searchPOSIntent.putExtra("searchDeviceList", searchPOSList);
                        searchPOSIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchPOSIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.access_Search)))
                    {
                        Intent searchAccessIntent = new Intent(DetailView.this, SearchResult.class);
                        searchAccessIntent.putExtra("SearchType", SearchType.AccessControlSearch);
                        searchAccessIntent.putExtra("StructType", deviceElementList.get(pager.getCurrentItem()).getStructType().toString());

                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                            if (((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.Reader) {
                                Item item = (Item)deviceElementList.get(pager.getCurrentItem());

                                searchAccessIntent.putExtra("Name", item.getParent().getName());
                                searchAccessIntent.putExtra("itemName", item.getName());
                                searchAccessIntent.putExtra("deviceId", item.getParent().getId());
                                searchAccessIntent.putExtra("itemId", item.getId());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice) {
                            if (((ExtendedDevice)deviceElementList.get(pager.getCurrentItem())).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                                searchAccessIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                                searchAccessIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Device) {
                            searchAccessIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                            searchAccessIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                        }

                        searchAccessIntent.putExtra("Map Index", getIntent().getIntExtra("Map Index", -1));
                        searchAccessIntent.putExtra("searchDeviceList", searchDeviceHasRFIDList);
                        searchAccessIntent.putExtra("searchExtenedDeviceList", searchAccessList);
                        searchAccessIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());

                        keepCurrentTrackTime = true;
                        startActivityForResult(searchAccessIntent, Search_Event);
                    }
                    else if (selectedItemText.equals(getResources().getString(R.string.plate_search)))
                    {
                        Intent searchPlateIntent = new Intent(DetailView.this, SearchResult.class);
                        searchPlateIntent.putExtra("SearchType", SearchType.PlateSearch);
                        searchPlateIntent.putExtra("StructType", deviceElementList.get(pager.getCurrentItem()).getStructType().toString());

                        if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                            if (((Item)deviceElementList.get(pager.getCurrentItem())).getItemType() == Item.ItemType.PlateCamera) {
                                Item item = (Item)deviceElementList.get(pager.getCurrentItem());

                                searchPlateIntent.putExtra("Name", item.getParent().getName());
                                searchPlateIntent.putExtra("itemName", item.getName());
                                searchPlateIntent.putExtra("deviceId", item.getParent().getId());
                                searchPlateIntent.putExtra("itemId", item.getId());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice) {
                            if (((ExtendedDevice)deviceElementList.get(pager.getCurrentItem())).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
                                searchPlateIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                                searchPlateIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                            }
                        }
                        else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Device) {
                            searchPlateIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());
                            searchPlateIntent.putExtra("Name", deviceElementList.get(pager.getCurrentItem()).getName());
                        }
                        searchPlateIntent.putExtra("Map Index", getIntent().getIntExtra("Map Index", -1));
                        searchPlateIntent.putExtra("searchDeviceList", searchDeviceHasRFIDList);
                        searchPlateIntent.putExtra("searchExtenedDeviceList", searchPlateList);
                        searchPlateIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                        keepCurrentTrackTime = true;
                        startActivityForResult(searchPlateIntent, Search_Event);
                    }
                }
            }
            else if (mServerType == ProductInfo.ServerType.Onvif)
            {
                // ONVIF products always run ONVIF event search, preselecting the page only when it
                // is a camera.
                Intent searchResultIntent = new Intent(DetailView.this, SearchResult.class);
                searchResultIntent.putExtra("SearchType", SearchType.EventSearch_Onvif);
                searchResultIntent.putExtra("searchDeviceList", searchEventDeviceList);
                searchResultIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());

                if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Device)
                    searchResultIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());

                keepCurrentTrackTime = true;
                startActivityForResult(searchResultIntent, Search_Event);

            }
            else
            {
                // Cam, VideoServer, ERCServer and Cloud products always run device event search.
                Intent searchResultIntent = new Intent(DetailView.this, SearchResult.class);
                searchResultIntent.putExtra("SearchType", SearchType.EventSearch_Devcie);
                searchResultIntent.putExtra("searchDeviceList", searchEventDeviceList);
                searchResultIntent.putExtra("currentTime", myHandler.getCurrentView().getPlaybackCurrentTime());
                if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Device)
                    searchResultIntent.putExtra("deviceId", deviceElementList.get(pager.getCurrentItem()).getId());

                keepCurrentTrackTime = true;
                startActivityForResult(searchResultIntent, Search_Event);

            }
        } else if (id == GlobalMenuFactory.Search_Result) {
            // Reopens the last search with the type stored in DataManager's preferences. The id
            // lists that match that type are attached, and "isFromSearchResult" is set.
            intent = new Intent(this, SearchResult.class);
            SearchResultPerferences searchResultPerferences = DataManager.getInstance().getSearchResultPerferences();

            intent.putExtra("SearchType", searchResultPerferences.searchType);

            // Event, server, bookmark and face search results all use the event device list.
            if (searchResultPerferences.searchType == SearchType.EventSearch_Devcie ||
                searchResultPerferences.searchType == SearchType.EventSearch_Server ||
                searchResultPerferences.searchType == SearchType.BookmarkSearch ||
                searchResultPerferences.searchType == SearchType.FaceSearch)
            {
                intent.putExtra("searchDeviceList", searchEventDeviceList);
            }
            else if (searchResultPerferences.searchType == SearchType.NetworkDIOSearch)
            {
                intent.putExtra("searchExtenedDeviceList",  searchExtendedDeviceList);
            }
            else if (searchResultPerferences.searchType == SearchType.CarParkSearch)
            {
                intent.putExtra("searchExtenedDeviceList",  searchCarParkList);
            }
            else if (searchResultPerferences.searchType == SearchType.POSSearch_Invoice ||
                    searchResultPerferences.searchType == SearchType.POSSearch_Action)
            {
                intent.putExtra("searchDeviceList", searchPOSList);
            }
            else if (searchResultPerferences.searchType == SearchType.AccessControlSearch)
            {
                intent.putExtra("searchDeviceList", searchDeviceHasRFIDList);
                intent.putExtra("searchExtenedDeviceList", searchAccessList);
            }

            else if (searchResultPerferences.searchType == SearchType.PlateSearch)
            {
                intent.putExtra("searchDeviceList", searchEventDeviceList);
                intent.putExtra("searchExtenedDeviceList", searchPlateList);
            }
            intent.putExtra("isFromSearchResult", true);

            keepCurrentTrackTime = true;
            startActivityForResult(intent, Search_Result);
        } else if (id == GlobalMenuFactory.Export_Video){
            // Export passes the current element id and the page's title text. It uses the
            // Search_Event request code, so its return is handled like a search return.
            intent = new Intent(this, ExportVideoActivity.class);
            intent.putExtra("deviceId",deviceElementList.get(pager.getCurrentItem()).getId());
            intent.putExtra("Name",myHandler.getCurrentView().title.getText().toString());
            keepCurrentTrackTime = true;
            startActivityForResult(intent, Search_Event);
        }
    }
    /**
     * Starts the TV-wall setting request with the site's login details, showing the loading
     * overlay meanwhile. onFinished receives the result.
     */
    private void sendTVWallSettingAction(){
        // A non-camera page in Camera mode shows a linked camera, so that camera's permission for
        // the current mode must hold before the request is sent.
        if(singleChannelSettingList.get(pager.getCurrentItem()).getDisplayModeList().get(deviceElementList.get(pager.getCurrentItem()).getId())==DisplayMode.Camera&&
                deviceElementList.get(pager.getCurrentItem()).getStructType() != Element.StructType.Device){

            String deviceIdInCMS="";

            // For POS terminals, extended devices and items, the first linked device is used;
            // initShow assigns Camera mode only when at least one linked device exists.
            if(deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.POS){
                deviceIdInCMS = ((POS) deviceElementList.get(pager.getCurrentItem())).getLinkedDevices().get(0).id;
            }else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.ExtendedDevice) {
                deviceIdInCMS = ((ExtendedDevice) deviceElementList.get(pager.getCurrentItem())).getLinkedDevices().get(0).id;
            } else if (deviceElementList.get(pager.getCurrentItem()).getStructType() == Element.StructType.Item) {
                deviceIdInCMS = ((Item) deviceElementList.get(pager.getCurrentItem())).getLinkedDevices().get(0).id;
            }

            if((DataManager.getInstance().getDevice(deviceIdInCMS)!=null) &&
                (((Mode.getStatus(modeIndex) == Mode.Live && DataManager.getInstance().getDevice(deviceIdInCMS).getDevicePermission().getLive()) ||
                    (Mode.getStatus(modeIndex) == Mode.Playback && DataManager.getInstance().getDevice(deviceIdInCMS).getDevicePermission().getPlayback()))))
            {
                // The overlay stays up until the TV-wall list returns, or until the failure
                // message is handled.
                setLoadingEnable(true);

                TVWallSettingAction tvWallSettingAction=new TVWallSettingAction();
                SitesListData data = DataManager.getInstance().getSitesListData();
                tvWallSettingAction.setCMSSourceParameter(
                        UrlManager.getInstance().getTVWallSettingUrl(data.LoginHost, data.LoginPort),
                        data.LoginAccount,
                        data.LoginPassword,this);
                mXmlHandler.start(tvWallSettingAction);
            }

        }else{
            // Every other page sends the request with no further check, because onItemClick has
            // already checked the element's permission.
            setLoadingEnable(true);

            TVWallSettingAction tvWallSettingAction=new TVWallSettingAction();
            SitesListData data = DataManager.getInstance().getSitesListData();
            tvWallSettingAction.setCMSSourceParameter(
                    UrlManager.getInstance().getTVWallSettingUrl(data.LoginHost, data.LoginPort),
                    data.LoginAccount,
                    data.LoginPassword,this);
            mXmlHandler.start(tvWallSettingAction);
        }
    }
    /**
     * Handles only TV-wall setting results. On success it builds the data for the TV-wall list and
     * opens it; on failure it posts CANCEL_LOAGING to show the error.
     */
    @Override
    public void onFinished(XmlHandler.XmlType type,boolean isSuccess,Object dataSource) {
        if(type==XmlHandler.XmlType.TVWallSetting){
            Message msg = new Message();
            if(isSuccess){
                TvWallIntentData intentData = new TvWallIntentData();
                intentData.fromActivity=TvWallSettingPlace.LiveView;
                // The current page's element id is sent, even when the page shows a linked camera.
                intentData.deviceIdInCMS = deviceElementList.get(pager.getCurrentItem()).getId();
                // Uses the current view's stream id when its tool settings exist; otherwise the
                // stream id stays unset.
                if(myHandler!=null){
                    if(myHandler.getCurrentView()!=null){
                        ToolSettings toolSettings = myHandler.getCurrentView().getToolSettings();
                        if(toolSettings!=null){
                            intentData.streamId = toolSettings.streamId;
                        }
                    }
                }
                intentData.mode=modeIndex;
                if(myHandler!=null){
                    if(myHandler.getCurrentView()!=null){
                        // A zero playback time means nothing has played yet, so the current time
                        // is sent instead. The same applies when there is no current view.
                        if(myHandler.getCurrentView().getPlaybackCurrentTime()!=0){
                            intentData.currentTime=String.valueOf(myHandler.getCurrentView().getPlaybackCurrentTime());
                        }else{
                            intentData.currentTime=String.valueOf(System.currentTimeMillis());
                        }
                    }else{
                        intentData.currentTime=String.valueOf(System.currentTimeMillis());
                    }
                }else{
                    intentData.currentTime=String.valueOf(System.currentTimeMillis());
                }

                if(DataManager.isInstanceNull()){
                    intentData.pageNumberInActivity=0;
                }else{
                    // The page number is the pager index divided by 6 using integer division; page
                    // 7 gives 1.
                    intentData.pageNumberInActivity=pager.getCurrentItem() / 6;
                }

                intentData.hasDisplayMode = true;
                DisplayMode displayMode = singleChannelSettingList.get(pager.getCurrentItem()).getDisplayModeList()
                        .get(deviceElementList.get(pager.getCurrentItem()).getId());
                // The element and its display mode are stored in DataManager for the TV-wall
                // screens to read.
                DataManager.getInstance().setTVWallData(deviceElementList.get(pager.getCurrentItem()), displayMode);

                Bundle args = new Bundle();
                args.putParcelable("TVWall Data",intentData);
                // The message only hides the overlay through MyHandler; the activity starts right
                // after.
                msg.what=CreateDialogFragment;
                msg.setData(args);
                myHandler.sendMessage(msg);

                Intent tvWallListIntent=new Intent(this,TvWallList.class);
                tvWallListIntent.putExtra("TVWall Data",intentData);
                startActivityForResult(tvWallListIntent,TV_Wall);
            }else{
                // Failure is posted instead of handled here, so the overlay and the error alert
                // change on the handler's thread.
                msg.what=CANCEL_LOAGING;
                myHandler.sendMessage(msg);
            }
        }
    }
    @Override
    public void onNotifyFail() {
    }
    @Override
    public void onAlarmSuccess() {
    }
    @Override
    public void onNotifySuccess() {
        // The dialog is found by the tag used when it was shown and dismissed only if it is still
        // attached.
        NotificationSendFragmentDialog dlg = (NotificationSendFragmentDialog)getFragmentManager().findFragmentByTag("NotificationSendDialog");
        if (dlg != null) {
            dlg.dismiss();
        }
    }
    @Override
    public void onAlarmFail() {
    }

    @Override
    public void onDeviceConnectedSuccess() {
        ((Device) deviceElementList.get(pager.getCurrentItem())).setDeviceReady(true);

        // A login started by startShow succeeded. The current page must be a camera, because it is
        // cast before being marked ready.
        Message msg = new Message();
        msg.what = RESET_PARAMETER;
        myHandler.sendMessage(msg);

        // Both messages go to the same handler in order, so the parameters are reset before the
        // page starts.
        msg = new Message();
        msg.what=START_SHOW;
        myHandler.sendMessage(msg);
    }
    @Override
    public void onDeviceConnectedFail() {
    }
    @Override
    public void onOnvifDeviceConnectedFail(int errorCode) {
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(myHandler!=null&&myHandler.getCurrentView()!=null){
            myHandler.getCurrentView().closePopWindow(DetailViewContent.ButtonType.None);
        }
        // Returning false lets the touch continue to the view after any pop-up closes.
        return false;
    }

    /**
     * Supplies the fragment for a device page, reusing one already registered under the page's tag
     * or creating it. It sets the filter and list index and initialises the view for the current
     * mode. Only the first time the devicePlace page is built does it become current and start
     * streaming.
     */
    @Override
    public Fragment getItem(int containerId, int index) {
        Element element = deviceElementList.get(index);
        String sourceId = getIntent().getStringExtra("SourceId");
        // ONVIF pages and camera pages both use the video fragment under the tag "CameraMointor:"
        // plus the element id.
        if(element.getStructType()==Element.StructType.Onvif)
        {
            if((VideoModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("CameraMointor:"+element.getId())!=null){
                content=(VideoModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("CameraMointor:"+element.getId());
            }else{
                content= VideoModeDetailViewContent.newInstance(this, R.layout.camera_detail_view_content,
                        getSupportFragmentManager(),containerId, "CameraMointor:"+element.getId());
            }
        }
        else if(element.getStructType()==Element.StructType.Device)
        {
            if((VideoModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("CameraMointor:"+element.getId())!=null){
                content=(VideoModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("CameraMointor:"+element.getId());
            }else{
                content= VideoModeDetailViewContent.newInstance(this, R.layout.camera_detail_view_content,
                        getSupportFragmentManager(),containerId, "CameraMointor:"+element.getId());
                }
        }
        else if (element.getStructType()==Element.StructType.ExtendedDevice) {
            ExtendedDevice extendedDevice = (ExtendedDevice) element;
            if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                if ((ParkListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:" + element.getId()) != null) {
                    content = (ParkListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:" + element.getId());
                } else {
                    content = ParkListModeDetailViewContent.newInstance(this, R.layout.carpark_list_detail_view_content,
                            getSupportFragmentManager(),containerId, "Extended:" + element.getId());
                }
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                if ((NetworkDIODetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:"+element.getId()) != null) {
                    content = (NetworkDIODetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:"+element.getId());
                }else{
                    content = NetworkDIODetailViewContent.newInstance(this, R.layout.networkdio_detail_view_content,
                            getSupportFragmentManager(),containerId, "Extended:" + element.getId());
                }
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                if ((AccessListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:"+element.getId())!=null) {
                    content = (AccessListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:"+element.getId());
                } else {
                    content = AccessListModeDetailViewContent.newInstance(this, R.layout.access_list_detail_view_content,
                            getSupportFragmentManager(), containerId, "Extended:"+element.getId());
                }
            }
            else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
                // License-plate devices use the plate list in Event mode and the linked-device
                // video fragment in Camera mode, both under the same "Extended:" tag.
                if (singleChannelSettingList.get(index).getDisplayModeList().get(element.getId())==DisplayMode.Event) {
                    if ((LicensePlateListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:" + element.getId()) != null) {
                        content = (LicensePlateListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:" + element.getId());
                    } else {
                        content = LicensePlateListModeDetailViewContent.newInstance(this, R.layout.plate_list_detail_view_content,
                                getSupportFragmentManager(), containerId, "Extended:" + element.getId());
                    }
                }
                else
                {
                    if ((VideoModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:"+element.getId()) != null) {
                        content = (VideoModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("Extended:"+element.getId());
                    } else {
                        content = VideoModeDetailViewContent.newInstance(this, R.layout.linked_device_detail_view_content,
                                getSupportFragmentManager(), containerId,"Extended:"+element.getId());
                    }
                }
            }
        }
        else if (element.getStructType()==Element.StructType.Item) {
            Item item = (Item) element;
            // Item tags combine parent and item ids, so items of different extended devices never
            // share a fragment.
            String itemTag = "Extended:" + item.getParent().getId() + ":" + item.getId();
            // Event mode picks a list fragment by item type. Camera mode picks a video fragment,
            // with the linked-device layout for DI and DO items.
            if (singleChannelSettingList.get(index).getDisplayModeList().get(element.getId())==DisplayMode.Event) {
                if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO) {
                    if ((NetworkDIODetailViewContent)getSupportFragmentManager().findFragmentByTag(itemTag) != null) {
                        content = (NetworkDIODetailViewContent)getSupportFragmentManager().findFragmentByTag(itemTag);
                    } else {
                        content = NetworkDIODetailViewContent.newInstance(this, R.layout.networkdio_detail_view_content,
                                getSupportFragmentManager(), containerId, itemTag);
                    }
                } else if (item.getItemType() == Item.ItemType.Station) {
                    if ((ParkListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag(itemTag) != null) {
                        content = (ParkListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag(itemTag);
                    } else {
                        content = ParkListModeDetailViewContent.newInstance(this, R.layout.carpark_list_detail_view_content,
                                getSupportFragmentManager(), containerId, itemTag);
                    }
                } else if (item.getItemType() == Item.ItemType.Reader) {
                    if ((AccessListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag(itemTag) != null) {
                        content = (AccessListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag(itemTag);
                    } else {
                        content = AccessListModeDetailViewContent.newInstance(this, R.layout.access_list_detail_view_content,
                                getSupportFragmentManager(), containerId, itemTag);
                    }
                }
                else if (item.getItemType() == Item.ItemType.PlateCamera) {
                    if ((LicensePlateListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag(itemTag) != null) {
                        content = (LicensePlateListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag(itemTag);
                    } else {
                        content = LicensePlateListModeDetailViewContent.newInstance(this, R.layout.plate_list_detail_view_content,
                                getSupportFragmentManager(), containerId, itemTag);
                    }
                }
            }
            else
            {
                if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
                {
                    if ((VideoModeDetailViewContent) getSupportFragmentManager().findFragmentByTag(itemTag) != null)
                    {
                        content = (VideoModeDetailViewContent) getSupportFragmentManager().findFragmentByTag(itemTag);
                    }
                    else
                    {
                        content = VideoModeDetailViewContent.newInstance(this, R.layout.linked_device_detail_view_content,
                                getSupportFragmentManager(), containerId, itemTag);
                    }
                }
                else if (item.getItemType() == Item.ItemType.Station || item.getItemType() == Item.ItemType.Reader)
                {
                    if ((VideoModeDetailViewContent) getSupportFragmentManager().findFragmentByTag(itemTag)!=null)
                    {
                        content = (VideoModeDetailViewContent) getSupportFragmentManager().findFragmentByTag(itemTag);
                    }
                    else
                    {
                        content = VideoModeDetailViewContent.newInstance(this, R.layout.camera_detail_view_content,
                                getSupportFragmentManager(), containerId, itemTag);
                    }
                }
                else if(item.getItemType() == Item.ItemType.PlateCamera)
                {
                    if ((VideoModeDetailViewContent) getSupportFragmentManager().findFragmentByTag(itemTag)!=null)
                    {
                        content = (VideoModeDetailViewContent) getSupportFragmentManager().findFragmentByTag(itemTag);
                    }
                    else
                    {
                        content = VideoModeDetailViewContent.newInstance(this, R.layout.camera_detail_view_content,
                                getSupportFragmentManager(), containerId, itemTag);
                    }
                }
            }
        }
        else if(element.getStructType()==Element.StructType.POS)
        {

            Log.e("peter", "DisplayMode:"+singleChannelSettingList.get(index).getDisplayModeList().get(element.getId()));
            // POS list pages use the tag "POS::" and POS video pages use "POS:", so both fragment
            // kinds can be registered at once.
            if (singleChannelSettingList.get(index).getDisplayModeList().get(element.getId())==DisplayMode.Event) {
                if ((POSListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("POS::"+element.getId()) != null)
                    content = (POSListModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("POS::"+element.getId());
                else
                    content = POSListModeDetailViewContent.newInstance(this,R.layout.carpark_list_detail_view_content,
                        getSupportFragmentManager(), containerId, "POS::"+element.getId());
            }
            else {

                if((VideoModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("POS:"+element.getId()) != null){
                    content = (VideoModeDetailViewContent)getSupportFragmentManager().findFragmentByTag("POS:"+element.getId());
                }else{
                    content = VideoModeDetailViewContent.newInstance(this, R.layout.camera_detail_view_content,
                            getSupportFragmentManager(), containerId, "POS:"+element.getId());
                }
            }
        }

        // Every page reports HTTP results and UI-lock requests to this activity.
        content.setOnHttpGetListener(this);
        content.setPlaybackUILockListener(this);

        // Filter source in order: the view child, the DataManager element for this page when a
        // SourceId is set, filterList, then the element's own filter.
        if(viewChildList!=null){
            // The filter comes from the view child at the same page index.
            Child childElement = viewChildList.get(index);
            content.setFilter(childElement.getFilter());
        }else if(sourceId!=null){
            // With a SourceId, the filter comes from the DataManager element at this page's
            // elementList index.
            Element pageElement = DataManager.getInstance().getElementList().get(mNo_Map_To_All_Index[index]);
            content.setFilter(pageElement.getFilter());
        }else if(filterList!=null){
            content.setFilter(filterList.get(index));
        }else{
            content.setFilter(element.getFilter());
        }
        // The index, menu and view setup are the same for every page. Only the page at devicePlace
        // goes on to start.
        content.setlistIndex(index);
        content.setGlobalMenuList(mGlobalMenuList);

        content.initView(element, Mode.getStatus(modeIndex));

        if (!isInitFinish && index == devicePlace) {
            // The first build of the opening page receives the saved ToolSettings and any playback
            // stream id returned by a search.
            content.setParameter(toolSettings, Mode.getStatus(modeIndex), getIntent().getStringExtra("playbackStreamId"));
            // From here on myHandler addresses this page for starts, stops and menu actions.
            myHandler.setCurrentView(content);
            if(toolSettings==null){
                // A time set by a display-mode switch wins. Otherwise "evenetTime" is used, then
                // "Playback Current Time", and finally 15000 ms before now.
                long modeSwitchCurrentTime = getIntent().getLongExtra("modeSwitchCurrentTime",-1);
                if(modeSwitchCurrentTime==-1){
                    long playbackCurrentTime = getIntent().getLongExtra("evenetTime", -1);
                    if(playbackCurrentTime==-1){
                        playbackCurrentTime = getIntent().getLongExtra("Playback Current Time", System.currentTimeMillis() - 15000L);
                    }
                    long blueLineTime = getIntent().getLongExtra("blueLineTime", 0);
                    // For BKS products without a blueLineTime, playback starts 3600000 ms earlier:
                    // 1,700,000,000,000 becomes 1,699,996,400,000.
                    if(DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.BKS &&
                        blueLineTime==0){
                        startShow(playbackCurrentTime-3600000);
                    }else{
                        startShow(playbackCurrentTime);
                    }
                }else{
                    // A display-mode switch starts the new fragment directly at the preserved
                    // time.
                    content.startShow(Mode.getStatus(modeIndex), modeSwitchCurrentTime);
                }
            }else{
                // Kept streams from a rotation are resumed instead of opening a new session.
                content.resumeShow(Mode.getStatus(modeIndex), getIntent().getLongExtra("Playback Current Time", System.currentTimeMillis() - 15000L),
                        toolSettings.stream, toolSettings.messageStream, toolSettings.transfer);
            }
            // The pager gets this page's PTZ handler. Setting the flag ensures later builds of
            // other pages do not start streaming.
            pager.setPTZHandler(content.getPTZHandler());
            isInitFinish = true;
        }

        return content;
    }

    @Override
    public int getCount() {
        return deviceNum;
    }

    /**
     * Moves streaming from the old page to the newly selected one. Background requests stop, the
     * menu closes, the icons follow the new page, and the new page starts at the old page's
     * playback time.
     */
    @Override
    public void onPageSelected(Fragment fragment, int index){
        // Pending TV-wall and login work belongs to the old page, so both handlers stop.
        mXmlHandler.stop();
        mDeviceConnectionHandler.stop();
        mGlobalMenuList.dismiss();

        pager.scrollTo(0, 0);

        //Lock and unlock playback UI
        adjustLivePlaybackIcon(index);

        // Without a fragment only the icon update above applies.
        if(fragment==null){
            return;
        }
        synchronized (myHandler) {
            // When the current view's content view id equals the selected index, the page is
            // treated as already current and nothing changes.
            if(myHandler.getCurrentView().getContentView().getId()==index) {
                return;
            }
            // A pending RESET_PARAMETER for the old page is dropped, and the new page's menu and
            // notification button are set up.
            myHandler.removeMessages(RESET_PARAMETER);
            initGlobalItems(index);
            adjustSendNotification(index);

            // Dropping a queued START_SHOW means rapid swipes start only the last page reached.
            myHandler.removeMessages(START_SHOW);

            myHandler.getCurrentView().stop(Mode.getStatus(modeIndex));
            // Read after the old page is stopped; this time is where the new page starts.
            long currentTime = myHandler.getCurrentView().getPlaybackCurrentTime();

            myHandler.setCurrentView((DetailViewContent) fragment);

            myHandler.getCurrentView().setParameter(null, Mode.getStatus(modeIndex), null);

            // modeStartedByButton means the mode button already started playback.
            if(!modeStartedByButton){
                // ERCServer and Cloud start immediately through startShow, which may log in first.
                // Other products start through a START_SHOW message delayed by 500 ms.
                if (mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud)
                {
                    startShow(System.currentTimeMillis() - 15000L);
                    startShow(currentTime);
                } else {
                    Message msg = new Message();
                    msg.what = START_SHOW;
                    msg.obj = currentTime;
                    myHandler.sendMessageDelayed(msg, 500);
                }
            }
            // Cleared here, so only the swipe that directly follows a mode-button press skips the
            // start.
            modeStartedByButton = false;
            pager.setPTZHandler(myHandler.getCurrentView().getPTZHandler());
            // Stores the elementList index of the new page, which adjustModeSwitchIcon and
            // ChangeDisplayMode read.
            getIntent().putExtra("Current Page", mNo_Map_To_All_Index[index]);
            // A blue-line time from a search applies only to the first page shown after returning.
            // Any other swipe clears it.
            if(!backFromSearch){
                getIntent().putExtra("blueLineTime", 0l);
            }else{
                backFromSearch = false;
            }
            getIntent().putExtra("modeSwitchCurrentTime",-1);
            //mode switch icon
            adjustModeSwitchIcon();

            // ********************* PlaybackAction ********************* //
            playbackAction = PlaybackAction.Playback_None;
            // A new page starts with no pending playback command and an unlocked UI.
            lockPlaybackUI=false;
            // ********************* PlaybackAction ********************* //
        }
    }

    // ********************* Playback Action Management ********************* //
    // **************************** lock UI **************************** //
    @Override
    public synchronized void LockUI(int action) {
        // Called when a playback command starts. The action is remembered for onFinished, and the
        // controls are disabled until an unlock arrives.
        playbackAction = action;
        lockPlaybackUI = true;
        adjustPlaybackUILock();
    }

    // **************************** unlock UI **************************** //
    @Override
    public synchronized void UnLockUI() {
        // Clears the pending action and re-enables the controls.
        playbackAction = PlaybackAction.Playback_None;
        lockPlaybackUI = false;
        adjustPlaybackUILock();
    }
    // **************************** adjust UI **************************** //
    private void adjustPlaybackUILock() {
        // Nothing happens before a page is current. Otherwise its speed control and playback tool
        // follow the lock flag.
        if (myHandler==null || myHandler.getCurrentView()==null) {
            return;
        }
        myHandler.getCurrentView().playbackSpeed.setEnabled(!lockPlaybackUI);
        myHandler.getCurrentView().playbackTool.setEnable(!lockPlaybackUI);
    }

    @Override
    public boolean getLockUIStatus(){
        return lockPlaybackUI;
    }

    // ****************** send UnLockUI Message ****************** //
    private void SendUnLockUIMessage(){
        // Unlocking is posted to myHandler, so the UI changes run on the handler's thread.
        Message msg = new Message();
        msg.what = UnLockUI;
        myHandler.sendMessage(msg);
    }
    // **************************** Playback Action finished **************************** //
    @Override
    public void onFinished(String command, boolean isSuccess) {
        // Command results arrive as the string form of a PlaybackAction code and are handled only
        // while an action is pending. A finished seek continues into Play for a Play action, or
        // unlocks for a Previous/Next action.
        if (playbackAction != PlaybackAction.Playback_None) {
            if (isSuccess) {
                if(command.equals(String.valueOf(PlaybackAction.Playback_SetCurrentTime))){
                    if (playbackAction == PlaybackAction.Playback_Play) {
                        Message msg = new Message();
                        msg.what = PlaybackSetPlay;
                        myHandler.sendMessage(msg);
                    }else if(playbackAction == PlaybackAction.Playback_GoToPreviousNext) {
                        SendUnLockUIMessage();
                    }
                } else if (command.equals(String.valueOf(PlaybackAction.Playback_Play))) {
                    // Play and Pause results update the monitor's play state through
                    // ChangePlaybackStatus, which also unlocks.
                    Message msg = new Message();
                    msg.what = ChangePlaybackStatus;
                    msg.obj = true;
                    myHandler.sendMessage(msg);
                }else if(command.equals(String.valueOf(PlaybackAction.Playback_Pause))){
                    Message msg = new Message();
                    msg.what = ChangePlaybackStatus;
                    msg.obj = false;
                    myHandler.sendMessage(msg);
                }else if(command.equals(String.valueOf(PlaybackAction.Playback_GoToPreviousNext))){

                    SendUnLockUIMessage();
                }else if (command.equals(String.valueOf(PlaybackAction.Playback_Set_PlayRate))) {
                    SendUnLockUIMessage();
                }
            } else {
                // Any failed command unlocks the UI, so controls never stay disabled after an
                // error.
                SendUnLockUIMessage();
            }
        }
    }
    // ********************* Playback Action Management ********************* //
    @Override
    public void onDialogFragmentReturnListener(String tag, Intent data) {
        // Closing the TV-wall list dialog hides the overlay started by sendTVWallSettingAction.
        if(tag.equals(DialogFragmentManager.FragmentType.TvWallList.name()))setLoadingEnable(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Records each denied audio-recording or storage permission in DataManager. grantResults
        // is read in step with permissions.
        for (int i = 0; i < permissions.length; i++) {
            // remember denied audio or storage permissions
            if ((permissions[i].equals(Manifest.permission.RECORD_AUDIO) ||
                    permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                DataManager.getInstance().setShowPermissionInfo(permissions[i]);
            }
        }
    }

    /**
     * Parcelable snapshot of a page's PTZ settings and open streams. onPause saves it into the
     * intent so the next instance can resume the streams after a rotation.
     */
    public static class ToolSettings implements Parcelable {
        /**
         * Optical PTZ is the case onFinish checks before stopping a camera.
         */
        public PTZHandler.PTZOption ptzOption;
        public int PTZSpeedIndex;
        /**
         * Set in onPause to the orientation at the time the snapshot was saved.
         */
        public int orientation;
        public String streamId;
        /**
         * Live connection objects handed to resumeShow so the next page continues them instead of
         * reconnecting.
         */
        public Stream stream;
        public Stream messageStream;
        public Transfer transfer;

        @Override
        public int describeContents() {
            return this.hashCode();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Values are written in a fixed order with writeValue. The int fields are boxed to
            // Integer on the way.
            dest.writeValue(ptzOption);
            dest.writeValue(PTZSpeedIndex);
            dest.writeValue(orientation);
            dest.writeValue(streamId);
            dest.writeValue(stream);
            dest.writeValue(messageStream);
            dest.writeValue(transfer);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ToolSettings> CREATOR = new Parcelable.Creator<ToolSettings>() {
            @Override
            public ToolSettings createFromParcel(Parcel in) {
                ToolSettings toolSettings = new ToolSettings();
                // Reads must mirror the write order exactly. The two int fields are unboxed from
                // Integer, so a missing value would fail on unboxing.
                toolSettings.ptzOption = (PTZHandler.PTZOption) in.readValue(ToolSettings.class.getClassLoader());
                toolSettings.PTZSpeedIndex = (Integer) in.readValue(ToolSettings.class.getClassLoader());
                toolSettings.orientation = (Integer) in.readValue(ToolSettings.class.getClassLoader());
                toolSettings.streamId = (String) in.readValue(ToolSettings.class.getClassLoader());
                toolSettings.stream = (Stream) in.readValue(ToolSettings.class.getClassLoader());
                toolSettings.messageStream = (Stream) in.readValue(ToolSettings.class.getClassLoader());
                toolSettings.transfer = (Transfer) in.readValue(ToolSettings.class.getClassLoader());
                return toolSettings;
            }

            @Override
            public ToolSettings[] newArray(int size) {
                return new ToolSettings[size];
            }
        };
    }

    public enum Mode {
        Live,
        Playback;

        /**
         * Converts a stored ordinal back to its Mode: 0 is Live and 1 is Playback. Any other index
         * throws ArrayIndexOutOfBoundsException.
         */
        public static Mode getStatus(int index) {
            return values()[index];
        }
    }

    /**
     * A FragmentStatePagerAdapter that counts the same device pages. Its instantiateItem always
     * creates new fragments with the same tag scheme as getItem.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returning POSITION_NONE makes the pager treat every page as changed and rebuild it.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int index) {
            return null;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Uses the same page count as the activity's getCount.
         */
        @Override
        public int getCount() {
            return deviceNum;
        }

        /**
         * Removes the page view from the container, so instantiated objects must be views.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        /**
         * Builds a new fragment for the page without looking for an existing one. It then sets the
         * filter, index and menu, and starts the devicePlace page the first time, as getItem does.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            Element element = deviceElementList.get(index);

            // With a SourceId, the filter comes from the source's child list at the page index
            // rather than from the element list.
            String sourceId = getIntent().getStringExtra("SourceId");
            if (element.getStructType() == Element.StructType.Device)
            {
                content = VideoModeDetailViewContent.newInstance(DetailView.this, R.layout.camera_detail_view_content,
                        getSupportFragmentManager(), container.getId(), "CameraMointor:" + element.getId());
            }
            else if (element.getStructType() == Element.StructType.ExtendedDevice)
            {
                ExtendedDevice extendedDevice = (ExtendedDevice) element;
                if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                    content = ParkListModeDetailViewContent.newInstance(DetailView.this, R.layout.carpark_list_detail_view_content,
                            getSupportFragmentManager(), container.getId(), "Extended:" + element.getId());
                } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                    content = NetworkDIODetailViewContent.newInstance(DetailView.this, R.layout.networkdio_detail_view_content,
                            getSupportFragmentManager(), container.getId(), "Extended:" + element.getId());
                } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                    content = AccessListModeDetailViewContent.newInstance(DetailView.this, R.layout.access_list_detail_view_content,
                            getSupportFragmentManager(), container.getId(), "Extended:" + element.getId());

                } else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {

                    // License-plate devices use the plate list in Event mode and the camera-layout
                    // video fragment in Camera mode.
                    if (singleChannelSettingList.get(index).getDisplayModeList().get(element.getId()) == DisplayMode.Event) {
                        content = LicensePlateListModeDetailViewContent.newInstance(DetailView.this, R.layout.plate_list_detail_view_content,
                                getSupportFragmentManager(), container.getId(), "Extended:" + element.getId());
                    }
                    else {
                        content = VideoModeDetailViewContent.newInstance(DetailView.this, R.layout.camera_detail_view_content,
                                getSupportFragmentManager(), container.getId(), "Extended:" + element.getId());
                    }
                }
            }
            else if (element.getStructType() == Element.StructType.Item)
            {
                Item item = (Item) element;
                String itemTag = "Extended:" + item.getParent().getId() + ":" + item.getId();
                // Items choose a list fragment in Event mode and a video fragment otherwise. DI
                // and DO items use the linked-device layout; stations and readers use the camera
                // layout.
                if (singleChannelSettingList.get(index).getDisplayModeList().get(element.getId()) == DisplayMode.Event) {

                    if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO) {
                        content = NetworkDIODetailViewContent.newInstance(DetailView.this, R.layout.networkdio_detail_view_content,
                                getSupportFragmentManager(), container.getId(), itemTag);
                    } else if (item.getItemType() == Item.ItemType.Station) {
                        content = ParkListModeDetailViewContent.newInstance(DetailView.this, R.layout.carpark_list_detail_view_content,
                                getSupportFragmentManager(), container.getId(), itemTag);
                    } else if (item.getItemType() == Item.ItemType.Reader) {
                        content = AccessListModeDetailViewContent.newInstance(DetailView.this, R.layout.access_list_detail_view_content,
                                getSupportFragmentManager(), container.getId(), itemTag);
                    }
                }
                else {
                    if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
                    {
                        content = VideoModeDetailViewContent.newInstance(DetailView.this, R.layout.linked_device_detail_view_content,
                                getSupportFragmentManager(), container.getId(), itemTag);
                    }
                    else if (item.getItemType() == Item.ItemType.Station || item.getItemType() == Item.ItemType.Reader)
                    {
                        content = VideoModeDetailViewContent.newInstance(DetailView.this, R.layout.camera_detail_view_content,
                                getSupportFragmentManager(), container.getId(), itemTag);

                    }
                }
            }
            else if (element.getStructType() == Element.StructType.POS)
            {
                // POS pages use the same "POS:" tag in both modes here.
                if (singleChannelSettingList.get(index).getDisplayModeList().get(element.getId()) == DisplayMode.Event) {
                    content = POSListModeDetailViewContent.newInstance(DetailView.this, R.layout.carpark_list_detail_view_content,
                            getSupportFragmentManager(), container.getId(), "POS:" + element.getId());
                }
                else {
                    content = VideoModeDetailViewContent.newInstance(DetailView.this, R.layout.camera_detail_view_content,
                            getSupportFragmentManager(), container.getId(), "POS:" + element.getId());
                }
            }

            if (viewChildList != null) {
                Child childElement = viewChildList.get(index);
                content.setFilter(childElement.getFilter());
            } else if (sourceId != null) {
                Child childElement = DataManager.getInstance().getSource(sourceId).getChildList().get(index);
                content.setFilter(childElement.getFilter());
            } else if (filterList != null) {
                content.setFilter(filterList.get(index));
            } else {
                content.setFilter(element.getFilter());
            }

            content.setlistIndex(index);
            content.setGlobalMenuList(mGlobalMenuList);
            content.initView(element, Mode.getStatus(modeIndex));

            // Only the first build of the devicePlace page starts streaming and becomes current.
            if (!isInitFinish && index == devicePlace) {
                content.setParameter(toolSettings, Mode.getStatus(modeIndex), getIntent().getStringExtra("playbackStreamId"));
                myHandler.setCurrentView(content);
                if (toolSettings == null) {
                    long modeSwitchCurrentTime = getIntent().getLongExtra("modeSwitchCurrentTime", -1);
                    if (modeSwitchCurrentTime == -1) {
                        // Here "evenetTime" defaults to 15000 ms before now, and a stored -1 is
                        // replaced by the same value.
                        long playbackCurrentTime = getIntent().getLongExtra("evenetTime", System.currentTimeMillis() - 15000L);
                        if (playbackCurrentTime == -1) {
                            playbackCurrentTime = System.currentTimeMillis() - 15000L;
                        }
                        long blueLineTime = getIntent().getLongExtra("blueLineTime", 0);
                        if(DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.BKS &&
                            blueLineTime == 0)
                        {
                            // For BKS products without a blueLineTime, playback again starts
                            // 3600000 ms earlier.
                            playbackCurrentTime = playbackCurrentTime - 3600000;
                        }
                        startShow(playbackCurrentTime);
                    } else {
                        content.startShow(Mode.getStatus(modeIndex),  modeSwitchCurrentTime);
                    }
                } else {
                    content.resumeShow(Mode.getStatus(modeIndex), getIntent().getLongExtra("Playback Current Time", System.currentTimeMillis() - 15000L),
                            toolSettings.stream, toolSettings.messageStream, toolSettings.transfer);
                }
                pager.setPTZHandler(content.getPTZHandler());
                isInitFinish = true;
            }
            return content;
        }
    }
}
